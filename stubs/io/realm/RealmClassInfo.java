// Stands in for Realm Java 3.x (in-memory): not a Realm class, the stand-in's own reflection helper
// (package-private). It describes a model class the way Realm's schema would: every instance field
// declared below RealmObject that is neither static nor transient is persisted, by its Java/Kotlin
// field name; RealmList fields are lists of links, RealmModel fields are links, the rest are values.
package io.realm;

import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RealmClassInfo {

    enum Kind { VALUE, LINK, LIST }

    static final class FieldInfo {
        final Field field;
        final String name;
        final Kind kind;
        /** Realm's name for the field's type: STRING, INTEGER, BOOLEAN, FLOAT, DOUBLE, DATE, BINARY, OBJECT or LIST. */
        final String type;
        /** Linked class for OBJECT and LIST fields. */
        final Class<?> target;
        final boolean indexed;

        FieldInfo(Field field) {
            this.field = field;
            this.name = field.getName();
            Class<?> t = field.getType();
            if (RealmList.class.isAssignableFrom(t)) {
                kind = Kind.LIST;
                type = "LIST";
                target = listElementType(field);
            } else if (RealmModel.class.isAssignableFrom(t)) {
                kind = Kind.LINK;
                type = "OBJECT";
                target = t;
            } else {
                kind = Kind.VALUE;
                type = valueType(t);
                target = null;
            }
            indexed = field.isAnnotationPresent(Index.class) || field.isAnnotationPresent(PrimaryKey.class);
            field.setAccessible(true);
        }

        Object get(Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final Map<Class<?>, RealmClassInfo> CACHE = new ConcurrentHashMap<>();

    final Class<?> clazz;
    final String name;
    final List<FieldInfo> fields;
    final FieldInfo primaryKey;
    private final Map<String, FieldInfo> byName;
    private final Constructor<?> constructor;

    private RealmClassInfo(Class<?> clazz) {
        this.clazz = clazz;
        this.name = clazz.getSimpleName();
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<FieldInfo> list = new ArrayList<>();
        Map<String, FieldInfo> map = new LinkedHashMap<>();
        FieldInfo key = null;
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
                    continue;
                }
                FieldInfo info = new FieldInfo(f);
                list.add(info);
                map.put(info.name, info);
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    key = info;
                }
            }
        }
        this.fields = Collections.unmodifiableList(list);
        this.byName = map;
        this.primaryKey = key;
        try {
            constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(clazz.getName() + " needs a constructor without arguments", e);
        }
    }

    static RealmClassInfo of(Class<?> clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("Non-null class required.");
        }
        RealmClassInfo info = CACHE.get(clazz);
        if (info == null) {
            if (!RealmObject.class.isAssignableFrom(clazz) || clazz == RealmObject.class) {
                throw new IllegalArgumentException(clazz.getName() + " is not part of the schema for this Realm "
                        + "(the in-memory store keeps RealmObject subclasses).");
            }
            info = new RealmClassInfo(clazz);
            CACHE.put(clazz, info);
        }
        return info;
    }

    RealmObject newInstance() {
        try {
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
    }

    FieldInfo field(String fieldName) {
        return byName.get(fieldName);
    }

    /**
     * Resolves a field name, possibly dotted through links ("tags.id", "poses.id"). Every step but
     * the last must be a link or a list of links.
     */
    List<FieldInfo> path(String fieldName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Non-empty field name required.");
        }
        String[] parts = fieldName.split("\\.", -1);
        List<FieldInfo> path = new ArrayList<>(parts.length);
        RealmClassInfo current = this;
        for (int i = 0; i < parts.length; i++) {
            FieldInfo f = current.field(parts[i]);
            if (f == null) {
                throw new IllegalArgumentException(String.format("Invalid field name: '%s' does not exist in class '%s'.",
                        parts[i], current.name));
            }
            path.add(f);
            if (i < parts.length - 1) {
                if (f.kind == Kind.VALUE) {
                    throw new IllegalArgumentException(String.format("Invalid query: field '%s' in class '%s' is of type '%s', not a link.",
                            parts[i], current.name, f.type));
                }
                current = of(f.target);
            }
        }
        return path;
    }

    private static Class<?> listElementType(Field field) {
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (arg instanceof Class) {
                return (Class<?>) arg;
            }
            if (arg instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) arg).getRawType();
            }
        }
        return null;
    }

    private static String valueType(Class<?> t) {
        if (t == String.class) {
            return "STRING";
        }
        if (t == boolean.class || t == Boolean.class) {
            return "BOOLEAN";
        }
        if (t == long.class || t == int.class || t == short.class || t == byte.class
                || t == Long.class || t == Integer.class || t == Short.class || t == Byte.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class) {
            return "FLOAT";
        }
        if (t == double.class || t == Double.class) {
            return "DOUBLE";
        }
        if (t == Date.class) {
            return "DATE";
        }
        if (t == byte[].class) {
            return "BINARY";
        }
        return t.getSimpleName();
    }
}
