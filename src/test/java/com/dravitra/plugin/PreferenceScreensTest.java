/*
 * Checks the plugin's preference screen, both in PreferenceActivity and in the host's tool
 * preferences. Values are put into default shared preferences and DBHandler before launch, then
 * read back from the preference summaries. Edits made through the preference objects are checked
 * in DBHandler, InMemoryTrackerStore, the plugin's preferences and the latest toast. Minimums are
 * applied on save. Text that is not a number is rejected with a toast and leaves the stores at
 * their empty defaults.
 */
package com.dravitra.plugin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.atakmap.app.preferences.ToolsPreferenceFragment;
import com.btechtak.plugin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PreferenceScreensTest extends HostedPluginBase {

    /**
     * The activity is returned only after Robolectric's setup has created, started and resumed it,
     * and after one host.runUntil call whose condition is already true.
     */
    private PreferenceActivity launch(Intent intent) throws InterruptedException {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        host.runUntil(() -> true, 0);
        return activity;
    }

    /**
     * String.valueOf turns a null summary into "null", so a missing summary fails the equality
     * check instead of throwing.
     */
    private static String summary(PreferenceActivity activity, String key) {
        return String.valueOf(activity.findPreference(key).getSummary());
    }

    @Test
    public void showsCurrentValuesWithAndWithoutTheResourceExtra() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_api_username", "ops").putString("pref_api_password", "secret")
                .putString("pref_refresh_interval", "20").putString("pref_marker_timeout_minutes", "12").apply();
        // The auto-connect switch gets no shared-preference value here, so its checked state can
        // only come from this DBHandler flag.
        DBHandler.getInstance().saveAutoConnectEnabled(true);

        // Both launches must show the same current values: one has no extra, the other names
        // R.xml.preferences under "resource".
        for (Intent intent : new Intent[]{new Intent(), new Intent().putExtra("resource", R.xml.preferences)}) {
            PreferenceActivity activity = launch(intent);
            assertEquals("Current: ops", summary(activity, "pref_api_username"));
            // The password summary only says that a password is set and never shows the value.
            assertEquals("Password is set", summary(activity, "pref_api_password"));
            assertEquals("Current: 20 seconds", summary(activity, "pref_refresh_interval"));
            // The marker timeout reads in hours, so "12" shows as "12 hours", while the refresh
            // interval shows seconds.
            assertEquals("Current: 12 hours", summary(activity, "pref_marker_timeout_minutes"));
            assertTrue(((SwitchPreference) activity.findPreference("pref_auto_connect")).isChecked());
        }
    }

    @Test
    public void eachChangeIsSavedWithItsFloor() throws Exception {
        // Loading the plugin lets the alert switch at the end of this test reach
        // plugin.getPreferences().
        plugin = (BrareRex) host.loadPlugin();
        PreferenceActivity activity = launch(new Intent());
        DBHandler db = DBHandler.getInstance();

        ((EditTextPreference) activity.findPreference("pref_api_password")).setText("secret");
        ((EditTextPreference) activity.findPreference("pref_api_username")).setText("ops");
        // Username and password reach both DBHandler and InMemoryTrackerStore, even though the
        // password is set before the username.
        assertEquals("ops", db.getCredentials()[0]);
        assertEquals("secret", InMemoryTrackerStore.getInstance().getCredentials()[1]);

        ((EditTextPreference) activity.findPreference("pref_refresh_interval")).setText("3");
        // Worked floor: "3" is below the 5 second minimum, so "5" is saved in both stores and a
        // toast names the minimum.
        assertEquals("5", db.getRefreshInterval());
        assertEquals("5", InMemoryTrackerStore.getInstance().getRefreshInterval());
        assertEquals("Minimum refresh interval is 5 seconds", ShadowToast.getTextOfLatestToast());

        ((EditTextPreference) activity.findPreference("pref_marker_timeout_minutes")).setText("0");
        // Worked floor: "0" hours is raised to 1 hour, which DBHandler keeps as 60 minutes while
        // the summary shows "1 hours".
        assertEquals(60, db.getMarkerStaleTime());
        assertEquals("Current: 1 hours", summary(activity, "pref_marker_timeout_minutes"));

        ((SwitchPreference) activity.findPreference("pref_auto_connect")).setChecked(true);
        assertTrue(db.getAutoConnectEnabled());
        ((SwitchPreference) activity.findPreference("pref_alert_on_location_change")).setChecked(true);
        assertTrue(plugin.getPreferences().isAlertOnLocationChange());
    }

    @Test
    public void aValueThatIsNoNumberIsNotSaved() throws Exception {
        PreferenceActivity activity = launch(new Intent());
        ((EditTextPreference) activity.findPreference("pref_refresh_interval")).setText("often");
        ((EditTextPreference) activity.findPreference("pref_marker_timeout_minutes")).setText("a day");

        // Only the toast from the second bad value is seen here. The null interval and zero stale
        // time are the empty-database defaults, so neither text was saved.
        assertEquals("Please enter a valid number", ShadowToast.getTextOfLatestToast());
        assertEquals(null, DBHandler.getInstance().getRefreshInterval());
        assertEquals(0, DBHandler.getInstance().getMarkerStaleTime());
    }

    @Test
    public void toolsPreferencesEntryShowsTheSamePreferences() throws Exception {
        host.loadPlugin();
        PreferenceFragment page = ToolsPreferenceFragment.getPreference(BrareRex.PREFS_KEY).getFragment();

        // commitNow attaches the fragment at once, so its preference screen exists when it is
        // counted.
        host.getWindow().getFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();

        // Exactly six preferences, with each of the six keys present, so the tools entry shows
        // this set and nothing more.
        assertEquals(6, page.getPreferenceScreen().getPreferenceCount());
        for (String key : new String[]{"pref_api_username", "pref_api_password", "pref_refresh_interval",
                "pref_marker_timeout_minutes", "pref_auto_connect", "pref_alert_on_location_change"}) {
            assertTrue(key, page.findPreference(key) != null);
        }
    }
}
