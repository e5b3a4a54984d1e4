package com.google.firebase.firestore;

/** Stand-in for Cloud Firestore's failure, such as an update of a missing document. */
public class FirebaseFirestoreException extends Exception {
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
