// Stand-in for Firebase Realtime Database (server not available here): entry point to the in-memory tree.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    final Object lock = new Object();
    final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();
    /** Nodes are maps, never changed once stored (writes copy their path), so snapshots share them. */
    Object root;

    public static FirebaseDatabase getInstance() {
        return FirebaseApp.getInstance().getService(FirebaseDatabase.class);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
