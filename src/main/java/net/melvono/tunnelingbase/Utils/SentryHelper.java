package net.melvono.tunnelingbase.Utils;

import android.content.Context;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.User;

public class SentryHelper {

    /**
     * The username is "" when none is stored, for example after logout.
     */
    public static User getUser(Context context) {
        User user = new User();
        user.setUsername(SharedPreferenceHelper.getSharedPreferenceString(context, "USERNAME", ""));
        return user;
    }

    /**
     * Each helper stamps a fixed event ID, so every event of one kind carries the same ID; only
     * the extra differs.
     */
    public static SentryEvent getServiceEvent(Context context, String serviceName) {
        SentryEvent event = new SentryEvent();
        event.setUser(getUser(context));
        event.setEventId(new SentryId("bff71c88139411ebadc10242ac120002"));
        event.setExtra("SetServiceName", serviceName);
        return event;
    }

    public static SentryEvent getDefaultServiceEvent(Context context, String serviceName) {
        SentryEvent event = new SentryEvent();
        event.setUser(getUser(context));
        event.setEventId(new SentryId("f70c0ada139411ebadc10242ac120002"));
        event.setExtra("DefaultServiceName", serviceName);
        return event;
    }
}
