// Stand-in for Firebase Realtime Database (server not available here): in-memory tree, one per app.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        // No path check; the real child() throws DatabaseException for characters such as '.',
        // '#', '$', '[' or ']'.
        return new DatabaseReference(database, path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** Null removes the node. Tells the listeners at, above and below this path. */
    public void setValue(Object value) {
        // Writes and notifies before returning; the real setValue returns a Task and calls
        // listeners later.
        Object stored = toStored(value);
        List<Map.Entry<String, ValueEventListener>> affected = new ArrayList<>();
        synchronized (database.lock) {
            database.root = write(database.root, parts(path), 0, stored);
            for (Map.Entry<String, ValueEventListener> entry : database.listeners) {
                String other = entry.getKey();
                // Fires even when the listener's value is unchanged; the real client skips those.
                if (other.isEmpty() || path.isEmpty() || other.equals(path)
                        || other.startsWith(path + "/") || path.startsWith(other + "/")) {
                    affected.add(entry);
                }
            }
        }
        for (Map.Entry<String, ValueEventListener> entry : affected) {
            entry.getValue().onDataChange(snapshot(entry.getKey()));
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (database.lock) {
            database.listeners.add(new SimpleImmutableEntry<>(path, listener));
        }
        // Called at once; the real client calls later.
        listener.onDataChange(snapshot(path));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onDataChange(snapshot(path));
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (database.lock) {
            database.listeners.removeIf(entry -> entry.getKey().equals(path) && entry.getValue() == listener);
        }
    }

    private DataSnapshot snapshot(String path) {
        String[] parts = parts(path);
        Object node;
        synchronized (database.lock) {
            node = database.root;
            for (String part : parts) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            }
        }
        return new DataSnapshot(parts.length == 0 ? null : parts[parts.length - 1], node);
    }

    /** What replaces node once value is put at parts[i..]; empty maps become null. */
    @SuppressWarnings("unchecked")
    private static Object write(Object node, String[] parts, int i, Object value) {
        if (i == parts.length) {
            return value;
        }
        Map<String, Object> map = node instanceof Map
                ? new LinkedHashMap<>((Map<String, Object>) node) : new LinkedHashMap<>();
        Object child = write(map.get(parts[i]), parts, i + 1, value);
        if (child == null) {
            map.remove(parts[i]);
        } else {
            map.put(parts[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Numbers become Long or Double; other objects become a map of their non-null public fields. */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Lists and maps have no public fields and so store nothing; the real client stores their
        // entries.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : value.getClass().getFields()) {
            try {
                Object stored = Modifier.isStatic(field.getModifiers()) ? null : toStored(field.get(value));
                if (stored != null) {
                    map.put(field.getName(), stored);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot read " + field, e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static String[] parts(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }
}
