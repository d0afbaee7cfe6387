// Stand-in for the trojan client's config object (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The settings of the trojan client; toJSON gives them in the client's config-file form. */
public class TrojanConfig {
    private static final String LOCAL_ADDR = "127.0.0.1";
    private static final int LOCAL_PORT = 1081;

    private String remoteAddr;
    private int remotePort;
    private String password;
    private boolean verifyCert;
    private String caCertPath;
    private boolean enableIpv6;

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    public void setCaCertPath(String caCertPath) {
        this.caCertPath = caCertPath;
    }

    public void setEnableIpv6(boolean enableIpv6) {
        this.enableIpv6 = enableIpv6;
    }

    JSONObject toJSON() throws JSONException {
        // This stub's ssl section carries only verify and cert. igniter's config also sets options
        // such as cipher, SNI and ALPN.
        JSONObject ssl = new JSONObject()
                .put("verify", verifyCert)
                .put("cert", verifyCert ? caCertPath : "");
        return new JSONObject()
                .put("run_type", "client")
                .put("local_addr", LOCAL_ADDR)
                .put("local_port", LOCAL_PORT)
                .put("remote_addr", remoteAddr)
                .put("remote_port", remotePort)
                .put("password", new JSONArray().put(password))
                .put("enable_ipv6", enableIpv6)
                .put("ssl", ssl);
    }
}
