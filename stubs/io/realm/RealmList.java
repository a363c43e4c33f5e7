// Stands in for Realm Java 3.x (in-memory): io.realm.RealmList, a list of links. Unmanaged (made with
// new, or filled by Gson) it is a plain list. Managed (a list field of a stored object) it may only
// be changed inside a write transaction, and an object added to it that is not stored yet is stored
// (replacing by primary key where the class has one), as Realm does.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Set;

public class RealmList<E extends RealmModel> extends AbstractList<E> {

    private final ArrayList<E> items = new ArrayList<>();
    /** The store of the object owning this list, or null while unmanaged. */
    transient RealmStore realmStore;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        E element = prepare(object);
        items.add(location, element);
        modCount++;
    }

    @Override
    public E set(int location, E object) {
        E element = prepare(object);
        return items.set(location, element);
    }

    @Override
    public E remove(int location) {
        checkWrite();
        modCount++;
        return items.remove(location);
    }

    @Override
    public void clear() {
        checkWrite();
        modCount++;
        items.clear();
    }

    @SuppressWarnings("unchecked")
    private E prepare(E object) {
        if (object == null) {
            throw new IllegalArgumentException("RealmList does not accept null values");
        }
        checkWrite();
        if (realmStore == null) {
            return object;
        }
        if (!(object instanceof RealmObject)) {
            throw new IllegalArgumentException(object.getClass().getName() + " is not part of the schema for this Realm.");
        }
        return (E) realmStore.manage((RealmObject) object);
    }

    private void checkWrite() {
        if (realmStore != null) {
            realmStore.checkWrite();
        }
    }

    // ---- used by the store only ----

    @SuppressWarnings("unchecked")
    void internalAdd(Object object) {
        items.add((E) object);
        modCount++;
    }

    void internalClear() {
        items.clear();
        modCount++;
    }

    @SuppressWarnings("unchecked")
    void internalRestore(Object[] contents) {
        items.clear();
        for (Object o : contents) {
            items.add((E) o);
        }
        modCount++;
    }

    void internalRemoveAll(Set<RealmObject> gone) {
        if (items.removeIf(gone::contains)) {
            modCount++;
        }
    }
}
