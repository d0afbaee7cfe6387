// Stand-in for the openconnect engine's profile list, written from this app's calls.
package app.openconnect.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.openconnect.VpnProfile;

/** The profiles made in this process, found again by their UUID. */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static VpnProfile create(String host) {
        VpnProfile profile = new VpnProfile(host);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    static VpnProfile get(String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }
}
