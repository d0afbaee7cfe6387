/*
 * Callback taking two strings; ProxyVPNService passes a message first and an event name second.
 */
package net.melvono.tunnelingbase.Services;

public interface EventCallback {
    void onEvent(String status, String data);
}
