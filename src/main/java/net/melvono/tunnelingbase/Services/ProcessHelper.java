/*
 * Starts native helper binaries from the app's native library directory and wraps each one in a
 * GuardedProcess: the Shadowsocks local and tunnel, the SpeedPlus variants run as libssr.so, pdnsd
 * and tun2socks. Every starter follows the same order: build file paths, write a config with
 * writeToFile where one is used, assemble the argument array, then construct, start and return the
 * process. The config has to be written before start, because the command points at that file.
 * cleanUp later deletes .conf and .pid files, but only in the cache directory.
 */
package net.melvono.tunnelingbase.Services;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Locale;

import net.melvono.tunnelingbase.Application;

import timber.log.Timber;

public class ProcessHelper {
    /**
     * Starts libss-local.so bound to 127.0.0.1. Its config and pid file names include localPort,
     * so daemons on different local ports keep separate files. Example: localPort 1080 gives
     * <cache>/ss-local-1080.conf and <cache>/ss-local-1080.pid.
     */
    public static GuardedProcess startShadowsocksDaemon(Context context, String address, int port, String password,
                                                        String encryption, int localPort) {
        final String CONFIG = context.getCacheDir() + String.format(Locale.ROOT, "/ss-local-%d.conf", localPort);
        final String PID_FILE = context.getCacheDir() + String.format(Locale.ROOT, "/ss-local-%d.pid", localPort);
        // Locale.ENGLISH keeps the %d numbers in ASCII digits whatever the device locale is. The
        // 600-second timeout here matches the -t 600 flag below.
        final String configJson = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", " +
                        "\"method\":\"%s\", \"timeout\": 600}",
                address, port, localPort, password, encryption);

        // Runs before the process is created, because the -c argument names this file.
        writeToFile(new File(CONFIG), configJson);

        final String[] cmd = new String[]{
                context.getApplicationInfo().nativeLibraryDir + "/libss-local.so", "-u", "-b", "127.0.0.1", "-t", "600", "-f ", PID_FILE, "-v", "-c", CONFIG
        };

