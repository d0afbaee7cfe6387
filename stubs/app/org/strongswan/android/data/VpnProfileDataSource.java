// Stand-in for strongSwan's profile store, written from this app's calls.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The VPN profiles in an SQLite database; open before use, close after. */
public class VpnProfileDataSource {
    private static final String DATABASE_NAME = "strongswan.db";
    private static final String TABLE = "vpnprofile";
    /**
     * This stub's table keeps only these columns; strongSwan's table also stores other profile
     * settings, such as MTU, port and certificate alias.
     */
    private static final String[] COLUMNS = {"_uuid", "name", "gateway", "vpn_type", "username", "password",
            "remote_id", "dns_servers", "flags"};

    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The schema here stays at version 1 and onUpgrade does nothing. strongSwan's store
            // has a higher version and adds columns when it upgrades older tables.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _uuid TEXT UNIQUE, "
                    + "name TEXT, gateway TEXT, vpn_type TEXT, username TEXT, password TEXT, remote_id TEXT, "
                    + "dns_servers TEXT, flags INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // One version only so far.
        }
    }

    public VpnProfileDataSource(Context context) {
        helper = new DatabaseHelper(context);
    }

    public VpnProfileDataSource open() {
        database = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
        database = null;
    }

    /** Returns the profile, or null when it could not be stored. */
    public VpnProfile insertProfile(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put("_uuid", profile.uuid.toString());
        values.put("name", profile.name);
        values.put("gateway", profile.gateway);
        values.put("vpn_type", profile.vpnType == null ? null : profile.vpnType.name());
        values.put("username", profile.username);
        values.put("password", profile.password);
        values.put("remote_id", profile.remoteId);
        values.put("dns_servers", profile.dnsServers);
        values.put("flags", profile.flags);
        return database.insert(TABLE, null, values) == -1 ? null : profile;
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        return database.delete(TABLE, "_uuid = ?", new String[]{profile.uuid.toString()}) > 0;
    }

    public VpnProfile getVpnProfile(UUID uuid) {
        List<VpnProfile> found = query("_uuid = ?", new String[]{uuid.toString()});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<VpnProfile> getAllVpnProfiles() {
        return query(null, null);
    }

    private List<VpnProfile> query(String selection, String[] selectionArgs) {
        List<VpnProfile> profiles = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE, COLUMNS, selection, selectionArgs, null, null, "_id")) {
            while (cursor.moveToNext()) {
                VpnProfile profile = new VpnProfile();
                profile.uuid = UUID.fromString(cursor.getString(0));
                profile.name = cursor.getString(1);
                profile.gateway = cursor.getString(2);
                profile.vpnType = cursor.isNull(3) ? null : VpnType.valueOf(cursor.getString(3));
                profile.username = cursor.getString(4);
                profile.password = cursor.getString(5);
                profile.remoteId = cursor.getString(6);
                profile.dnsServers = cursor.getString(7);
                profile.flags = cursor.getInt(8);
                profiles.add(profile);
            }
        }
        return profiles;
    }
}
