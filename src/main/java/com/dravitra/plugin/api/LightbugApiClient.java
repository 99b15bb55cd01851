/*
 * Wraps a remote tracker REST API. It logs in with stored credentials to get a token, then makes
 * token-authorized HTTP calls that list devices, read latest points, tags and config, and write
 * tags and config. Most calls report failure as null, false or an empty collection and leave the
 * reason in lastError, and often the body in lastResponse, for callers to read afterwards. Most
 * request methods first pass through checkRateLimiting, which spaces calls by a cooldown kept in
 * static fields shared by every instance; a 429 response doubles that cooldown in most paths and
 * each success halves it back toward two seconds. Several public methods wrap a private Internal
 * method in retryWithReauth, which calls authenticate again and repeats the call once when the
 * failure text points to a token problem.
 */
package com.dravitra.plugin.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dravitra.plugin.InMemoryTrackerStore;
import com.dravitra.plugin.TrackerRecord;
import com.dravitra.plugin.data.DeviceConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for interacting with the Lightbug API
 */
public class LightbugApiClient {
    private static final String TAG = "LightbugApiClient";

    /**
     * Read once when the class initializes, so the system property must be set before this class
     * is first used; later changes to the property have no effect.
     */
    private static final String API_BASE_URL = System.getProperty("lightbug.api.url", "https://api.lightbug.cloud");
    private static final String AUTH_ENDPOINT = "/api/users/login";
    private static final String TRACKERS_ENDPOINT = "/api/trackers";
    private static final String DEVICES_ENDPOINT = "/api/devices";
    private static final String DEVICE_TAGS_ENDPOINT = "/api/devices/changeTags";
    /**
     * The %s is filled with the logged-in userId, or "me" when none is known, by
     * getDeviceSummaryInternal.
     */
    private static final String DEVICE_SUMMARY_ENDPOINT = "/api/users/%s/getDeviceSummary";
    /**
     * With a value of 1, the loop in retryWithReauth runs the wrapped call at most twice: the
     * first try plus one try after re-authentication.
     */
    private static final int MAX_AUTH_RETRIES = 1;

    private Context context;
    private String username;
    private String password;
    /**
     * Sent unchanged as the Authorization header value, with no scheme prefix. Null until
     * authenticate succeeds, and cleared again by release.
     */
    private String authToken;
    /**
     * Filled only by authenticate from the login response. It picks the user path of the device
     * summary request and falls back to "me" when null or empty.
     */
    private String userId;
    /**
     * Starts as an empty string, but authenticate and several Internal methods reset it to null,
     * so readers must handle both. retryWithReauth searches this text to decide whether a failure
     * was an auth problem.
     */
    private String lastError = "";
    /**
     * Its format depends on the last method that wrote it: a raw body, an "HTTP code: body"
     * string, an "Error: ..." string, "Empty response", a re-serialized config, or null.
     */
    private String lastResponse = "";
    /**
     * Guard that stops retryWithReauth from running while another retryWithReauth call on this
     * instance is still in progress.
     */
    private boolean isRetrying = false;

    /**
     * Static, so every instance in the process shares one time of last call and one cooldown;
     * calls made through different clients still wait for each other.
     */
    private static long lastApiCallTime = 0;
    private static final long DEFAULT_API_COOLDOWN_MS = 2000;
    /**
     * Doubled on most 429 responses and halved on success, never below DEFAULT_API_COOLDOWN_MS.
     * For example 2000 becomes 4000, then 8000 after another 429, then 4000 and 2000 after two
     * successes.
     */
    private static long currentApiCooldown = DEFAULT_API_COOLDOWN_MS;

    public LightbugApiClient(Context context) {
        this.context = context;
    }

    /**
     * Set API credentials
     */
    public void setCredentials(String username, String password) {
        // Credentials are only stored here; nothing is checked or sent until authenticate runs,
        // which trims the username but sends the password as given.
        this.username = username;
        this.password = password;
    }

