package com.google.firebase.firestore;

/** Stand-in for Cloud Firestore's collection: the query of all the documents in it. */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }
}
