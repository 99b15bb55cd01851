/*
 * Settings screen for finding, connecting to and disconnecting from a BLE device, and for editing
 * API credentials, refresh interval, marker stale time, speed unit, auto-connect and save-device
 * options. onCreate builds the views, binds BleService, registers local broadcast receivers, then
 * fills the form from DBHandler and the default SharedPreferences. Scan results arrive as
 * device-found broadcasts gathered in discoveredDevices. When a ten-second timer ends the scan, a
 * lone device is connected directly, or else the user picks one from a dialog. GATT broadcasts
 * drive the status text and disconnect button. Saving writes both stores, broadcasts the new
 * credentials and interval, and closes the screen.
 */
package com.dravitra.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.btechtak.plugin.R;
import com.dravitra.plugin.ble.BleDeviceScanner;
import com.dravitra.plugin.ble.BlePermissionHelper;
import com.dravitra.plugin.ble.BleService;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for BLE device discovery and connection
 */
public class BlePreferencesActivity extends Activity {
    private static final String TAG = "BlePreferencesActivity";
    
    // UI Components
    private Button scanButton;
    /**
     * Enabled while a connection is reported, either by the GATT receiver or by the status check
     * in onResume, and disabled otherwise.
     */
    private Button disconnectButton;
    private TextView statusText;
    /**
     * Mirrors pref_save_device, which reads as true when never saved; together with auto-connect
     * it decides whether the service reconnects on bind.
     */
    private Switch saveDeviceSwitch;
    
    // Preference UI components
    private EditText apiUsernameEdit;
    private EditText apiPasswordEdit;
    /**
     * The refresh interval stays text throughout: it is read from DBHandler as text, saved back as
     * a string and sent as a string extra.
     */
    private EditText refreshIntervalEdit;
    /**
     * Shown in whole hours, while DBHandler stores minutes; loadPreferences and savePreferences do
     * the conversion.
     */
    private EditText staleTimeHoursEdit;
    private RadioGroup speedUnitGroup;
    private RadioButton speedMphRadio;
    private RadioButton speedKmhRadio;
    /**
     * Auto-connect is loaded from DBHandler but saved to both DBHandler and SharedPreferences, and
     * the service connection reads the SharedPreferences copy.
     */
    private Switch autoConnectSwitch;
    private Button saveButton;
    private Button cancelButton;
    
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so each use outside the
     * connection callbacks checks it first.
     */
    private BleService bleService;
    private SharedPreferences preferences;
    private DBHandler dbHandler;
    /**
     * Tells onDestroy whether unbindService is needed; stays false when initializeBLE returns
     * before binding.
     */
    private boolean bound = false;
    
