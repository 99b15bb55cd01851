/*
 * Base for tests that run the plug-in inside a test map host against a local tracker server.
 * Before each test it starts and resets the server, clears the records of both CoT dispatchers and
 * creates a new host. After each test it stops the plug-in and releases the database and
 * tracker-store singletons. Helpers load the plug-in and open its pane, fill in and save the
 * settings dialog, wait on a condition through the host, and read the pane's indicator colour.
 */
package com.dravitra.plugin;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.atakmap.android.cot.CotMapComponent;
import com.btechtak.plugin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.host.AtakHost;
import standin.lightbug.LightbugCloud;

import static org.junit.Assert.assertTrue;

/** The plug-in in the ATAK stand-in, against the Lightbug stand-in, as the start joins them. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedPluginBase {
    protected LightbugCloud cloud;
    protected AtakHost host;
    protected BrareRex plugin;

    @Before
    public void startHost() throws Exception {
        cloud = LightbugCloud.start();
        // Reset after start so devices changed by an earlier test do not carry over.
        cloud.reset();
        // Both dispatchers keep what was sent, so they are cleared for assertions to see only this
        // test's events.
        CotMapComponent.getInternalDispatcher().getDispatched().clear();
        CotMapComponent.getExternalDispatcher().getDispatched().clear();
        host = new AtakHost();
    }

    @After
    public void stopHost() {
        host.stopPlugin();
        // what the plug-in's stop releases, also when a test used them without the plug-in
        DBHandler.releaseInstance();
        InMemoryTrackerStore.releaseInstance();
    }

    protected View startAndOpenPane() throws Exception {
        // Tests that need the plug-in call this; stopHost still runs when they do not.
        plugin = (BrareRex) host.loadPlugin();
        // The plug-in's first toolbar item opens the pane.
        host.getToolbarItems().get(0).press();
        return host.getPaneView();
    }

    protected AlertDialog openSettings() {
        host.getPaneView().findViewById(R.id.settings_button).performClick();
        // The settings button shows a dialog, taken as the latest one shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the settings dialog and presses Save. */
    protected void save(AlertDialog dialog, String username, String password, String interval, String staleHours) {
        ((EditText) dialog.findViewById(R.id.pref_api_username_edit)).setText(username);
        ((EditText) dialog.findViewById(R.id.pref_api_password_edit)).setText(password);
        ((EditText) dialog.findViewById(R.id.pref_refresh_interval_edit)).setText(interval);
        ((EditText) dialog.findViewById(R.id.pref_stale_time_hours_edit)).setText(staleHours);
        dialog.findViewById(R.id.save_preferences_button).performClick();
    }

    protected void saveSettings(String username, String password, String interval, String staleHours) {
        save(openSettings(), username, password, interval, staleHours);
    }

    protected void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Fails the test with "timed out" when the host reports the condition never became true in
        // time.
        assertTrue("timed out", host.runUntil(condition, timeoutMillis));
    }

    protected int indicatorColor() {
        // The indicator's state is read from the default colour of its background tint.
        return host.getPaneView().findViewById(R.id.connection_indicator).getBackgroundTintList().getDefaultColor();
    }

    protected int color(int id) {
        // Resolved through the plug-in's context, where the plug-in's colour resources are.
        return ContextCompat.getColor(host.getPluginContext(), id);
    }
}
