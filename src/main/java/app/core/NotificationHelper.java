/*
 * Moves the VPN service into the foreground with an ongoing notification for either the connecting
 * or the connected state. Both methods derive everything from the VpnServiceProvider's service: a
 * service PendingIntent carrying the provider's action string, and an activity PendingIntent that
 * opens MainActivity when the notification is tapped. On Android O and later they also create the
 * low-importance channel. They then call startForeground with the same id and channel, so calling
 * the connected method after the connecting one swaps the text, priority and actions of a single
 * notification. Only the connected notification offers the Disconnect action.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import in.speedvpn.my.R;

import net.melvono.tunnelingbase.Activities.MainActivity;

import app.vpn2.VpnServiceProvider;

public class NotificationHelper {

    public static void showConnectingNotification(VpnServiceProvider vpnServiceProvider) {
        Intent disconnectIntent = new Intent(vpnServiceProvider.getService(), vpnServiceProvider.getService().getClass());
        disconnectIntent.setAction(vpnServiceProvider.getActionString());

        // FLAG_CANCEL_CURRENT discards an earlier matching PendingIntent before creating this one,
        // and FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent disconnectPendingIntent = PendingIntent.getService(vpnServiceProvider.getService(), 0, disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent openIntent = new Intent(vpnServiceProvider.getService(), MainActivity.class);
        openIntent.setAction("android.intent.action.MAIN");
        openIntent.addCategory("android.intent.category.LAUNCHER");
        openIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent open = PendingIntent.getActivity(vpnServiceProvider.getService(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The id must be the same in the channel and in the builder below; on O and later a
        // notification posted to an unregistered channel is not shown.
        String channelId = "in.speedvpn.my.vpnsstate";
        String channelName = "VPNService Channel";

        // Channels exist only from Android O; creating one whose id already exists does not reset
        // settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.RED);
            // A null sound keeps the channel silent.
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) vpnServiceProvider.getService().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Below O there are no channels, so the priority set here is what ranks the notification.
        Notification notification = new NotificationCompat.Builder(vpnServiceProvider.getService(), channelId)
                .setContentTitle(vpnServiceProvider.getService().getString(R.string.app_name))
                .setContentText("Connecting To Service")
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setPriority(Notification.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // startForeground needs a non-zero id; both methods use the same id, so each call replaces
        // the shown notification in place.
        vpnServiceProvider.getService().startForeground(0x1234, notification);
    }

    public static void showConnectedNotification(VpnServiceProvider vpnServiceProvider) {
        // The intent targets the service's own class, so the Disconnect button starts that service
        // again with the provider's action string, which reaches its start-command handling.
        Intent disconnectIntent = new Intent(vpnServiceProvider.getService(), vpnServiceProvider.getService().getClass());
        disconnectIntent.setAction(vpnServiceProvider.getActionString());

        PendingIntent disconnectPendingIntent = PendingIntent.getService(vpnServiceProvider.getService(), 0, disconnectIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent openIntent = new Intent(vpnServiceProvider.getService(), MainActivity.class);
        openIntent.setAction("android.intent.action.MAIN");
        openIntent.addCategory("android.intent.category.LAUNCHER");
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(vpnServiceProvider.getService(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "in.speedvpn.my.vpnsstate";
        String channelName = "VPNService Channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) vpnServiceProvider.getService().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // PRIORITY_HIGH only takes effect below O; on O and later the channel's low importance
        // applies.
        Notification notification = new NotificationCompat.Builder(vpnServiceProvider.getService(), channelId)
                .setContentTitle(vpnServiceProvider.getService().getString(R.string.app_name))
                .setContentText("Swift Tunnel is Running")
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(R.drawable.ic_close_white_24dp, "Disconnect", disconnectPendingIntent)
                .build();
        vpnServiceProvider.getService().startForeground(0x1234, notification);
    }

}
