package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Cloud Firestore's query over one collection: the equality filters, then the order
 * (documents lacking an order field are left out, ties go by id), then the limit, whatever the
 * order of the calls.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final Map<String, Object> equalTo;
    private final List<String> orderBy;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new HashMap<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, Map<String, Object> equalTo, List<String> orderBy, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.equalTo = equalTo;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    /**
     * A null value also matches documents that lack the field, since get returns null for them;
     * Firestore matches only documents that store null.
     */
    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> filters = new HashMap<>(equalTo);
        filters.put(field, value);
        return new Query(firestore, path, filters, orderBy, limit);
    }

    public Query orderBy(String field) {
        List<String> fields = new ArrayList<>(orderBy);
        fields.add(field);
        return new Query(firestore, path, equalTo, fields, limit);
    }

    /**
     * Here a limit of 0 gives no documents and a negative limit means no limit at all, while
     * Firestore rejects any limit below 1.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, equalTo, orderBy, limit);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (firestore) {
            // '0' follows '/', so the sub map holds every path below this collection.
            for (String documentPath : firestore.documents.subMap(path + "/", path + "0").keySet()) {
                if (documentPath.indexOf('/', path.length() + 1) >= 0) continue;
                DocumentSnapshot document = firestore.read(documentPath);
                if (matches(document)) found.add(document);
            }
        }
        Collections.sort(found, (a, b) -> {
            for (String field : orderBy) {
                int order = compare(a.get(field), b.get(field));
                if (order != 0) return order;
            }
            return 0;
        });
        if (limit >= 0 && found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
        return Tasks.forResult(new QuerySnapshot(found));
    }

    private boolean matches(DocumentSnapshot document) {
        for (Map.Entry<String, Object> filter : equalTo.entrySet()) {
            Object value = document.get(filter.getKey());
            if (value instanceof Number && filter.getValue() instanceof Number
                    ? ((Number) value).doubleValue() != ((Number) filter.getValue()).doubleValue()
                    : !Objects.equals(value, filter.getValue())) return false;
        }
        for (String field : orderBy) {
            if (!document.contains(field)) return false;
        }
        return true;
    }

    /** Orders null, then booleans, numbers, dates, strings, as the service orders value types. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        int order = Integer.compare(rank(a), rank(b));
        if (order != 0 || a == null) return order;
        // NaN sorts after every other number here, but before them in Firestore.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof Comparable ? ((Comparable) a).compareTo(b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Date) return 3;
        return value instanceof String ? 4 : 5;
    }
}
