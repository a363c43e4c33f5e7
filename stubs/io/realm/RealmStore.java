// Stands in for Realm Java 3.x (in-memory): not a Realm class, the stand-in's store (package-private).
// One store per Realm file path (RealmConfiguration's directory + name), kept in memory for the life
// of the process: a table of stored objects per model class, one write transaction at a time, change
// detection at commit, rollback, and the change listeners.
//
// Managed objects are the stored instances themselves: queries return them, and code that changes
// their fields inside a transaction changes the store. Field writes cannot be intercepted (there is
// no bytecode transformer), so a commit finds what changed by comparing every stored object with a
// snapshot taken when the transaction began; the same snapshot serves to roll back.
//
// Listeners are called when a commit changed what they observe: a RealmResults listener when the
// results now hold other objects (or another order), or when one of its objects, or an object
// reachable from it through links, was changed; a RealmObject listener when that object, or an
// object reachable from it, was changed or deleted. A listener registered on a thread with a Looper
// is called on that Looper (posted to a Handler, also when the commit ran on the same thread, as
// Realm delivers through the Looper); one registered on a thread without a Looper is called
// directly on the committing thread, right after the commit.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final String path;
    final ThreadLocal<Realm> instances = new ThreadLocal<>();
    final RealmSchema schema = new RealmSchema(this);

    private long schemaVersion;
    private final Map<Class<?>, ArrayList<RealmObject>> tables = new LinkedHashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private volatile Thread writer;
    private Snapshot snapshot;
    private volatile long version;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private RealmStore(String path, long schemaVersion) {
        this.path = path;
        this.schemaVersion = schemaVersion;
    }

    /**
     * Opens the store of the configuration's path, creating it empty on first use. The asset file
     * a configuration names is not read: no preloaded Realm file ships, so a new store is empty.
     */
    static RealmStore open(RealmConfiguration configuration) {
        synchronized (STORES) {
            String path = configuration.getPath();
            RealmStore store = STORES.get(path);
            if (store == null) {
                store = new RealmStore(path, configuration.getSchemaVersion());
                STORES.put(path, store);
                return store;
            }
            long newVersion = configuration.getSchemaVersion();
            if (newVersion < store.schemaVersion) {
                throw new IllegalArgumentException(String.format("Provided schema version %d is less than last set version %d.",
                        newVersion, store.schemaVersion));
            }
            if (newVersion > store.schemaVersion) {
                RealmMigration migration = configuration.getMigration();
                if (migration == null) {
                    throw new IllegalStateException("Migration is required due to schema version change from "
                            + store.schemaVersion + " to " + newVersion + ", but no migration was provided: " + path);
                }
                migration.migrate(new DynamicRealm(store), store.schemaVersion, newVersion);
                store.schemaVersion = newVersion;
            }
            return store;
        }
    }

    // ---- reading -------------------------------------------------------------------------------

    long version() {
        return version;
    }

    boolean isWriting() {
        return writer != null;
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rowsOf(Class<E> clazz) {
        ArrayList<RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
    }

    synchronized Class<?> tableClassNamed(String simpleName) {
        for (Class<?> c : tables.keySet()) {
            if (c.getSimpleName().equals(simpleName)) {
                return c;
            }
        }
        return null;
    }

    private synchronized List<RealmObject> allObjects() {
        List<RealmObject> all = new ArrayList<>();
        for (ArrayList<RealmObject> table : tables.values()) {
            all.addAll(table);
        }
        return all;
    }

    // ---- transactions --------------------------------------------------------------------------

    void begin() {
        writeLock.lock();
        writer = Thread.currentThread();
        try {
            snapshot = takeSnapshot();
        } catch (RuntimeException | Error e) {
            writer = null;
            writeLock.unlock();
            throw e;
        }
    }

    void checkWrite() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    void commit() {
        List<Runnable> direct;
        try {
            ChangeSet changes = diff(snapshot);
            version++;
            direct = notifications(changes);
        } finally {
            snapshot = null;
            writer = null;
            writeLock.unlock();
        }
        for (Runnable r : direct) {
            r.run();
        }
    }

    /** Puts every stored object, table and list back as it was when the transaction began. */
    void rollback() {
        Snapshot before = snapshot;
        try {
            synchronized (this) {
                for (ArrayList<RealmObject> table : tables.values()) {
                    for (RealmObject o : table) {
                        if (!before.values.containsKey(o)) {
                            o.realmDeleted = true;
                        }
                    }
                }
                tables.clear();
                tables.putAll(before.tables);
            }
            for (Map.Entry<RealmObject, Object[]> e : before.values.entrySet()) {
                RealmObject o = e.getKey();
                restore(o, e.getValue());
                o.realmStore = this;
                o.realmDeleted = false;
            }
            version++;
        } finally {
            snapshot = null;
            writer = null;
            writeLock.unlock();
        }
    }

    // ---- writing (the caller has checked that this thread is in the write transaction) ---------

    /**
     * Stores an object not managed by this store, with its linked objects and lists (each linked
     * object in the table of its own class), and returns the stored instance. Objects with a
     * primary key replace the fields of the stored object with the same key when update is true.
     */
    RealmObject copyIn(RealmObject source, boolean update, IdentityHashMap<RealmObject, RealmObject> done) {
        if (source == null) {
            return null;
        }
        if (source.realmStore == this) {
            if (source.realmDeleted) {
                throw new IllegalArgumentException("Only valid managed objects can be copied into Realm: the object was deleted.");
            }
            return source;
        }
        RealmObject copied = done.get(source);
        if (copied != null) {
            return copied;
        }
        RealmClassInfo info = RealmClassInfo.of(source.getClass());
        RealmObject target = null;
        if (info.primaryKey != null) {
            Object key = info.primaryKey.get(source);
            target = findByPrimaryKey(info, key);
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + key + " ('" + info.name + "')");
            }
        }
        boolean isNew = target == null;
        if (isNew) {
            target = info.newInstance();
        }
        done.put(source, target);
        for (RealmClassInfo.FieldInfo f : info.fields) {
            Object value = f.get(source);
            switch (f.kind) {
                case VALUE:
                    f.set(target, copyValue(value));
                    break;
                case LINK:
                    f.set(target, copyIn((RealmObject) value, update, done));
                    break;
                case LIST:
                    Object[] items = value == null ? new Object[0] : ((RealmList<?>) value).toArray();
                    RealmList<?> list = isNew ? null : (RealmList<?>) f.get(target);
                    if (list == null || list.realmStore != this) {
                        list = new RealmList<>();
                        list.realmStore = this;
                    }
                    list.internalClear();
                    for (Object item : items) {
                        list.internalAdd(copyIn((RealmObject) item, update, done));
                    }
                    f.set(target, list);
                    break;
            }
        }
        if (isNew) {
            insert(target);
        }
        return target;
    }

    /** What a managed RealmList does with an object added to it: keeps it if stored here, else stores it. */
    RealmObject manage(RealmObject object) {
        if (object.realmStore == this && !object.realmDeleted) {
            return object;
        }
        boolean hasKey = RealmClassInfo.of(object.getClass()).primaryKey != null;
        return copyIn(object, hasKey, new IdentityHashMap<RealmObject, RealmObject>());
    }

    /** Deletes objects (Realm moves the table's last row into the freed slot) and removes every link to them. */
    void delete(Collection<? extends RealmObject> victims) {
        if (victims.isEmpty()) {
            return;
        }
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        synchronized (this) {
            for (RealmObject v : victims) {
                ArrayList<RealmObject> table = tables.get(v.getClass());
                int index = indexOf(table, v);
                if (index < 0) {
                    continue;
                }
                RealmObject last = table.remove(table.size() - 1);
                if (index < table.size()) {
                    table.set(index, last);
                }
                gone.add(v);
            }
        }
        for (RealmObject v : gone) {
            v.realmDeleted = true;
        }
        unlink(gone);
        version++;
    }

    void deleteAll(Class<?> clazz) {
        List<RealmObject> victims;
        synchronized (this) {
            ArrayList<RealmObject> table = tables.get(clazz);
            if (table == null || table.isEmpty()) {
                return;
            }
            victims = new ArrayList<>(table);
            table.clear();
        }
        Set<RealmObject> gone = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        gone.addAll(victims);
        for (RealmObject v : victims) {
            v.realmDeleted = true;
        }
        unlink(gone);
        version++;
    }

    /** A detached deep copy: new unmanaged objects and lists all the way down. */
    RealmObject copyOut(RealmObject source, IdentityHashMap<RealmObject, RealmObject> done) {
        if (source == null) {
            return null;
        }
        RealmObject copied = done.get(source);
        if (copied != null) {
            return copied;
        }
        RealmClassInfo info = RealmClassInfo.of(source.getClass());
        RealmObject copy = info.newInstance();
        done.put(source, copy);
        for (RealmClassInfo.FieldInfo f : info.fields) {
            Object value = f.get(source);
            switch (f.kind) {
                case VALUE:
                    f.set(copy, copyValue(value));
                    break;
                case LINK:
                    f.set(copy, copyOut((RealmObject) value, done));
                    break;
                case LIST:
                    RealmList<?> list = new RealmList<>();
                    if (value != null) {
                        for (Object item : (RealmList<?>) value) {
                            list.internalAdd(copyOut((RealmObject) item, done));
                        }
                    }
                    f.set(copy, list);
                    break;
            }
        }
        return copy;
    }

    private void insert(RealmObject object) {
        synchronized (this) {
            ArrayList<RealmObject> table = tables.get(object.getClass());
            if (table == null) {
                table = new ArrayList<>();
                tables.put(object.getClass(), table);
            }
            table.add(object);
        }
        object.realmStore = this;
        object.realmDeleted = false;
        version++;
    }

    private RealmObject findByPrimaryKey(RealmClassInfo info, Object key) {
        for (Object o : rowsOf(info.clazz)) {
            if (Objects.equals(info.primaryKey.get(o), key)) {
                return (RealmObject) o;
            }
        }
        return null;
    }

    private void unlink(Set<RealmObject> gone) {
        for (RealmObject o : allObjects()) {
            for (RealmClassInfo.FieldInfo f : RealmClassInfo.of(o.getClass()).fields) {
                if (f.kind == RealmClassInfo.Kind.LINK) {
                    Object value = f.get(o);
                    if (value != null && gone.contains(value)) {
                        f.set(o, null);
                    }
                } else if (f.kind == RealmClassInfo.Kind.LIST) {
                    RealmList<?> list = (RealmList<?>) f.get(o);
                    if (list != null) {
                        list.internalRemoveAll(gone);
                    }
                }
            }
        }
    }

    private static int indexOf(List<RealmObject> table, RealmObject object) {
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    // ---- snapshot, change detection, rollback --------------------------------------------------

    private static final class Snapshot {
        final Map<Class<?>, ArrayList<RealmObject>> tables = new LinkedHashMap<>();
        final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();
    }

    private static final class ListState {
        final RealmList<?> list;
        final Object[] items;

        ListState(RealmList<?> list) {
            this.list = list;
            this.items = list.toArray();
        }
    }

    private static final class ChangeSet {
        final Set<RealmObject> inserted = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        final Set<RealmObject> modified = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        final Set<RealmObject> deleted = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());

        boolean isEmpty() {
            return inserted.isEmpty() && modified.isEmpty() && deleted.isEmpty();
        }
    }

    private Snapshot takeSnapshot() {
        Snapshot s = new Snapshot();
        synchronized (this) {
            for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : tables.entrySet()) {
                s.tables.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        for (ArrayList<RealmObject> table : s.tables.values()) {
            for (RealmObject o : table) {
                s.values.put(o, capture(o));
            }
        }
        return s;
    }

    private static Object[] capture(RealmObject object) {
        List<RealmClassInfo.FieldInfo> fields = RealmClassInfo.of(object.getClass()).fields;
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            RealmClassInfo.FieldInfo f = fields.get(i);
            Object value = f.get(object);
            switch (f.kind) {
                case VALUE:
                    values[i] = copyValue(value);
                    break;
                case LINK:
                    values[i] = value;
                    break;
                case LIST:
                    values[i] = value == null ? null : new ListState((RealmList<?>) value);
                    break;
            }
        }
        return values;
    }

    private static boolean changed(RealmObject object, Object[] before) {
        List<RealmClassInfo.FieldInfo> fields = RealmClassInfo.of(object.getClass()).fields;
        for (int i = 0; i < before.length; i++) {
            RealmClassInfo.FieldInfo f = fields.get(i);
            Object now = f.get(object);
            switch (f.kind) {
                case VALUE:
                    if (!Objects.deepEquals(before[i], now)) {
                        return true;
                    }
                    break;
                case LINK:
                    if (before[i] != now) {
                        return true;
                    }
                    break;
                case LIST:
                    ListState state = (ListState) before[i];
                    if (state == null ? now != null : (state.list != now || !sameItems(state.items, state.list.toArray()))) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    private static void restore(RealmObject object, Object[] before) {
        List<RealmClassInfo.FieldInfo> fields = RealmClassInfo.of(object.getClass()).fields;
        for (int i = 0; i < before.length; i++) {
            RealmClassInfo.FieldInfo f = fields.get(i);
            switch (f.kind) {
                case VALUE:
                    f.set(object, copyValue(before[i]));
                    break;
                case LINK:
                    f.set(object, before[i]);
                    break;
                case LIST:
                    ListState state = (ListState) before[i];
                    if (state == null) {
                        f.set(object, null);
                    } else {
                        state.list.internalRestore(state.items);
                        f.set(object, state.list);
                    }
                    break;
            }
        }
    }

    private ChangeSet diff(Snapshot before) {
        ChangeSet changes = new ChangeSet();
        Set<RealmObject> current = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
        for (RealmObject o : allObjects()) {
            current.add(o);
            Object[] old = before.values.get(o);
            if (old == null) {
                changes.inserted.add(o);
            } else if (changed(o, old)) {
                changes.modified.add(o);
            }
        }
        for (RealmObject o : before.values.keySet()) {
            if (!current.contains(o)) {
                changes.deleted.add(o);
            }
        }
        return changes;
    }

    private static boolean sameItems(Object[] a, Object[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    // ---- listeners -----------------------------------------------------------------------------

    private static final class Listener {
        final Object target;
        final RealmChangeListener<Object> listener;
        final Handler handler;
        Object[] lastRows;
        volatile boolean active = true;

        Listener(Object target, RealmChangeListener<Object> listener, Object[] rows) {
            this.target = target;
            this.listener = listener;
            Looper looper = Looper.myLooper();
            this.handler = looper == null ? null : new Handler(looper);
            this.lastRows = rows;
        }
    }

    @SuppressWarnings("unchecked")
    void addListener(Object target, RealmChangeListener<?> listener, List<?> rows) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        listeners.add(new Listener(target, (RealmChangeListener<Object>) listener, rows == null ? null : rows.toArray()));
    }

    void removeListener(Object target, RealmChangeListener<?> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        for (Listener l : listeners) {
            if (l.target == target && l.listener == listener) {
                l.active = false;
                listeners.remove(l);
            }
        }
    }

    private List<Runnable> notifications(ChangeSet changes) {
        List<Runnable> direct = new ArrayList<>();
        if (changes.isEmpty() || listeners.isEmpty()) {
            return direct;
        }
        Map<RealmObject, Boolean> memo = new IdentityHashMap<>();
        for (final Listener l : listeners) {
            if (!l.active) {
                continue;
            }
            boolean fire;
            if (l.target instanceof RealmResults) {
                Object[] now = ((RealmResults<?>) l.target).evaluate().toArray();
                fire = l.lastRows == null || !sameItems(now, l.lastRows);
                for (int i = 0; !fire && i < now.length; i++) {
                    fire = touched((RealmObject) now[i], changes, memo);
                }
                l.lastRows = now;
            } else {
                RealmObject o = (RealmObject) l.target;
                fire = changes.deleted.contains(o) || touched(o, changes, memo);
            }
            if (!fire) {
                continue;
            }
            Runnable call = new Runnable() {
                @Override
                public void run() {
                    if (l.active) {
                        l.listener.onChange(l.target);
                    }
                }
            };
            if (l.handler != null) {
                l.handler.post(call);
            } else {
                direct.add(call);
            }
        }
        return direct;
    }

    /** Whether the object, or an object reachable from it through links, was changed. */
    private static boolean touched(RealmObject object, ChangeSet changes, Map<RealmObject, Boolean> memo) {
        if (object == null) {
            return false;
        }
        Boolean known = memo.get(object);
        if (known != null) {
            return known;
        }
        if (changes.modified.contains(object)) {
            memo.put(object, true);
            return true;
        }
        memo.put(object, false);
        for (RealmClassInfo.FieldInfo f : RealmClassInfo.of(object.getClass()).fields) {
            Object value = f.get(object);
            if (value == null) {
                continue;
            }
            if (f.kind == RealmClassInfo.Kind.LINK) {
                if (touched((RealmObject) value, changes, memo)) {
                    memo.put(object, true);
                    return true;
                }
            } else if (f.kind == RealmClassInfo.Kind.LIST) {
                for (Object item : ((RealmList<?>) value).toArray()) {
                    if (touched((RealmObject) item, changes, memo)) {
                        memo.put(object, true);
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
