/*
 * Reads one Shadowsocks server entry from JSON through ServerListUtil.optValue, with a default
 * text for each field. The values are then exposed read-only through getters.
 */
package net.melvono.tunnelingbase.Models;

import app.core.ServerListUtil;

import org.json.JSONObject;

public class Shadowsocks {
    private String mAddress, mPassword, mEncryption;
    private int mPort;

    public Shadowsocks(JSONObject jsonObject) {
        mAddress = ServerListUtil.optValue(jsonObject, "Address", "127.0.0.1");
        // The port arrives as text and is parsed here, so a non-numeric value makes the
        // constructor throw NumberFormatException.
        mPort = Integer.parseInt(ServerListUtil.optValue(jsonObject, "Port", "443"));
        mEncryption = ServerListUtil.optValue(jsonObject, "Encryption", "aes-128-cfb");
        mPassword = ServerListUtil.optValue(jsonObject, "Password", "");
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

    public int getPort() {
        return mPort;
    }

    public static Shadowsocks ParseObject(JSONObject jsonObject) {
        return new Shadowsocks(jsonObject);
    }
}
