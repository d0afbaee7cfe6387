/*
 * Lets the user pick a service and one of its enabled servers for a just-placed widget, stores
 * that server's JSON with an added Service key under the widget id, draws the widget and confirms
 * placement. onCreate reads the widget id. If any of ServerManager's shared accountServers,
 * serverGroups or serverConfig is still null, it logs in through VpnApiClient and waits for the
 * callback; otherwise it goes straight to setupUi. setupUi accepts only the FirstUse and OK
 * statuses and fills the service spinner, whose selection refills the server spinner. onAddClicked
 * maps the chosen row back to a JSON index through serverIndexes.
 */
package net.melvono.tunnelingbase;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.core.DialogUtil;
import app.core.PreferenceStore;
import app.core.ServerManager;

import app.vpn.VpnApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import in.speedvpn.my.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configuration screen for the {@link SpeedVPNWidget SpeedVPNWidget} AppWidget.
 */
public class SpeedVPNWidgetConfigureActivity extends AppCompatActivity {

    int widgetId=AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * onAddClicked ignores taps while this is true; setupUi clears it after the status check, and
     * the login callback sets it for Wrong, Expired and Locked.
     */
    boolean blocked=true;
    Spinner serviceSpinner,serverSpinner;
    /** JSON index in the group of each server the spinner lists. */
    List<Integer> serverIndexes=new ArrayList<>();
    View.OnClickListener addClickListener=view -> onAddClicked(view);
    /**
     * The server spinner position indexes serverIndexes, not the JSON array, because disabled
     * servers are not listed. With server 0 disabled and servers 1 and 2 enabled, position 1 gives
     * serverIndexes[1] = 2. Any exception, such as there being no selection, returns without
     * saving and leaves the activity open.
     */
    private void onAddClicked(View view){
        if(blocked) return;
        try {
            JSONObject object = ServerManager.serverGroups
                    .getJSONArray(serviceSpinner.getSelectedItem().toString()).getJSONObject(serverIndexes.get(serverSpinner.getSelectedItemPosition()));
            // The Service key is added to the object held inside ServerManager.serverGroups
            // itself, before that object is saved as a string.
            object.put("Service", serviceSpinner.getSelectedItem().toString());
            PreferenceStore.setWidget(this, widgetId, object.toString());
        }catch (Exception e){
            return;
        }
        // Must come after setWidget, because updateWidget reads the config back from
        // PreferenceStore.
        SpeedVPNWidget.updateWidget(this,AppWidgetManager.getInstance(this),widgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
        setResult(RESULT_OK, resultValue);
        finish();
    }

    public SpeedVPNWidgetConfigureActivity() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancel the widget placement unless the configuration completes.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.speed_vpnwidget_activity);
        // If they gave us an intent without the widget id, just bail.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // When the extras hold no id, widgetId stays INVALID_APPWIDGET_ID, and finishing with the
        // cancel result makes the host drop the widget.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // A single null shared object is enough to trigger a full login; setupUi then runs from
        // the login callback.
        if(ServerManager.accountServers==null || ServerManager.serverGroups==null || ServerManager.serverConfig==null) {
            fetchAccount();
            DialogUtil.showProgressDialog(this,"Loading",false);
        } else
            setupUi();
    }

    void setupUi(){
        try {
            String status=ServerManager.accountServers.getString("Status");
            // Only FirstUse and OK pass; a missing Status key or any other failure here ends in
            // the Widget Error dialog instead.
            if(!status.equals("FirstUse") && !status.equals("OK")){
                DialogUtil.showDialogWithButton(this,"Invalid User Status , Try to login first !","Exit",(dialogInterface, i) -> {
                    finish();
                },false);
                return;
            }
            blocked=false;
            findViewById(R.id.add_button).setOnClickListener(addClickListener);
            serviceSpinner=findViewById(R.id.spnServices);
            serverSpinner=findViewById(R.id.spnServers);
            // The listener is attached before loadServices sets the adapter, so the spinner's
            // initial selection of the first service also loads that service's servers.
            serviceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    loadServers(serviceSpinner.getSelectedItem().toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            loadServices();
        }catch (Exception e){
            DialogUtil.showDialogWithButton(this,"Widget Error!","Exit",(dialogInterface, i) -> {
                finish();
            },false);
            return;
        }
    }

    /**
     * Builds parallel lists holding the ServerName and the JSON position of each server whose
     * Enable string is "true". For example, Enable values "true", "false", "true" give indexes [0,
     * 2]. A server missing either key is skipped by the inner catch.
     */
    void loadServers(String service){
        List<String> serversList=new ArrayList<>();
        List<Integer> indexes=new ArrayList<>();
        try {
            JSONArray array = ServerManager.serverGroups.getJSONArray(service);
            for(int i=0;i<array.length();i++){
                JSONObject server=array.getJSONObject(i);
                try {
                    if(server.getString("Enable").equals("true")) {
                        serversList.add(server.getString("ServerName"));
                        indexes.add(i);
                    }
                }catch (Exception e){
                }
            }
            String[] items= serversList.toArray(new String[0]);
            ArrayAdapter<String> adapter=new ArrayAdapter<>(this,R.layout.service_row,items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serverSpinner.setAdapter(adapter);
            // Assigned only after the adapter is set, so if reading the group throws, the old rows
            // and indexes stay paired.
            serverIndexes=indexes;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the top-level keys of serverGroups in iterator order, leaving out any key that equals
     * "shadowsocks" ignoring case; a failure leaves the spinner unchanged.
     */
    void loadServices(){
        try {
            Iterator<String> servicesIterator = ServerManager.serverGroups.keys();
            List<String> servicesList = new ArrayList<>();
            while (servicesIterator.hasNext()) {
                String service = servicesIterator.next();
                if(service.toLowerCase().equals("shadowsocks")) continue;
                servicesList.add(service);
            }
            String[] items= servicesList.toArray(new String[0]);
            ArrayAdapter<String> adapter=new ArrayAdapter<>(this,R.layout.service_row,items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            serviceSpinner.setAdapter(adapter);
        }catch (Exception e){

        }
    }

    void fetchAccount(){
        // Sends the stored USERNAME and PASSWORD, both empty when unset, to authUrl; enqueue
        // returns at once and the callback runs off the UI thread.
        VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, PreferenceStore.getString(this,"USERNAME",""), PreferenceStore.getString(this,"PASSWORD",""))).enqueue(createLoginCallback());
    }

    /**
     * Each call returns a new callback. The body's User, Services and Settings objects are stored
     * in ServerManager's shared fields before the status is handled on the UI thread. A failure in
     * parsing or in handling goes to onFailure with a null exception, the same path as a network
     * error.
     */
    private Callback createLoginCallback() {
        return new Callback() {
            @Override
            public void onResponse(Call call, Response httpResponse) {
                try {
                    String body = httpResponse.body().string();
                    JSONObject data = new JSONObject(body);
                    ServerManager.accountServers = data.getJSONObject("User");
                    ServerManager.serverGroups = data.getJSONObject("Services");
                    ServerManager.serverConfig = data.getJSONObject("Settings");

                    runOnUiThread(() -> {
                        DialogUtil.dismissProgressDialog();
                        try {
                            String status = ServerManager.accountServers.getString("Status");
                            // Wrong, Expired and Locked block adding and offer only Exit; OK and
                            // FirstUse build the UI; any other status only dismisses the progress
                            // dialog.
                            switch (status) {
                                case "Wrong":
                                    blocked=true;
                                    DialogUtil.showDialogWithButton(SpeedVPNWidgetConfigureActivity.this,"Invalid User Status, Try to login first", "Exit", (dialogInterface, i) -> {
                                        finish();
                                    },false);
                                    break;
                                case "Expired":
                                    blocked=true;
                                    DialogUtil.showDialogWithButton(SpeedVPNWidgetConfigureActivity.this,"Invalid User Status, Try to login first", "Exit", (dialogInterface, i) -> {
                                        finish();
                                    },false);
                                    break;
                                case "Locked":
                                    blocked=true;
                                    DialogUtil.showDialogWithButton(SpeedVPNWidgetConfigureActivity.this,"Invalid User Status, Try to login first", "Exit", (dialogInterface, i) -> {
                                        finish();
                                    },false);
                                    break;
                                case "OK":
                                case "FirstUse":
                                    setupUi();
                                    break;
                            }
                        }catch (Exception e){
                            onFailure(call,null);
                        }
                    });
                }catch (Exception e){
                    onFailure(call,null);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // When isResponseTampered is false for the failed request, the login is repeated
                // against authUrlAlt with a new callback, and that request's own failure comes
                // back here. Otherwise the user picks Retry, which resends to authUrl, or Exit,
                // which finishes with the cancel result still set.
                if(!VpnApiClient.isResponseTampered(call.request())) {
                    VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrlAlt, PreferenceStore.getString(SpeedVPNWidgetConfigureActivity.this,"USERNAME",""), PreferenceStore.getString(SpeedVPNWidgetConfigureActivity.this,"PASSWORD",""))).enqueue(createLoginCallback());
                }else{
                    runOnUiThread(() -> {
                        DialogUtil.dismissProgressDialog();
                        DialogUtil.showDialogWithButtons(SpeedVPNWidgetConfigureActivity.this,"Unable to connect to the server", "Retry", (dialogInterface, i) -> {
                            VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, PreferenceStore.getString(SpeedVPNWidgetConfigureActivity.this,"USERNAME",""), PreferenceStore.getString(SpeedVPNWidgetConfigureActivity.this,"PASSWORD",""))).enqueue(createLoginCallback());
                            DialogUtil.showProgressDialog(SpeedVPNWidgetConfigureActivity.this,"Loading",false);
                        }, "Exit", (dialogInterface, i) -> {
                            finish();
                        }, false);
                    });
                }
            }
        };
    }
}
