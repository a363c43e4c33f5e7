// Stands in for Realm Java 3.x (in-memory): io.realm.RealmResults, the live result of a query. size()
// and get() always reflect the store as it is now (the query is run again after any change);
// iterating (for-each, Kotlin forEach/map, copying into a list) walks a snapshot taken when the
// iteration starts, as Realm 3.x does, so objects deleted meanwhile stay in it and report
// isValid() == false. sort() and distinct() return new live results; the results cannot be changed
// through the List methods.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RealmResults<E extends RealmModel> extends java.util.AbstractList<E> {

    final RealmStore store;
    final Class<E> clazz;
    /** The frozen query these results run, or null when they derive from a parent. */
    private final RealmQuery<E> query;
    private final RealmResults<E> parent;
    private final List<RealmClassInfo.FieldInfo> sortPath;
    private final Sort sortOrder;
    private final RealmClassInfo.FieldInfo distinctField;

    private List<E> rows;
    private long rowsVersion;

    RealmResults(RealmStore store, Class<E> clazz, RealmQuery<E> query) {
        this(store, clazz, query, null, null, null, null);
    }

    private RealmResults(RealmStore store, Class<E> clazz, RealmQuery<E> query, RealmResults<E> parent,
                         List<RealmClassInfo.FieldInfo> sortPath, Sort sortOrder, RealmClassInfo.FieldInfo distinctField) {
        this.store = store;
        this.clazz = clazz;
        this.query = query;
        this.parent = parent;
        this.sortPath = sortPath;
        this.sortOrder = sortOrder;
        this.distinctField = distinctField;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(new ArrayList<>(rows())).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int location) {
        return Collections.unmodifiableList(new ArrayList<>(rows())).listIterator(location);
    }

    public RealmResults<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    /** Stable sort; nulls come first in ascending order (last in descending), strings compare case-sensitively. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        if (sortOrder == null) {
            throw new IllegalArgumentException("Non-null 'sortOrder' required.");
        }
        List<RealmClassInfo.FieldInfo> path = RealmClassInfo.of(clazz).path(fieldName);
        for (RealmClassInfo.FieldInfo f : path.subList(0, path.size() - 1)) {
            if (f.kind == RealmClassInfo.Kind.LIST) {
                throw new IllegalArgumentException("Sorting by a field of a list of links is not supported: " + fieldName);
            }
        }
        String type = path.get(path.size() - 1).type;
        if (!(type.equals("STRING") || type.equals("INTEGER") || type.equals("BOOLEAN") || type.equals("FLOAT")
                || type.equals("DOUBLE") || type.equals("DATE"))) {
            throw new IllegalArgumentException("Sort is not supported on field '" + fieldName + "' of type '" + type + "'.");
        }
        return new RealmResults<>(store, clazz, null, this, path, sortOrder, null);
    }

    /**
     * The first object (in the current order) for each distinct value of the field. As in Realm 3.x
     * the field must be indexed (@Index or @PrimaryKey) and of a plain type.
     */
    public RealmResults<E> distinct(String fieldName) {
        RealmClassInfo.FieldInfo f = RealmClassInfo.of(clazz).field(fieldName);
        if (f == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        }
        if (f.kind != RealmClassInfo.Kind.VALUE || f.type.equals("BINARY") || f.type.equals("FLOAT") || f.type.equals("DOUBLE")) {
            throw new IllegalArgumentException("Field '" + fieldName + "' of type '" + f.type + "' is not supported for distinct.");
        }
        if (!f.indexed) {
            throw new IllegalArgumentException("Field name '" + fieldName + "' must be indexed in order to use it for distinct queries.");
        }
        return new RealmResults<>(store, clazz, null, this, null, null, f);
    }

    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    /** Always true: the stand-in runs every query synchronously. */
    public boolean isLoaded() {
        return true;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.addListener(this, listener, rows());
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        store.removeListener(this, listener);
    }

    // ---- internals ----

    private synchronized List<E> rows() {
        long version = store.version();
        if (rows == null || version != rowsVersion || store.isWriting()) {
            rows = evaluate();
            rowsVersion = version;
        }
        return rows;
    }

    /** Runs the query (and the sort or distinct on top of it) now. */
    List<E> evaluate() {
        if (parent == null) {
            return query.evaluate();
        }
        List<E> base = parent.evaluate();
        if (distinctField != null) {
            Set<Object> seen = new HashSet<>();
            List<E> result = new ArrayList<>();
            for (E object : base) {
                if (seen.add(distinctField.get(object))) {
                    result.add(object);
                }
            }
            return result;
        }
        final boolean ascending = sortOrder == Sort.ASCENDING;
        List<E> result = new ArrayList<>(base);
        Collections.sort(result, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                int c = compareValues(valueAt(a), valueAt(b));
                return ascending ? c : -c;
            }
        });
        return result;
    }

    private Object valueAt(Object object) {
        Object value = object;
        for (RealmClassInfo.FieldInfo f : sortPath) {
            if (value == null) {
                return null;
            }
            value = f.get(value);
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Float || a instanceof Double) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
