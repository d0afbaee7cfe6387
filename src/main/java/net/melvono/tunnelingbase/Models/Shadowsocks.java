package net.melvono.tunnelingbase.Models;

import net.melvono.tunnelingbase.Utils.JSONHelper;

import org.json.JSONObject;

public class Shadowsocks {
    private String mAddress, mPassword, mEncryption;
    private int mPort;

    public Shadowsocks(JSONObject jsonObject) {
        mAddress = JSONHelper.getValue(jsonObject, "Address", "127.0.0.1");
        // Port must be a decimal integer string, or NumberFormatException escapes the constructor.
        mPort = Integer.parseInt(JSONHelper.getValue(jsonObject, "Port", "443"));
        mEncryption = JSONHelper.getValue(jsonObject, "Encryption", "aes-128-cfb");
        mPassword = JSONHelper.getValue(jsonObject, "Password", "");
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
        Shadowsocks mSocksConfig = new Shadowsocks(jsonObject);
        return mSocksConfig;
    }
}
