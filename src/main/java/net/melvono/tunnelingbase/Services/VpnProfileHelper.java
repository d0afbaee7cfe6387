/*
 * Builds a strongSwan IKEv2 EAP profile from the given credentials and gateway, replaces the
 * stored profiles with it, and returns its details in a Bundle. Both methods follow the same path:
 * fill in the profile, open the data source, delete what getAllVpnProfiles returns, insert, close,
 * then copy fields into the Bundle. They differ only in the flags value, the fixed DNS server set
 * by createProfile, and the remote id that createProfileWithRemoteId sets and also returns under
 * "remote_id".
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.util.List;

public class VpnProfileHelper {
    public static Bundle createProfile(Context context, String username, String password, String gateway) {
        VpnProfile vpnProfile = new VpnProfile();
        vpnProfile.setUsername(username);
        vpnProfile.setPassword(password);
        // The flags are 7 here but 0 in createProfileWithRemoteId; nothing else in this file reads
        // them.
        vpnProfile.setFlags(7);
        vpnProfile.setGateway(gateway);
        vpnProfile.setName("SpeedVPN");
        vpnProfile.setDnsServers("1.1.1.1");
        vpnProfile.setVpnType(VpnType.IKEV2_EAP);

        // The data source is opened before any query and closed right after the insert, so the
        // Bundle below is filled from the in-memory profile object.
        VpnProfileDataSource dataSource = new VpnProfileDataSource(context);
        dataSource.open();

        // Each profile listed before the insert is deleted, so earlier profiles are replaced
        // rather than kept beside the new one.
        List<VpnProfile> profiles = dataSource.getAllVpnProfiles();
        for (VpnProfile profile : profiles) {
            dataSource.deleteVpnProfile(profile);
        }

        dataSource.insertProfile(vpnProfile);
        dataSource.close();

        Bundle profileInfo = new Bundle();
        // The Bundle keys are fixed strings, so a caller reading it must use the same spellings,
        // including the leading underscore in "_uuid".
        profileInfo.putString("_uuid", vpnProfile.getUUID().toString());
        profileInfo.putString("username", vpnProfile.getUsername());
        profileInfo.putString("password", vpnProfile.getPassword());
        // The type is fixed to IKEV2_EAP above, so this flag depends only on whether that type's
        // feature set includes USER_PASS.
        profileInfo.putBoolean("REQUIRES_PASSWORD",
                vpnProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        profileInfo.putString("PROFILE_NAME", vpnProfile.getName());
        return profileInfo;
    }

    public static Bundle createProfileWithRemoteId(Context context, String username, String password,
                                                    String gateway, String remoteId) {
        VpnProfile vpnProfile = new VpnProfile();
        vpnProfile.setUsername(username);
        vpnProfile.setPassword(password);
        vpnProfile.setGateway(gateway);
        vpnProfile.setName("SpeedVPN");
        vpnProfile.setVpnType(VpnType.IKEV2_EAP);
        vpnProfile.setRemoteId(remoteId);
        vpnProfile.setFlags(0);

        VpnProfileDataSource dataSource = new VpnProfileDataSource(context);
        dataSource.open();

        List<VpnProfile> profiles = dataSource.getAllVpnProfiles();
        for (VpnProfile profile : profiles) {
            dataSource.deleteVpnProfile(profile);
        }

        dataSource.insertProfile(vpnProfile);
        dataSource.close();

        Bundle profileInfo = new Bundle();
        profileInfo.putString("_uuid", vpnProfile.getUUID().toString());
        profileInfo.putString("username", vpnProfile.getUsername());
        profileInfo.putString("password", vpnProfile.getPassword());
        // Only this variant adds the remote id to the Bundle; createProfile's Bundle has no
        // "remote_id" entry.
        profileInfo.putString("remote_id", vpnProfile.getRemoteId());
        profileInfo.putBoolean("REQUIRES_PASSWORD",
                vpnProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        profileInfo.putString("PROFILE_NAME", vpnProfile.getName());
        return profileInfo;
    }
}
