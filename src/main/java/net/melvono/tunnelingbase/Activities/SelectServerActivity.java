/*
 * Lists the servers of the service group saved under LAST_SERVICE, pings each one in the
 * background, and returns the server the user taps. onCreate adds the recommended entry through
 * withRecommendedServer and builds one ServerInfo row per JSON object. It then submits one ping
 * task per row to a five-thread pool; each task writes its latency into the row and refreshes the
 * adapter on the UI thread. Tapping a row stores that JSON object in ServerManager.serverExtras
 * and saves its name under LAST_SERVER. The activity then finishes with RESULT_OK, and onDestroy
 * stops the pool.
 */
package net.melvono.tunnelingbase.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.PingTester;
import app.core.PreferenceStore;
import app.core.ServerManager;

import app.servers2.ServerInfo;
import app.servers2.ServerListAdapter;

import app.context.ContextWrapperHelper;

import in.speedvpn.my.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class SelectServerActivity extends AppCompatActivity {
    /**
     * Created in onCreate only after the JSON has been read. It stays null if that reading throws,
     * which is why onDestroy checks it.
     */
    ExecutorService executor;

    /**
     * Runs on a pool thread and writes pingLatency into the shared ServerInfo row. The adapter
     * refresh is posted to the UI thread.
     */
    private void checkServerPing(ServerInfo serverInfo, ServerListAdapter adapter) {
        String serverAddress = serverInfo.address;
        if (serverAddress.contains(":"))
            serverAddress = serverAddress.split(":")[0];
        serverInfo.pingLatency = new PingTester(serverAddress).measureLatency();
        // A negative latency means the ping failed, so it is tried again
        if (serverInfo.pingLatency < 0) {
            // The resubmitted task joins the back of the pool's queue, so servers not yet pinged
            // go before this retry.
            executor.submit(createPingTask(serverInfo, adapter));
        }
        Timber.d("Timed Out %s", serverAddress);
        runOnUiThread(adapter::notifyDataSetChanged);
    }

    /**
     * The index is the row position. It matches arrayServer because the rows were built from the
     * same array in the same order, recommended entry included. On JSONException a toast is shown,
     * but the activity still returns RESULT_OK.
     */
    private void selectServer(JSONArray arrayServer, ServerListAdapter adapter, int index) {
        try {
            ServerManager.serverExtras = arrayServer.getJSONObject(index);
            PreferenceStore.putString(SelectServerActivity.this, "LAST_SERVER", ServerManager.serverExtras.getString("ServerName"));
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(SelectServerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        adapter.notifyDataSetChanged();
        setResult(RESULT_OK);
        finish();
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
        setContentView(R.layout.activity_select_server);
        setTitle(R.string.title_activity_select_server);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        RecyclerView recyclerView = findViewById(R.id.rcServers);

        List<ServerInfo> serverList = new ArrayList<>();

        // Falls back to a fixed group name when no service has been saved.
        String lastService = PreferenceStore.getString(this, "LAST_SERVICE", "Cisco");

        try {
            // Throws JSONException when the group is missing. The catch then leaves the screen
            // with no adapter and starts no pings.
            JSONArray arrayServer = ServerManager.serverGroups.getJSONArray(lastService);

            // The same result feeds both the rows and the selection callback, so the indexes line
            // up.
            arrayServer = ServerManager.withRecommendedServer(arrayServer);

            for (int i = 0; i < arrayServer.length(); i++) {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.address = arrayServer.getJSONObject(i).getString("Address");
                serverInfo.name = arrayServer.getJSONObject(i).getString("ServerName");
                serverList.add(serverInfo);

            }
            ServerListAdapter serverListAdapter = new ServerListAdapter(this, serverList);
            recyclerView.setAdapter(serverListAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            // At most five pings run at once; the rest wait in the queue.
            executor = Executors.newFixedThreadPool(5);
            for (ServerInfo serverInfo : serverList) {
                executor.submit(createPingTask(serverInfo, serverListAdapter));

            }
            JSONArray finalArrayServer = arrayServer;
            serverListAdapter.setListener(index -> selectServer(finalArrayServer, serverListAdapter, index));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (executor != null) {
                // shutdownNow interrupts running pings and drops queued ones, including pending
                // retries.
                executor.shutdownNow();
                executor.awaitTermination(500, TimeUnit.MICROSECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the ping as a Runnable so that checkServerPing can resubmit the same kind of task for
     * a retry.
     */
    private Runnable createPingTask(ServerInfo serverInfo, ServerListAdapter serverListAdapter) {
        return () -> checkServerPing(serverInfo, serverListAdapter);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(
                ContextWrapperHelper.wrap(newBase)
        );
    }
}
