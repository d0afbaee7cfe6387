/*
 * Builds Sentry events that carry the stored username and a service name, placed under one of two
 * extra keys depending on which method is called.
 */
package net.melvono.tunnelingbase.Utils;

import android.content.Context;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.User;

public class SentryHelper {

    public static User getUser(Context context) {
        User user = new User();
        // Reads the same USERNAME key that SharedPreferenceHelper.setLoggedIn writes, and falls
        // back to an empty name when no user is stored.
        user.setUsername(SharedPreferenceHelper.getSharedPreferenceString(context, "USERNAME", ""));
        return user;
    }

    /**
     * Each event gets a new random ID; only the extra tells the two kinds apart.
     */
    public static SentryEvent getServiceEvent(Context context, String serviceName) {
        SentryEvent event = new SentryEvent();
        event.setUser(getUser(context));
        event.setEventId(new SentryId());
        event.setExtra("SetServiceName", serviceName);
        return event;
    }

    public static SentryEvent getDefaultServiceEvent(Context context, String serviceName) {
        SentryEvent event = new SentryEvent();
        event.setUser(getUser(context));
        event.setEventId(new SentryId());
        event.setExtra("DefaultServiceName", serviceName);
        return event;
    }
}
