// Stands in for Realm Java 3.x (in-memory): io.realm.RealmAsyncTask, the handle returned by
// Realm.executeTransactionAsync. The in-memory store runs the transaction before returning, and
// the project calls no member of the handle.
package io.realm;

public interface RealmAsyncTask {
}
