/*
 * Shows the installed apps in a list sorted by name and filtered by the search box, with menu
 * items that check or uncheck every entry. onCreate opens a progress dialog the user cannot cancel
 * and starts loadInstalledApps on a background thread. That method fetches and sorts the apps,
 * then moves to the UI thread, where showAppList builds the adapter and closes the dialog. The
 * adapter field stays null until that handoff, so the search listener and both menu items test it
 * before use.
 */
package net.melvono.tunnelingbase.Activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.vpn.AppInfo;
import app.vpn.AppListAdapter;
import app.vpn.PerAppVpn;

import app.context.ContextWrapperHelper;

import in.speedvpn.my.R;

import java.util.Collections;
import java.util.List;

public class PerAppSettingsActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Created and shown in onCreate. It is dismissed in showAppList once the list is ready, or in
     * onDestroy if the activity ends first.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the background load finishes. Every user action that touches it must check for
     * null.
     */
    private AppListAdapter adapter;

    /**
     * Runs on the UI thread only, because RecyclerView and the dialog may only be touched there. A
     * new adapter replaces any earlier one.
     */
    private void showAppList(List<AppInfo> appsList) {
        adapter = new AppListAdapter(this, appsList);
        recyclerView.setAdapter(adapter);
        progressDialog.dismiss();
    }

    /**
     * Runs on a background thread, so the package query and the sort never block the UI. Only the
     * final hand-off goes through runOnUiThread.
     */
    private void loadInstalledApps() {
        List<AppInfo> installedApps = PerAppVpn.getInstalledApps(this, false);
        // Sorting ignores case. For example, "maps", "Browser" and "camera" come out as Browser,
        // camera, maps.
        Collections.sort(installedApps, (left, right) -> compareAppsByName(left, right));
        runOnUiThread(() -> showAppList(installedApps));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));

        recyclerView = findViewById(R.id.recycler_apps);
        // Tells RecyclerView that changes to the adapter's content do not change the view's own
        // size, so it can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        progressDialog.setMessage(getString(R.string.retriving_application_list));
        // Not cancelable, so the user cannot reach an empty list before showAppList runs.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // AsyncTask.execute runs the loader on AsyncTask's shared serial executor.
        AsyncTask.execute(() -> loadInstalledApps());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.per_app_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search item may be absent from the inflated menu. In that case the menu is shown
        // without search setup.
        if (searchItem != null) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // Returning true consumes the close event, which skips SearchView's default clearing
            // and collapsing.
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return true;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            // Reaches into SearchView's internal views through the appcompat ids to set the hint
            // and make the query plate background transparent.
            EditText searchEditText = searchView.findViewById(R.id.search_src_text);
            searchEditText.setHint("Search");
            View searchPlate = searchView.findViewById(R.id.search_plate);
            searchPlate.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Filter the app list by the typed text
                    if (adapter != null)
                        adapter.getFilter().filter(query);
                    // Returning false leaves SearchView free to do its default handling. The
                    // filter itself runs asynchronously inside the adapter's Filter.
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting adds nothing, since the list is already filtered on every
                    // keystroke.
                    return false;
                }

            });
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is still open if the activity is destroyed before the load completes.
        // Dismissing it here keeps its window from outliving the activity.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Both items do nothing until the adapter exists. In every case the result comes from the
        // superclass.
        switch (menuItem.getItemId()) {
            case R.id.nav_checkall:
                if (adapter != null)
                    adapter.checkAll();
                break;
            case R.id.nav_uncheckall:
                if (adapter != null)
                    adapter.uncheckAll();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void onNavigationClick(View view) {
        finish();
    }


    /**
     * Used as the sort comparator. Both names must be non-null, or compareToIgnoreCase throws.
     */
    private static int compareAppsByName(AppInfo appInfo1, AppInfo appInfo2) {
        String appName1 = appInfo1.name;
        String appName2 = appInfo2.name;
        return appName1.compareToIgnoreCase(appName2);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Each activity here wraps its base context through ContextWrapperHelper before anything
        // else uses it.
        super.attachBaseContext(
                ContextWrapperHelper.wrap(newBase)
        );
    }
}
