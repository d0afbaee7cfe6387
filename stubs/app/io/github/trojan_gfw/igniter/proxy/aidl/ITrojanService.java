// Stand-in for the trojan proxy service's interface (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter.proxy.aidl;

import io.github.trojan_gfw.igniter.connection.TrojanConnection;

/** What ProxyService's binder offers: its state (ProxyService.STARTING .. STOPPED) and state reports. */
public interface ITrojanService {
    int getState();

    void registerCallback(TrojanConnection.Callback callback);

    void unregisterCallback(TrojanConnection.Callback callback);
}
