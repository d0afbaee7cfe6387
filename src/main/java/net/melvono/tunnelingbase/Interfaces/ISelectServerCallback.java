package net.melvono.tunnelingbase.Interfaces;

/**
 * Receives the adapter position of the tapped server row.
 */
public interface ISelectServerCallback {
    void OnServerSelected(int position);
}
