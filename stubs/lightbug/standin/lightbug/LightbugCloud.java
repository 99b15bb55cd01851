/*
 * Stand-in for the Lightbug cloud API (https://api.lightbug.cloud), which can't be had here: a small HTTP
 * server on loopback that answers the endpoints LightbugApiClient calls from its own state (its users, their
 * devices with their tags, points and configs), loaded from lightbug-data.json beside this file.
 * start() points the client at it through the lightbug.api.url system property.
 */
package standin.lightbug;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LightbugCloud {
    private static LightbugCloud instance;

    private final HttpServer server;
    private final Map<String, String> sessions = new HashMap<>(); // token -> userId
    private final Deque<Long> requestTimes = new ArrayDeque<>();
    private JSONArray users;
    private JSONArray devices;
    private int requestsPerMinute = 0; // 0: no rate limit

    private LightbugCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        reset();
    }

    /** Starts the one stand-in of this JVM (once) and points LightbugApiClient at it. */
    public static synchronized LightbugCloud start() throws IOException {
        if (instance == null) {
            instance = new LightbugCloud();
            System.setProperty("lightbug.api.url", instance.getUrl());
        }
        return instance;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Back to the state of the data file: its users and devices, no sessions, no rate limit. */
    public synchronized void reset() {
        try (InputStream in = LightbugCloud.class.getResourceAsStream("/lightbug-data.json")) {
            JSONObject data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            users = data.getJSONArray("users");
            devices = data.getJSONArray("devices");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read lightbug-data.json", e);
        }
        sessions.clear();
        requestTimes.clear();
        requestsPerMinute = 0;
    }

    /** The first user of the data file, the one with devices. */
    public synchronized String getUsername() {
        return users.optJSONObject(0).optString("username");
    }

    public synchronized String getPassword() {
        return users.optJSONObject(0).optString("password");
    }

    /** Every session token stops being valid, as when they expire. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** More requests than this in a minute are answered 429. */
    public synchronized void setRateLimit(int perMinute) {
        requestsPerMinute = perMinute;
        requestTimes.clear();
    }

    /** The device reports a new position: a new latest point, and it was seen now. */
    public synchronized void moveDevice(String imei, double lat, double lng) throws JSONException {
        JSONObject device = findDevice(imei);
        String now = isoNow();
        JSONObject point = new JSONObject(latestPoint(device).toString())
                .put("timestamp", now)
                .put("location", new JSONObject().put("lat", lat).put("lng", lng));
        device.getJSONArray("points").put(point);
        device.put("lastConnection", now);
    }

    /** The device as the API shows it: no history or config, its newest point as latestPoints. */
    public synchronized JSONObject getDevice(String idOrImei) throws JSONException {
        JSONObject device = findDevice(idOrImei);
        return device == null ? null : view(device);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object body;
        try {
            String requestBody = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (isRateLimited()) {
                throw new ApiError(429, "Too many requests");
            } else if (method.equals("POST") && path.equals("/api/users/login")) {
                body = login(new JSONObject(requestBody));
            } else {
                String userId = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                if (userId == null) {
                    throw new ApiError(401, "Authorization Required");
                }
                body = route(userId, method, path, exchange.getRequestURI().getRawQuery(), requestBody);
            }
        } catch (ApiError e) {
            status = e.status;
            body = error(e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject login(JSONObject credentials) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (credentials.optString("username").equals(user.getString("username"))
                    && credentials.optString("password").equals(user.getString("password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user.getString("userId"));
                return new JSONObject().put("id", token).put("ttl", 1209600)
                        .put("created", isoNow()).put("userId", user.getString("userId"));
            }
        }
        throw new ApiError(401, "login failed");
    }

    private Object route(String userId, String method, String path, String query, String body) throws JSONException {
        Matcher m;
        if (method.equals("GET") && (m = match("/api/users/([^/]+)/getDeviceSummary", path)) != null) {
            if (!m.group(1).equals(userId) && !m.group(1).equals("me")) {
                throw new ApiError(403, "Not your devices");
            }
            return devicesOf(userId);
        }
        if (method.equals("GET") && (path.equals("/api/devices") || path.equals("/api/trackers")
                || path.equals("/v2/devices"))) {
            return devicesOf(userId);
        }
        if (method.equals("POST") && path.equals("/api/devices/changeTags")) {
            JSONObject request = new JSONObject(body);
            JSONObject device = device(request.getString("ids"), userId);
            JSONArray edits = request.getJSONArray("tagEdits");
            for (int i = 0; i < edits.length(); i++) {
                editTag(device, edits.getString(i));
            }
            return view(device);
        }
        if ((m = match("/api/devices/([^/]+)(/points|/config)?", path)) != null) {
            JSONObject device = device(m.group(1), userId);
            switch (method + " " + (m.group(2) == null ? "" : m.group(2))) {
                case "GET ":
                    return view(device);
                case "GET /points":
                    return points(device, new JSONObject(param(query, "filter", "{}")));
                case "GET /config":
                    return device.getJSONObject("config");
                case "PUT /config":
                    device.put("config", new JSONObject(body));
                    return device.getJSONObject("config");
                default:
                    break;
            }
        }
        if (method.equals("PUT") && (m = match("/v2/devices/([^/]+)/tags/(name|color|role)", path)) != null) {
            JSONObject device = device(m.group(1), userId);
            editTag(device, m.group(2) + ":" + param(query, "value", ""));
            return view(device);
        }
        throw new ApiError(404, "No such endpoint: " + method + " " + path);
    }

    private boolean isRateLimited() {
        if (requestsPerMinute <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        while (!requestTimes.isEmpty() && requestTimes.peekFirst() < now - 60000) {
            requestTimes.pollFirst();
        }
        requestTimes.addLast(now);
        return requestTimes.size() > requestsPerMinute;
    }

    private JSONArray devicesOf(String userId) throws JSONException {
        JSONArray own = new JSONArray();
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("userId").equals(userId)) {
                own.put(view(devices.getJSONObject(i)));
            }
        }
        return own;
    }

    private JSONObject view(JSONObject device) throws JSONException {
        JSONObject view = new JSONObject(device.toString());
        view.remove("points");
        view.remove("config");
        JSONObject latest = latestPoint(device);
        view.put("latestPoints", latest == null ? new JSONArray() : new JSONArray().put(latest));
        return view;
    }

    // The loopback filter: {"limit": n, "order": ["timestamp DESC"|"timestamp ASC"]}
    private JSONArray points(JSONObject device, JSONObject filter) throws JSONException {
        JSONArray stored = device.getJSONArray("points"); // oldest first
        JSONArray order = filter.optJSONArray("order");
        boolean newestFirst = order != null && order.optString(0).toUpperCase(Locale.US).endsWith("DESC");
        int limit = filter.optInt("limit", stored.length());
        JSONArray result = new JSONArray();
        for (int i = 0; i < stored.length() && result.length() < limit; i++) {
            result.put(stored.get(newestFirst ? stored.length() - 1 - i : i));
        }
        return result;
    }

    private JSONObject latestPoint(JSONObject device) throws JSONException {
        JSONArray points = device.getJSONArray("points");
        return points.length() == 0 ? null : points.getJSONObject(points.length() - 1);
    }

    // "-tag" removes a tag; "key:value" replaces the tag of that key; any other adds it
    private void editTag(JSONObject device, String edit) throws JSONException {
        JSONArray tags = device.getJSONArray("tags");
        boolean remove = edit.startsWith("-");
        String tag = remove || edit.startsWith("+") ? edit.substring(1) : edit;
        String key = tag.contains(":") ? tag.substring(0, tag.indexOf(':') + 1) : tag;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < tags.length(); i++) {
            String existing = tags.getString(i);
            if (!(remove ? existing.equals(tag) : existing.equals(tag) || existing.startsWith(key) && key.endsWith(":"))) {
                kept.put(existing);
            }
        }
        if (!remove) {
            kept.put(tag);
        }
        device.put("tags", kept);
    }

    private JSONObject device(String idOrImei, String userId) throws JSONException {
        JSONObject device = findDevice(idOrImei);
        if (device == null || !device.getString("userId").equals(userId)) {
            throw new ApiError(404, "Unknown device " + idOrImei);
        }
        return device;
    }

    private JSONObject findDevice(String idOrImei) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.optString("id").equals(idOrImei) || device.optString("imei").equals(idOrImei)) {
                return device;
            }
        }
        return null;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String param(String query, String name, String fallback) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return fallback;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
