package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for Cloud Firestore's document snapshot: a copy of a document's fields when read. */
public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    /**
     * Reads a dotted name as one key; Firestore follows dots into nested maps.
     */
    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }
}
