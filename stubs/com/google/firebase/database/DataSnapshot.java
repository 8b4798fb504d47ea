// Stand-in for Firebase Realtime Database's snapshot: one node of the in-memory tree, read into objects.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** Null for the root. */
    public String getKey() {
        return key;
    }

    /**
     * Null when the node is missing. A stored map fills the public fields of a new object made with
     * the no-arg constructor; fields with no stored value keep what the constructor set.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return value == null ? null : (T) convert(value, type);
    }

    private static Object convert(Object value, Class<?> type) {
        if (type.isInstance(value) || (type == boolean.class && value instanceof Boolean)) {
            return value;
        }
        if (type == String.class) {
            // Any value becomes its toString() here; the real mapper throws DatabaseException for
            // a non-string.
            return value.toString();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
        }
        if (value instanceof Map && !type.isPrimitive()) {
            return toObject((Map<?, ?>) value, type);
        }
        // The real mapper throws DatabaseException, not IllegalArgumentException.
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getName());
    }

    private static Object toObject(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            // Setters are never used, unlike the real mapper.
            for (Field field : type.getFields()) {
                Object stored = map.get(field.getName());
                if (stored != null && (field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
                    field.set(object, convert(stored, field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make " + type.getName() + " from " + map, e);
        }
    }
}
