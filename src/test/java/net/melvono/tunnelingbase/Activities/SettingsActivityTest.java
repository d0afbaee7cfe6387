/*
 * Opens the settings screen the way the quick tile does, then changes its spinners and checks the
 * preferences that other screens read. These are the service policy and custom service, the
 * per-app switch, the language, and the quick tile's service and server, stored encrypted. Every
 * change goes through select, which waits for the spinner's listener to run before the preference
 * is read.
 */
package net.melvono.tunnelingbase.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import app.core.CryptoUtil;
import app.core.PreferenceStore;
import app.core.ServerManager;

import in.speedvpn.my.R;

import net.melvono.tunnelingbase.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, reached as the tile reaches it (Splash with RouteTo=Settings). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SettingsActivity openSettings() {
        // A stored login lets Splash follow the RouteTo extra instead of stopping at the login
        // screen.
        AppHost.storeLogin("alice", "alice-pass");
        AppHost.launch(new Intent(app, SplashScreen.class).putExtra("RouteTo", "Settings"));
        SettingsActivity settings = AppHost.await(SettingsActivity.class);
        // Lets pending work finish before the test touches any spinner.
        AppHost.settle();
        return settings;
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Without settling, the selection listener might not have stored its preference yet when
        // the test reads it.
        AppHost.settle();
    }

    private String pref(String key) {
        // The null default tells an unset key apart from an empty value.
        return PreferenceStore.getString(app, key, null);
    }

    @Test
    public void eachChoiceIsStoredAsTheOtherScreensReadIt() {
        SettingsActivity settings = openSettings();
        View services = settings.findViewById(R.id.crdServicesHolder);
        // The list of services stays hidden until the custom-service policy is chosen.
        assertEquals(View.GONE, services.getVisibility());

        select(settings, R.id.spnServiceMode, 2);
        assertEquals("custom_service", pref("DEFAULT_SERVICE_POLICY"));
        assertEquals(View.VISIBLE, services.getVisibility());
        Spinner serviceList = settings.findViewById(R.id.spnServices);
        // The position of TelePlus is looked up by its label, not assumed.
        int teleplus = -1;
        for (int i = 0; i < serviceList.getCount(); i++) {
            if (serviceList.getItemAtPosition(i).equals("TelePlus")) teleplus = i;
        }
        select(settings, R.id.spnServices, teleplus);
        assertEquals("TelePlus", pref("CUSTOM_SERVICE"));

        select(settings, R.id.spnPerAppStatus, 1);
        // The default true means that false can only come from the selection.
        assertFalse(PreferenceStore.getBoolean(app, "PERAPP_STATUS", true));

        // Before the change, the language is Farsi and the strings are not English. After position
        // 0 is chosen, "en" is stored and the resources switch at once.
        assertEquals("fa", PreferenceStore.getString(app, "LANGUAGE", "fa"));
        assertFalse(settings.getString(R.string.clear_cache).equals("Clear cache"));
        select(settings, R.id.spnLanguages, 0);
        assertEquals("en", pref("LANGUAGE"));
        assertEquals("Clear cache", settings.getString(R.string.clear_cache));
        // The restart prompt (its OK ends the process)
        AppHost.awaitText(settings.getString(R.string.change_language_alert));
    }

    @Test
    public void theQuickTileServerIsStoredEncryptedAsOneServerOrTheRecommendedList() throws Exception {
        SettingsActivity settings = openSettings();
        select(settings, R.id.spnQSServices, 2);
        assertEquals("TelePlus", pref("QUICK_TILE_SERVICE"));
        Spinner servers = settings.findViewById(R.id.spnServers);
        // With TelePlus as the tile's service, position 0 is the "Recommended Server" entry and
        // position 2 is Germany 3.
        assertEquals("Recommended Server", servers.getItemAtPosition(0));
        assertEquals("Germany 3", servers.getItemAtPosition(2));

        select(settings, R.id.spnServers, 2);
        String stored = pref("QS_SERVER");
        // The plain server name must not appear in the stored value.
        assertFalse(stored.contains("Germany"));
        // A single server decrypts to a JSON object holding at least its name and port.
        JSONObject server = new JSONObject(CryptoUtil.decrypt(stored, CryptoUtil.getKey()));
        assertEquals("Germany 3 18391", server.getString("ServerName") + " " + server.getString("Port"));

        select(settings, R.id.spnServers, 0);
        // The recommended entry stores an array of the group's recommended servers, one here.
        JSONArray recommended = new JSONArray(CryptoUtil.decrypt(pref("QS_SERVER"), CryptoUtil.getKey()));
        assertEquals(1, recommended.length());
        assertEquals("Iran 1", recommended.getJSONObject(0).getString("ServerName"));
        assertTrue(recommended.getJSONObject(0).getBoolean("Recommended"));

        // The account reloaded without the group: the recommended entry finds none and the stored server stays
        select(settings, R.id.spnServers, 2);
        // Removes the group from the shared ServerManager.serverGroups, as a reload of the account
        // without it would.
        ServerManager.serverGroups.remove("TelePlus");
        select(settings, R.id.spnServers, 0);
        AppHost.awaitText(settings.getString(R.string.no_recommended_servers));
        // The stored value is still the single server chosen before.
        assertEquals("Germany 3", new JSONObject(CryptoUtil.decrypt(pref("QS_SERVER"), CryptoUtil.getKey())).getString("ServerName"));
    }
}
