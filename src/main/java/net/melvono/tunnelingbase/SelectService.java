/*
 * Main screen after login. It loads a remote JSON config from a primary host, then a backup host,
 * then the last cached copy, and fills the protocol and server spinners from it. It also checks
 * account status and the app version, and starts a tunnel for the chosen protocol when connect is
 * pressed. Connection state arrives from two sources, the Cisco VPNConnector callback and the
 * OpenVPN VpnStatus listener, and both are turned into VPNMessage events on EventBus. The activity
 * receives those events between onStart and onStop to close the connecting dialog or move to
 * ConnectedActivity. State is shared through static Constants fields: API_Object holds the config,
 * Sys the account record and CurrentService the selected protocol.
 */
package net.melvono.tunnelingbase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.melvono.tunnelingbase.events.DisconnectVPNMessage;
import net.melvono.tunnelingbase.events.VPNMessage;
import net.melvono.tunnelingbase.services.BaseService;
import net.melvono.tunnelingbase.services.Cisco;
import net.melvono.tunnelingbase.services.OpenVPN;
import net.melvono.tunnelingbase.services.ProxyVPNService;
import net.melvono.tunnelingbase.tools.Connectivity;
import net.melvono.tunnelingbase.tools.Constants;
import net.melvono.tunnelingbase.tools.SharedPreferenceHelper;
import net.melvono.tunnelingbase.tools.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SelectService extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shows country names from servers; its selected position is translated through serverIndexes
     * before indexing the config array.
     */
    @BindView(R.id.spinner) Spinner Servers;
    /**
     * Lists the four protocol names; its positions 0 to 3 are matched by number in the
     * item-selected listener, so the array order in onCreate must stay in step with it.
     */
    @BindView(R.id.mode) Spinner Services;

    /**
     * Display names for the server spinner, rebuilt by GetServiceServers on every protocol change
     * or config load.
     */
    List<String> servers = new ArrayList<String>();
    /**
     * Parallel to servers: entry k is the index in the config array of the server shown at spinner
     * position k. For example, with config [A, B(VIP), C] and a non-VIP account, servers is [A, C]
     * and serverIndexes is [0, 2].
     */
    List<Integer> serverIndexes = new ArrayList<Integer>();

    /**
     * Replaced with a fresh dialog on every ShowLoading, so only one loading dialog exists at a
     * time and whichever request finishes first hides it.
     */
    ProgressDialog loadingDialog;
    /**
     * Created once by ShowConnecting and reused, so its cancel listener is attached only once.
     */
    ProgressDialog ConnectingDialog;

    /**
     * Lets anonymous listeners reach the activity, where this would refer to the listener object.
     */
    SelectService self = this;

    /**
     * Created in onResume and unbound in onPause, so it exists only while the activity is resumed;
     * onPause dereferences it without a null check and relies on onResume having run.
     */
    private VPNConnector ciscoConnector;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The service reference stays null until the connector has bound, so the state is logged
        // only when it is available.
        if (ciscoConnector.service != null){
            Log.d("TAG", String.valueOf(ciscoConnector.service.getConnectionState()));
        }
        // Pairs with the connector built in onResume; the next onResume builds a new one.
        ciscoConnector.unbind();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The callback reports every state change of the Cisco service while the activity is
        // resumed.
        ciscoConnector = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // Raw numeric state from OpenVpnService; the existing comments mark 5 as connected
                // and 6 as disconnected.
                int state = service.getConnectionState();

                Log.d("CISCO", String.valueOf(state));

                // The callback fires whatever protocol is selected, so Cisco states are ignored
                // unless Cisco is the current protocol. Otherwise a Cisco disconnect could close
                // the dialog of another protocol's attempt.
                if (Constants.CurrentService.equals(Constants.ServiceName.Cisco)) {
                    if (state == 5) { // VPNs Connected
                        EventBus.getDefault().post(new VPNMessage(VPNMessage.MessageType.Connected));
                    } else if (state == 6) { // Disconnected
                        EventBus.getDefault().post(new VPNMessage(VPNMessage.MessageType.Disconnected));
                    } else if (state == 2) {
                        // This state only closes the connecting dialog, without posting an event,
                        // so the activity stays on this screen.
                        HideConnecting();
                    }
                }
            }
        };
        try {
            // Registration is wrapped so that a failure here does not abort onResume after the
            // Cisco connector has already been created.
            VpnStatus.addStateListener(OpenVPNListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops OpenVPN state updates from posting events on behalf of an activity that is gone.
        VpnStatus.removeStateListener(OpenVPNListener);
        // Dropping the dialog references lets the dialogs be collected along with the activity.
        loadingDialog = null;
        ConnectingDialog=null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onVPNMessageRecieved receives events only between this register and the unregister in
        // onStop, so state posted while the activity is stopped is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speed_service_activity);

        // Binds the @BindView spinners and the @OnClick handlers. It must come after
        // setContentView, because the views are looked up in that layout.
        ButterKnife.bind(this);

        // Answers must be initialised before the spinner listener calls logCustom.
        Fabric.with(this, new Answers());

        // If the proxy tunnel is already up, the connected screen opens at once. finish() does not
        // end onCreate, so the rest of the setup still runs.
        if (ProxyVPNService.isConnected) {
            ShowConnectedActivity();
            finish();
        }

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // A null tint list keeps the menu icons in their own colours instead of tinting them.
        navigationView.setItemIconTintList(null);

        // Position in this array is the key used by onItemSelected and must match its branch
        // order.
        String[] services = {"Shadowsocks", "Stunnel", "Cisco", "OpenVPN"};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, services);

        Services.setAdapter(adapter);

        // Matches the spinner's initial position 0, so a config arriving later through
        // PopulateObject loads Shadowsocks servers first.
        Constants.CurrentService = Constants.ServiceName.SHADOWSOCKS;

        // The spinner also reports its initial selection. On a first launch API_Object is still
        // null then, so the call is ignored and PopulateObject fills the server list once the
        // config arrives.
        Services.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Without a config there are no server arrays to read, so the selection is
                // ignored; CurrentService also stays unchanged.
                if (Constants.API_Object != null) {
                    if (position == 0) {
                        GetServiceServers(Constants.ServiceName.SHADOWSOCKS);

                        Answers.getInstance().logCustom(new CustomEvent("Selected Service")
                                .putCustomAttribute("Selected Service", "ShadowSocks"));

                    } else if (position == 1) {
                        GetServiceServers(Constants.ServiceName.STUNNEL);

                        Answers.getInstance().logCustom(new CustomEvent("Selected Service")
                                .putCustomAttribute("Selected Service", "Stunnel"));

                    } else if (position == 2) {
                        GetServiceServers(Constants.ServiceName.Cisco);

                        Answers.getInstance().logCustom(new CustomEvent("Selected Service")
                                .putCustomAttribute("Selected Service", "Cisco"));

                    } else if (position == 3) {
                        GetServiceServers(Constants.ServiceName.OpenVPN);

                        Answers.getInstance().logCustom(new CustomEvent("Selected Service")
                                .putCustomAttribute("Selected Service", "OpenVPN"));
                    }
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With no network the blocking error closes the activity on OK, but the code below still
        // runs and its requests fail into their own handlers.
        if (!Connectivity.isConnected(this)) {
            ShowError("برای استفاده از این برنامه باید به اینترنت متصل باشید",
                    "خطا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }

        // Sys is static, so this runs once per process. The cached account is loaded first so that
        // Sys has a value even if the refresh request fails.
        if (Constants.Sys == null) {
            LoadUserTicket();
            ObtainUserTicket();
        }

        // A config already in memory from earlier in the same process is reused, so only the
        // version check runs; otherwise the primary, backup and cache chain starts.
        if (Constants.API_Object==null) {
            LoadServerObject();
        }else{
            CheckForNewVersion();
        }

    }

    /**
     * Restores the account JSON that SaveUserDetails stored under "user". An empty value means app
     * data was cleared, so the user is sent back to login. A parse failure leaves Sys null.
     */
    void LoadUserTicket(){
        String object = SharedPreferenceHelper.getSharedPreferenceString(this,"user","");

        if (object.equals("")) {
            ShowError("داده های برنامه پاک شده است.",
                    "خطا", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Logout();
                }
            });
        } else {
            try {
                Constants.Sys=new JSONObject(object);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Compares General.Version from the config with a fixed build number and offers General.AppUrl
     * when the config is newer. For example, Version 146 against 145 shows the dialog, and 145
     * does not. A missing key throws, the exception is caught and no dialog appears.
     */
    void CheckForNewVersion() {
        int LatestVersion;
        int CurrentVersion;
        Boolean IsMandatory;
        String LatestLink;


        try {
            LatestVersion = Constants.API_Object.getJSONObject("General").getInt("Version");
            LatestLink=Constants.API_Object.getJSONObject("General").getString("AppUrl");
            IsMandatory=Constants.API_Object.getJSONObject("General").getBoolean("ForceUpdate");

            // Fixed build number of this app, compared against the config's Version; equal or
            // higher means no prompt.
            CurrentVersion=145;

            if (CurrentVersion<LatestVersion){
                // When ForceUpdate is true the dialog cannot be cancelled and has only the
                // download button, so the user cannot dismiss it and keep using the screen.
                AlertDialog dlg=new AlertDialog.Builder(this)
                        .setTitle("به روز رسانی نرم افزار")
                        .setMessage("نسخه جدید SampleTunnel آماده دانلود میباشد ؛ لطفا جهت دانلود این نسخه اقدام نمایید.")
                        .setCancelable(!IsMandatory)
                        .setPositiveButton("دانلود", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                // LatestLink and IsMandatory are read inside the listener, which
                                // works only because each is assigned exactly once and is
                                // therefore effectively final.
                                i.setData(Uri.parse(LatestLink));

                                startActivity(i);

                                // For a forced update the activity closes after handing off to the
                                // browser, so the old version cannot be used.
                                if (IsMandatory){
                                    finish();
                                }
                            }
                        })
                        .create();

                dlg.show();
            }


        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The whole response string is stored so that LoadUserTicket can rebuild Sys from it on a
     * later launch.
     */
    private void SaveUserDetails(String user){
        SharedPreferenceHelper.setSharedPreferenceString(this,"user",user);
    }

    /**
     * Refreshes the account record using the stored username and password, URL-encoded into the
     * query. Status OK or FirstUse saves the response and sets Sys only when ExpireAt is positive.
     * Status Expired, or ExpireAt of zero or less, shows the expiry dialog. Any other status, or a
     * response without "sys", is ignored.
     */
    void ObtainUserTicket(){
        AsyncHttpClient client=new AsyncHttpClient();
        client.get(this,String.format("https://accounts.example/IBSng/user/app_etebar.php?username=%s&password=%s",
                Uri.encode(SharedPreferenceHelper.getSharedPreferenceString(this,"USERNAME","")),
                Uri.encode(SharedPreferenceHelper.getSharedPreferenceString(this,"PASSWORD",""))), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.has("sys")){
                    try {
                        String Status=response.getJSONObject("sys").getString("Status");
                        int ExpireAt=response.getJSONObject("sys").getInt("ExpireAt");

                        // Example: a response with Status OK and ExpireAt 0 is still saved to
                        // preferences, but Sys is not updated and ShowExpired runs.
                        if (Status.equals("OK") || Status.equals("FirstUse")){
                            SaveUserDetails(response.toString());

                            if (ExpireAt>0){
                                Constants.Sys =response;
                            }else{
                                ShowExpired();
                            }

                        }else if (Status.equals("Expired")){
                            ShowExpired();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // On failure only a toast is shown, and the cached Sys from LoadUserTicket, if
                // any, stays in use.
                ShowToast("عدم برقراری ارتباط با سرور");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ShowToast("عدم برقراری ارتباط با سرور");
            }

            @Override
            public void onStart() {
                super.onStart();
                // The loading dialog brackets the request; onFinish runs after either success or
                // failure.
                ShowLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                HideLoading();
            }
        });
    }

    /**
     * Both buttons end in Logout. The recharge button first opens General.RechargeUrl; if the
     * config is missing or lacks that key, the exception is swallowed before Logout is reached and
     * the dialog just closes.
     */
    void ShowExpired(){
        AlertDialog dlg=new AlertDialog.Builder(self)
                .setMessage("اعتبار اکانت شما به پایان رسیده است")
                .setTitle("خطا")
                .setPositiveButton("تمدید اکانت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String website = Constants.API_Object.getJSONObject("General").getString("RechargeUrl");
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(website));

                            startActivity(i);

                            Logout();

                        }catch (Exception e){}
                    }
                })
                .setNegativeButton("بستن", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Logout();
                    }
                })
                .create();

        dlg.show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer opens from the END edge, so back closes it before it leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with General.DirectCall filled in; it does not place the
     * call. A missing key or config does nothing.
     */
    @OnClick(R.id.btnCall)
    void onCall(){
        if (Constants.API_Object!=null){
            try {
                String tell=Constants.API_Object.getJSONObject("General").getString("DirectCall");

                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +tell));
                startActivity(intent);
            }catch (Exception e){

            }
        }
    }


    /**
     * Opens General.Telegram as a URI with ACTION_VIEW; any failure to read the key or start the
     * activity is ignored.
     */
    @OnClick(R.id.btnTelegram)
    void onTelegram() {
        if (Constants.API_Object != null) {
            try {
                String website = Constants.API_Object.getJSONObject("General").getString("Telegram");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(website));

                startActivity(i);
            } catch (Exception e) {

            }
        }

    }

    /**
     * The mailto: URI with ACTION_SENDTO limits the chooser to apps that handle email.
     */
    @OnClick(R.id.btnEmail)
    void onEmail(){
        if (Constants.API_Object!=null){
            try {
                String email=Constants.API_Object.getJSONObject("General").getString("Email");
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(String.format("mailto:%s",email)));
                startActivity(Intent.createChooser(emailIntent, "Send feedback"));
            }catch (Exception e){

            }
        }
    }

    /**
     * Opens General.HomePage; it does nothing when the config is not loaded.
     */
    @OnClick(R.id.btnWebsite)
    void onWebsite(){
        if (Constants.API_Object!=null){
            try {
                String website=Constants.API_Object.getJSONObject("General").getString("HomePage");
                Intent i=new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(website));

                startActivity(i);
            }catch (Exception e){

            }
        }
    }

    /**
     * Dispatches drawer items by id. Every path falls through to closing the drawer, and true
     * marks the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Makes a fresh account request rather than using Sys, and shows ExpireAt and ExpireDate
        // in a dialog without updating Sys or the stored copy.
        if (id == R.id.nav_userpanel) {
            AsyncHttpClient client=new AsyncHttpClient();

            client.get(this, String.format("https://accounts.example/IBSng/user/app_etebar.php?username=%s&password=%s",
                    Uri.encode(SharedPreferenceHelper.getSharedPreferenceString(this,"USERNAME","")),
                    Uri.encode(SharedPreferenceHelper.getSharedPreferenceString(this,"PASSWORD",""))), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    if (response.has("sys")){
                        View dialoglayout=getLayoutInflater().inflate(R.layout.user_panel,null);
                        TextView remains=(TextView)dialoglayout.findViewById(R.id.txtRemain);
                        TextView expire=(TextView)dialoglayout.findViewById(R.id.txtExpire);

                        try {
                            // ExpireAt is read as a string here, while ObtainUserTicket reads it
                            // as an int; a failure on either field leaves the text views empty.
                            remains.setText(response.getJSONObject("sys").getString("ExpireAt"));
                            expire.setText(response.getJSONObject("sys").getString("ExpireDate"));
                        }catch (Exception e){

                        }

                        AlertDialog dlg=new AlertDialog.Builder(self)
                                .setView(dialoglayout)
                                .setPositiveButton("تمدید اکانت", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            String website=Constants.API_Object.getJSONObject("General").getString("RechargeUrl");
                                            Intent i=new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(website));

                                            startActivity(i);
                                        }catch (Exception e){

                                        }
                                    }
                                })
                                .setNegativeButton("بستن", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        dlg.show();
                    }else{
                        // A response without "sys" is treated as a failed lookup.
                        ShowError("خطا در دریافت اطلاعات", "خطا", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    ShowError("عدم برقراری ارتباط با سرور", "خطا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    ShowError("عدم برقراری ارتباط با سرور", "خطا", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onStart() {
                    super.onStart();
                    ShowLoading();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    HideLoading();

                }
            });

        }else if (id==R.id.nav_logout){

            // Same steps as Logout, but behind a yes/no confirmation, and run against self because
            // this is inside a listener.
            new AlertDialog.Builder(this)
                    .setTitle("خروج از حساب کاربری")
                    .setMessage("آیا مایلید از حساب کاربری خود خارج شوید ؟")
                    .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i=new Intent(self,LoginActivity.class);
                            startActivity(i);

                            SharedPreferenceHelper.setSharedPreferenceString(self,"USERNAME","");
                            SharedPreferenceHelper.setSharedPreferenceString(self,"PASSWORD","");

                            finish();
                        }
                    })
                    .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

        } else if (id == R.id.nav_share) {
            // Any failure from the share helper is swallowed, so the drawer still closes.
            try {
                Utils.ShareApp(this);
            }catch (Exception e){}

        } else if (id == R.id.nav_website) {
            if (Constants.API_Object!=null){
                try {
                    String website=Constants.API_Object.getJSONObject("General").getString("HomePage");
                    Intent i=new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(website));

                    startActivity(i);
                }catch (Exception e){

                }
            }


        } else if (id == R.id.nav_contact) {
            // Sends the contact form as form fields from, subject and message. Each outcome shows
            // its own toast, and the dialog is dismissed in onFinish after either one.
            View dialoglayout=getLayoutInflater().inflate(R.layout.contact_layout,null);
            final TextView txtSubject=(TextView)dialoglayout.findViewById(R.id.txtSubject);
            final TextView txtMessage=(TextView)dialoglayout.findViewById(R.id.txtMessage);
            final TextView txtEmail=(TextView)dialoglayout.findViewById(R.id.txtEmail);

            AlertDialog dlg=new AlertDialog.Builder(self)
                    .setView(dialoglayout)
                    .setPositiveButton("ارسال", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                AsyncHttpClient client=new AsyncHttpClient();
                                RequestParams params=new RequestParams();

                                params.add("from",txtEmail.getText().toString());
                                params.add("subject",txtSubject.getText().toString());
                                params.add("message",txtMessage.getText().toString());

                                client.post("http://config.example/app/contacts.php", params, new TextHttpResponseHandler() {
                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        // getBaseContext is used because this code runs inside the
                                        // response handler, where this is not the activity.
                                        Toast.makeText(getBaseContext(),"خطا در ارسال پیام",Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                        Toast.makeText(getBaseContext(),"پیام شما با موفقیت ارسال شد",Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onFinish() {
                                        super.onFinish();
                                        dialog.dismiss();
                                    }
                                });
                            } catch (Exception e) {

                            }
                        }
                    })
                    .setNegativeButton("بستن", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            dlg.show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.END);
        return true;
    }

    /**
     * Returns to login and clears the stored credentials. The static Sys and API_Object are left
     * as they are.
     */
    void Logout(){
        Intent i=new Intent(this,LoginActivity.class);
        startActivity(i);

        SharedPreferenceHelper.setSharedPreferenceString(this, "USERNAME", "");
        SharedPreferenceHelper.setSharedPreferenceString(this, "PASSWORD", "");

        finish();
    }

    /**
     * Records the time of the attempt under TIME, then asks for VPN permission. VpnService.prepare
     * returns an intent only when the user's consent is still needed; when it returns null,
     * onActivityResult is called directly with RESULT_OK, so both paths reach the same connect
     * code.
     */
    @OnClick(R.id.btnConnect)
    void onConnectClicked() {

        // The pattern gives year-month-day and 24-hour hours:minutes:seconds in the device's
        // default locale.
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        SharedPreferenceHelper.setSharedPreferenceString(getBaseContext(), "TIME", currentDateandTime);

        Intent intent = VpnService.prepare(getBaseContext());

        if (intent != null) {
            startActivityForResult(intent, 0);
        } else
            onActivityResult(0, Activity.RESULT_OK, null);

    }

    @OnClick(R.id.btnMenu)
    void OnMenuClicked(){
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.END);
    }

    /**
     * EventBus's default thread mode delivers on the posting thread. Connected closes the dialog
     * and opens ConnectedActivity, which also finishes this activity; Disconnected only closes the
     * dialog so the user can retry.
     */
    @Subscribe
    public void onVPNMessageRecieved(VPNMessage message) {

        if (message.getState().equals(VPNMessage.MessageType.Connected)) {
            HideConnecting();
            ShowConnectedActivity();
        } else if (message.getState().equals(VPNMessage.MessageType.Disconnected)) {
            HideConnecting();
        }
    }

    /**
     * First step of the config chain. Success stores the config in Constants, checks the version,
     * caches it and fills the server spinner. Either failure overload moves on to
     * BackupServerObject.
     */
    void LoadServerObject() {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get("https://config.example/mobapp/Config.json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The config must be set before PopulateObject, because GetServiceServers reads
                // the arrays from Constants.API_Object, not from the argument.
                Constants.API_Object=response;
                CheckForNewVersion();
                PopulateObject(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                BackupServerObject();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                BackupServerObject();
            }

            @Override
            public void onStart() {
                super.onStart();
                ShowLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                HideLoading();
            }
        });
    }

    /**
     * Second step: the same handling against the backup host. On failure it falls back to the
     * cached copy in OfflineObject.
     */
    void BackupServerObject() {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get("https://config-backup.example/mobapp/Config.json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Constants.API_Object=response;
                CheckForNewVersion();
                PopulateObject(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                OfflineObject();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                OfflineObject();
            }

            @Override
            public void onStart() {
                super.onStart();
                ShowLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                HideLoading();
            }
        });
    }

    /**
     * Last step: reads the config that PopulateObject cached under "server". If there is none, a
     * blocking error closes the activity. The version check is not run for a cached copy.
     */
    private void OfflineObject(){
        String object=SharedPreferenceHelper.getSharedPreferenceString(this,"server","");

        if (object.equals("")){
            ShowError("عدم برقراری ارتباط با سرور", "خطا", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }else{
            try {
                JSONObject jsonObject=new JSONObject(object);
                Constants.API_Object=jsonObject;
                PopulateObject(jsonObject);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Not cancellable, so only OK, and its listener, closes the dialog. Nothing is shown once the
     * activity is finishing, because showing a dialog on a finishing activity can fail for lack of
     * a window.
     */
    void ShowError(String msg,String title,DialogInterface.OnClickListener listener) {

        if (!self.isFinishing()){
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", listener).create();

            dlg.show();
        }

    }

    /**
     * Any existing dialog is dismissed first, because the field is about to be overwritten and the
     * old dialog could no longer be reached to hide it.
     */
    void ShowLoading() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {

            }
        }

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("در حال بارگذاری");

        // The dialog was just created and cannot be showing yet, so in practice only isFinishing
        // decides.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    /**
     * Skipped while finishing; a null field, such as after onDestroy, is also tolerated.
     */
    void HideLoading() {
        if (!self.isFinishing()){
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    void HideConnecting() {
        if (!self.isFinishing()){
            if (ConnectingDialog != null) {
                ConnectingDialog.dismiss();
            }
        }
    }

    /**
     * The cancel listener, reached by back or a tap outside, tears down every backend, because the
     * dialog does not track which protocol is connecting. Each step has its own try, so a failure
     * in one, such as a null Cisco service, does not skip the rest.
     */
    void ShowConnecting() {
        if (ConnectingDialog == null) {
            ConnectingDialog = new ProgressDialog(this);
            ConnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            ConnectingDialog.setCancelable(true);
            ConnectingDialog.setCanceledOnTouchOutside(true);
            ConnectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        ciscoConnector.service.stopVPN();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Posted for other EventBus subscribers, such as the proxy tunnel service, to
                    // stop.
                    EventBus.getDefault().post(new DisconnectVPNMessage());

                    try {
                        // openVPNService is filled only through mConnection, so this step is
                        // skipped unless that binding is active.
                        if (openVPNService != null) {
                            if (openVPNService.getManagement() != null) {
                                openVPNService.getManagement().stopVPN(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Marks the saved profile as disconnected, then asks OpenVPNService to
                        // stop with the disconnect action.
                        ProfileManager.setConntectedVpnProfileDisconnected(self);

                        Intent intent = new Intent(self, OpenVPNService.class);
                        intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
                        stopService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ConnectingDialog.setMessage("درحال اتصال");
        }

        if (!ConnectingDialog.isShowing() && !isFinishing()) {
            ConnectingDialog.show();
        }

    }

    /**
     * Toasts are skipped once the activity is finishing, like the dialogs.
     */
    void ShowToast(String msg) {
        if (!self.isFinishing()) {
            Toast.makeText(self, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current protocol and rebuilds both lists from that protocol's config array. Entries
     * with a VIP key are listed only when the account's GroupName contains "VIP"; all other
     * entries are always listed. An exception leaves the lists cleared and the spinner adapter
     * unchanged.
     */
    private void GetServiceServers(Constants.ServiceName s) {

        Constants.CurrentService = s;

        servers.clear();
        serverIndexes.clear();

        try {

            JSONArray service = null;

            if (s.equals(Constants.ServiceName.Cisco)) {
                service = Constants.API_Object.getJSONArray("Cisco");
            } else if (s.equals(Constants.ServiceName.SHADOWSOCKS)) {
                service = Constants.API_Object.getJSONArray("Shadowsocks");
            } else if (s.equals(Constants.ServiceName.STUNNEL)) {
                service = Constants.API_Object.getJSONArray("Stunnel");
            } else if (s.equals(Constants.ServiceName.OpenVPN)) {
                service = Constants.API_Object.getJSONArray("OpenVPN");
            }

            // Example: for entries [A, B with VIP, C] and GroupName "Normal", A is added with
            // index 0, B is skipped and C is added with index 2.
            for (int i = 0; i < service.length(); i++) {
                if (service.getJSONObject(i).has("VIP")) {

                    // With no account record loaded, every VIP-tagged server is hidden.
                    if (Constants.Sys != null && Constants.Sys.has("sys")) {
                        if (Constants.Sys.getJSONObject("sys").has("GroupName")) {
                            if (Constants.Sys.getJSONObject("sys").getString("GroupName").contains("VIP")) {
                                servers.add(service.getJSONObject(i).getString("Country"));
                                serverIndexes.add(i);
                            }
                        }
                    }

                } else {
                    servers.add(service.getJSONObject(i).getString("Country"));
                    serverIndexes.add(i);
                }
            }


            // A new adapter resets the spinner to position 0, so a protocol change always selects
            // the first listed server.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, servers.toArray(new String[0]));

            Servers.setAdapter(adapter);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the raw config under "server" for OfflineObject, then reloads the server list for
     * whichever protocol is currently selected.
     */
    private void PopulateObject(JSONObject response) {
        SharedPreferenceHelper.setSharedPreferenceString(this,"server",response.toString());

        if (Constants.CurrentService.equals(Constants.ServiceName.Cisco)) {
            GetServiceServers(Constants.ServiceName.Cisco);
        } else if (Constants.CurrentService.equals(Constants.ServiceName.SHADOWSOCKS)) {
            GetServiceServers(Constants.ServiceName.SHADOWSOCKS);
        } else if (Constants.CurrentService.equals(Constants.ServiceName.STUNNEL)) {
            GetServiceServers(Constants.ServiceName.STUNNEL);
        } else if (Constants.CurrentService.equals(Constants.ServiceName.OpenVPN)) {
            GetServiceServers(Constants.ServiceName.OpenVPN);
        }

    }

    /**
     * Set and cleared by mConnection; used only to stop OpenVPN management when the connecting
     * dialog is cancelled.
     */
    protected OpenVPNService openVPNService;
    /**
     * The LocalBinder cast works only for a binding to OpenVPNService running in the same process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            openVPNService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            openVPNService = null;

        }
    };
    /**
     * Maps OpenVPN levels onto the shared VPNMessage events: connected becomes Connected, and auth
     * failure or not-connected become Disconnected. Other levels post nothing. Unlike the Cisco
     * callback, it does not check CurrentService.
     */
    VpnStatus.StateListener OpenVPNListener=new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
            if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                // VPNs Connected
                EventBus.getDefault().post(new VPNMessage(VPNMessage.MessageType.Connected));
            } else if (level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
                // Auth failed
                EventBus.getDefault().post(new VPNMessage(VPNMessage.MessageType.Disconnected));
            } else if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                // Not connected
                EventBus.getDefault().post(new VPNMessage(VPNMessage.MessageType.Disconnected));
            }
        }
    };

    /**
     * Reached from the system consent dialog or directly from onConnectClicked. A result other
     * than RESULT_OK, for example when the user declines, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String Username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
        String Password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
        // Turns the spinner position into a config index through serverIndexes. For example,
        // position 1 with indexes [0, 2] gives 2. With nothing selected it is -1, and
        // getJSONObject(-1) then throws into the catch below, which hides the dialog and shows a
        // toast.
        final int pos = Servers.getSelectedItemPosition() < 0 ? -1 : serverIndexes.get(Servers.getSelectedItemPosition());

        String RemoteServer;

        if (resultCode == Activity.RESULT_OK) {

            // Shown before the switch so that the event and callback paths always find a dialog to
            // close.
            ShowConnecting();

            try {
                // Each case reads the entry at pos from its own protocol's array, so pos must come
                // from a list built for the same CurrentService.
                switch (Constants.CurrentService) {
                    // Passes the server, port and stored user credentials to ProxyVPNService as
                    // extras; the protocol goes in as the integer from ServiceToInteger.
                    case STUNNEL:


                        RemoteServer = Constants.API_Object.getJSONArray("Stunnel").getJSONObject(pos).getString("Server");
                        int RemotePort = Constants.API_Object.getJSONArray("Stunnel").getJSONObject(pos).getInt("Port");

                        Intent stunnel = new Intent(getBaseContext(), ProxyVPNService.class);
                        stunnel.putExtra(BaseService.ServiceName, Constants.ServiceToInteger(Constants.ServiceName.STUNNEL));

                        stunnel.putExtra(BaseService.Password, Password);
                        stunnel.putExtra(BaseService.Username, Username);
                        stunnel.putExtra(BaseService.RemotePort, RemotePort);
                        stunnel.putExtra(BaseService.RemoteServer, RemoteServer);

                        startService(stunnel);

                        break;
                    // Only the server address comes from the config; the password, port and cipher
                    // are fixed values, not the user's credentials.
                    case SHADOWSOCKS:

                        RemoteServer = Constants.API_Object.getJSONArray("Shadowsocks").getJSONObject(pos).getString("Server");

                        Intent shadowsocks = new Intent(getBaseContext(), ProxyVPNService.class);
                        shadowsocks.putExtra(BaseService.ServiceName, Constants.ServiceToInteger(Constants.ServiceName.SHADOWSOCKS));

                        shadowsocks.putExtra(BaseService.Password, "4444");
                        shadowsocks.putExtra(BaseService.RemotePort, 4444);
                        shadowsocks.putExtra(BaseService.RemoteServer, RemoteServer);
                        shadowsocks.putExtra(BaseService.Encryption, "aes-128-cfb");

                        startService(shadowsocks);

                        break;
                    // Connection progress for this protocol comes back through ciscoConnector's
                    // onUpdate rather than from this call.
                    case Cisco:

                        RemoteServer = Constants.API_Object.getJSONArray("Cisco").getJSONObject(pos).getString("Server");
                        Cisco.Conenct(this, RemoteServer);

                        break;
                    // The Profile field is a URL to a config text that is downloaded
                    // asynchronously. The outer catch does not cover the response handler, so the
                    // handler hides the dialog itself on each failure path.
                    case OpenVPN:


                        String RemoteProfileUrl = Constants.API_Object.getJSONArray("OpenVPN").getJSONObject(pos).getString("Profile");

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.get(this, RemoteProfileUrl, new TextHttpResponseHandler() {
                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                Toast.makeText(self, "Unable connect to server", Toast.LENGTH_LONG).show();
                                HideConnecting();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                String response = responseString;

                                // Appends an inline auth-user-pass block with the stored username
                                // and password, each on its own line, so the parsed profile
                                // carries credentials without prompting.
                                response += "\r\n" +
                                        "<auth-user-pass>\n" +
                                        SharedPreferenceHelper.getSharedPreferenceString(self, "USERNAME", "") + "\n" +
                                        SharedPreferenceHelper.getSharedPreferenceString(self, "PASSWORD", "") + "\n" +
                                        "</auth-user-pass>";

                                try {
                                    // getBytes and InputStreamReader both use the platform default
                                    // charset, so the text round-trips into the parser unchanged.
                                    InputStream stream = new ByteArrayInputStream(response.getBytes());
                                    InputStreamReader isr = new InputStreamReader(stream);
                                    Reader reader = new BufferedReader(isr);
                                    // ConfigParser reads the directives and convertProfile builds
                                    // the VpnProfile; parse errors end in the catch below, which
                                    // hides the dialog and shows a toast.
                                    ConfigParser cp = new ConfigParser();
                                    cp.parseConfig(reader);
                                    VpnProfile profile = cp.convertProfile();

                                    OpenVPN.Connect(self, "SampleTunnel - Smart Connection", profile);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    HideConnecting();
                                    ShowToast("عدم برقراری ارتباط با سرور");
                                }
                            }
                        });

                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                HideConnecting();
                ShowToast("عدم برقراری ارتباط با سرور");
            }
        }

    }


    /**
     * Finishes this activity so that back from the connected screen does not return here.
     */
    void ShowConnectedActivity() {
        Intent intent = new Intent(this, ConnectedActivity.class);
        startActivity(intent);

        finish();
    }


}
