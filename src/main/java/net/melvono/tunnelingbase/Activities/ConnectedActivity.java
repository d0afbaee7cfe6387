/*
 * Shows the screen used while a tunnel is up: elapsed time, server, service name, username and a
 * country flag, all read from PreferenceStore. On resume it binds to several VPN and proxy
 * services and registers a listener with each. Each listener checks the stored "CONNECTED_SERVICE"
 * name, and when its own backend reports a dropped connection it calls scheduleMainRedirect, which
 * returns to MainActivity once. onPause undoes the bindings and stops the timer. The disconnect
 * button stops every backend in turn, shows a spinner, and after 2000 ms dismisses it and
 * redirects.
 */
package net.melvono.tunnelingbase.Activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import app.core.GlideApp;
import app.core.PreferenceStore;
import app.core.ServerManager;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.ProfileManager;

import app.context.ContextWrapperHelper;

import in.speedvpn.my.R;

import io.github.trojan_gfw.igniter.LogHelper;
import io.github.trojan_gfw.igniter.ProxyService;
import io.github.trojan_gfw.igniter.connection.TrojanConnection;
import io.github.trojan_gfw.igniter.proxy.aidl.ITrojanService;
import io.github.trojan_gfw.igniter.tile.ProxyHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.EventCallback;
import net.melvono.tunnelingbase.Services.ProxyServiceController;
import net.melvono.tunnelingbase.Services.ProxyVPNService;
import net.melvono.tunnelingbase.Services.StatusListener;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import timber.log.Timber;

/**
 * Implements three callback interfaces so that ProxyVPNService, DigitalResistanceService and the
 * TrojanConnection can each report state changes to this screen.
 */
public class ConnectedActivity extends AppCompatActivity implements EventCallback, StatusListener, TrojanConnection.Callback {

    TextView connectionTimeView;
    TextView currentServerView;
    TextView currentServiceView;
    TextView usernameView;
    ImageView countryImageView;
    Button disconnectButton;
    ProgressDialog progressDialog;
    /**
     * Written under lock by the TrojanConnection callbacks and volatile so other threads see the
     * latest binder.
     */
    private volatile ITrojanService trojanService;

    protected ProxyVPNService proxyVpnService;
    protected DigitalResistanceService digitalResistanceService;
    protected IOpenVPNServiceInternal openVpnServiceBinder;
    /**
     * Created when the activity is constructed, so connectionTimer runs on the main thread and may
     * update views directly.
     */
    Handler handler = new Handler();
    private final Context context = this;

