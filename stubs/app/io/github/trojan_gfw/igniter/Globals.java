// Stand-in for the trojan client's shared settings (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter;

import java.io.File;

/**
 * The one trojan config of the process and where its files go. Callers ask for the paths before
 * they hand over any Context, so the folder is java.io.tmpdir, which Android points at the app's
 * cache folder.
 */
public class Globals {
    private static final TrojanConfig trojanConfig = new TrojanConfig();
    private static final File dir = new File(System.getProperty("java.io.tmpdir"));

    public static TrojanConfig getTrojanConfigInstance() {
        return trojanConfig;
    }

    public static String getTrojanConfigPath() {
        return new File(dir, "trojan-config.json").getPath();
    }

    public static String getCaCertPath() {
        return new File(dir, "trojan-ca-cert.pem").getPath();
    }
}
