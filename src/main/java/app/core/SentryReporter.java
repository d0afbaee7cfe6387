/*
 * Builds Sentry events that carry the saved username from PreferenceStore and a service name
 * stored as an extra. Each factory assigns its own fixed event id, so every event of one kind
 * carries the same id. The events are only constructed here, not sent.
 */
package app.core;

import android.content.Context;

import io.sentry.SentryEvent;
import io.sentry.protocol.SentryId;
import io.sentry.protocol.User;

/**
 * Creates Sentry events carrying the default or the selected service name.
 */

public class SentryReporter {
    public static SentryEvent createDefaultServiceEvent(Context context, String groupID) {
        SentryEvent event = new SentryEvent();
        event.setUser(buildSentryUser(context));
        event.setEventId(new SentryId("f70c0ada139411ebadc10242ac120002"));
        event.setExtra("DefaultServiceName", groupID);
        return event;
    }

    public static SentryEvent createSetServiceEvent(Context context, String groupID) {
        SentryEvent event = new SentryEvent();
        event.setUser(buildSentryUser(context));
        event.setEventId(new SentryId("bff71c88139411ebadc10242ac120002"));
        event.setExtra("SetServiceName", groupID);
        return event;
    }

    public static User buildSentryUser(Context context) {
        User user = new User();
        // The username is an empty string when none is saved.
        user.setUsername(PreferenceStore.getString(context,"USERNAME",""));
        return user;
    }
}
