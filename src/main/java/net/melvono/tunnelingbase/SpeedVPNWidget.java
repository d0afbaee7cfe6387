/*
 * Draws the home-screen widget from a JSON config that is kept per widget id in PreferenceStore
 * and written by SpeedVPNWidgetConfigureActivity. updateWidget reads that JSON, shows its
 * ServerName, maps its Service value to an icon, and makes a tap open MainActivity carrying the
 * widget id. onUpdate redraws each id the system passes in, and onDeleted removes the stored
 * config of each deleted id.
 */
package net.melvono.tunnelingbase;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.core.PreferenceStore;

import in.speedvpn.my.R;

import java.util.Random;

import net.melvono.tunnelingbase.Activities.MainActivity;

import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class SpeedVPNWidget extends AppWidgetProvider {

    /**
     * Also called by SpeedVPNWidgetConfigureActivity just after it stores a config, so a new
     * widget shows its server at once.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId) {
        // These defaults stay whenever the config is missing or unparsable, because the catch
        // swallows every exception. A ServerName read before a failing Service lookup is kept:
        // {"ServerName":"A"} shows "A" with the launcher icon.
        String serverName="Unknown";
        int iconId= R.mipmap.ic_launcher;
        try {
            String config= PreferenceStore.getWidget(context,appWidgetId);
            JSONObject object=new JSONObject(config);
            serverName=object.getString("ServerName");
            // SpeedPlus and any unlisted service keep the launcher icon; Galaxy and GalaxyPlus
            // share one drawable.
            switch (object.getString("Service")) {
                case "SpeedPlus":
                    break;
                case "Galaxy":
                case "GalaxyPlus":
                    iconId = R.drawable.widget_galaxy;
                    break;
                case "Telescope":
                    iconId = R.drawable.widget_telescope;
                    break;
                case "OpenSpeed+":
                    iconId = R.drawable.widget_openspeedplus;
                    break;
                case "Shadowsocks":
                    iconId = R.drawable.widget_shadowsocks;
                    break;
                case "Cisco":
                    iconId = R.drawable.widget_cisco;
                    break;
                case "Stunnel":
                    iconId = R.drawable.widget_stunnel;
                    break;
                case "TelePlus":
                    iconId = R.drawable.widget_teleplus;
                    break;
                case "OpenVPN":
                    iconId = R.drawable.widget_openvpn;
                    break;
            }
        }catch (Exception e){

        }

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.speed_vpnwidget);
        views.setTextViewText(R.id.appwidget_text, serverName);
        views.setImageViewResource(R.id.appwidget_icon,iconId);
        Intent newIntent = new Intent(context,MainActivity.class);
        newIntent.putExtra("Rand",new Random().nextInt(5000));
        newIntent.setAction("com.speedvpn.onclicked");
        newIntent.putExtra("WidgetID",appWidgetId);
        // Using the widget id as the request code keeps one PendingIntent per widget, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one so that WidgetID matches
        // this widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId,newIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Once the stored config is removed, a later updateWidget for this id would show
            // "Unknown" and the launcher icon.
            PreferenceStore.clearWidget(context,appWidgetId);
        }
    }
}
