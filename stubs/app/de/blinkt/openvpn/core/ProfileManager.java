// Stand-in for the OpenVPN engine's profile store (ics-openvpn), written from this app's calls.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import de.blinkt.openvpn.VpnProfile;

/**
 * Keeps the OpenVPN profiles: each one in its own file in the app's files folder, the list of
 * their UUIDs and the profile last started in SharedPreferences.
 */
public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LIST_KEY = "vpnlist";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadProfiles(context.getApplicationContext());
        }
        return instance;
    }

    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : getInstance(context).profiles.get(uuid);
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUUIDString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            throw new RuntimeException("Unable to save profile " + profile.getUUIDString(), e);
        }
    }

    public void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(LIST_KEY, new HashSet<>(profiles.keySet())).apply();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        profileFile(context, profile.getUUIDString()).delete();
        saveProfileList(context);
        if (profile.getUUIDString().equals(prefs(context).getString(LAST_CONNECTED, null))) {
            setConntectedVpnProfileDisconnected(context);
        }
    }

    /** Recorded when the service starts a profile; a restart of the service resumes it. */
    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(LAST_CONNECTED, profile.getUUIDString()).apply();
    }

    static VpnProfile getLastConnectedProfile(Context context) {
        return get(context, prefs(context).getString(LAST_CONNECTED, null));
    }

    /** The user ended the connection: a restart of the service no longer resumes any profile. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(LAST_CONNECTED).apply();
    }

    private void loadProfiles(Context context) {
        Set<String> uuids = prefs(context).getStringSet(LIST_KEY, new HashSet<>());
        for (String uuid : uuids) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(context, uuid)))) {
                addProfile((VpnProfile) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                // A profile whose file is gone or unreadable is left out of the list.
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }
}
