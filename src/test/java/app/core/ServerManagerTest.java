/*
 * Checks how ServerManager picks a server from a service group. Each test writes a one-group JSON
 * object straight into the static ServerManager.serverGroups, then calls the lookups on it.
 * getLastServer is checked against the LAST_SERVER preference, and getRandomRecommended and
 * pickServer against the Recommended flag. Each test sets the groups again before it reads them,
 * so no test relies on state left by another.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How Main and the connect step choose a server of a service group. */
@RunWith(RobolectricTestRunner.class)
public class ServerManagerTest {

    /**
     * When recommended is null the Recommended key is left out, so a third case (flag absent) can
     * sit beside true and false.
     */
    private static JSONObject server(String name, Boolean recommended) throws JSONException {
        JSONObject server = new JSONObject().put("ServerName", name).put("Address", "127.0.0.1");
        return recommended == null ? server : server.put("Recommended", recommended);
    }

    /**
     * Every call replaces the shared static field; the group key is the same "OpenVPN" name that
     * the lookups are given.
     */
    private static void groups(JSONObject... servers) throws JSONException {
        ServerManager.serverGroups = new JSONObject().put("OpenVPN", new JSONArray(java.util.Arrays.asList(servers)));
    }

    @Test
    public void lastServerIsFoundByNameElseRecommended() throws JSONException {
        groups(server("Germany 1", true), server("Netherlands 1", false));
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "LAST_SERVER", "Netherlands 1");
        assertEquals("Netherlands 1", ServerManager.getLastServer(RuntimeEnvironment.getApplication(), "OpenVPN").getString("ServerName"));
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "LAST_SERVER", "France 9");
        // "France 9" is not in the group, so the lookup is expected to fall back to a server that
        // isRecommendedServer accepts.
        assertTrue(ServerManager.isRecommendedServer(ServerManager.getLastServer(RuntimeEnvironment.getApplication(), "OpenVPN")));
    }

    @Test
    public void randomRecommendedTakesOnlyRecommendedElseTheFirst() throws JSONException {
        groups(server("Germany 1", false), server("Netherlands 1", true), server("France 1", null));
        // With a single server flagged true, every one of the 20 random draws must return it;
        // repeating the draw makes a stray pick of another server likely to show.
        for (int i = 0; i < 20; i++) {
            assertEquals("Netherlands 1", ServerManager.getRandomRecommended("OpenVPN").getString("ServerName"));
        }
        // When no server is flagged true, the expected result is the first one in the array, even
        // though its flag is explicitly false.
        groups(server("Germany 1", false), server("France 1", null));
        assertEquals("Germany 1", ServerManager.getRandomRecommended("OpenVPN").getString("ServerName"));
    }

    @Test
    public void pickServerPrefersTheRecommendedPlaceholder() throws JSONException {
        groups(server("Germany 1", false), server("Netherlands 1", true));
        assertTrue(ServerManager.isRecommendedServer(ServerManager.pickServer("OpenVPN")));
        groups(server("Germany 1", false), server("France 1", null));
        // Without a recommended server, pickServer is only expected to return some member of the
        // group. The loop therefore checks membership, not a fixed name, and passes the returned
        // name as the failure message.
        for (int i = 0; i < 20; i++) {
            String name = ServerManager.pickServer("OpenVPN").getString("ServerName");
            assertTrue(name, name.equals("Germany 1") || name.equals("France 1"));
        }
    }
}
