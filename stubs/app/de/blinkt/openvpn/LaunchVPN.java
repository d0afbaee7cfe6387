// Stand-in for the OpenVPN engine's launch activity (ics-openvpn), written from this app's calls.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/** Finds the profile named by the UUID extra, asks for VPN consent when it is not given yet, and starts it. */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "profile not found", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            finish();
            return;
        }
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, START_VPN_PROFILE);
        } else {
            startVpn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            startVpn();
        } else {
            VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            finish();
        }
    }

    /**
     * Starts at once, without asking for credentials; ics-openvpn's LaunchVPN first prompts for a
     * user name or password that the profile needs but lacks.
     */
    private void startVpn() {
        Intent start = new Intent(this, OpenVPNService.class);
        start.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString());
        startService(start);
        finish();
    }
}
