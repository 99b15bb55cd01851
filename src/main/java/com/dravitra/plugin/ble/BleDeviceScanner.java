/*
 * Runs an unfiltered BLE scan and, for each result whose advertised name contains "BTECH" in any
 * letter case, sends one local broadcast carrying the BluetoothDevice. Addresses already reported
 * are kept in a set that startScan clears, so each radio is broadcast at most once per scan.
 * stopScan calls the scanner only while the scanning flag is set, and a failed scan clears that
 * flag, so isScanning reports false after either.
 */
package com.dravitra.plugin.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Scans for BTECH radios and reports each one once as ACTION_DEVICE_FOUND
 */
@SuppressLint("MissingPermission")
public class BleDeviceScanner {
    private static final String TAG = "BleDeviceScanner";
    public static final String ACTION_DEVICE_FOUND = "com.brarerex.plugin.ble.ACTION_DEVICE_FOUND";
    public static final String EXTRA_DEVICE = "com.brarerex.plugin.ble.EXTRA_DEVICE";

    private final Context context;
    /**
     * Set.add returns false for an address already present, which is what suppresses repeat
     * broadcasts.
     */
    private final Set<String> reportedAddresses = new HashSet<>();
    private BluetoothLeScanner scanner;
    private boolean scanning = false;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Devices that advertise no name are skipped, and the name test runs before add, so a
            // nameless or non-matching device never enters the set.
            if (name != null && name.toUpperCase(Locale.US).contains("BTECH")
                    && reportedAddresses.add(device.getAddress())) {
                Log.d(TAG, "Found BTECH device " + name + " (" + device.getAddress() + ")");
                Intent intent = new Intent(ACTION_DEVICE_FOUND);
                intent.putExtra(EXTRA_DEVICE, device);
                // LocalBroadcastManager delivers only to receivers registered in this process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed: " + errorCode);
            // Cleared so that a later stopScan does not call stopScan on the scanner for a scan
            // that never ran.
            scanning = false;
        }
    };

    public BleDeviceScanner(Context context) {
        this.context = context;
    }

    public void startScan() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // getBluetoothLeScanner returns null while Bluetooth is off, so that case ends here too.
        scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Log.e(TAG, "No BLE scanner available");
            return;
        }
        // Cleared so that a new scan reports radios again that an earlier scan already found.
        reportedAddresses.clear();
        scanner.startScan(scanCallback);
        scanning = true;
    }

    public void stopScan() {
        if (scanning && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
    }

    public boolean isScanning() {
        return scanning;
    }
}
