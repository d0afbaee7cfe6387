/*
 * Keeps two lists: apps, the full list given to the constructor, and shownApps, the filtered view
 * the RecyclerView draws. The check state lives in disabledPackages. It is seeded from PerAppVpn
 * and written back through save after every toggle, checkAll or uncheckAll, so filtering never
 * changes which apps are excluded.
 */
package app.vpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.speedvpn.my.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The per-app list: one row per installed app with its name, icon and a check. A checked app is
 * left out of the VPN; the checked set is the DISABLED_APPS list that PerAppVpn applies to the VPN
 * builder, and it is saved on every change.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> implements Filterable {
    private final Context context;
    private final List<AppInfo> apps;
    /**
     * Starts as the same list object as apps; publishResults replaces it rather than editing it.
     */
    private List<AppInfo> shownApps;
    private final Set<String> disabledPackages;

    public AppListAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
        this.shownApps = apps;
        // getDisabledPackages also returns this app's own package, so that name is in the set and
        // is written back on each save. LinkedHashSet drops duplicates and keeps the stored order.
        this.disabledPackages = new LinkedHashSet<>(PerAppVpn.getDisabledPackages(context));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppInfo app = shownApps.get(position);
        holder.name.setText(app.name);
        holder.icon.setImageDrawable(app.icon);
        // The listener is cleared first, so setting the recycled row's state saves nothing
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(disabledPackages.contains(app.pname));
        // The lambda captures the app bound just now, so a toggle saves the app this row currently
        // shows, not one it showed before it was recycled.
        holder.check.setOnCheckedChangeListener((button, checked) -> setChecked(app, checked));
    }

    @Override
    public int getItemCount() {
        return shownApps.size();
    }

    private void setChecked(AppInfo app, boolean checked) {
        if (checked)
            disabledPackages.add(app.pname);
        else
            disabledPackages.remove(app.pname);
        save();
    }

    /**
     * Walks apps, not shownApps, so every app is checked even while a filter hides some;
     * notifyDataSetChanged then redraws the rows to match the set.
     */
    public void checkAll() {
        for (AppInfo app : apps)
            disabledPackages.add(app.pname);
        save();
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        for (AppInfo app : apps)
            disabledPackages.remove(app.pname);
        // Only packages in apps are removed, so names in the set that are not in apps stay stored.
        save();
        notifyDataSetChanged();
    }

    private void save() {
        // Copied into a list in set order; PerAppVpn joins that list into the stored comma string.
        PerAppVpn.setDisabledPackages(context, new ArrayList<>(disabledPackages));
    }

    /**
     * Keeps the apps whose name contains the typed text, ignoring case; empty text shows all.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes the empty query, which every name contains.
                // Lowercasing both sides with Locale.ROOT gives the same match on any device
                // locale; for example, "chr" matches "Chrome".
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                List<AppInfo> matches = new ArrayList<>();
                for (AppInfo app : apps) {
                    if (app.name.toLowerCase(Locale.ROOT).contains(query))
                        matches.add(app);
                }
                FilterResults results = new FilterResults();
                // performFiltering runs on a worker thread and only these results leave it;
                // publishResults swaps shownApps on the UI thread.
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownApps = (List<AppInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final CheckBox check;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            check = itemView.findViewById(R.id.app_check);
        }
    }
}
