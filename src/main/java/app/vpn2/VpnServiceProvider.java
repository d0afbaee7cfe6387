/*
 * Exposes an action string and an Android VpnService instance to callers.
 */
package app.vpn2;

import android.net.VpnService;

public interface VpnServiceProvider {
    String getActionString();
    VpnService getService();
}
