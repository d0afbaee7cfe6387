/*
 * Drives the cache refresh from MainActivity's refresh icon and from the Settings screen, and
 * judges the result through AppHost's activity history. A success ends on a new MainActivity
 * launched right after SplashScreen. A changed stored password keeps the same Main on top, and an
 * unreachable server shows an error text.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.Activities.MainActivityTest.openMain;
import static net.melvono.tunnelingbase.Activities.SplashScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.PreferenceStore;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.AppHost;

/** Clearing the server's cache from Main (refresh) and from Settings restarts at the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class ClearCacheTest {

    /** Waits for a Main other than the given one, reached through the splash screen. */
    private static void awaitRestart(Activity before) {
        // Waits up to 15 seconds for a MainActivity on top that is a different instance from the
        // old one. Comparing instances matters because the old Main is also a MainActivity.
        AppHost.waitFor(() -> AppHost.top() instanceof MainActivity && AppHost.top() != before, 15000);
        List<Class<?>> history = AppHost.history();
        // The last two screens in the history must be SplashScreen followed by MainActivity;
        // AppHost.screen() is passed as the failure message.
        assertEquals(AppHost.screen(), MainActivity.class, history.get(history.size() - 1));
        assertEquals(SplashScreen.class, history.get(history.size() - 2));
    }

    @Test
    public void refreshOnMainRestartsAtSplash() {
        MainActivity main = openMain("alice");
        main.findViewById(R.id.imgRefresh).performClick();
        awaitRestart(main);
    }

    @Test
    public void refusedRefreshStaysOnMain() {
        MainActivity main = openMain("alice");
        // Changing the stored PASSWORD makes the refresh request carry wrong credentials, so no
        // restart is expected.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "PASSWORD", "changed");
        main.findViewById(R.id.imgRefresh).performClick();
        // settle lets pending work finish before the check that the very same instance is still on
        // top.
        AppHost.settle();
        assertSame(main, AppHost.top());
    }

    @Test
    public void unreachableServerIsReported() {
        MainActivity main = openMain("alice");
        AppHost.serverDown();
        main.findViewById(R.id.imgRefresh).performClick();
        AppHost.awaitText("Unable to clear your cache at this moment");
    }

    @Test
    public void clearCacheOnSettingsRestartsAtSplash() {
        MainActivity main = openMain("alice");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // The drawer's settings item is fired directly; the test then waits for SettingsActivity
        // before clicking the clear-cache button by its text.
        AppHost.await(SettingsActivity.class);
        AppHost.click(text(R.string.clear_cache));
        awaitRestart(main);
    }
}