    /**
     * Bound in onResume and unbound in onPause; while bound, this activity receives
     * ProxyVPNService events through onEvent.
     */
    private ServiceConnection proxyConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            proxyVpnService = binder.getService();
            proxyVpnService.registerCallback(ConnectedActivity.this);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            proxyVpnService.unregisterCallback(ConnectedActivity.this);
            proxyVpnService = null;
        }
    };

    private final TrojanConnection trojanConnection = new TrojanConnection(false);
    private final Object lock = new Object();

    /**
     * On binding, this activity registers for status updates through onStatus. If the service is
     * already connected, it offers a dialog whose button opens a proxy link, so the offer
     * reappears on every resume.
     */
    private ServiceConnection digitalResistanceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            digitalResistanceService = binder.getService();
            digitalResistanceService.registerListener(ConnectedActivity.this);

            if (digitalResistanceService.isConnected()) {
                // In "MODE_MT" the link comes from the service; in any other mode a fixed local
                // SOCKS link is built instead.
                if (digitalResistanceService.mode.equals("MODE_MT")) {
                    //Show Telegram Proxy message
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setMessage(R.string.telegram_proxy_msg)
                            .setTitle(R.string.telegram_proxy_title)
                            .setPositiveButton(R.string.telegram_proxy_set, (dialogInterface, i) -> openProxyUrl(dialogInterface, i))
                            .create();
                    alertDialog.show();

                } else {
                    //Offer the local SOCKS proxy to Telegram
                    AlertDialog alertDialog = new AlertDialog.Builder(context)
                            .setMessage(R.string.telegram_proxy_msg)
                            .setTitle(R.string.telegram_proxy_title)
                            .setPositiveButton(R.string.telegram_proxy_set, (dialogInterface, i) -> openTelegramSocks(dialogInterface, i))
                            .create();
                    alertDialog.show();
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            digitalResistanceService.unregisterListener(ConnectedActivity.this);
            digitalResistanceService = null;
        }

        // If no installed app handles the URL, the ActivityNotFoundException is only printed and
        // the dialog simply closes.
        private void openProxyUrl(DialogInterface dialogInterface, int i) {
            String proxyUrl = digitalResistanceService.getProxyUrl();
            Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse(proxyUrl));
            try {
                startActivity(i2);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }

        private void openTelegramSocks(DialogInterface dialogInterface, int i) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://socks?server=127.0.0.1&port=9090"));
                startActivity(intent);
            } catch (Exception ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=9090"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Removes the strongSwan listener before leaving, so a late stateChanged cannot schedule
     * another redirect. CLEAR_TOP with NEW_TASK drops this screen from the back stack, and
     * finish() closes it in any case.
     */
    private void goToMainActivity() {
        try {

            if (vpnStateService != null && vpnStateConnection != null) {
                vpnStateService.unregisterListener(vpnStateListener);
            }
        } catch (Exception ignored) {
        }

        Intent main = new Intent(ConnectedActivity.this, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        finish();
    }

    /**
     * Set on the first redirect and never cleared; the activity finishes right after, so one
     * redirect per instance is enough.
     */
    private volatile boolean redirecting = false;

    /**
     * Several listeners can report the same disconnect, for example the timer-driven finish and a
     * service callback. Only the first call posts goToMainActivity, and later calls do nothing.
     */
    private void scheduleMainRedirect() {
        if(!redirecting){
            runOnUiThread(this::goToMainActivity);
            redirecting = true;
        }
    }

    /**
     * Used when ServerManager's static login data is missing, which forces the app back through
     * its start flow.
     */
    private void goToSplashScreen() {
        Intent splashScreen = new Intent(ConnectedActivity.this, SplashScreen.class);
        splashScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashScreen);
        finish();
    }

    /**
     * Keeps a VpnStateService reference and its listener registration for the strongSwan-based
     * service ("openspeed+").
     */
    private final ServiceConnection vpnStateConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnStateService = ((VpnStateService.LocalBinder) service).getService();
            if (vpnStateService != null) {
                vpnStateService.registerListener(vpnStateListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnStateService = null;
        }
    };

    /**
     * Dismissal is skipped once the activity is finishing, and any dialog error is ignored. The
     * redirect is scheduled regardless.
     */
    private void dismissProgressAndRedirect(){
        try {
            if(!isFinishing()){
                progressDialog.dismiss();
            }
        }catch (Exception ignored){ }

        scheduleMainRedirect();
    }

    /**
     * Stops every backend, not just the connected one, each inside its own try. A service that is
     * unbound or null throws, and that throw is swallowed, so the remaining stop steps still run.
     */
    private void onDisconnectClicked(View view) {
        ProxyServiceController.instance.stopAll(this);

        try {
            // getConnectedServiceName defaults to "", so toLowerCase never sees null here.
            if (getConnectedServiceName().toLowerCase().equals("galaxyplus"))
                ProxyHelper.stopProxyService(this);
        } catch (Exception ee) {
        }

        try {
            // Unregistering before disconnect() keeps the strongSwan state change from redirecting
            // early. The redirect then comes from the delayed finish below.
            vpnStateService.unregisterListener(vpnStateListener);
        } catch (Exception e) {
        }

        try {
            vpnStateService.disconnect();
        } catch (Exception e) {

        }

        try {
            // Sends the DISCONNECT action to CharonVpnService as a started-service command, which
            // works even when no binding exists.
            Intent charonIntent = new Intent(ConnectedActivity.this, CharonVpnService.class);
            charonIntent.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
            startService(charonIntent);
        } catch (Exception e) {
        }


        try {
            DigitalResistanceService.sendDisconnect(ConnectedActivity.this);
        } catch (Exception e) {
        }

        try {
            // proxyVpnService is null unless bound; the resulting exception is caught.
            proxyVpnService.killProcesses();
            proxyVpnService.stopSelf();
        } catch (Exception ee) {
        }

        try {
            // vpnConnector is created in onResume, so it exists here only if that construction
            // succeeded.
            vpnConnector.stop();
            vpnConnector.service.stopVPN();
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            if (openVpnServiceBinder != null)
                openVpnServiceBinder.stopVPN(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Marks the stored OpenVPN profile as disconnected before stopping the service.
            ProfileManager.setConntectedVpnProfileDisconnected(context);
            Intent intent = new Intent(context, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new dialog is created on each click and replaces any earlier reference;
        // dismissProgressAndRedirect and onDestroy close it.
        progressDialog = new ProgressDialog(ConnectedActivity.this);
        progressDialog.setMessage(getString(R.string.disconnecting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        trojanConnection.disconnect(ConnectedActivity.this);

        // Waits 2000 ms, giving the stop requests time to take effect, then dismisses the spinner
        // and redirects.
        new Handler().postDelayed(this::runDelayedFinish, 2000);

    }

    /**
     * Acts only when the stored service is "openspeed+". Any strongSwan state other than CONNECTED
     * counts as a drop. The state and error state are logged on every change.
     */
    VpnStateService.VpnStateListener vpnStateListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            if(vpnStateService != null){
                String dbgMsg = String.format("%s:%s", vpnStateService.getState().toString(), vpnStateService.getErrorState().toString());
                Log.d("Strongswan", dbgMsg);

                if(getConnectedServiceName().toLowerCase().equals("openspeed+") && !vpnStateService.getState().equals(VpnStateService.State.CONNECTED))
                    scheduleMainRedirect();

            }
        }
    };

    /**
     * Called by DigitalResistanceService. "EVENT_NOTCONNECTED" redirects only for the four service
     * names checked below.
     */
    @Override
    public void onStatus(String summary, String state) {
        if ( (state.equals("EVENT_NOTCONNECTED")) && (getConnectedServiceName().toLowerCase().equals("telescope") || getConnectedServiceName().toLowerCase().equals("teleplus") || getConnectedServiceName().toLowerCase().equals("shadowgram") || (getConnectedServiceName().toLowerCase().equals("mtspeed"))) )
            scheduleMainRedirect();
    }

    /**
     * When the Trojan service binder dies, the connection is dropped and re-established with this
     * activity as the callback again.
     */
    @Override
    public void onBinderDied() {
        trojanConnection.disconnect(this);
        trojanConnection.connect(this, this);
    }

    /**
     * Sets fast-connect mode to -1 on every entry to this screen. If any of the three
     * ServerManager fields set at login is null, the views are never initialised and the user is
     * sent to SplashScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        PreferenceStore.setFastConnectMode(this, -1);

        if (ServerManager.accountServers == null || ServerManager.serverConfig == null || ServerManager.serverGroups == null) {
            goToSplashScreen();
        } else {
            connectionTimeView = findViewById(R.id.txtConnectionTime);
            currentServerView = findViewById(R.id.txtCurrentServer);
            currentServiceView = findViewById(R.id.txtCurrentService);
            usernameView = findViewById(R.id.txtUsername);
            countryImageView = findViewById(R.id.imgCountry);

            currentServerView.setText(PreferenceStore.getString(this, "CONNECTED_SERVER", ""));
            currentServiceView.setText(PreferenceStore.getString(this, "CONNECTED_SERVICE", ""));
            usernameView.setText(PreferenceStore.getString(this, "USERNAME", ""));

            disconnectButton = findViewById(R.id.btn_disconnect);
            String countryCode = PreferenceStore.getString(this, "COUNTRY_CODE", "");

            GlideApp
                    .with(this)
                    .load(Uri.parse("file:///android_asset/flags/" + countryCode.toLowerCase() + ".png"))
                    .into(countryImageView);

            disconnectButton.setOnClickListener(view -> onDisconnectClicked(view));

            // The Trojan connection and the first timer tick start here. onResume also posts
            // connectionTimer.
            trojanConnection.connect(this, this);
            handler.postDelayed(connectionTimer, 100);
        }
    }

    /**
     * Unbinds all four connections inside one try, then nulls the service references and closes
     * any open progress dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            unbindService(vpnStateConnection);
            unbindService(proxyConnection);
            unbindService(digitalResistanceConnection);
            unbindService(openVpnConnection);
        } catch (Exception e) {

        }

        vpnStateService = null;
        proxyVpnService = null;
        digitalResistanceService = null;
        trojanConnection.disconnect(this);

        if (progressDialog != null)
            progressDialog.dismiss();

        progressDialog = null;
        openVpnServiceBinder = null;
    }

    /**
     * Mirrors onResume. It unregisters callbacks before each unbind so that a paused screen
     * receives no state changes, and it stops the timer.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (proxyVpnService != null)
                proxyVpnService.unregisterCallback(this);
            unbindService(proxyConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (digitalResistanceService != null)
                digitalResistanceService.unregisterListener(this);
            unbindService(digitalResistanceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            VpnStatus.removeStateListener(openVpnStateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logs the Cisco-style service state before the connector is unbound.
        if (vpnConnector.service != null)
            Timber.d(String.valueOf(vpnConnector.service.getConnectionState()));

        vpnConnector.unbind();

        try {
            unbindService(openVpnConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (vpnStateService != null)
            vpnStateService.unregisterListener(vpnStateListener);
        try {
            unbindService(vpnStateConnection);
        } catch (Exception e) {
        }

        try {
            handler.removeCallbacks(connectionTimer);
        }catch (Exception ex){
        }
    }

    /**
     * Each service is bound separately inside its own try, so one failing binding does not prevent
     * the others.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(connectionTimer, 100);

        try {
            bindService(new Intent(this, ProxyVPNService.class), proxyConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
        try {
            bindService(new Intent(this, DigitalResistanceService.class), digitalResistanceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        try {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(intent, openVpnConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        try {
            // A fresh connector is built on each resume. Its onUpdate redirects only when the
            // stored service is "cisco" and the state is STATE_DISCONNECTED.
            vpnConnector = new VPNConnector(this, false) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    if (service.getConnectionState() == OpenVpnService.STATE_DISCONNECTED && getConnectedServiceName().toLowerCase().equals("cisco")) {
                        scheduleMainRedirect();
                    }
                }
            };
        } catch (Exception e) {
        }

        try {
            bindService(new Intent(this, VpnStateService.class), vpnStateConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }

        try {
            VpnStatus.addStateListener(openVpnStateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Also checks the last recorded OpenVPN level right away, so a tunnel that dropped while
        // the screen was paused still triggers a redirect.
        if ((VpnStatus.lastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) && (getConnectedServiceName().toLowerCase().equals("openvpn") || getConnectedServiceName().toLowerCase().equals("openspeed"))) {
            scheduleMainRedirect();
        }
    }

    /**
     * Stores the binder and then checks the state immediately. For "galaxyplus", any state other
     * than STARTED redirects; a remote call failure is only printed.
     */
    @Override
    public void onServiceConnected(ITrojanService service) {
        synchronized (lock) {
            trojanService = service;
        }

        try {
            if (service.getState() != ProxyService.STARTED && getConnectedServiceName().toLowerCase().equals("galaxyplus"))
                scheduleMainRedirect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected() {
        synchronized (lock) {
            trojanService = null;
        }
    }

    /**
     * Called for each Trojan state change. The state is logged for every service, but the redirect
     * rule applies only to "galaxyplus".
     */
    @Override
    public void onStateChanged(int state, String msg) {
        LogHelper.i("TROJAN", "onStateChanged# state: " + state + " msg: " + msg);
        if (state != ProxyService.STARTED && getConnectedServiceName().toLowerCase().equals("galaxyplus"))
            scheduleMainRedirect();
    }

    /**
     * Called by ProxyVPNService through EventCallback; the not-connected event redirects for the
     * three names listed.
     */
    @Override
    public void onEvent(String summary, String state) {
        if ( (state.equals("EVENT_NOTCONNECTED")) && (
                getConnectedServiceName().toLowerCase().equals("shadowsocks") ||
                        getConnectedServiceName().toLowerCase().equals("speedplus") ||
                        getConnectedServiceName().toLowerCase().equals("stunnel")
        ))
            scheduleMainRedirect();

    }

    /**
     * Every redirect rule compares against this value lower-cased, so the stored name's case does
     * not matter.
     */
    private String getConnectedServiceName() {
        // Returns "" when no service name is stored.
        return PreferenceStore.getString(this, "CONNECTED_SERVICE", "");
    }

    //Connection Timer
    Runnable connectionTimer = new Runnable() {
        @Override
        public void run() {
            // The current time is formatted and then parsed back, so a missing start time yields a
            // start truncated to whole seconds and a display of 00:00:00.
            String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
            // "CONNECTION_TIME" holds the start in the same yyyy-MM-dd HH:mm:ss pattern; "0" means
            // none is stored. If parsing fails, earlierDate keeps the current time from its
            // declaration.
            String prevConnectionTime = PreferenceStore.getString(getBaseContext(), "CONNECTION_TIME", "0");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            Date earlierDate = new Date();
            try {
                if (prevConnectionTime.equals("0"))
                    earlierDate = simpleDateFormat.parse(currentDate);
                else
                    earlierDate = simpleDateFormat.parse(prevConnectionTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date laterDate = new Date();

            long diff = laterDate.getTime() - earlierDate.getTime();

            // Whole hours are shown without wrapping, followed by the remaining minutes and
            // seconds. For example, diff = 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720
            // = 5 s, or "01:02:05"; 90,000,000 ms shows as "25:00:00".
            String timeString = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(diff),
                    TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                    TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));

            connectionTimeView.setText(timeString);

            // Reposts itself every 100 ms until onPause removes it from handler.
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Registered with VpnStatus in onResume and removed in onPause. LEVEL_NOTCONNECTED redirects
     * only for "openvpn" or "openspeed".
     */
    VpnStatus.StateListener openVpnStateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String status, String message, int localizedResId, ConnectionStatus level) {
            if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (getConnectedServiceName().toLowerCase().equals("openvpn") || getConnectedServiceName().toLowerCase().equals("openspeed")) {
                    scheduleMainRedirect();
                }
            }
        }

        @Override
        public void setConnectedVPN(String uuid) {
        }
    };

    /**
     * Set and cleared by vpnStateConnection; it may be null at any time, so users check for null
     * or catch the exception.
     */
    private VpnStateService vpnStateService;
    private VPNConnector vpnConnector;

    /**
     * Casts the binder to the OpenVPN internal interface, which onDisconnectClicked uses to call
     * stopVPN(false).
     */
    private final ServiceConnection openVpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            openVpnServiceBinder = (IOpenVPNServiceInternal) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnServiceBinder = null;
        }
    };

    /**
     * TrojanConnection test results are not used on this screen.
     */
    @Override
    public void onTestResult(String testUrl, boolean connected, long delay, String error) {

    }

    /**
     * Every context this activity uses, including for strings and layouts, passes through
     * ContextWrapperHelper.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Run by a Handler created on the main thread; runOnUiThread then calls
     * dismissProgressAndRedirect directly.
     */
    private void runDelayedFinish() {
        runOnUiThread(this::dismissProgressAndRedirect);
    }
}
