/*
 * Mutable server record; a pingLatency below zero is shown as N/A.
 */
package app.servers2;

public class ServerInfo {
    public String name;
    public String address;
    public int pingLatency = -1;
}
