// Stand-in for strongSwan's VPN profile, written from this app's calls.
package org.strongswan.android.data;

import java.util.UUID;

/**
 * This stub keeps only the fields the app sets. strongSwan's profile also holds settings such as
 * port, MTU and certificate alias.
 */
public class VpnProfile {
    UUID uuid = UUID.randomUUID();
    String name;
    String gateway;
    String username;
    String password;
    String remoteId;
    String dnsServers;
    int flags;
    VpnType vpnType;

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setDnsServers(String dnsServers) {
        this.dnsServers = dnsServers;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }
}
