/*
 * Starts BackgroundSyncing for any broadcast it receives, without checking the intent's action, so
 * the endpoint listeners are attached before the app is opened.
 */
package net.melvono.tunnelingbase.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent service = new Intent(context,BackgroundSyncing.class);

        context.startService(service);

    }
}
