/*
 * Stand-in for ATAK, the host app that loads the plug-in (not served by any registry), run under
 * Robolectric: its window with the MapView, the IServiceController that serves PluginContextProvider and
 * IHostUIService, the toolbar that keeps the plug-in's items, the pane area of the window, and its main loop.
 */
package standin.host;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.atak.plugins.impl.PluginContextProvider;
import com.atakmap.android.maps.MapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gov.tak.api.plugin.IPlugin;
import gov.tak.api.plugin.IServiceController;
import gov.tak.api.ui.IHostUIService;
import gov.tak.api.ui.Pane;
import gov.tak.api.ui.ToolbarItem;

import static org.robolectric.Shadows.shadowOf;

public class AtakHost implements IServiceController, PluginContextProvider, IHostUIService {
    private final Activity window;
    private final MapView mapView;
    private final FrameLayout paneArea;
    private final List<ToolbarItem> toolbar = new ArrayList<>();
    private Pane shownPane;
    private IPlugin plugin;

    public AtakHost() {
        window = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(window);
        root.setOrientation(LinearLayout.VERTICAL);
        mapView = new MapView(window, "ANDROID-0123456789abcdef", "HOST-1");
        paneArea = new FrameLayout(window);
        root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(paneArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        window.setContentView(root);
    }

    /** Builds the IPlugin that the plug-in's assets/plugin.xml names, with this host as its controller, and starts it. */
    public IPlugin loadPlugin() throws Exception {
        String pluginXml;
        try (InputStream in = getPluginContext().getAssets().open("plugin.xml")) {
            pluginXml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("type=\"gov\\.tak\\.api\\.plugin\\.IPlugin\"\\s+impl=\"([^\"]+)\"").matcher(pluginXml);
        if (!m.find()) {
            throw new IllegalStateException("plugin.xml names no IPlugin");
        }
        plugin = (IPlugin) Class.forName(m.group(1)).getConstructor(IServiceController.class).newInstance(this);
        plugin.onStart();
        return plugin;
    }

    public void stopPlugin() {
        if (plugin != null) {
            plugin.onStop();
            plugin = null;
        }
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(this) ? serviceClass.cast(this) : null;
    }

    @Override
    public Context getPluginContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public void addToolbarItem(ToolbarItem item) {
        toolbar.add(item);
    }

    @Override
    public void removeToolbarItem(ToolbarItem item) {
        toolbar.remove(item);
    }

    @Override
    public void showPane(Pane pane, IPaneLifecycleListener listener) {
        paneArea.removeAllViews();
        View view = pane.getView();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        paneArea.addView(view);
        shownPane = pane;
        layout();
    }

    @Override
    public void closePane(Pane pane) {
        if (pane == shownPane) {
            paneArea.removeAllViews();
            shownPane = null;
        }
    }

    public List<ToolbarItem> getToolbarItems() {
        return toolbar;
    }

    /** The view of the pane in the window, or null. */
    public View getPaneView() {
        return shownPane == null ? null : shownPane.getView();
    }

    public Activity getWindow() {
        return window;
    }

    public MapView getMapView() {
        return mapView;
    }

    /** Measures and lays out the window, as a frame does, so that lists make their rows. */
    public void layout() {
        View root = window.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * Runs the main loop, its clock going with real time, until the condition holds or the timeout passes;
     * the plug-in's background threads go on meanwhile.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                layout();
                return true;
            }
            if (now - start > timeoutMillis) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
