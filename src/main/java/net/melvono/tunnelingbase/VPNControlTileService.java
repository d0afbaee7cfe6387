/*
 * Runs a Quick Settings tile that starts or stops one of four tunnel modes, picked by the
 * QUICK_TILE_SERVICE preference. While the tile is listening it binds ProxyVPNService and
 * DigitalResistanceService and connects to the Trojan service. A click that comes before the
 * needed service is bound sets pendingStart, and that service's connect callback runs the toggle
 * again. Starting reads an encrypted server list from preferences: a single server connects
 * directly, while an array is benchmarked (or picked at random for Trojan) and one server is
 * chosen at random. The tile state is set by the toggle methods and by the status callbacks of
 * each service, which act only while active is set and the mode matches.
 */
package net.melvono.tunnelingbase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import app.servers.BenchmarkRunner;
import app.servers.ServerBenchmark;
import app.servers.ServerResult;

import app.core.CryptoUtil;
import app.core.PreferenceStore;
import app.core.ServerManager;

import io.github.trojan_gfw.igniter.Globals;
import io.github.trojan_gfw.igniter.ProxyService;
import io.github.trojan_gfw.igniter.TrojanHelper;
import io.github.trojan_gfw.igniter.connection.TrojanConnection;
import io.github.trojan_gfw.igniter.proxy.aidl.ITrojanService;
import io.github.trojan_gfw.igniter.tile.ProxyHelper;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import net.melvono.tunnelingbase.Activities.SplashScreen;
import net.melvono.tunnelingbase.Services.AccountWatcherService;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.ProxyVPNService;
import net.melvono.tunnelingbase.Services.StatusListener;
import net.melvono.tunnelingbase.Services.EventCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class VPNControlTileService extends TileService implements EventCallback, TrojanConnection.Callback, StatusListener {
    /**
     * Shared by all four modes. A toggle sets it when its service is not bound yet. The matching
     * connect callback clears it and runs the toggle again, so a deferred click is replayed once.
     */
    private boolean pendingStart;
    /**
     * Static, so all instances share it. It picks a random index among benchmark results, or among
     * the raw server array in Trojan mode.
     */
    static Random random = new Random();
    /**
     * Set by proxyConnection once bound and null before that. While it is null, the SpeedPlus and
     * Shadowsocks toggles defer through pendingStart.
     */
    ProxyVPNService proxyService;
    /**
     * Set by resistanceConnection. While it is null, toggleTelePlus defers through pendingStart.
     */
    DigitalResistanceService resistanceService;
    /**
     * Every accepted click sets it true, even one that stops a tunnel. Stop paths and STOPPED
     * events set it false. The status callbacks ignore all events while it is false.
     * EVENT_NOTCONNECTED makes the tile inactive but leaves this flag true, so later events are
     * still handled.
     */
    boolean active = false;
    /**
     * Held around the tile updates in the three status callbacks, on top of the synchronized
     * methods.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    private final TrojanConnection trojanConnection = new TrojanConnection(false);

    /**
     * Uses the LocalBinder of ProxyVPNService to get the service object directly, then registers
     * this tile for its events.
     */
    private final ServiceConnection proxyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            proxyService = binder.getService();
            proxyService.registerCallback(VPNControlTileService.this);
            // The mode is read again at bind time. A pending click is replayed only if the current
            // mode uses this service; otherwise pendingStart stays set for another callback.
            if ((getQuickTileType().equals(ProxyMode.SpeedPlus)
                    || getQuickTileType().equals(ProxyMode.Shadowsocks)) && pendingStart) {
                // Cleared before the toggle runs, so the replay happens once. The toggle will not
                // defer again, because the service is now bound.
                pendingStart = false;
                if (getQuickTileType().equals(ProxyMode.Shadowsocks))
                    toggleShadowsocks();
                else if (getQuickTileType().equals(ProxyMode.SpeedPlus))
                    toggleSpeedPlus();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            proxyService.unregisterCallback(VPNControlTileService.this);
            proxyService = null;
        }
    };
    /**
     * Same pattern for DigitalResistanceService: it registers this tile as a listener and replays
     * a pending Teleplus click.
     */
    private final ServiceConnection resistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            resistanceService = binder.getService();
            resistanceService.registerListener(VPNControlTileService.this);
            if (getQuickTileType().equals(ProxyMode.Teleplus)) {
                if (pendingStart) {
                    pendingStart = false;
                    if (getQuickTileType().equals(ProxyMode.Teleplus))
                        toggleTelePlus();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            resistanceService.unregisterListener(VPNControlTileService.this);
            resistanceService = null;
        }
    };

    /**
     * getQuickTileType maps the stored preference onto these values. The stored value "galaxyplus"
     * maps to Trojan, and any unknown value maps to SpeedPlus.
     */
    private enum ProxyMode {
        Trojan,
        SpeedPlus,
        Shadowsocks,
        Teleplus
    }

    @Override
    public void onServiceDisconnected() {

    }

    /**
     * Reconnects after the remote Trojan binder dies, so isTrojanBound can turn true again and a
     * deferred Trojan click can be replayed.
     */
    @Override
    public void onBinderDied() {
        trojanConnection.connect(this, this);
    }

    /**
     * A click does nothing, and the tile is left as it is, when the stored username or password is
     * empty or VPN consent has not been given. Otherwise the click is dispatched to the toggle of
     * the current mode.
     */
    @Override
    public void onClick() {
        super.onClick();
        String username = PreferenceStore.getString(VPNControlTileService.this, "USERNAME", "");
        String password = PreferenceStore.getString(VPNControlTileService.this, "PASSWORD", "");
        if (username.isEmpty() || password.isEmpty()) {
            // not logged in yet
            return;
        }
        if (!ProxyHelper.isVPNServiceConsented(this)) {
            // VPN permission not granted yet
            return;
        }

        ProxyMode tileType = getQuickTileType();
        // Set before dispatch so the status callbacks start handling events. If the toggle stops a
        // tunnel, it sets the flag back to false.
        active = true;
        switch (tileType) {
            case Shadowsocks:
                toggleShadowsocks();
                break;
            case Trojan:
                toggleTrojan();
                break;
            case SpeedPlus:
                toggleSpeedPlus();
                break;
            case Teleplus:
                toggleTelePlus();
                break;
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // A newly added tile starts out shown as inactive.
        updateTile(Tile.STATE_INACTIVE);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // BIND_AUTO_CREATE creates the service if it is not running. The connections are delivered
        // asynchronously, so a click right after this may find the references still null and be
        // deferred.
        bindService(new Intent(this, ProxyVPNService.class), proxyConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), resistanceConnection, Context.BIND_AUTO_CREATE);
        trojanConnection.connect(this, this);
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        // Listeners are removed here because Android does not call onServiceDisconnected on a
        // normal unbind, only when the service process is lost.
        if (proxyService != null)
            proxyService.unregisterCallback(this);
        if (resistanceService != null)
            resistanceService.unregisterListener(this);
        unbindService(proxyConnection);
        unbindService(resistanceConnection);
        trojanConnection.disconnect(this);
    }

    @Override
    public void onTestResult(String tag, boolean isAvailable, long ping, String banMessage) {

    }

    @Override
    public void onServiceConnected(ITrojanService service) {
        // The Trojan counterpart of the replay in the bound-service callbacks: it runs a deferred
        // click once the remote service is available.
        if (getQuickTileType().equals(ProxyMode.Trojan) && pendingStart) {
            pendingStart = false;
            toggleTrojan();
        }
    }

    @Override
    public synchronized void onStateChanged(int state, String msg) {
        // Only handled while a tile action is in progress and the mode is Trojan. Events at other
        // times leave the tile untouched.
        if (active)
            if (getQuickTileType().equals(ProxyMode.Trojan)) {
                stateLock.lock();
                try {
                    Timber.d("Trojan GFW Status %s = %d", msg, state);
                    switch (state) {
                        // STOPPED ends the action and shows the tile inactive. STARTING and
                        // STOPPING keep the current display.
                        case ProxyService.STOPPED:
                            active = false;
                            updateTile(Tile.STATE_INACTIVE);
                            break;
                        case ProxyService.STARTING:
                        case ProxyService.STOPPING:
                            break;
                        case ProxyService.STARTED:
                            // STARTED shows the tile active. Through updateTile this also starts
                            // AccountWatcherService.
                            updateTile(Tile.STATE_ACTIVE);
                            break;
                    }
                } finally {
                    stateLock.unlock();
                }
            }
    }

    @Override
    public synchronized void onEvent(String service, String status) {
        Timber.d("Service State = %s ", status);
        if (active)
            if (getQuickTileType().equals(ProxyMode.Shadowsocks) || getQuickTileType().equals(ProxyMode.SpeedPlus)) {
                Timber.v(status);
                stateLock.lock();
                try {
                    // EVENT_SUCCESS is the only status that makes the tile active. EVENT_STOPPED
                    // also clears active, but EVENT_NOTCONNECTED does not.
                    if (status.equals("EVENT_SUCCESS")) {
                        updateTile(Tile.STATE_ACTIVE);
                    } else if (status.equals("EVENT_STOPPING") || status.equals("EVENT_STARTING")) {

                    } else if (status.equals("EVENT_STOPPED")) {
                        updateTile(Tile.STATE_INACTIVE);
                        active = false;
                    } else if (status.equals("EVENT_NOTCONNECTED")) {
                        updateTile(Tile.STATE_INACTIVE);
                    }
                } finally {
                    stateLock.unlock();
                }
            }
    }

    @Override
    public void onStatus(String service, String status) {
        Timber.d("Resistance Service State = %s ", status);
        if (active)
            if (getQuickTileType().equals(ProxyMode.Teleplus)) {
                Timber.v(status);
                stateLock.lock();
                try {
                    if (status.equals("EVENT_SUCCESS")) {
                        updateTile(Tile.STATE_ACTIVE);
                    } else if (status.equals("EVENT_STOPPING") || status.equals("EVENT_STARTING")) {

                    } else if (status.equals("EVENT_STOPPED")) {
                        updateTile(Tile.STATE_INACTIVE);
                        active = false;
                    } else if (status.equals("EVENT_NOTCONNECTED")) {
                        updateTile(Tile.STATE_INACTIVE);
                    }
                } finally {
                    stateLock.unlock();
                }
            }
    }

    /**
     * Decides between stopping and starting from the state the tile shows, not from a query to the
     * service. On start the tile is not made active here; that waits for EVENT_SUCCESS in onEvent.
     */
    void toggleShadowsocks() {
        if (!isProxyBound()) {
            pendingStart = true;
            return;
        }
        if (isTileActive()) {
            // After the stop request it waits 500 ms before the tile is shown inactive.
            ProxyVPNService.StopVPN(this);
            try {
                Thread.sleep(500);
            } catch (Exception ex) {

            }
            updateTile(Tile.STATE_INACTIVE);
            active = false;
        } else {
            Object obj = loadServers();
            // A null result means no stored list, a failed decrypt, or text that is not JSON. Each
            // of these opens the settings screen instead of connecting.
            if (obj == null) {
                openSettings();
                return;
            }
            if (obj instanceof JSONArray) {
                JSONArray array = (JSONArray) obj;

                // An array is benchmarked as SS on a runner started here, and pickShadowsocks
                // receives the results. A single object skips the benchmark and is saved as not
                // recommended.
                BenchmarkRunner.startBenchmarkArray(
                        ServerBenchmark.ProxyType.SS,
                        results -> pickShadowsocks(results),
                        array).start();
            } else if (obj instanceof JSONObject) {
                JSONObject server = (JSONObject) obj;
                recordConnection("Shadowsocks", server, false);
                connectShadowsocks(server);
            }
        }
    }

    /**
     * When PERAPP_STATUS is false (it defaults to true), the click does nothing. Otherwise it
     * works like toggleShadowsocks, but benchmarks the array as SSR and passes the results to
     * pickSpeedPlus.
     */
    synchronized void toggleSpeedPlus() {
        if (!PreferenceStore.getBoolean(VPNControlTileService.this, "PERAPP_STATUS", true))
            return;
        if (!isProxyBound()) {
            pendingStart = true;
            return;
        }

        if (isTileActive()) {
            ProxyVPNService.StopVPN(this);
            try {
                Thread.sleep(500);
            } catch (Exception ex) {

            }
            updateTile(Tile.STATE_INACTIVE);
            active = false;
        } else {
            Object obj = loadServers();
            if (obj == null) {
                openSettings();
                return;
            }
            if (obj instanceof JSONArray) {
                JSONArray array = (JSONArray) obj;

                BenchmarkRunner.startBenchmarkArray(
                        ServerBenchmark.ProxyType.SSR,
                        results -> pickSpeedPlus(results),
                        array).start();
            } else if (obj instanceof JSONObject) {
                JSONObject server = (JSONObject) obj;
                recordConnection("SpeedPlus", server, false);
                connectSpeedPlus(server);
            }
        }
    }

    /**
     * Works like toggleSpeedPlus but through DigitalResistanceService. Stopping sends
     * sendDisconnect, the array is benchmarked as SSR into pickTelePlus, and there is no
     * PERAPP_STATUS check.
     */
    synchronized void toggleTelePlus() {
        if (!isResistanceBound()) {
            pendingStart = true;
            return;
        }

        if (isTileActive()) {
            DigitalResistanceService.sendDisconnect(this);
            try {
                Thread.sleep(500);
            } catch (Exception ex) {

            }
            updateTile(Tile.STATE_INACTIVE);
            active = false;
        } else {
            Object obj = loadServers();
            if (obj == null) {
                openSettings();
                return;
            }
            if (obj instanceof JSONArray) {
                JSONArray array = (JSONArray) obj;

                BenchmarkRunner.startBenchmarkArray(
                        ServerBenchmark.ProxyType.SSR,
                        results -> pickTelePlus(results),
                        array).start();
            } else if (obj instanceof JSONObject) {
                JSONObject server = (JSONObject) obj;
                recordConnection("TelePlus", server, false);
                connectTelePlus(server);
            }
        }
    }

    void toggleTrojan() {
        if (!isTrojanBound()) {
            pendingStart = true;
            return;
        }
        try {
            // Stops when the remote service reports STARTED and the tile shows active. Exceptions
            // from the remote call are dropped, and the tile-state check below still stops in that
            // case.
            if (trojanConnection.getService() != null) {
                if (trojanConnection.getService().getState() == ProxyService.STARTED) {
                    if (isTileActive()) {
                        ProxyHelper.stopProxyService(this);
                        updateTile(Tile.STATE_INACTIVE);
                        active = false;
                        return;
                    }
                }
            }
        } catch (Exception ex) {

        }

        if (isTileActive()) {
            ProxyHelper.stopProxyService(this);
            updateTile(Tile.STATE_INACTIVE);
            active = false;
        } else {
            try {
                Object obj = loadServers();
                if (obj == null) {
                    openSettings();
                    return;
                }
                if (obj instanceof JSONArray) {
                    JSONArray array = (JSONArray) obj;
                    JSONObject chosen = null;
                    // Once ServerManager.serverGroups is loaded, a random recommended GalaxyPlus
                    // server is used and the array is ignored. Otherwise an element is picked at
                    // random, for example nextInt(4) gives index 0 to 3. With an empty array and
                    // no groups, chosen stays null and is passed on as it is.
                    if (ServerManager.serverGroups != null)
                        chosen = ServerManager.getRandomRecommended("GalaxyPlus");
                    else if (array.length() > 0)
                        chosen = array.getJSONObject(random.nextInt(array.length()));
                    recordConnection("GalaxyPlus", chosen, true);
                    startTrojan(chosen);
                } else if (obj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) obj;
                    recordConnection("GalaxyPlus", jsonObject, false);
                    startTrojan(jsonObject);
                }
            } catch (Exception ex) {
                // Any exception while loading or starting shows the tile inactive. Exceptions
                // thrown inside startTrojan are caught there and never reach this point.
                updateTile(Tile.STATE_INACTIVE);
            }
        }
    }

    /**
     * Saves the connection time (pattern yyyy-MM-dd HH:mm:ss, default time zone, English locale),
     * the service name and the chosen server. recommended is true for automatic picks and false
     * for a single configured server.
     */
    void recordConnection(String serviceName, JSONObject server, boolean recommended) {
        PreferenceStore.putString(VPNControlTileService.this, "CONNECTION_TIME",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        PreferenceStore.putString(VPNControlTileService.this, "CONNECTED_SERVICE", serviceName);
        ServerManager.saveSelectedServer(VPNControlTileService.this, server, recommended);
    }

    /**
     * Chooses at random among the benchmark results; with three results, nextInt(3) gives index 0
     * to 2. With no results it falls back to a random recommended SpeedPlus server. Both cases are
     * saved as recommended.
     */
    private void pickSpeedPlus(List<ServerResult> results) {
        JSONObject obj = null;
        if (results.size() > 0)
            obj = results.get(random.nextInt(results.size())).getConfig();
        else obj = ServerManager.getRandomRecommended("SpeedPlus");
        recordConnection("SpeedPlus", obj, true);
        connectSpeedPlus(obj);
    }

    /**
     * Same selection as pickSpeedPlus, using the Shadowsocks fallback group and
     * connectShadowsocks.
     */
    private void pickShadowsocks(List<ServerResult> results) {
        JSONObject obj = null;
        if (results.size() > 0)
            obj = results.get(random.nextInt(results.size())).getConfig();
        else obj = ServerManager.getRandomRecommended("Shadowsocks");
        recordConnection("Shadowsocks", obj, true);
        connectShadowsocks(obj);
    }

    /**
     * Same selection as pickSpeedPlus, using the TelePlus fallback group and connectTelePlus.
     */
    private void pickTelePlus(List<ServerResult> results) {
        JSONObject obj = null;
        if (results.size() > 0)
            obj = results.get(random.nextInt(results.size())).getConfig();
        else obj = ServerManager.getRandomRecommended("TelePlus");
        recordConnection("TelePlus", obj, true);
        connectTelePlus(obj);
    }

    synchronized void updateTile(int state) {
        // Each change to active starts AccountWatcherService again. Repeated EVENT_SUCCESS events
        // therefore send repeated start intents to it.
        if (state == Tile.STATE_ACTIVE) {
            startAccountWatcher();
        }
        Tile qsTile = getQsTile();
        qsTile.setState(state);
        qsTile.updateTile();
    }

    /**
     * The toggles use the state the tile shows as the source of truth for whether a tunnel is
     * running.
     */
    boolean isTileActive() {
        return getQsTile().getState() == Tile.STATE_ACTIVE;
    }

    boolean isTrojanBound() {
        return trojanConnection.getService() != null;
    }

    boolean isResistanceBound() {
        return resistanceService != null;
    }

    boolean isProxyBound() {
        return proxyService != null;
    }

    private ComponentName startAccountWatcher() {
        Intent intent = new Intent(this, AccountWatcherService.class);
        // The Type extra tells the watcher that the start came from the quick tile. The returned
        // ComponentName is not used by the callers.
        intent.putExtra("Type", "QuickTile");
        return startService(intent);
    }

    private void startTrojan(JSONObject obj) {
        // Skipped when PERAPP_STATUS is false, like toggleSpeedPlus. The settings go into a single
        // global config instance, which is then written to the config path before the proxy
        // service is started.
        if (!PreferenceStore.getBoolean(VPNControlTileService.this, "PERAPP_STATUS", true))
            return;

        try {
            Globals.getTrojanConfigInstance().setEnableIpv6(false);
            Globals.getTrojanConfigInstance().setPassword(obj.getString("Password"));
            Globals.getTrojanConfigInstance().setRemoteAddr(obj.getString("Address"));
            Globals.getTrojanConfigInstance().setRemotePort(obj.getInt("Port"));
            // With Verify set, the Base64 Cert field is decoded (NO_WRAP) as UTF-8 text and
            // overwrites the file at the CA path. Without it, certificate checking is turned off.
            if (obj.optBoolean("Verify", false)) {
                Globals.getTrojanConfigInstance().setVerifyCert(true);
                Globals.getTrojanConfigInstance().setCaCertPath(Globals.getCaCertPath());
                File cert = new File(Globals.getCaCertPath());
                try (FileWriter fileWriter = new FileWriter(cert)) {
                    fileWriter.write(new String(Base64.decode(obj.getString("Cert"), Base64.NO_WRAP), StandardCharsets.UTF_8));
                    fileWriter.flush();
                }
            } else {
                // No root CA defined
                Globals.getTrojanConfigInstance().setVerifyCert(false);
            }

            TrojanHelper.WriteTrojanConfig(Globals.getTrojanConfigInstance(), Globals.getTrojanConfigPath());
            ProxyHelper.startProxyService(this);
        } catch (Exception ex) {
            Timber.i(ex);
        }
    }

    private Object loadServers() {
        // An empty stored value returns null without an attempt to decrypt.
        String encryptedServers = PreferenceStore.getString(this, "QS_SERVER", "");
        if (encryptedServers.isEmpty())
            return null;
        try {
            String servers = CryptoUtil.decrypt(encryptedServers, CryptoUtil.getKey());
            try {
                // The text is parsed as an object first. Array text makes the JSONObject
                // constructor throw, so it is parsed again as an array. Text that is neither falls
                // through to the outer catch and returns null.
                return new JSONObject(servers);
            } catch (Exception ex) {
                return new JSONArray(servers);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private ProxyMode getQuickTileType() {
        // The match ignores case through toLowerCase. Both a missing preference and an unknown
        // value give SpeedPlus.
        String type = PreferenceStore.getString(this, "QUICK_TILE_SERVICE", "SpeedPlus").toLowerCase();
        switch (type) {
            case "shadowsocks":
                return ProxyMode.Shadowsocks;
            case "galaxyplus":
                return ProxyMode.Trojan;
            case "speedplus":
                return ProxyMode.SpeedPlus;
            case "teleplus":
                return ProxyMode.Teleplus;
            default:
                return ProxyMode.SpeedPlus;
        }
    }

    private void openSettings() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.putExtra("RouteTo", "Settings");
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. The
        // RouteTo extra sends SplashScreen on to its settings screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Before connecting it kills running proxy processes and sends a disconnect to
     * DigitalResistanceService, so the two services do not tunnel at the same time. Android's
     * JSONObject.getString turns a numeric Port into text. A missing key throws, the exception is
     * logged, and no intent is sent.
     */
    void connectSpeedPlus(JSONObject obj) {
        try {
            if (proxyService != null)
                proxyService.killProcesses(false);
            DigitalResistanceService.sendDisconnect(this);
            Intent intent = new Intent(this, ProxyVPNService.class);
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
            intent.putExtra("REMOTE_SERVER", obj.getString("Address"));
            intent.putExtra("REMOTE_PORT", obj.getString("Port"));
            intent.putExtra("REMOTE_ENCRYPTION", obj.getString("Encryption"));
            intent.putExtra("REMOTE_PASSWORD", obj.getString("Password"));
            intent.putExtra("REMOTE_PROTOCOL", obj.getString("Protocol"));
            intent.putExtra("REMOTE_OBFS", obj.getString("Obfs"));
            intent.putExtra("REMOTE_OBFS_PARAM", obj.getString("Obfs_param"));
            intent.putExtra("REMOTE_PROTOCOL_PARAM", obj.getString("Protocol_param"));
            startService(intent);
        } catch (Exception ex) {
            Timber.i(ex);
        }
    }

    /**
     * Stops any tunnel in DigitalResistanceService first and uses the same extras as
     * connectSpeedPlus, including the CONNECT_SPEEDPLUS mode key. It starts the service in the
     * foreground and does not stop ProxyVPNService.
     */
    void connectTelePlus(JSONObject obj) {
        try {
            if (resistanceService != null)
                resistanceService.stopTunnel(false);
            Intent intent = new Intent(this, DigitalResistanceService.class);
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
            intent.putExtra("REMOTE_SERVER", obj.getString("Address"));
            intent.putExtra("REMOTE_PORT", obj.getString("Port"));
            intent.putExtra("REMOTE_ENCRYPTION", obj.getString("Encryption"));
            intent.putExtra("REMOTE_PASSWORD", obj.getString("Password"));
            intent.putExtra("REMOTE_PROTOCOL", obj.getString("Protocol"));
            intent.putExtra("REMOTE_OBFS", obj.getString("Obfs"));
            intent.putExtra("REMOTE_OBFS_PARAM", obj.getString("Obfs_param"));
            intent.putExtra("REMOTE_PROTOCOL_PARAM", obj.getString("Protocol_param"));
            ContextCompat.startForegroundService(this, intent);
        } catch (Exception ex) {
            Timber.i(ex);
        }
    }

    /**
     * Sends only the address, port, encryption and password, in CONNECT_SHADOWSOCKS mode. Unlike
     * connectSpeedPlus, it sends no disconnect to DigitalResistanceService.
     */
    void connectShadowsocks(JSONObject obj) {
        try {
            if (proxyService != null)
                proxyService.killProcesses(false);
            Intent intent = new Intent(this, ProxyVPNService.class);
            intent.putExtra("EVENT_KEY", "CONNECT");
            intent.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKS");
            intent.putExtra("REMOTE_SERVER", obj.getString("Address"));
            intent.putExtra("REMOTE_PORT", obj.getString("Port"));
            intent.putExtra("REMOTE_ENCRYPTION", obj.getString("Encryption"));
            intent.putExtra("REMOTE_PASSWORD", obj.getString("Password"));
            startService(intent);
        } catch (Exception ex) {
            Timber.i(ex);
        }
    }
}
