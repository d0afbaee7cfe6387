/*
 * Launches the app through SplashScreen against AppHost's fake server, with different stored
 * logins and server states. It checks where each launch ends: Main, Settings, Login, or a dialog.
 * Covered are the backup auth URL, the offline mode that a stored licence allows while the server
 * is down, and the AccountWatcherService that ends once the server is back.
 */
package net.melvono.tunnelingbase.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceStore;
import app.vpn.VpnApiClient;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.AppHost;
import net.melvono.tunnelingbase.FreshProcess;
import net.melvono.tunnelingbase.Services.AccountWatcherService;

/** The launcher checks the stored login and routes by the account's status. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void freshProcess() {
        FreshProcess.start();
    }

    /**
     * Shared with other tests to look up strings in the app's current language.
     */
    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A port on this machine where nothing listens. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void storedLoginOpensMain() {
        AppHost.storeLogin("alice", "alice-pass");
        AppHost.launch();
        AppHost.await(MainActivity.class);
        // The username shown on Main shows that the stored login was used.
        assertTrue(AppHost.texts().contains("alice"));
        // A successful check stores OFFLINE_BODY, which offline mode reads later.
        assertFalse(PreferenceStore.getString(RuntimeEnvironment.getApplication(), "OFFLINE_BODY", "").isEmpty());
    }

    @Test
    public void routeToSettingsOpensSettings() {
        AppHost.storeLogin("alice", "alice-pass");
        AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("RouteTo", "Settings"));
        AppHost.await(SettingsActivity.class);
    }

    @Test
    public void wrongExpiredAndLockedOpenLogin() {
        // An unknown, an expired and a locked account each go from Splash straight to Login. The
        // second-last screen in the history is Splash.
        for (String user : new String[] {"nobody", "dave", "erin"}) {
            AppHost.storeLogin(user, user + "-pass");
            AppHost.launch();
            AppHost.await(LoginAcitivity.class);
            List<Class<?>> history = AppHost.history();
            assertEquals(user, SplashScreen.class, history.get(history.size() - 2));
        }
    }

    @Test
    public void firstUseOpensMainWithoutOfflineCopy() {
        AppHost.storeLogin("carol", "carol-pass");
        AppHost.launch();
        AppHost.await(MainActivity.class);
        assertEquals("", PreferenceStore.getString(RuntimeEnvironment.getApplication(), "OFFLINE_BODY", ""));
    }

    @Test
    public void mainUrlDownUsesBackupUrl() throws IOException {
        AppHost.storeLogin("alice", "alice-pass");
        // Only the port in the main auth URL changes to a closed one, so the first request fails
        // and the launch can reach Main only through the backup URL.
        VpnApiClient.authUrl = VpnApiClient.authUrl.replace(":" + AppHost.server().port() + "/", ":" + closedPort() + "/");
        AppHost.launch();
        AppHost.await(MainActivity.class);
    }

    /** A backup on the main URL's host that is down too ends in the dialog, not in endless retries. */
    @Test
    public void backupOnTheMainHostDownTooOffersRetryOrExit() {
        AppHost.serverDown();
        // The backup URL points at the same host, which is down as well.
        VpnApiClient.authUrlAlt = VpnApiClient.authUrl.replace("/api/", "/backup/api/");
        AppHost.launch();
        AppHost.awaitText(text(R.string.unable_to_connect_to_server));
    }

    @Test
    public void serverDownOffersOfflineModeWhileTheLicenceHolds() {
        AppHost.storeLogin("alice", "alice-pass");
        // The first launch succeeds and stores the offline copy that the next launch needs.
        AppHost.launch();
        AppHost.await(MainActivity.class);
        AppHost.serverDown();
        AppHost.launch();
        AppHost.awaitText(text(R.string.offline_mode));
        AppHost.click(text(R.string.apply_offline_mode));
        AppHost.await(MainActivity.class);
        // Offline mode starts the watcher that keeps checking the account.
        assertNotNull(AppHost.service(AccountWatcherService.class));
        // Once the server is back, the watcher's check finds the account OK and ends the watch.
        AppHost.serverUp();
        // The watcher stops by itself within 10 s once the server answers.
        assertTrue(AppHost.waitFor(() -> AppHost.service(AccountWatcherService.class) == null, 10000));
    }

    @Test
    public void serverDownWithoutLicenceOffersRetryOrExit() {
        // Without a stored login there is no licence, so only retry or exit is offered.
        AppHost.serverDown();
        AppHost.launch();
        AppHost.awaitText(text(R.string.unable_to_connect_to_server));
        assertTrue(AppHost.texts().contains(text(R.string.exit)));
        AppHost.serverUp();
        // Once the server is back, a retry reaches Login, since no login is stored.
        AppHost.click(text(R.string.retry));
        AppHost.await(LoginAcitivity.class);
    }
}
