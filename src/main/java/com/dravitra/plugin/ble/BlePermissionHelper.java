/*
 * Static checks for BLE hardware and for the runtime permissions a scan needs, with the permission
 * set chosen by Android version. hasRequiredPermissions passes only if every permission in that
 * set is granted, and requestRequiredPermissions asks for the same set with request code 1001,
 * which comes back in the Activity's onRequestPermissionsResult.
 */
package com.dravitra.plugin.ble;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * BLE support and the runtime permissions that scanning and connecting need
 */
public class BlePermissionHelper {
    private static final int REQUEST_CODE = 1001;

    public static boolean deviceSupportsBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean hasRequiredPermissions(Activity activity) {
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestRequiredPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, requiredPermissions(), REQUEST_CODE);
    }

    // Android 12 and later have their own Bluetooth permissions; before, scanning needs the location
    private static String[] requiredPermissions() {
        // From API 31 (S) on, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are both required; on API 30,
        // for example, only ACCESS_FINE_LOCATION is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
