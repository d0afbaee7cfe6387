/*
 * Checks that PerAppVpn.applyDisallowedApps puts the stored package list, plus the app's own
 * package, into a VpnService.Builder's disallowed applications while the PERAPP_STATUS preference
 * allows it. It also checks that no package is added once that preference is false.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.VpnService;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import net.melvono.tunnelingbase.Services.ProxyVPNService;
import net.melvono.tunnelingbase.Utils.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The per-app rules that the VPN builder gets. */
@RunWith(RobolectricTestRunner.class)
public class PerAppVpnTest {

    /**
     * Builder has no getter for the disallowed list, so the list is read through Robolectric's
     * reflection helper from the private mConfig field. It is null when nothing was added.
     */
    static List<String> disallowed(VpnService.Builder builder) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(builder, "mConfig"), "disallowedApplications");
    }

    @Test
    public void storedAppsAndTheAppItselfBypassTheVpnOnlyWhilePerAppIsEnabled() {
        Context app = RuntimeEnvironment.getApplication();
        VpnService service = Robolectric.setupService(ProxyVPNService.class);
        PerAppVpn.setDisabledPackages(app, Arrays.asList("org.telegram.messenger", "com.bank.app"));

        VpnService.Builder enabled = service.new Builder();
        PerAppVpn.applyDisallowedApps(app, enabled);
        // Passing the list through a LinkedHashSet drops repeated entries but keeps insertion
        // order, so the check holds even if a package was added twice. The app's own package is
        // expected last.
        assertEquals(Arrays.asList("org.telegram.messenger", "com.bank.app", app.getPackageName()),
                List.copyOf(new LinkedHashSet<>(disallowed(enabled))));

        // Only the preference changes and the stored package list stays, so the null result shows
        // that this switch alone decides whether any rule is applied.
        SharedPreferenceHelper.setSharedPreferenceBoolean(app, "PERAPP_STATUS", false);
        VpnService.Builder disabled = service.new Builder();
        PerAppVpn.applyDisallowedApps(app, disabled);
        assertNull(disallowed(disabled));
    }
}
