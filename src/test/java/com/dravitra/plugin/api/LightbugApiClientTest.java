/*
 * Calls LightbugApiClient directly against a LightbugCloud that is started and reset before each
 * test, using a client that has already signed in. The tests cover device reads by short and full
 * id, tag edits, a device config round trip, signing in again after the server expires sessions,
 * and the wait after a rate-limit reply. Each test releases the client afterwards.
 */
package com.dravitra.plugin.api;

import com.dravitra.plugin.data.DeviceConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import standin.lightbug.LightbugCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The client calls that no button of the pane reaches, against the Lightbug stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LightbugApiClientTest {
    private LightbugCloud cloud;
    private LightbugApiClient client;

    @Before
    public void signIn() throws Exception {
        // Each test gets the cloud after a reset and a new client that must sign in successfully
        // before the test body runs.
        cloud = LightbugCloud.start();
        cloud.reset();
        client = new LightbugApiClient(RuntimeEnvironment.getApplication());
        client.setCredentials(cloud.getUsername(), cloud.getPassword());
        assertTrue(client.authenticate());
    }

    @After
    public void release() {
        // @After runs even when a test fails, so the client is released either way.
        client.release();
    }

    @Test
    public void readsDevicesPointsAndTags() throws Exception {
        assertEquals("Bravo", client.getDevice("102").getString("name"));
        // An unknown id answers null and leaves a message containing 404 in getLastError.
        assertNull(client.getDevice("999"));
        assertTrue(client.getLastError(), client.getLastError().contains("404"));

        List<JSONObject> devices = client.getAllDevices();
        assertEquals(3, devices.size());
        // Raw calls return the status and the body as one string, beginning "HTTP 200: " on
        // success.
        assertTrue(client.getRawTrackers().startsWith("HTTP 200: [{"));
        assertTrue(client.getRawV2Devices().contains("\"imei\":\"860000000000103\""));

        cloud.moveDevice("860000000000101", 51.52, -0.13);
        // moveDevice takes the full id while getDevicePoints takes the short "101". The single
        // point returned holds the new latitude.
        JSONArray points = client.getDevicePoints("101");
        assertEquals(1, points.length());
        assertEquals(51.52, points.getJSONObject(0).getJSONObject("location").getDouble("lat"), 1e-9);

        // Tags come back in this order: name, colour, role.
        assertEquals(Arrays.asList("name:Alpha Lead", "color:Red", "role:Team Lead"), client.getDeviceTags("101"));
    }

    @Test
    public void editsTags() throws Exception {
        assertTrue(client.updateTrackerColor("860000000000102", "Dark Green"));
        // A leading "-" removes a tag: Bravo's name tag goes, the role is added and the colour is
        // the new one.
        assertTrue(client.updateDeviceTags("102", Arrays.asList("-name:Bravo", "role:Medic")));

        assertEquals(Arrays.asList("color:Dark Green", "role:Medic"), client.getDeviceTags("102"));
        // An unknown device makes the tag update return false.
        assertFalse(client.updateDeviceTags("999", Arrays.asList("role:Medic")));
    }

    @Test
    public void deviceConfigReadsBackChanged() {
        DeviceConfig config = client.getDeviceConfig("101");
        assertEquals(Integer.valueOf(300), config.getUpdateIntervalSeconds());
        assertEquals("1.4.2", config.getCurrentFirmware());

        config.setUpdateIntervalSeconds(120);
        config.setMovementSensitivity(5);
        assertTrue(client.updateDeviceConfig("101", config));

        DeviceConfig changed = client.getDeviceConfig("101");
        assertEquals(Integer.valueOf(120), changed.getUpdateIntervalSeconds());
        assertEquals(Integer.valueOf(5), changed.getMovementSensitivity());
        // An empty device id yields null instead of a config.
        assertNull(client.getDeviceConfig(""));
    }

    @Test
    public void aStaleTokenIsSignedInAgainOnce() {
        String firstToken = client.getAuthToken();
        cloud.expireSessions();

        // After expiry the first call signs in again, so it still returns three devices, now under
        // a new token.
        assertEquals(3, client.getDeviceSummary().length());
        assertNotEquals(firstToken, client.getAuthToken());
        // a list call that gets a 401 signs in again too, instead of answering an empty list
        cloud.expireSessions();
        assertEquals(3, client.getTrackers().size());
        String token = client.getAuthToken();
        // The renewed token must not appear in any log message.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));

        client.setCredentials(cloud.getUsername(), "changed");
        cloud.expireSessions();
        // With a wrong password and an expired session, signing in again fails and the call
        // answers null.
        assertNull(client.getDevicePoints("101"));
    }

    @Test
    public void tooManyRequestsDoublesTheWaitUntilASuccess() {
        // A limit of 1 lets the first raw call through and refuses the second with this error
        // string.
        cloud.setRateLimit(1);
        client.getRawTrackers();
        assertEquals("Error: Rate limit exceeded", client.getRawTrackers());
        cloud.setRateLimit(0);

        long start = System.currentTimeMillis();
        assertTrue(client.getRawTrackers().startsWith("HTTP 200"));
        long backedOff = System.currentTimeMillis() - start;
        start = System.currentTimeMillis();
        client.getRawTrackers();
        long afterSuccess = System.currentTimeMillis() - start;

        // The call after the refusal waits over 3.5 s, while the one after a success returns in
        // under 2.5 s, so a success ends the back-off.
        assertTrue("waited " + backedOff, backedOff > 3500);
        assertTrue("waited " + afterSuccess, afterSuccess < 2500);
    }
}
