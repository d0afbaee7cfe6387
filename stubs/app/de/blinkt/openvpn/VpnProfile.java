// Stand-in for the OpenVPN engine's profile (ics-openvpn), written from this app's calls.
package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

/** One OpenVPN connection: what ConfigParser read from the .ovpn text plus the name and credentials the app adds. */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private final UUID uuid = UUID.randomUUID();
    public String name;
    public String username;
    public String password;
    /** The one password of a shared server's account; it stands in for the user's own name and password. */
    public String sharedPassword;

    public String serverName;
    public String serverPort;
    public boolean useUdp;
    /** The config asks for a user name and password (auth-user-pass). */
    public boolean authUserPass;
    /** PEM text of an inline block, or the file name the config gives. */
    public String caCert;
    public String clientCert;
    public String clientKey;

    public UUID getUuid() {
        return uuid;
    }

    public String getUUIDString() {
        return uuid.toString();
    }

    public String getDisplayName() {
        return name;
    }
}
