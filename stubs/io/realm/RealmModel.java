// Stands in for Realm Java 3.x (in-memory): io.realm.RealmModel, the marker of storable classes.
package io.realm;

public interface RealmModel {
}
