package net.melvono.tunnelingbase.Services;

import android.content.Context;

/**
 * Keeps track of ProxyVPNService's tunnel between connections: it is up once the service has
 * handed its descriptor to tun2socks, and it is going down once the service's stop action has
 * arrived. A tunnel that is up is stopped through that same stop action, so it works whether or
 * not the calling screen holds a binder to the service.
 * Callers reach the one object as INSTANCE, controller or instance.
 */
public enum ProxyServiceController {
    INSTANCE;

    public static final ProxyServiceController controller = INSTANCE;
    public static final ProxyServiceController instance = INSTANCE;

    private boolean connected = false;
    private boolean stopRequested = false;

    public synchronized void onConnected() {
        connected = true;
        stopRequested = false;
    }

    public synchronized void onStopRequested() {
        stopRequested = true;
        connected = false;
    }

    /**
     * Stops the tunnel (helper processes, VPN thread and TUN descriptor) if it is still up and no
     * stop is already on its way.
     */
    public synchronized void stopAll(Context context) {
        if (connected && !stopRequested) {
            stopRequested = true;
            ProxyVPNService.StopVPN(context);
        }
    }

    /**
     * Before a new connection and on a full disconnect: a tunnel still left up is stopped, and the
     * state starts over for the next connection.
     */
    public synchronized void reset(Context context) {
        stopAll(context);
        connected = false;
        stopRequested = false;
    }
}
