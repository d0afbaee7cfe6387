/*
 * Screen shown while a tunnel is up: it shows account expiry details, a live elapsed-time counter
 * and a disconnect button. On create it fills the expiry fields from the cached Constants.Sys
 * JSON, or fetches that JSON over HTTP with the stored username and password and caches it. Each
 * resume checks, according to Constants.CurrentService, whether the chosen tunnel is still up,
 * registers a VpnStatus listener, creates a VPNConnector and binds OpenVPNService; onPause undoes
 * the timer, the listener and both bindings. Every path that finds the tunnel down, and the
 * disconnect button, ends in ShowNotConntected, which opens SelectService and finishes this
 * screen.
 */
package net.melvono.tunnelingbase;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.melvono.tunnelingbase.events.DisconnectVPNMessage;
import net.melvono.tunnelingbase.services.ProxyVPNService;
import net.melvono.tunnelingbase.tools.Constants;
import net.melvono.tunnelingbase.tools.SharedPreferenceHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConnectedActivity extends AppCompatActivity {
    ProgressDialog loadingDialog;
    @BindView(R.id.dayleft1)
    TextView dayLeft;
    @BindView(R.id.connection_time1)
    TextView connectionTime;

    @BindView(R.id.timeleft1)
    TextView expireDate;
    ConnectedActivity self = this;
    final Context mContext = this;
    /**
     * Created with the activity on the main thread, so runnable t posted here updates views on
     * that thread.
     */
    Handler timer = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any layout is inflated, lets Calligraphy apply
        // its fonts to the views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Builds the dialog once and reuses it; it is not shown when it is already showing or the
     * activity is finishing, because showing a dialog on a finishing activity can leak its window.
     */
    void ShowLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("در حال بارگذاری");
        }
        if (!loadingDialog.isShowing() && !isFinishing())
            loadingDialog.show();
    }

    /**
     * Does nothing if ShowLoading never created the dialog.
     */
    void HideLoading() {
        if (loadingDialog != null && !self.isFinishing())
            loadingDialog.dismiss();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null)
            loadingDialog.dismiss();
        // Clearing the reference makes a late HTTP onFinish, arriving after destroy, skip the
        // dismiss in HideLoading.
        loadingDialog = null;
    }

    private VPNConnector mConn;
    static boolean isExited = false;


    @OnClick(R.id.disconnect_button)
    void onDisconnected() {
        try {
            mConn.service.stopVPN();
        } catch (Exception s) {
            s.printStackTrace();
        }
        EventBus.getDefault().post(new DisconnectVPNMessage());
        try {
            if (mService != null) {

                if (mService.getManagement() != null) {
                    mService.getManagement().stopVPN(false);
                }
            }
        } catch (Exception d) {
            d.printStackTrace();
        }
        try {
            // The profile is marked disconnected before the service is told to stop.
            ProfileManager.setConntectedVpnProfileDisconnected(self);
            Intent intent = new Intent(self, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception s) {
            s.printStackTrace();
        }

        ShowNotConntected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        ButterKnife.bind(this);
        // onResume posts t as well, and onPause removes every pending post of t.
        timer.postDelayed(t, 100);
        // Constants.Sys caches the account JSON for the whole process, so the request runs only
        // until one response has arrived.
        if (Constants.Sys == null) {
            AsyncHttpClient client = new AsyncHttpClient();
            // Uri.encode escapes the stored credentials for the query string. Credentials that
            // were never stored go in as empty strings.
            String url = String.format("https://accounts.example/IBSng/user/app_etebar.php?username=%s&password=%s", Uri.encode(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "")), Uri.encode(SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "")));
            client.get(this, url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    // The response is cached before it is parsed, so a reply without "sys" is
                    // still cached and the else branch below will meet the same exception.
                    Constants.Sys = response;
                    try {
                        // Expects {"sys":{"ExpireDate":string,"ExpireAt":int}}. A missing key or a
                        // wrong type throws a JSONException, which is caught, and the text views
                        // keep their old text.
                        expireDate.setText(Constants.Sys.getJSONObject("sys").getString("ExpireDate"));
                        dayLeft.setText(String.valueOf(Constants.Sys.getJSONObject("sys").getInt("ExpireAt")));

                    } catch (Exception d) {
                        d.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Constants.Sys stays null here, so the next onCreate tries the request again.
                    Toast.makeText(mContext, "عدم برقراری ارتباط با سرور", Toast.LENGTH_LONG).show();

                }

                @Override
                public void onStart() {
                    super.onStart();
                    ShowLoading();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    // onFinish runs after both success and failure, so the spinner is removed
                    // either way.
                    HideLoading();
                }
            });
        } else {
            try {
                expireDate.setText(Constants.Sys.getJSONObject("sys").getString("ExpireDate"));
                dayLeft.setText(String.valueOf(Constants.Sys.getJSONObject("sys").getInt("ExpireAt")));

            } catch (Exception d) {
                d.printStackTrace();
            }
        }
    }

    void ShowNotConntected() {
        // Once finish() has run, isFinishing is true. The listener, onUpdate and the resume checks
        // can all call this, but only the first call starts SelectService.
        if (!isFinishing()) {
            Intent i = new Intent(this, SelectService.class);
            startActivity(i);
            finish();
        }
    }

    protected OpenVPNService mService;


    /**
     * mService is non-null only between onServiceConnected and onServiceDisconnected.
     * onDisconnected checks it before use.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        timer.postDelayed(t, 100);
        // A new connector is made on every resume, and onPause unbinds it.
        mConn = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {

                int state = service.getConnectionState();
                Log.e("Status", String.valueOf(state));

                // Leaves the screen only when the state equals 6 and Cisco is the current service.
                // Other states and services are ignored here.
                if (state == 6 && Constants.CurrentService == Constants.ServiceName.Cisco) {
                    ShowNotConntected();
                }


            }
        };
        // The proxy-based services are judged by the static ProxyVPNService.isConnected flag.
        if ((Constants.CurrentService == Constants.ServiceName.STUNNEL || Constants.CurrentService == Constants.ServiceName.SHADOWSOCKS) && !ProxyVPNService.isConnected) {
            ShowNotConntected();

        }
        try {
            // The last level seen covers a drop that happened while paused. The listener added
            // next covers later changes.
            if (VpnStatus.mLastLevel == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED && Constants.CurrentService == Constants.ServiceName.OpenVPN) {
                ShowNotConntected();
            }
            VpnStatus.addStateListener(stateListener);
        } catch (Exception s) {
                s.printStackTrace();
        }

        try {
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            // BIND_AUTO_CREATE starts OpenVPNService if it is not running, so mService becomes
            // available for onDisconnected.
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception a) {
            a.printStackTrace();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.removeCallbacks(t);
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception s) {
            s.printStackTrace();
        }
        // Logs the state only when the connector has a bound service.
        if (mConn.service != null) {
            Log.d("TAG", String.valueOf(mConn.service.getConnectionState()));
        }
        mConn.unbind();
        try {
            // Wrapped in a try because the bind in onResume may have failed.
            unbindService(mConnection);
        } catch (Exception a) {
            a.printStackTrace();
        }
    }

    VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
            // Same OpenVPN check as onResume, run on each status update while registered, which is
            // between onResume and onPause.
            if(level== VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED && Constants.CurrentService.equals(Constants.ServiceName.OpenVPN)){
                ShowNotConntected();
            }
        }
    };

    // Refreshes the elapsed connection time shown on screen.
    Runnable t = new Runnable() {
        @Override
        public void run() {

            String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // "TIME" holds the start as yyyy-MM-dd HH:mm:ss. The default "0" means no start is
            // stored, so the current time is used and the counter reads 00:00:00.
            String conntectedOn = SharedPreferenceHelper.getSharedPreferenceString(getBaseContext(), "TIME", "0");
            SimpleDateFormat format = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date date1 = new Date();
            // If parsing fails, date1 keeps the new Date() from just above, so the difference is a
            // few milliseconds.
            try {
                if (conntectedOn.equals("0")) {
                    date1 = format.parse(currentDateandTime);
                } else {
                    date1 = format.parse(conntectedOn);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Date date2 = new Date();

            long difference = date2.getTime() - date1.getTime();

            // Minutes and seconds are the remainders after whole hours and whole minutes are taken
            // out. For example, 3,725,000 ms gives 1 h, 62−60=2 min and 3725−3720=5 s, shown as
            // "01:02:05". Hours are not capped, so 26 h shows as "26:…".
            String total = String.format(Locale.ENGLISH, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(difference),
                    TimeUnit.MILLISECONDS.toMinutes(difference)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                            .toHours(difference)),
                    TimeUnit.MILLISECONDS.toSeconds(difference)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                            .toMinutes(difference)));
            connectionTime.setText(total);

            // Reposts itself every 100 ms. The chain stops only when onPause calls
            // removeCallbacks.
            timer.postDelayed(this, 100);

        }
    };
}
