/*
 * A callback that hands its listener the int position of a selected server.
 */
package app.vpn2;

public interface ServerSelectListener {
    void onServerSelected(int position);
}
