/*
 * Benchmarks proxy server configurations in parallel and hands the reachable ones to a callback. A
 * public start method wraps a run in a new Thread. The run submits one task per JSON entry to a
 * ten-thread pool, and each task measures its server with a fresh ServerBenchmark and adds
 * reachable results to a shared synchronized list. After waiting up to eight seconds, the run
 * copies the list, sorts it by latency, logs it and passes it to the callback on the run's thread.
 * An exception in the run's own code is caught and logged, and if it comes before the callback,
 * the callback is skipped.
 */
package app.servers;

import app.core.ServerListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.Services.ProcessFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class BenchmarkRunner {

    /**
     * Servers that fail the probe are only logged, never added, so the callback sees reachable
     * servers only.
     */
    private static void benchmarkServer(JSONObject server_cfg,
                                        ServerBenchmark.ProxyType type,
                                        List<ServerResult> results) {
        ServerBenchmark benchmark = new ServerBenchmark();
        ServerResult result = benchmark.benchmark(server_cfg, type);
        Timber.tag("Benchmark")
                .v("Result for Servers[%s] = %s", result.getConfig().optString("ServerName", "Unknown"), result.isReachable());
        if (result.isReachable())
            results.add(result);
    }

    private static void runBenchmark(ServerBenchmark.ProxyType type,
                                     BenchmarkCallback callback) {
        try {
            long started = System.currentTimeMillis();
            // filled from several pool threads at once
            List<ServerResult> servers = Collections.synchronizedList(new ArrayList<>());
            // Ten workers cap how many local proxy processes and probes run at once; with 25
            // servers, ten start and fifteen wait in the queue.
            ExecutorService pool = Executors.newFixedThreadPool(10);
            // Only SS selects the Shadowsocks list; SSR reads the SpeedPlus list.
            JSONArray server_list =
                    type.equals(ServerBenchmark.ProxyType.SS) ?
                            ServerListUtil.getShadowsocksServers() :
                            ServerListUtil.getSpeedPlusServers();
            Timber.tag("Benchmark")
                    .v("Starting Benchmark , Total Servers : %d", server_list.length());
            for (int i = 0; i < server_list.length(); i++) {
                JSONObject server = server_list.getJSONObject(i);
                pool.submit(() -> benchmarkServer(server, type, servers));
            }
            // shutdown accepts no new tasks but lets queued ones run; without it awaitTermination
            // could only end by timing out.
            pool.shutdown();
            boolean exited;
            try {
                // False when tasks are still running after eight seconds; they keep running, and
                // results they add after the copy below are left out of this run.
                exited = pool.awaitTermination(8, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                exited = false;
            }
            Timber.tag("Benchmark")
                    .v("Benchmarking State : %s", exited);
            // The copy is a snapshot that no pool thread writes to, so sorting and logging need no
            // lock.
            List<ServerResult> finished = new ArrayList<>(servers);
            // ServerResult orders by latency, so latencies 300, 120 and 250 reach the callback as
            // 120, 250, 300.
            Collections.sort(finished);
            Timber.tag("Benchmark")
                    .v("Benchmarking Done in %d ms , Total : %d",
                            (System.currentTimeMillis() - started),
                            finished.size()
                    );
            ProcessFactory.deleteStaleFiles();
            for (ServerResult result : finished)
                Timber.tag("Benchmark")
                        .v( "Working Proxy Server %s With Latency : %d",
                                ServerListUtil.optValue(
                                        result.getConfig(),
                                        "ServerName",
                                        ""
                                ),
                                result.getLatency()
                        );
            // Runs on the benchmark thread, not the caller's.
            callback.onResults(finished);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * Same steps as benchmarkServer; the tasks of runBenchmarkArray call this one.
     */
    private static void benchmarkSingle(JSONObject server_cfg,
                                        ServerBenchmark.ProxyType type,
                                        List<ServerResult> results) {
        ServerBenchmark benchmark = new ServerBenchmark();
        ServerResult result = benchmark.benchmark(server_cfg, type);
        Timber.tag("Benchmark")
                .v("Result for Servers[%s] = %s", result.getConfig().optString("ServerName", "Unknown"), result.isReachable());
        if (result.isReachable())
            results.add(result);
    }

    /**
     * Same flow as runBenchmark, but the servers come from the given array instead of
     * ServerListUtil.
     */
    private static void runBenchmarkArray(JSONArray server_list , ServerBenchmark.ProxyType type, BenchmarkCallback callback) {
        try {
            long started = System.currentTimeMillis();
            // filled from several pool threads at once
            List<ServerResult> servers = Collections.synchronizedList(new ArrayList<>());
            ExecutorService pool = Executors.newFixedThreadPool(10);
            Timber.tag("Benchmark")
                    .v("Starting Benchmark , Total Servers : %d", server_list.length());
            for (int i = 0; i < server_list.length(); i++) {
                JSONObject server = server_list.getJSONObject(i);
                pool.submit(() -> benchmarkSingle(server, type, servers));
            }
            pool.shutdown();
            boolean exited;
            try {
                exited = pool.awaitTermination(8, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                exited = false;
            }
            Timber.tag("Benchmark")
                    .v("Benchmarking State : %s", exited);
            List<ServerResult> finished = new ArrayList<>(servers);
            Collections.sort(finished);
            Timber.tag("Benchmark")
                    .v("Benchmarking Done in %d ms , Total : %d",
                            (System.currentTimeMillis() - started),
                            finished.size()
                    );
            ProcessFactory.deleteStaleFiles();
            for (ServerResult result : finished)
                Timber.tag("Benchmark")
                        .v( "Working Proxy Server %s With Latency : %d",
                                ServerListUtil.optValue(
                                        result.getConfig(),
                                        "ServerName",
                                        ""
                                ),
                                result.getLatency()
                        );
            callback.onResults(finished);
        } catch (Exception e) {
            Timber.i(e);
        }
    }

    /**
     * The thread is returned unstarted; nothing runs until the caller calls start().
     */
    public static Thread startBenchmark(ServerBenchmark.ProxyType type,
                                        BenchmarkCallback callback) {
        return new Thread(() -> runBenchmark(type, callback));
    }

    /**
     * Takes serverList last, unlike runBenchmarkArray, which takes it first.
     */
    public static Thread startBenchmarkArray(ServerBenchmark.ProxyType type,
                                        BenchmarkCallback callback,
                                             JSONArray serverList) {
        return new Thread(() -> runBenchmarkArray(serverList, type, callback));
    }
}
