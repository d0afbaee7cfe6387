/*
 * Checks the command lines and config files that ProcessFactory and ManagedProcess use to start
 * and stop the native helpers. Before each test every helper library in a new lib folder is
 * replaced by a shell script that appends its own file name and arguments to one shared calls
 * file, and nativeLibraryDir is pointed at that folder. A test starts helpers, polls the calls
 * file until the expected number of lines appear, compares whole command lines, then reads the
 * config files written in the cache or files folder. The last test uses real sleep processes to
 * check that stopping ends both the started process and the pid a pid file names.
 */
package net.melvono.tunnelingbase.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** The config files and command lines that the native helpers are started with. */
@RunWith(RobolectricTestRunner.class)
public class ProcessFactoryTest {
    private Context app;
    private String cache;
    /**
     * The file each recording helper appends one line to per start; it does not exist until the
     * first helper runs.
     */
    private File calls;

    /** Each helper in nativeLibraryDir here only notes the command line it was started with. */
    @Before
    public void installRecordingHelpers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cache = app.getCacheDir().getPath();
        // The lib folder lives under dataDir; nativeLibraryDir is pointed at it only after all
        // scripts are written.
        File lib = new File(app.getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        calls = new File(lib, "calls");
        for (String name : new String[]{"libss-local.so", "libss-tunnel.so", "libssr.so", "libstunnel.so", "libtun2socks.so", "libpdnsd.so"}) {
            File helper = new File(lib, name);
            // Each script writes "<its file name> <arguments>" to the calls file; the path is
            // single-quoted, so it must not itself contain a quote.
            Files.writeString(helper.toPath(), "#!/bin/sh\necho \"$(basename \"$0\") $*\" >> '" + calls + "'\n");
            // Fails the test if the file system refuses the execute bit, since the helpers could
            // not run at all.
            assertTrue(helper.setExecutable(true));
        }
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    private List<String> commandLines(int count) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, until at least count lines exist; it then
        // returns whatever is there, or an empty list if no helper ran, so assertions report the
        // shortfall instead of hanging.
        for (int i = 0; i < 100 && (!calls.exists() || Files.readAllLines(calls.toPath()).size() < count); i++) {
            Thread.sleep(50);
        }
        return calls.exists() ? Files.readAllLines(calls.toPath()) : new ArrayList<>();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void shadowsocksAndSsrGetTheirServerInTheConfigAndLocalPortsOnTheCommandLine() throws Exception {
        ProcessFactory.startShadowsocks(app, "127.0.0.1", 18388, "ss-gb2", "aes-256-cfb", 5080);
        ProcessFactory.startShadowsocksTunnel(app, "127.0.0.1", 18388, "ss-gb2", "aes-256-cfb", 7053);
        ProcessFactory.startSsrLocal(app, "127.0.0.1", 18380, "ssr-nl2", "aes-256-cfb", "auth_aes128_md5", "tls1.2_ticket_auth", 9090, true);
        ProcessFactory.startSsrTunnel(app, "127.0.0.1", 18380, "ssr-nl2", "aes-256-cfb", "auth_aes128_md5", "tls1.2_ticket_auth", 7054, true);
        ProcessFactory.startSsrTunnel(app, "127.0.0.1", 18380, "ssr-nl2", "aes-256-cfb", "auth_aes128_md5", "tls1.2_ticket_auth", 7055, false);
        List<String> lines = commandLines(5);
        // Each helper starts once
        Thread.sleep(300);
        assertEquals(5, commandLines(5).size());

        // The local port 5080 names both the pid and conf files; server, password and cipher go
        // only into the conf, checked below.
        assertTrue(lines.toString(), lines.contains("libss-local.so -u -b 127.0.0.1 -t 600 -f " + cache + "/ss-local-5080.pid -v -c " + cache + "/ss-local-5080.conf"));
        assertTrue(lines.toString(), lines.contains("libss-tunnel.so -u -v -t 600 -b 127.0.0.1 -l 7053 -f " + cache + "/ss-tunnel-7053.pid -L 8.8.8.8:53 -c " + cache + "/ss-tunnel-7053.conf"));
        // With the last argument true the ssr command ends in "-P" and dataDir (here for both 9090
        // and 7054); the 7055 call with false has no -P and ends in -V.
        assertTrue(lines.toString(), lines.contains("libssr.so -u -t 600 -b 127.0.0.1 -l 9090 -u -c " + cache + "/ssr-local-9090.conf -v -f " + cache
                + "/ssr-local-9090.pid -P " + app.getApplicationInfo().dataDir));
        assertTrue(lines.toString(), lines.contains("libssr.so -t 600 -b 127.0.0.1 -l 7054 -L 8.8.8.8:53 -u -c " + cache + "/ssr-tunnel-7054.conf -v -V -f "
                + cache + "/ssr-tunnel-7054.pid -P " + app.getApplicationInfo().dataDir));
        assertTrue(lines.toString(), lines.contains("libssr.so -t 600 -b 127.0.0.1 -l 7055 -L 8.8.8.8:53 -u -c " + cache + "/ssr-tunnel-7055.conf -v -f "
                + cache + "/ssr-tunnel-7055.pid -V"));

        JSONObject ss = new JSONObject(read(cache + "/ss-local-5080.conf"));
        // The fields are joined so one assertion shows them all; the timeout of 600 matches the
        // "-t 600" on the command line.
        assertEquals("127.0.0.1 18388 5080 ss-gb2 aes-256-cfb 600", ss.getString("server") + " " + ss.getInt("server_port") + " "
                + ss.getInt("local_port") + " " + ss.getString("password") + " " + ss.getString("method") + " " + ss.getInt("timeout"));
        assertEquals(7053, new JSONObject(read(cache + "/ss-tunnel-7053.conf")).getInt("local_port"));
        JSONObject ssr = new JSONObject(read(cache + "/ssr-local-9090.conf"));
        assertEquals("18380 9090 ssr-nl2 auth_aes128_md5 tls1.2_ticket_auth", ssr.getInt("server_port") + " " + ssr.getInt("local_port") + " "
                + ssr.getString("password") + " " + ssr.getString("protocol") + " " + ssr.getString("obfs"));
    }

    /** tun2socks sends to the SOCKS proxy on 5080 and DNS to pdnsd on 8053, which asks the DNS tunnel on 7053. */
    @Test
    public void theVpnChainsPortsLineUp() throws Exception {
        File sock = new File(app.getFilesDir(), "sock_file");
        // Arguments are the SOCKS port 5080, TUN descriptor 42, the socket file and DNS port 8053,
        // which reappear as --socks-server-addr, --tunfd, --sock-path and --dnsgw.
        ProcessFactory.startTun2Socks(app, 5080, 42, sock, 8053);
        ProcessFactory.startPdnsd(app, 8053, 7053);
        List<String> lines = commandLines(2);

        String files = app.getFilesDir().getPath();
        assertTrue(lines.toString(), lines.contains("libtun2socks.so --netif-ipaddr 26.26.26.2 --netif-netmask 255.255.255.0 --socks-server-addr 127.0.0.1:5080"
                + " --tunfd 42 --tunmtu 1500 --loglevel 5 --pid " + files + "/tun2socks-vpn.pid --logger stdout --enable-udprelay --sock-path "
                + sock.getAbsolutePath() + " --dnsgw 26.26.26.1:8053"));
        assertTrue(lines.toString(), lines.contains("libpdnsd.so -c " + files + "/pdnsd-vpn.conf"));
        String pdnsd = read(files + "/pdnsd-vpn.conf");
        assertTrue(pdnsd, pdnsd.contains("protect = \"" + app.getApplicationInfo().dataDir + "/protect_path\";"));
        assertTrue(pdnsd, pdnsd.contains(" server_port = 8053;"));
        assertTrue(pdnsd, pdnsd.contains(" ip = 127.0.0.1;\n port = 7053;"));
    }

    @Test
    public void stunnelCarriesBothProxyPortsToTheServerWithTheUserAsPreSharedKey() throws Exception {
        // Arguments are server host, server port 14440, user, password and the two local ports
        // 9090 and 9091; the first local port names the conf, pid and psk files.
        ProcessFactory.startStunnel(app, "127.0.0.1", 14440, "alice", "alice-pass", 9090, 9091);
        List<String> lines = commandLines(1);

        assertTrue(lines.toString(), lines.contains("libstunnel.so " + cache + "/stunnel-9090.conf"));
        assertEquals("pid = " + cache + "/stunnel-9090.pid\nclient = yes\nPSKidentity = alice\nPSKsecrets = " + cache + "/stunnel-9090.psk\n"
                + "[socks5]\naccept = 127.0.0.1:9090\nconnect = 127.0.0.1:14440\n[https]\naccept = 127.0.0.1:9091\nconnect = 127.0.0.1:14440\n",
                read(cache + "/stunnel-9090.conf"));
        // The pre-shared key file holds "user:password" on one line.
        assertEquals("alice:alice-pass\n", read(cache + "/stunnel-9090.psk"));
    }

    /**
     * Stopping a helper ends the process it started and the one its pid file names (a daemon may
     * write another pid); a helper that never started has pid -1, which must not be signalled: every process.
     */
    @Test
    public void stoppingEndsTheStartedProcessAndTheOneItsPidFileNamesButNeverPidMinusOne() throws Exception {
        // A real sleep stands for the daemon's own process: its pid goes into sleep.pid while the
        // helper starts a second sleep, and stop must end both.
        Process daemon = new ProcessBuilder("sleep", "60").start();
        Files.writeString(new File(cache, "sleep.pid").toPath(), daemon.pid() + "\n");
        ManagedProcess helper = new ManagedProcess("Sleep", cache + "/sleep.pid", "sleep", "60");
        int pid = helper.start();
        assertTrue(pid > 0);
        helper.stop();
        assertTrue(daemon.waitFor(5, TimeUnit.SECONDS));
        // Waits up to about 5 s for the started process to leave the process table.
        for (int i = 0; i < 100 && ProcessHandle.of(pid).isPresent(); i++) {
            Thread.sleep(50);
        }
        assertFalse(ProcessHandle.of(pid).isPresent());

        // pdnsd writes its pid file in the cache folder
        Process dns = new ProcessBuilder("sleep", "60").start();
        // pdnsd here is only a recording script, so its pid file is written by hand after the
        // start; stop must read the file then, not at start.
        ManagedProcess pdnsd = ProcessFactory.startPdnsd(app, 8053, 7053);
        Files.writeString(new File(cache, "pdnsd-vpn.pid").toPath(), dns.pid() + "\n");
        pdnsd.stop();
        assertTrue(dns.waitFor(5, TimeUnit.SECONDS));

        // libmissing.so does not exist, so start returns -1 and stop must not send a signal to -1,
        // which would reach every process the user may signal.
        ManagedProcess missing = new ManagedProcess("Missing", cache + "/missing.pid", app.getApplicationInfo().nativeLibraryDir + "/libmissing.so");
        assertEquals(-1, missing.start());
        missing.stop();
        assertFalse(ShadowProcess.wasKilled(-1));
    }
}
