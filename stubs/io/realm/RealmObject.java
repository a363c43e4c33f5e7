// Stands in for Realm Java 3.x (in-memory): io.realm.RealmObject, the base class of the models.
// A model instance is "managed" once it is stored (it is then the stored instance that queries
// return) and "unmanaged" otherwise (made with new, by Gson, or by copyFromRealm). The two transient
// fields below are the stand-in's bookkeeping; being transient, Gson and the store skip them.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {

    /** The store holding this object, or null while it is unmanaged. */
    transient RealmStore realmStore;
    /** Set when the stored object is deleted (or its creating transaction rolled back). */
    transient boolean realmDeleted;

    /** True for unmanaged objects and for stored objects not deleted, as in Realm. */
    public final boolean isValid() {
        return realmStore == null || !realmDeleted;
    }

    /** Always true: the stand-in runs every query synchronously, and unmanaged objects count as loaded, as in Realm. */
    public final boolean isLoaded() {
        return true;
    }

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realmDeleted) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realmStore.checkWrite();
        realmStore.delete(Collections.singletonList(this));
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        checkManaged();
        realmStore.addListener(this, listener, null);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        checkManaged();
        realmStore.removeListener(this, listener);
    }

    private void checkManaged() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Cannot add or remove a listener on an unmanaged RealmObject (created outside of Realm).");
        }
    }
}
