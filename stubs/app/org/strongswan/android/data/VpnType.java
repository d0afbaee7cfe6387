// Stand-in for strongSwan's VPN types, written from this app's calls.
package org.strongswan.android.data;

import java.util.EnumSet;

public enum VpnType {
    /** IKEv2 with EAP: the client logs in with a user name and password. */
    IKEV2_EAP(EnumSet.of(VpnTypeFeature.USER_PASS));

    public enum VpnTypeFeature {
        USER_PASS
    }

    private final EnumSet<VpnTypeFeature> features;

    VpnType(EnumSet<VpnTypeFeature> features) {
        this.features = features;
    }

    public boolean has(VpnTypeFeature feature) {
        return features.contains(feature);
    }
}
