package com.google.firebase.firestore;

/** Stand-in for Cloud Firestore's field value: serverTimestamp() is stored as the write's time, a java.util.Date. */
public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
