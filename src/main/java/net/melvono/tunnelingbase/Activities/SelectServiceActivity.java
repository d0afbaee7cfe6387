/*
 * Lets the user pick a service group, saves the choice under LAST_SERVICE, and returns RESULT_OK.
 * ServiceListAdapter passes the tapped tag to onServiceSelected. One service tag needs an account
 * group name containing "vip". Without it, a dialog is shown and the activity stays open.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.DialogUtil;
import app.core.SentryReporter;
import app.core.PreferenceStore;
import app.core.ServerListUtil;
import app.core.ServerManager;

import app.servers2.ServiceListAdapter;

import app.context.ContextWrapperHelper;

import in.speedvpn.my.R;

import io.sentry.Sentry;

public class SelectServiceActivity extends AppCompatActivity {


    private void onServiceSelected(String extra_tag) {
        // GroupName comes from ServerManager.accountServers, falling back to "normal". It is
        // lower-cased, so both "VIP_Gold" and "vip" pass. extra_tag must be non-null.
        if (extra_tag.equals("Shadowsocks") && !((String) ServerListUtil.optValue(ServerManager.accountServers, "GroupName", "normal")).toLowerCase().contains("vip")) {
            DialogUtil.showDialogWithMessage(SelectServiceActivity.this, getString(R.string.requires_vip), null, getString(R.string.ok), SelectServiceActivity::ignoreDialogClick, false);
        } else {
            // The Sentry event is sent before the preference is written.
            Sentry.captureEvent(SentryReporter.createSetServiceEvent(SelectServiceActivity.this, extra_tag));
            PreferenceStore.putString(SelectServiceActivity.this, "LAST_SERVICE", extra_tag);
            // Clearing serverExtras drops the server picked under the previous service, so none
            // stays selected from the old group.
            ServerManager.serverExtras = null;
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        setTitle(getString(R.string.title_activity_select_service));

        RecyclerView recyclerServices = findViewById(R.id.rcServices);
        ServiceListAdapter serviceListAdapter = new ServiceListAdapter(this);
        recyclerServices.setLayoutManager(new LinearLayoutManager(this));
        recyclerServices.setAdapter(serviceListAdapter);

        serviceListAdapter.setListener(this::onServiceSelected);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * The dialog's OK button needs a listener. This one does nothing, leaving the user on the
     * service list.
     */
    private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(
                ContextWrapperHelper.wrap(newBase)
        );
    }
}
