/*
 * Rechecks the saved credentials against the auth server from a service that SplashScreen starts
 * for offline mode. onStartCommand schedules a WatchTask on the shared timer; the task enqueues an
 * auth request, and the callback updates ServerManager from the reply. A Wrong, Expired or Locked
 * status clears the credentials and ends the whole process, while OK or FirstUse cancels the timer
 * and stops the service.
 */
package net.melvono.tunnelingbase.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import app.core.PreferenceStore;
import app.core.ServerManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import app.vpn.VpnApiClient;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.melvono.tunnelingbase.Application;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Re-checks the stored account in the background. The first check runs 3 s after a start command.
 * A failure retries on the backup URL, or, when the tamper check fires or the backup itself
 * failed, retries after five minutes.
 */
public class AccountWatcherService extends Service {


    /**
     * Replaced by a new Timer before each five-minute reschedule, because a cancelled
     * java.util.Timer refuses further schedule calls.
     */
    Timer timer=new Timer();

    class WatchTask extends TimerTask {
        @Override
        public void run() {
            Timber.d("Start Watching");
            checkAccount(VpnApiClient.authUrl);
        }
    }

    /**
     * Credentials are read from preferences through the application context on every check, so a
     * login saved in the meantime is used.
     */
    private void checkAccount(String server) {
        String username = PreferenceStore.getString(Application.getContext(), "USERNAME", "");
        String password = PreferenceStore.getString(Application.getContext(), "PASSWORD", "");
        VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(server, username, password)).enqueue(
                createStatusCallback()
        );
    }


    /**
     * Kills the whole app process, not just this service, so any activities running in that
     * process end with it.
     */
    public void shutdown()
    {
        stopSelf();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    private Callback createStatusCallback() {
        return new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try {

                    String string = response.body().string();
                    JSONObject object=new JSONObject(string);
                    ServerManager.accountServers = object.getJSONObject("User");
                    ServerManager.serverGroups = object.getJSONObject("Services");
                    ServerManager.serverConfig = object.getJSONObject("Settings");

                        try {

                            final String status=ServerManager.accountServers.getString("Status");

                            switch (status)
                            {
                                case "Wrong":

                                case "Expired":
                                case"Locked":
                                    PreferenceStore.clearCredentials(AccountWatcherService.this);
                                    shutdown();
                                break;
                                case "OK":
                                    case "FirstUse":
                                        // A successful check clears serversLoaded, which
                                        // SplashScreen's offline path sets to true, and then stops
                                        // the watching.
                                        ServerManager.serversLoaded=false;
                                        try
                                                        {timer.purge();
                                                            // stopSelf runs in finally so the service still
                                                            // stops if cancelling the timer throws.
                                                            timer.cancel();}catch (Exception e){}  finally {

                                                            stopSelf();
                                                        }


                                    break;
                            }

                        } catch (Exception e) {
                            onFailure(call, null);
                        }
                } catch (Exception e) {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Same choice as in SplashScreen: a tamper result, or a failure of the backup
                // request itself, leads to the delayed recheck; any other failure tries the backup
                // URL at once.
                boolean b=VpnApiClient.isResponseTampered(call.request())
                        || call.request().url().equals(VpnApiClient.buildRequest(VpnApiClient.authUrlAlt, PreferenceStore.getString(Application.getContext(), "USERNAME", ""), PreferenceStore.getString(Application.getContext(), "PASSWORD", "")).url());
                if(b) {
                    try {

                        timer.purge();
                        timer.cancel();
                    }
                    catch (Exception e1){}
                    // Check again in five minutes
                    timer=new Timer();
                    // 1000 × 60 × 5 = 300000 ms; the delayed WatchTask starts again from the
                    // primary URL.
                    timer.schedule(new WatchTask(),1000*60*5);
                }
                else
                checkAccount(VpnApiClient.authUrlAlt);
            }
        };
    }


    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command adds another one-shot check 3000 ms later; START_STICKY asks the
        // system to recreate the service if it is killed.
        timer.schedule(new WatchTask(),3000);
        return START_STICKY;

    }
}
