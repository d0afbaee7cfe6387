// Stand-in for the Firebase Realtime Database reference: one location (path) in the database document.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Values read at or below a kept-synced location are kept and given out while the database can't be reached. */
    public void keepSynced(boolean keepSynced) {
        if (keepSynced) {
            database.syncedPaths.add(path);
        } else {
            database.syncedPaths.remove(path);
        }
    }

    /** The listener gets this location's value once it is read; the read is not repeated. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.read(path, listener);
        return listener;
    }
}
