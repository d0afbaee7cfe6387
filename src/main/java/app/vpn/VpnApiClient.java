/*
 * Builds the HTTP side of account requests. There are two lazily created OkHttpClients: a plain
 * one, and one that decrypts 200 responses. Both send browser-like headers and resolve names
 * through LocalDnsResolver. Request URLs come from format templates filled with the encoded
 * username and password, the device id read by setDeviceID, and a fixed version number.
 * FailSafeInterceptor holds a static main and fail-over URL pair, and isResponseTampered flags a
 * request whose host differs from authUrl's.
 */
package app.vpn;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.firebase.database.FirebaseDatabase;

import net.melvono.tunnelingbase.Services.BackgroundSyncing;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class VpnApiClient {
    /**
     * Each endpoint can be replaced by the JVM system property of the same key; otherwise the
     * literal is used. Placeholders fill in order: username, password, device, version.
     */
    public static String authUrl = System.getProperty("speedvpn.authUrl", "https://api.tunnel-main.example/api/android?username=%s&password=%s&device=%s&version=%d");
    public static String authUrlAlt = System.getProperty("speedvpn.authUrlAlt", "https://api.tunnel-backup.example/api/android?username=%s&password=%s&device=%s&version=%d");

    public static String authUrlInvalidate = System.getProperty("speedvpn.authUrlInvalidate", "https://api.tunnel-main.example/api/android?username=%s&password=%s&device=%s&version=%d&InvalidateCache=true");
    public static String contactsUrl = System.getProperty("speedvpn.contactsUrl", "https://tunnel-main.example/app/contacts.php");
    /**
     * Stays empty until setDeviceID runs, so requests built before then carry an empty device
     * value.
     */
    private static String android_id = "";

    private static OkHttpClient mHttpClient;
    private static OkHttpClient mHttpClientClearText;

    public static OkHttpClient getHttpClient() {

        // Built on the first call, then shared by every later caller.
        if (mHttpClientClearText == null) {

            mHttpClientClearText = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36"))
                    .dns(new LocalDnsResolver())
                    .build();

        }
        return mHttpClientClearText;
    }

    public static OkHttpClient getMacClient() {
        if (mHttpClient == null) {

            // EncryptionInterceptor is added as an application interceptor, so it runs once per
            // call and sees the final response. UserAgentInterceptor is a network interceptor and
            // sees each request that goes on the wire.
            mHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new EncryptionInterceptor())
                    .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Safari/537.36"))
                    .dns(new LocalDnsResolver())
                    .build();

        }
        return mHttpClient;
    }

    public static void setDeviceID(Context context) {
        android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceID() {
        return android_id;
    }

    public static Request buildRequest(String url, String username, String password) {

        String device_id = VpnApiClient.getDeviceID();

        // Uri.encode percent-escapes the credentials, e.g. "a b&c" becomes "a%20b%26c"; the device
        // id is inserted as is. Locale.ROOT keeps %d in ASCII digits, and the version slot always
        // gets 314.
        url = String.format(Locale.ROOT, url, Uri.encode(username), Uri.encode(password), device_id, 314);

        return new Request.Builder().url(url).build();
    }

    public static Request buildRequestAlt(String url, String username, String password) {

        String device_id = VpnApiClient.getDeviceID();

        // Same steps as buildRequest; only the url argument decides which endpoint is called.
        url = String.format(Locale.ROOT, url, Uri.encode(username), Uri.encode(password), device_id, 314);

        return new Request.Builder().url(url).build();
    }

    public static boolean isResponseTampered(Request request) {
        try {
            // Only hosts are compared. A request to any host other than authUrl's, such as the
            // fail-over URL, returns true. Any exception, including a null from an unparsable
            // authUrl, returns false.
            String main_domain_name = HttpUrl.parse(authUrl).host();
            String req_domain_name = request.url().host();
            return (!req_domain_name.equals(main_domain_name));
        } catch (Exception e) {
            return false;
        }
    }

    public static String getContactsUrl() {
        return contactsUrl;
    }

    /** Reads the endpoint URLs from the remote database, as BackgroundSyncing does. */
    public static void refreshEndpoints() {
        BackgroundSyncing.syncEndpoints(FirebaseDatabase.getInstance().getReference());
    }

    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

         UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any earlier value for each name instead of adding a second one;
            // "identity" asks the server for an uncompressed body.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Connection","keep-alive")
                    .header("DNT","1")
                    .header("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3")
                    .header("Accept-Encoding","identity")
                    .header("Accept-Language","en-US,en;q=0.9")
                    .header("Cache-Control","no-cache")
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static class FailSafeInterceptor implements Interceptor {

        /**
         * Static and volatile, so one pair set from any thread applies to every chain that uses
         * this interceptor.
         */
        private static volatile String failOverRequest;
        private static volatile String mainRequest;

        public static void setFailOverRequest(String failOverRequest) {
            FailSafeInterceptor.failOverRequest = failOverRequest;
        }

        public static void setMainRequest(String mainRequest) {
            FailSafeInterceptor.mainRequest = mainRequest;
        }


        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = null;
            Request request = chain.request();
            HttpUrl main_url = mainRequest == null ? null : HttpUrl.parse(mainRequest);
            HttpUrl aux_url = failOverRequest == null ? null : HttpUrl.parse(failOverRequest);

            try {

                // Until both URLs are set, requests pass through untouched.
                if (mainRequest == null || failOverRequest == null)
                    return chain.proceed(request);

                response = chain.proceed(request);

                // Any code other than 200 counts as a failure. Only a request whose URL equals the
                // main URL is retried; any other request returns its failed response.
                if (response.code() == 200)
                    return response;
                else
                {
                    // Retry the main request once against the fail-over URL
                    if (request.url().equals(main_url)) {
                        // The failed response is closed before the retry so its connection can be
                        // released.
                        response.close();
                        request = request.newBuilder().url(aux_url).build();
                        response = chain.proceed(request);
                    }
                }

            } catch (Exception e) {
                // A thrown error also switches to the fail-over URL, but only for the main
                // request; any other request rethrows. A second failure on the fail-over URL
                // propagates to the caller.
                if (request.url().equals(main_url)) {
                    request = request.newBuilder().url(aux_url).build();
                    response = chain.proceed(request);
                } else
                    throw e;

            }
            return response;
        }
    }


    public static class EncryptionInterceptor implements Interceptor
    {

        // Payload layout: 16-byte IV, ciphertext, 16-byte AES key
        private byte[] getEncryptionBlock(byte[] blob)
        {
            // The last 16 bytes; with a 16-byte key, SecretKeySpec gives AES-128.
            return Arrays.copyOfRange(blob, blob.length-16, blob.length);
        }

        private byte[] getIvBlock(byte[] blob)
        {
            return Arrays.copyOfRange(blob, 0, 16);
        }

        private byte[] getDataBlock(byte[] blob)
        {
            return Arrays.copyOfRange(blob, 16, blob.length-16);
        }


        @Override
        public Response intercept(Chain chain) throws IOException {

            Request request = chain.request();
            Response response = chain.proceed(request);

            // Only 200 bodies are decoded; any other response passes through unchanged.
            if(response.code() == 200) {
                // bytes() consumes the body, so every return after this builds a new body from raw
                // or from result.
                byte[] raw = response.body().bytes();
                try {

                    // A body that is not valid base64 throws into the catch. So does a decoded
                    // blob shorter than 32 bytes, because the copyOfRange bounds become invalid.
                    byte[] blob = Base64.decode(raw,Base64.DEFAULT);

                    byte[] dataByte = getDataBlock(blob);
                    byte[] ivByte = getIvBlock(blob);
                    byte[] keyByte = getEncryptionBlock(blob);

                    Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    SecretKeySpec mSecretKeySpec = new SecretKeySpec(keyByte, "AES");
                    // AES's block size is 16, so the whole IV block is used.
                    IvParameterSpec mIvParameterSpec = new IvParameterSpec(ivByte, 0, mCipher.getBlockSize());

                    mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, mIvParameterSpec);
                    // The plaintext bytes are decoded with the platform default charset, which is
                    // UTF-8 on Android.
                    String result = new String(mCipher.doFinal(dataByte));

                    ResponseBody body = ResponseBody.create(response.body().contentType(), result);
                    return response.newBuilder()
                            .body(body)
                            .build();

                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the response keeps the original base64 bytes, so callers get
                    // the undecoded text.
                    return response.newBuilder()
                            .body(ResponseBody.create(response.body().contentType(), raw))
                            .build();
                }
            }

            return response;
        }


    }

    public static class LocalDnsResolver implements Dns {

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {

                List<InetAddress> adresses = resolve(hostname, Type.A, System.getProperty("speedvpn.dns1", "8.8.8.8"));
                if (adresses.size() > 0)
                    return adresses;

                adresses = resolve(hostname, Type.A, System.getProperty("speedvpn.dns2", "8.8.4.4"));
                if (adresses.size() > 0)
                    return adresses;

                return Dns.SYSTEM.lookup(hostname);

        }

        private List<InetAddress> resolve(String hostname, int type, String server) {

            List<InetAddress> adresses = new ArrayList<>();

            try {

                Lookup l = new Lookup(hostname, type);
                SimpleResolver r = new SimpleResolver(server);
                // dnsjava's int overload takes seconds, so each server gets three seconds.
                r.setTimeout(3);
                l.setResolver(r);
                // run returns null when the lookup fails. The length check then throws into the
                // outer catch, and an empty list is returned.
                Record[] records = l.run();

                if (records.length > 0) {

                    for (Record record : records) {
                        try {
                            // A record that is not an A record fails the cast and is skipped.
                            ARecord ar = (ARecord) record;
                            adresses.add(ar.getAddress());
                        } catch (Exception ignored) {

                        }
                    }
                }


            } catch (Exception ignored) {

            }

            return adresses;

        }


    }

}
