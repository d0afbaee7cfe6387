/*
 * Measures one proxy server by starting a local Shadowsocks or ShadowsocksR client process on a
 * free local port, then sending one HTTP probe through that port as a SOCKS proxy. benchmark
 * stores the config in the instance's ServerResult, picks the port, starts the process and waits
 * up to about a second for it to report a pid. It then calls testProxy and stops the process.
 * testProxy writes reachability and latency into the same result object that benchmark returns,
 * and the runner creates one instance per server.
 */
package app.servers;

import net.melvono.tunnelingbase.Models.Shadowsocks;
import net.melvono.tunnelingbase.Models.ShadowsocksR;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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

    ServerResult result;

    public ServerBenchmark() {
        this.result = new ServerResult();
    }

    // binds to port 0 so the system picks a free local port
    private synchronized int findFreePort() {
        try {
            ServerSocket socket = new ServerSocket(0);
            Timber.d("Got Free Port : %d" , socket.getLocalPort());
            int port = socket.getLocalPort();
            socket.close();
            return port;
        } catch (Exception e) {
            Timber.d(e);
            return -1;
        }
    }

    public enum ProxyType {
        SSR, SS
    }

    /**
     * Routes the request through the local SOCKS port with one-second limits on call, connect,
     * read and write, so a dead proxy costs about one second.
     */
    private synchronized ServerResult testProxy(int proxyPort) {
        try {
            long startTs = System.currentTimeMillis();

            Proxy tunnel = new Proxy(Proxy.Type.SOCKS,
                    new InetSocketAddress("127.0.0.1", proxyPort)
            );
            // the proxy counts as reachable when the probe request answers 204
            Response probe = new OkHttpClient.Builder().proxy(tunnel).callTimeout(1L, TimeUnit.SECONDS).connectTimeout(1L, TimeUnit.SECONDS).readTimeout(1L, TimeUnit.SECONDS).writeTimeout(1L, TimeUnit.SECONDS).build()
                    .newCall(new Request.Builder().url("http://google.com/generate_204").build()).execute();
            // Any other status marks the server unreachable, though its latency is still recorded.
            if (probe.code() == 204) {
                result.setReachable(true);
            } else {
                result.setReachable(false);
            }
            probe.close();
            // Latency covers building the client and the whole request, in milliseconds.
            long took_ts = (System.currentTimeMillis() - startTs);
            result.setLatency(took_ts);
            return result;
        } catch (Exception e) {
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
                Shadowsocks s_config = Shadowsocks.ParseObject(config);
                process = ProcessFactory.startShadowsocks(
                        Application.getInstance(),
                        s_config.getAddress(),
                        s_config.getPort(),
                        s_config.getPassword(),
                        s_config.getEncryption(),
                        tunnelPort
                );
                break;
            case SSR:
                ShadowsocksR sr_config = ShadowsocksR.ParseObject(config);
                process = ProcessFactory.startSsrLocal(
                        Application.getInstance(),
                        sr_config.getAddress(),
                        sr_config.getPort(),
                        sr_config.getPassword(),
                        sr_config.getEncryption(),
                        sr_config.getProtocol(),
                        sr_config.getObfs(),
                        tunnelPort,
                        true
                );
                break;

        }
        // wait up to about one second for the local proxy process to come up
        int timeout = 0;
        // A negative pid is read as not started yet; polls every 100 ms, ten times at most.
        while (process.getPid() < 0 && timeout < 10) {
            try {
                Thread.sleep(100);
                timeout++;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The probe still runs after a timeout; only this log line marks it.
        if (timeout >= 10) {
            Timber.e("Timeout Reached! %s", process.getName());
        }
        ServerResult result = testProxy(tunnelPort);
        // Stopped after the probe so each measurement ends its own process.
        process.stop();
        return result;
    }
}
