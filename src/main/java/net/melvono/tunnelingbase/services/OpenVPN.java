/*
 * Starts an OpenVPN connection through the de.blinkt.openvpn library. Connect removes every stored
 * profile, renames and saves the given one as the only profile, then opens LaunchVPN with that
 * profile's UUID.
 */
package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.Collection;

public class OpenVPN {
    public static void Connect(Context parent, String name, VpnProfile profile) {

        try
        {
            Collection<VpnProfile> vps = getPM(parent).getProfiles();
            Object[] items = vps.toArray();

            // Loops over an array copy while profiles are removed. Any failure is printed and
            // skipped, so the new profile is still saved.
            for (Object i :
                    items) {
                Log.d("Test", ((VpnProfile) i).getUUIDString());
                getPM(parent).removeProfile(parent, (VpnProfile) i);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        profile.name = name;

        getPM(parent).addProfile(profile);
        getPM(parent).saveProfile(parent, profile);

        getPM(parent).saveProfileList(parent);

        Intent UUIDProfile = new Intent(parent, LaunchVPN.class);

        // LaunchVPN looks the profile up by this UUID, so it must be saved before this point.
        UUIDProfile.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUuid().toString());
        UUIDProfile.setAction(Intent.ACTION_MAIN);

        parent.startActivity(UUIDProfile);
    }

    private static  ProfileManager getPM(Context c)
    {
        // The manager is fetched again on every call instead of being stored.
        return ProfileManager.getInstance(c);
    }

}
