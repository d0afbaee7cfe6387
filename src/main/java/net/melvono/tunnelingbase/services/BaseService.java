/*
 * Base class for the app's VPN services. It declares string keys for connection settings, a
 * volatile state and service name, and abstract start and stop hooks that subclasses implement for
 * a specific tunnel. State changes reach the rest of the app as VPNMessage events posted on the
 * default EventBus.
 */
package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.net.VpnService;

import net.melvono.tunnelingbase.ProxyConfig;
import net.melvono.tunnelingbase.events.VPNMessage;
import net.melvono.tunnelingbase.tools.Constants;

import org.greenrobot.eventbus.EventBus;

abstract public class BaseService extends VpnService {
    /**
     * Indicates Remote Server
     */
    public static String RemoteServer = "__REMOTE_SERVER__";

    /**
     * Indicates Remote Port
     */
    public static String RemotePort = "__REMOTE_PORT__";

    /**
     * Indicates Unique user Password
     */
    public static String Password = "__PASSWORD__";

    /**
     * Indicates Encryption method
     */
    public static String Encryption = "__ENCRYPTION__";

    /**
     * Indicates Unique Profile Name
     */
    public static String ProfileName = "__PROFILE_NAME__";

    /**
     * Indicates Unique Proxy Name
     */
    public static String ProxyName = "__PROXY_NAME__";

    /**
     * Indicates Unique Username
     */
    public static String Username = "__USERNAME__";

    /**
     * Indicates Tunneling Protocol
     */
    public static String ServiceName_2 = "__SERVICE_NAME__";

    /**
     * Indicates current State.
     */
    private volatile Constants.State state = Constants.State.INIT;

    /**
     * Starts as NONE. Because it is volatile, a value written on one thread is seen by readers on
     * other threads.
     */
    public volatile Constants.ServiceName serviceName = Constants.ServiceName.NONE;

    /**
     * Subclasses receive the full proxy settings here and handle starting the tunnel themselves.
     */
    public abstract void startRunner(ProxyConfig config);
    public abstract void stopRunner();
    public abstract Context getContext();
    public abstract void stopBackgroundService();

    /**
     * Only posts the event for any registered EventBus subscriber; the private state field above
     * is left unchanged.
     */
    public void changeState(VPNMessage.MessageType state) {
        EventBus.getDefault().post(new VPNMessage(state));
    }
}
