/*
 * A callback that hands its listener a selected service, given as a String.
 */
package app.vpn2;

public interface ServiceSelectListener {
    void onServiceSelected(String service);
}
