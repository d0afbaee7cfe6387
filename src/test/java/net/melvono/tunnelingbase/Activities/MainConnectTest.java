/*
 * Drives Main's connect button under Robolectric for each service and checks what reaches the
 * engines: the extras of the CONNECT intent sent to ProxyVPNService or DigitalResistanceService,
 * the config files written to the cache directory, the stored preferences, and the helper
 * processes alive afterwards. Every test starts from FreshProcess.start and ends in stopTunnels,
 * which stops the tunnels and kills any server program the test started, so processes from one
 * test cannot answer in the next. Tests that need real traffic start server programs through peer
 * and probe the local proxy with throughSocks. They poll with AppHost.waitFor because helpers
 * start and stop asynchronously.
 */
package net.melvono.tunnelingbase.Activities;

import static net.melvono.tunnelingbase.FreshProcess.extras;
import static net.melvono.tunnelingbase.FreshProcess.mainWith;
import static net.melvono.tunnelingbase.FreshProcess.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.core.PreferenceStore;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import in.speedvpn.my.R;

import io.github.trojan_gfw.igniter.Globals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.melvono.tunnelingbase.AppHost;
import net.melvono.tunnelingbase.FreshProcess;
import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.ManagedProcess;
import net.melvono.tunnelingbase.Services.ProxyVPNService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.data.VpnProfileDataSource;

