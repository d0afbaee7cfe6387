/*
 * Android VPN service driven by intents. A CONNECT intent starts helper processes through
 * ProcessFactory, establishes the TUN interface, starts tun2socks and passes it the TUN
 * descriptor; a DISCONNECT intent or the stop action tears everything down. Every started process
 * goes into runningProcess, so killProcesses can stop each one and then close the interface.
 * Status goes to a static callback list as (message, event name) pairs, and isConnected becomes
 * true only after the descriptor has been sent.
 */
package net.melvono.tunnelingbase.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import app.core.NotificationHelper;
import app.vpn.PerAppVpn;
import app.vpn2.VpnServiceProvider;

import in.speedvpn.my.R;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class ProxyVPNService extends VpnService implements VpnServiceProvider {

    private final String mTag = "VPNSERVICE";
    private final int mDnsPort;
    private final int mDnsTunnelPort;
    private final int mTun2SocksPort;
    private final int mStunnelPort;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Static, so registered callbacks are shared by every instance of the service and stay after
     * it stops; addCallback skips duplicates by equals.
     */
    private static final List<EventCallback> mCallbacks = new ArrayList<>();
    VpnThread vpnThread;
    private ParcelFileDescriptor mConnection = null;
    private final List<ManagedProcess> runningProcess;
    private boolean isConnected;

    /**
     * The fixed ports link the helpers together: SOCKS on 5080 for tun2socks, the DNS tunnel on
     * 7053, pdnsd on 8053 and stunnel's Https side on 8093.
     */
    public ProxyVPNService() {
        runningProcess = new ArrayList<>();
        isConnected = false;
        mDnsPort = 8053;
        mTun2SocksPort = 5080;
        mDnsTunnelPort = 7053;
        mStunnelPort = 8093;

    }

    /**
     * This intent has an action but no extras, so onStartCommand handles it in the stop-action
     * branch.
     */
    public static void StopVPN(Context c){
        Intent i = new Intent(c, ProxyVPNService.class);
        i.setAction("com.proxyvpnserivce.stopvpn");
        c.startService(i);
    }

    /**
     * The message goes in onEvent's first argument and the event name (such as EVENT_ERROR) in its
     * second, whatever the interface names them. Null entries are skipped.
     */
    private void notifyCallback(String Data,String Event) {
        for (EventCallback eventCallback : mCallbacks){
            if (eventCallback != null)
                eventCallback.onEvent(Data, Event);
        }
    }

    // Hands the TUN descriptor to tun2socks over its local socket, retrying a few times
    public static boolean sendFd(FileDescriptor[] fds, File path, int retries) {
        final LocalSocketAddress address = new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM);
        LocalSocket localSocket = new LocalSocket();

        // Each attempt sleeps 500 ms first, so 5 retries wait up to about 2.5 s in total while
        // tun2socks creates its socket. With 0 retries the method returns false straight away. A
        // failed attempt is swallowed, and the next one reuses the same LocalSocket.
        for (int i = 0; i < retries; i++) {
            try {
                // Wait before the attempt
                Thread.sleep(500);

                localSocket.connect(address);
                // The descriptors travel with the next write, so the single byte written here is
                // what carries them across.
                localSocket.setFileDescriptorsForSend(fds);
                localSocket.getOutputStream().write(0x2a);
                localSocket.close();

                return true;

            } catch (Exception ignored) {}
        }
        try {
            localSocket.close();
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * The first attempt applies the per-app exclusions; if it throws, a plain builder is tried.
     * The second attempt catches only IllegalStateException. establish() returns null when the VPN
     * is not prepared, and that case stops the helpers and reports EVENT_STOPPED here.
     */
    private void startVPN(){
        NotificationHelper.showConnectingNotification(this);
        try {
            mConnection = configureVPN(true).establish();
        }catch (Exception ex){
            try {
                mConnection = configureVPN(false).establish();
            }catch (IllegalStateException e)
            {
                notifyCallback(e.getMessage(),"EVENT_ERROR");
                mConnection = null;
            }
        }
        if(mConnection == null){
            killProcesses(false);
            notifyCallback("Null Connection","EVENT_STOPPED");
            return;
        }
        // The int fd goes to tun2socks as --tunfd, and the same descriptor is also sent over the
        // socket below.
        int fd = mConnection.getFd();
        final File sock = new File(getFilesDir().getPath(), "sock_file");

        // Any old socket file is removed so tun2socks can bind the path again; if delete() fails,
        // a shell rm is tried.
        if (sock.exists() && !sock.delete()) {
            com.github.shadowsocks.System.exec("rm -rf " + sock.getAbsolutePath());
        }
        // tun2socks must start first, because sendFd connects to the socket tun2socks creates.
        ManagedProcess t = ProcessFactory.startTun2Socks(this, mTun2SocksPort, fd, sock, mDnsPort);
        runningProcess.add(t);
        if(sendFd(Collections.singletonList(mConnection.getFileDescriptor()).toArray(new FileDescriptor[0]), sock, 5)) {
            isConnected = true;
            notifyCallback("TUN2SOCKS ESTABLISHED","EVENT_SUCCESS");
            ProxyServiceController.INSTANCE.onConnected();
            NotificationHelper.showConnectedNotification(this);


        } else{
            // The failure path stops every helper, including tun2socks, and closes the interface.
            isConnected = false;
            notifyCallback("Unable to send FD","EVENT_ERROR");
            killProcesses();
            stopSelf();
        }
    }

    /**
     * Kept in a field so killProcesses can terminate it.
     */
    private void startVPNThread(){
        vpnThread = new VpnThread(this);
        vpnThread.start();
    }
    void addCallback(EventCallback eventCallback)
    {
        if(!mCallbacks.contains(eventCallback))
            mCallbacks.add(eventCallback);
    }
    Builder configureVPN(boolean allowPerapp){
        Builder builder = new Builder();
        builder.setSession("SpeedVPN")
                .setMtu(1500)
                .addAddress("26.26.26.1", 24)
                .addDnsServer("4.2.2.4");

        // A failure to apply the exclusions is only reported as EVENT_LOG, and the builder is
        // still used.
        if (allowPerapp) {
            try {
                PerAppVpn.applyDisallowedApps(this, builder);
            } catch (Exception e) {
                notifyCallback(e.getMessage(), "EVENT_LOG");
            }
        }
        String[] bypasslist = getResources().getStringArray(R.array.gfw_route);

        try {
            builder.addRoute("0.0.0.0", 0);
        }catch (Exception e)
        {
            // Default route rejected: route only the listed networks instead
            builder.addRoute("8.8.0.0", 16);
            for (String b : bypasslist){
                String[] c = b.split("/");
                builder.addRoute(c[0],Integer.parseInt(c[1]));
            }
        }
        return builder;
    }

    /**
     * Stops the helpers in start order and clears the list. Errors from the VPN thread and from
     * closing the interface are caught. It then leaves the foreground, stops the service and
     * reports EVENT_STOPPED followed by EVENT_NOTCONNECTED.
     */
    public void killProcesses() {
        for (ManagedProcess t : runningProcess) {
            Timber.d("Killing Thread %s", t.getName());
            try {
                t.stop();
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        runningProcess.clear();
        try {
            vpnThread.terminate();
        }catch (Exception e){

        }
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mConnection = null;
        isConnected = false;
        stopForeground(true);
        stopSelf();
        notifyCallback("", "EVENT_STOPPED");
        notifyCallback("", "EVENT_NOTCONNECTED");
    }

    /**
     * Binds with the system's VpnService action go to the platform; any other bind gets
     * LocalBinder, which gives callers registerCallback.
     */
    public IBinder onBind(Intent intent) {
        return VpnService.SERVICE_INTERFACE.equals(intent != null ? intent.getAction() : null) ?
                super.onBind(intent)
                : mBinder;
    }

    /**
     * Called when the system takes the VPN away, for example when another VPN starts; everything
     * is torn down just as for a disconnect.
     */
    public void onRevoke() {
        super.onRevoke();
        killProcesses();
        isConnected = false;
    }

    /**
     * An intent with extras but no EVENT_KEY counts as DISCONNECT. For CONNECT, REMOTE_PORT must
     * be present and numeric, or requireNonNull or parseInt throws. START_STICKY can bring the
     * service back with a null intent, and that case matches neither branch.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getExtras() != null){
            Bundle configbundle = intent.getExtras();
            String eventtype = configbundle.getString("EVENT_KEY", "DISCONNECT");
            if(eventtype.equals("CONNECT")) {
                String modetype = configbundle.getString("MODE_KEY", "CONNECT_SHADOWSOCKS");
                String host = configbundle.getString("REMOTE_SERVER");
                int port = Integer.parseInt(Objects.requireNonNull(configbundle.getString("REMOTE_PORT")));
                if (modetype.equals("CONNECT_SHADOWSOCKS")) {
                    String encryption = configbundle.getString("REMOTE_ENCRYPTION");
                    String password = configbundle.getString("REMOTE_PASSWORD");
                    // Both shadowsocks modes start the same chain: a SOCKS proxy on the tun2socks
                    // port, a DNS tunnel on 7053, and pdnsd on 8053, and only then the VPN itself.
                    // An unknown MODE_KEY starts nothing.
                    startVPNThread();
                    // ss-local listens on mTun2SocksPort, the same port tun2socks uses as its
                    // SOCKS server.
                    ManagedProcess s = ProcessFactory.startShadowsocks(this, host, port, password, encryption, mTun2SocksPort);
                    ManagedProcess u = ProcessFactory.startShadowsocksTunnel(this, host, port, password, encryption, mDnsTunnelPort);
                    ManagedProcess p = ProcessFactory.startPdnsd(this, mDnsPort, mDnsTunnelPort);
                    notifyCallback("Starting","EVENT_STARTING");
                    runningProcess.add(s);
                    runningProcess.add(u);
                    runningProcess.add(p);
                    startVPN();
                }else if(modetype.equals("CONNECT_SPEEDPLUS")){
                    String encryption = configbundle.getString("REMOTE_ENCRYPTION");
                    String password = configbundle.getString("REMOTE_PASSWORD");
                    String obfs = configbundle.getString("REMOTE_OBFS");
                    String proto = configbundle.getString("REMOTE_PROTOCOL");
                    startVPNThread();
                    ManagedProcess s = ProcessFactory.startSsrLocal(this, host, port, password, encryption, proto, obfs, mTun2SocksPort, true);
                    ManagedProcess u = ProcessFactory.startSsrTunnel(this, host, port, password, encryption, proto, obfs, mDnsTunnelPort, true);
                    ManagedProcess p = ProcessFactory.startPdnsd(this, mDnsPort, mDnsTunnelPort);
                    runningProcess.add(s);
                    runningProcess.add(u);
                    runningProcess.add(p);
                    startVPN();
                }else if(modetype.equals("CONNECT_STUNNEL")){
                    String username = configbundle.getString("LOCAL_USERNAME");
                    String password = configbundle.getString("LOCAL_PASSWORD");
                    // stunnel serves the SOCKS proxy on the tun2socks port and the Https proxy on
                    // mStunnelPort. It carries TCP only, so no DNS tunnel or pdnsd is started, and
                    // it sends no descriptors to protect_path, so no VPN thread either.
                    ManagedProcess s = ProcessFactory.startStunnel(this, host, port, username, password, mTun2SocksPort, mStunnelPort);
                    notifyCallback("Starting","EVENT_STARTING");
                    runningProcess.add(s);
                    startVPN();
                }
            }else if (eventtype.equals("DISCONNECT")){
                notifyCallback("Stopping","EVENT_STOPPING");
                killProcesses();
            }
        }else if(intent != null && getActionString().equals(intent.getAction()))
        {
            // Reached by the StopVPN intent, which carries the action and no extras.
            ProxyServiceController.INSTANCE.onStopRequested();
            killProcesses();
        }
        return Service.START_STICKY;
    }


    /**
     * Returned from onBind so that in-process clients can reach the service directly.
     */
    public class LocalBinder extends Binder {
        public ProxyVPNService getService() {
            return ProxyVPNService.this;
        }
    }

    /**
     * Reports the current state to the new callback at once, so it does not have to wait for the
     * next event.
     */
    public synchronized void registerCallback(EventCallback callback) {
        addCallback(callback);
        if(isConnected)
            callback.onEvent("","EVENT_SUCCESS");
        else
            callback.onEvent("","EVENT_NOTCONNECTED");

    }

    public synchronized void unregisterCallback(EventCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * The same teardown as killProcesses(); false lets startVPN send its own EVENT_STOPPED message
     * instead of the two default events.
     */
    public void killProcesses(boolean notifyCallback) {
        for (ManagedProcess t : runningProcess) {
            Timber.d("Killing Thread %s", t.getName());
            try {
                t.stop();
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        runningProcess.clear();
        try {
            vpnThread.terminate();
        }catch (Exception e){

        }
        try {
            if (mConnection != null) {
                mConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mConnection = null;
        isConnected = false;
        stopForeground(true);
        stopSelf();
        if(notifyCallback) {
            notifyCallback("", "EVENT_STOPPED");
            notifyCallback("", "EVENT_NOTCONNECTED");
        }
    }

    /**
     * Must match the action set by StopVPN, which onStartCommand compares against.
     */
    @Override
    public String getActionString() {
        return "com.proxyvpnserivce.stopvpn";
    }

    @Override
    public VpnService getService() {
        return this;
    }

    public boolean isConnected()
    {
        return isConnected;
    }
}
