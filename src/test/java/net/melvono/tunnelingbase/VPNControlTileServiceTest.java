/*
 * Drives the quick-settings tile service through a Robolectric test. Each test starts from a fresh
 * process with a stored login. The tile is shown by calling the same steps the system would:
 * create, onTileAdded, then onStartListening. Each tap is then checked against the tile's state
 * and against the services it starts or opens. After each test, the tunnels are stopped and the
 * account watcher's timer is cancelled, so that no background work runs into the next test.
 */
package net.melvono.tunnelingbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.widget.Spinner;

import app.core.PreferenceStore;

import in.speedvpn.my.R;

import java.util.Timer;

import net.melvono.tunnelingbase.Activities.SettingsActivity;
import net.melvono.tunnelingbase.Activities.SplashScreen;
import net.melvono.tunnelingbase.Services.AccountWatcherService;
import net.melvono.tunnelingbase.Services.ProxyVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The quick-settings tile toggles the service and server chosen on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class VPNControlTileServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        FreshProcess.start();
        AppHost.storeLogin("alice", "alice-pass");
    }

    @After
    public void stopBackgroundWork() {
        // A connected test leaves the engines running, and the watcher's Timer keeps a scheduled
        // thread. Both are ended here, so neither can act while a later test runs.
        FreshProcess.stopTunnels();
        AccountWatcherService watcher = AppHost.service(AccountWatcherService.class);
        // The watcher may never have been started (for example when a tap only opens the
        // settings), so a null service is skipped rather than dereferenced.
        if (watcher != null) ((Timer) ReflectionHelpers.getField(watcher, "timer")).cancel();
    }

    /** The tile as the system shows it: added, then listening (it binds the engines). */
    private VPNControlTileService showTile() {
        // onTileAdded must come before onStartListening; the tile only binds the engines once it
        // is listening.
        VPNControlTileService tile = Robolectric.buildService(VPNControlTileService.class).create().get();
        tile.onTileAdded();
        tile.onStartListening();
        // Lets the binding and any posted main-loop work finish before the test reads the tile.
        AppHost.settle();
        return tile;
    }

    @Test
    public void aTapStartsTheStoredServerAndTheNextTapStopsIt() {
        AppHost.launch(new Intent(app, SplashScreen.class).putExtra("RouteTo", "Settings"));
        SettingsActivity settings = AppHost.await(SettingsActivity.class);
        AppHost.settle();
        ((Spinner) settings.findViewById(R.id.spnQSServices)).setSelection(0);
        AppHost.settle();
        ((Spinner) settings.findViewById(R.id.spnServers)).setSelection(2);
        AppHost.settle();

        VPNControlTileService tile = showTile();
        // Before any tap, the tile shows inactive even with a stored server.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        // The tile turns active only after the engine reports the connection, so this polls for up
        // to 10000 ms instead of asserting at once.
        assertTrue(AppHost.waitFor(() -> tile.getQsTile().getState() == Tile.STATE_ACTIVE, 10000));
        // The expected text holds the CONNECT start's MODE_KEY, REMOTE_SERVER, REMOTE_PORT and
        // REMOTE_PASSWORD values in that order.
        assertEquals("CONNECT_SPEEDPLUS 127.0.0.1 18381 ssr-fr2", FreshProcess.extras(FreshProcess.started(ProxyVPNService.class,
                "CONNECT"), "MODE_KEY", "REMOTE_SERVER", "REMOTE_PORT", "REMOTE_PASSWORD"));
        assertEquals("SpeedPlus France 2", PreferenceStore.getString(app, "CONNECTED_SERVICE", "") + " "
                + PreferenceStore.getString(app, "CONNECTED_SERVER", ""));
        assertNotNull(FreshProcess.started(AccountWatcherService.class, "Type"));

        tile.onClick();
        // The second tap marks the tile inactive at once, without waiting for the engine.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        AppHost.settle();
        ProxyVPNService vpn = AppHost.service(ProxyVPNService.class);
        // After the stop, the VPN service may already be gone or only disconnected; both count as
        // stopped.
        assertTrue(vpn == null || !vpn.isConnected());
    }

    @Test
    public void withoutAStoredServerATapOpensTheSettings() {
        // A service is stored for the tile but no server is, so the tap has nothing to connect to.
        PreferenceStore.putString(app, "QUICK_TILE_SERVICE", "TelePlus");
        VPNControlTileService tile = showTile();
        tile.onClick();
        AppHost.await(SettingsActivity.class);
        // Opening the settings does not change the tile, which stays inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
