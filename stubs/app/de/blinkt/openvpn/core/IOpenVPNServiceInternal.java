// Stand-in for the OpenVPN engine's service interface (ics-openvpn), written from this app's calls.
package de.blinkt.openvpn.core;

/** What OpenVPNService's binder offers to the activities that bind it. */
public interface IOpenVPNServiceInternal {
    /**
     * Stops the running profile. With replaceConnection the service stays up for the next profile.
     * Returns false when no profile was running.
     */
    boolean stopVPN(boolean replaceConnection);
}
