/*
 * Keeps one GATT connection to a radio, turns on notifications for every characteristic that
 * offers them, and relays each notified value twice: raw as a local broadcast, and, when it parses
 * as an uncompressed APRS position report, as an app-wide location broadcast with latitude,
 * longitude and the source callsign. Clients bind through LocalBinder and must call initialize
 * before connect, which refuses while no adapter is set. The connected flag and the saved device
 * address are written only from the GATT callback. Descriptor writes wait in a queue and go out
 * one at a time, each started from the previous write's callback.
 */
package com.dravitra.plugin.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Keeps the GATT connection to the BTECH radio, passes its data on and turns its APRS
 * position reports into LOCATION_UPDATE broadcasts for the plug-in
 */
@SuppressLint("MissingPermission")
public class BleService extends Service {
    private static final String TAG = "BleService";
    /**
     * These four actions and EXTRA_DATA go out through LocalBroadcastManager, so only receivers
     * registered with that manager in this process get them.
     */
    public static final String ACTION_GATT_CONNECTED = "com.brarerex.plugin.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.brarerex.plugin.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.brarerex.plugin.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.brarerex.plugin.ble.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.brarerex.plugin.ble.EXTRA_DATA";
    /**
     * Unlike the actions above, this one is sent with the context's sendBroadcast, so receivers
     * registered on the context get it, not LocalBroadcastManager receivers.
     */
    public static final String ACTION_LOCATION_UPDATE = "com.brarerex.plugin.LOCATION_UPDATE";
    /**
     * Key in the default shared preferences, written by the connect callback and read by
     * getSavedDeviceAddress.
     */
    private static final String KEY_SAVED_DEVICE_ADDRESS = "pref_saved_device_address";
    /**
     * Client configuration descriptor whose value is set to the enable-notification value in
     * enableNotifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The same binder instance is handed out to every bind.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current connection handle: connect closes and replaces it, and onDestroy closes it.
     */
    private BluetoothGatt bluetoothGatt;
    // The stack takes one GATT write at a time: the next is written when the last one is answered
    private final Queue<BluetoothGattDescriptor> descriptorWrites = new ArrayDeque<>();
    /**
     * Set only from the GATT callback, so isConnected stays false after connect returns until the
     * stack reports the link up.
     */
    private boolean connected = false;

