// Stands in for Realm Java 3.x (in-memory): io.realm.DynamicRealm, as handed to a RealmMigration; the
// project uses only its schema.
package io.realm;

public class DynamicRealm {

    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
