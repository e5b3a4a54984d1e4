package com.google.firebase.storage;

/** Stand-in for Cloud Storage's failure. */
public class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
