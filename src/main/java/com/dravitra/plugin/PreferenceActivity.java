/*
 * Builds a settings screen from the XML resource passed in the intent, shows current values as
 * summaries, and, while the screen is in the foreground, copies each edited value to DBHandler
 * and, for credentials and refresh interval, to InMemoryTrackerStore. The alert flag goes instead
 * to the Preferences of the BrareRex instance. Refresh interval and stale time are clamped to
 * minimums before they are stored. The change listener is registered in onResume and removed in
 * onPause, so edits only propagate while the activity is visible.
 */
package com.dravitra.plugin;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.atakmap.coremap.log.Log;
import com.btechtak.plugin.R;

public class PreferenceActivity extends android.preference.PreferenceActivity implements 
    android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    
    private static final String TAG = "GoTAKPreferences";
    /**
     * Set in onCreate before initPreferenceSummaries runs, because that method reads the
     * auto-connect state through it.
     */
    private DBHandler dbHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get the preference resource ID from the intent extras
        int resourceId = getIntent().getIntExtra("resource", R.xml.preferences);
        // Must run before any findPreference or getPreferenceScreen call, since those look up the
        // screen this inflates.
        addPreferencesFromResource(resourceId);
        
        // Initialize the database handler
        dbHandler = DBHandler.getInstance();
        
        // Initialize the UI with current values
        initPreferenceSummaries();
    }
    
    @Override
    protected void onResume() {
        // The listener is attached here rather than in onCreate, so the setChecked call made
        // during onCreate does not come back as a change event and re-save the same auto-connect
        // value.
        super.onResume();
        // Register listener for preference changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Only sets display text and the auto-connect switch, without writing to DBHandler or the
     * tracker store; empty username or password leaves the XML summary in place.
     */
    private void initPreferenceSummaries() {
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        
        // Update username summary
        EditTextPreference usernamePref = (EditTextPreference) findPreference("pref_api_username");
        if (usernamePref != null) {
            String username = sharedPreferences.getString("pref_api_username", "");
            if (!username.isEmpty()) {
                usernamePref.setSummary("Current: " + username);
            }
        }
        
        // Update password summary (hide actual password)
        EditTextPreference passwordPref = (EditTextPreference) findPreference("pref_api_password");
        if (passwordPref != null) {
            // The stored password is never shown; any non-empty value yields the same fixed
            // summary.
            String password = sharedPreferences.getString("pref_api_password", "");
            if (!password.isEmpty()) {
                passwordPref.setSummary("Password is set");
            }
        }
        
        // Update refresh interval summary
        EditTextPreference refreshPref = (EditTextPreference) findPreference("pref_refresh_interval");
        if (refreshPref != null) {
            // The fallback shown here, 30, matches the fallback used when the value changes.
            String interval = sharedPreferences.getString("pref_refresh_interval", "30");
            refreshPref.setSummary("Current: " + interval + " seconds");
        }
        
        // Update stale time summary
        EditTextPreference staleTimePref = (EditTextPreference) findPreference("pref_marker_timeout_minutes");
        if (staleTimePref != null) {
            // Although the key mentions minutes, the field holds hours; conversion to minutes
            // happens only on change.
            String staleTime = sharedPreferences.getString("pref_marker_timeout_minutes", "24");
            staleTimePref.setSummary("Current: " + staleTime + " hours");
        }
        
        // Update auto-connect toggle (it's a SwitchPreference so it has its own UI for state)
        SwitchPreference autoConnectPref = (SwitchPreference) findPreference("pref_auto_connect");
        if (autoConnectPref != null) {
            // The switch is driven by the database value, not by shared preferences, so the
            // database is the source of truth when the screen opens.
            boolean autoConnect = dbHandler.getAutoConnectEnabled();
            autoConnectPref.setChecked(autoConnect);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any exception from a branch, including a null key at key.equals or a failed cast, is
        // logged and dropped; the edited value stays in shared preferences.
        try {
            if (key.equals("pref_api_username")) {
                EditTextPreference usernamePref = (EditTextPreference) findPreference(key);
                if (usernamePref != null) {
                    String username = sharedPreferences.getString(key, "");
                    // An empty username is neither shown nor saved, so clearing it leaves the
                    // previously stored credentials in DBHandler and the tracker store.
                    if (!username.isEmpty()) {
                        usernamePref.setSummary("Current: " + username);
                        // Save to database
                        String password = sharedPreferences.getString("pref_api_password", "");
                        // Credentials are always saved as a pair, reading the other half from
                        // shared preferences so one edit does not blank the other.
                        dbHandler.saveCredentials(username, password);
                        
                        // Update in-memory store
                        InMemoryTrackerStore trackerStore = InMemoryTrackerStore.getInstance();
                        if (trackerStore != null) {
                            trackerStore.saveCredentials(username, password);
                        }
                    }
                }
            } 
            else if (key.equals("pref_api_password")) {
                EditTextPreference passwordPref = (EditTextPreference) findPreference(key);
                if (passwordPref != null) {
                    String password = sharedPreferences.getString(key, "");
                    if (!password.isEmpty()) {
                        passwordPref.setSummary("Password is set");
                    }
                    // Save to database, a cleared password too
                    String username = sharedPreferences.getString("pref_api_username", "");
                    // Unlike the username branch, this saves even when the password is empty.
                    dbHandler.saveCredentials(username, password);

                    // Update in-memory store
                    InMemoryTrackerStore trackerStore = InMemoryTrackerStore.getInstance();
                    if (trackerStore != null) {
                        trackerStore.saveCredentials(username, password);
                    }
                }
            }
            else if (key.equals("pref_refresh_interval")) {
                EditTextPreference refreshPref = (EditTextPreference) findPreference(key);
                if (refreshPref != null) {
                    String interval = sharedPreferences.getString(key, "30");
                    try {
                        int intervalValue = Integer.parseInt(interval);
                        // Example: entering 2 stores 5. setText writes 5 back to shared
                        // preferences, which fires this listener again with 5, and that second
                        // pass saves it without the warning.
                        if (intervalValue < 5) {
                            interval = "5";
                            refreshPref.setText(interval);
                            Toast.makeText(this, "Minimum refresh interval is 5 seconds", Toast.LENGTH_SHORT).show();
                        }
                        refreshPref.setSummary("Current: " + interval + " seconds");
                        // Save to database
                        dbHandler.saveRefreshInterval(interval);
                        
                        // Update in-memory store
                        InMemoryTrackerStore trackerStore = InMemoryTrackerStore.getInstance();
                        if (trackerStore != null) {
                            trackerStore.saveRefreshInterval(interval);
                        }
                    } catch (NumberFormatException e) {
                        // Non-numeric or empty input saves nothing, and the invalid text remains
                        // in shared preferences.
                        Toast.makeText(this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if (key.equals("pref_marker_timeout_minutes")) {
                EditTextPreference staleTimePref = (EditTextPreference) findPreference(key);
                if (staleTimePref != null) {
                    String staleTimeStr = sharedPreferences.getString(key, "24");
                    try {
                        // Convert hours to minutes for storage
                        int staleTimeHours = Integer.parseInt(staleTimeStr);
                        // Values under 1 (e.g. 0 or -3) become 1, and setText re-enters this
                        // listener with 1 as in the refresh branch.
                        if (staleTimeHours < 1) {
                            staleTimeHours = 1;
                            staleTimeStr = "1";
                            staleTimePref.setText(staleTimeStr);
                            Toast.makeText(this, "Minimum stale time is 1 hour", Toast.LENGTH_SHORT).show();
                        }
                        staleTimePref.setSummary("Current: " + staleTimeStr + " hours");
                        
                        // Convert hours to minutes
                        int staleTimeMinutes = staleTimeHours * 60;
                        // The stale time is only saved to DBHandler; the tracker store is not
                        // updated here.
                        dbHandler.saveMarkerStaleTime(staleTimeMinutes);
                    } catch (NumberFormatException e) {
                        Toast.makeText(this, "Please enter a valid number", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if (key.equals("pref_auto_connect")) {
                SwitchPreference autoConnectPref = (SwitchPreference) findPreference(key);
                if (autoConnectPref != null) {
                    boolean autoConnect = sharedPreferences.getBoolean(key, false);
                    // Only the database is updated; no connection is started or stopped from this
                    // screen.
                    dbHandler.saveAutoConnectEnabled(autoConnect);
                    Log.d(TAG, "Auto-connect preference changed to: " + autoConnect);
                }
            }
            else if (key.equals("pref_alert_on_location_change")) {
                // No preference lookup is needed because the value is only forwarded; if the
                // plugin instance or its preferences are null, the change is logged but not
                // applied.
                boolean alertEnabled = sharedPreferences.getBoolean(key, false);
                Log.d(TAG, "Alert on location change preference changed to: " + alertEnabled);
                
                // Update the plugin preferences
                BrareRex plugin = BrareRex.getInstance();
                if (plugin != null) {
                    Preferences prefs = plugin.getPreferences();
                    if (prefs != null) {
                        prefs.setAlertOnLocationChange(alertEnabled);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error handling preference change", e);
        }
    }
}
