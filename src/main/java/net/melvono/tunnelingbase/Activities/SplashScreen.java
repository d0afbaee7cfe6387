/*
 * Authenticates the stored username and password at startup, then opens the main, settings or
 * login screen based on the account status the server returns. onCreate records an optional
 * RouteTo extra, starts an endpoint refresh in the background and enqueues an auth request. That
 * request's callback copies the reply's User, Services and Settings objects into the static
 * ServerManager fields before switching on the status. A failed request is repeated once against
 * the backup URL; when that also fails, or the tamper check fires, a dialog offers offline mode or
 * a retry. Offline mode decrypts a stored copy of an earlier reply and starts
 * AccountWatcherService to check the account again later.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.context.ContextWrapperHelper;

import app.core.CryptoUtil;
import app.core.DialogUtil;
import app.core.OfflineLicense;
import app.core.PreferenceStore;
import app.core.ServerManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.vpn.VpnApiClient;

import in.speedvpn.my.R;

import java.io.IOException;

import net.melvono.tunnelingbase.Services.AccountWatcherService;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {


 /**
  * Target screen requested by the launching intent: empty means MainActivity and "Settings" means
  * SettingsActivity; with any other value a good status opens no screen.
  */
 private String routeTo="";
    /**
     * Starts the watcher service in offline mode; Context.startService returns null when the
     * service cannot be found, and loadOfflineConfig uses that to choose between continuing and
     * finishing.
     */
    private ComponentName startOfflineService()
    {
        Intent intent=new Intent(this,AccountWatcherService.class);
        intent.putExtra("Type","OfflineMode");
        return   startService(intent);
    }

    /**
     * Restores the reply saved under OFFLINE_BODY, decrypts it with CryptoUtil's key and fills the
     * same three ServerManager fields as an online login. serversLoaded is set and MainActivity
     * opened only if the watcher service starts. Any decrypt or JSON exception is caught here and
     * leaves the splash screen showing.
     */
    private void loadOfflineConfig()
    {

        try
        {
            String str=PreferenceStore.getString(SplashScreen.this,"OFFLINE_BODY","");
            JSONObject object = new JSONObject(CryptoUtil.decrypt(str,CryptoUtil.getKey()));


            ServerManager.accountServers = object.getJSONObject("User");
            ServerManager.serverGroups = object.getJSONObject("Services");
            ServerManager.serverConfig = object.getJSONObject("Settings");
            if(startOfflineService()!=null)
            {
                ServerManager.serversLoaded=true;
                openActivity(MainActivity.class);
            }
            else
                finish();

        }catch (Exception e){}
    }
    /**
     * CLEAR_TOP with NEW_TASK plus finish() keeps the splash screen out of the back stack, so
     * pressing back never returns to it.
     */
    void openActivity(Class<?> activity)
    {
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

            // Read before the request is enqueued, because the callback consults routeTo when it
            // picks the next screen.
            Intent i = getIntent();
            if (i!=null && i.hasExtra("RouteTo")) {
                routeTo = i.getStringExtra("RouteTo");
            }
            // The refresh runs on a background thread and is not awaited, so the request below is
            // built with whatever authUrl holds at this moment.
            AsyncTask.execute(VpnApiClient::refreshEndpoints);

        VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, PreferenceStore.getString(SplashScreen.this, "USERNAME", ""), PreferenceStore.getString(SplashScreen.this, "PASSWORD", ""))).enqueue(
                createAuthCallback()
        );
    }

    /**
     * Each enqueue gets a fresh callback, so the backup, retry and dialog paths below all re-enter
     * this same onResponse/onFailure logic.
     */
    private Callback createAuthCallback() {
        return new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {

                    // Runs on the OkHttp callback thread; any IO, JSON or missing-key error in
                    // parsing is sent to onFailure as though the request itself had failed.
                    String string = response.body().string();
                    JSONObject object = new JSONObject(string);
                    ServerManager.accountServers = object.getJSONObject("User");
                    ServerManager.serverGroups = object.getJSONObject("Services");
                    ServerManager.serverConfig = object.getJSONObject("Settings");

                    // The status switch opens activities, so it is posted to the UI thread.
                    runOnUiThread(() -> {

                        try {

                            final String status = ServerManager.accountServers.getString("Status");
                            switch (status) {
                                case "OK":
                                case "FirstUse":
                                    // Only an OK reply is passed to
                                    // OfflineLicense.saveOfflineBody; a FirstUse reply continues
                                    // online but does not replace an earlier offline copy.
                                    if(!status.equals("FirstUse")) {
                                        OfflineLicense.saveOfflineBody(object);
                                    }

                                    ServerManager.serverExtras=null;
                                    if(routeTo.isEmpty()) {
                                        openActivity(MainActivity.class);
                                    }
                                    else if(routeTo.equals("Settings"))
                                    {
                                        openActivity(SettingsActivity.class);
                                    }
                                    break;
                                // Wrong, Locked and Expired all fall through to the login screen;
                                // any other status string opens nothing.
                                case "Wrong":

                                case "Locked":

                                case "Expired":
                                    openActivity(LoginAcitivity.class);
                                    break;
                            }


                        } catch (Exception e) {
                            // A null exception is passed because onFailure reads only the call's
                            // request, never its IOException argument.
                            onFailure(call, null);
                        }
                    });
                } catch (Exception e) {

                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // When this reports true, or the failed request was the backup request itself, no
                // backup request is made and the user chooses in a dialog. Every other failure
                // enqueues a backup request.
                boolean b=VpnApiClient.isResponseTampered(call.request())
                        || call.request().url().equals(VpnApiClient.buildRequest(VpnApiClient.authUrlAlt, PreferenceStore.getString(SplashScreen.this, "USERNAME", ""), PreferenceStore.getString(SplashScreen.this, "PASSWORD", "")).url());
                if(b) {
                    // With a valid offline license the dialog offers offline mode or a retry;
                    // without one it offers a retry or exit.
                    if(OfflineLicense.isOfflineLicenseValid()) {
                        runOnUiThread(() -> DialogUtil.showDialogWithButtons(SplashScreen.this,
                                getString(R.string.offline_mode),
                                getString(R.string.apply_offline_mode),
                                (dialog, which) -> onOfflineModeConfirmed(dialog, which),
                                getString(R.string.retry),
                                (dialog, which) -> onRetryLogin(dialog, which),
                                false
                        ));
                    }
                    else
                        runOnUiThread(() -> DialogUtil.showDialogWithButtons(SplashScreen.this,
                                getString(R.string.unable_to_connect_to_server),
                                getString(R.string.retry),
                                (dialog, which) -> onRetryAfterError(dialog, which),
                                getString(R.string.exit),
                                (dialog, which) -> onExitConfirmed(dialog, which),
                                false
                        ));


                    return;
                }
                // Retry against the backup server
                VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrlAlt, PreferenceStore.getString(SplashScreen.this, "USERNAME", ""), PreferenceStore.getString(SplashScreen.this, "PASSWORD", ""))).enqueue(
                        createAuthCallback()
                );


            }
            private void onOfflineModeConfirmed(DialogInterface dialog, int which) {
                loadOfflineConfig();

            }

            private void onExitConfirmed(DialogInterface dialog, int which) {
                finish();

            }
            // Both retry handlers start again from the primary URL, so a further failure gets one
            // more backup attempt before a dialog appears again.
            private void onRetryAfterError(DialogInterface dialog, int which) {
                VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, PreferenceStore.getString(SplashScreen.this, "USERNAME", ""), PreferenceStore.getString(SplashScreen.this, "PASSWORD", ""))).enqueue(
                        createAuthCallback()
                );
            }

            private void onRetryLogin(DialogInterface dialog, int which) {
                VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, PreferenceStore.getString(SplashScreen.this, "USERNAME", ""), PreferenceStore.getString(SplashScreen.this, "PASSWORD", ""))).enqueue(
                        createAuthCallback()
                );
            }
        };
    }

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(ContextWrapperHelper.wrap(newBase));
    }
}
