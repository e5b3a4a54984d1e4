package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Cloud Firestore: a small working document store kept in memory. Documents are
 * field maps stored by path ("users/x/data/connection"); a collection holds the documents one
 * segment below its path. Writes apply at once and results come as tasks of the real
 * play-services-tasks, whose listeners run on the main looper as with the real service.
 */
public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** The documents by path, in path order, so a collection's documents come by id. */
    TreeMap<String, Map<String, Object>> documents = new TreeMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public DocumentReference document(String path) {
        return new DocumentReference(this, path);
    }

    /** Runs the function at once; its writes apply together at the end, or none of them. */
    public synchronized <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> function) {
        try {
            Transaction transaction = new Transaction(this);
            TResult result = function.apply(transaction);
            apply(transaction.writes);
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    synchronized DocumentSnapshot read(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), data == null ? null : new HashMap<>(data));
    }

    synchronized Task<Void> write(Write write) {
        try {
            apply(Collections.singletonList(write));
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    private synchronized void apply(List<Write> writes) throws FirebaseFirestoreException {
        TreeMap<String, Map<String, Object>> next = new TreeMap<>(documents);
        for (Write write : writes) {
            if (write.data == null) {
                next.remove(write.path);
                continue;
            }
            Map<String, Object> document = new HashMap<>();
            if (write.update) {
                Map<String, Object> old = next.get(write.path);
                if (old == null) throw new FirebaseFirestoreException("No document to update: " + write.path);
                document.putAll(old);
            }
            for (Map.Entry<String, ?> field : write.data.entrySet()) {
                document.put(field.getKey(), field.getValue() instanceof FieldValue ? new Date() : field.getValue());
            }
            next.put(write.path, document);
        }
        documents = next;
    }

    /** One write: set (update false), update (true) or delete (data null). */
    static class Write {
        final String path;
        final Map<String, ?> data;
        final boolean update;

        Write(String path, Map<String, ?> data, boolean update) {
            this.path = path;
            this.data = data;
            this.update = update;
        }
    }
}
