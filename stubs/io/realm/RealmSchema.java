// Stands in for Realm Java 3.x (in-memory): io.realm.RealmSchema. The in-memory store has no file
// schema to rewrite: this records the classes a migration creates, and knows the classes stored so
// far by their simple names, with the fields their Java classes persist.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmSchema {

    private final RealmStore store;
    private final Map<String, RealmObjectSchema> classes = new LinkedHashMap<>();

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** The schema of a class, or null when the store has no such class. */
    public synchronized RealmObjectSchema get(String className) {
        RealmObjectSchema schema = classes.get(className);
        if (schema != null) {
            return schema;
        }
        Class<?> clazz = store.tableClassNamed(className);
        if (clazz == null) {
            return null;
        }
        schema = new RealmObjectSchema(className);
        for (RealmClassInfo.FieldInfo f : RealmClassInfo.of(clazz).fields) {
            schema.record(f.name, f.type);
        }
        classes.put(className, schema);
        return schema;
    }

    public synchronized RealmObjectSchema create(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("Null or empty class names are not allowed");
        }
        if (get(className) != null) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }
}
