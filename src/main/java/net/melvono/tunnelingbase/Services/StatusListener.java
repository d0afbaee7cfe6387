/*
 * Callback taking an event name and its value as two strings.
 */
package net.melvono.tunnelingbase.Services;

public interface StatusListener {
    void onStatus(String eventName, String Value);
}
