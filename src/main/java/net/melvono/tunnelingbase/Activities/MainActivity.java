/*
 * Main screen of a multi-protocol VPN client: it shows the account and the chosen server and
 * service, and starts a connection for whichever service name is stored. A connect tap asks for
 * VPN permission, then `onActivityResult` calls `startConnection` (or `connectFromLastConfig` for
 * a widget fast-connect), which switches on the lowercased service name to a `connectX` method
 * that starts or configures a tunnel service. Each tunnel reports success through its own path:
 * the OpenVPN state listener, the Trojan callbacks, the strongSwan state listener, the
 * `VPNConnector` update, or the `onStatus`/`onEvent` callbacks of the two bound proxy services.
 * All of these funnel into `connectOnUi`, which opens the connected screen once. Shared state
 * lives in the static `ServerManager` fields and in `PreferenceStore` keys such as `LAST_SERVICE`
 * and `CONNECTED_SERVICE`. Services are bound in `onResume` and unbound in `onPause`.
 */
package net.melvono.tunnelingbase.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.vpn.VpnApiClient;

import app.openconnect.VpnProfile;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.core.DialogUtil;
import app.core.PreferenceStore;
import app.core.SentryReporter;
import app.core.ServerManager;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import in.speedvpn.my.R;

import io.github.trojan_gfw.igniter.Globals;
import io.github.trojan_gfw.igniter.LogHelper;
import io.github.trojan_gfw.igniter.ProxyService;
import io.github.trojan_gfw.igniter.TrojanHelper;
import io.github.trojan_gfw.igniter.connection.TrojanConnection;
import io.github.trojan_gfw.igniter.proxy.aidl.ITrojanService;
import io.github.trojan_gfw.igniter.tile.ProxyHelper;
import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.melvono.tunnelingbase.Services.DigitalResistanceService;
import net.melvono.tunnelingbase.Services.EventCallback;
import net.melvono.tunnelingbase.Services.ProfileLauncher;
import net.melvono.tunnelingbase.Services.ProxyServiceController;
import net.melvono.tunnelingbase.Services.ProxyVPNService;
import net.melvono.tunnelingbase.Services.StatusListener;
import net.melvono.tunnelingbase.Services.VpnProfileHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;


import app.servers.BenchmarkRunner;
import app.servers.ServerBenchmark;
import app.servers.ServerResult;

import app.context.ContextWrapperHelper;

