// Stand-in for the Firebase Realtime Database: reads the JSON document served at the URL in the system property firebase.database.url.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** A location's value is read with GET {url}/{path}.json, as the database's REST interface serves it. */
    private final String url = System.getProperty("firebase.database.url", "https://db.tunnel-main.example");
    final Set<String> syncedPaths = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> syncedValues = Collections.synchronizedMap(new HashMap<>());
    private boolean used;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** Kept values live in memory only, so only the library's rule remains: this must come before any other use. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new IllegalStateException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public synchronized DatabaseReference getReference() {
        used = true;
        return new DatabaseReference(this, "");
    }

    /** Reads off the main thread and calls the listener on the main thread, as the library does. */
    void read(String path, ValueEventListener listener) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = new URL(url + "/" + path + ".json").openStream()) {
                Object value = new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
                Object found = value == JSONObject.NULL ? null : value;
                if (isSynced(path)) {
                    syncedValues.put(path, found);
                }
                mainHandler.post(() -> listener.onDataChange(new DataSnapshot(found)));
            } catch (Exception e) {
                if (syncedValues.containsKey(path)) {
                    Object kept = syncedValues.get(path);
                    mainHandler.post(() -> listener.onDataChange(new DataSnapshot(kept)));
                } else {
                    mainHandler.post(() -> listener.onCancelled(new DatabaseError(e.toString())));
                }
            }
        }).start();
    }

    private boolean isSynced(String path) {
        for (String synced : syncedPaths) {
            if (synced.isEmpty() || path.equals(synced) || path.startsWith(synced + "/")) {
                return true;
            }
        }
        return false;
    }
}
