// Stands in for Realm Java 3.x (in-memory): io.realm.Realm. getInstance/getDefaultInstance return the
// calling thread's instance for the configuration's file, counting opens; close() counts down and
// the instance is closed (and unusable, as in Realm) when the count reaches zero. All instances for
// the same file share one in-memory store (RealmStore). One write transaction at a time: a second
// thread's beginTransaction waits, as in Realm. Writing outside a transaction throws
// IllegalStateException, as in Realm.
//
// executeTransactionAsync runs the transaction before it returns, on the calling thread, in a
// transaction of its own (Realm would run it on a background thread): the project passes no
// callbacks, and the change is visible as soon as the call returns.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Realm implements Closeable {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private final RealmConfiguration configuration;
    private final Thread thread = Thread.currentThread();
    private int references;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmStore store, RealmConfiguration configuration) {
        this.store = store;
        this.configuration = configuration;
    }

    /**
     * Remembers the application context (whose files directory holds the Realm files) and sets a
     * default configuration. Unlike Realm, which keeps the first context for the life of the process,
     * every call takes the given context: under Robolectric each test has a new Application.
     */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized Context applicationContext() {
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        RealmStore store = RealmStore.open(configuration);
        Realm realm = store.instances.get();
        if (realm == null) {
            realm = new Realm(store, configuration);
            store.instances.set(realm);
        }
        realm.references++;
        return realm;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkIfValid();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + store.path);
        }
        store.begin();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Can't commit a non-existing write transaction");
        }
        // Cleared first: listeners called directly by the commit may begin a new transaction.
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        checkIfValid();
        if (!inTransaction) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        inTransaction = false;
        store.rollback();
    }

    public boolean isInTransaction() {
        checkIfValid();
        return inTransaction;
    }

    /** Runs the transaction and commits it; if it throws, the changes are rolled back and the exception passed on. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (inTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        checkIfValid();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Realm realm = getInstance(configuration);
        try {
            realm.executeTransaction(transaction);
        } finally {
            realm.close();
        }
        return new RealmAsyncTask() {
        };
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkIfValid();
        checkIfInTransaction();
        return copy(object, false);
    }

    /** Stores the object, or updates the stored one with the same primary key; the class must have one. */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkIfValid();
        checkIfInTransaction();
        checkHasPrimaryKey(object);
        return copy(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkIfValid();
        checkIfInTransaction();
        List<E> stored = new ArrayList<>();
        if (objects == null) {
            return stored;
        }
        for (E object : objects) {
            checkHasPrimaryKey(object);
            stored.add(copy(object, true));
        }
        return stored;
    }

    /** A detached deep copy of a stored object; it can be read and changed without a transaction. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkIfValid();
        if (realmObject == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        RealmObject object = asRealmObject(realmObject);
        if (object.realmStore == null || object.realmDeleted) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) object.realmStore.copyOut(object, new IdentityHashMap<RealmObject, RealmObject>());
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        checkIfInTransaction();
        RealmClassInfo.of(clazz);
        store.deleteAll(clazz);
    }

    /** Counts down the opens of this thread's instance; at zero it is closed (an open transaction is rolled back). */
    @Override
    public void close() {
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm instance can only be closed on the thread it was created.");
        }
        if (closed) {
            return;
        }
        if (--references > 0) {
            return;
        }
        if (inTransaction) {
            inTransaction = false;
            store.rollback();
        }
        closed = true;
        if (store.instances.get() == this) {
            store.instances.remove();
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    // ---- internals ----

    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copy(E object, boolean update) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        return (E) store.copyIn(asRealmObject(object), update, new IdentityHashMap<RealmObject, RealmObject>());
    }

    private static RealmObject asRealmObject(RealmModel model) {
        if (!(model instanceof RealmObject)) {
            throw new IllegalArgumentException(model.getClass().getName()
                    + " is not part of the schema for this Realm (the in-memory store keeps RealmObject subclasses).");
        }
        return (RealmObject) model;
    }

    private static void checkHasPrimaryKey(RealmModel object) {
        if (object != null && RealmClassInfo.of(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
    }

    private void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
    }

    private void checkIfInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
