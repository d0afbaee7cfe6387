/*
 * Callback that receives text messages tagged with the name of the process that sent them.
 */
package net.melvono.tunnelingbase.Services;

public interface IProxyVPNService {
    void onProxyVPNServiceMessage(String processName, String message);
}
