/*
 * Opens ConnectedActivity for a given service and server through FreshProcess.connectedWith. It
 * checks what the screen shows, the Telegram proxy link it offers, and the engine services it
 * starts or stops. It also checks the return to MainActivity when a disconnect is requested or
 * reported. FreshProcess.start runs before each test and stopTunnels after, so each test begins
 * fresh and leaves no tunnel behind.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.FreshProcess.connectedWith;
import static net.melvono.tunnelingbase.FreshProcess.extras;
import static net.melvono.tunnelingbase.FreshProcess.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import in.speedvpn.my.R;

import java.util.List;

import net.melvono.tunnelingbase.AppHost;
import net.melvono.tunnelingbase.FreshProcess;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.CharonVpnService;

/** The connected screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {
    /**
     * The application context, used to send service intents directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        FreshProcess.start();
    }

    @After
    public void stopTunnels() {
        FreshProcess.stopTunnels();
    }

    private static String text(ConnectedActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the data of the newest external intent that AppHost recorded. It throws if no link
     * has been opened yet, because the list is read at size minus one.
     */
    private static String lastLinkOpened() {
        List<Intent> external = AppHost.external();
        return external.get(external.size() - 1).getDataString();
    }

    @Test
    public void showsTheConnectionWithARunningTimerAndOffersTelegramTheSocksProxy() {
        // Joining the three texts with spaces lets one assertion check the server, the service and
        // the username together.
        ConnectedActivity screen = connectedWith("TelePlus", "Germany 3");
        assertEquals("Germany 3 TelePlus alice", text(screen, R.id.txtCurrentServer) + " " + text(screen, R.id.txtCurrentService)
                + " " + text(screen, R.id.txtUsername));
        ImageView flag = screen.findViewById(R.id.imgCountry);
        // The flag image and the timer are filled asynchronously, so each is polled for up to 5
        // seconds. The pattern accepts 1 to 9 elapsed seconds, so it fails on 00:00:00 or from ten
        // seconds on.
        assertTrue(AppHost.waitFor(() -> flag.getDrawable() != null, 5000));
        assertTrue(AppHost.waitFor(() -> text(screen, R.id.txtConnectionTime).matches("00:00:0[1-9]"), 5000));

        AppHost.awaitText(screen.getString(R.string.telegram_proxy_title));
        AppHost.click(screen.getString(R.string.telegram_proxy_set));
        // For this service the prompt is expected to open a SOCKS link that carries local port
        // 9090.
        assertEquals("tg://socks?server=127.0.0.1&port=9090", lastLinkOpened());
    }

    @Test
    public void mtSpeedsPromptHandsTelegramTheProxyLinkWithTheServersSecret() {
        ConnectedActivity screen = connectedWith("MTSpeed", "Iran 3");
        // extras joins the named extras of the recorded CONNECT start of DigitalResistanceService
        // with spaces, in this order: mode key, remote port, then the encryption value.
        assertEquals("MODE_MT 14451 fedcba9876543210fedcba9876543210",
                extras(started(DigitalResistanceService.class, "CONNECT"), "MODE_KEY", "REMOTE_PORT", "REMOTE_ENCRYPTION"));

        AppHost.awaitText(screen.getString(R.string.telegram_proxy_title));
        AppHost.click(screen.getString(R.string.telegram_proxy_set));
        // The link's secret is the same value that was passed to the service as REMOTE_ENCRYPTION.
        assertEquals("https://t.me/proxy?server=127.0.0.1&port=9090&secret=fedcba9876543210fedcba9876543210", lastLinkOpened());
    }

    /** On a device with no app for the link, the prompt's button opens nothing and the screen stays. */
    @Test
    public void mtSpeedsPromptWithNoAppForTheLinkKeepsTheScreen() {
        ConnectedActivity screen = connectedWith("MTSpeed", "Iran 3");
        // checkActivities(true) makes Robolectric's startActivity throw ActivityNotFoundException
        // when no activity resolves the intent. The screen must stay open through that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AppHost.awaitText(screen.getString(R.string.telegram_proxy_title));
        AppHost.click(screen.getString(R.string.telegram_proxy_set));
        assertFalse(screen.isFinishing());
    }

    /** Opened while no connected service is stored and the OpenVPN engine is not connected. */
    @Test
    public void opensWithNoConnectedServiceStored() {
        // Only a login is stored and no connected service is set, so the test checks that the
        // screen opens, not what it shows.
        AppHost.storeLogin("alice", "alice-pass");
        AppHost.launch(new Intent(app, ConnectedActivity.class));
        AppHost.settle();
        assertTrue(AppHost.history().contains(ConnectedActivity.class));
    }

    @Test
    public void disconnectStopsEveryEngineThenReturnsToMain() {
        ConnectedActivity screen = connectedWith("TelePlus", "Germany 3");
        screen.findViewById(R.id.btn_disconnect).performClick();

        // The disconnect must reach all three engines: DigitalResistanceService and
        // CharonVpnService through start intents with their disconnect actions, and OpenVPNService
        // through a stop.
        assertNotNull(started(DigitalResistanceService.class, "DISCONNECT"));
        assertNotNull(started(CharonVpnService.class, CharonVpnService.DISCONNECT_ACTION));
        boolean openVpnStopped = false;
        Intent stopped;
        // Drains every recorded stop, since other services may have been stopped before it; a
        // single stop naming OpenVPNService is enough.
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            openVpnStopped |= stopped.getComponent().getClassName().equals(OpenVPNService.class.getName());
        }
        assertTrue(openVpnStopped);
        AppHost.await(MainActivity.class);
        DigitalResistanceService resistance = AppHost.service(DigitalResistanceService.class);
        // The resistance service may already be gone (null) or still alive but no longer
        // connected; either case passes.
        assertTrue(resistance == null || !resistance.isConnected());
    }

    @Test
    public void returnsToMainWhenTheEngineReportsADrop() {
        connectedWith("OpenSpeed", "France 1");
        // DISCONNECT_VPN sent to OpenVPNService imitates the engine dropping the link on its own,
        // and the screen must answer by opening Main.
        app.startService(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.DISCONNECT_VPN));
        AppHost.await(MainActivity.class);
    }

    /** Shadowgram's tunnel stopped from its notification: the resistance service reports the drop. */
    @Test
    public void returnsToMainWhenTheResistanceServiceReportsADrop() {
        ConnectedActivity screen = connectedWith("Shadowgram", "Iran 2");
        assertEquals("Iran 2", text(screen, R.id.txtCurrentServer));
        // The EVENT_KEY extra of DISCONNECT imitates the drop report that the resistance service
        // sends.
        app.startService(new Intent(app, DigitalResistanceService.class).putExtra("EVENT_KEY", "DISCONNECT"));
        AppHost.await(MainActivity.class);
    }
}
