// Stand-in for strongSwan's VPN service (the charon daemon's host), written from this app's calls.
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;

/**
 * Brings up the profile VpnStateService holds and reports the outcome to it. No IKE exchange
 * runs and no packet moves: the connection comes up when the profile names a gateway and, for a
 * type that logs in with user name and password, carries both; otherwise it ends with an error.
 */
public class CharonVpnService extends VpnService {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";

    private VpnStateService stateService;
    /** The last command received before the state service was bound. */
    private String pendingAction;
    private boolean pending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stateService = ((VpnStateService.LocalBinder) service).getService();
            if (pending) {
                pending = false;
                handle(pendingAction);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (stateService == null) {
            pending = true;
            pendingAction = action;
        } else {
            handle(action);
        }
        return START_NOT_STICKY;
    }

    private void handle(String action) {
        if (DISCONNECT_ACTION.equals(action)) {
            if (stateService.getState() != VpnStateService.State.DISABLED) {
                stateService.setState(VpnStateService.State.DISCONNECTING, stateService.getErrorState());
                stateService.setState(VpnStateService.State.DISABLED, stateService.getErrorState());
            }
            stopSelf();
            return;
        }
        VpnProfile profile = stateService.getProfile();
        if (profile == null || stateService.getState() != VpnStateService.State.CONNECTING) {
            return;
        }
        if (isEmpty(profile.getGateway())) {
            stateService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.GENERIC_ERROR);
            stopSelf();
        } else if (profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS)
                && (isEmpty(profile.getUsername()) || isEmpty(profile.getPassword()))) {
            stateService.setState(VpnStateService.State.DISABLED, VpnStateService.ErrorState.AUTH_FAILED);
            stopSelf();
        } else {
            stateService.setState(VpnStateService.State.CONNECTED, VpnStateService.ErrorState.NO_ERROR);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public void onDestroy() {
        if (stateService != null && stateService.getState() != VpnStateService.State.DISABLED) {
            stateService.setState(VpnStateService.State.DISABLED, stateService.getErrorState());
        }
        unbindService(connection);
        super.onDestroy();
    }
}
