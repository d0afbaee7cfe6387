package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager {
    public static JSONObject serverConfig;
    public static JSONObject serverExtras;
    public static JSONObject serverGroups;
    public static JSONObject accountServers;
    public static boolean serversLoaded = false;
    /**
     * Shared generator used by getRandomRecommended; pickServer creates its own.
     */
    private static final Random random = new Random();

    public static JSONObject pickServer(String serviceName) throws JSONException {
        List<JSONObject> recommended = new ArrayList<>();
        List<JSONObject> regular = new ArrayList<>();

        // Servers with no Recommended flag, or with the flag set to false, count as regular. A
        // non-boolean flag throws JSONException.
        for (int i = 0; i < serverGroups.getJSONArray(serviceName).length(); i++) {
            JSONObject node = serverGroups.getJSONArray(serviceName).getJSONObject(i);
            if (!node.has("Recommended")) {
                regular.add(node);
            } else if (node.getBoolean("Recommended")) {
                recommended.add(node);
            } else {
                regular.add(node);
            }
        }

        Random rng = new Random();

        // When any recommended server exists, the placeholder is returned rather than one of those
        // servers.
        if (recommended.size() > 0) {
            return createRecommendedServer();
        }

        // With neither recommended nor regular servers, nextInt(0) throws
        // IllegalArgumentException.
        return regular.get(rng.nextInt(regular.size()));
    }

    public static JSONArray withRecommendedServer(JSONArray servers) {
        JSONArray result = new JSONArray();
        try {
            JSONObject recommended = new JSONObject()
                    .put("ServerName", "Recommended Server")
                    .put("Address", "127.0.0.1");
            // The placeholder goes first, ahead of the copied servers. On a JSON error the partial
            // result is returned.
            result.put(recommended);
            for (int i = 0; i < servers.length(); ++i) {
                result.put(servers.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void applyLanguage(Context context) {
        // The language code defaults to "fa" when none is saved.
        String lang = PreferenceStore.getString(context, "LANGUAGE", "fa");
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public static JSONObject getLastServer(Context context, String service) {
        JSONArray list = serverGroups.optJSONArray(service);
        String lastName = PreferenceStore.getString(context, "LAST_SERVER", "");
        for (int i = 0; i < (list != null ? list.length() : 0); ++i) {
            // Matches the saved LAST_SERVER by ServerName. If nothing matches, or the service has
            // no list, the placeholder is returned, so a saved "Recommended Server" name normally
            // resolves to the placeholder as well.
            if (list.optJSONObject(i).optString("ServerName").equals(lastName)) {
                return list.optJSONObject(i);
            }
        }
        return createRecommendedServer();
    }

    public static JSONObject getRandomRecommended(String service) {
        try {
            JSONArray recommended = new JSONArray();
            for (int i = 0; i < serverGroups.getJSONArray(service).length(); i++) {
                JSONObject node = serverGroups.getJSONArray(service).getJSONObject(i);
                if (node.has("Recommended") && node.getBoolean("Recommended")) {
                    recommended.put(node);
                }
            }
            // With no recommended servers, nextInt(0) throws and the catch falls back to the first
            // server in the group.
            return recommended.getJSONObject(random.nextInt(recommended.length()));
        } catch (Exception e) {
            return serverGroups.optJSONArray(service).optJSONObject(0);
        }
    }

    public static String getRecommendedJson(String service) {
        try {
            JSONArray recommended = new JSONArray();
            for (int i = 0; i < serverGroups.getJSONArray(service).length(); i++) {
                JSONObject node = serverGroups.getJSONArray(service).getJSONObject(i);
                if (node.has("Recommended") && node.getBoolean("Recommended")) {
                    recommended.put(node);
                }
            }
            // Returns "[]" when the group has no recommended servers, and null if the service is
            // missing or the data is malformed.
            return recommended.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject createRecommendedServer() {
        try {
            return new JSONObject()
                    .put("ServerName", "Recommended Server")
                    .put("Address", "127.0.0.1");
        } catch (JSONException e) {
            // Returns an empty object only if building the placeholder fails.
            return new JSONObject();
        }
    }

    public static boolean hasServerGroup(String serviceName) {
        try {
            // Scans the keys linearly. Any exception, such as serverGroups still being null,
            // yields false.
            for (Iterator<String> it = serverGroups.keys(); it.hasNext();) {
                String key = it.next();
                if (key.equals(serviceName)) {
                    return true;
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static void saveSelectedServer(Context context, JSONObject server, boolean isRecommended) {
        // Flag is saved as COUNTRY_CODE, as an empty string if it is missing.
        PreferenceStore.putString(context, "COUNTRY_CODE", server.optString("Flag"));
        // When isRecommended is true, LAST_SERVER gets the placeholder name, so getLastServer
        // later returns the placeholder. CONNECTED_SERVER always records the actual server's name.
        if (isRecommended) {
            PreferenceStore.putString(context, "LAST_SERVER", "Recommended Server");
        } else {
            PreferenceStore.putString(context, "LAST_SERVER", server.optString("ServerName"));
        }
        PreferenceStore.putString(context, "CONNECTED_SERVER", server.optString("ServerName"));
    }

    public static boolean isRecommendedServer(JSONObject server) {
        // Both the name and the address must match the placeholder's values.
        return server.optString("ServerName", "").equals("Recommended Server") &&
                server.optString("Address", "").equals("127.0.0.1");
    }
}
