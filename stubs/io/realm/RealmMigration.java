// Stands in for Realm Java 3.x (in-memory): io.realm.RealmMigration, run when a store is opened with a
// higher schema version than the one it was created with.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
