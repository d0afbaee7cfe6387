/*
 * Reads one ShadowsocksR server entry from JSON through ServerListUtil.optValue. It takes the same
 * four fields and defaults as Shadowsocks, plus protocol and obfs, and exposes them read-only
 * through getters.
 */
package net.melvono.tunnelingbase.Models;

import app.core.ServerListUtil;

import org.json.JSONObject;

public class ShadowsocksR {
    private String mAddress, mPassword, mEncryption, mProtocol, mObfs;
    private int mPort;

    public ShadowsocksR(JSONObject jsonObject) {
        mAddress = ServerListUtil.optValue(jsonObject, "Address", "127.0.0.1");
        // Port text is parsed to int, so a non-numeric value makes construction throw
        // NumberFormatException.
        mPort = Integer.parseInt(ServerListUtil.optValue(jsonObject, "Port", "443"));
        mEncryption = ServerListUtil.optValue(jsonObject, "Encryption", "aes-128-cfb");
        mPassword = ServerListUtil.optValue(jsonObject, "Password", "");
        // Protocol and Obfs fall back to empty strings when absent, unlike the non-empty defaults
        // above.
        mProtocol = ServerListUtil.optValue(jsonObject, "Protocol", "");
        mObfs = ServerListUtil.optValue(jsonObject, "Obfs", "");
    }

    public String getAddress() {
        return mAddress;
    }

    public String getEncryption() {
        return mEncryption;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public String getObfs() {
        return mObfs;
    }

    public int getPort() {
        return mPort;
    }

    public static ShadowsocksR ParseObject(JSONObject jsonObject) {
        return new ShadowsocksR(jsonObject);
    }
}
