/*
 * Receives the reachable servers, fastest first, when a benchmark run finishes.
 */
package app.servers;

import java.util.List;

public interface BenchmarkCallback {
    void onResults(List<ServerResult> results);
}
