// Stands in for Realm Java 3.x (in-memory): io.realm.internal.RealmObjectProxy, the interface of the
// proxies Realm's bytecode transformer generates. The in-memory store has no proxies: models are
// stored as they are, so no model implements this and Pose's "instanceof" guard skips the call.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
