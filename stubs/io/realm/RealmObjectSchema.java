// Stands in for Realm Java 3.x (in-memory): io.realm.RealmObjectSchema. Records the fields a migration
// adds (name, type, attributes) and refuses what Realm refuses: a field name twice, a type Realm
// cannot store, a list field without a target class.
package io.realm;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {

    private static final Set<Class<?>> SUPPORTED = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            String.class, boolean.class, Boolean.class, byte.class, Byte.class, short.class, Short.class,
            int.class, Integer.class, long.class, Long.class, float.class, Float.class, double.class, Double.class,
            byte[].class, Date.class));

    private final String className;
    private final Map<String, String> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        checkNewField(fieldName);
        if (fieldType == null || !SUPPORTED.contains(fieldType)) {
            throw new IllegalArgumentException(String.format("Realm doesn't support this field type: %s(%s)", fieldName, fieldType));
        }
        record(fieldName, fieldType.getSimpleName() + (attributes.length == 0 ? "" : " " + Arrays.toString(attributes)));
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        checkNewField(fieldName);
        if (objectSchema == null) {
            throw new IllegalArgumentException("Non-null 'objectSchema' required.");
        }
        record(fieldName, "RealmList<" + objectSchema.className + ">");
        return this;
    }

    synchronized void record(String fieldName, String description) {
        fields.put(fieldName, description);
    }

    private synchronized void checkNewField(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name can not be null or empty");
        }
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
    }
}
