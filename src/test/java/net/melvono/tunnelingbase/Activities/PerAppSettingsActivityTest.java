/*
 * Installs fake packages into Robolectric's package manager, then follows one path through the
 * per-app screen: the listed apps, checking one, the effect on a VpnService.Builder, the toolbar
 * search, and the check-all and uncheck-all menu items. After each step, the disabled list is read
 * back through PerAppVpn, so the test checks what the VPN side reads, not the checkbox states.
 */
package net.melvono.tunnelingbase.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.PerAppVpn;

import in.speedvpn.my.R;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import net.melvono.tunnelingbase.AppHost;
import net.melvono.tunnelingbase.Services.ProxyVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The per-app list, its search and check/uncheck all, and the choice applied to the VPN. */
@RunWith(RobolectricTestRunner.class)
public class PerAppSettingsActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with a fixed label and version through Robolectric's shadow, which makes
     * it appear among the installed apps.
     */
    private void install(String packageName, String label, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private List<String> disabled() {
        // Removes duplicates while keeping the order of first appearance.
        return List.copyOf(new LinkedHashSet<>(PerAppVpn.getDisabledPackages(app)));
    }

    /**
     * A view holder exists only for rows that are laid out, so position must be on screen.
     */
    private static String shownName(RecyclerView list, int position) {
        android.widget.TextView name = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.app_name);
        return name.getText().toString();
    }

    @Test
    public void installedAppsAreListedSearchedCheckedAndLeftOutOfTheVpn() {
        install("org.telegram.messenger", "Telegram", "10.1");
        install("com.bank.app", "Bank", "3.0");
        install("com.example.maps", "maps", "1.2");
        // Installed without a version name. The wait for three rows shows that this fourth package
        // is left out of the list.
        install("com.android.systemthing", "System thing", null);

        PerAppSettingsActivity screen = (PerAppSettingsActivity) AppHost.launch(new Intent(app, PerAppSettingsActivity.class));
        RecyclerView list = screen.findViewById(R.id.recycler_apps);
        // The list fills asynchronously, so the test waits up to 10 s for the adapter and its
        // three rows.
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3, 10000));
        // Sorting ignores case: lowercase "maps" lands between "Bank" and "Telegram".
        assertEquals("Bank maps Telegram", shownName(list, 0) + " " + shownName(list, 1) + " " + shownName(list, 2));

        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.app_check).performClick();
        // The app's own package is always in the disabled list and comes first, ahead of the
        // checked package at position 2.
        assertEquals(Arrays.asList(app.getPackageName(), "org.telegram.messenger"), disabled());
        // Builder is an inner class of VpnService and needs an instance, which setupService
        // supplies.
        VpnService.Builder builder = Robolectric.setupService(ProxyVPNService.class).new Builder();
        PerAppVpn.applyDisallowedApps(app, builder);
        // The disallowed packages are read from the Builder's hidden config through reflection.
        List<String> left = ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "disallowedApplications");
        assertTrue(left.toString(), left.contains("org.telegram.messenger") && left.contains(app.getPackageName()) && !left.contains("com.bank.app"));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "TEL" matches "Telegram" although the case differs, which leaves one row.
        search.setQuery("TEL", false);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1, 5000));
        assertEquals("Telegram", shownName(list, 0));
        search.setQuery("", false);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3, 5000));

        shadowOf(screen).clickMenuItem(R.id.nav_checkall);
        // The list keeps the order of addition: the two packages already disabled, then the rest
        // in list order.
        assertEquals(Arrays.asList(app.getPackageName(), "org.telegram.messenger", "com.bank.app", "com.example.maps"), disabled());
        shadowOf(screen).clickMenuItem(R.id.nav_uncheckall);
        // Unchecking everything still leaves the app's own package out of the VPN.
        assertEquals(Arrays.asList(app.getPackageName()), disabled());
    }
}
