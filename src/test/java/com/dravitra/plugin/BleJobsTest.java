/*
 * Drives the settings activity and BleService under Robolectric with shadowed Bluetooth. Before
 * each test, BLE is marked as supported, scan and connect permissions are granted, the adapter is
 * enabled, and a service instance is created whose binder is returned for any bind to BleService,
 * so the activity and the test share that one object. The radio helper registers a named device
 * that accepts GATT connections and shows up in scans; launch builds the activity and lets the
 * host run. The tests cover loading and saving settings, scanning with one or several matching
 * radios, missing BLE support, auto-connect, and a notified APRS packet becoming a tracker, a CoT
 * event and table rows.
 */
package com.dravitra.plugin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.coremap.cot.event.CotEvent;
import com.btechtak.plugin.R;
import com.dravitra.plugin.ble.BleService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extends HostedPluginBase, so each test also gets a freshly reset tracker server and a new host.
 */
public class BleJobsTest extends HostedPluginBase {
    private Application app;
    private BluetoothAdapter adapter;
    private BleService service;

    @Before
    public void bluetooth() {
        app = RuntimeEnvironment.getApplication();
        // Without this feature the activity disables scanning, as the last BLE test checks.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Android creates the bound service; the activity binds to it
        service = Robolectric.setupService(BleService.class);
        // Maps a bind intent for BleService to this instance's binder, so the activity binds to
        // the service the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleService.class),
                new ComponentName(app, BleService.class), service.onBind(null));
    }

    /** A BTECH radio in range that accepts a GATT connection. */
    private BluetoothDevice radio(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Lets a connection attempt to this device succeed, so the service's callback sees it
        // connect.
        shadowOf(device).setGattConnectionInterceptor(BluetoothGatt::connect);
        // Adds the device to the scanner's results with a signal of -50.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    private BlePreferencesActivity launch() throws InterruptedException {
        // setup carries the activity through create, start and resume.
        BlePreferencesActivity activity = Robolectric.buildActivity(BlePreferencesActivity.class).setup().get();
        // A condition that is already true with no timeout: just one host run, used after each
        // action before views are read.
        host.runUntil(() -> true, 0);
        return activity;
    }

    private String text(BlePreferencesActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void activityLoadsTheSavedSettings() throws Exception {
        DBHandler db = DBHandler.getInstance();
        db.saveCredentials("ops", "secret");
        db.saveRefreshInterval("15");
        db.saveMarkerStaleTime(180);
        db.saveAutoConnectEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_speed_unit", "kmh").putBoolean("pref_save_device", false).apply();

        BlePreferencesActivity activity = launch();

        // The fields in order: username, password, refresh interval, stale hours.
        assertEquals(Arrays.asList("ops", "secret", "15", "3"), Arrays.asList(text(activity, R.id.pref_api_username_edit),
                text(activity, R.id.pref_api_password_edit), text(activity, R.id.pref_refresh_interval_edit),
                text(activity, R.id.pref_stale_time_hours_edit)));
        assertTrue(((RadioButton) activity.findViewById(R.id.pref_speed_unit_kmh)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.pref_auto_connect_switch)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.pref_save_device_switch)).isChecked());
    }

    @Test
    public void scanConnectsToTheOneRadioAndDisconnectEndsIt() throws Exception {
        BluetoothDevice uvPro = radio("AA:BB:CC:DD:EE:01", "BTECH UV-PRO");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:09"), null, -70, 0));
        BlePreferencesActivity activity = launch();

        activity.findViewById(R.id.ble_scan_button).performClick();
        // With one matching radio the scan connects without asking, and the address is saved
        // because the save-device preference defaults to on.
        scanToTheEnd();
        assertEquals("Connected", text(activity, R.id.ble_status_text));
        assertTrue(service.isConnected());
        assertEquals(uvPro.getAddress(), service.getSavedDeviceAddress());

        activity.findViewById(R.id.ble_disconnect_button).performClick();
        host.runUntil(() -> true, 0);
        assertEquals("Disconnected", text(activity, R.id.ble_status_text));
        assertFalse(activity.findViewById(R.id.ble_disconnect_button).isEnabled());
        // Disconnect goes through the service, and its callback closes the first and only GATT
        // handle.
        assertTrue(shadowOf(shadowOf(uvPro).getBluetoothGatts().get(0)).isClosed());
    }

    /** The scan runs its ten seconds. */
    private void scanToTheEnd() throws InterruptedException {
        // Idling the main looper ten seconds lets the scan's timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.runUntil(() -> true, 0);
    }

    @Test
    public void severalRadiosOfferAChoice() throws Exception {
        BluetoothDevice first = radio("AA:BB:CC:DD:EE:01", "BTECH UV-PRO");
        BluetoothDevice second = radio("AA:BB:CC:DD:EE:02", "btech gmrs-pro");
        BlePreferencesActivity activity = launch();

        activity.findViewById(R.id.ble_scan_button).performClick();
        scanToTheEnd();
        // With two matches nothing connects until the user chooses.
        assertTrue(shadowOf(first).getBluetoothGatts().isEmpty() && shadowOf(second).getBluetoothGatts().isEmpty());
        ShadowAlertDialog choice = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(2, choice.getItems().length);
        // Items read "name (address)"; the index is looked up by label so the test does not depend
        // on list order.
        int pick = Arrays.asList(choice.getItems()).indexOf("btech gmrs-pro (AA:BB:CC:DD:EE:02)");
        assertTrue(Arrays.asList(choice.getItems()).contains("BTECH UV-PRO (AA:BB:CC:DD:EE:01)"));

        // Picking the second radio should connect to it and save its address.
        choice.clickOnItem(pick);
        host.runUntil(() -> true, 0);
        assertEquals("Connected", text(activity, R.id.ble_status_text));
        assertEquals(second.getAddress(), service.getSavedDeviceAddress());
    }

    @Test
    public void saveWritesDatabaseAndPreferencesAndBroadcasts() throws Exception {
        BlePreferencesActivity activity = launch();
        ((EditText) activity.findViewById(R.id.pref_api_username_edit)).setText("ops");
        ((EditText) activity.findViewById(R.id.pref_api_password_edit)).setText("secret");
        ((EditText) activity.findViewById(R.id.pref_refresh_interval_edit)).setText("");
        ((EditText) activity.findViewById(R.id.pref_stale_time_hours_edit)).setText("2");
        activity.findViewById(R.id.pref_speed_unit_kmh).performClick();
        activity.findViewById(R.id.pref_auto_connect_switch).performClick();
        activity.findViewById(R.id.pref_save_device_switch).performClick();

        activity.findViewById(R.id.save_preferences_button).performClick();

        DBHandler db = DBHandler.getInstance();
        assertEquals("ops", db.getApiUsername());
        assertEquals("30", db.getRefreshInterval());
        assertEquals(120, db.getMarkerStaleTime());
        assertTrue(db.getAutoConnectEnabled());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("kmh", prefs.getString("pref_speed_unit", null));
        assertFalse(prefs.getBoolean("pref_save_device", true));
        // getBroadcastIntents records intents sent through the context, which is where the
        // activity's update broadcasts are expected.
        Intent interval = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.dravitra.plugin.INTERVAL_UPDATED".equals(i.getAction())).findFirst().get();
        assertEquals("30", interval.getStringExtra("refresh_interval"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.dravitra.plugin.CREDENTIALS_UPDATED".equals(i.getAction())));
        // Saving also finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBleOrAdapterScanIsDisabledAndAToastSaysWhy() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BlePreferencesActivity activity = launch();
        assertFalse(activity.findViewById(R.id.ble_scan_button).isEnabled());
        assertEquals("BLE is not supported on this device", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity = launch();
        assertFalse(activity.findViewById(R.id.ble_scan_button).isEnabled());
        assertEquals("Bluetooth is not available on this device", ShadowToast.getTextOfLatestToast());
        // With no adapter, a fresh service's initialize also reports false.
        assertFalse(Robolectric.setupService(BleService.class).initialize());
    }

    /** The radio notifies an APRS packet that it heard. */
    private void report(BluetoothGatt gatt, String packet) throws InterruptedException {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                java.util.UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.setValue(packet.getBytes(StandardCharsets.UTF_8));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        host.runUntil(() -> true, 0);
    }

    @Test
    public void radioPositionBecomesATrackerACotEventAndARowBesideTheTrackers() throws Exception {
        startAndOpenPane();
        // A two-second refresh interval with empty stale hours; the wait below expects three
        // trackers in the table.
        saveSettings(cloud.getUsername(), cloud.getPassword(), "2", "");
        RecyclerView table = host.getPaneView().findViewById(R.id.detection_recycler_view);
        waitFor(() -> table.getAdapter().getItemCount() == 3, 60000);
        BluetoothDevice uvPro = radio("AA:BB:CC:DD:EE:01", "BTECH UV-PRO");
        assertTrue(service.initialize());
        service.connect(uvPro.getAddress());
        BluetoothGatt gatt = shadowOf(uvPro).getBluetoothGatts().get(0);
        // "4903.50N" and "07201.75W" decode to 49.058333 and -72.029167, the values asserted
        // below.
        report(gatt, "N0CALL-7>APRS,WIDE1-1:!4903.50N/07201.75W-On patrol");

        // The radio's position is expected to be stored as a tracker of type BLE, keyed by its
        // callsign.
        TrackerRecord radio = InMemoryTrackerStore.getInstance().getTracker("N0CALL-7");
        assertEquals("BLE", radio.getType());
        assertEquals(49.058333, radio.getLatitude(), 1e-6);
        assertEquals(-72.029167, radio.getLongitude(), 1e-6);
        assertTrue(CotMapComponent.getInternalDispatcher().getDispatched().stream().map(CotEvent::toString)
                .anyMatch(cot -> cot.contains("callsign=\"N0CALL-7\"") && cot.contains("lat=\"49.05833")));
        // its next report moves the same marker
        report(gatt, "N0CALL-7>APRS:!4903.60N/07201.75W-");
        // One distinct UID for all events with this callsign means the second report moved the
        // marker rather than adding one.
        assertEquals(1, CotMapComponent.getInternalDispatcher().getDispatched().stream()
                .filter(cot -> cot.toString().contains("callsign=\"N0CALL-7\"")).map(CotEvent::getUID).distinct().count());
        // the table that the polls refresh shows the radio beside the trackers
        assertEquals(4, table.getAdapter().getItemCount());
        // The pane's table uses the plug-in's own tracker adapter.
        assertSame(plugin.getTrackerAdapter(), table.getAdapter());

        // so does the alternate table, and a poll that reaches it keeps the radios' rows
        host.getPaneView().findViewById(R.id.view_switch_button).performClick();
        // A second callsign adds a second radio row: 3 trackers + 2 radios = 5.
        report(gatt, "N0CALL-9>APRS:!4903.50N/07201.75W-");
        RecyclerView alternate = host.getPaneView().findViewById(R.id.alternate_recycler_view);
        assertEquals(5, alternate.getAdapter().getItemCount());
        // Moving a device on the server forces a poll to change data; the wait ends when that
        // poll's time shows up, and the count must still be 5.
        cloud.moveDevice("860000000000102", 40.7128, -74.0060);
        String moved = cloud.getDevice("860000000000102").getString("lastConnection");
        waitFor(() -> ((AlternateTrackerAdapter) alternate.getAdapter()).getTrackers().stream()
                .anyMatch(t -> moved.equals(t.getRawLastConnectionString())), 30000);
        assertEquals(5, alternate.getAdapter().getItemCount());
    }

    @Test
    public void autoConnectReconnectsTheSavedRadioOnceBound() throws Exception {
        BluetoothDevice uvPro = radio("AA:BB:CC:DD:EE:01", "BTECH UV-PRO");
        service.initialize();
        service.connect(uvPro.getAddress()); // an earlier session kept this radio
        service.disconnect();
        BlePreferencesActivity settings = launch();
        // Turns auto-connect on, since the save test shows that one click turns it on.
        settings.findViewById(R.id.pref_auto_connect_switch).performClick();
        settings.findViewById(R.id.save_preferences_button).performClick();

        BlePreferencesActivity activity = launch();

        // A second GATT handle for the same device shows the relaunched activity reconnected by
        // itself.
        assertEquals(2, shadowOf(uvPro).getBluetoothGatts().size());
        assertTrue(service.isConnected());
        assertEquals("Connected", text(activity, R.id.ble_status_text));
        assertTrue(((Button) activity.findViewById(R.id.ble_disconnect_button)).isEnabled());
    }
}
