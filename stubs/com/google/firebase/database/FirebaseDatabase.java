/*
 * Replacement for the Firebase Realtime Database (see README): one in-memory tree per process.
 * Children are kept in key order, as the real database orders them. Writing a value notifies the
 * value listeners of that path and of each of its parents, on the writer's thread.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private long lastKey;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Keys that sort in the order they were made: time based, and never the same twice. */
    synchronized String newKey() {
        lastKey = Math.max(System.currentTimeMillis() * 1000, lastKey + 1);
        return String.format("-%019d", lastKey);
    }

    @SuppressWarnings("unchecked")
    void setValue(String path, Object value) {
        List<ValueEventListener> toNotify = new ArrayList<>();
        List<String> notifiedPaths = new ArrayList<>();
        synchronized (this) {
            String[] keys = path.split("/");
            TreeMap<String, Object> node = root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof TreeMap)) {
                    next = new TreeMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (TreeMap<String, Object>) next;
            }
            if (value == null) {
                // The emptied parent TreeMap stays, so its snapshot gives an empty Map. The real
                // database drops childless nodes and gives null.
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], copy(value));
            }
            // Listeners below the written path are not told, though their data may change. The
            // real database notifies them too.
            for (String p = path; ; p = p.contains("/") ? p.substring(0, p.lastIndexOf('/')) : "") {
                if (listeners.containsKey(p)) {
                    for (ValueEventListener listener : listeners.get(p)) {
                        toNotify.add(listener);
                        notifiedPaths.add(p);
                    }
                }
                if (p.isEmpty()) {
                    break;
                }
            }
        }
        // Every write notifies, even when the value is unchanged, whereas the real database skips
        // listeners whose data did not change.
        for (int i = 0; i < toNotify.size(); i++) {
            toNotify.get(i).onDataChange(snapshot(notifiedPaths.get(i)));
        }
    }

    synchronized DataSnapshot snapshot(String path) {
        Object value = root;
        if (!path.isEmpty()) {
            for (String key : path.split("/")) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
            }
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), copy(value));
    }

    void addListener(String path, ValueEventListener listener) {
        synchronized (this) {
            if (!listeners.containsKey(path)) {
                listeners.put(path, new ArrayList<ValueEventListener>());
            }
            listeners.get(path).add(listener);
        }
        listener.onDataChange(snapshot(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        if (listeners.containsKey(path)) {
            listeners.get(path).remove(listener);
        }
    }

    /** Maps become sorted copies, so no caller shares the stored tree. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return copy;
    }
}
