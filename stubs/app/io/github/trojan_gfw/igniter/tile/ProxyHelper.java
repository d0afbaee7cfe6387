// Stand-in for the trojan client's proxy-service helper (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter.tile;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import io.github.trojan_gfw.igniter.ProxyService;

public class ProxyHelper {
    /** True when the user has already let this app run a VPN. */
    public static boolean isVPNServiceConsented(Context context) {
        return VpnService.prepare(context) == null;
    }

    /** Starts the proxy with the config file at Globals.getTrojanConfigPath(). */
    public static void startProxyService(Context context) {
        context.startService(new Intent(context, ProxyService.class));
    }

    public static void stopProxyService(Context context) {
        Intent intent = new Intent(context, ProxyService.class);
        intent.setAction(ProxyService.ACTION_STOP);
        context.startService(intent);
    }
}
