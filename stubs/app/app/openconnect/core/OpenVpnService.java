// Stand-in for the openconnect engine's service, written from this app's calls.
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.openconnect.VpnProfile;

/**
 * Connects the profile named by the UUID extra and tells bound VPNConnectors each state. No
 * tunnel is built and no packet moves: the gateway comes up when the profile names one and the
 * app has stored the login ("cu", "cp" in its PREF settings) that the gateway asks for.
 */
public class OpenVpnService extends Service {
    public static final String EXTRA_UUID = "app.openconnect.UUID";
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> connectors = new CopyOnWriteArrayList<>();
    private int state = STATE_DISCONNECTED;

    class LocalBinder extends Binder {
        OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (profile == null) {
            if (state == STATE_DISCONNECTED) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        setState(STATE_CONNECTING);
        handler.post(() -> {
            if (state != STATE_CONNECTING) {
                return;
            }
            // Reading the login from the app's own PREF settings is particular to this stub; the
            // openconnect engine gets credentials through its own authentication prompts.
            SharedPreferences prefs = getSharedPreferences("PREF", MODE_PRIVATE);
            boolean login = !isEmpty(prefs.getString("cu", null)) && !isEmpty(prefs.getString("cp", null));
            if (!isEmpty(profile.host) && login) {
                setState(STATE_CONNECTED);
            } else {
                stopVPN();
            }
        });
        return START_NOT_STICKY;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public int getConnectionState() {
        return state;
    }

    public String getConnectionStateName() {
        switch (state) {
            case STATE_CONNECTING:
                return "CONNECTING";
            case STATE_CONNECTED:
                return "CONNECTED";
            default:
                return "DISCONNECTED";
        }
    }

    public void stopVPN() {
        setState(STATE_DISCONNECTED);
        stopSelf();
    }

    void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (VPNConnector connector : connectors) {
            connector.onUpdate(this);
        }
    }
}