/**
 * The activity is its own navigation listener, its own `EventCallback` for the proxy service and
 * `StatusListener` for the resistance service, and its own Trojan connection callback. That is why
 * the bind callbacks register `MainActivity.this` directly.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, EventCallback, StatusListener, TrojanConnection.Callback {

    /**
     * Created in onCreate; `getConnectedService`, `getLastService` and `saveLastService` log an
     * event through it on every call.
     */
    private FirebaseAnalytics analytics;
    private Button connectButton;
    private TextView expireDateView, usernameView;
    private ImageView refreshView;

    /**
     * Built and configured in onCreate and dismissed in onDestroy; it is separate from
     * `connectingDialog`, which tracks connection attempts.
     */
    private ProgressDialog progressDialog;
    /**
     * Created lazily by `showProgress` and reused for every later attempt; `hideProgress`
     * dismisses it.
     */
    private ProgressDialog connectingDialog;

    /**
     * The three request codes let `onActivityResult` tell the VPN permission result apart from the
     * server and service picker results.
     */
    private final int vpnRequestCode = 1024;
    private final int serverRequestCode = 1280;
    private final int serviceRequestCode = 1536;

    /**
     * Not final because onDestroy nulls it after unbinding; the same holds for `proxyConnection`
     * and `digitalResistanceConnection`.
     */
    private ServiceConnection openVpnConnection;
    private ServiceConnection proxyConnection;
    private ServiceConnection digitalResistanceConnection;
    /**
     * Watches strongSwan state while an `openspeed+` connection is pending; registered when the
     * state service binds and removed on connect or in onPause.
     */
    VpnStateService.VpnStateListener vpnStateListener;
    /**
     * Final, so the constructor must assign it; onPause and onDestroy pass it to `unbindService`.
     */
    private final ServiceConnection vpnStateConnection;
    /**
     * Set to true at the end of onResume and to false at the start of onPause.
     */
    Boolean resumed = false;
    /**
     * Recreated on every onResume as an anonymous subclass whose `onUpdate` watches the Cisco
     * service; onPause unbinds it and onDestroy nulls it.
     */
    private VPNConnector vpnConnector;
    /**
     * Non-null only while the OpenVPN service is bound; `disconnectAll` uses it to stop that
     * tunnel and `reconnectIfReady` waits for it.
     */
    private IOpenVPNServiceInternal openVpnBinder;
    private ProxyVPNService proxyVpnService;
    private DigitalResistanceService digitalResistanceService;
    private VpnStateService vpnStateService;
    /**
     * Holds the widget's saved server JSON during a fast-connect. When non-null,
     * `onActivityResult` routes to `connectFromLastConfig` instead of `startConnection`.
     * `disconnectAll` and `goToConnected` set it back to null.
     */
    private JSONObject lastConfig = null;

    /**
     * Added to `VpnStatus` in onResume and removed in onPause, so OpenVPN state changes only reach
     * the activity while it is in the foreground.
     */
    VpnStatus.StateListener openVpnListener = new VpnStatus.StateListener() {
        @Override
        public void setConnectedVPN(String uuid) { }

        @Override
        public void updateState(final String state
                , String logmessage, int localizedResId, final ConnectionStatus level){
            // Only the two service names that go through `connectOpenVpn` react to
            // `LEVEL_CONNECTED`, so an OpenVPN state change never redirects while another service
            // is selected. Each `getConnectedService` call here also logs an analytics event.
            if(level == ConnectionStatus.LEVEL_CONNECTED && (getConnectedService().toLowerCase().equals("openvpn")
                    || getConnectedService().toLowerCase().equals("openspeed"))
            ) connectOnUi();
            timber.log.Timber.d(level.name());
        }
    };

    /**
     * Volatile and written under `lock`, because the Trojan connection can deliver callbacks off
     * the UI thread.
     */
    private volatile ITrojanService trojanService;
    /**
     * Final and created in the constructor; onCreate connects it and onDestroy disconnects it.
     */
    private final TrojanConnection trojanConnection;

    /**
     * If the Trojan service's binder dies, the connection is torn down and reopened with the same
     * callback. This lets later state changes still reach `onStateChanged`.
     */
    @Override
    public void onBinderDied() {
        trojanConnection.disconnect(this);
        trojanConnection.connect(this, this);
    }

    @Override
    public void onServiceConnected(ITrojanService service) {
        synchronized (lock) {
            trojanService = service;
        }
        try {
            // Checks the state once at bind time. This handles a proxy that was already started
            // before the activity connected, which would never send a fresh `STARTED` change. Any
            // exception from the remote call or the comparison is printed and ignored.
            if(service.getState() == ProxyService.STARTED && getConnectedService().toLowerCase().equals("galaxyplus")) {
                connectOnUi();
            }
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

    @Override
    public void onStateChanged(int state, String msg) {
        LogHelper.i("TROJAN", "onStateChanged# state: " + state + " msg: " + msg);
        // Only a `STARTED` state while `galaxyplus` is the connected service counts as success;
        // other states are just logged.
        if(state == ProxyService.STARTED && getConnectedService().toLowerCase().equals("galaxyplus")) {
            connectOnUi();
        }
    }

    /**
     * Guards writes to `trojanService`; final, so the constructor sets it.
     */
    private final Object lock;

    /**
     * Every `ServiceConnection` and listener is built here rather than at field declaration
     * because several of them are final and capture `MainActivity.this`.
     */
    public MainActivity() {
        vpnStateConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes `VpnStateService` returns its `LocalBinder`; the service
                // reference is then read straight from it.
                VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) service;
                vpnStateService = binder.getService();
                if(vpnStateService != null) {
                    boolean done=false;
                    // If strongSwan is already connected and `openspeed+` is the connected
                    // service, the activity goes straight to the connected screen. Otherwise it
                    // registers the listener and waits for a later state change. The listener is
                    // also registered when strongSwan is connected but a different service is
                    // selected.
                    if(vpnStateService.getState().equals(VpnStateService.State.CONNECTED) &&
                        getConnectedService().toLowerCase().equals("openspeed+")
                    ) {
                        done = true;
                        connectOnUi();
                    }
                    if(!done) vpnStateService.registerListener(vpnStateListener);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Runs only when the bound service dies unexpectedly, not on `unbindService`; the
                // same holds for every `onServiceDisconnected` below.
                vpnStateService = null;
            }
        };
        openVpnConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                openVpnBinder = (IOpenVPNServiceInternal) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                openVpnBinder = null;
            }
        };

        proxyConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes the proxy service's own `LocalBinder`. Registering this
                // activity routes that service's events to `onEvent`.
                ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
                proxyVpnService = binder.getService();
                proxyVpnService.registerCallback(MainActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Unregisters before clearing the field, because the callback list lives in the
                // service object that is being dropped.
                proxyVpnService.unregisterCallback(MainActivity.this);
                proxyVpnService = null;
            }
        };
        digitalResistanceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Registering this activity routes the resistance service's status messages to
                // `onStatus`.
                DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
                digitalResistanceService = binder.getService();
                digitalResistanceService.registerListener(MainActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                digitalResistanceService.unregisterListener(MainActivity.this);
                digitalResistanceService = null;
            }
        };
        vpnStateListener = new VpnStateService.VpnStateListener() {
            @Override
            public void stateChanged() {
                // Logs the state, error state and profile UUID on every change. These calls
                // dereference `vpnStateService` and its profile, so they assume the listener only
                // fires while bound with a profile set.
                Log.d("Strongswan",String.format("%s:%s",
                    vpnStateService.getState().toString(),
                    vpnStateService.getErrorState().toString()));
                Log.d("Strongswan",vpnStateService.getProfile().getUUID().toString());
                // Once connected, the listener removes itself so that later state changes cannot
                // trigger another redirect. The redirect itself still requires `openspeed+` to be
                // the connected service.
                if (vpnStateService.getState() == VpnStateService.State.CONNECTED) {
                    vpnStateService.unregisterListener(vpnStateListener);
                    if(getConnectedService().toLowerCase().equals("openspeed+")) {
                        connectOnUi();
                    }
                } else if (!vpnStateService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                    hideProgress();
                    disconnectAll();
                    Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.close), view -> dismissVpnStateError(view)).show();
                }
            }

            // A no-op action handler: tapping the Snackbar's close action only dismisses the bar.
            private void dismissVpnStateError(View view) { }
        };

        // `lock` must exist before any Trojan callback runs, and `trojanConnection.connect` is
        // only called later, in onCreate.
        this.lock = new Object();
        // The Trojan connection is created here but not connected until onCreate, once the view
        // state is ready.
        this.trojanConnection = new TrojanConnection(false);
    }

    /*
    ------------------------------------------------------------------
    User Interface Loading and Navigation Start
    ------------------------------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before `setContentView`, so whatever it applies is in place before the layout is
        // inflated.
        ServerManager.applyLanguage(this);
        setContentView(R.layout.activity_main);
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle intentExtras = getIntent().getExtras();
        // A launch from a home-screen widget carries `WidgetID`. It is stored as the fast-connect
        // mode, which is checked further down to start an automatic connection.
        if(intentExtras!=null && intentExtras.containsKey("WidgetID")) {
            int widget = intentExtras.getInt("WidgetID");
            PreferenceStore.setFastConnectMode(this,widget);
        }
        // The screen needs the three static `ServerManager` tables that the splash screen loads.
        // If any of them is null, for instance after the process was recreated with empty statics,
        // the activity sends the user back to the splash screen instead of building the UI.
        if(
            ServerManager.serverGroups!=null
            && ServerManager.serverConfig != null
            && ServerManager.accountServers != null
        ) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            // The kill-switch switch lives in the action view of a drawer menu item. Its checked
            // state is only read from and written to the `SHOULD_ENABLE_KS` preference here.
            MenuItem killSwitch = navigationView.getMenu().findItem(R.id.nav_kill_switch);
            SwitchCompat mySwitch = (SwitchCompat) killSwitch.getActionView().findViewById(
                            R.id.drawer_switch
                    );

            mySwitch.setChecked(PreferenceStore.getBoolean(this,"SHOULD_ENABLE_KS", false));
            mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PreferenceStore.putBoolean(MainActivity.this,"SHOULD_ENABLE_KS",isChecked);
                }
            });
            // The loading dialog is not cancelable, so the user cannot dismiss it while it is
            // showing.
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            expireDateView = (TextView) findViewById(R.id.txtExpireDate);
            usernameView = (TextView) findViewById(R.id.txtConnectionTime);
            CardView countrySelectView = (CardView) findViewById(R.id.cardCountry);
            CardView serviceSelectView = (CardView) findViewById(R.id.cardService);
            countrySelectView.setOnClickListener(view -> onCountryClicked(view));
            serviceSelectView.setOnClickListener(view -> onServiceClicked(view));
            connectButton = (Button) findViewById(R.id.btnConnect);
            ImageView menuButton = (ImageView) findViewById(R.id.imgShowMenu);
            refreshView = (ImageView) findViewById(R.id.imgRefresh);
            refreshView.setOnClickListener(view -> onRefreshClicked(view));
            menuButton.setOnClickListener(onMenuClickListener());
            connectButton.setOnClickListener(onConnectClickListener());
            usernameView.setText(PreferenceStore.getString(this,"USERNAME",""));
            // Binding to the Trojan service early lets `onServiceConnected` detect a proxy that is
            // already running and jump to the connected screen.
            trojanConnection.connect(this,this);
            // Must run after `connectButton`, `usernameView` and `expireDateView` are assigned,
            // because the Snackbars and text updates inside it use them.
            initMainScreen();

            // Opens the system battery-optimisation request whenever the app is not yet exempt, so
            // this prompt can appear on every launch until the user grants the exemption.
            if(!isIgnoringBatteryOptimizations()) {
                requestBatteryOptimization();
            }

            // A widget asked for a fast connect
            if(PreferenceStore.getFastConnectMode(this) != -1) {
                // The dialog is shown at once. The actual connect waits until `reconnectIfReady`
                // sees every service bound, retrying every two seconds.
                showProgress();
                scheduleReconnect();
            }

        }
        else {
            restartToSplash();
        }
    }

    /**
     * Returns a lambda, so each call creates a new listener that forwards to `onConnectClicked`.
     */
    private View.OnClickListener onConnectClickListener() {
        return view -> onConnectClicked(view);
    }

    /**
     * OkHttp delivers these callbacks on a background thread, so all view work is posted with
     * `runOnUiThread`. A 200 response sends the user back to the splash screen to reload data. Any
     * other status only stops the spinning icon, with no message.
     */
    private Callback refreshCallback() {
        return new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                runOnUiThread(this::clearAnimationOnResponse);
                if (response.code() == 200) {
                    restartToSplash();
                    finish();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Both the animation stop and the error dialog are posted to the UI thread, which
                // runs them in order.
                runOnUiThread(this::clearAnimationOnFailure);
                runOnUiThread(this::showCacheError);
            }

            private void clearAnimationOnFailure() {
                refreshView.clearAnimation();
            }

            private void showCacheError() {
                DialogUtil.showOkDialog(MainActivity.this,
                        "Unable to clear your cache at this moment", true);
            }

            private void clearAnimationOnResponse() {
                refreshView.clearAnimation();
            }
        };
    }

    private DialogInterface.OnCancelListener progressCancelListener() {
        return dialogInterface -> onCancelProgress(dialogInterface);
    }


    private View.OnClickListener onMenuClickListener() {
        return view -> openDrawer(view);
    }

    /**
     * Handles the download of an OpenVPN profile. A 200 body is read as a string and handed to
     * `onProfileReceived` on the callback thread. A non-200 status, a failed read, or a network
     * failure shows the same download-error dialog. The exception and failure paths also dismiss
     * the connecting dialog first.
     */
    private Callback profileCallback() {
        return new Callback() {
            private void onFailureDismiss() {
                // Skips the dismissal while the activity is finishing, since the dialog's window
                // may already be gone.
                if(connectingDialog != null && !isFinishing()) {
                    connectingDialog.dismiss();
                }
                DialogUtil.showOkDialog(MainActivity.this,
                        getString(R.string.unable_to_download_profile),true);
            }

            private void onExceptionDismiss() {
                if(connectingDialog != null && !isFinishing()) {
                    connectingDialog.dismiss();
                }
                DialogUtil.showOkDialog(MainActivity.this,
                        getString(R.string.unable_to_download_profile), true);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        // `body().string()` reads the whole response into memory and may throw an
                        // IOException, which the catch below turns into the error dialog.
                        String responseBody = response.body().string();
                        onProfileReceived(responseBody);
                    } else {
                        runOnUiThread(this::showDownloadError);
                    }
                } catch (Exception ex) {
                    runOnUiThread(this::onExceptionDismiss);
                }
            }

            private void showDownloadError() {
                DialogUtil.showOkDialog(MainActivity.this,
                        getString(R.string.unable_to_download_profile), true);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(this::onFailureDismiss);
            }
        };
    }

    /**
     * Runs once from onCreate in this order: blocked-app warning, account info, current server
     * (with refresh), update check, then server message. Each of these steps can open its own
     * dialog.
     */
    private void initMainScreen() {
        checkBlockedApps();
        loadAccountInfo();
        loadCurrentServer(true);
        checkForUpdate();
        showMessageDialog();
    }

    /**
     * Reads a URL from the server config under the given key and opens it in a viewer. A missing
     * key or an intent no app can handle throws, and the exception is swallowed silently. Opening
     * `RechargeUrl` also logs the user out.
     */
    private void openUrlSetting(String setting) {
        try {
            String url = ServerManager.serverConfig.getString(setting);
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(in);
            if (setting.equals("RechargeUrl")) {
                logout();
            }
        } catch (Exception ex) { }
    }

    /**
     * Compares the server's `AndroidAppVersion` with the code built into this file. For example,
     * "325" is greater than 321, so the dialog shows. If `AndroidForceUpdate` is "true", the
     * dialog cannot be cancelled and pressing Download also finishes the activity. A non-numeric
     * version throws and no dialog appears.
     */
    private void checkForUpdate() {
        try {
            int version = Integer.parseInt(ServerManager.serverConfig
                    .getString("AndroidAppVersion"));
            String url = ServerManager.serverConfig
                    .getString("AndroidAppUrl");
            // `Boolean.valueOf` returns true only for the text "true", ignoring case; any other
            // value makes the update optional.
            Boolean forceUpdate = Boolean.valueOf(ServerManager.serverConfig
                    .getString("AndroidForceUpdate"));
            // 321 is the version code of this build
            if (321 < version) {
                android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this)
                        .setTitle("New Update Available")
                        .setMessage("Please update your application to the latest version");
                alertDialog.setCancelable(!forceUpdate).setPositiveButton("Download",
                                (dialogInterface, i) -> openUpdateLink(url, forceUpdate, dialogInterface, i))
                        .create().show();
            }
        } catch (Exception ignored)
        {

        }
    }

    /**
     * Scans every installed application for three fixed package names. If at least one is present,
     * it shows a fixed warning once. The loop does not stop at the first match, but the outcome is
     * the same. Exceptions from the package manager are printed and ignored.
     */
    private void checkBlockedApps() {
        try {
            List<ApplicationInfo> installedApps = getPackageManager()
                    .getInstalledApplications(PackageManager.GET_META_DATA);
            boolean appVpnFound = false;
            for (ApplicationInfo packageInfo : installedApps) {
                if (packageInfo.packageName.equals("hotspotshield.android.vpn")
                        || packageInfo.packageName.equals("hssb.android.free.app")
                        || packageInfo.packageName.equals("com.psiphon3.subscription")) {
                    appVpnFound = true;
                }
            }
            if (appVpnFound) {
                // The title and message are fixed escaped text, and OK only dismisses the dialog.
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setMessage("\u0644\u0637\u0641\u0627 \u0628\u0631\u0627\u06cc \u0627\u062a\u0635\u0627\u0644 \u062f\u0631\u0633\u062a  \u0648 \u0628\u062f\u0648\u0646 \u0642\u0637\u0639\u06cc \u0628\u0647 \u0633\u0631\u0648\u0631 \u0647\u0627\u060c  \u062d\u062a\u0645\u0627 \u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0627\u06cc  \u0648\u06cc \u067e\u06cc \u0627\u0646 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0645\u0627\u0646\u0646\u062f \u0647\u0627\u062a \u0627\u0633\u067e\u0627\u062a \u0634\u06cc\u0644\u062f \u0648 \u0633\u0627\u06cc\u0641\u0648\u0646 \u0631\u0648 \u067e\u0627\u06a9 \u06a9\u0646\u06cc\u062f. \u062f\u0631 \u063a\u06cc\u0631 \u0627\u06cc\u0646\u0635\u0648\u0631\u062a \u062f\u0686\u0627\u0631 \u0627\u062e\u062a\u0644\u0627\u0644 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0645\u06cc\u0634\u0648\u06cc\u062f.")
                        .setTitle("\u0647\u0634\u062f\u0627\u0631").setPositiveButton("OK", (dialogInterface, i) -> dismissAlert(dialogInterface, i)).create().show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openDrawer(View view) {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START);
    }
    /*
    ------------------------------------------------------------------
    User Interface Loading and Navigation Ends
    ------------------------------------------------------------------
     */

    /*
    ------------------------------------------------------------------
    OnMenuItemClicked Listener Starts
    ------------------------------------------------------------------
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every branch falls through to close the drawer, and the method always returns true, so
        // the tapped item is shown as selected.
        int id = item.getItemId();
        if (id == R.id.nav_website) {
            openUrlSetting("HomePage");
        } else if (id == R.id.nav_telegram_channel) {
            openUrlSetting("TelegramChannel");
        } else if (id == R.id.nav_send_ticket) {
            // The contact form is inflated without a parent. Its three fields are captured by the
            // Send lambda and validated only when Send is pressed.
            View contactView = getLayoutInflater().inflate(R.layout.contact_layout, null);
            TextView subject = (TextView) contactView.findViewById(R.id.txtSubject);
            TextView message = (TextView) contactView.findViewById(R.id.txtMessage);
            TextView email = (TextView) contactView.findViewById(R.id.txtEmail);
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setView(contactView)
                    .setPositiveButton(R.string.send, (dialogInterface, i) -> sendTicket(email,message,subject
                            ,dialogInterface,i)).setNegativeButton(R.string.close,
                            (dialog,which) -> dismissTicket(dialog,which)).create().show();

        } else if (id == R.id.nav_change_password) {
            openUrlSetting("ForgetPassword");
        } else if (id == R.id.nav_support_request) {
            openUrlSetting("Telegram");
        } else if (id == R.id.nav_logout) {
            logout();
        } else if (id == R.id.nav_per_app_settings) {
            Intent in = new Intent(this, PerAppSettingsActivity.class);
            startActivity(in);
        } else if(id == R.id.nav_settings) {
            Intent settings = new Intent(this, SettingsActivity.class);
            startActivity(settings);
        } else if(id == R.id.nav_news) {
            showNewsDialog();
        }
        // Runs for every item, including those that start another activity, so the drawer is
        // closed when the user returns.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    private static void dismissTicket(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissNews(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Checks the fields in the order email, message, subject; the first empty field gets focus and
     * nothing is sent. The subject is sent with the stored username appended, so "Slow" for user
     * "u1" becomes "Slow | u1". The form is posted as multipart to the contacts URL.
     */
    private void sendTicket(TextView email, TextView message, TextView subject
            , DialogInterface dialog, int id) {
        if (email.getText().toString().isEmpty()) {
            email.requestFocus();
            return;
        }
        if(message.getText().toString().isEmpty()) {
            message.requestFocus();
            return;
        }
        if (subject.getText().toString().isEmpty()) {
            subject.requestFocus();
            return;
        }
        try {
            MultipartBody formRequest = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("from", email.getText().toString())
                    .addFormDataPart("subject", subject.getText().toString()
                            + " | " + PreferenceStore.getString(this,"USERNAME",""))
                    .addFormDataPart("message", message.getText().toString()).build();
            Request req = new Request.Builder()
                    .url(VpnApiClient.getContactsUrl())
                    .post(formRequest)
                    .build();
            // Retry enqueues the same `Request` again with this same callback object. A retried
            // failure therefore shows the retry dialog again, until the user cancels or the send
            // succeeds.
            VpnApiClient.getHttpClient().newCall(req).enqueue(new Callback() {
                private void showRetryDialog(Request request) {
                    DialogUtil.showDialogWithButtons(MainActivity.this, getString(R.string.ticket_fail)
                            , getString(R.string.retry), (dialogInterface, i) -> retrySend(request
                                    , dialogInterface, i)
                            , getString(R.string.cancel), (dialogInterface, i) -> dismissRetry(
                            dialogInterface, i), false);
                }

                private void showSentDialog() {
                    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.sent_tickt))
                            .setPositiveButton(R.string.close, (dialogInterface, which) -> dismissSent(
                                    dialogInterface, which))
                            .setCancelable(false).create();
                    dialog.show();
                }

                private void retrySend(Request request, DialogInterface dialogInterface, int which) {
                    VpnApiClient.getHttpClient().newCall(request).enqueue(this);
                }

                private void dismissRetry(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }

                private void dismissSent(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any non-2xx response is treated like a network failure and offers a retry.
                    if (response.isSuccessful())
                        runOnUiThread(this::showSentDialog);
                    else
                        runOnUiThread(() -> showRetryDialog(req));
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> showRetryDialog(req));
                }
            });
        } catch (Exception ex)
        {

        }
    }

    /**
     * Clearing `accountServers` makes the `ServerManager` checks in this activity fail, so this
     * screen cannot be reused with stale data. Credentials are cleared after the login screen is
     * started, and then the activity finishes.
     */
    private void logout() {
        ServerManager.accountServers = null;
        startActivity(new Intent(MainActivity.this, LoginAcitivity.class));
        PreferenceStore.clearCredentials(this);
        finish();
    }

    /**
     * All five news keys must be present in the server config. If any is missing, `getString`
     * throws and no dialog is shown. The dialog cannot be cancelled; the action button may open
     * the link and the negative button only dismisses.
     */
    private void showNewsDialog() {
        try {
            String message = ServerManager.serverConfig.getString("AndroidNewsMessage");
            String link  = ServerManager.serverConfig.getString("AndroidNewsLink");
            String title = ServerManager.serverConfig.getString("AndroidNewsTitle");
            String buttonTitle = ServerManager.serverConfig.getString("AndroidActionTitle");
            String closeText = ServerManager.serverConfig.getString("AndroidCloseTitle");
            new android.app.AlertDialog.Builder(this)
                    .setTitle(title).setMessage(message)
                    .setCancelable(false).setPositiveButton(buttonTitle,
                            (dialog, i) -> openLinkAndDismiss(link,dialog,i))
                    .setNegativeButton(closeText,(dialog,i) -> dismissNews(dialog,i))
                    .create().show();
        } catch (Exception ex) { }
    }

    /**
     * Shows the server message once per version. For example, a stored `MESSAGE` of 3 and a server
     * `AndroidMessageVersion` of 4 shows the dialog, and pressing OK stores 4, so it stays hidden
     * until the server raises the number. A missing key or a non-numeric version skips the dialog.
     */
    private void showMessageDialog() {
        try {
            String messageLink, message;
            int currentMessageVersion = Integer.parseInt(ServerManager.serverConfig
                    .getString("AndroidMessageVersion"));
            message = ServerManager.serverConfig.getString("AndroidMessage");
            messageLink = ServerManager.serverConfig
                    .getString("AndroidMessageLink");
            if (PreferenceStore.getInt(this,"MESSAGE", 0) < currentMessageVersion) {
                new android.app.AlertDialog.Builder(this).setTitle("Acme Tunnel")
                        .setMessage(message).setCancelable(false)
                        .setPositiveButton("OK",
                                (dialogInterface, i) ->
                                        onMessageDismissed(currentMessageVersion, messageLink,
                                        dialogInterface, i))
                        .create().show();
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * The download link always opens. Only a forced update also dismisses the dialog and closes
     * this screen, so the user cannot go on without updating.
     */
    private void openUpdateLink(String url, Boolean forceUpdate, DialogInterface dialogInterface, int i) {
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(in);
        if(forceUpdate) {
            dialogInterface.dismiss();
            finish();
        }
    }

    /*
    ------------------------------------------------------------------
    OnMenuItemClicked Listener Ends
    ------------------------------------------------------------------
     */

    /*
    ------------------------------------------------------------------
    OnActivityResult Starts
    ------------------------------------------------------------------
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Also called directly by `onConnectClicked` with null data when VPN permission is already
        // granted. Services that need per-app routing are blocked while `PERAPP_STATUS` is false;
        // the preference defaults to true, so this only triggers after it is explicitly turned
        // off.
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == vpnRequestCode) {
            if(!PreferenceStore.getBoolean(this,"PERAPP_STATUS",true) &&
                    (getLastService().toLowerCase().equals("galaxyplus")
                            || getLastService().toLowerCase().equals("speedplus")
                            || getLastService().toLowerCase().equals("shadowsocks"))
            ) {
                DialogUtil.showDialogWithMessage(this,
                        getString(R.string.perapp_required),
                        null,
                        getString(R.string.ok),
                        (dialogInterface, i) -> ignoreClick(dialogInterface,i),
                        false);
                return;
            } else {
                // A pending widget fast-connect takes precedence over the normally selected
                // server.
                if(lastConfig != null) {
                    connectFromLastConfig();
                } else {
                    startConnection();
                }

            }
        } else if(resultCode == RESULT_OK && requestCode == serviceRequestCode) {
            // After the server or service picker returns OK, the selection is reloaded without the
            // policy refresh, which also saves it as the selected server.
            loadCurrentServer(false);
        } else if(resultCode == RESULT_OK && requestCode == serverRequestCode) {
            loadCurrentServer(false);
        }
    }

    /*
    ------------------------------------------------------------------
    OnActivityResult Ends
    ------------------------------------------------------------------
     */

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only then leaves the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in the activity goes through the wrapped context.
        super.attachBaseContext(ContextWrapperHelper.wrap(base));
    }

    /*
    ------------------------------------------------------------------
    User Interaction Clicks Start
    ------------------------------------------------------------------
     */

    private void onMessageDismissed(int currentMessageVersion, String messageLink, DialogInterface dialogInterface, int i) {
        // The message version is saved before anything else, so the dialog stays dismissed even if
        // opening the link fails. The link is skipped when it is null, empty, or the literal text
        // "null", which is what `getString` returns for a JSON null.
        PreferenceStore.putInt(this,  "MESSAGE", currentMessageVersion);
        if (messageLink != null && !messageLink.equals("") && !messageLink.equals("null")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(messageLink));
            startActivity(intent);
        }
        dialogInterface.dismiss();
    }

    private void openLinkAndDismiss(String link,
                                    DialogInterface dialogInterface, int i) {
        // An empty link or the text "false" means the news has no link, so only the dialog closes.
        if(!link.equals("") && !link.equals("false")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }
        dialogInterface.dismiss();
    }

    /**
     * Uses the same loaded-data guard as onCreate; the picker result returns through
     * `serverRequestCode`.
     */
    private void onCountryClicked(View view) {
        if(
            ServerManager.serverGroups!=null
            && ServerManager.serverConfig != null
            && ServerManager.accountServers != null
        )
            startActivityForResult(new Intent(MainActivity.this
                , SelectServerActivity.class), serverRequestCode);
        else {
            restartToSplash();
        }
    }

    private void onServiceClicked(View view) {
        if(
            ServerManager.serverGroups!=null
            && ServerManager.serverConfig != null
            && ServerManager.accountServers != null
        )
            startActivityForResult(
                    new Intent(MainActivity.this, SelectServiceActivity.class)
                    , serviceRequestCode);
        else {
            restartToSplash();
        }
    }

    /**
     * Spins the refresh icon from 180° to 0° around its centre, taking 2000 ms per turn, repeating
     * forever at constant speed. `refreshCallback` stops it. The request asks the server to
     * invalidate cached data for the stored username and password.
     */
    private void onRefreshClicked(View view) {

        RotateAnimation anim = new RotateAnimation(180.0f, 0.0f
                , Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        view.startAnimation(anim);
        VpnApiClient.getHttpClient().newCall(
                VpnApiClient.buildRequest(VpnApiClient.authUrlInvalidate,
                        PreferenceStore.getString(this,"USERNAME",""),
                        PreferenceStore.getString(this,"PASSWORD",""))
        ).enqueue(refreshCallback());

    }

    private static void dismissAlert(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onConnectClicked(View view) {
        // `VpnService.prepare` returns null when this app already holds VPN consent. In that case
        // the permission result is simulated with `RESULT_OK`, so both paths continue in
        // `onActivityResult`.
        Intent intent = VpnService.prepare(getBaseContext());
        if (intent != null)
            startActivityForResult(intent,vpnRequestCode);
        else
            onActivityResult(vpnRequestCode, RESULT_OK,null);
    }

    /**
     * An empty click handler: the per-app notice only needs to close.
     */
    private static void ignoreClick(DialogInterface dialogInterface, int i) {
    }

    /*
    ------------------------------------------------------------------
    User Interaction Clicks End
    ------------------------------------------------------------------
     */

    private void restartToSplash() {
        // `CLEAR_TOP` with `NEW_TASK` brings the splash screen up over this screen, and `finish`
        // removes this activity itself.
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /*
    ------------------------------------------------------------------------------------------------
    Initialization of Information like Account / ServerExtras  Starts
    ------------------------------------------------------------------------------------------------
     */

    void loadCurrentServer(boolean shouldRefresh) {
        // With `shouldRefresh`, the service is chosen by the `DEFAULT_SERVICE_POLICY` preference.
        // "recommended" takes the first key of `serverGroups`. "last_service" and "custom_service"
        // take the stored name but fall back to that first key when the group no longer exists. An
        // unrecognised policy leaves the service as an empty string.
        TextView mCurrentServer = (TextView) findViewById(R.id.txtCurrentServer);
        TextView mCurrentService = (TextView) findViewById(R.id.txtCurrentService);
        if(shouldRefresh) {
            String policy = PreferenceStore.getString(this,"DEFAULT_SERVICE_POLICY"
                                ,"recommended").toLowerCase();
            String service = "";
            switch (policy) {
                case "recommended": service = ServerManager.serverGroups.keys().next(); break;
                case "last_service":
                    service = PreferenceStore.getString(this,"LAST_SERVICE"
                            ,ServerManager.serverGroups.keys().next());
                    if(!ServerManager.hasServerGroup(service)) {
                        service = ServerManager.serverGroups.keys().next();
                    }
                    break;
                case "custom_service":
                    service = PreferenceStore.getString(this,"CUSTOM_SERVICE",
                            ServerManager.serverGroups.keys().next());
                    if(!ServerManager.hasServerGroup(service)) {
                        service = ServerManager.serverGroups.keys().next();
                    }
                    break;
            }
            // Clearing the cached server forces the `getLastServer` lookup below to match the
            // newly saved service.
            ServerManager.serverExtras = null;
            saveLastService(service);
        }
        try {
            if(ServerManager.serverExtras == null) {
                ServerManager.serverExtras = ServerManager.getLastServer(this
                        ,getLastService());
            }
            // Capturing Default Service Event
            Sentry.captureEvent(SentryReporter
                    .createDefaultServiceEvent(this, getLastService()));
            // Only a picker return (not a refresh) saves the server as the selected one, marking
            // whether it is a recommended entry.
            if(!shouldRefresh) {
                ServerManager.saveSelectedServer(this
                    , ServerManager.serverExtras, ServerManager
                        .isRecommendedServer(ServerManager.serverExtras));
            }
            mCurrentServer.setText(ServerManager.serverExtras.getString("ServerName"));
        } catch (Exception ex) {
            mCurrentServer.setText("Select a server");
            timber.log.Timber.e(ex);
        }
        mCurrentService.setText(getLastService());
    }

    void loadAccountInfo() {
        try {
            // An `ExpireAt` of exactly 0 shows the expiry Snackbar with a recharge action. A
            // missing key is ignored.
            if(ServerManager.accountServers.getInt("ExpireAt") == 0) {
                Snackbar.make(connectButton, getString(R.string.expires_in_24_hours),
                        Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.recharge_now),
                                view -> onRechargeClicked(view)).show();
            }
        } catch (Exception ex) { }
        usernameView.setText(PreferenceStore.getString(this,"USERNAME",""));
        try {
            // Shows the server's expiry text as is, or "N/A" if the key is missing.
            expireDateView.setText(ServerManager.accountServers
                    .getString("ExpiryDate"));
        } catch (Exception ex) {
            expireDateView.setText("N/A");
        }
    }

    private void onRechargeClicked(View view) {
        openUrlSetting("RechargeUrl");
    }

    /**
     * Returns the service of the current or last connection attempt, or "" if none. Every call
     * logs an analytics event, so each comparison in the long if-chains logs its own event.
     */
    private String getConnectedService() {
        String service = PreferenceStore.getString(this,"CONNECTED_SERVICE","");
        Bundle reqParams = new Bundle();
        reqParams.putString("ConnectedServiceName", service);
        analytics.logEvent("ConnectedService", reqParams);
        return  service;
    }

    /**
     * Returns the selected service name, or "" if none is stored. Like `getConnectedService`,
     * every call also logs an event.
     */
    private String getLastService() {
        String last = PreferenceStore.getString(this,"LAST_SERVICE","");
        Bundle reqParams = new Bundle();
        reqParams.putString("ServiceName", last);
        analytics.logEvent("StartupService", reqParams);
        return  last;
    }

    /**
     * Stores the start time as text in the pattern yyyy-MM-dd HH:mm:ss; the English locale keeps
     * the digits ASCII regardless of device language.
     */
    private void saveConnectionTime() {
        PreferenceStore.putString(this,"CONNECTION_TIME",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
                        , Locale.ENGLISH)
                        .format(new Date()));
    }

    /**
     * Writes the selection and logs it, so callers need no separate analytics step.
     */
    private void saveLastService(String name) {
        PreferenceStore.putString(this,"LAST_SERVICE",name);
        Bundle reqParams = new Bundle();
        reqParams.putString("ServiceName", name);
        analytics.logEvent("CurrentService",reqParams);
    }

    /*
    --------------------------------------------------------------------------------------------
    Initialization Ends
    --------------------------------------------------------------------------------------------
     */


    /*
    --------------------------------------------------------------------------------------------
    Connection Functions Start
    --------------------------------------------------------------------------------------------
     */

    void hideProgress() {
        // Can be called from background callbacks. The checks run on the calling thread, and only
        // the dismissal is posted to the UI thread.
        if(connectingDialog != null && !isFinishing()) {
            runOnUiThread(() -> dismissProgressDialog());
        }
    }

    private void dismissProgressDialog() {
        connectingDialog.dismiss();
    }

    /**
     * The dialog is built once and then reused. It can be cancelled, and cancelling tears down
     * every tunnel through `onCancelProgress`. Nothing is shown while the activity is finishing.
     */
    void showProgress() {
        if(connectingDialog == null) {
            connectingDialog = new ProgressDialog(MainActivity.this);
            connectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            connectingDialog.setCancelable(true);
            connectingDialog.setOnCancelListener(
                    progressCancelListener());
            connectingDialog.setMessage(getString(R.string.connting_to_service));
        }
        if(!isFinishing()) {
            connectingDialog.show();
        }
    }

    /**
     * Cancelling the progress dialog is treated as abandoning the attempt, so every tunnel is
     * stopped, not just the one being started.
     */
    private void onCancelProgress(DialogInterface dialogInterface) {
        disconnectAll();
        dialogInterface.dismiss();
    }

    /**
     * Stops every tunnel type regardless of which one is active. Each step has its own try, so a
     * null, unbound service or a failing call skips only that step. The benchmark thread is
     * interrupted and then joined, which blocks the caller until that thread ends. The Trojan
     * proxy is stopped only when `galaxyplus` is the connected service.
     */
    void disconnectAll() {
        ProxyServiceController.controller.reset(this);
        lastConfig = null;
        try {
            vpnStateService.disconnect();
        } catch (Exception ignored) { }
        try {
            if (this.benchmarkThread != null) {
                this.benchmarkThread.interrupt();
                this.benchmarkThread.join();
            }
        } catch (Exception ignored) { }
        try {
            proxyVpnService.killProcesses();
            proxyVpnService.stopSelf();
        } catch (Exception ignored) { }
        try {
            DigitalResistanceService.sendDisconnect(this);
        } catch (Exception ignored) { }
        try {
            if(getConnectedService().toLowerCase().equals("galaxyplus")) {
                ProxyHelper.stopProxyService(this);
            }
        } catch (Exception ignored) { }
        try {
            vpnConnector.service.stopVPN();
            vpnConnector.stop();
        } catch (Exception e) { }
        try {
            if(openVpnBinder != null) {
                openVpnBinder.stopVPN(false);
            }
        } catch (Exception e) { }
        try {
            // Marks the OpenVPN profile as disconnected, then sends the library's disconnect
            // action and stops its service.
            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent stopService = new Intent(this, OpenVPNService.class);
            stopService.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(stopService);
        } catch (Exception e) { }
    }

    /**
     * Mirrors `startConnection`, but reads the service and server from the widget JSON in
     * `lastConfig`. It only stops proxy tunnels that are already bound, and does not bind new
     * ones. A missing "Service" key makes the outer catch drop the attempt silently.
     */
    void connectFromLastConfig() {
        try {
            ProxyServiceController.controller.reset(this);
            String mService = lastConfig.getString("Service");
            PreferenceStore.putString(this, "CONNECTED_SERVICE", mService);
            saveLastService(mService);
            saveConnectionTime();
            try {
                PreferenceStore.putString(this,"COUNTRY_CODE", lastConfig.getString("Flag"));
            } catch (Exception e) { }
            // Stop the tunnel services
            if(mService.equalsIgnoreCase("stunnel")
                    || mService.toLowerCase().equals("shadowsocks")
                    || mService.toLowerCase().equals("speedplus")
                    || mService.equalsIgnoreCase("shadowgram")
                    || mService.toLowerCase().equals("telescope")
                    || mService.toLowerCase().equals("teleplus")
            ) {
                // The proxy VPN is stopped only if it reports a live connection. The resistance
                // tunnel is stopped with `false` whenever that service is bound.
                if (proxyVpnService != null && proxyVpnService.isConnected()) {
                    ProxyVPNService.StopVPN(this);
                }
                if (digitalResistanceService != null) {
                    digitalResistanceService.stopTunnel(false);
                }
            }
            // Dispatches on the lowercased service name. Here `showProgress` is called only in the
            // OpenVPN and Cisco cases, after the connect call returns.
            switch (mService.toLowerCase()) {
                case "openvpn":
                case "openspeed":
                    try {
                        connectOpenVpn(lastConfig);
                        showProgress();
                    } catch (Exception error) {
                        Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.close)
                                        , view -> onOpenVpnLastErrorClose(view)).show();
                        hideProgress();
                    }
                    break;
                case "cisco":
                    try {
                        connectCisco(lastConfig);
                        showProgress();
                    } catch (Exception error) {
                        Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(getString(R.string.close), view -> onCiscoLastErrorClose(view)).show();
                        hideProgress();
                    }
                    break;
                case "shadowsocks": connectShadowsocksRecommended(lastConfig); break;
                case "speedplus": connectSsrRecommended(lastConfig); break;
                case "teleplus": connectTelePlusRecommended(lastConfig); break;
                case "stunnel": connectStunnelProxy(lastConfig); break;
                case "shadowgram": connectShadowsocksDr(lastConfig); break;
                case "telescope": connectStunnelDr(lastConfig); break;
                case "galaxyplus": connectGalaxyPlus(lastConfig); break;
                case "openspeed+": connectOpenSpeedPlus(lastConfig); break;
                case "mtspeed" : connectMtSpeed(lastConfig); break;
            }
        } catch (Exception ex) { }

    }



    /**
     * `new Handler()` uses the looper of the calling thread, which is the UI thread here, and runs
     * the check 2000 ms later.
     */
    void scheduleReconnect() {
        Runnable reconnectRunnable = () -> reconnectOnUi();
        new Handler().postDelayed(reconnectRunnable, 2000);
    }
    /**
     * Already on the UI thread when the handler fires, so `runOnUiThread` runs the check
     * immediately.
     */
    private void reconnectOnUi() {
        runOnUiThread(() -> reconnectIfReady());
    }


    /**
     * Keeps polling every two seconds until all five service references are set by the bindings
     * started in onResume. It then loads the widget's JSON into `lastConfig` and clicks connect.
     * `performClick` runs synchronously, and the fast-connect mode is reset to -1 afterwards, so
     * later launches do not reconnect again.
     */
    private void reconnectIfReady() {
        try {
            if(digitalResistanceService == null
                    || vpnStateService == null
                    || openVpnBinder == null
                    || vpnConnector == null
                    || proxyVpnService == null
            ) {
                scheduleReconnect();
            } else {
                lastConfig = new JSONObject(PreferenceStore
                        .getWidget(this,PreferenceStore.getFastConnectMode(this)));
                connectButton.performClick();
                PreferenceStore.setFastConnectMode(this,-1);
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    void startConnection() {
        // Clears the proxy controller before choosing a service. This matches the start of
        // `connectFromLastConfig`.
        ProxyServiceController.controller.reset(this);
        String mService = getLastService();
        // `CONNECTED_SERVICE` is written before any tunnel starts, so every success callback
        // compares against the service being attempted now.
        PreferenceStore.putString(this, "CONNECTED_SERVICE", mService);
        saveConnectionTime();

        // If no server is cached, one is picked for the service and the labels are refreshed. If
        // picking fails the activity is finished, but the rest of this method still runs.
        if(ServerManager.serverExtras == null) {
            try {
                ServerManager.serverExtras = ServerManager
                        .pickServer(mService);
                loadCurrentServer(false);
            } catch (Exception ex) {
                finish();
            }
        }
        try {
            PreferenceStore.putString(this,"COUNTRY_CODE", ServerManager.serverExtras.getString("Flag"));
        } catch (Exception e) { }
        // Stop the tunnel services
        if(getConnectedService().toLowerCase().equals("stunnel")
                || getConnectedService().toLowerCase().equals("shadowsocks")
                || getConnectedService().toLowerCase().equals("speedplus")
                || getConnectedService().toLowerCase().equals("shadowgram")
                || getConnectedService().toLowerCase().equals("telescope")
                || getConnectedService().toLowerCase().equals("teleplus")
        ) {
            if (proxyVpnService != null) {
                ProxyVPNService.StopVPN(this);
            } else {
                try {
                    bindService(new Intent(this, ProxyVPNService.class)
                            , proxyConnection, BIND_AUTO_CREATE);
                } catch (Exception e) { }
            }
            if (digitalResistanceService != null) {
                digitalResistanceService.stopTunnel(false);
            } else {
                try {
                    bindService(new Intent(this, DigitalResistanceService.class),
                            digitalResistanceConnection, BIND_AUTO_CREATE);
                } catch (Exception e) { }
            }
        }

        // The dialog is shown before dispatching; each `connectX` failure path calls
        // `hideProgress`. A service name that matches no case starts nothing and leaves the dialog
        // up until the user cancels it.
        showProgress();
        switch (getConnectedService().toLowerCase()) {
            case "stunnel":
                connectStunnelProxy(ServerManager.serverExtras); break;
            case "openvpn":
            case "openspeed":
                try {
                    connectOpenVpn(ServerManager.serverExtras);
                } catch (Exception error) {
                    Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.close),
                                    view -> onOpenVpnErrorClose(view)).show();
                    hideProgress();
                }
                break;
            case "cisco":
                try {
                    connectCisco(ServerManager.serverExtras);
                } catch (Exception error) {
                    Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(getString(R.string.close),
                                    view -> onCiscoErrorClose(view)).show();
                    hideProgress();
                }
                break;
            case "shadowsocks":
                connectShadowsocksRecommended(ServerManager.serverExtras); break;
            case "speedplus": connectSsrRecommended(ServerManager.serverExtras); break;
            case "shadowgram": connectShadowsocksDr(ServerManager.serverExtras); break;
            case "telescope": connectStunnelDr(ServerManager.serverExtras); break;
            case "teleplus": connectTelePlusRecommended(ServerManager.serverExtras); break;
            case "galaxyplus": connectGalaxyPlus(ServerManager.serverExtras); break;
            case "openspeed+": connectOpenSpeedPlus(ServerManager.serverExtras); break;
            case "mtspeed" : connectMtSpeed(ServerManager.serverExtras); break;
        }
    }

    /**
     * The literal server name "Recommended Server" starts a Shadowsocks benchmark on a new thread
     * kept in `benchmarkThread`, so `disconnectAll` can stop it. `onShadowsocksBenchmark` then
     * picks the server. Any other name is saved and connected directly.
     */
    private void connectShadowsocksRecommended(JSONObject serverExtras) {
        try {
            if (serverExtras.getString("ServerName").equals("Recommended Server")) {
                benchmarkThread = BenchmarkRunner.startBenchmark(ServerBenchmark.ProxyType.SS,
                        results -> onShadowsocksBenchmark(results));
                benchmarkThread.start();
            } else {
                ServerManager.saveSelectedServer(this, serverExtras, false);
                connectShadowsocksProxy(serverExtras);
            }
        } catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close),
                            view -> onShadowsocksRecErrorClose(view)).show();
        }
    }

    /**
     * Sends a CONNECT event in Shadowsocks mode to the resistance service, with address, port,
     * cipher and password taken as strings. Android O and later require `startForegroundService`
     * for a start from the foreground activity in this way. A missing key hides the progress and
     * shows the error Snackbar.
     */
    private void connectShadowsocksDr(JSONObject serverExtras) {
        try {
            ServerManager.saveSelectedServer(this, serverExtras, false);
            Intent i = new Intent(MainActivity.this, DigitalResistanceService.class);
            i.putExtra("EVENT_KEY", "CONNECT");
            i.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKS");
            i.putExtra("REMOTE_SERVER",
                                    serverExtras.getString("Address"));
            i.putExtra("REMOTE_PORT",
                                    serverExtras.getString("Port"));
            i.putExtra("REMOTE_ENCRYPTION",
                                    serverExtras.getString("Encryption"));
            i.putExtra("REMOTE_PASSWORD",
                                    serverExtras.getString("Password"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            }
            else {
                startService(i);
            }
        }
        catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onShadowsocksDrErrorClose(view)).show();
        }
    }

    private static void onShadowsocksDrErrorClose(View view) { }

    /**
     * Same pattern as the Shadowsocks case, but it benchmarks SSR servers and connects through the
     * proxy VPN service in SpeedPlus mode.
     */
    private void connectSsrRecommended(JSONObject serverExtras) {
        try {
            if (serverExtras.getString("ServerName").equals("Recommended Server")) {
                this.benchmarkThread = BenchmarkRunner.startBenchmark(ServerBenchmark.ProxyType.SSR
                        , results -> onSpeedPlusBenchmark(results));
                this.benchmarkThread.start();
            } else {
                ServerManager.saveSelectedServer(this, serverExtras, false);
                connectSpeedPlusProxy(serverExtras);
            }
        } catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onSsrRecErrorClose(view)).show();
        }
    }

    /**
     * A recommended entry is replaced by a random recommended OpenSpeed+ server and saved as
     * recommended. If the state service is not bound yet, binding starts here; it completes
     * asynchronously, so the null check below still fails this attempt.
     */
    private void connectOpenSpeedPlus(JSONObject serverExtras) {
        if(ServerManager.isRecommendedServer(serverExtras)) {
            serverExtras = ServerManager.getRandomRecommended("OpenSpeed+");
            ServerManager.saveSelectedServer(this,serverExtras,true);
        } else  {
            ServerManager.saveSelectedServer(this,serverExtras,false);
        }
        if(vpnStateService == null) {
            Intent intent = new Intent(this, VpnStateService.class);
            bindService(intent, vpnStateConnection, BIND_AUTO_CREATE);
        }
        try {
            String username = PreferenceStore.getString(this,"USERNAME","");
            String password = PreferenceStore.getString(this,"PASSWORD","");
            
            // A server whose `ShouldAuth` parses to false carries its own credentials, which
            // replace the stored account ones.
            if(serverExtras.has("ShouldAuth") && !Boolean.parseBoolean(serverExtras.getString("ShouldAuth"))) {
                username = serverExtras.getString("Username");
                password = serverExtras.getString("Password");
            }
            String address = serverExtras.getString("Address");

            Bundle profileArguments;
            // `optString` falls back to "null", so a missing or JSON-null `Identity` builds a
            // profile without a remote id.
            if(serverExtras.has("Identity") && !serverExtras.optString("Identity","null").equals("null")) {
                profileArguments = VpnProfileHelper.createProfileWithRemoteId(this
                        ,username,password,address,serverExtras.getString("Identity"));
            } else {
                profileArguments = VpnProfileHelper.createProfile(this
                        ,username,password,address);
            }
            
            if(this.vpnStateService == null) throw new Exception("Unknown Service");
            // Success is reported later through `vpnStateListener`, which waits for the
            // `CONNECTED` state.
            vpnStateService.connect(profileArguments, true);
            showProgress();
        } catch (Exception e) {
            hideProgress();
            Snackbar.make(this.connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onOpenSpeedPlusErrorClose(view)).show();
        }
    }

    private static void onOpenSpeedPlusErrorClose(View view) { }
    

    /**
     * The recommended case benchmarks the recommended TelePlus list as SSR servers, and
     * `onTelePlusBenchmark` connects the pick. A specific server is saved and connected directly
     * through the resistance service.
     */
    private void connectTelePlusRecommended(JSONObject serverExtras) {
        try {
            if (ServerManager.isRecommendedServer(serverExtras)) {
                this.benchmarkThread = BenchmarkRunner.startBenchmarkArray(ServerBenchmark.ProxyType.SSR
                        , results -> onTelePlusBenchmark(results)
                        , new JSONArray(ServerManager.getRecommendedJson("TelePlus")));
                this.benchmarkThread.start();
            } else {
                ServerManager.saveSelectedServer(this, serverExtras, false);
                connectTelePlusDr(serverExtras);
            }
        }
        catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onTelePlusRecErrorClose(view)).show();
        }
    }

    private static void onTelePlusRecErrorClose(View view) { }

    /**
     * Passes the full SSR parameter set — cipher, password, protocol, obfs and their parameters —
     * to the resistance service in SpeedPlus mode. All eight keys must be present, or the error
     * Snackbar is shown.
     */
    private void connectTelePlusDr(JSONObject serverExtras) {
        try {
            Intent i = new Intent(MainActivity.this, DigitalResistanceService.class);
            i.putExtra("EVENT_KEY", "CONNECT");
            i.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
            i.putExtra("REMOTE_SERVER",
                    serverExtras.getString("Address"));
            i.putExtra("REMOTE_PORT",
                    serverExtras.getString("Port"));
            i.putExtra("REMOTE_ENCRYPTION",
                    serverExtras.getString("Encryption"));
            i.putExtra("REMOTE_PASSWORD",
                    serverExtras.getString("Password"));
            i.putExtra("REMOTE_PROTOCOL",
                    serverExtras.getString("Protocol"));
            i.putExtra("REMOTE_OBFS",
                    serverExtras.getString("Obfs"));
            i.putExtra("REMOTE_OBFS_PARAM",
                    serverExtras.getString("Obfs_param"));
            i.putExtra("REMOTE_PROTOCOL_PARAM",
                    serverExtras.getString("Protocol_param"));
            // `ContextCompat` picks the foreground-service start on O and later and a plain start
            // before that.
            ContextCompat.startForegroundService(this, i);
        }
        catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onTelePlusDrErrorClose(view)).show();
        }
    }

    private static void onTelePlusDrErrorClose(View view) { }

    /**
     * Configures the shared global Trojan config from the chosen server, writes it to its config
     * file, and then starts the proxy service. Success arrives through `onStateChanged` or
     * `onServiceConnected`. A recommended entry is first replaced by a random recommended
     * GalaxyPlus server.
     */
    private void connectGalaxyPlus(JSONObject serverExtras) {
        try {
            if (ServerManager.isRecommendedServer(serverExtras)) {
                serverExtras = ServerManager.getRandomRecommended("GalaxyPlus");
                ServerManager.saveSelectedServer(this, serverExtras, true);
            } else {
                ServerManager.saveSelectedServer(this, serverExtras, false);
            }

            Globals.getTrojanConfigInstance().setEnableIpv6(false);
            Globals.getTrojanConfigInstance().setPassword(serverExtras.getString("Password"));
            Globals.getTrojanConfigInstance().setRemoteAddr(serverExtras.getString("Address"));
            Globals.getTrojanConfigInstance().setRemotePort(serverExtras.getInt("Port"));

            // With `Verify` true, the base64 `Cert` is decoded and written as UTF-8 text to the CA
            // path that the config points at, replacing any earlier file. With `Verify` false or
            // absent, certificate checking is turned off.
            boolean verify = serverExtras.optBoolean("Verify", false);
            if (verify) {
                Globals.getTrojanConfigInstance().setVerifyCert(verify);
                Globals.getTrojanConfigInstance().setCaCertPath(Globals.getCaCertPath());
                File cert = new File(Globals.getCaCertPath());
                String certData = serverExtras.getString("Cert");
                byte[] rawCertData = Base64.decode(certData, Base64.NO_WRAP);
                try (FileWriter writer = new FileWriter(cert)) {
                    writer.write(new String(rawCertData, StandardCharsets.UTF_8));
                    writer.flush();
                }
            }
            else {
                Globals.getTrojanConfigInstance().setVerifyCert(false);
            }
            // The config is written only after every setter has run, so the started service reads
            // one complete config.
            TrojanHelper.WriteTrojanConfig(Globals.getTrojanConfigInstance(), Globals.getTrojanConfigPath());
            ProxyHelper.startProxyService(this);
        }
        catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> { }).show();
        }
    }

    /**
     * Recommended entries are resolved to a random recommended MTSpeed server. The server's
     * `Secret` travels under the `REMOTE_ENCRYPTION` extra in `MODE_MT`.
     */
    private void connectMtSpeed(JSONObject serverExtras) {
        try {
            if(ServerManager.isRecommendedServer(serverExtras)) {
                serverExtras = ServerManager.getRandomRecommended("MTSpeed");
                ServerManager.saveSelectedServer(this,serverExtras,true);
            } else {
                ServerManager.saveSelectedServer(this,serverExtras,false);
            }
            Intent i = new Intent(MainActivity.this, DigitalResistanceService.class);
            i.putExtra("EVENT_KEY", "CONNECT");
            i.putExtra("MODE_KEY", "MODE_MT");
            i.putExtra("REMOTE_SERVER",
                    serverExtras.getString("Address"));
            i.putExtra("REMOTE_PORT",
                    serverExtras.getString("Port"));
            i.putExtra("REMOTE_ENCRYPTION",
                    serverExtras.getString("Secret"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            }
            else {
                startService(i);
            }
        }
        catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close),
                            view -> onMtSpeedErrorClose(view)).show();

        }
    }

    private static void onMtSpeedErrorClose(View view) { }

    /**
     * Creates an OpenConnect profile for the server address and stores the login as the `cu`/`cp`
     * preferences. These are the account credentials, unless `ShouldAuth` is false, in which case
     * the server's own credentials are used. The service is then started with the profile UUID. A
     * `JSONException` is rethrown as `IllegalArgumentException` so the callers' catch blocks show
     * the error.
     */
    private void connectCisco(JSONObject serverExtras) {
        try {
            if (ServerManager.isRecommendedServer(serverExtras)) {
                serverExtras = ServerManager.getRandomRecommended("Cisco");
                ServerManager.saveSelectedServer(this, serverExtras, true);
            } else {
                ServerManager.saveSelectedServer(this, serverExtras, false);
            }
            VpnProfile profile = ProfileManager.create(serverExtras.optString("Address"));
            PreferenceStore.putString(this, "cu", PreferenceStore
                    .getString(this, "USERNAME", ""));
            PreferenceStore.putString(this, "cp", PreferenceStore
                    .getString(this, "PASSWORD", ""));

            if(serverExtras.has("ShouldAuth") && !Boolean.parseBoolean(serverExtras.getString("ShouldAuth"))) {
                PreferenceStore.putString(this,"cu",serverExtras.getString("Username"));
                PreferenceStore.putString(this,"cp",serverExtras.getString("Password"));
            }

            Intent i = new Intent(MainActivity.this, OpenVpnService.class);
            i.putExtra("app.openconnect.UUID", profile.getUUID().toString());
            startService(i);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }
    }

    private static void onCiscoErrorClose(View view) { }

    /**
     * Saves the server and downloads its profile asynchronously; the actual connect happens in
     * `onProfileReceived`. A missing `Profile` gives an empty URL, which the request builder
     * rejects with an exception that the callers catch.
     */
    private void connectOpenVpn(JSONObject serverExtras)  {
        if(ServerManager.isRecommendedServer(serverExtras)) {
            serverExtras = ServerManager.getRandomRecommended("OpenVPN");
            ServerManager.saveSelectedServer(this, serverExtras, true);
        } else  {
            ServerManager.saveSelectedServer(this, serverExtras, false);
        }
        Request request = new Request.Builder()
                .url(serverExtras.optString("Profile")).build();
        VpnApiClient.getHttpClient().newCall(request).enqueue(profileCallback());
    }

    private static void onOpenVpnErrorClose(View view) {

    }

    /**
     * Starts the proxy VPN service in stunnel mode with the server address and port. It uses the
     * account credentials, or the server's own when `ShouldAuth` is false. Success comes back
     * through `onEvent`.
     */
    private void connectStunnelProxy(JSONObject serverExtras) {
        try {
            ServerManager.saveSelectedServer(this, serverExtras, false);
            Intent i = new Intent(MainActivity.this, ProxyVPNService.class);
            i.putExtra("EVENT_KEY", "CONNECT");
            i.putExtra("MODE_KEY", "CONNECT_STUNNEL");
            i.putExtra("REMOTE_SERVER",
                    serverExtras.getString("Address"));
            i.putExtra("REMOTE_PORT",
                    serverExtras.getString("Port"));
            i.putExtra("LOCAL_USERNAME",
                    PreferenceStore.getString(this,"USERNAME",""));
            i.putExtra("LOCAL_PASSWORD",
                    PreferenceStore.getString(this,"PASSWORD",""));
            if(serverExtras.has("ShouldAuth") && !Boolean.parseBoolean(serverExtras.getString("ShouldAuth"))) {
                i.putExtra("LOCAL_USERNAME",
                        serverExtras.getString("Username"));
                i.putExtra("LOCAL_PASSWORD",
                        serverExtras.getString("Password"));
            }
            startService(i);
        }
        catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onStunnelErrorClose(view)).show();
        }
    }

    private static void onStunnelErrorClose(View view) {
    }

    /**
     * Same parameters as `connectStunnelProxy`, but sent to the resistance service, so success
     * arrives through `onStatus` instead.
     */
    private void connectStunnelDr(JSONObject serverExtras) {
        try {
            ServerManager.saveSelectedServer(this, serverExtras, false);
            Intent i = new Intent(MainActivity.this, DigitalResistanceService.class);
            i.putExtra("EVENT_KEY", "CONNECT");
            i.putExtra("MODE_KEY", "CONNECT_STUNNEL");
            i.putExtra("REMOTE_SERVER",
                    serverExtras.getString("Address"));
            i.putExtra("REMOTE_PORT",
                    serverExtras.getString("Port"));
            i.putExtra("LOCAL_USERNAME",
                    PreferenceStore.getString(this,"USERNAME",""));
            i.putExtra("LOCAL_PASSWORD",
                    PreferenceStore.getString(this,"PASSWORD",""));
            if(serverExtras.has("ShouldAuth") && !Boolean.parseBoolean(serverExtras.getString("ShouldAuth"))) {
                i.putExtra("LOCAL_USERNAME",
                        serverExtras.getString("Username"));
                i.putExtra("LOCAL_PASSWORD",
                        serverExtras.getString("Password"));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(i);
            }
            else {
                startService(i);
            }
        }
        catch (Exception error) {
            hideProgress();
        Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.close), view -> onStunnelDrErrorClose(view)).show();

        }
    }

    private static void onStunnelDrErrorClose(View view) { }

    /**
     * May run on the benchmark thread, so a failure is reported through `runOnUiThread`. The other
     * path that reaches it, from `connectSsrRecommended`, already saves the selected server before
     * calling.
     */
    private void connectSpeedPlusProxy(JSONObject serverExtras) {
        try {
            Intent i = new Intent(MainActivity.this, ProxyVPNService.class);
            i.putExtra("EVENT_KEY", "CONNECT");
            i.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
            i.putExtra("REMOTE_SERVER",
                    serverExtras.getString("Address"));
            i.putExtra("REMOTE_PORT",
                    serverExtras.getString("Port"));
            i.putExtra("REMOTE_ENCRYPTION",
                    serverExtras.getString("Encryption"));
            i.putExtra("REMOTE_PASSWORD",
                    serverExtras.getString("Password"));
            i.putExtra("REMOTE_PROTOCOL",
                    serverExtras.getString("Protocol"));
            i.putExtra("REMOTE_OBFS",
                    serverExtras.getString("Obfs"));
            i.putExtra("REMOTE_OBFS_PARAM",
                    serverExtras.getString("Obfs_param"));
            i.putExtra("REMOTE_PROTOCOL_PARAM",
                    serverExtras.getString("Protocol_param"));
            ContextCompat.startForegroundService(this, i);
        }
        catch (Exception error) {
            MainActivity.this.runOnUiThread(() -> showConnectError());
        }
    }

    /**
     * Starts the proxy VPN service in Shadowsocks mode. It is reached directly for a specific
     * server, or from the benchmark callback for a recommended one.
     */
    void connectShadowsocksProxy(JSONObject serverExtras) {
        try {
            Intent i = new Intent(MainActivity.this, ProxyVPNService.class);
            i.putExtra("EVENT_KEY", "CONNECT");
            i.putExtra("MODE_KEY", "CONNECT_SHADOWSOCKS");
            i.putExtra("REMOTE_SERVER",
                    serverExtras.getString("Address"));
            i.putExtra("REMOTE_PORT",
                    serverExtras.getString("Port"));
            i.putExtra("REMOTE_ENCRYPTION",
                    serverExtras.getString("Encryption"));
            i.putExtra("REMOTE_PASSWORD",
                    serverExtras.getString("Password"));
            ContextCompat.startForegroundService(this, i);
        }
        catch (Exception error) {
            hideProgress();
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onShadowsocksErrorClose(view)).show();
        }
    }

    private static void onShadowsocksErrorClose(View view) {
    }

    private static void onEventErrorClose(View view) { }

    private static void onCiscoLastErrorClose(View view) { }

    private static void onOpenVpnLastErrorClose(View view) { }

    /**
     * Shared UI-thread error path used by `connectSpeedPlusProxy`.
     */
    private void showConnectError() {
        hideProgress();
        Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.close), view -> onConnectErrorClose(view)).show();
    }

    private static void onShadowsocksRecErrorClose(View view) {

    }

    private static void onSsrRecErrorClose(View view) {
    }

    private static void onConnectErrorClose(View view) { }


    /**
     * A missing `PowerManager` is treated as already exempt, so no request is made.
     */
    boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.
                POWER_SERVICE);
        if (powerManager != null) {
            return powerManager.isIgnoringBatteryOptimizations(getPackageName());
        }
        return true;
    }

    /**
     * An exempt app is sent to the general battery-optimisation settings list. Otherwise the
     * system dialog asking to exempt this package is opened. Failures, such as no activity
     * handling the intent, are ignored.
     */
    void requestBatteryOptimization() {
        try {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName))
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            startActivity(intent);
        } catch (Exception ex) { }
    }
    /*
    --------------------------------------------------------------------------------------------
    Connection Services Functions End
    --------------------------------------------------------------------------------------------
     */


    /*
    --------------------------------------------------------------------------------------------
    Connection Services Event Listeners Start
    --------------------------------------------------------------------------------------------
     */
    @Override
    public void onTestResult(String testUrl, boolean connected, long delay, String error) {}



    /**
     * Events from the resistance service. `EVENT_SUCCESS` redirects only for the four services
     * that service runs, so a stale event does not redirect for another service. `EVENT_ERROR`
     * shows the error and hides the progress.
     */
    @Override
    public void onStatus(String message, String event) {
        timber.log.Timber.v("Resistance Event : %s\nResistance Message : %s"
                ,event, message);
        if(event.equals("EVENT_SUCCESS")) {
            if(Arrays.asList("teleplus", "shadowgram", "telescope", "mtspeed").contains(getConnectedService().toLowerCase())) {
                connectOnUi();
            }
        } else if(event.equals("EVENT_ERROR")) {
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close)
                            , view -> onResistanceErrorClose(view)).show();
            hideProgress();
        }
    }

    private static void onResistanceErrorClose(View view) { }

    /**
     * Success callbacks arrive on background or binder threads, so the redirect is posted to the
     * UI thread.
     */
    private void connectOnUi() {
        runOnUiThread(() -> goToConnected());
    }

    void clearState() {

    }
    /**
     * `redirecting` makes the redirect happen at most once, even when several signals report
     * success, such as the bind-time check and a later state change. The connected screen replaces
     * this one in a cleared task.
     */
    private void goToConnected() {
        if(redirecting) {
            return;
        }
        hideProgress();
        lastConfig = null;
        clearState();
        Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        redirecting = true;
    }
    boolean redirecting = false;

    /**
     * Parses the downloaded text as an OpenVPN config and converts it to a profile. A server with
     * `Shared` set to "true" gets its `Password` as the shared password. Every other case uses the
     * stored account username and password. The profile is then launched. Any parse or launch
     * failure shows an error dialog.
     */
    void onProfileReceived(String responseBody) {
            timber.log.Timber.d("Profile Received");
            ByteArrayInputStream profileStream = new ByteArrayInputStream(responseBody.getBytes());
            InputStreamReader streamReader = new InputStreamReader(profileStream);
            BufferedReader profileReader = new BufferedReader(streamReader);
            ConfigParser cp = new ConfigParser();
            try {
                cp.parseConfig(profileReader);
                de.blinkt.openvpn.VpnProfile conf = cp.convertProfile();
                if(ServerManager.serverExtras.has("Shared")) {
                    if(Boolean.parseBoolean(ServerManager.serverExtras.getString("Shared"))) {
                        conf.sharedPassword = ServerManager.serverExtras.getString("Password");
                    } else {
                        conf.username = PreferenceStore.getString(this,"USERNAME","");
                        conf.password = PreferenceStore.getString(this,"PASSWORD","");
                    }
                } else {
                    conf.username = PreferenceStore.getString(this,"USERNAME","");
                    conf.password = PreferenceStore.getString(this,"PASSWORD","");
                }
                ProfileLauncher.launchProfile(MainActivity.this
                        , "Acme Tunnel", conf);
            }
            catch (Exception ex) {
                Dialog dialog = new android.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage("Unable to parse profile").setTitle("Error")
                        .setPositiveButton("Close", (dialogInterface, i) -> dismissError(
                                dialogInterface, i)).create();
                dialog.show();
            }
    }

    private static void dismissError(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
    /**
     * Events from the proxy VPN service. Only `speedplus`, `shadowsocks` and `stunnel`, the
     * services that `startConnection` sends through it, redirect on success. An error shows the
     * Snackbar and hides the progress.
     */
    @Override
    public void onEvent(String message, String event) {
        if(event.equals("EVENT_SUCCESS")) {
            if(getConnectedService().toLowerCase().equals("speedplus")
                    || getConnectedService().toLowerCase().equals("shadowsocks")
                    || getConnectedService().toLowerCase().equals("stunnel")) {
                connectOnUi();
            }
        } else if(event.equals("EVENT_ERROR")){
            Snackbar.make(connectButton, getString(R.string.unable_to_establish),
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.close), view -> onEventErrorClose(view)).show();
            hideProgress();
        }
    }

    /**
     * Set by the benchmark-based connect methods and joined by `disconnectAll`.
     */
    Thread benchmarkThread;

    /**
     * One shared generator, used to pick among benchmark results.
     */
    Random random = new Random();

    /**
     * Picks a uniformly random server from the benchmark results. For example, with 3 results
     * `nextInt(3)` returns 0 to 2. An empty result list falls back to a random recommended
     * Shadowsocks server. The pick is saved as a recommended selection before connecting.
     */
    private void onShadowsocksBenchmark(final List<ServerResult> results) {
            JSONObject serverExtras;
            if (results.size() > 0) {
                serverExtras = results.get(random.nextInt(results.size())).getConfig();
            }
            else {
                serverExtras = ServerManager.getRandomRecommended("Shadowsocks");
            }

            ServerManager.saveSelectedServer(MainActivity.this, serverExtras, true);
            connectShadowsocksProxy(serverExtras);
    }

    /**
     * Same selection rule as the Shadowsocks handler, with the SpeedPlus fallback, and then
     * connects through the proxy VPN service.
     */
    private void onSpeedPlusBenchmark(final List<ServerResult> results) {
        JSONObject serverExtras;
        if (results.size() > 0) {
            serverExtras = results.get(random.nextInt(results.size())).getConfig();
        }
        else {
            serverExtras = ServerManager.getRandomRecommended("SpeedPlus");
        }

        ServerManager.saveSelectedServer(MainActivity.this, serverExtras, true);
        connectSpeedPlusProxy(serverExtras);
    }

    /**
     * Same selection rule, with the TelePlus fallback, and then connects through the resistance
     * service.
     */
    private void onTelePlusBenchmark(final List<ServerResult> results) {
        JSONObject serverExtras;
        if (results.size() > 0) {
            serverExtras = results.get(random.nextInt(results.size())).getConfig();
        }
        else {
            serverExtras = ServerManager.getRandomRecommended("TelePlus");
        }
        ServerManager.saveSelectedServer(MainActivity.this, serverExtras, true);
        connectTelePlusDr(serverExtras);
    }


    /*
    --------------------------------------------------------------------------------------------
    Connection Services Event Listeners End
    --------------------------------------------------------------------------------------------
     */

    @Override
    protected void onPause() {
        // Each unbind has its own try because `unbindService` throws when the connection is not
        // bound. Unbinding does not call `onServiceDisconnected`, so the service fields keep their
        // last values until the next bind overwrites them.
        super.onPause();
        resumed = false;
        try {
            if (proxyVpnService != null)
                proxyVpnService.unregisterCallback(this);
            unbindService(proxyConnection);
        } catch (Exception e) { }
        try {
            if (digitalResistanceService != null)
                digitalResistanceService.unregisterListener(this);
            unbindService(digitalResistanceConnection);
        } catch (Exception e) {
        }

        try {
            unbindService(openVpnConnection);
        } catch (Exception e){}

        if (vpnStateService != null)
            vpnStateService.unregisterListener(vpnStateListener);
        try {
            unbindService(vpnStateConnection);
        } catch (Exception e) {
        }

        // `vpnConnector` is dereferenced directly here, so this relies on onResume having created
        // it.
        if(vpnConnector.service != null) {
            timber.log.Timber.v("Cisco State : %s"
                    , vpnConnector.service.getConnectionStateName());
        }
        vpnConnector.unbind();

        try {
            VpnStatus.removeStateListener(openVpnListener);
        } catch (Exception e) {}
    }

    @Override
    protected void onDestroy() {
        // Dismisses both dialogs before dropping them, so their windows are not left attached to
        // the destroyed activity. The five unbind calls share one try block, so an exception from
        // one unbind skips the calls after it.
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (connectingDialog != null) {
            connectingDialog.dismiss();
        }
        connectingDialog = null;
        try {
            unbindService(vpnStateConnection);
            unbindService(proxyConnection);
            unbindService(digitalResistanceConnection);
            unbindService(openVpnConnection);
            vpnConnector.unbind();
        } catch (Exception ignored) {
        }
        // Closes the Trojan connection that onCreate opened, and then clears the references so the
        // destroyed activity no longer holds service objects.
        trojanConnection.disconnect(this);
        vpnConnector = null;
        openVpnConnection = null;
        openVpnBinder = null;
        proxyVpnService = null;
        proxyConnection = null;
        digitalResistanceConnection = null;
        digitalResistanceService = null;
    }

    @Override
    protected void onResume() {
        // Binds the proxy, resistance, OpenVPN and strongSwan services again on every resume, and
        // each bind is in its own try. Binding with `BIND_AUTO_CREATE` creates a service that is
        // not running. The bind callbacks then fill the fields that `reconnectIfReady` waits for.
        super.onResume();
        try {
            bindService(new Intent(this, ProxyVPNService.class), proxyConnection,
                    BIND_AUTO_CREATE);
        } catch (Exception e){}
        try {
            bindService(new Intent(this, DigitalResistanceService.class),
                    digitalResistanceConnection, BIND_AUTO_CREATE);
        } catch (Exception e){}
        try {
            Intent ovpn = new Intent(this,OpenVPNService.class);
            ovpn.setAction("de.blinkt.openvpn.START_SERVICE");
            bindService(ovpn, openVpnConnection, BIND_AUTO_CREATE);
        } catch (Exception e){}
        try {
            Intent intent = new Intent(this, VpnStateService.class);
            bindService(intent, vpnStateConnection, BIND_AUTO_CREATE);
        } catch (Exception e){}
        try {
            // The anonymous connector redirects when the Cisco service reports `STATE_CONNECTED`
            // while `cisco` is the connected service. Every other update is only logged.
            vpnConnector = new VPNConnector(this, false) {
                @Override
                public void onUpdate(OpenVpnService service) {
                    int serviceState = service.getConnectionState();
                    timber.log.Timber.v("Cisco Status : %s"
                            , service.getConnectionStateName());
                    if (getConnectedService().toLowerCase().equals("cisco")
                            && serviceState  == OpenVpnService.STATE_CONNECTED
                    )
                        connectOnUi();
                    }
                };
        } catch (Exception e){}
        try {
            // The OpenVPN listener is registered last, after the bindings are requested; onPause
            // removes it.
            VpnStatus.addStateListener(openVpnListener);
        } catch (Exception e){}
        resumed = true;
    }

}
