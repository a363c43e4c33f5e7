// Stands in for Realm Java 3.x (in-memory): io.realm.RealmChangeListener, called after a commit that
// changed the observed results or object (see RealmStore for when and on which thread).
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