    /**
     * Blocks the calling thread until at least currentApiCooldown milliseconds have passed since
     * the previous call, then stamps the new call time. Returns false only when interrupted while
     * sleeping.
     */
    private boolean checkRateLimiting() {
        long now = System.currentTimeMillis();
        long timeSinceLastCall = now - lastApiCallTime;

        // Example: with a cooldown of 2000 ms and a previous call 500 ms ago, the thread sleeps
        // the remaining 1500 ms. With a previous call 3000 ms ago, it does not sleep.
        if (timeSinceLastCall < currentApiCooldown) {
            try {
                Thread.sleep(currentApiCooldown - timeSinceLastCall);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so code higher up can still see the interruption;
                // lastApiCallTime is left untouched on this path.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // Taken after the sleep, so the next gap is measured from when this call really went
        // ahead, not from when it started waiting.
        lastApiCallTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Backs the cooldown off halfway toward its floor after a successful call.
     */
    private void resetCooldownIfNeeded() {
        if (currentApiCooldown > DEFAULT_API_COOLDOWN_MS) {
            // Example: 8000 becomes 4000; 3000 becomes max(1500, 2000) = 2000, so the value never
            // drops below the default.
            currentApiCooldown = Math.max(currentApiCooldown / 2, DEFAULT_API_COOLDOWN_MS);
        }
    }

    /**
     * Authenticate with the Lightbug API
     */
    public boolean authenticate() {
        // Waits out the shared cooldown before the credential checks, so even a call that fails on
        // null credentials still takes part in the spacing and stamps a new call time.
        checkRateLimiting();
        // Cleared so a stale message from an earlier call cannot be mistaken for this attempt's
        // result; every failing path below writes a fresh one.
        lastError = null;

        Log.d(TAG, "Authenticating with username: " + (username == null ? "null" : username));

        if (username == null || password == null) {
            lastError = "Username or password is null";
            Log.e(TAG, lastError);
            return false;
        }

        // Only a zero-length password is refused here; a password of spaces passes and is sent as
        // it is.
        if (password.length() < 1) {
            lastError = "Password cannot be empty";
            Log.e(TAG, lastError);
            return false;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_BASE_URL + AUTH_ENDPOINT);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);

            // Connect and read each time out after 10 seconds; a timeout surfaces as an exception
            // and ends in the outer catch block.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            JSONObject payload = new JSONObject();
            // The username is trimmed before it is sent, while the password is sent untrimmed, so
            // leading or trailing spaces in the password are significant.
            payload.put("username", username.trim());
            payload.put("password", password);

            Log.d(TAG, "Auth request to: " + url.toString());
            Log.d(TAG, "Auth payload: username=" + username.trim() + ", password=********");

            // The body is written before getResponseCode, which sends the request and waits for
            // the status line.
            OutputStream os = conn.getOutputStream();
            os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            os.close();

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Auth response code: " + responseCode);

            // Returns before reading any body, so lastResponse keeps whatever the previous call
            // left there.
            if (responseCode == 429) {
                Log.e(TAG, "Rate limit exceeded during authentication (429)");
                lastError = "Rate limit exceeded during authentication";
                currentApiCooldown *= 2;
                return false;
            }

            BufferedReader br;
            StringBuilder response = new StringBuilder();
            
            // Any 2xx response is read from the input stream; other codes use the error stream,
            // which can be null, hence the empty-stream fallback that makes the read loop end at
            // once.
            if (responseCode >= 200 && responseCode < 300) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                InputStream errorStream = conn.getErrorStream();
                br = new BufferedReader(new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
            }

            String responseLine;
            // Lines are joined with no separator, which leaves valid JSON intact because JSON
            // treats line breaks as whitespace.
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
            br.close();

            lastResponse = response.toString();

            // Only exactly 200 is parsed as a login result; other 2xx codes fall through to the
            // generic HTTP Error message at the end.
            if (responseCode == 200) {
                JSONObject responseJson = new JSONObject(lastResponse);
                Log.d(TAG, "Auth response JSON: " + lastResponse.length() + " characters");
                Log.d(TAG, "Auth response fields: " + responseJson.names());
                
                // Log all fields in the response to help debug
                Iterator<String> keys = responseJson.keys();
                // Every top-level key of the response is logged; a failure to read one key is
                // logged and skipped so the remaining keys still print.
                while(keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // The token fields ("id", "id_token") are masked like the password
                        Object value = key.startsWith("id") ? "********" : responseJson.get(key);
                        // Any key starting with "id" is masked, which also hides ordinary fields
                        // such as "id" itself.
                        Log.d(TAG, "Auth response field: " + key + " = " + value);
                    } catch (Exception e) {
                        Log.e(TAG, "Error getting field " + key, e);
                    }
                }
                
                // "id" is checked before "id_token", so when both are present the value of "id"
                // becomes the token.
                if (responseJson.has("id")) {
                    authToken = responseJson.getString("id");
                    
                    // Extract userId from the auth response based on the actual field name
                    if (responseJson.has("userId")) {
                        // The auth response has a direct userId field
                        userId = responseJson.getString("userId");
                        // The user id is taken from a top-level "userId" first, then from
                        // "user.id" when "user" is an object; if neither is found, userId keeps
                        // its earlier value.
                        Log.d(TAG, "User ID extracted from auth response userId field: " + userId);
                    } else if (responseJson.has("user") && responseJson.get("user") instanceof JSONObject) {
                        // User info in a nested object
                        JSONObject userObj = responseJson.getJSONObject("user");
                        if (userObj.has("id")) {
                            userId = userObj.getString("id");
                            Log.d(TAG, "User ID extracted from nested user object: " + userId);
                        }
                    } else if (responseJson.has("id_token") && responseJson.has("userId")) {
                        // Fallback when both id_token and userId fields are present
                        userId = responseJson.getString("userId");
                        Log.d(TAG, "User ID extracted from userId field with id_token: " + userId);
                    } else {
                        Log.d(TAG, "Could not find userId in auth response. Available fields: " + responseJson.names());
                    }
                    
                    // A successful login halves any raised cooldown, the same as other successful
                    // calls.
                    resetCooldownIfNeeded();
                    return true;
                } else if (responseJson.has("id_token")) {
                    authToken = responseJson.getString("id_token");
                    // Only the first 10 characters of the token reach the log; Math.min keeps
                    // substring in range for shorter tokens.
                    Log.d(TAG, "Authentication successful with v1 API (id_token field), received token: " + (authToken != null ? authToken.substring(0, Math.min(10, authToken.length())) + "..." : "null"));
                    resetCooldownIfNeeded();
                    return true;
                } else {
                    lastError = "No token in response";
                    Log.e(TAG, "No token in response: " + lastResponse);
                    return false;
                }
            } else if (responseCode == 400) {
                Log.e(TAG, "Bad Request (400) during authentication. Response body: " + lastResponse);
                Log.e(TAG, "Request payload was: username=" + username.trim() + ", password=********");
                
                // A body that is not JSON throws here and is only logged, so control reaches the
                // generic HTTP Error message below.
                try {
                    JSONObject errorJson = new JSONObject(lastResponse);
                    if (errorJson.has("message")) {
                        Log.e(TAG, "Error message from API: " + errorJson.getString("message"));
                        lastError = "API Error: " + errorJson.getString("message");
                        return false;
                    } else if (errorJson.has("error")) {
                        String error = errorJson.getString("error");
                        Log.e(TAG, "Error from API: " + error);
                        
                        // Keyword checks run in order and the first match wins. For example an
                        // error "Email not registered" gives "Invalid email format", even if it
                        // also names the password. Checks for "credentials" and "key" are
                        // case-sensitive.
                        if (error.contains("email") || error.contains("Email")) {
                            lastError = "Invalid email format";
                        } else if (error.contains("password") || error.contains("Password")) {
                            lastError = "Invalid password";
                        } else if (error.contains("credentials")) {
                            lastError = "Invalid credentials";
                        } else if (error.contains("key")) {
                            lastError = "API key error: " + error;
                        } else {
                            lastError = "Error: " + error;
                        }
                        return false;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse error response: " + e.getMessage());
                }
            }

            // Reached for every non-200 code other than 429, and for a 400 whose body held neither
            // "message" nor "error"; the full response body is kept in the message.
            lastError = "HTTP Error: " + responseCode + " - " + lastResponse;
            Log.e(TAG, "Authentication failed: " + lastError);
            return false;

        } catch (Exception e) {
            // Also catches a 200 whose body is not valid JSON, so lastError then begins with
            // "Exception:" and holds no HTTP code.
            lastError = "Exception: " + e.getMessage();
            Log.e(TAG, "Authentication exception", e);
            return false;
        } finally {
            if (conn != null) {
                // Runs on every path, including the early 429 return, so the connection is always
                // released.
                conn.disconnect();
            }
        }
    }

    /**
     * A no-argument call that declares no checked exceptions, so the Internal methods can be
     * passed as method references or lambdas.
     */
    @FunctionalInterface
    private interface ApiCallable<T> {
        T call();
    }

    /**
     * Runs apiCall and, when it fails with an auth-related lastError, calls authenticate and runs
     * it once more. Returns the first successful result; otherwise it returns the last failed
     * result, or null when the first call threw or a retry was already in progress.
     */
    private <T> T retryWithReauth(ApiCallable<T> apiCall) {
        // A wrapped call that calls another wrapped public method gets null straight away. Callers
        // that expect a Boolean or a List must handle that null.
        if (isRetrying) {
            Log.w(TAG, "retryWithReauth: Nested retry detected, returning null/false.");
            return null;
        }

        isRetrying = true;
        T result = null;
        
        try {
            // i runs from 0 to MAX_AUTH_RETRIES inclusive, so there are at most two calls;
            // re-authentication happens only after the first one.
            for (int i = 0; i <= MAX_AUTH_RETRIES; i++) {
                result = apiCall.call();

                boolean isAuthIssue = false;

                // Failure means null, Boolean.FALSE or an empty List. An empty JSONArray is not a
                // List, so it counts as success.
                if (result == null || (result instanceof Boolean && Boolean.FALSE.equals(result))
                        || (result instanceof List && ((List<?>) result).isEmpty())) {
                    // A null/false/empty result counts as an auth issue only if lastError points to one
                    if (lastError != null && 
                        (lastError.contains("401") || lastError.toLowerCase().contains("unauthorized") || lastError.toLowerCase().contains("token"))) {
                        // Example: a 401 in getDeviceSummaryInternal leaves "HTTP Error: 401 -
                        // ..." and matches "401"; a 401 in getAllDevicesInternal leaves
                        // "Authentication token expired or invalid" and matches "token". "Not
                        // authenticated" matches none of the three checks, so a client that never
                        // logged in is not logged in here.
                        isAuthIssue = true;
                    }
                } else {
                    // Success
                    resetCooldownIfNeeded();
                    // The Internal methods already halve the cooldown on their own success, so one
                    // successful call through this wrapper can halve it twice, for example 8000 to
                    // 2000.
                    return result;
                }

                if (isAuthIssue) {
                    Log.w(TAG, "retryWithReauth: Auth error detected. Attempting re-authentication.");
                    if (i < MAX_AUTH_RETRIES) {
                        // authenticate is not routed through this wrapper, so calling it here does
                        // not trip the isRetrying guard; it also waits out the shared cooldown
                        // before logging in.
                        if (authenticate()) {
                            Log.i(TAG, "retryWithReauth: Re-authentication successful, retrying API call.");
                        } else {
                            Log.e(TAG, "retryWithReauth: Re-authentication failed.");
                            break; // Stop retrying if re-auth fails
                        }
                    } else {
                        Log.w(TAG, "retryWithReauth: Max retries reached after auth failure.");
                        break;
                    }
                } else {
                    // Not an auth issue, return the result (which is null/false)
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "retryWithReauth: Unexpected exception during retry logic", e);
            lastError = "Exception during retry: " + e.getMessage();
        } finally {
            // Cleared in finally so an exception thrown by apiCall cannot leave the guard set and
            // block every later wrapped call.
            isRetrying = false;
        }
        
        // Successful results are returned inside the loop, so result here is null or a failed state.
        Log.w(TAG, "retryWithReauth: Returning null/default value after exhausting retries or encountering non-auth error.");
        // Here result is null, false or an empty list, and the reason is in lastError, which
        // authenticate may have overwritten if re-login failed.
        return result; 
    }

    /**
     * Builds TrackerRecords from the device summary array and returns them. It returns an empty
     * list when not logged in, when the summary fails, or when the API lists no devices. Devices
     * that fail to parse are skipped, so the list can be shorter than the summary.
     */
    private List<TrackerRecord> getTrackersInternal() {
        List<TrackerRecord> trackers = new ArrayList<>();
        try {
            // This message does not match the retry keywords, so retryWithReauth returns the empty
            // list without trying to log in.
            if (authToken == null || authToken.isEmpty()) {
                Log.e(TAG, "Not authenticated");
                lastError = "Not authenticated";
                return trackers; 
            }

            // The Internal method is called directly rather than getDeviceSummary, so the
            // nested-retry guard is not hit; its lastError, such as an HTTP 401 message, becomes
            // this method's failure reason.
            JSONArray devicesArray = getDeviceSummaryInternal();

            if (devicesArray == null) {
                Log.e(TAG, "Failed to retrieve device summary: " + lastError);
                return trackers; 
            }

            Log.d(TAG, "Retrieved " + devicesArray.length() + " devices from device summary endpoint");

            // Each device is parsed inside its own try, so one bad entry is logged and skipped
            // while the rest of the list is still built.
            for (int i = 0; i < devicesArray.length(); i++) {
                try {
                    JSONObject device = devicesArray.getJSONObject(i);
                    TrackerRecord tracker = new TrackerRecord();
                    Log.d(TAG, "Device JSON: " + device.toString());
                    // The tracker id comes from "imei" when that is non-empty, else from "id",
                    // else it is the literal "Unknown"; several devices with neither field would
                    // share that id.
                    String trackerId = device.optString("imei", "");
                    if (trackerId.isEmpty()) {
                        trackerId = device.optString("id", "Unknown");
                    }
                    tracker.setTrackerId(trackerId);
                    // numericId holds the "id" field even when that same value was already used as
                    // trackerId; fetchDeviceDetails needs it for its URL.
                    if (device.has("id")) {
                        String numericId = device.optString("id", "");
                        if (!numericId.isEmpty()) {
                            tracker.setNumericId(numericId);
                            Log.d(TAG, "Extracted numeric ID: " + numericId + " for device: " + trackerId);
                        }
                    }
                    // With no serial in the summary, the serial falls back to the tracker id, so
                    // it is never empty after this step unless the id is.
                    String serial = device.optString("serial", "");
                    if (!serial.isEmpty()) {
                        tracker.setSerial(serial);
                        Log.d(TAG, "Extracted serial number: " + serial + " for device: " + trackerId);
                    } else {
                        tracker.setSerial(trackerId); // Default to tracker ID if no serial found
                    }
                    String deviceType = device.optString("type", "Unknown");
                    tracker.setTrackerType(deviceType);
                    // Tags use prefixes: "name:", "color:" and "role:". For example "color:red"
                    // gives color tag "red". Later tags with the same prefix overwrite earlier
                    // ones, and other tags are ignored.
                    if (device.has("tags")) {
                        JSONArray tagsArray = device.getJSONArray("tags");
                        for (int j = 0; j < tagsArray.length(); j++) {
                            String tag = tagsArray.getString(j);
                            // The substring offsets match the prefix lengths: "name:" and "role:"
                            // are 5 characters long, "color:" is 6.
                            if (tag.startsWith("name:")) {
                                tracker.setNameTag(tag.substring(5));
                                Log.d(TAG, "Set name tag to: " + tag.substring(5));
                            } else if (tag.startsWith("color:")) {
                                tracker.setColorTag(tag.substring(6));
                                Log.d(TAG, "Set color tag to: " + tag.substring(6));
                            } else if (tag.startsWith("role:")) {
                                tracker.setRoleTag(tag.substring(5));
                                Log.d(TAG, "Set role tag to: " + tag.substring(5));
                            }
                        }
                    }
                    // Display name rules: an empty name with type ZeroN or ProN becomes a fixed
                    // model label, and other types become "Device " plus the tracker id, e.g.
                    // "Device 1234". A non-empty name with one of those types gets the model label
                    // appended in parentheses. Type matching ignores case.
                    String trackerName = device.optString("name", "");
                    if (trackerName.isEmpty()) {
                        if (deviceType.equalsIgnoreCase("ZeroN")) {
                            trackerName = "GoTAK Tracker V1";
                        } else if (deviceType.equalsIgnoreCase("ProN")) {
                            trackerName = "GoTAK Tracker XL";
                        } else {
                            trackerName = "Device " + trackerId;
                        }
                    } else {
                        if (deviceType.equalsIgnoreCase("ZeroN")) {
                            trackerName += " (GoTAK Tracker V1)";
                        } else if (deviceType.equalsIgnoreCase("ProN")) {
                            trackerName += " (GoTAK Tracker XL)";
                        }
                    }
                    tracker.setName(trackerName);
                    // Battery is -1 whenever "batteryPct" is absent or getInt throws on its value,
                    // so consumers should treat negative values as unknown.
                    if (device.has("batteryPct")) {
                        try {
                            Object batteryValue = device.get("batteryPct");
                            Log.d(TAG, "Device " + trackerName + " raw batteryPct value: " + batteryValue + " (type: " + batteryValue.getClass().getName() + ")");
                            // The raw value and its Java type are logged first so that a value
                            // getInt cannot convert can still be seen in the log.
                            int battery = device.getInt("batteryPct");
                            Log.d(TAG, "Device " + trackerName + " battery: " + battery + "%");
                            tracker.setBattery(battery);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing batteryPct: " + e.getMessage());
                            tracker.setBattery(-1);
                        }
                    } else {
                        Log.d(TAG, "Device " + trackerName + " has no battery information");
                        tracker.setBattery(-1);
                    }
                    // A missing or empty "lastConnection" is stored as the literal "No data"
                    // rather than null or an empty string.
                    if (device.has("lastConnection")) {
                        String lastConnectionStr = device.optString("lastConnection", "");
                        Log.d(TAG, "Device " + trackerName + " raw lastConnection: " + lastConnectionStr);
                        if (!lastConnectionStr.isEmpty()) {
                            tracker.setRawLastConnectionString(lastConnectionStr);
                            Log.d(TAG, "Device " + trackerName + " using raw lastConnection: " + lastConnectionStr);
                        } else {
                            tracker.setRawLastConnectionString("No data"); // Explicitly set to "No data" if empty
                            Log.d(TAG, "Device " + trackerName + " has empty lastConnection string");
                        }
                    } else {
                        tracker.setRawLastConnectionString("No data"); // Explicitly set to "No data" if no lastConnection field
                        Log.d(TAG, "Device " + trackerName + " has no lastConnection field");
                    }
                    // Only the first entry of "latestPoints" is read; the code takes the first
                    // entry as the latest point.
                    if (device.has("latestPoints") && device.getJSONArray("latestPoints").length() > 0) {
                        try {
                            JSONObject latestPoint = device.getJSONArray("latestPoints").getJSONObject(0);
                            if (latestPoint.has("location")) {
                                JSONObject location = latestPoint.getJSONObject("location");
                                double latitude = location.optDouble("lat", 0.0);
                                double longitude = location.optDouble("lng", 0.0);
                                // A missing lat and lng both default to 0.0, and a point at
                                // exactly (0, 0) is treated as no fix. In that case altitude,
                                // speed, course, address and the store update are all skipped too,
                                // not just the coordinates.
                                if (latitude != 0.0 || longitude != 0.0) {
                                    tracker.setLatitude(latitude);
                                    tracker.setLongitude(longitude);
                                    if (latestPoint.has("altitude")) tracker.setAltitude(latestPoint.optDouble("altitude", 0.0));
                                    if (latestPoint.has("speed")) {
                                        double speed = latestPoint.optDouble("speed", 0.0);
                                        tracker.setSpeed(speed);
                                        Log.d(TAG, "Device " + trackerName + " speed from latestPoint: " + speed);
                                    }
                                    if (latestPoint.has("course")) tracker.setCourse(latestPoint.optDouble("course", 0.0));
                                    if (latestPoint.has("address")) tracker.setAddress(latestPoint.optString("address", ""));
                                    Log.d(TAG, "Device " + trackerName + " location from latestPoint: " + latitude + ", " + longitude);
                                    // The raw point JSON is saved under the tracker id, and only
                                    // when coordinates were accepted above; a null store instance
                                    // skips this step.
                                    InMemoryTrackerStore store = InMemoryTrackerStore.getInstance();
                                    if (store != null) store.saveLatestTrackerPoint(trackerId, latestPoint);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing latest point for device " + trackerName + ": " + e.getMessage());
                        }
                    }
                    // Log the rawLastConnectionString before adding to the list
                    Log.d(TAG, "Set rawLastConnectionString for " + tracker.getTrackerId() + " to: '" + tracker.getRawLastConnectionString() + "'");
                    trackers.add(tracker);
                    Log.d(TAG, "Added tracker: " + tracker.getName() + " (" + tracker.getTrackerId() + ")");
                    Log.d(TAG, "Created tracker object: " + tracker + " with ID: " + tracker.getTrackerId());
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing device: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting trackers from API", e);
            lastError = "Exception: " + e.getMessage();
            // trackers list will be returned as is (empty or partially filled if an error occurred mid-loop)
        }
        Log.d(TAG, "Starting to fetch trackers from API");
        // Logs timestamp, raw connection string and formatted time for each final record; it reads
        // the records but does not change them.
        for (TrackerRecord tr : trackers) {
            Log.d(TAG, "DEBUGGING FINAL TRACKER: " + tr.getTrackerId() + 
                  ", timestamp = " + (tr.getTimestamp() != null ? tr.getTimestamp().toString() : "null") + 
                  ", rawLastConnectionString = '" + tr.getRawLastConnectionString() + "'" +
                  ", formatted time = '" + tr.getFormattedTime() + "'");
        }
        Log.d(TAG, "Returning " + trackers.size() + " trackers");
        return trackers;
    }
    
    /**
     * Get all trackers from the Lightbug API
     */
    public List<TrackerRecord> getTrackers() {
        // Returns an empty list on most failures. It returns null only when another retry-wrapped
        // call on this client is still in progress.
        return retryWithReauth(this::getTrackersInternal);
    }

    /**
     * Fetches detailed information for a specific device from the devices endpoint
     * This method uses the numericId (from JSON "id" field) for the API call
     * 
     * @param tracker TrackerRecord to update with device details
     * @return true if successful, false otherwise
     */
    public boolean fetchDeviceDetails(TrackerRecord tracker) {
        // Works on the given record in place and merges the detail response into it. The lookup
        // uses the numeric id taken from the JSON "id" field, not the tracker id.
        if (tracker == null || tracker.getTrackerId() == null) {
            Log.e(TAG, "Cannot fetch device details - tracker or tracker ID is null");
            return false;
        }
        
        String trackerId = tracker.getTrackerId();
        String numericId = tracker.getNumericId(); // Use numeric ID for API call
        
        // Records built from a summary entry with no "id" field have no numeric id and cannot be
        // refreshed here.
        if (numericId == null || numericId.isEmpty()) {
            Log.e(TAG, "Cannot fetch device details - numeric ID is missing for tracker: " + trackerId);
            lastError = "Numeric device ID is missing.";
            return false;
        }
        
        Log.d(TAG, "Fetching device details for device: " + trackerId + ", using NUMERIC API call ID: " + numericId);
        // The rate limit runs after the argument checks, so bad input returns at once without
        // waiting.
        checkRateLimiting();
        
        try {
            if (authToken == null || authToken.isEmpty()) {
                Log.e(TAG, "Not authenticated");
                lastError = "Not authenticated";
                return false;
            }
            
            // Build the URL to fetch device details using the numericId
            URL url = new URL(API_BASE_URL + DEVICES_ENDPOINT + "/" + numericId);
            // This method is not wrapped in retryWithReauth, so a 401 returns false with its
            // message and no re-login is attempted.
            Log.d(TAG, "Device details URL: " + url.toString());
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The token is sent as the whole header value, the same as in the other request
            // methods.
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Device details response code: " + responseCode);
            
            // Returns before reading any body; the doubled cooldown slows every later request made
            // through any instance.
            if (responseCode == 429) {
                Log.e(TAG, "Rate limit exceeded (429) in fetchDeviceDetails");
                lastError = "Rate limit exceeded (429)";
                currentApiCooldown *= 2;
                return false;
            }
            
            // Any non-200 code reads the error body; lines are trimmed and joined into the
            // lastError message.
            if (responseCode != 200) {
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        errorResponse.append(responseLine.trim());
                    }
                }
                
                String errorMsg = "Failed to get device details with response code: " + responseCode + ", Error: " + errorResponse.toString();
                Log.e(TAG, errorMsg);
                lastError = errorMsg;
                return false;
            }
            
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }
            
            // lastResponse gets the raw body, with each line trimmed and the lines joined with no
            // separator.
            lastResponse = response.toString();
            Log.d(TAG, "Device details response: " + lastResponse);
            
            // Parse the device details JSON
            JSONObject deviceDetails = new JSONObject(lastResponse);
            
            // Store the full device details JSON in the tracker record for other components
            tracker.setDeviceDetailsJson(lastResponse);
            Log.d(TAG, "Stored full device details JSON in tracker record");
            
            // Update tracker name tag if available in tags
            if (deviceDetails.has("tags")) {
                // Tags use the same prefix rules as getTrackersInternal and overwrite the record's
                // tags only for prefixes that appear here.
                JSONArray tags = deviceDetails.getJSONArray("tags");
                for (int i = 0; i < tags.length(); i++) {
                    String tag = tags.getString(i);
                    if (tag.startsWith("name:")) {
                        tracker.setNameTag(tag.substring(5));
                        Log.d(TAG, "Set name tag to: " + tag.substring(5));
                    } else if (tag.startsWith("color:")) {
                        tracker.setColorTag(tag.substring(6));
                        Log.d(TAG, "Set color tag to: " + tag.substring(6));
                    } else if (tag.startsWith("role:")) {
                        tracker.setRoleTag(tag.substring(5));
                        Log.d(TAG, "Set role tag to: " + tag.substring(5));
                    }
                }
            }
            
            // Update name if available and not empty
            if (deviceDetails.has("name") && !deviceDetails.optString("name").isEmpty()) {
                // This replaces the whole display name, so the model label that
                // getTrackersInternal appended in parentheses is lost.
                tracker.setName(deviceDetails.optString("name"));
            }
            
            // Update battery if available
            if (deviceDetails.has("batteryPct")) {
                // When the field exists but is not numeric, optInt gives -1, matching the
                // unknown-battery value used elsewhere.
                tracker.setBattery(deviceDetails.optInt("batteryPct", -1));
            }
            
            // Update serial if available
            if (deviceDetails.has("serial") && !deviceDetails.optString("serial").isEmpty()) {
                // The serial is replaced only with a non-empty value, so the fallback serial set
                // earlier survives when details have none.
                tracker.setSerial(deviceDetails.optString("serial"));
            }
            
            // Look for speed and location in latest points
            if (deviceDetails.has("latestPoints") && deviceDetails.getJSONArray("latestPoints").length() > 0) {
                try {
                    // As in the summary, only the first entry of latestPoints is read.
                    JSONObject latestPoint = deviceDetails.getJSONArray("latestPoints").getJSONObject(0);
                    
                    // Update speed if present in the latest point
                    if (latestPoint.has("speed")) {
                        // Speed is overwritten whenever present, even when the location below is
                        // kept.
                        double speed = latestPoint.optDouble("speed", 0.0);
                        tracker.setSpeed(speed);
                        Log.d(TAG, "Set speed from device details: " + speed + " for device: " + tracker.getTrackerId());
                    }
                    
                    // Update location if not already set
                    if (latestPoint.has("location") && (tracker.getLatitude() == 0.0 && tracker.getLongitude() == 0.0)) {
                        // A location of exactly (0, 0) counts as unset, the same rule
                        // getTrackersInternal uses, so a known fix is never replaced by detail
                        // data.
                        JSONObject location = latestPoint.getJSONObject("location");
                        tracker.setLatitude(location.optDouble("lat", 0.0));
                        tracker.setLongitude(location.optDouble("lng", 0.0));
                    }
                    
                    // Update altitude if available
                    if (latestPoint.has("altitude")) {
                        // Altitude and course are overwritten whenever present, unlike the
                        // location.
                        tracker.setAltitude(latestPoint.optDouble("altitude", 0.0));
                    }
                    
                    // Update course if available
                    if (latestPoint.has("course")) {
                        tracker.setCourse(latestPoint.optDouble("course", 0.0));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error extracting data from latestPoints in device details: " + e.getMessage());
                }
            }
            
            // The cooldown is halved only after the whole response was parsed and merged without
            // an exception.
            resetCooldownIfNeeded();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error getting device details from API", e);
            lastError = "Exception: " + e.getMessage();
            return false;
        }
    }
    
    /**
     * Get device details from the Lightbug API
     */
    public JSONObject getDevice(String deviceId) {
        // Fetches one device as a raw JSONObject. It returns null when not logged in, on 429, on
        // any other non-200 code, or on an exception, with the reason in lastError. It is not
        // wrapped in retryWithReauth.
        checkRateLimiting();
        
        try {
            if (authToken == null || authToken.isEmpty()) {
                Log.e(TAG, "Not authenticated");
                lastError = "Not authenticated";
                return null;
            }
            
            // deviceId is appended to the path exactly as passed, with no encoding.
            URL url = new URL(API_BASE_URL + DEVICES_ENDPOINT + "/" + deviceId);
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            int responseCode = conn.getResponseCode();
            
            if (responseCode == 429) {
                Log.e(TAG, "Rate limit exceeded (429) in getDevice");
                lastError = "Rate limit exceeded (429)";
                currentApiCooldown *= 2;
                return null;
            }
            
            if (responseCode != 200) {
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        errorResponse.append(responseLine.trim());
                    }
                }
                
                String errorMsg = "Failed to get device with response code: " + responseCode + ", Error: " + errorResponse.toString();
                Log.e(TAG, errorMsg);
                lastError = errorMsg;
                return null;
            }
            
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }
            
            // Unlike fetchDeviceDetails, this does not set lastResponse; the parsed object is the
            // only copy of the body.
            JSONObject deviceInfo = new JSONObject(response.toString());
            resetCooldownIfNeeded();
            return deviceInfo;
        } catch (Exception e) {
            Log.e(TAG, "Error getting device from API", e);
            lastError = "Exception: " + e.getMessage();
            return null;
        }
    }

    /**
     * Fetches the full device list and accepts several body shapes: a top-level array, an object
     * with a "data" array, or a single device object. Every failure returns an empty list and puts
     * the reason in lastError, which retryWithReauth then checks.
     */
    private List<JSONObject> getAllDevicesInternal() {
        List<JSONObject> allDevices = new ArrayList<>();
        try {
            // "Not authenticated" does not match the retry keywords, so a client that never logged
            // in gets an empty list without a re-login attempt.
            if (authToken == null || authToken.isEmpty()) {
                Log.e(TAG, "Not authenticated");
                lastError = "Not authenticated";
                return allDevices;
            }
            
            // Only the first 10 characters of the token are logged below.
            String urlString = API_BASE_URL + DEVICES_ENDPOINT;
            Log.d(TAG, "Getting devices from: " + urlString);
            Log.d(TAG, "Using auth token: " + authToken.substring(0, Math.min(10, authToken.length())) + "...");
            
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Devices endpoint response code: " + responseCode);
            
            // Only exactly 200 is parsed; any other code takes the 401 branch or the generic error
            // branch.
            if (responseCode == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }
                    
                    String responseStr = response.toString();
                    Log.d(TAG, "Devices endpoint response: " + responseStr);
                    // lastResponse is prefixed with the status code, e.g. "HTTP 200: [...]",
                    // unlike the raw body stored by fetchDeviceDetails.
                    lastResponse = "HTTP " + responseCode + ": " + responseStr;

                    try {
                        // A top-level array is tried first; if its text is not an array, or one
                        // element is not an object, parsing falls through to the object shapes
                        // below, and the entries already added stay in the list.
                        JSONArray devicesArray = new JSONArray(responseStr);
                        Log.d(TAG, "Found " + devicesArray.length() + " devices in response array");
                        for (int i = 0; i < devicesArray.length(); i++) {
                            allDevices.add(devicesArray.getJSONObject(i));
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Response is not a JSON array, trying as object or array in object");
                        try {
                            JSONObject responseObj = new JSONObject(responseStr);
                            // A 200 whose body carries "error" is treated as a failure: nothing is
                            // added and the message goes to lastError.
                            if (responseObj.has("error")) {
                                String errorMsg = responseObj.optString("error", "Unknown error");
                                Log.e(TAG, "API returned error: " + errorMsg);
                                lastError = "API error: " + errorMsg;
                            } else if (responseObj.has("data") && responseObj.get("data") instanceof JSONArray) {
                                // A "data" field counts only when it holds an array; a "data"
                                // object falls to the single-device branch.
                                JSONArray dataArray = responseObj.getJSONArray("data");
                                Log.d(TAG, "Found " + dataArray.length() + " devices in data array");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    allDevices.add(dataArray.getJSONObject(i));
                                }
                            } else {
                                // Any other object, including an empty one, is added as one
                                // device, so this shape never produces an empty list.
                                allDevices.add(responseObj); // Treat as a single device object
                                Log.d(TAG, "Added single device from response");
                            }
                        } catch (Exception parseEx) {
                            lastError = "Error parsing device response: " + parseEx.getMessage();
                            Log.e(TAG, lastError);
                            // allDevices will be empty or contain partially parsed data
                        }
                    }
                }
                resetCooldownIfNeeded();
            } else if (responseCode == 401) {
                // This message contains "token", so retryWithReauth treats it as an auth failure
                // and re-authenticates.
                Log.e(TAG, "Authentication failed with 401 Unauthorized");
                lastError = "Authentication token expired or invalid";
            } else {
                // A null error stream makes the reader throw; the outer catch then records an
                // "Exception:" message.
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        errorResponse.append(responseLine.trim());
                    }
                }
                String responseStr = errorResponse.toString();
                lastError = "Failed to get devices with response code: " + responseCode + ", Error: " + responseStr;
                Log.e(TAG, lastError);
                lastResponse = "HTTP " + responseCode + ": " + responseStr;
                // When the error body is JSON with "message", that text replaces lastError. The
                // replacement drops the status code, so a 401 seen here would only trigger a retry
                // if the text itself has a retry keyword.
                try { // Try to parse error if it's JSON
                    JSONObject errorObj = new JSONObject(responseStr);
                    if (errorObj.has("message")) {
                        Log.e(TAG, "Error message: " + errorObj.getString("message"));
                        lastError = errorObj.getString("message");
                    }
                } catch (Exception errorParseEx) { /* Ignore if error response is not JSON */ }
            }
        } catch (Exception e) {
            // Both fields are set on exceptions so callers see the failure whether they read
            // lastError or lastResponse.
            Log.e(TAG, "Error getting devices from API", e);
            lastError = "Exception: " + e.getMessage();
            lastResponse = "Error: " + e.getMessage();
        }
        Log.d(TAG, "Returning " + allDevices.size() + " devices");
        return allDevices;
    }
    
    /**
     * Get all devices from the Lightbug API
     */
    public List<JSONObject> getAllDevices() {
        // Returns an empty list on most failures, and null only when another retry-wrapped call on
        // this client is still in progress.
        return retryWithReauth(this::getAllDevicesInternal);
    }
    
    /**
     * Get the last response from the Lightbug API
     */
    public String getLastResponse() {
        // Which format is returned depends on the method that last wrote the field; see the field
        // note above.
        return lastResponse;
    }
    
    /**
     * Get the authentication token
     */
    public String getAuthToken() {
        // Maps a missing token to an empty string so callers never get null.
        return authToken != null ? authToken : "";
    }
    
    /**
     * Gets the raw tracker response from the API /api/trackers endpoint.
     */
    public String getRawTrackers() {
        // Returns a diagnostic string: "HTTP <code>: <body>" for every status except 429, or an
        // "Error: ..." string. Failures are never reported as null. It is not wrapped in
        // retryWithReauth.
        checkRateLimiting();
        try {
            if (authToken == null || authToken.isEmpty()) {
                lastError = "Not authenticated";
                return "Error: Not authenticated";
            }

            // This path is used only here; the parsed tracker list comes from the device summary
            // endpoint instead.
            URL url = new URL(API_BASE_URL + TRACKERS_ENDPOINT); // Use the standard /api/trackers endpoint
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000); // 10 seconds
            conn.setReadTimeout(10000);   // 10 seconds
            
            int responseCode = conn.getResponseCode();

            if (responseCode == 429) { // Too Many Requests
                Log.e(TAG, "Rate limit exceeded (429) in getRawTrackers");
                lastError = "Rate limit exceeded (429)";
                currentApiCooldown *= 2; // Simple exponential backoff
                return "Error: Rate limit exceeded";
            }
            
            StringBuilder response = new StringBuilder();
            // Codes of 400 and above are read from the error stream and lower codes from the input
            // stream, so both success and error bodies end up in the result.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }

            // Example: a 404 with body {"error":"x"} gives "HTTP 404: {"error":"x"}". Lines are
            // trimmed and joined, so line breaks in the body are lost.
            lastResponse = "HTTP " + responseCode + ": " + response.toString();

            // The cooldown is halved only for 2xx codes; other non-429 codes leave it as it is.
            if (responseCode >= 200 && responseCode < 300) {
                resetCooldownIfNeeded(); // Reset cooldown on success
            }
            return lastResponse;
        } catch (Exception e) {
            lastError = "Exception: " + e.getMessage();
            lastResponse = "Error: " + e.getMessage();
            return lastResponse;
        }
    }
    
    /**
     * Gets the raw V2 device list from the API /v2/devices endpoint.
     */
    public String getRawV2Devices() {
        // Same flow and string formats as getRawTrackers, but against the v2 device path.
        checkRateLimiting();
        try {
            if (authToken == null || authToken.isEmpty()) {
                lastError = "Not authenticated";
                return "Error: Not authenticated";
            }

            URL url = new URL(API_BASE_URL + "/v2/devices");
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000); // 10 seconds
            conn.setReadTimeout(10000);   // 10 seconds
            
            int responseCode = conn.getResponseCode();

            if (responseCode == 429) { // Too Many Requests
                Log.e(TAG, "Rate limit exceeded (429) in getRawV2Devices");
                lastError = "Rate limit exceeded (429)";
                currentApiCooldown *= 2; // Simple exponential backoff
                return "Error: Rate limit exceeded";
            }
            
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream(), StandardCharsets.UTF_8))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }

            lastResponse = "HTTP " + responseCode + ": " + response.toString();

            if (responseCode >= 200 && responseCode < 300) {
                resetCooldownIfNeeded(); // Reset cooldown on success
            }
            return lastResponse;
        } catch (Exception e) {
            lastError = "Exception: " + e.getMessage();
            lastResponse = "Error: " + e.getMessage();
            return lastResponse;
        }
    }

    
    /**
     * Get the last error
     */
    public String getLastError() {
        return lastError;
    }
    
    /**
     * Update a tracker's name tag using the v2 API endpoint
     * @param deviceId ID of the tracker
     * @param name New name for the tracker
     * @return true if successful
     */
    public boolean updateTrackerName(String deviceId, String name) {
        // Sets the name tag through the v2 tag path. The tag value is URL-encoded, so "Team A"
        // becomes "Team+A"; the device id goes into the path as passed. It does not wait on
        // checkRateLimiting.
        try {
            String url = String.format("%s/v2/devices/%s/tags/name?value=%s", 
                API_BASE_URL, 
                deviceId, 
                java.net.URLEncoder.encode(name, "UTF-8"));
            
            // makeRequest returns a connection only for a 200 response; a null return means
            // lastError already holds the reason.
            HttpURLConnection conn = makeRequest(url, "PUT", null);
            if (conn == null) return false;
            
            int responseCode = conn.getResponseCode();
            // makeRequest leaves the connection open, so it is disconnected here once the status
            // code has been read.
            conn.disconnect();
            if (responseCode == 200) {
                return true;
            }
            lastError = "Failed to update name. Response code: " + responseCode;
            return false;
        } catch (Exception e) {
            lastError = "Error updating name: " + e.getMessage();
            return false;
        }
    }
    
    /**
     * Update a tracker's color tag using the v2 API endpoint
     * @param deviceId ID of the tracker
     * @param color New color for the tracker
     * @return true if successful
     */
    public boolean updateTrackerColor(String deviceId, String color) {
        // Same flow as updateTrackerName, for the color tag.
        try {
            String url = String.format("%s/v2/devices/%s/tags/color?value=%s", 
                API_BASE_URL, 
                deviceId, 
                java.net.URLEncoder.encode(color, "UTF-8"));
            
            HttpURLConnection conn = makeRequest(url, "PUT", null);
            if (conn == null) return false;
            
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            if (responseCode == 200) {
                return true;
            }
            lastError = "Failed to update color. Response code: " + responseCode;
            return false;
        } catch (Exception e) {
            lastError = "Error updating color: " + e.getMessage();
            return false;
        }
    }
    
    /**
     * Update a tracker's role tag using the v2 API endpoint
     * @param deviceId ID of the tracker
     * @param role New role for the tracker
     * @return true if successful
     */
    public boolean updateTrackerRole(String deviceId, String role) {
        // Same flow as updateTrackerName, for the role tag.
        try {
            String url = String.format("%s/v2/devices/%s/tags/role?value=%s", 
                API_BASE_URL, 
                deviceId, 
                java.net.URLEncoder.encode(role, "UTF-8"));
            
            HttpURLConnection conn = makeRequest(url, "PUT", null);
            if (conn == null) return false;
            
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            if (responseCode == 200) {
                return true;
            }
            lastError = "Failed to update role. Response code: " + responseCode;
            return false;
        } catch (Exception e) {
            lastError = "Error updating role: " + e.getMessage();
            return false;
        }
    }
    
    /**
     * Check if we have a valid authentication token
     * @return true if authenticated
     */
    public boolean isAuthenticated() {
        // Checks only that a token is present; an expired token still counts as authenticated
        // until a call fails.
        return authToken != null && !authToken.isEmpty();
    }

    /**
     * Requests only the newest point of one device and returns it as a one-element JSONArray. It
     * returns an empty JSONArray when the device has no points, and null on any error, with
     * lastError set so retryWithReauth can spot auth failures.
     */
    private JSONArray getDevicePointsInternal(String deviceId) {
        checkRateLimiting();
        // Both fields are cleared at the start, so after a success lastError is null and
        // retryWithReauth sees no auth keyword.
        lastError = null;
        lastResponse = null;

        Log.d(TAG, "Getting latest point for device: " + deviceId);

        // Only null is refused here; an empty token is still sent. The message contains "token",
        // so retryWithReauth will try to log in.
        if (authToken == null) {
            Log.e(TAG, "Auth token is null, cannot fetch points.");
            lastError = "Authentication token is missing.";
            return null;
        }

        HttpURLConnection conn = null;
        try {
            // The filter asks the server for one point ordered by timestamp, newest first, so the
            // response body should hold at most one element.
            String filterJson = "{\"limit\":1,\"order\":[\"timestamp DESC\"]}";
            // The JSON filter must be URL-encoded because it is sent as a query parameter and
            // contains braces, quotes and spaces.
            String encodedFilter = URLEncoder.encode(filterJson, "UTF-8");
            String fullUrl = API_BASE_URL + DEVICES_ENDPOINT + "/" + deviceId + "/points?filter=" + encodedFilter;
            
            Log.d(TAG, "Request URL (with filter for latest point): " + fullUrl);
            Log.d(TAG, "Authorization header: " + (authToken != null ? authToken.substring(0, Math.min(15, authToken.length())) + "..." : "null"));
            Log.d(TAG, "Filter JSON: " + filterJson);

            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Device points response code: " + responseCode);

            // Every response header is logged before the status is checked, including on error
            // responses.
            Map<String, List<String>> headers = conn.getHeaderFields();
            StringBuilder headersString = new StringBuilder();
            headersString.append("Response Headers:\n");
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                // The status line is stored under a null key, which is skipped here.
                if (key == null) continue; // Skip status line
                headersString.append(key).append(": ");
                List<String> values = entry.getValue();
                for (String value : values) {
                    headersString.append(value).append(", ");
                }
                headersString.append("\n");
            }
            Log.d(TAG, headersString.toString());

            // Like the other paths, this doubles the shared cooldown; the message holds no retry
            // keyword, so no re-login happens.
            if (responseCode == 429) {
                lastError = "Rate limit exceeded, please try again later";
                Log.e(TAG, "Rate limit exceeded (429) - backing off");
                currentApiCooldown *= 2;
                return null;
            }
            
            // The message contains "token", so retryWithReauth logs in again and repeats the
            // request once.
            if (responseCode == 401) {
                lastError = "Authentication token expired or invalid";
                Log.e(TAG, "Authentication failed with 401 Unauthorized");
                return null; // Let retryWithReauth handle it by returning null/false on auth failure
            }

            // For any other non-200 code the error body is read; a null error stream makes the
            // reader throw into the IOException catch.
            if (responseCode != 200) {
                BufferedReader errorIn = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String errorLine;
                StringBuilder errorResponse = new StringBuilder();
                while ((errorLine = errorIn.readLine()) != null) {
                    errorResponse.append(errorLine);
                    // The check runs after each appended line, so the stored text can pass 1000
                    // characters by up to one line before the truncation marker is added.
                    if(errorResponse.length() > 1000){
                        errorResponse.append("...(truncated)");
                        break;
                    }
                }
                errorIn.close();
                lastError = "HTTP Error: " + responseCode + " - " + errorResponse.toString();
                Log.e(TAG, lastError);
                return null;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                body.append(line);
            }
            // An empty body becomes null here so the final check below can separate "no body" from
            // "empty array".
            String inputLine = body.length() > 0 ? body.toString() : null;
            if (inputLine != null) {
                String responseForLog = inputLine;
                if (responseForLog.length() > 500) { // Truncate very long lines for the log
                    responseForLog = responseForLog.substring(0, 500) + "... [truncated, total length: " + inputLine.length() + "]";
                }
                Log.d(TAG, "Device points response body: " + responseForLog);
                lastResponse = inputLine; // Store the full response body
            } else {
                Log.d(TAG, "Device points response body is null or empty");
                lastResponse = "Empty response";
            }
            in.close();

            // An empty body gives null with a message that has no retry keyword, so
            // retryWithReauth returns that null without logging in again.
            if (inputLine != null && !inputLine.isEmpty()) {
                JSONArray pointsArray = new JSONArray(inputLine);
                // An empty array is returned as a new JSONArray without halving the cooldown;
                // retryWithReauth still counts it as success, since it is not a List.
                if (pointsArray.length() == 0) {
                    return new JSONArray(); 
                }
                // Only the first element is copied, so even if the server ignored the limit, the
                // caller gets one point.
                JSONArray finalArray = new JSONArray();
                finalArray.put(pointsArray.getJSONObject(0));
                resetCooldownIfNeeded(); 
                return finalArray;
            } else {
                lastError = "Empty response from server";
                return null; // Explicitly return null if response was empty
            }

        } catch (IOException | JSONException e) {
            // A body that is not a JSON array, or whose first element is not an object, ends here
            // as a JSONException with null returned.
            Log.e(TAG, "Exception during getDevicePoints: ", e);
            lastError = "Exception: " + e.getMessage();
            return null;
        } catch (OutOfMemoryError e) {
            // Out-of-memory is caught so that a very large body fails this call instead of
            // crashing the app; System.gc is only a request to the runtime.
            Log.e(TAG, "Out of memory during getDevicePoints", e);
            lastError = "Out of memory: " + e.getMessage();
            System.gc();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Get points for a specific device using the v1 API endpoint.
     * Only the latest point is requested.
     */
    public JSONArray getDevicePoints(String deviceId) {
        // Returns null on failure after at most one re-login, an empty JSONArray when the device
        // has no points, or a one-element array.
        return retryWithReauth(() -> this.getDevicePointsInternal(deviceId));
    }

    /**
     * Fetches the device summary array that getTrackersInternal turns into records. It returns
     * null on any failure with the reason in lastError; the HTTP error text includes the status
     * code, which retryWithReauth checks for 401.
     */
    private JSONArray getDeviceSummaryInternal() {
        checkRateLimiting();
        // Reset at the start, so lastError stays null after a success and a later check on an
        // empty list sees no auth keyword.
        lastError = null;
        lastResponse = null;

        Log.d(TAG, "Getting device summary data");

        // Only a null token is refused; the message contains "token", which makes the wrapped
        // getDeviceSummary try to log in.
        if (authToken == null) {
            Log.e(TAG, "Auth token is null, cannot fetch device summary.");
            lastError = "Authentication token is missing.";
            return null; 
        }

        HttpURLConnection conn = null;
        try {
            String targetUserId;
            // authenticate may not have found a user id, in which case the "me" alias is used.
            if (userId != null && !userId.isEmpty()) {
                targetUserId = userId;
            } else {
                targetUserId = "me";
            }
            Log.d(TAG, "Using user ID: " + targetUserId + " for device summary request");

            // Example: a userId of "42" gives the path /api/users/42/getDeviceSummary under the
            // base URL.
            String url = API_BASE_URL + String.format(DEVICE_SUMMARY_ENDPOINT, targetUserId);
            Log.d(TAG, "Device summary request URL: " + url);
            Log.d(TAG, "Authorization header: " + (authToken != null ? authToken.substring(0, Math.min(15, authToken.length())) + "..." : "null"));

            URL summaryUrl = new URL(url);
            conn = (HttpURLConnection) summaryUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Device summary response code: " + responseCode);

            // Any non-200 code, including 429, ends up here; unlike other methods this one does
            // not double the cooldown on 429.
            if (responseCode != 200) {
                // Handle error
                BufferedReader errorIn = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String errorLine;
                StringBuilder errorResponse = new StringBuilder();
                while ((errorLine = errorIn.readLine()) != null) {
                    errorResponse.append(errorLine);
                }
                errorIn.close();
                // Example: a 401 gives "HTTP Error: 401 - <body>", which contains "401" and so
                // triggers re-authentication in retryWithReauth.
                lastError = "HTTP Error: " + responseCode + " - " + errorResponse.toString();
                Log.e(TAG, lastError);
                return null;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String responseStr = response.toString();
            // An empty body is a failure with no retry keyword, so the wrapped call returns null
            // without logging in again.
            if (responseStr == null || responseStr.isEmpty()) {
                Log.d(TAG, "Device summary response body is null or empty");
                lastResponse = "Empty response";
                lastError = "Empty response from server"; // Set lastError
                return null;
            }

            String responseForLog = responseStr;
            // Only the log copy is cut to 500 characters; lastResponse keeps the full body.
            if (responseForLog.length() > 500) {
                responseForLog = responseForLog.substring(0, 500) + "... [truncated, total length: " + responseStr.length() + "]";
            }
            Log.d(TAG, "Device summary response body: " + responseForLog);
            lastResponse = responseStr;

            // The body must be a top-level JSON array; an object throws JSONException and the
            // method returns null.
            JSONArray devicesArray = new JSONArray(responseStr);
            resetCooldownIfNeeded();
            return devicesArray;

        } catch (IOException | JSONException e) {
            Log.e(TAG, "Exception during getDeviceSummary: ", e);
            lastError = "Exception: " + e.getMessage();
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Out of memory during getDeviceSummary", e);
            lastError = "Out of memory: " + e.getMessage();
            System.gc(); // Attempt to prompt garbage collection
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Get all devices with their latest points in a single request
     * @return JSONArray of devices with latest points or null if request failed
     */
    public JSONArray getDeviceSummary() {
        // Returns null on failure after at most one re-login, or the device array, which can be
        // empty.
        return retryWithReauth(this::getDeviceSummaryInternal);
    }
    
    /**
     * Get tags for a specific device
     * @param deviceId The device ID to get tags for
     * @return List of tag strings or null if request failed
     */
    public List<String> getDeviceTags(String deviceId) {
        // Reads the tags of one device from the single-device path. It returns an empty list when
        // the device has no "tags" field, and null on any failure. It is not wrapped in
        // retryWithReauth.
        checkRateLimiting();
        
        try {
            if (authToken == null || authToken.isEmpty()) {
                Log.e(TAG, "Not authenticated");
                lastError = "Not authenticated";
                return null;
            }
            
            // Create the URL for the specific device endpoint which includes tags
            URL url = new URL(API_BASE_URL + DEVICES_ENDPOINT + "/" + deviceId);
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            int responseCode = conn.getResponseCode();
            
            // Doubles the shared cooldown like the other 429 handlers.
            if (responseCode == 429) {
                Log.e(TAG, "Rate limit exceeded (429) in getDeviceTags");
                lastError = "Rate limit exceeded (429)";
                currentApiCooldown *= 2;
                return null;
            }
            
            if (responseCode != 200) {
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        errorResponse.append(responseLine.trim());
                    }
                }
                
                String errorMsg = "Failed to get device tags with response code: " + responseCode + ", Error: " + errorResponse.toString();
                Log.e(TAG, errorMsg);
                lastError = errorMsg;
                return null;
            }
            
            StringBuilder response = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }
            
            // A body that is not a JSON object, or a "tags" entry that is not a string, throws
            // here and yields null through the catch.
            JSONObject deviceInfo = new JSONObject(response.toString());
            
            // Extract tags from the device info
            List<String> tags = new ArrayList<>();
            // A missing "tags" field gives an empty list rather than null, so null always means
            // the request itself failed.
            if (deviceInfo.has("tags")) {
                JSONArray tagsArray = deviceInfo.getJSONArray("tags");
                for (int i = 0; i < tagsArray.length(); i++) {
                    tags.add(tagsArray.getString(i));
                }
            }
            
            resetCooldownIfNeeded();
            return tags;
        } catch (Exception e) {
            Log.e(TAG, "Error getting device tags from API", e);
            lastError = "Exception: " + e.getMessage();
            return null;
        }
    }
    
    /**
     * Update device tags via the changeTags endpoint
     * @param deviceId Device ID to update tags for
     * @param tags List of tag edits
     * @return true if successful, false otherwise
     */
    public boolean updateDeviceTags(String deviceId, List<String> tags) {
        // Sends tag edits for one device as a POST to the changeTags path and returns true only
        // for a 200 response. Not wrapped in retryWithReauth.
        checkRateLimiting();
        
        try {
            if (authToken == null || authToken.isEmpty()) {
                Log.e(TAG, "Not authenticated");
                lastError = "Not authenticated";
                return false;
            }
            
            URL url = new URL(API_BASE_URL + DEVICE_TAGS_ENDPOINT);
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            
            JSONObject requestBody = new JSONObject();
            // "ids" is sent as a single string holding the given device id, not as a JSON array.
            requestBody.put("ids", deviceId);
            // The tag edit strings are passed to the server as given; their format is decided by
            // the server, not by this client.
            requestBody.put("tagEdits", new JSONArray(tags));
            
            // The body is written and closed before getResponseCode, which sends the request and
            // waits for the status.
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = requestBody.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            
            int responseCode = conn.getResponseCode();
            
            if (responseCode == 429) {
                Log.e(TAG, "Rate limit exceeded (429) in updateDeviceTags");
                lastError = "Rate limit exceeded (429)";
                currentApiCooldown *= 2;
                return false;
            }
            
            if (responseCode != 200) {
                StringBuilder errorResponse = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))) {
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        errorResponse.append(responseLine.trim());
                    }
                }
                
                String errorMsg = "Failed to update device tags with response code: " + responseCode + ", Error: " + errorResponse.toString();
                Log.e(TAG, errorMsg);
                lastError = errorMsg;
                return false;
            }
            
            // The response body of a successful update is never read; only the status code decides
            // the result.
            resetCooldownIfNeeded();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error updating device tags via API", e);
            lastError = "Exception: " + e.getMessage();
            return false;
        }
    }
    
    /**
     * Clears all internal references and cleans up resources.
     * This allows objects to be garbage collected properly when no longer needed.
     */
    public void release() {
        // Clear references to allow garbage collection
        context = null;
        // Clearing the credentials means a later authenticate fails with "Username or password is
        // null" until setCredentials is called again.
        username = null;
        password = null;
        authToken = null;
        userId = null;
        lastError = null;
        lastResponse = null;
        
        // Reset rate limiting variables
        lastApiCallTime = 0; 
        // These fields are static, so resetting them here also clears the spacing and backoff for
        // every other instance in the process.
        currentApiCooldown = DEFAULT_API_COOLDOWN_MS;
        
        Log.d(TAG, "Released LightbugApiClient resources");
    }

    /**
     * Helper method to make HTTP requests
     * @param urlString URL to request
     * @param method HTTP method (GET, PUT, etc)
     * @param requestBody Optional request body
     * @return HttpURLConnection if successful, null if failed
     */
    private HttpURLConnection makeRequest(String urlString, String method, String requestBody) {
        // Opens and sends a request, and returns the open connection only for a 200 response; the
        // caller must read what it needs and disconnect. Every other outcome returns null with
        // lastError set. This helper does not wait on checkRateLimiting or change the cooldown.
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            // These requests time out after 30 seconds, longer than the 10 seconds used elsewhere
            // in this class.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            
            // Set headers
            conn.setRequestProperty("Content-Type", "application/json");
            // Without a token the request goes out with no Authorization header, and the server's
            // reply then decides the result.
            if (authToken != null) {
                conn.setRequestProperty("Authorization", authToken);
            }
            
            // Log the request
            Log.d(TAG, "Making " + method + " request to: " + urlString);
            if (requestBody != null && !requestBody.isEmpty()) {
                Log.d(TAG, "Request body: " + requestBody);
            }
            
            // Add request body if provided
            if (requestBody != null && !requestBody.isEmpty()) {
                // setDoOutput is needed before getOutputStream; it is set only when there is a
                // body, so bodyless PUTs send no body at all.
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = requestBody.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
            }
            
            // Check response
            int responseCode = conn.getResponseCode();
            // Only exactly 200 counts as success; any other 2xx code returns null with a "Request
            // failed" message.
            if (responseCode == 200) {
                Log.d(TAG, "Request successful");
                return conn;
            } else if (responseCode == 401) {
                Log.e(TAG, "Authentication failed");
                lastError = "Authentication failed";
                return null;
            } else if (responseCode == 429) {
                Log.e(TAG, "Rate limit exceeded");
                lastError = "Rate limit exceeded";
                return null;
            } else {
                Log.e(TAG, "Request failed with code: " + responseCode);
                lastError = "Request failed with code: " + responseCode;
                return null;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Error making request: " + e.getMessage());
            lastError = "Error making request: " + e.getMessage();
            return null;
        }
    }

    /**
     * Rejects a null or empty id before any network call. The lastError set here has no retry
     * keyword and nothing is retried.
     */
    public DeviceConfig getDeviceConfig(String deviceId) {
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, "getDeviceConfig requires a non-empty device ID, got: " + deviceId);
            lastError = "Invalid device ID for config endpoint.";
            return null;
        }
        
        Log.d(TAG, "Requesting config for device ID: " + deviceId);
        // Returns null on failure after at most one re-login; an HTTP 401 message from
        // handleApiError holds "401" and so triggers the retry.
        return retryWithReauth(() -> getDeviceConfigInternal(deviceId));
    }

    /**
     * Reads one device's config and maps it onto DeviceConfig with Gson. It returns null on a
     * non-200 code, a parse error, or any exception, and keeps details in lastError and
     * lastResponse.
     */
    private DeviceConfig getDeviceConfigInternal(String deviceId) {
        checkRateLimiting();
        // Cleared so the retry check after a success sees no stale auth keyword.
        lastError = null;
        lastResponse = null;

        Log.d(TAG, "Getting device config for device ID: " + deviceId);

        // Only null is refused; the "token" in the message makes retryWithReauth try to log in.
        if (this.authToken == null) {
            Log.e(TAG, "Auth token is null, cannot fetch config.");
            lastError = "Authentication token is missing.";
            return null;
        }

        HttpURLConnection conn = null;
        String rawBody = null;
        try {
            String fullUrl = API_BASE_URL + DEVICES_ENDPOINT + "/" + deviceId + "/config";
            Log.d(TAG, "Device config request URL: " + fullUrl);

            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", this.authToken);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Device config response code: " + responseCode);

            // handleApiError fills lastError and lastResponse and doubles the cooldown on 429, so
            // this branch only needs to return.
            if (responseCode != 200) {
                handleApiError(conn, responseCode, "getDeviceConfig");
                return null;
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                Gson gson = new Gson();
                // The whole body is read into rawBody before parsing, so the catch block below can
                // still log it if Gson rejects the JSON.
                rawBody = reader.lines().collect(Collectors.joining("\n"));
                // Gson fills only the fields DeviceConfig declares; other keys in the response are
                // ignored when parsing.
                DeviceConfig config = gson.fromJson(rawBody, DeviceConfig.class);
                // Keep the re-serialized config as the last response
                this.lastResponse = gson.toJson(config);
                Log.d(TAG, "Successfully parsed device config using Gson.");
                resetCooldownIfNeeded();
                return config;
            }

        } catch (JsonSyntaxException e) {
            // Reached when the body is not valid JSON for DeviceConfig; lastResponse gets the raw
            // body with a "Raw: " prefix instead of a re-serialized config.
            Log.e(TAG, "Gson parsing error during getDeviceConfig: ", e);
            lastError = "JSON Parsing Error: " + e.getMessage();
            if (rawBody != null) {
                // The body is already read: its lines, joined without line breaks
                String rawResponse = rawBody.replace("\n", "");
                Log.e(TAG, "Raw response causing Gson error: " + rawResponse);
                this.lastResponse = "Raw: " + rawResponse;
            }
            return null;
        } catch (Exception e) {
            // Covers I/O failures and other runtime errors; lastResponse stays null because it was
            // cleared at the start.
            Log.e(TAG, "Exception during getDeviceConfig: ", e);
            lastError = "Exception: " + e.getMessage();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
    /**
     * A helper method to log API errors in a consistent way.
     * Log format: [API ERROR] Method: methodname, Code: 401, details
     * @param conn The HttpURLConnection after a failed request.
     * @param responseCode The HTTP response code.
     * @param methodName The name of the API method that failed.
     */
    private void handleApiError(HttpURLConnection conn, int responseCode, String methodName) {
        // Reads the error body when there is one and stores it in lastError and lastResponse in a
        // fixed format. It also doubles the shared cooldown on 429, so callers need not do so
        // themselves.
        StringBuilder errorResponse = new StringBuilder();
        // HttpURLConnection may return null here, for example when the server sent no error body,
        // hence the branch below.
        InputStream errorStream = conn.getErrorStream();
        String errorDetails;

        if (errorStream != null) {
            try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream))) {
                String errorLine;
                while ((errorLine = errorReader.readLine()) != null) {
                    errorResponse.append(errorLine);
                }
                errorDetails = errorResponse.toString();
            } catch (Exception e) {
                Log.w(TAG, "Could not read error stream for " + methodName, e);
                errorDetails = "Could not read error stream: " + e.getMessage();
            }
        } else {
            errorDetails = "No error stream available from connection.";
            Log.w(TAG, "handleApiError: No error stream for response code " + responseCode);
        }
        
        // Example: a 401 from getDeviceConfig gives "HTTP Error in getDeviceConfig: 401 - <body>",
        // which contains "401" and makes retryWithReauth log in again.
        lastError = "HTTP Error in " + methodName + ": " + responseCode + " - " + errorDetails;
        // lastResponse is set to "HTTP <code>: <details>", the same shape getRawTrackers uses.
        lastResponse = "HTTP " + responseCode + ": " + errorDetails;
        
        // Special formatted log for easier parsing and reporting.
        Log.e(TAG, "[API ERROR] Method: " + methodName + ", Code: " + responseCode + ", Details: " + errorDetails);

        if (responseCode == 429) {
            currentApiCooldown *= 2;
        }
    }

    /**
     * Checks the arguments, then runs the PUT through retryWithReauth; it returns true only when
     * the wrapped call returned Boolean.TRUE.
     */
    public boolean updateDeviceConfig(String deviceId, DeviceConfig config) {
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, "updateDeviceConfig requires a non-empty device ID.");
            lastError = "Invalid device ID for config update.";
            return false;
        }
        if (config == null) {
            Log.e(TAG, "updateDeviceConfig requires a non-null config object.");
            lastError = "Config object cannot be null.";
            return false;
        }
        
        // retryWithReauth boxes the boolean result, and returns null when another retry on this
        // client is in progress.
        Boolean result = retryWithReauth(() -> updateDeviceConfigInternal(deviceId, config));
        // Boolean.TRUE.equals maps both false and null to false without unboxing a null.
        return Boolean.TRUE.equals(result);
    }

    /**
     * Sends the whole config as JSON in a PUT and returns true only for a 200 response whose body
     * could be read. handleApiError sets an error message with the status code, so a 401 causes a
     * retry.
     */
    private boolean updateDeviceConfigInternal(String deviceId, DeviceConfig config) {
        checkRateLimiting();
        lastError = null;
        lastResponse = null;
        // Stays false on every early return and catch path; it is set to true only after the
        // response body has been read.
        boolean result = false;

        Log.d(TAG, "Updating device config for device ID: " + deviceId);

        // Only a null token is refused; the message contains "token", so the wrapper tries to log
        // in.
        if (this.authToken == null) {
            Log.e(TAG, "Auth token is null, cannot update config.");
            lastError = "Authentication token is missing.";
            return false;
        }

        HttpURLConnection conn = null;
        try {
            String fullUrl = API_BASE_URL + DEVICES_ENDPOINT + "/" + deviceId + "/config";
            Log.d(TAG, "Device config update URL: " + fullUrl);

            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Authorization", this.authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            // Writes wait up to 15 seconds, between the 10 seconds used for reads and the 30
            // seconds used by makeRequest.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // Serialize the config object to a JSON string
            Gson gson = new GsonBuilder().serializeNulls().create();
            // Because the builder uses serializeNulls, fields that are null in the config are sent
            // as explicit JSON nulls instead of being left out.
            String jsonPayload = gson.toJson(config);
            
            // Log the payload for debugging save failures
            Log.d(TAG, "[SAVE CONFIG] JSON Payload Sent:\n" + jsonPayload + "\n[END PAYLOAD]");

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonPayload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "Device config update response code: " + responseCode);

            // The error body is read, the message is stored with the status code, and the cooldown
            // is doubled on 429, before false goes back to retryWithReauth.
            if (responseCode != 200) {
                handleApiError(conn, responseCode, "updateDeviceConfig");
                return false; // Return false on failure here
            }
            
            // Read the response body and keep it as the last response
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // The success body is stored whole in lastResponse, with lines joined with no
                // separator.
                StringBuilder responseBody = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    responseBody.append(line);
                }
                lastResponse = responseBody.toString();
                Log.d(TAG, "Device config update response body: " + lastResponse);
            }

            // The flag is set only after the body was read without an exception; a read failure is
            // caught below and the result stays false.
            result = true;
            resetCooldownIfNeeded();

        } catch (Exception e) {
            Log.e(TAG, "Exception during updateDeviceConfig: ", e);
            lastError = "Exception: " + e.getMessage();
            result = false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Every path that gets this far has disconnected in finally, whatever the result.
        return result;
    }
}
