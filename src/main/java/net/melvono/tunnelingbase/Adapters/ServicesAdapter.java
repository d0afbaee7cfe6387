/*
 * Lists the keys of StaticContext.ServicesJsonObject as selectable service rows, copied once at
 * construction in the iterator's order. Each bound row gets an icon chosen by an exact,
 * case-sensitive key match and a label suffix chosen by a case-insensitive match. Its radio is
 * checked when the key equals the LAST_SERVICE preference, which falls back to the object's first
 * key. Tapping a row passes the key string, not the position, to the listener set through
 * setOnServiceCallback.
 */
package net.melvono.tunnelingbase.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.vpn2.ServiceSelectListener;
import in.speedvpn.my.R;
import net.melvono.tunnelingbase.Utils.SharedPreferenceHelper;
import net.melvono.tunnelingbase.Utils.StaticContext;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServicesViewHolder> {

    /**
     * Copy of the keys. Later changes to ServicesJsonObject do not appear until a new adapter is
     * built.
     */
    private List<String> mServices = new ArrayList<>();
    ServiceSelectListener mCallback;
    Context mContext;

    /**
     * ServicesJsonObject must already be loaded when this runs; an object with no keys gives an
     * empty list.
     */
    public ServicesAdapter(Context context) {
        mContext = context;
        Iterator<String> keys = StaticContext.ServicesJsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            mServices.add(key);
        }
    }

    public void setOnServiceCallback(ServiceSelectListener callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public ServicesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_view_holder, parent, false);
        return new ServicesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServicesViewHolder holder, int position) {
        final String key = mServices.get(position);

        // Stays -1 for any key not named below. The match is case-sensitive, so "openvpn" gets no
        // icon even though its label and selection checks ignore case.
        int imageId = -1;

        if (key.equals("SpeedPlus"))
            imageId = R.mipmap.ic_launcher;
        else if (key.equals("Cisco"))
            imageId = R.drawable.widget_cisco;
        else if (key.equals("Stunnel"))
            imageId = R.drawable.widget_stunnel;
        else if (key.equals("TelePlus"))
            imageId = R.drawable.widget_teleplus;
        else if (key.equals("OpenVPN"))
            imageId = R.drawable.widget_openvpn;
        else if (key.equals("OpenSpeed+"))
            imageId = R.drawable.widget_openspeedplus;
        else if (key.equals("Shadowsocks"))
            imageId = R.drawable.widget_shadowsocks;
        else if (key.equals("Galaxy") || key.equals("GalaxyPlus"))
            imageId = R.drawable.widget_galaxy;
        else if (key.equals("Telescope"))
            imageId = R.drawable.widget_telescope;
        else if (key.equals("MTSpeed"))
            imageId = R.drawable.widget_mtspeed;

        // An exception from setImageResource is caught here so the row still gets its label and
        // radio state.
        try {
            holder.imgServiceIcon.setImageResource(imageId);
        } catch (Exception ex) {
        }

        // Example: key "MTSpeed" lowercases to "mtspeed" and shows "MTSpeed | Telegram Only";
        // "Telescope" shows "Telescope | Socks5 & Https Proxy"; any other key, such as "OpenVPN",
        // shows "OpenVPN | VPN".
        if (key.toLowerCase().equals("mtspeed") || key.toLowerCase().equals("teleplus"))
            holder.txtServiceName.setText(key + " | Telegram Only");
        else if (key.toLowerCase().equals("telescope"))
            holder.txtServiceName.setText(key + " | Socks5 & Https Proxy");
        else
            holder.txtServiceName.setText(key + " | VPN");

        // Read again on every bind, so a newly saved LAST_SERVICE shows once the rows are rebound.
        // The default uses keys().next(), which throws NoSuchElementException if the object has no
        // keys; both sides are compared in lower case.
        final String selectedService = SharedPreferenceHelper.getSharedPreferenceString(mContext, "LAST_SERVICE", StaticContext.ServicesJsonObject.keys().next()).toLowerCase();
        if (key.toLowerCase().equals(selectedService))
            holder.rdSelected.setChecked(true);
        else
            holder.rdSelected.setChecked(false);

        // key is final and captured, so the listener receives this row's service name, whatever
        // the row's position later becomes.
        holder.itemView.setOnClickListener(v -> {
            mCallback.onServiceSelected(key);
        });
    }

    @Override
    public int getItemCount() {
        return mServices.size();
    }

    /**
     * Caches the icon, label and radio views of a row, so binding does no lookups.
     */
    class ServicesViewHolder extends RecyclerView.ViewHolder {
        ImageView imgServiceIcon;
        TextView txtServiceName;
        RadioButton rdSelected;

        public ServicesViewHolder(@NonNull View itemView) {
            super(itemView);
            this.imgServiceIcon = itemView.findViewById(R.id.imgServiceIcon);
            this.txtServiceName = itemView.findViewById(R.id.txtServiceName);
            this.rdSelected = itemView.findViewById(R.id.rdSelected);
        }
    }
}
