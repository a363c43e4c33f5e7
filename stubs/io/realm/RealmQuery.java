// Stands in for Realm Java 3.x (in-memory): io.realm.RealmQuery. Each condition method adds to this
// query and returns this same query (callers rely on it: "query.or();" as a statement). Conditions
// are joined by AND; or() joins what comes before it with what comes after it, AND binding tighter
// (a AND b OR c AND d is (a AND b) OR (c AND d)), as in Realm's core. A dotted field name follows
// links ("characterId", "tags.id", "poses.id"); through a list it matches when any element does.
// findAll/findAllSorted freeze the conditions: later changes to the query do not change the results.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {

    private interface Test {
        boolean test(Object value);
    }

    private static final class Condition {
        final List<RealmClassInfo.FieldInfo> path;
        final Test test;

        Condition(List<RealmClassInfo.FieldInfo> path, Test test) {
            this.path = path;
            this.test = test;
        }

        boolean matches(Object object) {
            return matches(object, 0);
        }

        private boolean matches(Object object, int step) {
            RealmClassInfo.FieldInfo f = path.get(step);
            Object value = f.get(object);
            if (step == path.size() - 1) {
                return test.test(value);
            }
            if (value == null) {
                return false;
            }
            if (f.kind == RealmClassInfo.Kind.LIST) {
                for (Object item : ((RealmList<?>) value).toArray()) {
                    if (matches(item, step + 1)) {
                        return true;
                    }
                }
                return false;
            }
            return matches(value, step + 1);
        }
    }

    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmClassInfo info;
    /** The results this query narrows (RealmResults.where()), or null for the whole table. */
    private final RealmResults<E> base;
    /** OR of groups, each group an AND of conditions. */
    private final List<List<Condition>> groups = new ArrayList<>();
    private boolean missingLeftOfOr;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this(store, clazz, null);
    }

    RealmQuery(RealmResults<E> base) {
        this(base.store, base.clazz, base);
    }

    private RealmQuery(RealmStore store, Class<E> clazz, RealmResults<E> base) {
        this.store = store;
        this.clazz = clazz;
        this.info = RealmClassInfo.of(clazz);
        this.base = base;
        groups.add(new ArrayList<Condition>());
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return add(fieldName, "STRING", new Test() {
            @Override
            public boolean test(Object v) {
                return Objects.equals(v, value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return add(fieldName, "BOOLEAN", new Test() {
            @Override
            public boolean test(Object v) {
                return Objects.equals(v, value);
            }
        });
    }

    public RealmQuery<E> notEqualTo(String fieldName, final String value) {
        return add(fieldName, "STRING", new Test() {
            @Override
            public boolean test(Object v) {
                return !Objects.equals(v, value);
            }
        });
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, final int value) {
        return add(fieldName, "INTEGER", new Test() {
            @Override
            public boolean test(Object v) {
                return v != null && ((Number) v).longValue() >= value;
            }
        });
    }

    /** Case-sensitive substring match; an empty or null substring matches every non-null string. */
    public RealmQuery<E> contains(String fieldName, final String value) {
        return add(fieldName, "STRING", new Test() {
            @Override
            public boolean test(Object v) {
                if (value == null) {
                    return true;
                }
                return v != null && ((String) v).contains(value);
            }
        });
    }

    public RealmQuery<E> in(String fieldName, final String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        final String[] copy = values.clone();
        return add(fieldName, "STRING", new Test() {
            @Override
            public boolean test(Object v) {
                for (String s : copy) {
                    if (Objects.equals(v, s)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public RealmQuery<E> or() {
        List<Condition> current = groups.get(groups.size() - 1);
        if (current.isEmpty()) {
            // Nothing before this or(): an error when the query runs, as in Realm; two or() in a
            // row count as one.
            if (groups.size() == 1) {
                missingLeftOfOr = true;
            }
        } else {
            groups.add(new ArrayList<Condition>());
        }
        return this;
    }

    public long count() {
        return evaluate().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(store, clazz, copy());
    }

    /** The first match in table order, or null when nothing matches. */
    public E findFirst() {
        validate();
        for (E object : source()) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    public RealmResults<E> findAllSorted(String fieldName) {
        return findAll().sort(fieldName);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }

    // ---- internals ----

    private RealmQuery<E> add(String fieldName, String type, Test test) {
        List<RealmClassInfo.FieldInfo> path = info.path(fieldName);
        RealmClassInfo.FieldInfo last = path.get(path.size() - 1);
        if (!last.type.equals(type)) {
            throw new IllegalArgumentException(String.format("Field '%s': type mismatch. Was %s, expected %s.",
                    fieldName, last.type, type));
        }
        groups.get(groups.size() - 1).add(new Condition(path, test));
        return this;
    }

    private RealmQuery<E> copy() {
        validate();
        RealmQuery<E> copy = new RealmQuery<>(store, clazz, base);
        copy.groups.clear();
        for (List<Condition> group : groups) {
            copy.groups.add(new ArrayList<>(group));
        }
        return copy;
    }

    private void validate() {
        if (missingLeftOfOr) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        if (groups.size() > 1 && groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
    }

    private List<E> source() {
        return base != null ? base.evaluate() : store.rowsOf(clazz);
    }

    private boolean matches(Object object) {
        for (List<Condition> group : groups) {
            boolean all = true;
            for (Condition c : group) {
                if (!c.matches(object)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Runs the query now: the matching objects in the order of the table (or of the base results). */
    List<E> evaluate() {
        validate();
        List<E> rows = source();
        List<E> result = new ArrayList<>(rows.size());
        for (E object : rows) {
            if (matches(object)) {
                result.add(object);
            }
        }
        return result;
    }
}
