package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.melvono.tunnelingbase.AppHost;

/** The account requests as the app sends them to the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VpnApiClientTest {

    @Test
    public void accountReplyIsDecrypted() throws IOException, JSONException {
        AppHost.server();
        Request request = VpnApiClient.buildRequest(VpnApiClient.authUrl, "alice", "alice-pass");
        // The device's id, read once at the start
        assertEquals(Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID),
                request.url().queryParameter("device"));
        try (Response response = VpnApiClient.getMacClient().newCall(request).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            assertEquals("OK", reply.getJSONObject("User").getString("Status"));
            assertTrue(reply.getJSONObject("Services").has("OpenVPN"));
            assertEquals("322", reply.getJSONObject("Settings").getString("AndroidAppVersion"));
        }
    }

    @Test
    public void refusedReplyIsLeftAsItIs() throws IOException {
        AppHost.server();
        try (Response response = VpnApiClient.getMacClient().newCall(VpnApiClient.buildRequest(VpnApiClient.authUrlInvalidate, "alice", "guess")).execute()) {
            assertEquals(401, response.code());
            assertEquals("Wrong", response.body().string());
        }
    }

    @Test
    public void onlyTheMainHostIsTrusted() {
        AppHost.server();
        Request main = VpnApiClient.buildRequest(VpnApiClient.authUrl, "alice", "alice-pass");
        Request backup = VpnApiClient.buildRequest(VpnApiClient.authUrlAlt, "alice", "alice-pass");
        assertFalse(VpnApiClient.isResponseTampered(main));
        assertTrue(VpnApiClient.isResponseTampered(backup));
    }
}
