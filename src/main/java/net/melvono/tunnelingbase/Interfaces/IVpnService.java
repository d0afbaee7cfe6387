/*
 * Exposes a running VpnService instance together with an action string.
 */
package net.melvono.tunnelingbase.Interfaces;

import android.net.VpnService;

public interface IVpnService {
    VpnService getService();

    String getActionString();
}
