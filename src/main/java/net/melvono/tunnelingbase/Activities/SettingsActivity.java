/*
 * Builds the settings screen from stored preferences and writes each spinner change straight back
 * to PreferenceStore. The settings are the default service policy, a custom default service chosen
 * from the keys of ServerManager.serverGroups, the UI language, the per-app status flag, and the
 * quick tile's service and server. The quick tile server is stored under QS_SERVER as encrypted
 * JSON. loadServerSpinner rebuilds the server spinner whenever the quick tile service changes. The
 * clear cache button sends a request with the stored credentials and, on HTTP 200, restarts at the
 * splash screen.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.CryptoUtil;
import app.core.DialogUtil;
import app.core.PreferenceStore;
import app.core.ServerManager;

import app.vpn.VpnApiClient;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

import app.context.ContextWrapperHelper;

import in.speedvpn.my.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import timber.log.Timber;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Language in effect when the screen opened. Each later selection is compared with it to
     * decide whether to show the restart dialog.
     */
    String previousLanguage = "";


    /**
     * Credentials are read from preferences, with empty strings as defaults. The callback runs on
     * an OkHttp thread.
     */
    private void onClearCacheClick(View view) {
        VpnApiClient.getHttpClient().newCall(
                VpnApiClient.buildRequestAlt(
                        VpnApiClient.authUrlInvalidate,
                        PreferenceStore.getString(SettingsActivity.this, "USERNAME", ""),
                        PreferenceStore.getString(SettingsActivity.this, "PASSWORD", "")
                )).enqueue(createClearCacheCallback());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.title_activity_settings));

        /*
        ** Default service policy for connection.
        */
        Spinner spnPolicy = findViewById(R.id.spnServiceMode);
        String policy = PreferenceStore.getString(this, "DEFAULT_SERVICE_POLICY", "recommended");
        // Positions 0, 1 and 2 must follow the order of R.array.defaultServiceStatusValues, which
        // the listener below reads by position. An unknown stored value leaves the spinner at
        // position 0.
        switch (policy) {
            case "custom_service":
                spnPolicy.setSelection(2);
                break;
            case "last_service":
                spnPolicy.setSelection(1);
                break;
            case "recommended":
                spnPolicy.setSelection(0);
                break;
        }

        // Android also calls onItemSelected for the initial selection after layout. So this runs
        // once on opening, writing back the current policy and setting whether crdServicesHolder
        // is visible.
        spnPolicy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedVal = getResources().getStringArray(R.array.defaultServiceStatusValues)[position];
                PreferenceStore.putString(SettingsActivity.this, "DEFAULT_SERVICE_POLICY", selectedVal);

                if (selectedVal.equals("custom_service")) {
                    findViewById(R.id.crdServicesHolder).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.crdServicesHolder).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /*
        ** Allow the users to select the default service to connect to.
        */
        Spinner spnServices = findViewById(R.id.spnServices);

        // Keys are read in JSONObject iteration order. The array is sized by length(), so each key
        // fills exactly one slot.
        Iterator<String> iterator = ServerManager.serverGroups.keys();

        String[] services = new String[ServerManager.serverGroups.length()];

        int i = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            services[i] = key;
            i++;
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, services);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnServices.setAdapter(arrayAdapter);

        // The saved service is restored only when the policy is custom and its group still exists.
        // Otherwise the spinner stays at position 0.
        if (PreferenceStore.getString(this, "DEFAULT_SERVICE_POLICY", "recommended").equals("custom_service")) {
            if (ServerManager.hasServerGroup(PreferenceStore.getString(this, "CUSTOM_SERVICE", ""))) {
                String service = PreferenceStore.getString(this, "CUSTOM_SERVICE", "");
                for (int j = 0; j < services.length; j++) {
                    if (services[j].equals(service)) {
                        spnServices.setSelection(j);
                    }
                }
            }
        }

        spnServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (PreferenceStore.getString(SettingsActivity.this, "DEFAULT_SERVICE_POLICY", "recommended").equals("custom_service")) {
                    // The choice is saved only while the policy is custom. Picking a service under
                    // any other policy is not stored.
                    PreferenceStore.putString(SettingsActivity.this, "CUSTOM_SERVICE", services[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /*
        ** Show language options.
        */
        Spinner spnLanguages = findViewById(R.id.spnLanguages);

        previousLanguage = PreferenceStore.getString(this, "LANGUAGE", "fa");

        // Any stored value other than "en", including the "fa" default, selects position 1.
        if (PreferenceStore.getString(this, "LANGUAGE", "fa").equals("en")) {

            spnLanguages.setSelection(0);
        } else {
            spnLanguages.setSelection(1);
        }

        spnLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    PreferenceStore.putString(SettingsActivity.this, "LANGUAGE", "en");
                else if (position == 1)
                    PreferenceStore.putString(SettingsActivity.this, "LANGUAGE", "fa");

                // Applied on every selection, including the initial one when the screen opens.
                ServerManager.applyLanguage(SettingsActivity.this);

                // For example, with the screen opened under "fa", choosing position 0 stores "en".
                // That differs from previousLanguage, so the dialog appears, and its OK handler
                // ends the process with System.exit(0).
                if (!PreferenceStore.getString(SettingsActivity.this, "LANGUAGE", "fa").equals(previousLanguage)) {
                    DialogUtil.showDialogWithMessage(SettingsActivity.this, getString(R.string.change_language_alert), null, "OK", (dialogInterface, which) -> exitApp(dialogInterface, which), true);
                }
            }

            private static void exitApp(DialogInterface dialogInterface, int i) {
                System.exit(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /*
        ** Per-app status setting.
        */
        Spinner spnPerAppStatus = findViewById(R.id.spnPerAppStatus);

        if (PreferenceStore.getBoolean(this, "PERAPP_STATUS", true)) {
            spnPerAppStatus.setSelection(0);
        } else {
            spnPerAppStatus.setSelection(1);
        }

        spnPerAppStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 stores true; any other position stores false.
                if (position == 0)
                    PreferenceStore.putBoolean(SettingsActivity.this, "PERAPP_STATUS", true);
                else
                    PreferenceStore.putBoolean(SettingsActivity.this, "PERAPP_STATUS", false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /*
        ** Allow us to configure quick tile service and server preferences.
        */

        Spinner spnQuickTileServices = findViewById(R.id.spnQSServices);

        String quickTileService = PreferenceStore.getString(this, "QUICK_TILE_SERVICE", "SpeedPlus");

        String[] quickTileServices = getResources().getStringArray(R.array.quickTileServices);

        // Reuses i from the services loop. If no entry matches, the spinner keeps position 0.
        for (i = 0; i < quickTileServices.length; i++) {
            if (quickTileServices[i].equals(quickTileService)) {
                spnQuickTileServices.setSelection(i);
            }
        }
        // The server spinner is filled for the stored service before the service listener is
        // attached.
        loadServerSpinner(quickTileService);

        spnQuickTileServices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String serviceName = getResources().getStringArray(R.array.quickTileServices)[position];
                // On the VIP rejection the server container is hidden, and the previously stored
                // QUICK_TILE_SERVICE stays. A name with no group in serverGroups changes nothing.
                if (serviceName.equals("Shadowsocks") && !ServerManager.accountServers.optString("GroupName", "normal").toLowerCase().contains("vip")) {
                    DialogUtil.showDialogWithMessage(SettingsActivity.this, getString(R.string.requires_vip), null, getString(R.string.ok), (dialogInterface, which) -> ignoreDialogClick(dialogInterface, which), false);
                    findViewById(R.id.quickTileServersContainer).setVisibility(View.GONE);
                } else if (ServerManager.hasServerGroup(serviceName)) {
                    PreferenceStore.putString(SettingsActivity.this, "QUICK_TILE_SERVICE", serviceName);
                    loadServerSpinner(serviceName);
                }
            }

            private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button btnClearCache = findViewById(R.id.btnClearCache);
        btnClearCache.setOnClickListener(view -> onClearCacheClick(view));

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(
                ContextWrapperHelper.wrap(newBase)
        );
    }

    /**
     * OkHttp calls these methods on a background thread, so UI work goes through runOnUiThread. A
     * response other than 200 does nothing.
     */
    private Callback createClearCacheCallback() {
        return new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (response.code() == 200) {
                    runOnUiThread(() -> restartToSplash());
                }
            }

            private void restartToSplash() {
                Intent intent = new Intent(SettingsActivity.this, SplashScreen.class);
                // Starts the splash screen in a task with the activities above it cleared, then
                // closes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showClearCacheError());
            }

            private void showClearCacheError() {
                DialogUtil.showOkDialog(SettingsActivity.this, getString(R.string.unable_to_clear_cache), true);
            }
        };
    }

    /**
     * The listener is attached before the adapter is set. Position 0 is the recommended entry
     * added by withRecommendedServer, so later positions are one past the serverGroups index:
     * position 3 maps to element 2.
     */
    void loadServerSpinner(String groupName) {
        Spinner spnQuickTileServers = findViewById(R.id.spnServers);
        spnQuickTileServers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Timber.d("Position %d", position);
                // The first entry stands for the recommended server
                if (position == 0) {

                    String recommendedJson = ServerManager.getRecommendedJson(groupName);
                    // Null means the group has no recommended server. Nothing is stored, and a
                    // dialog explains why.
                    if (recommendedJson == null) {
                        DialogUtil.showOkDialog(SettingsActivity.this, getString(R.string.no_recommended_servers), true);
                        return;
                    }
                    PreferenceStore.putString(SettingsActivity.this, "QS_SERVER", CryptoUtil.encrypt(recommendedJson, CryptoUtil.getKey()));
                } else {
                    try {
                        // Uses position minus one to skip the recommended entry. Any exception is
                        // ignored, leaving the previous QS_SERVER value in place.
                        PreferenceStore.putString(SettingsActivity.this, "QS_SERVER", CryptoUtil.encrypt(ServerManager.serverGroups.getJSONArray(groupName).getJSONObject(position - 1).toString(), CryptoUtil.getKey()));
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        try {
            // Parsing the array's text gives a separate JSONArray, so anything
            // withRecommendedServer changes lands on this copy rather than on serverGroups.
            JSONArray arrServers = new JSONArray(ServerManager.serverGroups.getJSONArray(groupName).toString());

            arrServers = ServerManager.withRecommendedServer(arrServers);

            List<String> listServers = new ArrayList<>();
            for (int i = 0; i < arrServers.length(); i++) {
                listServers.add(arrServers.getJSONObject(i).getString("ServerName"));
            }
            String[] servers = listServers.toArray(new String[0]);
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, servers);
            spnQuickTileServers.setAdapter(arrayAdapter);
        } catch (Exception e) {
            // On any failure, such as a missing group, the spinner is emptied, but the container
            // below is still shown.
            spnQuickTileServers.setAdapter(null);
        }
        // Makes the container visible again after a VIP rejection has hidden it.
        findViewById(R.id.quickTileServersContainer).setVisibility(View.VISIBLE);
    }
}
