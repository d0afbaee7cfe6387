/*
 * Writes a config file for each native helper, then launches it from the app's native library
 * directory as a ManagedProcess that is already started when returned. Config and pid file names
 * carry the local port, so helpers of one kind on different ports do not share files. Each pid
 * path is both passed to the binary or its config and given to ManagedProcess, so stop() targets
 * the file the binary wrote. deleteStaleFiles clears leftover .conf and .pid files from the cache
 * directory; pdnsd's config and tun2socks' pid live in the files directory instead.
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;

import net.melvono.tunnelingbase.Application;

import org.json.JSONObject;

import timber.log.Timber;

public class ProcessFactory {
    /**
     * Only the cache directory is scanned, and only these two patterns are matched.
     */
    public static void deleteStaleFiles() {
        deleteMatchingFiles(".*\\.conf");
        deleteMatchingFiles(".*\\.pid");
    }

    /**
     * listFiles returns null when the directory cannot be read, so the loop falls back to an empty
     * array. A failed delete is only logged, and the next file is still tried.
     */
    private static void deleteMatchingFiles(String pattern) {
        final File dir = Application.getInstance().getCacheDir();
        // String.matches must match the whole name, so "ss-local-5080.conf" is deleted but
        // "ss-local-5080.conf.bak" is not.
        final File[] files = dir.listFiles((dir1, name) -> matchesName(pattern, dir1, name));

        for (File file : files != null ? files : new File[0]) {
            if (!file.delete()) {
                Timber.d("Unable to delete file %s", file.getAbsolutePath());
            }
        }
    }

    /**
     * Every argument is followed by one space, so ("a", "b") gives "a b " with a trailing space,
     * and no arguments give "".
     */
    public static String joinArgs(String... args) {
        final StringBuilder tmp = new StringBuilder();

        for (String i : args) {
            tmp.append(i);
            tmp.append(" ");
        }
        return tmp.toString();
    }

    public static ManagedProcess startShadowsocks(final Context ctx, final String ip, final int port, final String password, final String encryption, final int localPort) {
        // For example, localPort 5080 gives "<cache>/ss-local-5080.conf" and
        // "<cache>/ss-local-5080.pid".
        final String configFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ss-local-%d.conf", localPort);
        final String pidFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ss-local-%d.pid", localPort);
        // Locale.ENGLISH keeps %d as ASCII digits. The password is quoted as a JSON string; the
        // other values are inserted as-is between JSON quotes.
        final String configString = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":\"%s\", \"timeout\": 600}",
                ip, port, localPort, JSONObject.quote(password), encryption);

        // The config must exist before start, because the binary reads it through -c.
        writeFile(new File(configFile), configString);

        // -f carries the same pidFile later handed to ManagedProcess, and -t 600 repeats the
        // timeout set in the config.
        final String[] cmd ={
                ctx.getApplicationInfo().nativeLibraryDir + "/libss-local.so",
                "-u", "-b",
                "127.0.0.1", "-t", "600", "-f ", pidFile, "-v", "-c", configFile
        };
        // The return value of start() is not checked, so the process is returned whether or not it
        // launched.
        ManagedProcess ss = new ManagedProcess("Shadowsocks", pidFile,cmd);
        ss.start();
        return ss;
    }

    public static ManagedProcess startShadowsocksTunnel(final Context ctx, final String ip, final int port, final String password, final String encryption, final int localPort) {
        final String configFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ss-tunnel-%d.conf", localPort);
        final String pidFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ss-tunnel-%d.pid", localPort);
        final String configString = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":\"%s\", \"timeout\": 600}",
                ip, port, localPort, JSONObject.quote(password), encryption);

        writeFile(new File(configFile), configString);

        final String[] cmd ={
                ctx.getApplicationInfo().nativeLibraryDir + "/libss-tunnel.so",
                "-u", "-v", "-t", "600", "-b", "127.0.0.1", "-l", String.valueOf(localPort), "-f ", pidFile, "-L", "8.8.8.8:53","-c", configFile
        };
        ManagedProcess ssTunnel = new ManagedProcess("ShadowsocksTunnel", pidFile,cmd);
        ssTunnel.start();
        return ssTunnel;
    }

    /**
     * Extends the JSON with protocol and obfs; obfs_param and protocol_param are always written as
     * empty strings.
     */
    public static ManagedProcess startSsrLocal(final Context ctx, final String ip, final int port, final String password, final String encryption, final String proto, final String obfs, final int localPort, boolean isVpn) {
        String pidFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ssr-local-%d.pid", localPort);
        final String configFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ssr-local-%d.conf", localPort);
        final String configString = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}",
                ip, port, localPort, JSONObject.quote(password), encryption, proto, obfs, "", "");

        writeFile(new File(configFile), configString);

        String[] cmd;
        // With isVpn the command also gets -P and the app's data directory; both callers in
        // ProxyVPNService pass true.
        if (isVpn)
            cmd = new String[]{ctx.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                    "-u", "-t", "600",
                    "-b", "127.0.0.1", "-l", String.valueOf(localPort), "-u", "-c", configFile, "-v", "-f ", pidFile, "-P", ctx.getApplicationInfo().dataDir
            };
        else
            cmd = new String[]{ctx.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                    "-u", "-t", "600",
                    "-b", "127.0.0.1", "-l", String.valueOf(localPort), "-u", "-v", "-f ", pidFile, "-c", configFile
            };

        ManagedProcess ssrLocal = new ManagedProcess("SSR", pidFile,cmd);
        ssrLocal.start();
        return ssrLocal;
    }

    public static ManagedProcess startSsrTunnel(final Context ctx, final String ip, final int port, final String password, final String encryption, final String proto, final String obfs, final int localPort, boolean isVpn) {
        String pidFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ssr-tunnel-%d.pid", localPort);
        final String configFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/ssr-tunnel-%d.conf", localPort);
        final String configString = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": %s, \"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}",
                ip, port, localPort, JSONObject.quote(password), encryption, proto, obfs, "", "");

        writeFile(new File(configFile), configString);

        String[] cmd;
        if (isVpn)
            cmd = new String[]{ctx.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                    "-t", "600",
                    "-b", "127.0.0.1", "-l", String.valueOf(localPort), "-L", "8.8.8.8:53", "-u", "-c", configFile, "-v", "-V", "-f ", pidFile, "-P", ctx.getApplicationInfo().dataDir
            };
        else
            cmd = new String[]{ctx.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                    "-t", "600",
                    "-b", "127.0.0.1", "-l", String.valueOf(localPort), "-L", "8.8.8.8:53", "-u", "-c", configFile, "-v", "-f ", pidFile, "-V"
            };

        ManagedProcess ssrTunnel = new ManagedProcess("SSR-Tunnel", pidFile,cmd);
        ssrTunnel.start();
        return ssrTunnel;
    }


    /**
     * stunnel as a TLS client: the Socks5 and Https proxy ports on loopback are carried to the
     * server, which authenticates the user by a pre-shared key (username as identity, password as
     * key) and serves both proxy protocols behind its port.
     */
    public static ManagedProcess startStunnel(final Context ctx, final String ip, final int port, final String username, final String password, final int socksPort, final int httpsPort) {
        // The config, pid and psk names are keyed by socksPort only; httpsPort does not appear in
        // any file name.
        final String configFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/stunnel-%d.conf", socksPort);
        final String pidFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/stunnel-%d.pid", socksPort);
        final String pskFile = ctx.getCacheDir() + String.format(Locale.ROOT, "/stunnel-%d.psk", socksPort);
        final String configString = String.format(Locale.ENGLISH,
                "pid = %s\nclient = yes\nPSKidentity = %s\nPSKsecrets = %s\n" +
                        "[socks5]\naccept = 127.0.0.1:%d\nconnect = %s:%d\n" +
                        "[https]\naccept = 127.0.0.1:%d\nconnect = %s:%d",
                pidFile, username, pskFile, socksPort, ip, port, httpsPort, ip, port);

        // The psk file holds one "username:password" line and is written before the config that
        // names it in PSKsecrets.
        writeFile(new File(pskFile), username + ":" + password);
        writeFile(new File(configFile), configString);

        // stunnel gets only the config path; its pid file location comes from the config's pid
        // line.
        final String[] cmd ={
                ctx.getApplicationInfo().nativeLibraryDir + "/libstunnel.so", configFile
        };
        ManagedProcess stunnel = new ManagedProcess("Stunnel", pidFile,cmd);
        stunnel.start();
        return stunnel;
    }

    public static ManagedProcess startTun2Socks(final Context ctx, final int vpnSocksPort, final int vpnFd, final File sock_path, final int dnsPort) {
        final String[] cmd ={
                ctx.getApplicationInfo().nativeLibraryDir + "/libtun2socks.so",
                "--netif-ipaddr", "26.26.26.2",
                "--netif-netmask", "255.255.255.0",
                "--socks-server-addr", String.format(Locale.ROOT, "127.0.0.1:%d", vpnSocksPort),
                "--tunfd", String.valueOf(vpnFd),
                "--tunmtu", String.valueOf(1500),
                "--loglevel", String.valueOf(5),
                String.format("--pid %s/tun2socks-vpn.pid", ctx.getFilesDir().getPath()),
                "--logger", "stdout",
                "--enable-udprelay",
                "--sock-path", sock_path.getAbsolutePath(),
                "--dnsgw", String.format(Locale.ROOT, "%s:%d", "26.26.26.1", dnsPort)
        };
        // Rebuilds the path given in the --pid argument so that stop() finds the file tun2socks
        // writes.
        String pidFile = String.format("%s/tun2socks-vpn.pid",ctx.getFilesDir().getPath());
        ManagedProcess tun2socks = new ManagedProcess("Tun2Socks", pidFile,cmd);
        // Logs the whole command line as one space-separated string.
        Timber.d(joinArgs(cmd));
        tun2socks.start();
        return tun2socks;
    }

    public static ManagedProcess startPdnsd(final Context ctx, final int pdnsdPort, final int tunnelPort) {

        // The path is inserted into the global section as a complete "protect = ...;" line through
        // the first %s.
        String protectPath = Application.getInstance().getApplicationInfo().dataDir + "/protect_path";

        String pidFile = ctx.getCacheDir() + "/pdnsd-vpn.pid";

        final String configFile = ctx.getFilesDir() + "/pdnsd-vpn.conf";
        // The global section caches in the files directory and runs as a daemon that writes
        // pidFile.
        final String configString = String.format(Locale.ENGLISH,
                "global {\n %s\n" +
                        " perm_cache = 2048;\n" +
                        " cache_dir = \"%s\";\n" +
                        " server_ip = 0.0.0.0;\n" +
                        " server_port = %d;\n" +
                        " query_method = udp_tcp;\n" +
                /* No IPv6 support */
                        " run_ipv4 = on;\n" +
                        " min_ttl = 15m;\n" +
                        " max_ttl = 1w;\n" +
                        " timeout = 10;\n" +
                        " daemon = on;\n" +
                        " pid_file = \"%s\";\n}\n" +
                        "server {\n" +
                        " label = \"local-server\";\n" +
                        " ip = 127.0.0.1;\n" +
                        " port = %d;\n" +
                        " timeout = 3;\n" +
                        "}\n" +
                        "rr {\n name=localhost;\n reverse=on;\n a=127.0.0.1;\n owner=localhost;\n soa=localhost,root.localhost,42,86400,900,86400,86400;\n}\n",
                "protect = \"" + protectPath + "\";", ctx.getFilesDir(), pdnsdPort, pidFile, tunnelPort);

        writeFile(new File(configFile), configString);

        // The -c path is rebuilt from getFilesDir and equals configFile.
        String[] cmd ={ctx.getApplicationInfo().nativeLibraryDir + "/libpdnsd.so",
                "-c", ctx.getFilesDir() + "/pdnsd-vpn.conf"
        };
        ManagedProcess pdnsd = new ManagedProcess("TunneledDNS", pidFile,cmd);
        pdnsd.start();

        return pdnsd;
    }

    /**
     * PrintWriter creates or truncates the file, and println adds a line separator after the
     * content. False comes only from FileNotFoundException; PrintWriter does not throw on write
     * errors, so true means the file was opened.
     */
    public static boolean writeFile(final File file, final String content) {
        try {
            PrintWriter out = new PrintWriter(file);
            out.println(content);
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The directory argument is ignored; only the file name is tested.
     */
    private static  boolean matchesName(String pattern,File dir, String name) {
        return name.matches(pattern);
    }

}
