// Stands in for Realm Java 3.x (in-memory): io.realm.FieldAttribute, as used by migrations.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
