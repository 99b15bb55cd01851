/*
 * Drives the plugin's pane end to end against the cloud held by the base class. It covers the
 * settings dialog, Connect and Disconnect, polling into map markers and alerts, column sorting in
 * the main and alternate tables, the details dialog, and the interval and credential broadcasts.
 * Table helpers lay out the pane and read whichever RecyclerView is showing, so they see rows in
 * screen order in either view. Marker checks filter every CoT event the internal dispatcher has
 * sent by part of its UID. Most tests start with connect, which saves the cloud's own credentials
 * and waits for the success colour with three rows.
 */
package com.dravitra.plugin;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.btechtak.plugin.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackerJobsTest extends HostedPluginBase {
    /**
     * Tracker ids as the cloud and the marker UIDs use them; the table shows ALPHA's device as
     * LB-0101.
     */
    private static final String ALPHA = "860000000000101";
    private static final String BRAVO = "860000000000102";

    private RecyclerView table() {
        // Which recycler is present decides which table is read, so the helpers follow the view
        // switch without keeping state.
        return host.getPaneView().findViewById(isAlternate() ? R.id.alternate_recycler_view : R.id.detection_recycler_view);
    }

    private boolean isAlternate() {
        return host.getPaneView().findViewById(R.id.alternate_recycler_view) != null;
    }

    private List<String> column(int id) {
        // layout runs first so the RecyclerView has bound its child views. Only attached children
        // are read, in on-screen order.
        host.layout();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < table().getChildCount(); i++) {
            texts.add(((TextView) table().getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first row whose cell with the given id has exactly this text, and fails the test
     * if no row does.
     */
    private View row(int id, String text) {
        host.layout();
        for (int i = 0; i < table().getChildCount(); i++) {
            View row = table().getChildAt(i);
            if (((TextView) row.findViewById(id)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("No row with " + text);
    }

    private void connect(String interval) throws Exception {
        startAndOpenPane();
        // The empty last argument leaves the stale time blank. The wait allows up to 60000 ms for
        // both the success colour and all three devices.
        saveSettings(cloud.getUsername(), cloud.getPassword(), interval, "");
        waitFor(() -> indicatorColor() == color(R.color.colorSuccess) && table().getAdapter().getItemCount() == 3, 60000);
    }

    /**
     * contains matches anywhere in the UID, so markers(ALPHA) also returns alert events whose UID
     * holds "alert-" plus that id.
     */
    private List<CotEvent> markers(String uidPart) {
        List<CotEvent> found = new ArrayList<>();
        for (CotEvent event : CotMapComponent.getInternalDispatcher().getDispatched()) {
            if (event.getUID().contains(uidPart)) {
                found.add(event);
            }
        }
        return found;
    }

    private String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsDialogSavesEverywhereAndConnects() throws Exception {
        startAndOpenPane();
        AlertDialog dialog = openSettings();
        dialog.findViewById(R.id.pref_auto_connect_switch).performClick();
        dialog.findViewById(R.id.pref_speed_unit_kmh).performClick();
        // Blank interval and a stale time of "0": the checks below show these become "30" seconds
        // and 24 * 60 = 1440 minutes.
        save(dialog, cloud.getUsername(), cloud.getPassword(), "", "0");

        DBHandler db = DBHandler.getInstance();
        assertEquals(Arrays.asList(cloud.getUsername(), cloud.getPassword()), Arrays.asList(db.getCredentials()));
        assertEquals("30", db.getRefreshInterval());
        assertEquals(24 * 60, db.getMarkerStaleTime());
        assertTrue(db.getAutoConnectEnabled());
        assertEquals("30", plugin.getPreferences().getRefreshInterval());
        assertEquals(24 * 60, plugin.getPreferences().getMarkerTimeoutMinutes());
        // Choosing km/h clears isSpeedUnitMph, and the speeds in the table then end in "km/h".
        assertFalse(plugin.getPreferences().isSpeedUnitMph());
        assertEquals(cloud.getUsername(), InMemoryTrackerStore.getInstance().getCredentials()[0]);
        // Saving also sends the CREDENTIALS_UPDATED broadcast, which the receivers test later
        // sends by hand.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dravitra.plugin.CREDENTIALS_UPDATED".equals(i.getAction())));

        // No Connect press happens in this test; the save alone leads to the success colour.
        waitFor(() -> indicatorColor() == color(R.color.colorSuccess), 60000);
        assertTrue(column(R.id.speed).contains("12.5 km/h"));
    }

    @Test
    public void settingsDialogClampsIntervalAndStaleTime() throws Exception {
        startAndOpenPane();
        // Worked clamp: interval "0" rises to the dialog's minimum of "1", and a stale time of "3"
        // hours is stored as 3 * 60 = 180 minutes.
        saveSettings("", "", "0", "3");
        assertEquals("1", DBHandler.getInstance().getRefreshInterval());
        assertEquals(180, DBHandler.getInstance().getMarkerStaleTime());

        // With negative values the interval again becomes "1", and a stale time of -2 falls back
        // to the full day of 1440 minutes, as "0" did.
        saveSettings("", "", "-4", "-2");
        assertEquals("1", plugin.getPreferences().getRefreshInterval());
        assertEquals(24 * 60, DBHandler.getInstance().getMarkerStaleTime());
    }

    @Test
    public void connectSignsInFetchesDetailsAndFillsTheTable() throws Exception {
        connect("30");

        // Rows start in device-id order. LB-0103 has no name, so its name cell shows the device
        // id.
        assertEquals(Arrays.asList("LB-0101", "LB-0102", "LB-0103"), column(R.id.device_id));
        assertEquals(Arrays.asList("Alpha Lead", "Bravo", "LB-0103"), column(R.id.name));
        // the details call replaced the summary's name "Alpha (GoTAK Tracker V1)"
        assertEquals("Alpha", InMemoryTrackerStore.getInstance().getTracker(ALPHA).getName());
        // The colour also comes from the details call.
        assertEquals("Red", InMemoryTrackerStore.getInstance().getTracker(ALPHA).getColor());
        // Connecting leads to a CoT marker for ALPHA being dispatched.
        waitFor(() -> markers(ALPHA).size() > 0, 30000);
    }

    @Test
    public void connectFailuresLeaveTheIndicatorRedAndSayWhy() throws Exception {
        startAndOpenPane();
        host.getPaneView().findViewById(R.id.connect_button).performClick();
        // With nothing stored, Connect answers with this toast.
        waitFor(() -> "API credentials not set. Please set them in settings.".equals(latestToast()), 10000);

        saveSettings(cloud.getUsername(), "wrong", "30", "");
        waitFor(() -> latestToast().startsWith("Authentication failed: HTTP Error: 401"), 20000);
        // A failed sign-in leaves the indicator at the error colour.
        assertEquals(color(R.color.colorError), indicatorColor());

        saveSettings("new@gotak.example", "new-pass", "30", ""); // an account without devices
        waitFor(() -> "No devices found".equals(latestToast()), 20000);
        assertEquals(color(R.color.colorError), indicatorColor());
    }

    @Test
    public void connectButtonAgainDisconnects() throws Exception {
        connect("30");
        // The countdown text appears once connected, which shows polling is scheduled before the
        // second press.
        waitFor(() -> ((TextView) host.getPaneView().findViewById(R.id.countdown_text)).getText().toString()
                .startsWith("Next update in"), 5000);

        // A second press while connected disconnects and turns the indicator back to the error
        // colour.
        host.getPaneView().findViewById(R.id.connect_button).performClick();
        assertEquals(color(R.color.colorError), indicatorColor());
        assertEquals("Disconnected from API", latestToast());
    }

    @Test
    public void pollingDispatchesMovedTrackersAndAlertsBeyondHundredMetres() throws Exception {
        // A 2 second interval keeps the polls close together, so the moves below are picked up
        // within the waits.
        connect("2");
        plugin.getPreferences().setAlertOnLocationChange(true);
        waitFor(() -> markers(BRAVO).size() > 0, 30000);

        cloud.moveDevice(ALPHA, 51.5107, -0.1246);   // about 1.1 km north
        cloud.moveDevice(BRAVO, 40.71325, -74.0060); // about 50 m north
        waitFor(() -> markers("alert-" + ALPHA).size() > 0, 60000);
        // Waiting for the new latitude in ALPHA's marker shows the move was polled and dispatched,
        // not only alerted.
        waitFor(() -> markers(ALPHA).stream().anyMatch(e -> e.toString().contains("lat=\"51.5107\"")), 30000);

        assertTrue(markers(BRAVO).stream().anyMatch(e -> e.toString().contains("lat=\"40.71325\"")));
        // BRAVO moved only about 50 m, under the hundred metres in the test name, so its marker
        // moves without an alert.
        assertTrue(markers("alert-" + BRAVO).isEmpty());
        assertEquals("b-a-o-tbl", markers("alert-" + ALPHA).get(0).getType());
        // Moves update the existing rows, so the table still holds three.
        assertEquals(3, table().getAdapter().getItemCount());
    }

    @Test
    public void mainTableHeadersSortAndASecondPressReverses() throws Exception {
        connect("30");
        View pane = host.getPaneView();

        // The first press sorts ascending; a second press on the same header reverses the order.
        pane.findViewById(R.id.battery_header).performClick();
        assertEquals(Arrays.asList("12%", "45%", "82%"), column(R.id.battery));
        pane.findViewById(R.id.battery_header).performClick();
        assertEquals(Arrays.asList("82%", "45%", "12%"), column(R.id.battery));

        pane.findViewById(R.id.device_id_header).performClick();
        assertEquals(Arrays.asList("LB-0101", "LB-0102", "LB-0103"), column(R.id.device_id));
        pane.findViewById(R.id.name_tag_header).performClick();
        assertEquals(Arrays.asList("Alpha Lead", "Bravo", "LB-0103"), column(R.id.name));
        pane.findViewById(R.id.role_tag_header).performClick();
        assertEquals(Arrays.asList("Team Lead", "Team Member", "Team Member"), column(R.id.role));
        pane.findViewById(R.id.speed_header).performClick();
        // Speeds sort by number and show in mph, the unit used when km/h is not chosen.
        assertEquals(Arrays.asList("1.9 mph", "7.8 mph", "24.9 mph"), column(R.id.speed));
        pane.findViewById(R.id.altitude_header).performClick();
        assertEquals(Arrays.asList("10 m", "35 m", "80 m"), column(R.id.altitude));
    }

    @Test
    public void alternateTableShowsAddressesAgeBatteryAndStatusColours() throws Exception {
        connect("30");
        host.getPaneView().findViewById(R.id.view_switch_button).performClick();
        assertTrue(isAlternate());

        assertEquals("Westminster, London, UK", ((TextView) row(R.id.name, "Alpha Lead").findViewById(R.id.address)).getText().toString());
        assertEquals("Wales Avenue, Bronx, USA", ((TextView) row(R.id.name, "Bravo").findViewById(R.id.address)).getText().toString());
        assertEquals("Edinburgh, UK", ((TextView) row(R.id.name, "LB-0103").findViewById(R.id.address)).getText().toString());
        // Ages use the largest unit plus at most one smaller one, such as "2d, 3h", "5h, 10m" or
        // "7m".
        for (String age : column(R.id.last_updated)) {
            assertTrue(age, age.matches("\\d+d(, \\d+h)?|\\d+h(, \\d+m)?|\\d+m"));
        }
        // Battery colours: Alpha Lead at 82% is green, and the other two are red and orange (255,
        // 165, 0).
        assertEquals(Color.GREEN, ((TextView) row(R.id.name, "Alpha Lead").findViewById(R.id.battery)).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) row(R.id.name, "Bravo").findViewById(R.id.battery)).getCurrentTextColor());
        assertEquals(Color.rgb(255, 165, 0), ((TextView) row(R.id.name, "LB-0103").findViewById(R.id.battery)).getCurrentTextColor());
        assertEquals(Color.RED, statusColour("Alpha Lead"));
        assertEquals(Color.BLUE, statusColour("Bravo"));
        assertEquals(Color.CYAN, statusColour("LB-0103"));

        View pane = host.getPaneView();
        // findViewById returns the pane's first view with this id. Clicking it sorts by that
        // column, and clicking it again reverses the order.
        pane.findViewById(R.id.battery).performClick();
        assertEquals(Arrays.asList("12%", "45%", "82%"), column(R.id.battery));
        pane.findViewById(R.id.battery).performClick();
        assertEquals(Arrays.asList("82%", "45%", "12%"), column(R.id.battery));
        pane.findViewById(R.id.address).performClick();
        assertEquals(Arrays.asList("Edinburgh, UK", "Wales Avenue, Bronx, USA", "Westminster, London, UK"), column(R.id.address));
        pane.findViewById(R.id.device_id).performClick();
        assertEquals(Arrays.asList("Alpha Lead", "Bravo", "LB-0103"), column(R.id.name));
        // Name is clicked twice, so the names end in descending order.
        pane.findViewById(R.id.name).performClick();
        pane.findViewById(R.id.name).performClick();
        assertEquals(Arrays.asList("LB-0103", "Bravo", "Alpha Lead"), column(R.id.name));
        pane.findViewById(R.id.last_updated).performClick();
        // Sorting by last update gives this order of names.
        assertEquals(Arrays.asList("Bravo", "LB-0103", "Alpha Lead"), column(R.id.name));

        // Switching back keeps all three rows, and a row tap in the main table opens the details
        // dialog.
        host.getPaneView().findViewById(R.id.view_switch_button).performClick();
        assertFalse(isAlternate());
        assertEquals(3, table().getAdapter().getItemCount());
        row(R.id.device_id, "LB-0101").performClick();
        assertEquals("LB-0101", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.device_id_text)).getText().toString());
    }

    private int statusColour(String name) {
        // The status dot's colour is read from its background tint list, not from a text colour.
        return row(R.id.name, name).findViewById(R.id.status_indicator).getBackgroundTintList().getDefaultColor();
    }

    @Test
    public void detailsDialogShowsTheTrackerAndSaveWritesNameAndRole() throws Exception {
        connect("30");
        // ALPHA's record is stored in DBHandler as the only record, so the save below has one to
        // update and the first latest record is that tracker.
        DBHandler.getInstance().saveTrackers(Collections.singletonList(InMemoryTrackerStore.getInstance().getTracker(ALPHA)));
        row(R.id.device_id, "LB-0101").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        assertEquals("LB-0101", ((TextView) dialog.findViewById(R.id.device_id_text)).getText().toString());
        assertEquals("Alpha Lead", ((EditText) dialog.findViewById(R.id.device_name_edit)).getText().toString());
        assertEquals("Team Lead", ((EditText) dialog.findViewById(R.id.device_role_edit)).getText().toString());
        assertEquals("82%", ((TextView) dialog.findViewById(R.id.battery_text)).getText().toString());
        // Speed in the dialog is a bare number, without the unit the table adds.
        assertEquals("7.8", ((TextView) dialog.findViewById(R.id.speed_text)).getText().toString());
        assertEquals("35 m", ((TextView) dialog.findViewById(R.id.altitude_text)).getText().toString());

        // Pan to map sends a PAN_TO_POINT broadcast whose "point" extra is the tracker's GeoPoint.
        dialog.findViewById(R.id.pan_to_map_button).performClick();
        Intent pan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.atakmap.android.maps.PAN_TO_POINT".equals(i.getAction())).findFirst().get();
        assertEquals(51.5007, ((GeoPoint) pan.getSerializableExtra("point")).getLatitude(), 1e-9);

        // The dispatched list is cleared first, so the callsign check can only match a marker sent
        // after the save.
        CotMapComponent.getInternalDispatcher().getDispatched().clear();
        ((EditText) dialog.findViewById(R.id.device_name_edit)).setText("Alpha Prime");
        ((EditText) dialog.findViewById(R.id.device_role_edit)).setText("Medic");
        // One save writes the name to DBHandler, closes the dialog, sends the marker again with
        // the new callsign, shows the role in the table and writes the tags to the cloud.
        dialog.findViewById(R.id.save_button).performClick();

        assertEquals("Alpha Prime", DBHandler.getInstance().getLatestTrackerRecords(true).get(0).getName());
        assertFalse(dialog.isShowing());
        waitFor(() -> markers(ALPHA).stream().anyMatch(e -> e.toString().contains("callsign=\"Alpha Prime\"")), 20000);
        assertEquals("Medic", column(R.id.role).get(0));
        JSONArray tags = cloud.getDevice(ALPHA).getJSONArray("tags");
        // Tags are written in the order colour, name, role, and the colour is kept from before.
        assertEquals("[\"color:Red\",\"name:Alpha Prime\",\"role:Medic\"]", tags.toString());
    }

    @Test
    public void alternateTableTapsZoomToTheTrackerOrOpenItsDetails() throws Exception {
        connect("30");
        host.getPaneView().findViewById(R.id.view_switch_button).performClick();

        // In the alternate table, a tap on the name or on the status dot centres the map on that
        // tracker. A tap elsewhere on the row opens its details.
        row(R.id.name, "Bravo").findViewById(R.id.name).performClick();
        assertEquals(40.7128, host.getMapView().getCenterPoint().getLatitude(), 1e-9);
        row(R.id.name, "LB-0103").findViewById(R.id.status_indicator).performClick();
        assertEquals(-3.1883, host.getMapView().getCenterPoint().getLongitude(), 1e-9);

        row(R.id.name, "Alpha Lead").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("LB-0101", ((TextView) dialog.findViewById(R.id.device_id_text)).getText().toString());
    }

    @Test
    public void autoConnectAtStart() throws Exception {
        DBHandler db = DBHandler.getInstance();
        db.saveCredentials(cloud.getUsername(), cloud.getPassword());
        db.saveAutoConnectEnabled(true);
        // Credentials and the auto-connect flag are stored before the pane starts, so connecting
        // needs no button press.
        startAndOpenPane();

        waitFor(() -> indicatorColor() == color(R.color.colorSuccess) && table().getAdapter().getItemCount() == 3, 60000);
    }

    @Test
    public void intervalAndCredentialsReceivers() throws Exception {
        connect("30");
        TextView countdown = host.getPaneView().findViewById(R.id.countdown_text);

        // the countdown to the next poll starts again from the new interval
        AtakBroadcast.getInstance().sendBroadcast(new Intent("com.dravitra.plugin.INTERVAL_UPDATED").putExtra("refresh_interval", "5"));
        // The "[45]" pattern allows one tick of the new 5 second countdown to pass before the
        // check.
        waitFor(() -> countdown.getText().toString().matches("Next update in [45] seconds"), 3000);

        // the client and the next Connect take the credentials that were announced
        DBHandler.getInstance().saveCredentials(cloud.getUsername(), "changed");
        AtakBroadcast.getInstance().sendBroadcast(new Intent("com.dravitra.plugin.CREDENTIALS_UPDATED"));
        host.runUntil(() -> true, 0);
        // The client now signs in with "changed" and fails.
        assertFalse(plugin.getApiClient().authenticate());
        // Two presses are needed: the first disconnects the running connection, and the second
        // connects again with the changed credentials and gets the 401.
        host.getPaneView().findViewById(R.id.connect_button).performClick();
        host.getPaneView().findViewById(R.id.connect_button).performClick();
        waitFor(() -> latestToast().startsWith("Authentication failed: HTTP Error: 401"), 20000);
    }
}
