// Stand-in for the openconnect engine's profile, written from this app's calls.
package app.openconnect;

import java.util.UUID;

/** One AnyConnect gateway to connect to. */
public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    /** The gateway as the user gave it: a host name, host:port or an https:// URL. */
    public final String host;

    public VpnProfile(String host) {
        this.host = host;
    }

    public UUID getUUID() {
        return uuid;
    }
}
