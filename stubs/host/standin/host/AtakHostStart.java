/*
 * The start: ATAK's part and no more, under Robolectric. It brings up the Lightbug cloud stand-in, opens
 * the host window with its MapView, loads and starts the plug-in that assets/plugin.xml names, presses its
 * toolbar item and prints what the host shows; then signs in with the stand-in's user from the settings
 * dialog, as a user would, and prints the tracker table and the markers dispatched to the map.
 * Run: mvn -B test -Dtest=AtakHostStart
 */
package standin.host;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.coremap.cot.event.CotEvent;
import com.btechtak.plugin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gov.tak.api.ui.ToolbarItem;
import standin.lightbug.LightbugCloud;

@RunWith(RobolectricTestRunner.class)
public class AtakHostStart {

    @Test
    public void start() throws Exception {
        LightbugCloud cloud = LightbugCloud.start();
        System.out.println("Lightbug cloud stand-in at " + cloud.getUrl());

        AtakHost host = new AtakHost();
        host.loadPlugin();
        for (ToolbarItem item : host.getToolbarItems()) {
            System.out.println("Toolbar item: " + item.getTitle());
        }
        host.getToolbarItems().get(0).press();
        host.runUntil(() -> host.getPaneView() != null, 2000);
        System.out.println("Pane shows:");
        printControls(host.getPaneView(), "  ");

        host.getPaneView().findViewById(R.id.settings_button).performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.pref_api_username_edit)).setText(cloud.getUsername());
        ((EditText) settings.findViewById(R.id.pref_api_password_edit)).setText(cloud.getPassword());
        System.out.println("Settings: signing in as " + cloud.getUsername());
        settings.findViewById(R.id.save_preferences_button).performClick();

        RecyclerView table = host.getPaneView().findViewById(R.id.detection_recycler_view);
        host.runUntil(() -> table.getAdapter().getItemCount() > 0
                && CotMapComponent.getInternalDispatcher().getDispatched().size() >= table.getAdapter().getItemCount(), 60000);
        System.out.println("Tracker table:");
        for (int i = 0; i < table.getChildCount(); i++) {
            printControls(table.getChildAt(i), "  | ");
        }
        System.out.println("Markers dispatched to the map:");
        for (CotEvent event : CotMapComponent.getInternalDispatcher().getDispatched()) {
            System.out.println("  " + event);
        }
        host.stopPlugin();
    }

    private static void printControls(View view, String indent) {
        if (view.getId() != View.NO_ID && !(view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + (text != null ? ": " + text : ""));
        }
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printControls(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
