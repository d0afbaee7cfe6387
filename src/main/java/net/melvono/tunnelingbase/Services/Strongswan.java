/*
 * Creates a single strongSwan IKEv2 EAP profile from a username, password and gateway, stores it
 * as the only profile in the strongSwan profile store, and returns a Bundle describing it. Both
 * overloads configure a VpnProfile, open a VpnProfileDataSource, delete every stored profile,
 * insert the new one and close the source before filling the Bundle. The remote-ID overload also
 * sets a remote ID, adds a remote_id key, uses flags 0 and sets no DNS server.
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

public class Strongswan
{
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    /**
     * Private Bundle keys for the profile name and the password requirement, shared by both
     * overloads.
     */
    private static final String PROFILE_NAME = "PROFILE_NAME";
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";

    public static Bundle createProfile(Context mContext, String username, String password, String serverAddress)
    {
        VpnProfile mVpnProfile = new VpnProfile();
        mVpnProfile.setUsername(username);
        mVpnProfile.setPassword(password);
        mVpnProfile.setFlags(0x7);
        mVpnProfile.setGateway(serverAddress);
        mVpnProfile.setName("SpeedVPN");
        mVpnProfile.setDnsServers("1.1.1.1");
        mVpnProfile.setVpnType(VpnType.IKEV2_EAP);

        VpnProfileDataSource mDataSource = new VpnProfileDataSource(mContext);
        mDataSource.open();
        // Deleting every stored profile before the insert leaves the new profile as the only one,
        // so repeated calls do not pile up profiles.
        for (VpnProfile vpnProfile : mDataSource.getAllVpnProfiles())
            mDataSource.deleteVpnProfile(vpnProfile);

        mDataSource.insertProfile(mVpnProfile);
        mDataSource.close();

        Bundle bundle = new Bundle();
        // The UUID is read after the insert and goes into the Bundle alongside the credentials.
        bundle.putString("_uuid", mVpnProfile.getUUID().toString());
        bundle.putString("username", mVpnProfile.getUsername());
        bundle.putString("password", mVpnProfile.getPassword());
        // Computed from the VPN type's feature set rather than stored on the profile itself.
        bundle.putBoolean(PROFILE_REQUIRES_PASSWORD, mVpnProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        bundle.putString(PROFILE_NAME, mVpnProfile.getName());
        return bundle;
    }

    public static Bundle createProfile(Context mContext, String username, String password, String serverAddress, String remoteId)
    {
        VpnProfile mVpnProfile = new VpnProfile();
        mVpnProfile.setUsername(username);
        mVpnProfile.setPassword(password);
        mVpnProfile.setGateway(serverAddress);
        mVpnProfile.setName("SpeedVPN");
        mVpnProfile.setVpnType(VpnType.IKEV2_EAP);
        mVpnProfile.setRemoteId(remoteId);
        mVpnProfile.setFlags(0x0);

        VpnProfileDataSource mDataSource = new VpnProfileDataSource(mContext);
        mDataSource.open();
        // Same replace-all step as the first overload: afterwards the store holds only this
        // profile.
        for (VpnProfile vpnProfile : mDataSource.getAllVpnProfiles())
            mDataSource.deleteVpnProfile(vpnProfile);
        mDataSource.insertProfile(mVpnProfile);
        mDataSource.close();

        Bundle bundle = new Bundle();
        bundle.putString("_uuid", mVpnProfile.getUUID().toString());
        bundle.putString("username", mVpnProfile.getUsername());
        bundle.putString("password", mVpnProfile.getPassword());
        bundle.putString("remote_id", mVpnProfile.getRemoteId());
        bundle.putBoolean(PROFILE_REQUIRES_PASSWORD, mVpnProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        bundle.putString(PROFILE_NAME, mVpnProfile.getName());
        return bundle;

    }

}
