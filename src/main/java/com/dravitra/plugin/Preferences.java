/*
 * Wraps the default SharedPreferences with typed getters and setters for the API login, refresh
 * interval, speed unit, location-change alert, marker timeout and last update time. Each setter
 * writes through apply(), so the value is visible in memory at once and reaches disk in the
 * background. Each getter reads the store live, so callers such as TrackerAdapter see a change on
 * their next read without being notified.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The plug-in's settings, in the default SharedPreferences that the preference screens also use
 */
public class Preferences {
    private static final String KEY_API_USERNAME = "pref_api_username";
    private static final String KEY_API_PASSWORD = "pref_api_password";
    private static final String KEY_REFRESH_INTERVAL = "pref_refresh_interval"; // seconds
    private static final String KEY_SPEED_UNIT = "pref_speed_unit"; // "mph" or "kmh"
    private static final String KEY_ALERT_ON_LOCATION_CHANGE = "pref_alert_on_location_change";
    // pref_marker_timeout_minutes of preferences.xml holds hours, so the minutes have their own key
    private static final String KEY_MARKER_TIMEOUT_MINUTES = "marker_timeout_minutes";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    private final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setApiUsername(String username) {
        prefs.edit().putString(KEY_API_USERNAME, username).apply();
    }

    public void setApiPassword(String password) {
        prefs.edit().putString(KEY_API_PASSWORD, password).apply();
    }

    /**
     * Kept as a String with default "30", so callers must parse it; whatever string was stored
     * comes back unchecked.
     */
    public String getRefreshInterval() {
        return prefs.getString(KEY_REFRESH_INTERVAL, "30");
    }

    public void setRefreshInterval(String seconds) {
        prefs.edit().putString(KEY_REFRESH_INTERVAL, seconds).apply();
    }

    public boolean isSpeedUnitMph() {
        // Anything but exactly "kmh" counts as mph, including an unset key or a stray value;
        // because equals is case-sensitive, "KMH" also reads as mph.
        return !"kmh".equals(prefs.getString(KEY_SPEED_UNIT, "mph"));
    }

    public void setSpeedUnitMph(boolean mph) {
        // Writes only the two values that isSpeedUnitMph distinguishes.
        prefs.edit().putString(KEY_SPEED_UNIT, mph ? "mph" : "kmh").apply();
    }

    public boolean isAlertOnLocationChange() {
        return prefs.getBoolean(KEY_ALERT_ON_LOCATION_CHANGE, false);
    }

    public void setAlertOnLocationChange(boolean enabled) {
        prefs.edit().putBoolean(KEY_ALERT_ON_LOCATION_CHANGE, enabled).apply();
    }

    public int getMarkerTimeoutMinutes() {
        // Gives 0 until a value is stored; getInt throws ClassCastException if a non-int was ever
        // stored under this key.
        return prefs.getInt(KEY_MARKER_TIMEOUT_MINUTES, 0);
    }

    public void setMarkerTimeoutMinutes(int minutes) {
        prefs.edit().putInt(KEY_MARKER_TIMEOUT_MINUTES, minutes).apply();
    }

    public void setLastUpdateTime(String time) {
        prefs.edit().putString(KEY_LAST_UPDATE_TIME, time).apply();
    }
}
