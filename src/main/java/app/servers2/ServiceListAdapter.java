/*
 * Lists the service groups held in ServerManager.serverGroups as RecyclerView rows, each with an
 * icon, a labelled name and a radio button. The keys are copied once in the constructor, so row
 * order and count follow that iteration and do not change afterwards. Binding picks an icon and a
 * label suffix from the service name and checks the radio that matches the LAST_SERVICE
 * preference. A tap hands the service name to the listener set through setListener.
 */
package app.servers2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.PreferenceStore;
import app.core.ServerManager;

import app.vpn2.ServiceSelectListener;

import in.speedvpn.my.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.ServiceViewHolder> {

    private List<String> services = new ArrayList<>();
    Context context;
    ServiceSelectListener listener;

    public ServiceListAdapter(Context ctx) {
        context = ctx;
        // Each key is copied in iteration order; these strings become the row labels and the
        // values passed to the listener.
        Iterator<String> iterator = ServerManager.serverGroups.keys();
        while (iterator.hasNext()) {
            services.add(iterator.next());
        }
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        // Stays -1 for any name not matched below, such as a group name not in this list.
        int iconId = -1;
        final String serviceName = services.get(position);
        // Icon matching is exact and case-sensitive, unlike the label and selection checks further
        // down; "Galaxy" and "GalaxyPlus" share one drawable.
        if (serviceName.equals("SpeedPlus"))
            iconId = R.mipmap.ic_launcher;
        else if (serviceName.equals("Cisco"))
            iconId = R.drawable.widget_cisco;
        else if (serviceName.equals("Stunnel"))
            iconId = R.drawable.widget_stunnel;
        else if (serviceName.equals("TelePlus"))
            iconId = R.drawable.widget_teleplus;
        else if (serviceName.equals("OpenVPN"))
            iconId = R.drawable.widget_openvpn;
        else if (serviceName.equals("OpenSpeed+"))
            iconId = R.drawable.widget_openspeedplus;
            else if (serviceName.equals("Shadowsocks"))
                iconId = R.drawable.widget_shadowsocks;
        else if (serviceName.equals("Galaxy") || serviceName.equals("GalaxyPlus"))
            iconId = R.drawable.widget_galaxy;
        else if (serviceName.equals("Telescope"))
            iconId = R.drawable.widget_telescope;
        else if (serviceName.equals("MTSpeed"))
            iconId = R.drawable.widget_mtspeed;
        // For an unmatched name, setImageResource receives -1; any exception is ignored so binding
        // goes on to the label and radio.
        try {
            holder.iconImage.setImageResource(iconId);
        } catch (Exception e) {
        }

        // Matching here ignores case: "MTSpeed" and "TelePlus" get the Telegram Only suffix,
        // "Telescope" the proxy suffix, and anything else " | VPN", so "OpenVPN" shows "OpenVPN |
        // VPN".
        String lowerName = serviceName.toLowerCase();
        if (lowerName.equals("mtspeed") ||
                lowerName.equals("teleplus"))
            holder.nameText.setText(serviceName + " | Telegram Only");
        else if (lowerName.equals("telescope"))
            holder.nameText.setText(serviceName + " | Socks5 & Https Proxy");
        else
            holder.nameText.setText(serviceName + " | VPN");

        // With no saved LAST_SERVICE, the first key of serverGroups counts as selected; the
        // preference is read on every bind, so a rebind after notifyDataSetChanged reflects a new
        // choice.
        if (serviceName.toLowerCase().equals(PreferenceStore.getString(context, "LAST_SERVICE",
                ServerManager.serverGroups.keys().next()).toLowerCase()))
            holder.selectedRadio.setChecked(true);
        else
            holder.selectedRadio.setChecked(false);

        // serviceName was captured as final, so the tap reports the name rather than the position.
        holder.itemView.setOnClickListener((v) -> {
            onItemClicked(serviceName, v);
        });
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.service_view_holder, parent, false);
        return new ServiceViewHolder(view);
    }

    private void onItemClicked(String serviceName, View v) {
        listener.onServiceSelected(serviceName);
    }

    public void setListener(ServiceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    class ServiceViewHolder extends RecyclerView.ViewHolder {
        ImageView iconImage;
        TextView nameText;
        RadioButton selectedRadio;

        public ServiceViewHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.imgServiceIcon);
            nameText = itemView.findViewById(R.id.txtServiceName);
            selectedRadio = itemView.findViewById(R.id.rdSelected);
        }
    }
}
