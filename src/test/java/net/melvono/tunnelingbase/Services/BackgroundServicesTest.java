/*
 * Exercises the app's screenless parts in Robolectric: a boot broadcast that refreshes
 * VpnApiClient's URLs, AccountWatcherService's timed account check, the Disconnect and Telegram
 * actions on the two tunnel services' foreground notifications, and the manifest entries those
 * services need. Before each test FreshProcess.start() clears the static listener lists and engine
 * states that an earlier test left in the loaded classes. A test reaches a service either by
 * binding, as a screen does, or by startService followed by AppHost.waitFor until AppHost.service
 * returns the running instance. Timers a test starts are cancelled before it ends, so they cannot
 * fire into later tests.
 */
package net.melvono.tunnelingbase.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Process;

import app.core.NotificationHelper;
import app.core.PreferenceStore;
import app.vpn.VpnApiClient;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import net.melvono.tunnelingbase.AppHost;
import net.melvono.tunnelingbase.FreshProcess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** What runs without a screen: boot sync, the account watcher and the notification actions. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Collects the event names the services report through their callbacks; a copy-on-write list
     * lets callbacks add to it on any thread while the test thread reads it with containsAll.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Runs before every test, so each one sees empty listener lists and a not-connected VPN state.
     */
    @Before
    public void freshProcess() {
        FreshProcess.start();
    }

    /** Binds one of the app's services as a screen does and returns it. */
    private <T> T bind(Class<?> type, Class<T> serviceType) {
        // A one-element array, because the anonymous connection may only capture effectively final
        // locals; it stays null if the connection never arrives, and the cast then returns null.
        Object[] bound = new Object[1];
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's class picks the service: ProxyVPNService's LocalBinder is checked
                // first and anything else is cast to DigitalResistanceService's, so any third
                // binder type would throw ClassCastException here.
                bound[0] = binder instanceof ProxyVPNService.LocalBinder ? ((ProxyVPNService.LocalBinder) binder).getService()
                        : ((DigitalResistanceService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService only queues onServiceConnected; settling lets it run before bound[0] is
        // read.
        AppHost.settle();
        return serviceType.cast(bound[0]);
    }

    @Test
    public void atBootTheEndpointUrlsAreCopiedFromTheRemoteDatabase() throws Exception {
        JSONObject endpoints = AppHost.server().endpoints();
        // All four URLs point at a stale host so the wait below can tell when each one has been
        // overwritten, whatever order the boot handler writes them in.
        VpnApiClient.authUrl = VpnApiClient.authUrlAlt = VpnApiClient.authUrlInvalidate = VpnApiClient.contactsUrl = "http://stale.invalid/";

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(AppHost.waitFor(() -> !VpnApiClient.contactsUrl.startsWith("http://stale")
                && !VpnApiClient.authUrl.startsWith("http://stale") && !VpnApiClient.authUrlAlt.startsWith("http://stale")
                && !VpnApiClient.authUrlInvalidate.startsWith("http://stale"), 10000));
        assertEquals(endpoints.getString("API_URL"), VpnApiClient.authUrl);
        assertEquals(endpoints.getString("API_URL_BACKUP"), VpnApiClient.authUrlAlt);
        assertEquals(endpoints.getString("Cache_URL"), VpnApiClient.authUrlInvalidate);
        assertEquals(endpoints.getString("CONTACT_URL"), VpnApiClient.contactsUrl);
    }

    @Test
    public void theWatcherClearsALockedLoginAndEndsTheProcess() throws Exception {
        AppHost.storeLogin("erin", "erin-pass");
        List<Integer> exits = new CopyOnWriteArrayList<>();
        // Allows every permission check but turns each exit call into a recorded status plus a
        // SecurityException, so the watcher's exit neither ends the test JVM nor goes unnoticed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("the test process stays");
            }
        });
        try {
            app.startService(new Intent(app, AccountWatcherService.class));
            assertTrue(AppHost.waitFor(() -> AppHost.service(AccountWatcherService.class) != null, 5000));
            AccountWatcherService watcher = AppHost.service(AccountWatcherService.class);
            // The first Timer is kept so that a different object in watcher.timer proves the
            // watcher scheduled a later check.
            Timer first = watcher.timer;
            // The check runs 3 s after the start; the blocked exit sends it on to the backup URL, then to a later check
            assertTrue(AppHost.waitFor(() -> exits.size() >= 2 && watcher.timer != first, 15000));
            // Cancelled so the replacement timer does not fire during later tests.
            watcher.timer.cancel();

            // The first exit status is 0, the stored login is cleared, the pid is killed through
            // ShadowProcess and the service stopped itself.
            assertEquals(0, (int) exits.get(0));
            assertNull(PreferenceStore.getString(app, "USERNAME", null));
            assertNull(PreferenceStore.getString(app, "PASSWORD", null));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertTrue(shadowOf(watcher).isStoppedBySelf());
        } finally {
            // Restored in finally, so a failed assertion still leaves later tests with no security
            // manager.
            System.setSecurityManager(null);
        }
    }

    /** Main and backup URLs on one host, both down: the watcher waits for a later check instead of asking again at once. */
    @Test
    public void theWatcherWaitsWhenTheBackupOnTheMainHostFailsToo() throws Exception {
        AppHost.storeLogin("alice", "alice-pass");
        AppHost.serverDown();
        // The backup URL is the main URL with "/api/" replaced by "/backup/api/", so both sit on
        // the same host that was just taken down.
        VpnApiClient.authUrlAlt = VpnApiClient.authUrl.replace("/api/", "/backup/api/");
        app.startService(new Intent(app, AccountWatcherService.class));
        assertTrue(AppHost.waitFor(() -> AppHost.service(AccountWatcherService.class) != null, 5000));
        AccountWatcherService watcher = AppHost.service(AccountWatcherService.class);
        Timer first = watcher.timer;
        // Passes once the watcher swaps in a new Timer within 10 s, that is, schedules a later
        // check rather than retrying in a loop.
        assertTrue(AppHost.waitFor(() -> watcher.timer != first, 10000));
        watcher.timer.cancel();
    }

    @Test
    public void theVpnNotificationsDisconnectActionStopsTheTunnel() throws Exception {
        ProxyVPNService vpn = bind(ProxyVPNService.class, ProxyVPNService.class);
        vpn.registerCallback((message, event) -> events.add(event));
        // As the service shows it once tun2socks has its descriptor (no tun2socks here)
        NotificationHelper.showConnectedNotification(vpn);
        Notification shown = shadowOf(vpn).getLastForegroundNotification();
        // The first action of the foreground notification must be Disconnect.
        assertEquals("Disconnect", shown.actions[0].title.toString());

        // Sends the action's PendingIntent; settling lets the service handle it before the events
        // are checked.
        shown.actions[0].actionIntent.send();
        AppHost.settle();
        assertTrue(events.toString(), events.containsAll(List.of("EVENT_STOPPED", "EVENT_NOTCONNECTED")));
        assertTrue(shadowOf(vpn).isStoppedBySelf());
        assertFalse(vpn.isConnected());
    }

    @Test
    public void theResistanceNotificationOffersTelegramTheProxyAndDisconnects() throws Exception {
        DigitalResistanceService resistance = bind(DigitalResistanceService.class, DigitalResistanceService.class);
        resistance.registerListener((message, event) -> events.add(event));
        // A start with EVENT_KEY CONNECT and the Shadowsocks mode, giving the remote address,
        // port, cipher and password as string extras.
        Intent connect = new Intent(app, DigitalResistanceService.class).putExtra("EVENT_KEY", "CONNECT")
                .putExtra("MODE_KEY", "CONNECT_SHADOWSOCKS").putExtra("REMOTE_SERVER", "127.0.0.1").putExtra("REMOTE_PORT", "18393")
                .putExtra("REMOTE_ENCRYPTION", "chacha20-ietf-poly1305").putExtra("REMOTE_PASSWORD", "sg-ir2");
        app.startService(connect);
        AppHost.settle();
        assertTrue(resistance.isConnected());
        // A second connect replaces the first one's proxy process
        Set<Long> first = FreshProcess.helpers();
        app.startService(connect);
        AppHost.settle();
        assertTrue(AppHost.waitFor(() -> !FreshProcess.helpers().containsAll(first), 5000));
        Notification shown = shadowOf(resistance).getLastForegroundNotification();
        assertEquals("Listening On Port 9090 (Socks5)\n", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        assertEquals("Set Proxy On Telegram", shown.actions[0].title.toString());
        assertEquals("https://t.me/socks?server=127.0.0.1&port=9090",
                shadowOf(shown.actions[0].actionIntent).getSavedIntent().getDataString());
        assertEquals("Disconnect", shown.actions[1].title.toString());
        shown.actions[1].actionIntent.send();
        AppHost.settle();
        assertFalse(resistance.isConnected());
        assertTrue(events.toString(), events.containsAll(List.of("EVENT_STOPPING", "EVENT_NOTCONNECTED", "EVENT_STOPPED")));
        assertTrue(shadowOf(resistance).isStoppedBySelf());
    }

    /** Android 14 refuses startForeground to a service without a type in the manifest or without that type's permission. */
    @Test
    public void bothForegroundServicesDeclareATypeAndHoldItsPermission() throws Exception {
        // Parses the source manifest by a relative path, so the test must run from the module
        // folder.
        NodeList services = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("service");
        List<String> permissions = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (Class<?> service : Arrays.asList(ProxyVPNService.class, DigitalResistanceService.class)) {
            // Stays empty when no service element names the class, and the assertion below then
            // fails on !type.isEmpty().
            String type = "";
            for (int i = 0; i < services.getLength(); i++) {
                Element element = (Element) services.item(i);
                if (element.getAttribute("android:name").equals(service.getName())) {
                    type = element.getAttribute("android:foregroundServiceType");
                }
            }
            // Turns the camel-case type into the permission suffix: "dataSync" becomes
            // "data_Sync", then "DATA_SYNC", giving
            // android.permission.FOREGROUND_SERVICE_DATA_SYNC.
            String permission = "android.permission.FOREGROUND_SERVICE_" + type.replaceAll("([A-Z])", "_$1").toUpperCase(Locale.ROOT);
            assertTrue(service.getSimpleName() + " " + type, !type.isEmpty() && permissions.contains(permission));
        }
    }
}
