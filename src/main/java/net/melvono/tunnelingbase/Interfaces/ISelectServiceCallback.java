package net.melvono.tunnelingbase.Interfaces;

/**
 * Receives the tapped service key, as it appears in the services JSON.
 */
public interface ISelectServiceCallback {
    void OnServiceSelected(String service);
}
