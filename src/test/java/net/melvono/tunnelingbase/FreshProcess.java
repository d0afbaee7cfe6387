package net.melvono.tunnelingbase;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.core.PreferenceStore;

import com.google.firebase.database.FirebaseDatabase;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import in.speedvpn.my.R;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.melvono.tunnelingbase.Activities.ConnectedActivity;
import net.melvono.tunnelingbase.Activities.MainActivity;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.ProxyServiceController;
import net.melvono.tunnelingbase.Services.ProxyVPNService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * A test is a new process, whose statics start empty; Robolectric keeps the classes loaded between
 * tests, so the listener lists and engine states the last test left are cleared here. The user
 * has let the app run a VPN before.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void start() {
        ((List<?>) ReflectionHelpers.getStaticField(ProxyVPNService.class, "mCallbacks")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(DigitalResistanceService.class, "listeners")).clear();
        ReflectionHelpers.setField(ProxyServiceController.INSTANCE, "connected", false);
        ReflectionHelpers.setField(ProxyServiceController.INSTANCE, "stopRequested", false);
        ((List<?>) ReflectionHelpers.getStaticField(VpnStatus.class, "stateListeners")).clear();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        ShadowVpnService.setPrepareResult(null);
    }

    /** Stops the tunnels a test left running, with the helper processes they run. */
    public static void stopTunnels() {
        DigitalResistanceService resistance = AppHost.service(DigitalResistanceService.class);
        if (resistance != null) resistance.killTunnel();
        ProxyVPNService vpn = AppHost.service(ProxyVPNService.class);
        if (vpn != null) vpn.killProcesses();
    }

    /** Main with alice logged in, the service chosen by the custom policy and the server last used. */
    public static MainActivity mainWith(String service, String server) {
        Context app = RuntimeEnvironment.getApplication();
        AppHost.storeLogin("alice", "alice-pass");
        PreferenceStore.putString(app, "DEFAULT_SERVICE_POLICY", "custom_service");
        PreferenceStore.putString(app, "CUSTOM_SERVICE", service);
        PreferenceStore.putString(app, "LAST_SERVER", server);
        AppHost.launch();
        MainActivity main = AppHost.await(MainActivity.class);
        AppHost.settle();
        return main;
    }

    /** Main, then its connect button, until the connected screen shows. */
    public static ConnectedActivity connectedWith(String service, String server) {
        mainWith(service, server).findViewById(R.id.btnConnect).performClick();
        return AppHost.await(ConnectedActivity.class);
    }

    /** The last start of one of the app's services with this EVENT_KEY, action or extra, or null. */
    public static Intent started(Class<?> service, String event) {
        List<Intent> all = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = all.size() - 1; i >= 0; i--) {
            Intent intent = all.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())
                    && (event.equals(intent.getStringExtra("EVENT_KEY")) || event.equals(intent.getAction()) || intent.hasExtra(event))) {
                return intent;
            }
        }
        return null;
    }

    /** The pids of the helper processes running now (this JVM is the app's process). */
    public static Set<Long> helpers() {
        return ProcessHandle.current().descendants().map(ProcessHandle::pid).collect(Collectors.toSet());
    }

    /** The named extras of an intent, joined by spaces. */
    public static String extras(Intent intent, String... names) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            joined.append(joined.length() == 0 ? "" : " ").append(intent.getStringExtra(name));
        }
        return joined.toString();
    }
}