        GuardedProcess mProcess = new GuardedProcess("Shadowsocks", PID_FILE, cmd);
        mProcess.start();
        return mProcess;
    }

    public static GuardedProcess startShadowsocksTunnel(Context context, String address, int port, String password,
                                                        String encryption, int localPort) {
        final String CONFIG = context.getCacheDir() + String.format(Locale.ROOT, "/ss-tunnel-%d.conf", localPort);
        final String PID_FILE = context.getCacheDir() + String.format(Locale.ROOT, "/ss-tunnel-%d.pid", localPort);
        final String configJson = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", " +
                        "\"method\":\"%s\", \"timeout\": 600}",
                address, port, localPort, password, encryption);

        writeToFile(new File(CONFIG), configJson);

        final String[] cmd = new String[]{
                context.getApplicationInfo().nativeLibraryDir + "/libss-tunnel.so", "-u", "-v", "-t", "600", "-b", "127.0.0.1", "-l", String.valueOf(localPort), "-f ", PID_FILE, "-L", "8.8.8.8:53", "-c", CONFIG
        };

        GuardedProcess mProcess = new GuardedProcess("ShadowsocksTunnel", PID_FILE, cmd);
        mProcess.start();
        return mProcess;
    }

    public static GuardedProcess startTunneledDns(Context context, int port, int upstreamPort) {
        // Built from Application.getContext() rather than the context argument, and written into
        // the config as a complete protect line at the top of the global block.
        String protectPath = Application.getContext().getApplicationInfo().dataDir + "/protect_path";

        final String PID_FILE = context.getCacheDir() + "/pdnsd-vpn.pid";
        final String CONFIG = context.getFilesDir() + "/pdnsd-vpn.conf";
        // The %s and %d slots are filled in this order: the protect line, cache_dir (the files
        // directory), server_port from port, pid_file, then the server block's port from
        // upstreamPort. Reordering the arguments would put values in the wrong slots.
        final String configString = String.format(Locale.ENGLISH,
                "global {\n %s\n" +
                        " perm_cache = 2048;\n" +
                        " cache_dir = \"%s\";\n" +
                        " server_ip = 0.0.0.0;\n" +
                        " server_port = %d;\n" +
                        " query_method = udp_tcp;\n" +
                        " run_ipv4 = on;\n" +
                        " min_ttl = 15m;\n" +
                        " max_ttl = 1w;\n" +
                        " timeout = 10;\n" +
                        " daemon = on;\n" +
                        " pid_file = \"%s\";\n" +
                        "}\n" +
                        "server {\n" +
                        " label = \"local-server\";\n" +
                        " ip = 127.0.0.1;\n" +
                        " port = %d;\n" +
                        " timeout = 3;\n" +
                        "}\n" +
                        "rr {\n" +
                        " name=localhost;\n" +
                        " reverse=on;\n" +
                        " a=127.0.0.1;\n" +
                        " owner=localhost;\n" +
                        " soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
                        "}\n",
                "protect = \"" + protectPath + "\";", context.getFilesDir(), port, PID_FILE, upstreamPort
        );

        writeToFile(new File(CONFIG), configString);

        // Rebuilds the config path instead of reusing CONFIG; both strings must name the same
        // file.
        final String[] cmd = new String[]{context.getApplicationInfo().nativeLibraryDir + "/libpdnsd.so",
                "-c", context.getFilesDir() + "/pdnsd-vpn.conf"};

        GuardedProcess mProcess = new GuardedProcess("TunneledDNS", PID_FILE, cmd);
        mProcess.start();
        return mProcess;
    }

    /**
     * Starts libssr.so as a local daemon, with protocol and obfs written into the config;
     * obfs_param and protocol_param are always written as empty strings. Example: localPort 1081
     * uses <cache>/ssr-local-1081.conf and <cache>/ssr-local-1081.pid.
     */
    public static GuardedProcess startSpeedPlusDaemon(Context context, String address, int port, String password, String encryption, String protocol, String obfs, int localPort, boolean isLinux) {
        final String PID_FILE = context.getCacheDir() + String.format(Locale.ROOT, "/ssr-local-%d.pid", localPort);
        final String CONFIG = context.getCacheDir() + String.format(Locale.ROOT, "/ssr-local-%d.conf", localPort);

        final String obfsParam = "", protocolParam = "";

        final String configJson = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", " +
                        "\"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}",
                address, port, localPort, password, encryption, protocol, obfs, obfsParam, protocolParam
        );

        writeToFile(new File(CONFIG), configJson);

        // The two arrays differ only in that the isLinux one places -c before -v and appends -P
        // with the app data directory.
        final String[] cmd = isLinux ? new String[]{
                context.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-t", "600",
                "-b", "127.0.0.1",
                "-l", String.valueOf(localPort),
                "-u",
                "-c", CONFIG,
                "-v",
                "-f ", PID_FILE,
                "-P", context.getApplicationInfo().dataDir
        } : new String[]{
                context.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-u",
                "-t", "600",
                "-b", "127.0.0.1",
                "-l", String.valueOf(localPort),
                "-u",
                "-v",
                "-f ", PID_FILE,
                "-c", CONFIG
        };

        GuardedProcess mProcess = new GuardedProcess("SSR", PID_FILE, cmd);
        mProcess.start();
        return mProcess;
    }

    public static GuardedProcess startSpeedPlusTunnel(Context context, String address, int port, String password, String encryption, String protocol, String obfs, int localPort, boolean isLinux) {
        final String PID_FILE = context.getCacheDir() + String.format(Locale.ROOT, "/ssr-tunnel-%d.pid", localPort);
        final String CONFIG = context.getCacheDir() + String.format(Locale.ROOT, "/ssr-tunnel-%d.conf", localPort);

        final String obfsParam = "", protocolParam = "";

        final String configJson = String.format(Locale.ENGLISH,
                "{\"server\": \"%s\", \"server_port\": %d, \"local_port\": %d, \"password\": \"%s\", " +
                        "\"method\":\"%s\", \"timeout\": 600, \"protocol\": \"%s\", \"obfs\": \"%s\", \"obfs_param\": \"%s\", \"protocol_param\": \"%s\"}",
                address, port, localPort, password, encryption, protocol, obfs, obfsParam, protocolParam
        );

        writeToFile(new File(CONFIG), configJson);

        final String[] cmd = isLinux ? new String[]{
                context.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-t", "600",
                "-b", "127.0.0.1",
                "-l", String.valueOf(localPort),
                "-L", "8.8.8.8:53",
                "-u",
                "-c", CONFIG,
                "-v",
                "-V",
                "-f ", PID_FILE,
                "-P", context.getApplicationInfo().dataDir
        } : new String[]{
                context.getApplicationInfo().nativeLibraryDir + "/libssr.so",
                "-t", "600",
                "-b", "127.0.0.1",
                "-l", String.valueOf(localPort),
                "-L", "8.8.8.8:53",
                "-u",
                "-c", CONFIG,
                "-v",
                "-f ", PID_FILE,
                "-V"
        };

        final String PROCESS_NAME = "SSR-Tunnel";
        GuardedProcess guardedProcess = new GuardedProcess(PROCESS_NAME, PID_FILE, cmd);
        guardedProcess.start();

        return guardedProcess;
    }

    public static GuardedProcess startTun2Socks(Context context, int socks_port, int fd, File sock_path, int dnsPort) {
        final String PROCESS_NAME = "Tun2Socks";
        final String pidFile = String.format("%s/tun2socks-vpn.pid", context.getFilesDir().getPath());
        final String logFile = "stdout";
        final String tun2socksName = "libtun2socks.so";

        final String cmd[] = new String[]{context.getApplicationInfo().nativeLibraryDir + "/" + tun2socksName,
                "--netif-ipaddr", "26.26.26.2",
                "--netif-netmask", "255.255.255.0",
                "--socks-server-addr", String.format(Locale.ROOT, "127.0.0.1:%d", socks_port),
                "--tunfd", String.valueOf(fd),
                "--tunmtu", String.valueOf(1500),
                "--loglevel", String.valueOf(7 - 2),
                String.format("--pid %s", pidFile),
                "--logger", logFile,
                "--enable-udprelay",
                "--sock-path", sock_path.getAbsolutePath(),
                "--dnsgw", String.format(Locale.ROOT, "%s:%d", "26.26.26.1", dnsPort)};

        GuardedProcess process = new GuardedProcess(PROCESS_NAME, pidFile, cmd);
        // The joined string is only logged through Timber; the process is built from the array
        // itself.
        final String command = makeCommand(cmd);
        Timber.d(command);
        process.start();
        return process;
    }

    /**
     * Appends a space after every argument, including the last one, so ("a", "b") gives "a b "
     * with a trailing space. No quoting is added.
     */
    public static String makeCommand(String... arguments) {
        final StringBuilder builder = new StringBuilder();

        for (String argument : arguments) builder.append(argument).append(" ");

        return builder.toString();
    }

    /**
     * Runs two passes over the cache directory, one for each suffix; files elsewhere are not
     * touched.
     */
    public static void cleanUp() {
        cleanUp(".*\\.conf");
        cleanUp(".*\\.pid");
    }

    /**
     * filter is a regex that String.matches applies to the whole file name, so ".*\\.conf" matches
     * "ss-local-1080.conf" but not "a.conf.bak". listFiles returns null when the directory cannot
     * be listed; the empty array that replaces it makes the loop a no-op.
     */
    private static void cleanUp(String filter) {
        final File directory = Application.getContext().getCacheDir();
        File[] files = directory.listFiles((dir, name) -> name.matches(filter));
        if (files == null) {
            files = new File[0];
        }
        for (File file : files) {
            // A failed delete is only logged, and the remaining files are still processed.
            if (!file.delete())
                Timber.d("Unable to delete file %s", file.getAbsolutePath());
        }
    }

    /**
     * PrintWriter truncates any existing file, then data is written followed by a line separator.
     * Returns false only when the file cannot be opened for writing.
     */
    public static boolean writeToFile(File file, String data) {
        PrintWriter writer;
        try {
            writer = new PrintWriter(file);
            writer.println(data);
            writer.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

    }
}
