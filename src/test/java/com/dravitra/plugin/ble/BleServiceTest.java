/*
 * Robolectric tests for BleService. Two tests check the static decodePosition parser on position
 * reports and on packets that carry no position. The third test connects the service to a shadowed
 * device. A connection interceptor adds a service with three characteristics and holds back every
 * descriptor-write answer, so the test releases them by hand. The test then checks that writes go
 * out one at a time, that received data is broadcast locally without a location broadcast, and
 * that the GATT client closes on destroy.
 */
package com.dravitra.plugin.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {
    /**
     * The Bluetooth Client Characteristic Configuration Descriptor UUID. Each characteristic built
     * by characteristic() carries one, and the test reads the notification value back from it.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Test
    public void decodesHemispheresMinutesAndTimestampedReports() {
        // Degrees and minutes become decimal degrees: "4903.50N" is 49 + 3.50/60 = 49.058333.
        // "07201.75W" is 72 + 1.75/60 = 72.029167, and W makes it negative.
        assertArrayEquals(new double[]{49.058333, -72.029167}, BleService.decodePosition("!4903.50N/07201.75W-"), 1e-6);
        // With S and E: -(33 + 45.12/60) = -33.752 and 151 + 12.34/60 = 151.205667. Text after the
        // symbol character is ignored.
        assertArrayEquals(new double[]{-33.752, 151.205667}, BleService.decodePosition("=3345.12S/15112.34E>mobile"), 1e-6);
        // The '/' and '@' reports carry a seven-character timestamp ("092345z", "092345h") before
        // the coordinates, which must be skipped.
        assertArrayEquals(new double[]{49.058333, 72.029167}, BleService.decodePosition("/092345z4903.50N/07201.75E>"), 1e-6);
        assertArrayEquals(new double[]{-49.058333, -72.029167}, BleService.decodePosition("@092345h4903.50S/07201.75W-"), 1e-6);
    }

    @Test
    public void otherPacketsAreNoPosition() {
        // A status (">") packet and a message (":") packet hold no coordinates.
        assertNull(BleService.decodePosition(">Net control on 146.520"));
        assertNull(BleService.decodePosition(":N0CALL   :hello{1"));
        // The malformed cases each give null: a hemisphere letter other than N/S, a letter O among
        // the digits, a report cut off before the longitude, and an empty string.
        assertNull(BleService.decodePosition("!4903.50X/07201.75W-"));
        assertNull(BleService.decodePosition("!49O3.50N/07201.75W-"));
        assertNull(BleService.decodePosition("!4903.50N"));
        assertNull(BleService.decodePosition(""));
    }

    @Test
    public void discoveryTurnsOnNotificationsOneWriteAtATimeAndStatusDataIsPassedOnWithoutALocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        BluetoothGattService radioService = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = characteristic(radioService, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic battery = characteristic(radioService, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic write = characteristic(radioService, BluetoothGattCharacteristic.PROPERTY_WRITE);
        // A one-element array, because a lambda can only capture effectively final locals. This
        // lets the interceptor hand the service's own callback out to the test.
        BluetoothGattCallback[] serviceCallback = new BluetoothGattCallback[1];
        // Descriptor writes the wrapper swallowed, in order. Each one stays pending until the test
        // passes it to the service's real callback.
        List<BluetoothGattDescriptor> unanswered = new ArrayList<>();
        // Runs when the service connects. It registers the service for discovery, saves the
        // service's callback, and installs a wrapper that forwards connection and discovery events
        // but not descriptor-write answers.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(radioService);
            serviceCallback[0] = shadowOf(gatt).getGattCallback();
            // the stack answers a descriptor write later, and takes no other write before that
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    serviceCallback[0].onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    serviceCallback[0].onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    unanswered.add(descriptor);
                }
            });
            // Connecting after the wrapper is installed routes the resulting callbacks through it.
            gatt.connect();
        });
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(BleService.ACTION_DATA_AVAILABLE));

        BleService service = Robolectric.setupService(BleService.class);
        service.initialize();
        service.connect(device.getAddress());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Exactly one pending write shows that the service sends a single descriptor write and
        // waits for its answer.
        assertEquals(1, unanswered.size());
        // Answering through the service's own callback releases the next write. Two notify
        // characteristics make two writes in total.
        serviceCallback[0].onDescriptorWrite(gatt, unanswered.get(0), BluetoothGatt.GATT_SUCCESS);
        assertEquals(2, unanswered.size());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCCD).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, battery.getDescriptor(CCCD).getValue());
        // All three characteristics have a CCCD, so this null shows the service picks
        // characteristics by the notify property, not by whether a descriptor exists.
        assertNull(write.getDescriptor(CCCD).getValue());

        // A status packet: the text after "APRS:" starts with ">", which decodePosition rejects.
        byte[] status = "N0CALL>APRS:>Net control on 146.520".getBytes(StandardCharsets.UTF_8);
        notify.setValue(status);
        serviceCallback[0].onCharacteristicChanged(gatt, notify);
        // LocalBroadcastManager delivers through a main-looper handler, so nothing reaches the
        // receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertArrayEquals(status, received.get(0).getByteArrayExtra(BleService.EXTRA_DATA));
        // This checks the app's ordinary broadcasts, not the local manager, so it shows only that
        // no global ACTION_LOCATION_UPDATE was sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> BleService.ACTION_LOCATION_UPDATE.equals(i.getAction())));
        // a service that goes away lets go of the radio's GATT client
        service.onDestroy();
        assertTrue(shadowOf(gatt).isClosed());
    }

    /**
     * Builds a characteristic with a random UUID, the given properties and no permissions. It adds
     * a writable CCCD and attaches the characteristic to the service.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }
}
