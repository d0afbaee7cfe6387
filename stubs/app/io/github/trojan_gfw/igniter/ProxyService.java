// Stand-in for the trojan client's proxy VPN service (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import io.github.trojan_gfw.igniter.connection.TrojanConnection;
import io.github.trojan_gfw.igniter.proxy.aidl.ITrojanService;

/**
 * Starts the trojan client on the config file at Globals.getTrojanConfigPath() and reports its
 * states to the registered callbacks. No tunnel is built and no packet moves: the proxy comes up
 * when the config names a server, a port and a password, and, when it verifies the server, the
 * CA certificate file it names exists.
 */
public class ProxyService extends VpnService {
    public static final int STARTING = 0;
    public static final int STARTED = 1;
    public static final int STOPPING = 2;
    public static final int STOPPED = 3;
    public static final String ACTION_STOP = "io.github.trojan_gfw.igniter.action.STOP_SERVICE";

    private final List<TrojanConnection.Callback> callbacks = new CopyOnWriteArrayList<>();
    private final IBinder binder = new ServiceBinder();
    private int state = STOPPED;

    private class ServiceBinder extends Binder implements ITrojanService {
        @Override
        public int getState() {
            return state;
        }

        @Override
        public void registerCallback(TrojanConnection.Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterCallback(TrojanConnection.Callback callback) {
            callbacks.remove(callback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            if (state != STOPPED) {
                setState(STOPPING, "stopping");
                setState(STOPPED, "stopped");
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        setState(STARTING, "starting");
        String problem = checkConfig(new File(Globals.getTrojanConfigPath()));
        if (problem == null) {
            setState(STARTED, "started");
        } else {
            setState(STOPPED, problem);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** What keeps the client from starting on this config file, or null when nothing does. */
    private static String checkConfig(File configFile) {
        try {
            JSONObject config = new JSONObject(new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));
            int port = config.optInt("remote_port");
            if (config.optString("remote_addr").isEmpty() || port < 1 || port > 65535) {
                return "no server in the config";
            }
            if (config.getJSONArray("password").optString(0).isEmpty()) {
                return "no password in the config";
            }
            JSONObject ssl = config.getJSONObject("ssl");
            if (ssl.optBoolean("verify") && !new File(ssl.optString("cert")).isFile()) {
                return "CA certificate file missing";
            }
            return null;
        } catch (IOException | JSONException e) {
            return "unreadable config: " + e.getMessage();
        }
    }

    private void setState(int newState, String msg) {
        state = newState;
        for (TrojanConnection.Callback callback : callbacks) {
            callback.onStateChanged(newState, msg);
        }
    }

    @Override
    public void onDestroy() {
        if (state != STOPPED) {
            setState(STOPPED, "stopped");
        }
        super.onDestroy();
    }
}
