/*
 * Runs one local proxy connection as a foreground service and reports progress to the registered
 * StatusListeners. onStartCommand reads a CONNECT or DISCONNECT event from the intent extras.
 * CONNECT picks a mode, starts a ProcessFactory engine or an MtProxyTunnel on the local SOCKS
 * port, shows the ongoing notification and marks the service connected. DISCONNECT, the
 * notification's Disconnect action and sendDisconnect all end in killTunnel. Activities bind
 * through LocalBinder to register listeners and to read the proxy URL or the connection state.
 */
package net.melvono.tunnelingbase.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import app.proxy.MtProxyTunnel;

import in.speedvpn.my.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.melvono.tunnelingbase.Activities.MainActivity;

import timber.log.Timber;

public class DigitalResistanceService extends Service {
    public String mode;
    ManagedProcess engine;
    MtProxyTunnel tunnel;
    private final IBinder binder=new LocalBinder();
    /**
     * Static, so registrations outlive any one service instance; contains() keeps the same
     * listener from being added twice.
     */
    private static final List<StatusListener> listeners=new ArrayList<>();
    String proxyUrl="";
    private int remotePort = 0;
    private String remoteServer = "";
    private String encryption = "";
    private String extraParamOne = "";
    private String extraParamTwo = "";
    private String password = "";
    private String protocol = "";
    private String protocolParam = "";
    private String obfs = "";
    private String obfsParam = "";
    private String channelId = "";
    /**
     * Fixed local ports: SOCKS on 9090 for every mode, and HTTPS on 9091, which only stunnel mode
     * reports.
     */
    private int socksPort = 9090;
    private int httpsPort = 9091;
    private int thirdPort = 9092;

    private boolean connected=false;

