/*
 * Wraps one private preferences file with typed getters, setters and removal, and builds login
 * state, per-widget values and the fast-connect mode on top of them. Every write uses apply(), so
 * the new value can be read back at once in this process while the disk write finishes in the
 * background. Login state is simply whether a USERNAME entry exists.
 */
package net.melvono.tunnelingbase.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceHelper {

    public static final String LANGUAGE = "LANGUAGE";
    public static final String DEFAULT_SERVICE_POLICY = "DEFAULT_SERVICE_POLICY";
    public static final String CONNECTED_SERVICE = "CONNECTED_SERVICE";
    public static final String CUSTOM_SERVICE = "CUSTOM_SERVICE";
    public static final String LAST_SERVER = "LAST_SERVER";
    public static final String QS_SERVER = "QS_SERVER";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
    public static final String CONNECTED_SERVER = "CONNECTED_SERVER";
    public static final String SERVER_OBJECT = "SERVER_OBJECT";
    public static final String OFFLINE_BODY = "OFFLINE_BODY";
    public static final String PERAPP_STATUS = "PERAPP_STATUS";
    public static final String CONNECTION_TIME = "CONNECTION_TIME";
    public static final String LAST_SERVICE = "LAST_SERVICE";
    public static final String QuickTileService = "QUICK_TILE_SERVICE";
    /**
     * Every key in this class lives in this single file, so renaming it leaves the values already
     * stored out of reach.
     */
    private static final String PREF_FILE = "PREF";

    public static void setSharedPreferenceString(Context context, final String key, final String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply() does not report failure; a write error is not signalled to the caller.
        editor.apply();
    }

    public static void setSharedPreferenceInt(Context context, final String key, final int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(Context context, final String key, final boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(Context context, final String key, final String defValue) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static int getSharedPreferenceInt(Context context, final String key, final int defValue) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static boolean getSharedPreferenceBoolean(Context context, final String key, final boolean defValue) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void delSharedPreference(Context context, final String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Username and password are stored as given, with no checks, and the method returns true every
     * time.
     */
    public static boolean setLoggedIn(Context context, String Username, String Password) {
        setSharedPreferenceString(context, "USERNAME", Username);
        setSharedPreferenceString(context, "PASSWORD", Password);
        return true;
    }

    public static boolean setLoggedOut(Context context) {
        // On Android, putString with a null value removes the key, so after this call isLoggedIn
        // returns false.
        setSharedPreferenceString(context, "USERNAME", null);
        setSharedPreferenceString(context, "PASSWORD", null);
        // The cached offline body, last service and quick-settings entries are removed as well, so
        // they do not outlast the logout.
        setSharedPreferenceString(context, OFFLINE_BODY, null);
        setSharedPreferenceString(context, LAST_SERVICE, null);
        setSharedPreferenceString(context, QS_SERVER, null);
        setSharedPreferenceString(context, QuickTileService, null);
        return true;
    }

    public static boolean isLoggedIn(Context context) {
        String Username = getSharedPreferenceString(context, "USERNAME", null);
        // An empty username still counts as logged in; only a missing key means logged out.
        return Username != null;
    }

    public static String getWidgetValue(Context context, int appWidgetId) {
        // Keys combine the widget id with a prefix, e.g. widget 7 uses "widget_7"; a widget with
        // nothing stored gives "".
        return getSharedPreferenceString(context, "widget_" + appWidgetId, "");
    }

    public static void setWidgetValue(Context context, int appWidgetId, String value) {
        setSharedPreferenceString(context, "widget_" + appWidgetId, value);
    }

    public static void delWidgetValue(Context context, int appWidgetId) {
        delSharedPreference(context, "widget_" + appWidgetId);
    }

    public static void setFastConnectMode(Context context, int value) {
        setSharedPreferenceInt(context, "Fast_Connect_Mode", value);
    }

    public static int getFastConnectMode(Context context) {
        // Returns -1 when no mode has been saved.
        return getSharedPreferenceInt(context, "Fast_Connect_Mode", -1);
    }

}