    /**
     * Gives clients in this process the service object itself, so they can call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Shared by every connection this service opens, so all of them feed the same queue and the
     * same flag.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Order on connect: record the state, save the address, announce it, then start
            // discovery; notifications are set up only once discovery reports back.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BleService.this);
                // The preference defaults to true, so the address is saved unless the user has
                // turned saving off.
                if (prefs.getBoolean("pref_save_device", true)) {
                    prefs.edit().putString(KEY_SAVED_DEVICE_ADDRESS, gatt.getDevice().getAddress()).apply();
                }
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // The handle is closed on every disconnect, so reconnecting has to go through
                // connect, which opens a new one.
                gatt.close();
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure no notification is enabled and SERVICES_DISCOVERED is never broadcast.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Service discovery failed: " + status);
                return;
            }
            // Every descriptor is queued before any is written, because the stack accepts only one
            // outstanding write.
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        enableNotifications(gatt, characteristic);
                    }
                }
            }
            // Starts the chain; each later write is started from onDescriptorWrite.
            writeNextDescriptor(gatt);
            // Sent once the first write is issued, before the writes have completed.
            broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The status is not checked, so a failed write still moves the queue on.
            writeNextDescriptor(gatt);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The older two-argument callback, which reads the value from the characteristic
            // object.
            handleData(characteristic.getValue());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        super.onDestroy();
    }

    /**
     * Returns false when the system has no Bluetooth manager or no adapter, which leaves connect
     * refusing every address.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "Bluetooth not initialized or no address");
            return false;
        }
        // Only one handle is kept: the previous one is closed before a new connection is opened.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // autoConnect false asks for a direct connection. A true result only means a handle was
        // created; the link itself is reported later through gattCallback.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /**
     * Only requests the disconnect; the flag change, the close and the broadcast happen when the
     * callback reports it.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Null when no address has been saved yet.
     */
    public String getSavedDeviceAddress() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SAVED_DEVICE_ADDRESS, null);
    }

    @SuppressWarnings("deprecation")
    private void enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications are switched on locally even when the characteristic has no client
        // configuration descriptor; only then is there no descriptor write.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            descriptorWrites.add(descriptor);
        }
    }

    @SuppressWarnings("deprecation")
    private void writeNextDescriptor(BluetoothGatt gatt) {
        // poll returns null once the queue is empty, which ends the chain.
        BluetoothGattDescriptor next = descriptorWrites.poll();
        // A write that the stack refuses gets no answer, so go on to the one after it
        if (next != null && !gatt.writeDescriptor(next)) {
            // Each refused write recurses once, so the depth is at most the number of queued
            // descriptors.
            writeNextDescriptor(gatt);
        }
    }

    private void handleData(byte[] data) {
        if (data == null) {
            return;
        }
        // Every non-null value is broadcast raw first, whether or not it turns out to be APRS.
        broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, data));

        // Expects SOURCE>DEST,PATH:info; trim drops trailing line endings. For "SRC>DST:!..."
        // sourceEnd is 3 and infoStart is 7.
        String packet = new String(data, StandardCharsets.UTF_8).trim();
        int sourceEnd = packet.indexOf('>');
        int infoStart = packet.indexOf(':');
        // Rejects an empty source ('>' at 0), no '>', no ':', or a first ':' that comes before
        // '>'.
        if (sourceEnd <= 0 || infoStart < sourceEnd) {
            return;
        }
        double[] position = decodePosition(packet.substring(infoStart + 1));
        if (position != null) {
            Intent intent = new Intent(ACTION_LOCATION_UPDATE);
            intent.putExtra("latitude", position[0]);
            intent.putExtra("longitude", position[1]);
            // The callsign is everything before the first '>'.
            intent.putExtra("callsign", packet.substring(0, sourceEnd));
            sendBroadcast(intent);
        }
    }

    /**
     * Uncompressed APRS position report: '!' or '=', or '/' or '@' with a 7-character time,
     * then DDMM.mmN, the symbol table and DDDMM.mmE. Null when the info is no such report.
     */
    static double[] decodePosition(String info) {
        // An empty info field yields null before charAt could throw.
        if (info.isEmpty()) {
            return null;
        }
        char type = info.charAt(0);
        // '!' and '=' put the position right after the type character; '/' and '@' skip the type
        // character and a 7-character timestamp, so it starts at 8.
        int start = (type == '!' || type == '=') ? 1 : (type == '/' || type == '@') ? 8 : -1;
        // The position needs 18 characters: 8 for latitude, 1 for the symbol table, 9 for
        // longitude. "!4903.50N/07201.75W" has 19, just enough with start 1.
        if (start < 0 || info.length() < start + 18) {
            return null;
        }
        try {
            double latitude = toDegrees(info.substring(start, start + 8), 2, 'N', 'S');
            // start + 9 skips the symbol-table character between the two fields.
            double longitude = toDegrees(info.substring(start + 9, start + 18), 3, 'E', 'W');
            return new double[]{latitude, longitude};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The last character is the hemisphere, the first degreeDigits characters are whole degrees,
     * and the rest are minutes divided by 60. "4903.50N" gives 49 + 3.50/60 = 49.058333;
     * "07201.75W" gives -(72 + 1.75/60) = -72.029167.
     */
    private static double toDegrees(String field, int degreeDigits, char positive, char negative) {
        char hemisphere = field.charAt(field.length() - 1);
        if (hemisphere != positive && hemisphere != negative) {
            throw new IllegalArgumentException("Bad hemisphere: " + field);
        }
        double degrees = Integer.parseInt(field.substring(0, degreeDigits))
                + Double.parseDouble(field.substring(degreeDigits, field.length() - 1)) / 60.0;
        return hemisphere == negative ? -degrees : degrees;
    }

    /**
     * Sends within this process through LocalBroadcastManager.
     */
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
