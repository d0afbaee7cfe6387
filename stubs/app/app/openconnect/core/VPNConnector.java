// Stand-in for the openconnect engine's service connector, written from this app's calls.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds OpenVpnService and calls onUpdate with it once bound and at each state change until
 * stop or unbind.
 */
public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context context;
    private final boolean stopServiceOnUnbind;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** With stopServiceOnUnbind, unbind also ends the connection; otherwise it keeps running. */
    public VPNConnector(Context context, boolean stopServiceOnUnbind) {
        this.context = context;
        this.stopServiceOnUnbind = stopServiceOnUnbind;
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** No further updates; the service stays bound and reachable through the service field. */
    public void stop() {
        if (service != null) {
            service.removeConnector(this);
        }
    }

    public void unbind() {
        stop();
        if (service != null && stopServiceOnUnbind) {
            service.stopVPN();
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        service = null;
    }
}
