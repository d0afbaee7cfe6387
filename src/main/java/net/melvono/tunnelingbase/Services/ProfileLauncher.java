/*
 * Replaces every saved OpenVPN profile with the given one, saves it and the profile list, then
 * starts the library's launch activity for it by UUID. Removal errors are printed and skipped, so
 * adding the new profile still runs.
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ProfileManager;

import de.blinkt.openvpn.VpnProfile;

public class ProfileLauncher {
    public static void launchProfile(final Context ctx, final String profileName, final VpnProfile conf)
    {
        try {
            // Copies the profiles into an array first, so removing them does not change the
            // collection being iterated.
            final Object[] vp = getProfileManager(ctx).getProfiles().toArray();
            for (Object object : vp) {
                final VpnProfile cp = (VpnProfile) object;
                Log.d("Test", cp.getDisplayName());
                getProfileManager(ctx).removeProfile(ctx, cp);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        conf.name = profileName;
        getProfileManager(ctx).addProfile(conf);
        getProfileManager(ctx).saveProfile(ctx, conf);
        getProfileManager(ctx).saveProfileList(ctx);
        // The launch activity finds the profile through the shortcut UUID extra, which is why
        // saving has to happen before this.
        Intent shortCutIntent = new Intent(ctx, LaunchVPN.class);
        shortCutIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", conf.getUuid().toString());
        shortCutIntent.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(shortCutIntent);
    }

    private static ProfileManager getProfileManager(Context ctx) {
        return ProfileManager.getInstance(ctx);
    }

}