    /**
     * Sends DISCONNECT through startService, so it reaches the running instance in onStartCommand;
     * if none is running, one is created just to process the disconnect and then stops itself.
     */
    public static void sendDisconnect(Context c)
    {
        Intent i=new Intent(c, DigitalResistanceService.class);
        i.putExtra("EVENT_KEY","DISCONNECT");
        c.startService(i);
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = "in.speedvpn.my.DigitalResistanceService";
        String channelName = "Default Channel";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return NOTIFICATION_CHANNEL_ID;

    }
    private void notifyListeners(String id, String status) {
        Iterator<StatusListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            StatusListener l = iter.next();
            if (l != null) {
                l.onStatus(id, status);
            }
        }
    }
    private void showNotification(int type, String key) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; UPDATE_CURRENT
        // refreshes the extras of an existing matching intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent=new Intent(this, DigitalResistanceService.class);
        intent.putExtra("EVENT_KEY","DISCONNECT");
        PendingIntent pIntent=PendingIntent.getService(getApplicationContext(), 0, intent,PendingIntent.FLAG_IMMUTABLE| PendingIntent.FLAG_UPDATE_CURRENT);

        String notio;
        if (type == 0)
            proxyUrl = "https://t.me/socks?server=127.0.0.1&port=" + this.socksPort;
        else if (type == 1)
            proxyUrl = "https://t.me/proxy?server=127.0.0.1&port=" + this.socksPort + "&secret=" + key;
        if (type == 0) {
            notio ="Listening On Port "+ this.socksPort + " (Socks5)\n";
            if(mode.equals("CONNECT_STUNNEL"))
                notio+="Listening On Port "+ this.httpsPort+" (Https) \n";
        }
        else
            notio = "Service is Running";
        PendingIntent telegramIntent = PendingIntent.getActivity(this, 0,
                new Intent(Intent.ACTION_VIEW,Uri.parse(proxyUrl)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        {  startForeground(1048576,new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(notio)
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setWhen(System.currentTimeMillis())
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent)


                        .addAction(R.drawable.apply, "Set Proxy On Telegram", telegramIntent)
                        .addAction(R.drawable.ic_close_white_24dp, "Disconnect", pIntent)
                        .build());}
    }

    /**
     * Stops any earlier tunnel before starting one on localPort; success is reported as soon as
     * start() returns, with the port string such as "9090" as the status id.
     */
    private void startMtProxy(int localPort, String remoteServer, int remotePort, String key)
    {
        if(tunnel!=null) tunnel.stop();
        tunnel=new MtProxyTunnel(localPort,remoteServer,remotePort);
        tunnel.start();

        showNotification(1,key);
        connected=true;
        notifyListeners(String.valueOf(this.socksPort), "EVENT_SUCCESS");
    }

    void addListener(StatusListener listener)
    {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
    /**
     * Stops engine and tunnel and clears the tunnel reference; exceptions from either stop are
     * caught, so connected still becomes false and listeners still receive NOTCONNECTED followed
     * by STOPPED.
     */
    public void killTunnel()
    {
        Timber.v("Starting Killing Process");
        try {


            if (this.engine != null)
                this.engine.stop();

        try {
            if (this.tunnel != null)
                tunnel.stop();

        }catch (Exception e){}

        try {
            if (this.tunnel != null)
                tunnel.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            this.tunnel = null;
        }
        } catch (Exception e) {            Timber.d(e);
        }
        connected=false;
        stopSelf();
        stopForeground(true);
            notifyListeners("", "EVENT_NOTCONNECTED");
            notifyListeners("", "EVENT_STOPPED");

    }
    /**
     * Same teardown as killTunnel, except that an exception from engine.stop is not caught here
     * and the two listener events are sent only when shouldNotify is true.
     */
    public void stopTunnel(boolean shouldNotify) {

        if (this.engine != null)
            engine.stop();

        try {
        if (this.tunnel != null)
            tunnel.stop();
        }catch (Exception e){}
        try {
            if (this.tunnel != null)
                tunnel.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            this.tunnel=null;
        }



        connected=false;
        stopSelf();
        stopForeground(true);
        if(shouldNotify) {
            notifyListeners("", "EVENT_NOTCONNECTED");
            notifyListeners("", "EVENT_STOPPED");
        }


    }
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    public class LocalBinder extends Binder {
        public DigitalResistanceService getService() {
            return DigitalResistanceService.this;
        }
    }

    /**
     * A new listener is told the current state at once, so a freshly bound screen does not wait
     * for the next event.
     */
    synchronized public void registerListener(StatusListener l) {
        addListener(l);
        if (this.connected) {
            l.onStatus("", "EVENT_SUCCESS");
        } else {
            l.onStatus("", "EVENT_NOTCONNECTED");
        }
    }

    synchronized public void unregisterListener(StatusListener l) {
        listeners.remove(l);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no extras, such as the null intent of a sticky restart, changes nothing;
        // a missing EVENT_KEY counts as DISCONNECT.
        if (intent != null && intent.getExtras() != null) {
           Bundle args = intent.getExtras();
            String event = args.getString("EVENT_KEY", "DISCONNECT");
            if (event.equals("CONNECT")) {
                this.mode = args.getString("MODE_KEY", "CONNECT_SHADOWSOCKS");
                this.remoteServer = args.getString("REMOTE_SERVER");
                // REMOTE_PORT arrives as a string; a missing value throws NullPointerException and
                // a non-numeric one NumberFormatException, both before the old engine is stopped.
                this.remotePort = Integer.parseInt(Objects.requireNonNull(args.getString("REMOTE_PORT")));
                // A new connect replaces the engine of the last one.
                if (this.engine != null)
                    this.engine.stop();
                // Each engine mode sends STARTING, launches its process on socksPort, shows the
                // notification, then sets connected and sends SUCCESS as soon as ProcessFactory
                // returns.
                if (this.mode.equals("CONNECT_SHADOWSOCKS")) {
                    notifyListeners("Starting", "EVENT_STARTING");
                    this.encryption = args.getString("REMOTE_ENCRYPTION");
                    this.password = args.getString("REMOTE_PASSWORD");
                    this.engine = ProcessFactory.startShadowsocks(this, this.remoteServer, this.remotePort, this.password, this.encryption, this.socksPort);
                    showNotification(0, null);
                    this.connected = true;
                    notifyListeners("Connected", "EVENT_SUCCESS");
                }
                else if(this.mode.equals("CONNECT_SPEEDPLUS"))
                {
                    notifyListeners("Starting", "EVENT_STARTING");
                    this.encryption = args.getString("REMOTE_ENCRYPTION");
                    this.password = args.getString("REMOTE_PASSWORD");
                    this.obfs = args.getString("REMOTE_OBFS");
                    this.obfsParam=args.getString("REMOTE_OBFS_PARAM");
                    this.protocol = args.getString("REMOTE_PROTOCOL");
                    this.protocolParam = args.getString("REMOTE_PROTOCOL_PARAM");
                    this.engine = ProcessFactory.startSsrLocal(this, this.remoteServer, this.remotePort, this.password, this.encryption, this.protocol,this.obfs, this.socksPort, false);
                    showNotification(0, null);
                    this.connected = true;
                    notifyListeners("Connected", "EVENT_SUCCESS");

                }
                else if(this.mode.equals("CONNECT_STUNNEL"))
                {
                    notifyListeners("Starting", "EVENT_STARTING");
                    String username = args.getString("LOCAL_USERNAME");
                    this.password = args.getString("LOCAL_PASSWORD");
                    // Stunnel mode also listens on httpsPort, which the notification lists as a
                    // second line.
                    this.engine = ProcessFactory.startStunnel(this, this.remoteServer, this.remotePort, username, this.password, this.socksPort, this.httpsPort);
                    showNotification(0, null);
                    this.connected = true;
                    notifyListeners("Connected", "EVENT_SUCCESS");
                }
                else if (this.mode.equals("MODE_MT")) {
                    // For MTProto the secret arrives in the encryption extra
                    String key = this.encryption = args.getString("REMOTE_ENCRYPTION");
                    // Any engine from an earlier connect was stopped above, and startMtProxy
                    // replaces any earlier tunnel before starting its own.
                    startMtProxy(this.socksPort, remoteServer, remotePort, key);
                }

            }
            else if (event.equals("DISCONNECT")) {
                    // Listeners receive STOPPING first, then NOTCONNECTED and STOPPED from
                    // killTunnel.
                    notifyListeners("Stopping", "EVENT_STOPPING");
                    killTunnel();
            }
        }

        return START_STICKY;
    }

    public String getProxyUrl()
    {
        return proxyUrl;
    }
    public boolean isConnected() {
        return this.connected;
    }

}