/** Connecting through each engine, from Main's connect button (native helpers: stubs/native). */
@RunWith(RobolectricTestRunner.class)
public class MainConnectTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Server programs started by peer. They are killed in stopTunnels, so they end even when an
     * assertion fails halfway through a test.
     */
    private final List<Process> peers = new ArrayList<>();

    @Before
    public void freshProcess() {
        FreshProcess.start();
    }

    @After
    public void stopTunnels() {
        // Tunnels are stopped before the peers are killed, so no client helper outlives its server
        // during the teardown.
        FreshProcess.stopTunnels();
        peers.forEach(Process::destroyForcibly);
    }

    /** A server program of Debian's on this machine, ended after the test. */
    private void peer(String... command) throws IOException {
        // Output and error are merged and then discarded, so an unread pipe cannot fill up and
        // block the server program.
        peers.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start());
    }

    /** What the server on this port echoes to a SOCKS5 client of the proxy on localPort, or null. */
    private static String throughSocks(int localPort, int port) {
        try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", localPort)))) {
            // Without a read timeout, readLine could hang forever when the proxy accepts but
            // nothing answers. A timeout surfaces as an IOException and so as null.
            socket.setSoTimeout(2000);
            socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
            // "ping\n" is exactly five bytes, the amount the echo server in the Shadowgram test
            // reads before it writes them back. readLine therefore returns "ping".
            socket.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            // A refused connection, a failed SOCKS handshake and a timeout all map to null.
            // waitFor can then poll for either outcome: "ping" while connected, null after
            // disconnecting.
            return null;
        }
    }

    private static void connect(MainActivity main) {
        main.findViewById(R.id.btnConnect).performClick();
    }

    private String cached(String name) throws Exception {
        // Reads a whole file the engine wrote to the cache directory. A missing file throws, which
        // fails the test.
        return Files.readString(new File(app.getCacheDir(), name).toPath());
    }

    @Test
    public void shadowsocksRunsTheVpnChainOfFourHelpers() throws Exception {
        // Snapshot of the helper processes already running, so only the ones started by this
        // connect are counted.
        Set<Long> before = FreshProcess.helpers();
        MainActivity main = mainWith("Shadowsocks", "United States 2");
        connect(main);
        AppHost.await(ConnectedActivity.class);

        Intent start = started(ProxyVPNService.class, "CONNECT");
        // The expected string is the values of the named extras, joined with spaces in the order
        // the keys are given.
        assertEquals("CONNECT_SHADOWSOCKS 127.0.0.1 18389 chacha20-ietf-poly1305 ss-us2",
                extras(start, "MODE_KEY", "REMOTE_SERVER", "REMOTE_PORT", "REMOTE_ENCRYPTION", "REMOTE_PASSWORD"));
        // The config file names carry the local ports: ss-local listens on 5080 and ss-tunnel on
        // 7053.
        assertTrue(cached("ss-local-5080.conf").contains("\"server_port\": 18389, \"local_port\": 5080"));
        assertTrue(cached("ss-tunnel-7053.conf").contains("\"local_port\": 7053"));
        assertTrue(AppHost.service(ProxyVPNService.class).isConnected());
        assertEquals("United States 2", PreferenceStore.getString(app, "CONNECTED_SERVER", ""));
        // ss-local, ss-tunnel, pdnsd and tun2socks
        Set<Long> helpers = FreshProcess.helpers();
        // After removeAll, only the helpers started by this connection remain, and there must be
        // exactly four.
        helpers.removeAll(before);
        assertEquals(4, helpers.size());
    }

    /** SpeedPlus starts its ssr tunnel twice with one pid file; the stop ends both through that file. */
    @Test
    public void speedPlusConnectsAndDisconnectLeavesNoHelperRunning() {
        Set<Long> before = FreshProcess.helpers();
        // connectedWith returns the connected screen, whose disconnect button is used below.
        ConnectedActivity screen = FreshProcess.connectedWith("SpeedPlus", "France 2");
        assertEquals("CONNECT_SPEEDPLUS 18381 ssr-fr2 origin plain", extras(started(ProxyVPNService.class, "CONNECT"),
                "MODE_KEY", "REMOTE_PORT", "REMOTE_PASSWORD", "REMOTE_PROTOCOL", "REMOTE_OBFS"));
        Set<Long> helpers = FreshProcess.helpers();
        // helpers now holds only this connection's processes, including both ssr tunnel starts. It
        // is kept to check that each of them has ended.
        helpers.removeAll(before);

        screen.findViewById(R.id.btn_disconnect).performClick();
        AppHost.await(MainActivity.class);
        // Passes once none of this connection's helpers is still alive. It polls for up to 5 s
        // because the processes end asynchronously after the click.
        assertTrue(AppHost.waitFor(() -> Collections.disjoint(helpers, FreshProcess.helpers()), 5000));
        // Passes whether the service is gone (null) or still bound but disconnected.
        assertFalse(AppHost.service(ProxyVPNService.class) != null && AppHost.service(ProxyVPNService.class).isConnected());
    }

    @Test
    public void theRecommendedServerIsPickedByBenchmarkAmongTheRecommendedOnes() {
        MainActivity main = mainWith("Shadowsocks", "Recommended Server");
        connect(main);
        // "Recommended Server" is not a real server, so the app probes the recommended servers
        // first. The 15 s wait covers those probes before the CONNECT intent exists.
        assertTrue(AppHost.waitFor(() -> started(ProxyVPNService.class, "CONNECT") != null, 15000));

        // No helper answers the probes, so one of the recommended servers is taken at random
        assertEquals("CONNECT_SHADOWSOCKS 18388 ss-gb2",
                extras(started(ProxyVPNService.class, "CONNECT"), "MODE_KEY", "REMOTE_PORT", "REMOTE_PASSWORD"));
        // LAST_SERVER keeps the entry the user picked, while CONNECTED_SERVER and COUNTRY_CODE
        // record the server that was actually chosen.
        assertEquals("Recommended Server", PreferenceStore.getString(app, "LAST_SERVER", ""));
        assertEquals("Britain 2", PreferenceStore.getString(app, "CONNECTED_SERVER", ""));
        assertEquals("gb", PreferenceStore.getString(app, "COUNTRY_CODE", ""));
        AppHost.await(ConnectedActivity.class);
    }

    @Test
    public void telePlusRunsSsrInTheResistanceServiceAndItsSuccessOpensTheConnectedScreen() throws Exception {
        MainActivity main = mainWith("TelePlus", "Germany 3");
        connect(main);
        AppHost.await(ConnectedActivity.class);

        // TelePlus sends CONNECT_SPEEDPLUS to DigitalResistanceService rather than
        // ProxyVPNService, together with the cipher, protocol and obfs of the ssr server.
        assertEquals("CONNECT_SPEEDPLUS 127.0.0.1 18391 aes-256-cfb tp-de3 origin plain",
                extras(started(DigitalResistanceService.class, "CONNECT"), "MODE_KEY", "REMOTE_SERVER", "REMOTE_PORT",
                        "REMOTE_ENCRYPTION", "REMOTE_PASSWORD", "REMOTE_PROTOCOL", "REMOTE_OBFS"));
        // The ssr-local config points at the server port 18391 and listens locally on 9090.
        assertTrue(cached("ssr-local-9090.conf").contains("\"server_port\": 18391, \"local_port\": 9090"));
        DigitalResistanceService resistance = AppHost.service(DigitalResistanceService.class);
        assertTrue(resistance.isConnected());
        // Reads the service's private engine field. A positive pid shows that the ssr process was
        // really started.
        assertTrue(((ManagedProcess) ReflectionHelpers.getField(resistance, "engine")).getPid() > 0);
    }

    @Test
    public void stunnelCarriesTheUsersLoginAndTelescopeTheServersSharedLogin() throws Exception {
        MainActivity main = mainWith("Stunnel", "France 3");
        connect(main);
        // Connects and disconnects at once. The checks that follow concern what the connect left
        // behind.
        AppHost.await(ConnectedActivity.class).findViewById(R.id.btn_disconnect).performClick();
        main = AppHost.await(MainActivity.class);
        // CONNECTED_SERVER still holds the last server after the disconnect.
        assertEquals("France 3", PreferenceStore.getString(app, "CONNECTED_SERVER", ""));
        // Stunnel sends the user's own login as LOCAL_USERNAME and LOCAL_PASSWORD.
        assertEquals("CONNECT_STUNNEL 14440 alice alice-pass",
                extras(started(ProxyVPNService.class, "CONNECT"), "MODE_KEY", "REMOTE_PORT", "LOCAL_USERNAME", "LOCAL_PASSWORD"));
        String conf = cached("stunnel-5080.conf");
        // The config is passed as the assertion message, so a failure shows the whole file.
        // Besides the PSK identity, it must have a socks5 section on 5080 forwarding to the server
        // port and an https section on 8093.
        assertTrue(conf, conf.contains("PSKidentity = alice\n") && conf.contains("[socks5]\naccept = 127.0.0.1:5080\nconnect = 127.0.0.1:14440\n"
                + "[https]\naccept = 127.0.0.1:8093\n"));

        // The service and server are changed through the stored preferences, not through the
        // pickers. loadCurrentServer(true) is then called on the same Main before the second
        // click.
        PreferenceStore.putString(app, "CUSTOM_SERVICE", "Telescope");
        PreferenceStore.putString(app, "LAST_SERVER", "Netherlands 4");
        main.loadCurrentServer(true);
        connect(main);
        AppHost.await(ConnectedActivity.class);
        // Telescope goes through DigitalResistanceService and sends the server's shared login, not
        // the user's.
        assertEquals("CONNECT_STUNNEL 14443 telescope-shared telescope-shared-pass",
                extras(started(DigitalResistanceService.class, "CONNECT"), "MODE_KEY", "REMOTE_PORT", "LOCAL_USERNAME", "LOCAL_PASSWORD"));
        assertTrue(cached("stunnel-9090.conf").contains("PSKidentity = telescope-shared\n"));
        // The PSK file is one "identity:secret" line, the same format the stunnel server in the
        // next test reads.
        assertEquals("telescope-shared:telescope-shared-pass\n", cached("stunnel-9090.psk"));
        assertEquals("Netherlands 4", PreferenceStore.getString(app, "CONNECTED_SERVER", ""));
    }

    /**
     * Telegram's proxy on 9090 reaches the server: Shadowgram's through ss-server, Telescope's through a
     * PSK stunnel server, which hands it to a SOCKS5 server (ss-local, through the same ss-server).
     */
    @Test
    public void shadowgramAndTelescopeCarryTheProxyOn9090ToTheirServer() throws Exception {
        // An echo server on a free loopback port (port 0 lets the system pick one), with a backlog
        // of 5.
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread echoing = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket client = echo.accept()) {
                            // readNBytes(5) blocks until the five bytes of "ping\n" arrive, then
                            // sends them back unchanged.
                            client.getOutputStream().write(client.getInputStream().readNBytes(5));
                        }
                    }
                } catch (IOException closed) {
                }
            });
            // The loop ends when accept throws, which happens once the try-with-resources closes
            // the echo socket.
            echoing.start();
            // Plays the remote server. Its port, key and method must match what Shadowgram
            // connects to for Netherlands 3, otherwise no ping comes back through 9090.
            peer("ss-server", "-s", "127.0.0.1", "-p", "18392", "-k", "sg-nl3", "-m", "aes-256-cfb");
            ConnectedActivity screen = FreshProcess.connectedWith("Shadowgram", "Netherlands 3");
            assertTrue(AppHost.waitFor(() -> "ping".equals(throughSocks(9090, echo.getLocalPort())), 5000));
            screen.findViewById(R.id.btn_disconnect).performClick();
            MainActivity main = AppHost.await(MainActivity.class);
            // After the disconnect, nothing listens on 9090 any more, so the probe turns to null.
            assertTrue(AppHost.waitFor(() -> throughSocks(9090, echo.getLocalPort()) == null, 5000));

            File psk = new File(app.getFilesDir(), "server.psk");
            Files.writeString(psk.toPath(), "telescope-shared:telescope-shared-pass\n");
            File conf = new File(app.getFilesDir(), "server.conf");
            // A PSK stunnel server on 14443, the port Telescope connects to. It forwards to 19090.
            // "foreground = yes" keeps stunnel in the process that peer started, so
            // destroyForcibly can end it.
            Files.writeString(conf.toPath(), "foreground = yes\n[psk]\naccept = 127.0.0.1:14443\nconnect = 127.0.0.1:19090\n"
                    + "ciphers = PSK\nPSKsecrets = " + psk + "\n");
            // ss-local on 19090 is the SOCKS5 server behind stunnel. It reaches the echo server
            // through the same ss-server.
            peer("ss-local", "-s", "127.0.0.1", "-p", "18392", "-k", "sg-nl3", "-m", "aes-256-cfb", "-b", "127.0.0.1", "-l", "19090");
            peer("stunnel", conf.getPath());
            PreferenceStore.putString(app, "CUSTOM_SERVICE", "Telescope");
            PreferenceStore.putString(app, "LAST_SERVER", "Netherlands 4");
            main.loadCurrentServer(true);
            connect(main);
            AppHost.await(ConnectedActivity.class);
            // The same probe, now carried over stunnel, then ss-local, then ss-server to the echo
            // server.
            assertTrue(AppHost.waitFor(() -> "ping".equals(throughSocks(9090, echo.getLocalPort())), 5000));
        }
    }

    @Test
    public void openSpeedDownloadsTheProfileAndConnectsWithTheSharedPassword() {
        MainActivity main = mainWith("OpenSpeed", "Britain 1");
        connect(main);
        AppHost.await(ConnectedActivity.class);

        // LaunchVPN in the history shows that OpenVPN's launch path was taken.
        assertTrue(AppHost.history().contains(LaunchVPN.class));
        List<VpnProfile> profiles = List.copyOf(ProfileManager.getInstance(app).getProfiles());
        // Exactly one profile is stored after the download.
        assertEquals(1, profiles.size());
        VpnProfile profile = profiles.get(0);
        assertEquals("Acme Tunnel 127.0.0.1 11943 shared-secret-gb1", profile.name + " " + profile.serverName + " "
                + profile.serverPort + " " + profile.sharedPassword);
        // The downloaded profile carries a CA certificate.
        assertNotNull(profile.caCert);
    }

    @Test
    public void aProfileThatCannotBeDownloadedEndsInADialog() {
        MainActivity main = mainWith("OpenVPN", "Netherlands 1");
        // The server is taken down only after Main has opened, so only the profile download fails.
        AppHost.serverDown();
        connect(main);
        AppHost.awaitText(main.getString(R.string.unable_to_download_profile));
        // No VPN launch is attempted without a profile.
        assertFalse(AppHost.history().contains(LaunchVPN.class));
    }

    @Test
    public void ciscoStoresTheServersSharedLoginForOpenconnect() {
        MainActivity main = mainWith("Cisco", "Germany 2");
        connect(main);
        AppHost.await(ConnectedActivity.class);

        assertNotNull(started(app.openconnect.core.OpenVpnService.class, "app.openconnect.UUID"));
        // The shared login that openconnect reads is stored under the keys cu and cp.
        assertEquals("cisco-shared cisco-shared-pass",
                PreferenceStore.getString(app, "cu", "") + " " + PreferenceStore.getString(app, "cp", ""));
    }

    @Test
    public void openSpeedPlusStoresOneStrongSwanProfileAndConnectsIt() {
        MainActivity main = mainWith("OpenSpeed+", "France 4");
        connect(main);
        AppHost.await(ConnectedActivity.class);

        // The data source is opened to read the profiles and closed right after the read.
        VpnProfileDataSource profiles = new VpnProfileDataSource(app).open();
        List<org.strongswan.android.data.VpnProfile> stored = profiles.getAllVpnProfiles();
        profiles.close();
        assertEquals(1, stored.size());
        assertEquals("SpeedVPN 127.0.0.1 ikev2-shared ikev2-shared-pass", stored.get(0).getName() + " " + stored.get(0).getGateway()
                + " " + stored.get(0).getUsername() + " " + stored.get(0).getPassword());
    }

    @Test
    public void galaxyPlusWritesTheTrojanConfigWithTheServersCertificate() throws Exception {
        MainActivity main = mainWith("GalaxyPlus", "Netherlands 5");
        connect(main);
        AppHost.await(ConnectedActivity.class);

        JSONObject config = new JSONObject(Files.readString(new File(Globals.getTrojanConfigPath()).toPath()));
        assertEquals("127.0.0.1 14461 trojan-nl5", config.getString("remote_addr") + " " + config.getInt("remote_port") + " "
                + config.getJSONArray("password").getString(0));
        // Certificate checking is on and points at the CA file that the app writes next to the
        // config.
        assertTrue(config.getJSONObject("ssl").getBoolean("verify"));
        assertEquals(Globals.getCaCertPath(), config.getJSONObject("ssl").getString("cert"));
        // The written CA file must be a PEM certificate.
        assertTrue(Files.readString(new File(Globals.getCaCertPath()).toPath()).startsWith("-----BEGIN CERTIFICATE-----\nMIIBhzCC"));
    }
}
