/*
 * Holds one server's config, reachability and latency, and orders results by ascending latency for
 * sorting.
 */
package app.servers;

import org.json.JSONObject;

public class ServerResult
        implements Comparable<ServerResult> {
    private JSONObject config = null;
    private boolean reachable = false;
    /**
     * Stays -1 until a probe completes, and results whose probe failed keep it.
     */
    private long latency = -1;

    /**
     * Compares the latencies directly instead of subtracting them, so large long values cannot
     * overflow the int result.
     */
    @Override
    public int compareTo(ServerResult o) {
        if (this.getLatency() > o.getLatency())
            return 1;
        else if (this.getLatency() < o.getLatency())
            return -1;
        else
            return 0;
    }

    public long getLatency() {
        return latency;
    }

    public JSONObject getConfig() {
        return config;
    }

    public boolean isReachable() {
        return reachable;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }
}
