/*
 * Checks the plug-in's start and stop in the test host, and the pane that its toolbar button
 * opens.
 */
package com.dravitra.plugin;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.app.preferences.ToolsPreferenceFragment;
import com.btechtak.plugin.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PluginStartTest extends HostedPluginBase {

    /**
     * Receivers registered on the application, used to see what start adds and stop removes.
     */
    private int registeredReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    @Test
    public void startAddsToolbarReceiversAndPreferencesAndStopReleasesThem() throws Exception {
        // The baseline is taken before loading, so receivers registered during setup do not count.
        int before = registeredReceivers();
        plugin = (BrareRex) host.loadPlugin();

        assertEquals("GoTAK Trackers", host.getToolbarItems().get(0).getTitle());
        // Start is expected to add exactly three receivers and a preference entry, and to set the
        // singleton.
        assertEquals(before + 3, registeredReceivers());
        assertNotNull(ToolsPreferenceFragment.getPreference(BrareRex.PREFS_KEY).getFragment());
        assertTrue(BrareRex.getInstance() == plugin);

        host.stopPlugin();
        assertTrue(host.getToolbarItems().isEmpty());
        // Stop is expected to remove the toolbar item and all three receivers and clear the
        // singleton.
        assertEquals(before, registeredReceivers());
        assertNull(BrareRex.getInstance());
    }

    @Test
    public void toolbarButtonOpensThePane() throws Exception {
        plugin = (BrareRex) host.loadPlugin();
        // The pane exists only after the toolbar item is pressed.
        assertNull(host.getPaneView());

        host.getToolbarItems().get(0).press();
        View pane = host.getPaneView();

        assertTrue(pane.findViewById(R.id.detection_recycler_view) instanceof RecyclerView);
        assertEquals("GoTAK Trackers 1.0.0 (70082feb)", ((TextView) pane.findViewById(R.id.version_text)).getText().toString());
        assertEquals("Connect", pane.findViewById(R.id.connect_button).getContentDescription());
        // Before any connection the indicator shows the error colour.
        assertEquals(color(R.color.colorError), indicatorColor());
        // Settings, view switch and countdown are all visible as soon as the pane opens.
        for (int id : new int[]{R.id.settings_button, R.id.view_switch_button, R.id.countdown_text}) {
            assertEquals(View.VISIBLE, pane.findViewById(id).getVisibility());
        }
    }
}
