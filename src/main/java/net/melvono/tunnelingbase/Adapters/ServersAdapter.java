/*
 * Binds a list of Server entries into RecyclerView rows. Each row shows the name, the latency in
 * milliseconds or N/A, and a radio button that is checked when the row's name matches the
 * LAST_SERVER preference. That preference is read once, at construction. Tapping a row reports its
 * position to the listener given through setOnServiceCallback, so that listener must be set before
 * rows can be tapped. The adapter keeps a reference to the caller's list, so a change to that list
 * shows only after the adapter is notified.
 */
package net.melvono.tunnelingbase.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.vpn2.ServerSelectListener;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.Utils.SharedPreferenceHelper;

public class ServersAdapter extends RecyclerView.Adapter<ServersAdapter.ServersViewHolder> {
    private List<Server> mServers;
    private Context mContext;
    ServerSelectListener mCallback;

    /**
     * Snapshot of the stored server name, never refreshed, so a later change to LAST_SERVER shows
     * only in a new adapter; the empty default matches no row with a non-empty name.
     */
    private String currentServer;

    public ServersAdapter(Context context, List<Server> servers) {
        this.mContext = context;
        this.mServers = servers;
        currentServer = SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVER", "");
    }

    public void setOnServiceCallback(ServerSelectListener callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public ServersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_view_holder,
                parent, false);
        return new ServersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServersViewHolder holder, final int position) {
        // The match ignores case, so a stored "germany" checks the row named "Germany". The radio
        // is set in both branches because recycled holders keep their last checked state.
        if (currentServer.toLowerCase().equals(getItem(position).name.toLowerCase()))
            holder.rdSelected.setChecked(true);
        else
            holder.rdSelected.setChecked(false);

        int lat = getItem(position).latency;
        holder.txtServerName.setText(getItem(position).name);
        // Zero counts as measured: latency 0 shows "0ms", while the default -1, or any negative
        // value, shows "N/A".
        if (lat >= 0)
            holder.txtLatency.setText(lat + "ms");
        else
            holder.txtLatency.setText("N/A");

        holder.itemView.setOnClickListener(v -> {
            // The position is captured at bind time, so it matches the list only until the list
            // changes without a rebind.
            mCallback.onServerSelected(position);
        });
    }

    public Server getItem(int position) {
        return mServers.get(position);
    }

    @Override
    public int getItemCount() {
        return mServers.size();
    }

    /**
     * Caches the three child views, found once per inflated row, so binding does no lookups.
     */
    class ServersViewHolder extends RecyclerView.ViewHolder {
        TextView txtServerName;
        TextView txtLatency;
        RadioButton rdSelected;

        public ServersViewHolder(@NonNull View itemView) {
            super(itemView);
            this.txtLatency = itemView.findViewById(R.id.txtPingLatency);
            this.txtServerName = itemView.findViewById(R.id.txtServerName);
            this.rdSelected = itemView.findViewById(R.id.rdSelected);
        }
    }
}
