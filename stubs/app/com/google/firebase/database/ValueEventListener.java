// Stand-in for the Firebase Realtime Database listener interface (value changes and cancellation).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
