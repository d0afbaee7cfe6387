package app.servers;

import config.ShadowsocksConfig;
import config.ShadowsocksRConfig;

import da.a0_2;
import da.c0_2;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.Application;
import net.melvono.tunnelingbase.Services.ManagedProcess;
import net.melvono.tunnelingbase.Services.ProcessFactory;

import org.json.JSONObject;

import timber.log.Timber;

public class ServerBenchmark {

    /**
     * Each instance holds one result that testProxy fills and returns, so reusing an instance
     * overwrites the previous result.
     */
    ServerResult result;

    public ServerBenchmark() {
        this.result = new ServerResult();
    }

    // binds to port 0 so the system picks a free local port
    private synchronized int findFreePort() {
        try {
            ServerSocket socket = new ServerSocket(0);
            Timber.a("Got Free Port : %d" , socket.getLocalPort());
            int port = socket.getLocalPort();
            socket.close();
            return port;
        } catch (Exception e) {
            Timber.b(e);
            // -1 means no socket could be opened.
            return -1;
        }
    }

    public enum ProxyType {
        SSR, SS
    }

    private synchronized ServerResult testProxy(int proxyPort) {
        try {
            long startTs = System.currentTimeMillis();

            // The probe goes through the local SOCKS listener that the started process opens on
            // proxyPort.
            Proxy tunnel = new Proxy(Proxy.Type.SOCKS,
                    new InetSocketAddress("127.0.0.1", proxyPort)
            );
            // the proxy counts as reachable when the probe request answers 204
            if (new a0_2.a_2().L(tunnel).e(1L, TimeUnit.SECONDS).f(1L, TimeUnit.SECONDS).M(1L, TimeUnit.SECONDS).N(1L, TimeUnit.SECONDS).c()
                    .b(new c0_2.a_2().j("http://google.com/generate_204").b()).k().k() == 204) {
                result.setReachable(true);
            } else {
                result.setReachable(false);
            }
            // Latency spans the whole probe, including connection setup, and is recorded even when
            // the answer is not 204.
            long took_ts = (System.currentTimeMillis() - startTs);
            result.setLatency(took_ts);
            return result;
        } catch (Exception e) {
            // On failure latency is not updated, so a fresh instance keeps -1.
            Timber.i(e);
            result.setReachable(false);
            return result;
        }
    }

    public ServerResult benchmark(JSONObject config, ProxyType type) {
        result.setConfig(config);

        int tunnelPort = findFreePort();
        ManagedProcess process = null;
        switch (type) {
            case SS:
                ShadowsocksConfig s_config = ShadowsocksConfig.fromJson(config);
                process = ProcessFactory.startShadowsocks(
                        Application.getInstance(),
                        s_config.getHost(),
                        s_config.getPort(),
                        s_config.getPassword(),
                        s_config.getMethod(),
                        tunnelPort
                );
                break;
            case SSR:
                ShadowsocksRConfig sr_config = ShadowsocksRConfig.fromJson(config);
                process = ProcessFactory.startSsrLocal(
                        Application.getInstance(),
                        sr_config.getHost(),
                        sr_config.getPort(),
                        sr_config.getPassword(),
                        sr_config.getMethod(),
                        sr_config.getProtocol(),
                        sr_config.getObfs(),
                        tunnelPort,
                        true
                );
                break;

        }
        // wait up to about one second for the local proxy process to come up
        int timeout = 0;
        // A negative uptime is read as not started yet; polls every 100 ms, ten times at most.
        while (process.getUptime() < 0 && timeout < 10) {
            try {
                Thread.sleep(100);
                timeout++;
            } catch (InterruptedException ignored) {}
        }
        // The probe still runs after a timeout.
        if (timeout >= 10) {
            Timber.c("Timeout Reached! %s", process.getName());
        }
        ServerResult result = testProxy(tunnelPort);
        // testProxy catches its own exceptions, so the process is always stopped once it returns.
        process.stop();
        return result;
    }
}
