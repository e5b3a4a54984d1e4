package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore's transaction: reads see the store, writes wait for the end of
 * FirebaseFirestore.runTransaction. As with the service, every read comes before any write.
 */
public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference document) throws FirebaseFirestoreException {
        if (!writes.isEmpty()) throw new FirebaseFirestoreException("Every read must come before any write in a transaction");
        return firestore.read(document.path);
    }

    public Transaction set(DocumentReference document, Map<String, ?> data) {
        writes.add(new FirebaseFirestore.Write(document.path, data, false));
        return this;
    }

    /**
     * An odd trailing argument is dropped here, where Firestore throws, and a dotted field name is
     * one key rather than a nested path.
     */
    public Transaction update(DocumentReference document, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(new FirebaseFirestore.Write(document.path, DocumentReference.fields(field, value, moreFieldsAndValues), true));
        return this;
    }

    public Transaction delete(DocumentReference document) {
        writes.add(new FirebaseFirestore.Write(document.path, null, false));
        return this;
    }
}
