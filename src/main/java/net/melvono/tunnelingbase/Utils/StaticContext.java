package net.melvono.tunnelingbase.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaticContext {

    public static JSONObject CurrentServer;
    /**
     * Entries are read through the keys ServerName, Address, Flag and an optional boolean
     * Recommended.
     */
    public static JSONObject ServicesJsonObject;
    public static JSONObject UserJsonObject;
    public static JSONObject SettingsJsonObject;
    public static boolean OfflineMode = false;
    private final static Random mRandomizer = new Random();

    public static JSONArray appendRecommended(JSONArray jsonArray) {
        final JSONArray withPlaceholder = new JSONArray();
        try {
            // The placeholder always sits at index 0, followed by the given servers in their
            // original order. If a JSONException occurs, the partly filled array is returned.
            withPlaceholder.put(new JSONObject().put("ServerName", "Recommended Server").put("Address", "127.0.0.1"));
            for (int i = 0; i < jsonArray.length(); i++) {
                withPlaceholder.put(jsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return withPlaceholder;
    }

    public static JSONObject RandomizeServer(String service) throws JSONException {
        final List<JSONObject> recommended = new ArrayList<>();
        final List<JSONObject> non_recommended = new ArrayList<>();
        // getJSONArray throws the declared JSONException when the service key is absent.
        for (int i = 0; i < ServicesJsonObject.getJSONArray(service).length(); i++) {
            JSONObject tempjson = ServicesJsonObject.getJSONArray(service).getJSONObject(i);
            if (tempjson.has("Recommended")) {
                if (tempjson.getBoolean("Recommended"))
                    recommended.add(tempjson);
                else
                    non_recommended.add(tempjson);
            } else {
                non_recommended.add(tempjson);
            }
        }
        final Random randomizer = new Random();
        // If any server is flagged as recommended, the placeholder is returned rather than a real
        // server. Otherwise one of the remaining servers is picked uniformly. With no servers at
        // all, nextInt(0) throws IllegalArgumentException.
        if (recommended.size() > 0) {
            return getRecommendedServer();
        } else
            return non_recommended.get(randomizer.nextInt(non_recommended.size()));
    }

    public static JSONObject getRecommendedServer() {
        try {
            // A new object is built on each call, so a caller can change the result without
            // affecting anyone else.
            return new JSONObject().put("ServerName", "Recommended Server").put("Address", "127.0.0.1");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static boolean isServiceAvailable(String serviceName) {
        try {
            final Iterator<String> iterator = ServicesJsonObject.keys();
            while (iterator.hasNext()) {
                if (iterator.next().equals(serviceName))
                    return true;
            }
            return false;
        } catch (Exception e) {
            // Any exception, including a ServicesJsonObject that was never set, is reported as
            // false.
            return false;
        }
    }


    public static void changeLocale(Context context) {
        // Farsi ("fa") is used when no language has been saved.
        final String languageToLoad = SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.LANGUAGE, "fa");
        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(languageToLoad);
        res.updateConfiguration(conf, dm);
    }

    /**
     * Returns the recommended entries as JSON text: "[]" when none are flagged, and null when the
     * service is missing.
     */
    public static String getRecommended(String service) {
        try {
            final JSONArray recommended = new JSONArray();
            for (int i = 0; i < ServicesJsonObject.getJSONArray(service).length(); i++) {
                JSONObject tempjson = ServicesJsonObject.getJSONArray(service).getJSONObject(i);
                if (tempjson.has("Recommended"))
                    if (tempjson.getBoolean("Recommended"))
                        recommended.put(tempjson);
            }
            return recommended.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject getRandomRecommended(String service) {
        try {
            final JSONArray recommended = new JSONArray();
            for (int i = 0; i < ServicesJsonObject.getJSONArray(service).length(); i++) {
                JSONObject tempjson = ServicesJsonObject.getJSONArray(service).getJSONObject(i);
                if (tempjson.has("Recommended"))
                    if (tempjson.getBoolean("Recommended"))
                        recommended.put(tempjson);
            }
            // With no recommended entries, nextInt(0) throws, and the catch falls back to the
            // first server of the service. If the service itself is missing, optJSONArray returns
            // null and the fallback throws out of the catch block.
            return recommended.getJSONObject(mRandomizer.nextInt(recommended.length()));
        } catch (Exception e) {
            return ServicesJsonObject.optJSONArray(service).optJSONObject(0);
        }
    }

    public static JSONObject getDefaultServerOrRecommendedOrRandom(Context context, String service) {
        // Null when the service is absent; the loop bound then becomes 0 and the placeholder is
        // returned.
        final JSONArray jsonArray = ServicesJsonObject.optJSONArray(service);
        final String defServer = SharedPreferenceHelper.getSharedPreferenceString(context, SharedPreferenceHelper.LAST_SERVER, "");
        for (int i = 0; i < (jsonArray != null ? jsonArray.length() : 0); i++) {
            // Servers are matched by name against LAST_SERVER. With nothing saved, the "" default
            // matches only an entry that has no ServerName, because optString returns "" for a
            // missing key. A saved "Recommended Server" matches no real entry, so the placeholder
            // is returned.
            if (jsonArray.optJSONObject(i).optString("ServerName").equals(defServer))
                return jsonArray.optJSONObject(i);
        }
        return getRecommendedServer();
    }

    public static void setDetails(Context context, JSONObject server, boolean recommended) {
        // optString stores "" when the server has no Flag.
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.COUNTRY_CODE, server.optString("Flag"));
        // Choosing the recommended option saves the placeholder name as LAST_SERVER, so the next
        // lookup falls back to automatic choice, while CONNECTED_SERVER below still records the
        // real server's name.
        if (recommended)
            SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.LAST_SERVER, "Recommended Server");
        else
            SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.LAST_SERVER, server.optString("ServerName"));
        SharedPreferenceHelper.setSharedPreferenceString(context, SharedPreferenceHelper.CONNECTED_SERVER, server.optString("ServerName"));
    }

    public static boolean isRecommendedServer(JSONObject server) {
        // Both fields must match, so a real server that happens to be named "Recommended Server"
        // but has a different address is not treated as the placeholder.
        return server.optString("ServerName", "").equals("Recommended Server") && server.optString("Address", "").equals("127.0.0.1");
    }

}
