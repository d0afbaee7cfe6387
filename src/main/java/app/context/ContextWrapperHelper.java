package app.context;

import android.content.Context;

import app.core.ServerManager;

/**
 * Gives each activity, from attachBaseContext, its base context in the language the user chose
 * (LANGUAGE, "fa" when none is stored).
 */
public class ContextWrapperHelper {
    public static Context wrap(Context context) {
        ServerManager.applyLanguage(context);
        return context;
    }
}
