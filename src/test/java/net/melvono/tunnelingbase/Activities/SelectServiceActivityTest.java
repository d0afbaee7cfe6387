/*
 * Opens the service list from Main's service card and picks Shadowsocks twice. An account allowed
 * to use it gets the service and a server reset on Main. An account that is not allowed gets a VIP
 * notice and no change.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.Activities.MainActivityTest.openMain;
import static net.melvono.tunnelingbase.Activities.MainActivityTest.shown;
import static net.melvono.tunnelingbase.Activities.SplashScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceStore;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.AppHost;

/** Choosing the service on Main. */
@RunWith(RobolectricTestRunner.class)
public class SelectServiceActivityTest {

    /**
     * Taps Main's service card and waits for the list screen.
     */
    private static SelectServiceActivity openServices(MainActivity main) {
        main.findViewById(R.id.cardService).performClick();
        return AppHost.await(SelectServiceActivity.class);
    }

    @Test
    public void chosenServiceIsShownOnMain() {
        MainActivity main = openMain("alice");
        SelectServiceActivity services = openServices(main);
        // The adapter holds twelve services, and each row is labelled "name | VPN".
        assertEquals(12, ((RecyclerView) services.findViewById(R.id.rcServices)).getAdapter().getItemCount());
        List<String> rows = AppHost.texts();
        assertTrue(rows.toString(), rows.contains("OpenVPN | VPN"));
        assertTrue(rows.toString(), rows.contains("Cisco | VPN"));
        AppHost.click("Shadowsocks | VPN");
        assertSame(main, AppHost.await(MainActivity.class));
        assertEquals("Shadowsocks", shown(main, R.id.txtCurrentService));
        // Changing the service resets the server to the "Recommended Server" entry.
        assertEquals("Recommended Server", shown(main, R.id.txtCurrentServer));
    }

    @Test
    public void shadowsocksNeedsVipAccount() {
        SelectServiceActivity services = openServices(openMain("bob"));
        AppHost.click("Shadowsocks | VPN");
        AppHost.awaitText(text(R.string.requires_vip));
        // The list screen stays on top and the stored service stays OpenVPN.
        assertSame(services, AppHost.top());
        assertEquals("OpenVPN", PreferenceStore.getString(RuntimeEnvironment.getApplication(), "LAST_SERVICE", ""));
    }
}
