// Stand-in for the Firebase Realtime Database snapshot: the value read at one location.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Null when the location holds no value. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
