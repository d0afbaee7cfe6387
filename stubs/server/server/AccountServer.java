// Stand-in for the account server: answers the app's login, cache, ticket, profile and remote-database requests from accounts.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves, on 127.0.0.1 (reached as localhost too, the backup host):
 * <ul>
 * <li>GET /api/android?username&password&device&version: {User, Services, Settings} for that user,
 * encrypted as VpnApiClient.EncryptionInterceptor reads it; with InvalidateCache=true it answers 200
 * for a known user and password, 401 otherwise;</li>
 * <li>POST /app/contacts.php: a ticket form (from, subject, message), kept in {@link #tickets()};</li>
 * <li>GET a server's Profile path: the OpenVPN profile for that server;</li>
 * <li>GET /.json or /KEY.json: the remote database document (the endpoint URLs pointing here).</li>
 * </ul>
 * The data file is accounts.json from the class path, else the file named by the system property
 * speedvpn.accounts (default stubs/server/accounts.json).
 */
public class AccountServer {

    static final String API_PATH = "/api/android";
    static final String CONTACTS_PATH = "/app/contacts.php";

    private final JSONObject data;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    /** Device ids seen per username, in the order they first logged in. */
    private final Map<String, Set<String>> devices = new HashMap<>();
    private final List<Map<String, String>> tickets = new ArrayList<>();

    /** Arguments: [port] (default 8080; 0 picks a free one). Prints the base URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        AccountServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.url());
    }

    public static AccountServer start(int port) throws IOException, JSONException {
        return new AccountServer(loadData(), port);
    }

    private AccountServer(JSONObject data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The main base URL; {@link #backupUrl()} is the same server under another host name. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public String backupUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The ticket forms received so far, each as its fields. */
    public synchronized List<Map<String, String>> tickets() {
        return new ArrayList<>(tickets);
    }

    /** The remote database document: the URLs the app reads into VpnApiClient. */
    public JSONObject endpoints() throws JSONException {
        String query = "?username=%s&password=%s&device=%s&version=%d";
        return new JSONObject()
                .put("API_URL", url() + API_PATH + query)
                .put("Cache_URL", url() + API_PATH + query + "&InvalidateCache=true")
                .put("API_URL_BACKUP", backupUrl() + API_PATH + query)
                .put("CONTACT_URL", url() + CONTACTS_PATH);
    }

    private static JSONObject loadData() throws IOException, JSONException {
        InputStream in = AccountServer.class.getResourceAsStream("/accounts.json");
        if (in == null) {
            in = new FileInputStream(System.getProperty("speedvpn.accounts", "stubs/server/accounts.json"));
        }
        try (InputStream data = in) {
            // org.json skips the // comment on the first line
            return new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = decodeForm(exchange.getRequestURI().getRawQuery());
            if (path.equals(API_PATH) && "true".equals(query.get("InvalidateCache"))) {
                boolean known = findUser(query.get("username"), query.get("password")) != null;
                send(exchange, known ? 200 : 401, "text/plain", known ? "Cache cleared" : "Wrong");
            } else if (path.equals(API_PATH)) {
                JSONObject reply = account(query.get("username"), query.get("password"), query.get("device"));
                send(exchange, 200, "text/plain", encrypt(reply.toString()));
            } else if (path.equals(CONTACTS_PATH) && exchange.getRequestMethod().equals("POST")) {
                receiveTicket(exchange);
            } else if (findProfileServer(path) != null) {
                send(exchange, 200, "application/x-openvpn-profile", profile(findProfileServer(path)));
            } else if (path.endsWith(".json")) {
                String key = path.substring(1, path.length() - ".json".length());
                Object value = key.isEmpty() ? endpoints() : endpoints().opt(key);
                send(exchange, 200, "application/json", value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    /** Wrong for an unknown user or bad password; Locked when a new device passes the limit; else the stored status, Expired once the expiry date has passed. */
    synchronized JSONObject account(String username, String password, String device) throws JSONException {
        JSONObject user = findUser(username, password);
        JSONObject account = new JSONObject();
        JSONObject reply = new JSONObject()
                .put("User", account)
                .put("Services", new JSONObject())
                .put("Settings", data.getJSONObject("Settings"));
        if (user == null) {
            account.put("Status", "Wrong");
            return reply;
        }
        Set<String> known = devices.computeIfAbsent(username, name -> new LinkedHashSet<>());
        LocalDate today = LocalDate.now();
        LocalDate expiry = user.has("ExpiresInDays") ? today.plusDays(user.getInt("ExpiresInDays"))
                : LocalDate.parse(user.getString("Expires"));
        String status = user.getString("Status");
        if (!known.contains(device) && known.size() >= user.getInt("DeviceLimit")) {
            status = "Locked";
        } else {
            known.add(device);
            if ((status.equals("OK") || status.equals("FirstUse")) && expiry.isBefore(today)) {
                status = "Expired";
            }
        }
        account.put("Username", username)
                .put("Status", status)
                .put("GroupName", user.getString("Group"))
                .put("ExpiryDate", toJalali(expiry))
                .put("ExpireAt", Math.max(0, ChronoUnit.DAYS.between(today, expiry)))
                .put("Devices", known.size())
                .put("DeviceLimit", user.getInt("DeviceLimit"));
        if (status.equals("OK") || status.equals("FirstUse")) {
            reply.put("Services", services());
        }
        return reply;
    }

    private JSONObject findUser(String username, String password) throws JSONException {
        JSONArray users = data.getJSONArray("Users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("Username").equals(username) && user.getString("Password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** The service groups with each server's Profile path made a URL on this server. */
    private JSONObject services() throws JSONException {
        JSONObject services = new JSONObject(data.getJSONObject("Services").toString());
        for (String group : names(services)) {
            JSONArray servers = services.getJSONArray(group);
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                if (server.has("Profile")) {
                    server.put("Profile", url() + server.getString("Profile"));
                }
            }
        }
        return services;
    }

    private JSONObject findProfileServer(String path) throws JSONException {
        JSONObject services = data.getJSONObject("Services");
        for (String group : names(services)) {
            JSONArray servers = services.getJSONArray(group);
            for (int i = 0; i < servers.length(); i++) {
                if (path.equals(servers.getJSONObject(i).optString("Profile"))) {
                    return servers.getJSONObject(i);
                }
            }
        }
        return null;
    }

    private String profile(JSONObject server) throws JSONException {
        return "client\n"
                + "dev tun\n"
                + "proto " + server.getString("Proto") + "\n"
                + "remote " + server.getString("Address") + " " + server.getString("Port") + "\n"
                + "nobind\n"
                + "auth-user-pass\n"
                + "<ca>\n" + data.getString("ProfileCa") + "</ca>\n";
    }

    private void receiveTicket(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = type != null && type.startsWith("multipart/form-data")
                ? decodeMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()))
                : decodeForm(body);
        if (!fields.containsKey("from") || !fields.containsKey("subject") || !fields.containsKey("message")) {
            send(exchange, 400, "text/plain", "from, subject and message are required");
            return;
        }
        int number;
        synchronized (this) {
            tickets.add(fields);
            number = tickets.size();
        }
        send(exchange, 200, "text/plain", "Ticket " + number + " received");
    }

    private static Map<String, String> decodeMultipart(String body, String boundary) {
        Map<String, String> fields = new LinkedHashMap<>();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int gap = part.indexOf("\r\n\r\n");
            if (gap < 0) {
                continue;
            }
            Matcher matcher = name.matcher(part.substring(0, gap));
            if (matcher.find()) {
                fields.put(matcher.group(1), part.substring(gap + 4, part.length() - 2));
            }
        }
        return fields;
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Base64 of a random 16-byte IV, the AES/CBC/PKCS5 ciphertext and the random 16-byte key. */
    private String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        byte[] key = new byte[16];
        random.nextBytes(iv);
        random.nextBytes(key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(iv);
        blob.write(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        blob.write(key);
        return Base64.getEncoder().encodeToString(blob.toByteArray());
    }

    /** The Persian (Jalali) date as yyyy/MM/dd, the form the app shows and OfflineLicense parses. */
    static String toJalali(LocalDate date) {
        int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy = date.getYear();
        int gy2 = date.getMonthValue() > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + date.getDayOfMonth() + monthStart[date.getMonthValue() - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%04d/%02d/%02d", jy, jm, jd);
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
