// Stands in for Realm Java 3.x (in-memory): io.realm.Sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
