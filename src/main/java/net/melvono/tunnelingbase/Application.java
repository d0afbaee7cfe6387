package net.melvono.tunnelingbase;

import android.content.Context;

import app.vpn.VpnApiClient;

/**
 * The app's Application class. Code without a context of its own (process launchers, the offline
 * licence, the account watcher) reaches the application context through it.
 */
public class Application extends android.app.Application {
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Every account request carries the device id, so it is read once at start.
        VpnApiClient.setDeviceID(this);
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}
