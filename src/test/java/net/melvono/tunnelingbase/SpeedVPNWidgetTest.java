package net.melvono.tunnelingbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.PreferenceStore;
import app.core.ServerManager;

import in.speedvpn.my.R;

import net.melvono.tunnelingbase.Activities.ConnectedActivity;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget, its configuration, its tap and its removal. */
@RunWith(RobolectricTestRunner.class)
public class SpeedVPNWidgetTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    /**
     * The widget id created for this test, passed to the configure screen and used as the
     * PreferenceStore key.
     */
    private int id;

    @Before
    public void placeWidget() {
        FreshProcess.start();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates a widget from the given provider and layout and returns its new id.
        id = widgets.createWidget(SpeedVPNWidget.class, R.layout.speed_vpnwidget);
    }

    @After
    public void stopTunnels() {
        FreshProcess.stopTunnels();
    }

    private Activity configure(String user, String password) {
        AppHost.storeLogin(user, password);
        Activity screen = AppHost.launch(new Intent(app, SpeedVPNWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AppHost.settle();
        return screen;
    }

    /**
     * Selects every position whose item equals the given text, so the last match wins and a
     * missing item leaves the selection unchanged; settling lets the selection listeners run, such
     * as the one that refills the server list.
     */
    private static void select(Activity screen, int spinnerId, String item) {
        Spinner spinner = screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        AppHost.settle();
    }

    private String shownName() {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
    }

    @Test
    public void configuredWithAFetchedAccountItShowsTheServerAndDeletingForgetsIt() throws Exception {
        // Before configuration the widget shows "Unknown".
        assertEquals("Unknown", shownName());
        Activity screen = configure("alice", "alice-pass");
        Spinner services = screen.findViewById(R.id.spnServices);
        for (int i = 0; i < services.getCount(); i++) {
            assertFalse(services.getItemAtPosition(i).equals("Shadowsocks"));
        }
        // A disabled server listed first is not offered, so the list and the group differ in position
        JSONArray telePlus = ServerManager.serverGroups.getJSONArray("TelePlus");
        // Puts a disabled "Germany 9" ahead of the group's first two servers; choosing OpenVPN and
        // then TelePlus makes the TelePlus selection a change, and the saved entry must then be
        // the one named "Germany 3", not the one at its list position.
        ServerManager.serverGroups.put("TelePlus", new JSONArray().put(new JSONObject().put("ServerName", "Germany 9").put("Enable", "false"))
                .put(telePlus.get(0)).put(telePlus.get(1)));
        select(screen, R.id.spnServices, "OpenVPN");
        select(screen, R.id.spnServices, "TelePlus");
        select(screen, R.id.spnServers, "Germany 3");
        screen.findViewById(R.id.add_button).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        JSONObject saved = new JSONObject(PreferenceStore.getWidget(app, id));
        // The stored JSON holds the service, the server name and its port 18391.
        assertEquals("TelePlus Germany 3 18391", saved.getString("Service") + " " + saved.getString("ServerName") + " " + saved.getString("Port"));
        assertEquals("Germany 3", shownName());
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.appwidget_icon);
        assertEquals(R.drawable.widget_teleplus, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Delivers the deletion broadcast straight to the provider; the stored configuration is
        // then the empty string.
        new SpeedVPNWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals("", PreferenceStore.getWidget(app, id));
    }

    @Test
    public void anAccountTheServerRefusesKeepsTheConfigurationBlocked() {
        Activity screen = configure("alice", "not-her-password");
        // A wrong password shows this error, after which the add button saves nothing and the
        // result stays cancelled.
        AppHost.awaitText("Invalid User Status, Try to login first");
        screen.findViewById(R.id.add_button).performClick();
        assertEquals("", PreferenceStore.getWidget(app, id));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    private void addWidget(String service, String server) {
        Activity screen = configure("alice", "alice-pass");
        select(screen, R.id.spnServices, service);
        select(screen, R.id.spnServers, server);
        screen.findViewById(R.id.add_button).performClick();
    }

    private void tapAndAwaitConnection(String server) {
        widgets.getViewFor(id).findViewById(R.id.widget_container).performClick();
        AppHost.await(ConnectedActivity.class);
        assertEquals(server, PreferenceStore.getString(app, "CONNECTED_SERVER", ""));
        // The tap connects the widget's server and leaves the fast-connect mode at -1.
        assertEquals(-1, PreferenceStore.getFastConnectMode(app));
    }

    @Test
    public void aTapWhileTheAppRunsConnectsTheWidgetsServerFromMain() {
        addWidget("GalaxyPlus", "Netherlands 5");
        // Main runs with OpenVPN and no last server, so the connected server can only come from
        // the widget.
        FreshProcess.mainWith("OpenVPN", "");
        tapAndAwaitConnection("Netherlands 5");
    }

    /** A tap when the app's process has to start again: Main loads the account through Splash first. */
    @Test
    public void aTapOnAFreshProcessConnectsAfterTheAccountIsLoaded() {
        addWidget("TelePlus", "Germany 3");
        AppHost.storeLogin("alice", "alice-pass");
        // Clearing the ServerManager statics makes this a fresh process; the login is stored again
        // so Splash can load the account first.
        ServerManager.accountServers = ServerManager.serverGroups = ServerManager.serverConfig = null;
        tapAndAwaitConnection("Germany 3");
        // The last CONNECT start to DigitalResistanceService uses the CONNECT_SPEEDPLUS mode and
        // the 18391 port saved for Germany 3.
        assertEquals("CONNECT_SPEEDPLUS 18391", FreshProcess.extras(FreshProcess.started(DigitalResistanceService.class, "CONNECT"),
                "MODE_KEY", "REMOTE_PORT"));
    }
}
