/*
 * Holds one server's test outcome: its JSON object, whether it worked, and its latency in
 * milliseconds, which stays -1 until a request completes. Results order by ascending latency, so
 * sorting puts the fastest server first.
 */
package net.melvono.tunnelingbase.Tester;

import org.json.JSONObject;

public class ProxyTesterResult implements Comparable<ProxyTesterResult>
{
    private JSONObject mServer = null;
    private boolean mWorking = false;
    private long mLatency = -1;

    public ProxyTesterResult()
    {
    }


    public JSONObject getServer()
    {
        return mServer;
    }

    public void setServer(JSONObject mServer)
    {
        this.mServer = mServer;
    }

    public boolean isWorking()
    {
        return mWorking;
    }

    public void setWorking(boolean mWorking)
    {
        this.mWorking = mWorking;
    }

    public long getLatency()
    {
        return mLatency;
    }

    public void setLatency(long mLatency)
    {
        this.mLatency = mLatency;
    }

    @Override
    public int compareTo(ProxyTesterResult testRecord)
    {
        // For example, 120 ms against 300 ms gives -1; equal latencies give 0.
        if (this.getLatency() > testRecord.getLatency())
            return 1;
        else if (this.getLatency() < testRecord.getLatency())
            return -1;
        else return 0;
    }
}
