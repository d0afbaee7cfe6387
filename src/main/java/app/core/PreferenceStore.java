/*
 * Static helpers over one private SharedPreferences file named PREF, shared by every caller. Reads
 * return the given default when a key is absent. Writes go through apply(), which updates the
 * in-memory values at once and persists them asynchronously. Higher-level helpers build keys on
 * these primitives, such as per-widget keys formed as "widget_" plus the widget id.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static void removePreference(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        return prefs.getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    /**
     * Stores both values as given and always returns true.
     */
    public static boolean saveCredentials(Context context, String username,
            String password) {
        PreferenceStore.putString(context, "USERNAME", username);
        PreferenceStore.putString(context, "PASSWORD", password);
        return true;
    }

    public static boolean clearCredentials(Context context) {
        // Putting a null string removes the key, so later reads get their default. This clears the
        // credentials, the stored offline license body, and the LAST_SERVICE, QS_SERVER and
        // QUICK_TILE_SERVICE entries.
        PreferenceStore.putString(context, "USERNAME", null);
        PreferenceStore.putString(context, "PASSWORD", null);
        PreferenceStore.putString(context, "OFFLINE_BODY", null);
        PreferenceStore.putString(context,"LAST_SERVICE",null);
        PreferenceStore.putString(context,"QS_SERVER",null);
        PreferenceStore.putString(context,"QUICK_TILE_SERVICE",null);

        // Always true; no failure is reported.
        return true;
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void clearWidget(Context context, int id) {
        removePreference(context, "widget_" + id);
    }

    public static int getFastConnectMode(Context context) {
        // Returns -1 when no mode has been saved.
        return getInt(context, "Fast_Connect_Mode", -1);
    }

    public static String getWidget(Context context, int id) {
        // Returns an empty string when nothing is stored for that widget id.
        return getString(context, "widget_" + id, "");
    }

    public static void setFastConnectMode(Context context, int value) {
        putInt(context, "Fast_Connect_Mode", value);
    }

    public static void setWidget(Context context, int id, String extra) {
        putString(context, "widget_" + id, extra);
    }
}
