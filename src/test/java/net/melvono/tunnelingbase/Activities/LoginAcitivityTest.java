/*
 * Walks the login screen of a fresh install through AppHost. A helper fills both fields and
 * presses login. Each test then checks the resulting screen, the stored USERNAME and PASSWORD, an
 * error text, or the link last opened in an external app. The outcome depends on which test
 * account logs in. The last two tests make the server unreachable, one by rewriting
 * VpnApiClient.authUrl and one through AppHost.serverDown.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.Activities.SplashScreenTest.closedPort;
import static net.melvono.tunnelingbase.Activities.SplashScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.EditText;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceStore;
import app.vpn.VpnApiClient;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.AppHost;

/** The login screen, reached by a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class LoginAcitivityTest {

    /**
     * Waits for LoginAcitivity, fills both fields and presses the button found by its login text.
     * The screen is returned so callers can check it is still on top.
     */
    private static LoginAcitivity login(String username, String password) {
        LoginAcitivity login = AppHost.await(LoginAcitivity.class);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        AppHost.click(text(R.string.login));
        return login;
    }

    /**
     * Returns the data of the newest external intent; it throws if none has been recorded.
     */
    private static String lastLink() {
        List<Intent> external = AppHost.external();
        return external.get(external.size() - 1).getDataString();
    }

    @Test
    public void loginSavesCredentialsAndOpensMain() {
        AppHost.launch();
        login("alice", "alice-pass");
        AppHost.await(MainActivity.class);
        // After a successful login both credentials are stored exactly as typed.
        assertEquals("alice", PreferenceStore.getString(RuntimeEnvironment.getApplication(), "USERNAME", ""));
        assertEquals("alice-pass", PreferenceStore.getString(RuntimeEnvironment.getApplication(), "PASSWORD", ""));
    }

    @Test
    public void emptyPasswordAsksForBoth() {
        AppHost.launch();
        // An empty password alone brings the fill-both message, and the same screen instance stays
        // on top.
        LoginAcitivity screen = login("alice", "");
        AppHost.awaitText(text(R.string.fill_user_pass));
        assertSame(screen, AppHost.top());
    }

    @Test
    public void wrongPasswordIsShown() {
        AppHost.launch();
        login("alice", "guess");
        AppHost.awaitText(text(R.string.invalid_credentials));
    }

    @Test
    public void expiredAccountOffersRecharge() {
        AppHost.launch();
        // This account is expected to come back expired, which brings the recharge offer; its
        // button opens the server's recharge page.
        login("dave", "dave-pass");
        AppHost.awaitText(text(R.string.account_expired));
        AppHost.click(text(R.string.recharge_now));
        assertEquals("https://tunnel-main.example/account/recharge", lastLink());
    }

    @Test
    public void lockedAccountShowsDeviceCount() {
        AppHost.launch();
        login("erin", "erin-pass");
        // The expected text is the locked message, trimmed, then a space and the device count,
        // here one.
        AppHost.awaitText(text(R.string.security_locked).trim() + " 1");
        AppHost.click(text(R.string.contanct_support));
        assertEquals("https://tunnel-main.example/support/locked", lastLink());
    }

    @Test
    public void linksOpenTheServersPages() {
        AppHost.launch();
        AppHost.await(LoginAcitivity.class);
        // The two links are clicked one after the other, and each assertion reads the newest
        // external intent, so the order of the checks matters.
        AppHost.click(text(R.string.forget_password));
        assertEquals("https://tunnel-main.example/account/password", lastLink());
        AppHost.click(text(R.string.buy_account));
        assertEquals("https://tunnel-main.example/account/recharge", lastLink());
    }

    @Test
    public void mainUrlDownUsesBackupUrl() throws IOException {
        AppHost.launch();
        AppHost.await(LoginAcitivity.class);
        // Only the port of the main auth URL is swapped for a closed one, leaving host and path as
        // they are, so the login can reach Main only through the backup URL.
        VpnApiClient.authUrl = VpnApiClient.authUrl.replace(":" + AppHost.server().port() + "/", ":" + closedPort() + "/");
        login("alice", "alice-pass");
        AppHost.await(MainActivity.class);
    }

    @Test
    public void serverDownOffersRetry() {
        AppHost.launch();
        AppHost.await(LoginAcitivity.class);
        // The server goes down after the login screen is up, so the failure hits the login
        // request. serverUp runs before the retry so that the second attempt can reach Main.
        AppHost.serverDown();
        login("alice", "alice-pass");
        AppHost.awaitText(text(R.string.unable_to_connect_to_server));
        AppHost.serverUp();
        AppHost.click(text(R.string.retry));
        AppHost.await(MainActivity.class);
    }
}
