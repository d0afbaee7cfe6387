/*
 * Sends VpnApiClient's account requests over OkHttp to the server that AppHost.server() provides,
 * and checks the parsed replies and the query parameters built by buildRequest. It also checks
 * FailSafeInterceptor's static main and fail-over URLs, and how isResponseTampered treats authUrl
 * versus authUrlAlt. Every test calls AppHost.server() first, before any request is built.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.IOException;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;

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
        // The body string is parsed straight into a JSONObject, so getMacClient must hand back
        // readable JSON. The checks then read the User, Services and Settings sections.
        try (Response response = VpnApiClient.getMacClient().newCall(request).execute()) {
            JSONObject reply = new JSONObject(response.body().string());
            assertEquals("OK", reply.getJSONObject("User").getString("Status"));
            assertTrue(reply.getJSONObject("Services").has("OpenVPN"));
            assertEquals("322", reply.getJSONObject("Settings").getString("AndroidAppVersion"));
        }
        // A password with the URL's reserved characters reaches the server as typed
        assertEquals("p&w=#?+", VpnApiClient.buildRequest(VpnApiClient.authUrl, "alice", "p&w=#?+").url().queryParameter("password"));
    }

    /** Until its URLs are set the fail-safe interceptor passes requests on; a failure of any other URL reaches the caller. */
    @Test
    public void failSafePassesRequestsOnAndLetsOtherUrlsFail() throws IOException {
        AppHost.server();
        // A bare client holding only the interceptor means any effect seen comes from
        // FailSafeInterceptor, not from getMacClient's setup.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new VpnApiClient.FailSafeInterceptor()).build();
        try (Response response = client.newCall(VpnApiClient.buildRequest(VpnApiClient.authUrl, "alice", "alice-pass")).execute()) {
            assertEquals(200, response.code());
        }
        // Opening and closing a socket yields a port that nobody listens on, so a request to it
        // fails to connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The main and fail-over URLs are static, so they are set only inside this try and cleared
        // in finally; otherwise they would carry into later tests.
        VpnApiClient.FailSafeInterceptor.setMainRequest(VpnApiClient.authUrl);
        VpnApiClient.FailSafeInterceptor.setFailOverRequest(VpnApiClient.authUrlAlt);
        try {
            Request elsewhere = new Request.Builder().url("http://127.0.0.1:" + closed + "/").build();
            // A URL that matches neither configured request gets no fail-over, so the connection
            // failure reaches the caller as an IOException.
            assertThrows(IOException.class, () -> client.newCall(elsewhere).execute());
        } finally {
            VpnApiClient.FailSafeInterceptor.setMainRequest(null);
            VpnApiClient.FailSafeInterceptor.setFailOverRequest(null);
        }
    }

    @Test
    public void refusedReplyIsLeftAsItIs() throws IOException {
        AppHost.server();
        // The invalidate URL with a wrong password is expected to come back as a 401 whose body
        // "Wrong" the client leaves unchanged.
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
        // isResponseTampered is given only the request; with the same credentials, it is expected
        // false for authUrl and true for authUrlAlt.
        assertFalse(VpnApiClient.isResponseTampered(main));
        assertTrue(VpnApiClient.isResponseTampered(backup));
    }
}
