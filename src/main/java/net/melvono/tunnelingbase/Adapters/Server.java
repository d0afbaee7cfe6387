/*
 * Mutable server entry; latency stays -1 until set, which the list shows as N/A.
 */
package net.melvono.tunnelingbase.Adapters;

public class Server {
    public String name;
    public String address;
    public int latency = -1;
}
