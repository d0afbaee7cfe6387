/*
 * Binds a list of ServerInfo entries to RecyclerView rows, each showing a name, a ping label and a
 * radio button. The radio is checked on the row whose name matches the LAST_SERVER preference,
 * ignoring case; that preference is read once at construction, so a later change shows only in a
 * new adapter. A tap passes the row's bound position to the listener, which setListener must
 * supply before any tap.
 */
package app.servers2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.PreferenceStore;

import app.vpn2.ServerSelectListener;

import in.speedvpn.my.R;

import java.util.List;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ServerViewHolder> {

    private Context context;
    private List<ServerInfo> servers;
    ServerSelectListener listener;
    private String lastServerName;

    public ServerListAdapter(Context context, List<ServerInfo> servers) {
        this.context = context;
        this.servers = servers;
        // The empty default means no row is checked unless a server's name is itself empty.
        lastServerName = PreferenceStore.getString(context, "LAST_SERVER", "");
    }

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.server_view_holder, parent, false);
        return new ServerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
        // Both sides are lowercased, so "Germany" and "germany" count as the same server; the
        // radio is set on every bind because holders are reused across rows.
        if (lastServerName.toLowerCase().equals(getServer(position).name.toLowerCase()))
            holder.selectedRadio.setChecked(true);
        else
            holder.selectedRadio.setChecked(false);
        int pingLatency = getServer(position).pingLatency;
        holder.nameText.setText(getServer(position).name);
        // Zero is a valid reading; the default -1 or any negative value shows N/A, while 42 shows
        // "42ms".
        if (pingLatency >= 0){
            holder.pingText.setText(pingLatency+"ms");
        }else{
            holder.pingText.setText("N/A");
        }
        // The lambda captures the position at bind time, and the listener receives that index, not
        // the ServerInfo itself.
        holder.itemView.setOnClickListener(v -> onItemClicked(position, v));
    }

    private void onItemClicked(int position, View v) {
        // setListener must have been called first; a null listener throws here.
        listener.onServerSelected(position);
    }

    public void setListener(ServerSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    public ServerInfo getServer(int position) {
        return servers.get(position);
    }

    class ServerViewHolder extends RecyclerView.ViewHolder {
        TextView pingText;
        TextView nameText;
        RadioButton selectedRadio;

        public ServerViewHolder(View itemView) {
            super(itemView);
            pingText = itemView.findViewById(R.id.txtPingLatency);
            nameText = itemView.findViewById(R.id.txtServerName);
            selectedRadio = itemView.findViewById(R.id.rdSelected);
        }
    }
}
