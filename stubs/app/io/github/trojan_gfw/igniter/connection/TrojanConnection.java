// Stand-in for the trojan proxy service's connection helper (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import io.github.trojan_gfw.igniter.ProxyService;
import io.github.trojan_gfw.igniter.proxy.aidl.ITrojanService;

/** Binds ProxyService for a caller and passes it the service and each of its state changes. */
public class TrojanConnection {

    public interface Callback {
        void onServiceConnected(ITrojanService service);

        void onServiceDisconnected();

        /** State is one of ProxyService.STARTING, STARTED, STOPPING, STOPPED. */
        void onStateChanged(int state, String msg);

        /** The result of a connection test through the proxy. */
        void onTestResult(String testUrl, boolean connected, long delay, String error);

        void onBinderDied();
    }

    private final boolean listenToDeath;
    private Callback callback;
    private ITrojanService service;
    private IBinder binder;
    private boolean bound;
    private final IBinder.DeathRecipient deathRecipient = this::binderDied;

    /** With listenToDeath the callback hears (onBinderDied) when the service's process dies. */
    public TrojanConnection(boolean listenToDeath) {
        this.listenToDeath = listenToDeath;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            binder = iBinder;
            service = (ITrojanService) iBinder;
            if (listenToDeath) {
                try {
                    iBinder.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    binderDied();
                    return;
                }
            }
            service.registerCallback(callback);
            callback.onServiceConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            binder = null;
            callback.onServiceDisconnected();
        }
    };

    private void binderDied() {
        service = null;
        binder = null;
        callback.onBinderDied();
    }

    public void connect(Context context, Callback callback) {
        if (bound) {
            return;
        }
        this.callback = callback;
        bound = context.bindService(new Intent(context, ProxyService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context context) {
        if (!bound) {
            return;
        }
        if (service != null) {
            service.unregisterCallback(callback);
        }
        if (binder != null && listenToDeath) {
            binder.unlinkToDeath(deathRecipient, 0);
        }
        context.unbindService(connection);
        bound = false;
        service = null;
        binder = null;
    }

    public ITrojanService getService() {
        return service;
    }
}