    // Device discovery
    private BleDeviceScanner deviceScanner;
    /**
     * Stays null when BLE is unsupported or no adapter exists, and in those cases the scan button
     * is disabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Devices seen during the current scan, in arrival order and without repeats; cleared at each
     * scan start and indexed by position in the selection dialog.
     */
    private List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    
    // Service connection
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to BleService's LocalBinder, which hands back the service object
            // for direct calls.
            bleService = ((BleService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            bound = true;
            
            // Reconnect to the saved device when auto-connect and device saving are enabled
            if (preferences.getBoolean("pref_auto_connect", false) && 
                preferences.getBoolean("pref_save_device", true)) {
                
                // Get the saved device address
                String deviceAddress = bleService.getSavedDeviceAddress();
                // Reconnects only when pref_auto_connect (default false) and pref_save_device
                // (default true) are both set and the service returns a non-empty saved address; a
                // null or empty address skips the connect.
                if (deviceAddress != null && !deviceAddress.isEmpty()) {
                    // Connect to saved device
                    bleService.connect(deviceAddress);
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process is lost, not on unbindService;
            // clearing the reference turns later connect and disconnect requests into no-ops.
            bleService = null;
            bound = false;
        }
    };
    
    // Broadcast Receivers
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action string; the services-discovered action also matches the
            // filter but no branch handles it, so it has no effect here.
            final String action = intent.getAction();
            if ("com.brarerex.plugin.ble.ACTION_GATT_CONNECTED".equals(action)) {
                // Posts the widget change to the UI thread before touching any view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText("Connected");
                        disconnectButton.setEnabled(true);
                    }
                });
            } else if ("com.brarerex.plugin.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText("Disconnected");
                        disconnectButton.setEnabled(false);
                    }
                });
            } else if ("com.brarerex.plugin.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                // Incoming data is only logged as spaced hex, and a missing extra is skipped.
                byte[] data = intent.getByteArrayExtra("com.brarerex.plugin.ble.EXTRA_DATA");
                if (data != null) {
                    Log.d(TAG, "Received data: " + bytesToHex(data));
                }
            }
        }
    };
    
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device travels as a Parcelable extra, and a null extra is ignored.
            BluetoothDevice device = intent.getParcelableExtra("com.brarerex.plugin.ble.EXTRA_DEVICE");
            // List.contains uses BluetoothDevice.equals, so repeated reports of the same device
            // keep a single entry.
            if (device != null && !discoveredDevices.contains(device)) {
                discoveredDevices.add(device);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views must exist before initializeUI looks them up, and initializeUI must
        // run before initializeBLE, which may disable the scan button.
        setContentView(R.layout.custom_preferences_layout);
        
        // Initialize UI components
        initializeUI();
        
        // Initialize BLE components
        initializeBLE();
        
        // Register broadcast receivers
        setupBroadcastReceivers();
        
        // Load saved preferences
        loadPreferences();
    }
    
    private void initializeUI() {
        // Initialize BLE control components
        scanButton = findViewById(R.id.ble_scan_button);
        disconnectButton = findViewById(R.id.ble_disconnect_button);
        statusText = findViewById(R.id.ble_status_text);
        saveDeviceSwitch = findViewById(R.id.pref_save_device_switch);
        
        // Initialize preference components
        apiUsernameEdit = findViewById(R.id.pref_api_username_edit);
        apiPasswordEdit = findViewById(R.id.pref_api_password_edit);
        refreshIntervalEdit = findViewById(R.id.pref_refresh_interval_edit);
        staleTimeHoursEdit = findViewById(R.id.pref_stale_time_hours_edit);
        speedUnitGroup = findViewById(R.id.pref_speed_unit_group);
        speedMphRadio = findViewById(R.id.pref_speed_unit_mph);
        speedKmhRadio = findViewById(R.id.pref_speed_unit_kmh);
        autoConnectSwitch = findViewById(R.id.pref_auto_connect_switch);
        saveButton = findViewById(R.id.save_preferences_button);
        cancelButton = findViewById(R.id.cancel_preferences_button);
        
        // Set scan button click listener
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBleScan();
            }
        });
        
        // Set disconnect button click listener
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectBleDevice();
            }
        });
        
        // Set save button click listener
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving always closes the screen; invalid numbers are replaced by defaults inside
                // savePreferences, so nothing blocks the exit.
                savePreferences();
                finish();
            }
        });
        
        // Set cancel button click listener
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without writing anything, so edits made in the form are discarded.
                finish();
            }
        });
    }
    
    private void initializeBLE() {
        // Check BLE support
        if (!BlePermissionHelper.deviceSupportsBle(this)) {
            // Returning here happens before the scanner and service exist, so bleService stays
            // null and connect or disconnect requests do nothing.
            Toast.makeText(this, "BLE is not supported on this device", Toast.LENGTH_SHORT).show();
            scanButton.setEnabled(false);
            return;
        }
        
        // Initialize Bluetooth adapter
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        
        // Covers both a missing BluetoothManager and a manager with no adapter.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available on this device", Toast.LENGTH_SHORT).show();
            scanButton.setEnabled(false);
            return;
        }
        
        // Initialize scanner
        deviceScanner = new BleDeviceScanner(this);
        
        // Bind to BLE service
        Intent serviceIntent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later, on the main
        // thread, through serviceConnection.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Both receivers use LocalBroadcastManager, so they only get broadcasts sent inside this app's
     * process.
     */
    private void setupBroadcastReceivers() {
        // Register GATT update receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                gattUpdateReceiver, makeGattUpdateIntentFilter());
        
        // Register device found receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                deviceFoundReceiver, new IntentFilter("com.brarerex.plugin.ble.ACTION_DEVICE_FOUND"));
    }
    
    /**
     * Load preferences from SharedPreferences and DBHandler
     */
    private void loadPreferences() {
        // The default SharedPreferences and the DBHandler singleton are kept in fields for
        // savePreferences and the service connection.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dbHandler = DBHandler.getInstance();
        
        // Load API credentials
        apiUsernameEdit.setText(dbHandler.getApiUsername());
        apiPasswordEdit.setText(dbHandler.getApiPassword());
        
        // Load refresh interval
        refreshIntervalEdit.setText(dbHandler.getRefreshInterval());
        
        // Load stale time in hours (convert from minutes)
        int staleTimeMinutes = dbHandler.getMarkerStaleTime();
        // Integer division truncates: 90 stored minutes show as 1 hour, and anything under 60
        // shows as 0.
        int staleTimeHours = staleTimeMinutes / 60;
        staleTimeHoursEdit.setText(String.valueOf(staleTimeHours));
        
        // Load speed unit
        String speedUnit = preferences.getString("pref_speed_unit", "mph");
        // Any stored value other than kmh, including the mph default, selects mph.
        if ("kmh".equals(speedUnit)) {
            speedKmhRadio.setChecked(true);
        } else {
            speedMphRadio.setChecked(true);
        }
        
        // Load auto connect
        boolean autoConnect = dbHandler.getAutoConnectEnabled();
        autoConnectSwitch.setChecked(autoConnect);
        
        // Load save device
        boolean saveDevice = preferences.getBoolean("pref_save_device", true);
        saveDeviceSwitch.setChecked(saveDevice);
    }
    
    /**
     * Save preferences to SharedPreferences and DBHandler
     */
    private void savePreferences() {
        // Get values from UI
        String username = apiUsernameEdit.getText().toString();
        String password = apiPasswordEdit.getText().toString();
        String refreshInterval = refreshIntervalEdit.getText().toString();
        String staleTimeHours = staleTimeHoursEdit.getText().toString();
        boolean autoConnect = autoConnectSwitch.isChecked();
        boolean saveDevice = saveDeviceSwitch.isChecked();
        
        // Fall back to defaults for empty inputs
        if (refreshInterval.isEmpty()) {
            // An empty field saves the default of 30; other text is stored as typed, with no
            // numeric check.
            refreshInterval = "30"; // Default value
        }
        
        if (staleTimeHours.isEmpty()) {
            staleTimeHours = "24"; // Default value
        }
        
        // Convert hours to minutes for storage
        int staleTimeMinutes = 24 * 60; // Default: 24 hours in minutes
        try {
            // Parses the hours and scales them to minutes: 24 gives 1440 and 2 gives 120, while
            // non-numeric text such as 1.5 keeps the 1440 default.
            staleTimeMinutes = Integer.parseInt(staleTimeHours) * 60;
        } catch (NumberFormatException e) {
            // Ignore, use default
        }
        
        // Get speed unit
        String speedUnit = speedKmhRadio.isChecked() ? "kmh" : "mph";
        
        // Save to DBHandler
        dbHandler.saveCredentials(username, password);
        // DBHandler gets the credentials, interval, stale minutes and auto-connect flag; the speed
        // unit and save-device flag go only to SharedPreferences.
        dbHandler.saveRefreshInterval(refreshInterval);
        dbHandler.saveMarkerStaleTime(staleTimeMinutes);
        dbHandler.saveAutoConnectEnabled(autoConnect);
        
        // Save to SharedPreferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("pref_speed_unit", speedUnit);
        editor.putBoolean("pref_save_device", saveDevice);
        editor.putBoolean("pref_auto_connect", autoConnect);
        // apply commits the edits in memory at once and writes them to disk in the background, so
        // finish is not held up.
        editor.apply();
        
        // Notify other components about updated credentials and interval
        sendCredentialsUpdateBroadcast();
        // The interval sent is the value after the default is applied, for example 30 when the
        // field was left empty.
        sendIntervalUpdateBroadcast(refreshInterval);
        
        // Show save confirmation
        Toast.makeText(this, "Preferences saved", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Start scanning for BLE devices
     */
    private void startBleScan() {
        // Check for permissions
        if (!BlePermissionHelper.hasRequiredPermissions(this)) {
            // Missing permissions trigger a request and end this attempt, and the user must press
            // Scan again after granting them.
            BlePermissionHelper.requestRequiredPermissions(this);
            return;
        }
        
        // Check if Bluetooth is enabled
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // With Bluetooth off, the system enable prompt opens and no scan starts.
            Toast.makeText(this, "Please enable Bluetooth to scan for devices", Toast.LENGTH_SHORT).show();
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
            return;
        }
        
        // Clear previous results
        discoveredDevices.clear();
        
        // Start scanning
        deviceScanner.startScan();
        
        // Update UI
        scanButton.setText("Scanning...");
        // Disabling the button stops a second scan and timer from starting while one is running.
        scanButton.setEnabled(false);
        statusText.setText("Scanning for BTECH devices...");
        
        // Stop scanning after 10 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The Handler posts to the main thread after 10000 ms, and the timeout only acts
                // if the scan is still running; if connectToDevice already stopped it, nothing
                // happens.
                if (deviceScanner.isScanning()) {
                    deviceScanner.stopScan();
                    scanButton.setText("Scan for BLE Radio");
                    scanButton.setEnabled(true);
                    
                    // With no devices, this message is set and showDeviceSelectionDialog returns
                    // at once; otherwise the status keeps its scanning text until a device is
                    // chosen.
                    if (discoveredDevices.isEmpty()) {
                        statusText.setText("No devices found. Try again.");
                    }
                    // Show device selection dialog
                    showDeviceSelectionDialog();
                }
            }
        }, 10000);
    }
    
    /**
     * Disconnect from currently connected BLE device
     */
    private void disconnectBleDevice() {
        // Does nothing when the service was never bound or has been lost.
        if (bleService != null) {
            bleService.disconnect();
        }
    }
    
    /**
     * Show dialog to select from discovered devices
     */
    private void showDeviceSelectionDialog() {
        if (discoveredDevices.isEmpty()) {
            return;
        }
        
        // If only one device was discovered by the end of the scan, connect automatically
        if (discoveredDevices.size() == 1) {
            // A single result is connected without asking the user.
            connectToDevice(discoveredDevices.get(0));
            return;
        }
        
        // Convert device list to array for dialog
        String[] deviceItems = new String[discoveredDevices.size()];
        for (int i = 0; i < discoveredDevices.size(); i++) {
            BluetoothDevice device = discoveredDevices.get(i);
            // Each label reads name (address), and its position matches the device's index in
            // discoveredDevices.
            deviceItems[i] = device.getName() + " (" + device.getAddress() + ")";
        }
        
        // Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select BTECH Device");
        builder.setItems(deviceItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looks the device up by the tapped position, which depends on the list still
                // matching the labels shown.
                connectToDevice(discoveredDevices.get(which));
            }
        });
        // Cancel just closes the dialog, and nothing is connected.
        builder.setNegativeButton("Cancel", null);
        
        // Show dialog
        builder.create().show();
    }
    
    /**
     * Connect to selected BLE device
     */
    private void connectToDevice(BluetoothDevice device) {
        // Returns without any change when the service is not bound or no device is given.
        if (bleService == null || device == null) {
            return;
        }
        
        // Stop scanning
        deviceScanner.stopScan();
        // Stopping the scan here makes the pending timeout find isScanning false, so the dialog is
        // not shown again.
        scanButton.setText("Scan for BLE Radio");
        scanButton.setEnabled(true);
        
        // Update UI
        statusText.setText("Connecting to " + device.getName() + "...");
        
        // Connect to device
        bleService.connect(device.getAddress());
    }
    
    /**
     * Send broadcast when credentials are updated
     */
    private void sendCredentialsUpdateBroadcast() {
        // Any failure from AtakBroadcast is logged and swallowed, so savePreferences still
        // finishes and shows its toast.
        try {
            Intent updateIntent = new Intent("com.dravitra.plugin.CREDENTIALS_UPDATED");
            com.atakmap.android.ipc.AtakBroadcast.getInstance().sendBroadcast(updateIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error sending credentials update broadcast", e);
        }
    }
    
    /**
     * Send broadcast when refresh interval is updated
     */
    private void sendIntervalUpdateBroadcast(String interval) {
        try {
            Intent updateIntent = new Intent("com.dravitra.plugin.INTERVAL_UPDATED");
            // The new interval goes into the refresh_interval extra as a string.
            updateIntent.putExtra("refresh_interval", interval);
            com.atakmap.android.ipc.AtakBroadcast.getInstance().sendBroadcast(updateIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error sending interval update broadcast", e);
        }
    }
    
    /**
     * Static, so onCreate and onResume build the same filter for the GATT receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brarerex.plugin.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.brarerex.plugin.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.brarerex.plugin.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.brarerex.plugin.ble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Re-register broadcast receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(
                gattUpdateReceiver, makeGattUpdateIntentFilter());
        LocalBroadcastManager.getInstance(this).registerReceiver(
                deviceFoundReceiver, new IntentFilter("com.brarerex.plugin.ble.ACTION_DEVICE_FOUND"));
        
        // Update UI based on connection status
        if (bleService != null) {
            if (bleService.isConnected()) {
                statusText.setText("Connected");
                disconnectButton.setEnabled(true);
            } else {
                statusText.setText("Not Connected");
                disconnectButton.setEnabled(false);
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister broadcast receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceFoundReceiver);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop scanning
        if (deviceScanner != null) {
            // deviceScanner is null when initializeBLE returned early.
            deviceScanner.stopScan();
        }
        
        // Unbind service
        if (bound) {
            // Unbinds only after a successful connection, and clears the flag so it is not done
            // twice.
            unbindService(serviceConnection);
            bound = false;
        }
    }
    
    /**
     * Convert byte array to hex string for logging
     */
    private String bytesToHex(byte[] bytes) {
        // Formats each byte as two uppercase hex digits and a space, so {0x0A, (byte) 0xFF} gives
        // 0A FF with a trailing space, and an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
