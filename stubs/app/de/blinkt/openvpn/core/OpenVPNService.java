// Stand-in for the OpenVPN engine's service (ics-openvpn), written from this app's calls.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

/**
 * Runs one profile at a time and reports its states through VpnStatus. No tunnel is built and no
 * packet moves: a profile comes up when it holds what the engine needs to connect (a CA
 * certificate, a key with a client certificate, the credentials auth-user-pass asks for).
 */
public class OpenVPNService extends VpnService {
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    private VpnProfile running;

    private class LocalBinder extends Binder implements IOpenVPNServiceInternal {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN(replaceConnection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            stopVPN(false);
            return START_NOT_STICKY;
        }
        // A restart by the system brings no intent: the profile that was running is resumed.
        VpnProfile profile = intent == null ? ProfileManager.getLastConnectedProfile(this)
                : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            if (running == null) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        startProfile(profile);
        return START_STICKY;
    }

    private void startProfile(final VpnProfile profile) {
        stopVPN(true);
        running = profile;
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.setConnectedVPN(profile.getUUIDString());
        VpnStatus.updateStateString("CONNECTING", profile.serverName + ":" + profile.serverPort, 0,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        handler.post(() -> {
            if (running != profile) {
                return;
            }
            String problem = missing(profile);
            if (problem == null) {
                VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
            } else {
                running = null;
                VpnStatus.updateStateString(problem, "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
                stopSelf();
            }
        });
    }

    /** The state the engine ends in when the profile lacks something, or null when it has all. */
    private static String missing(VpnProfile profile) {
        if (profile.caCert == null) {
            return "NO_CA_CERTIFICATE";
        }
        if ((profile.clientCert == null) != (profile.clientKey == null)) {
            return "NO_CLIENT_KEY_PAIR";
        }
        boolean ownCredentials = !isEmpty(profile.username) && !isEmpty(profile.password);
        if (profile.authUserPass && !ownCredentials && isEmpty(profile.sharedPassword)) {
            return "AUTH_FAILED";
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private boolean stopVPN(boolean replaceConnection) {
        if (running == null) {
            return false;
        }
        running = null;
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        if (!replaceConnection) {
            stopSelf();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        stopVPN(true);
        super.onDestroy();
    }
}
