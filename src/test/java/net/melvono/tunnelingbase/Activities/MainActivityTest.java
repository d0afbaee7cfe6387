/*
 * Opens MainActivity after storing a login and checks the texts it shows and how the
 * DEFAULT_SERVICE_POLICY preferences choose the service and server. It also checks the one-time
 * message, the update dialog, the expiry warning and the kill-switch setting. openMain and shown
 * are shared with other screen tests in this package. openMain can be called several times in one
 * test to reopen Main after preferences change.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.Activities.SplashScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceStore;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.AppHost;

/** The main screen after a login. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The password is the username plus "-pass". Storing the login up front skips the login screen
     * on launch.
     */
    static MainActivity openMain(String username) {
        AppHost.storeLogin(username, username + "-pass");
        AppHost.launch();
        return AppHost.await(MainActivity.class);
    }

    /**
     * Reads a view's text by id; the id must belong to a TextView or the cast fails.
     */
    static String shown(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsAccountServiceAndServer() {
        MainActivity main = openMain("alice");
        // On this screen the username is expected in the view whose id is txtConnectionTime.
        assertEquals("alice", shown(main, R.id.txtConnectionTime));
        // The pattern expects the expiry date as a year starting with 14, then two-digit month and
        // day, separated by slashes.
        assertTrue(shown(main, R.id.txtExpireDate).matches("14\\d\\d/\\d\\d/\\d\\d"));
        assertEquals("OpenVPN", shown(main, R.id.txtCurrentService));
        assertEquals("Recommended Server", shown(main, R.id.txtCurrentServer));
    }

    @Test
    public void defaultServicePolicyPicksTheService() {
        // The preferences are written before openMain so that Main reads them when it starts.
        PreferenceStore.putString(app(), "DEFAULT_SERVICE_POLICY", "last_service");
        PreferenceStore.putString(app(), "LAST_SERVICE", "Cisco");
        PreferenceStore.putString(app(), "LAST_SERVER", "Germany 2");
        MainActivity main = openMain("alice");
        assertEquals("Cisco", shown(main, R.id.txtCurrentService));
        assertEquals("Germany 2", shown(main, R.id.txtCurrentServer));

        PreferenceStore.putString(app(), "DEFAULT_SERVICE_POLICY", "custom_service");
        PreferenceStore.putString(app(), "CUSTOM_SERVICE", "Stunnel");
        main = openMain("alice");
        assertEquals("Stunnel", shown(main, R.id.txtCurrentService));
        // Under custom_service, the server name stored in LAST_SERVER is not used, and the
        // recommended entry is shown instead.
        assertEquals("Recommended Server", shown(main, R.id.txtCurrentServer));

        // A custom service name that the account lacks is expected to fall back to OpenVPN.
        PreferenceStore.putString(app(), "CUSTOM_SERVICE", "NoSuchService");
        main = openMain("alice");
        assertEquals("OpenVPN", shown(main, R.id.txtCurrentService));
    }

    @Test
    public void messageIsShownUntilRead() {
        // LANGUAGE is fixed to en before the first open, ahead of the check on the message's
        // English text.
        PreferenceStore.putString(app(), "LANGUAGE", "en");
        openMain("alice");
        AppHost.awaitText("Welcome to the test account server.");
        AppHost.click(text(R.string.ok));
        // Dismissing the message stores 1 under MESSAGE, and the message is then expected not to
        // show on the next open.
        assertEquals(1, PreferenceStore.getInt(app(), "MESSAGE", 0));
        openMain("alice");
        AppHost.settle();
        assertFalse(AppHost.texts().contains("Welcome to the test account server."));
    }

    @Test
    public void updateDialogOpensTheDownload() {
        openMain("alice");
        AppHost.awaitText("New Update Available");
        AppHost.click("Download");
        List<android.content.Intent> external = AppHost.external();
        assertEquals("https://tunnel-main.example/download/app.apk", external.get(external.size() - 1).getDataString());
    }

    @Test
    public void expiringAccountIsWarned() {
        // This account is expected to be close enough to expiry to bring up the 24-hour warning.
        openMain("frank");
        AppHost.awaitText(text(R.string.expires_in_24_hours));
    }

    @Test
    public void killSwitchChoiceIsKept() {
        MainActivity main = openMain("alice");
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The switch sits inside the action view of the kill-switch menu item, not in the item
        // itself.
        SwitchCompat killSwitch = nav.getMenu().findItem(R.id.nav_kill_switch).getActionView().findViewById(R.id.drawer_switch);
        assertFalse(killSwitch.isChecked());
        killSwitch.performClick();
        assertTrue(PreferenceStore.getBoolean(app(), "SHOULD_ENABLE_KS", false));
        // Reopening Main builds a new drawer, so the checked state can only come from the
        // SHOULD_ENABLE_KS preference written by the click.
        nav = openMain("alice").findViewById(R.id.nav_view);
        killSwitch = nav.getMenu().findItem(R.id.nav_kill_switch).getActionView().findViewById(R.id.drawer_switch);
        assertTrue(killSwitch.isChecked());
    }
}
