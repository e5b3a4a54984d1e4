package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Cloud Firestore's document reference (see FirebaseFirestore). */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /** A missing document gives a snapshot that does not exist. */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(firestore.read(path));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, ?> data) {
        return firestore.write(new FirebaseFirestore.Write(path, data, false));
    }

    /** Sets the given fields of an existing document; fails when there is none. */
    public Task<Void> update(Map<String, ?> data) {
        return firestore.write(new FirebaseFirestore.Write(path, data, true));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(fields(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return firestore.write(new FirebaseFirestore.Write(path, null, false));
    }

    static Map<String, Object> fields(String field, Object value, Object[] moreFieldsAndValues) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return fields;
    }
}
