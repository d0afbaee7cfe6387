package net.melvono.tunnelingbase.Models;

import net.melvono.tunnelingbase.Utils.JSONHelper;

import org.json.JSONObject;

public class ShadowsocksR {
    private String mAddress, mPassword, mEncryption, mProtocol, mObfs;
    private int mPort;

    /**
     * Uses the same defaults as Shadowsocks, plus an empty Protocol and Obfs when absent.
     */
    public ShadowsocksR(JSONObject jsonObject) {
        mAddress = JSONHelper.getValue(jsonObject, "Address", "127.0.0.1");
        // A non-numeric Port throws NumberFormatException here, so ParseObject fails as well.
        mPort = Integer.parseInt(JSONHelper.getValue(jsonObject, "Port", "443"));
        mEncryption = JSONHelper.getValue(jsonObject, "Encryption", "aes-128-cfb");
        mPassword = JSONHelper.getValue(jsonObject, "Password", "");
        mProtocol = JSONHelper.getValue(jsonObject, "Protocol", "");
        mObfs = JSONHelper.getValue(jsonObject, "Obfs", "");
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
        ShadowsocksR mSocksConfig = new ShadowsocksR(jsonObject);
        return mSocksConfig;
    }
}
