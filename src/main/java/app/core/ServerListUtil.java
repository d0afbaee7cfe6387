/*
 * Filters the named group in the shared ServerManager.serverGroups down to entries whose
 * Recommended field reads as true. It returns an empty array if the group is missing or
 * unreadable, and skips entries that fail to read.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListUtil {

    private static JSONArray getRecommendedServers(String serverGroupName) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONArray servers = ServerManager.serverGroups.getJSONArray(serverGroupName);
            for (int i = 0; i < servers.length(); i++) {
                try {
                    if (servers.getJSONObject(i).has("Recommended") &&
                            servers.getJSONObject(i).getBoolean("Recommended")) {
                        jsonArray.put(servers.getJSONObject(i));
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {

        }
        return jsonArray;
    }

    public static JSONArray getShadowsocksServers() {
        return getRecommendedServers("Shadowsocks");
    }

    public static JSONArray getSpeedPlusServers() {
        return getRecommendedServers("SpeedPlus");
    }

    public static <T> T optValue(JSONObject jsonObject, String key, T defaultValue) {
        try {
            // Unchecked cast: a wrong type is not caught here but fails where the caller uses the
            // value; only a missing key or a null object yields defaultValue.
            return (T) jsonObject.get(key);
        } catch (Exception e) {
            return defaultValue;
        }
    }

}
