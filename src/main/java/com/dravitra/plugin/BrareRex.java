/*
 * Runs an ATAK plugin that signs in to a tracker web API, lists the trackers it returns in a pane
 * with two switchable table layouts, and places trackers that have a position on the map as
 * markers. onStart creates the helpers, copies saved credentials and settings from the database,
 * adds a toolbar button and registers broadcast receivers; onStop undoes all of this and clears
 * the static instance. connect() authenticates and loads trackers on a background thread, then
 * sets connected on the main thread and starts a countdown whose end, like the handler loop of
 * startApiPolling, calls pollTrackerApi. Each poll fetches the tracker list and a bulk device
 * summary and gives every summary device its own future; processSummaryDevice, limited by a
 * semaphore, applies one device's position, alert, stored point and marker. Radio positions that
 * arrive by broadcast become extra table rows and CoT events, and trackerRecords holds the rows
 * that the table layouts are filled from.
 */
package com.dravitra.plugin;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.atak.plugins.impl.PluginContextProvider;
import com.atak.plugins.impl.PluginLayoutInflater;
import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.ipc.AtakBroadcast;
import com.atakmap.android.maps.MapView;
import com.atakmap.app.preferences.ToolsPreferenceFragment;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.atakmap.coremap.maps.time.CoordinatedTime;
import com.btechtak.plugin.R;
import com.dravitra.plugin.api.LightbugApiClient;
import com.dravitra.plugin.util.CotUtils;

import gov.tak.api.commons.graphics.Bitmap;
import gov.tak.api.plugin.IPlugin;
import gov.tak.api.plugin.IServiceController;
import gov.tak.api.ui.IHostUIService;
import gov.tak.api.ui.Pane;
import gov.tak.api.ui.PaneBuilder;
import gov.tak.api.ui.ToolbarItem;
import gov.tak.api.ui.ToolbarItemAdapter;
import gov.tak.platform.marshal.MarshalManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the plugin entry point, as a broadcast receiver whose own onReceive only logs, and as
 * the click listener for the connect and settings buttons that initializeUI binds.
 */
public class BrareRex extends BroadcastReceiver implements IPlugin, View.OnClickListener
{
    private static final String LOGTAG = "BrareRex";

    private static final String PLUGIN_NAME = "dravitra";
    public static final String PREFS_KEY = "GoTAK Trackers Preferences";
    /**
     * Set by the service-controller constructor and cleared at the end of onStop, so getInstance
     * returns null before construction and after a stop.
     */
    private static BrareRex instance = null;

    // TAG identifiers
    private static final int TAG_SORT_ASCENDING = R.id.sort_ascending_tag;
    public static final String ACTION = "action";
    public static final String RSSI = "rssi";
    public static final String FREQ = "freq";
    public static final String TYPE = "type";
    public static final String TRACKER_ID = "tracker_id";
    public static final String DEVICE_ID = "device_id";

    // Tracker type mapping
    private static final HashMap<Integer, String> trackerTypes = new HashMap<>();

    // Tracker monitoring configuration
    private static final int MAX_TRACKER_FAILURES = 3;

    /**
     * Sizes both the fixed polling pool and the permits of taskSemaphore, so up to four poll tasks
     * and four processSummaryDevice bodies can run at the same time.
     */
    private static final int MAX_POLLING_THREADS = 4; // Number of parallel threads for API polling

    Context pluginContext;

    IServiceController serviceController;

    IHostUIService uiService;
    ToolbarItem toolbarItem;
    /**
     * The pane that the toolbar button shows. showPane builds it once, toggleView replaces it on
     * each switch, and onStop closes it.
     */
    Pane templatePane;
    private Pane preferencesPane;

    private View mainView;
    private boolean connected = false;

    private boolean isConnecting = false;

    // Store the refresh interval as an instance variable
    private int refreshIntervalSeconds = 30;

    /**
     * Receivers registered on pluginContext. onStop unregisters each one and then clears the list,
     * so a receiver has to be in this list to be removed.
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    // Tracker monitoring map: deviceID -> failure count
    private final Map<String, Integer> trackerFailCounts = new ConcurrentHashMap<>();

    // Sorting
    private View currentSortColumn = null;
    private boolean isAscendingSortOrder = true; // true for ascending, false for descending

    // For API polling
    private ExecutorService pollingExecutor;
    /**
     * Caps concurrent processSummaryDevice bodies at MAX_POLLING_THREADS. The device futures run
     * outside pollingExecutor, so the pool size alone does not limit them.
     */
    private final Semaphore taskSemaphore = new Semaphore(MAX_POLLING_THREADS);
    /**
     * Bound to the main looper. The background paths in this class reach the views through it, and
     * onStop drops its pending posts before the view fields are set to null.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the settings dialog. The device details dialog is a local variable, so onStop
     * does not dismiss it.
     */
    private AlertDialog currentDialog = null; // Track the current dialog
    /**
     * Added to after submit and removed from in each poll's finally block on pool threads, and
     * iterated in onStop; a copy-on-write list allows these to overlap without a
     * ConcurrentModificationException.
     */
    private final List<Future<?>> activeTasks = new CopyOnWriteArrayList<>(); // Track active executor tasks

    /**
     * Selects which layout initializeUI, updateCurrentView and updateUiWithTrackerData treat as
     * the one shown. toggleView flips it before rebuilding the UI.
     */
    private boolean isAlternateView = false;
    private View alternateView;
    private RecyclerView alternateRecyclerView;
    private ImageButton viewSwitchButton;
    private Button prevPageButton;
    private Button nextPageButton;
    private TextView pageIndicatorTextView;
    private TrackerAdapter adapter;
    private AlternateTrackerAdapter alternateAdapter;
    private RecyclerView trackersRecyclerView;

    // Handler and Runnable for polling
    private Handler apiPollingHandler;
    /**
     * Together with apiPollingHandler, marks the polling loop as running. stopApiPolling sets both
     * to null, which ends the rescheduling in scheduleNextPoll and in the runnable itself.
     */
    private Runnable apiPollingRunnable;

    private boolean autoConnectEnabled = false;
    private Switch autoConnectSwitch;

    /**
     * The rows last shown. The update paths replace it with new lists, and initializeUI and the
     * update methods read it to fill a fresh adapter.
     */
    private List<TrackerRecord> trackerRecords = new ArrayList<>();

    private DetectionDataManager dataManager;

    /**
     * dbHandler and trackerStore are shared instances obtained with getInstance and handed back
     * with releaseInstance in onStop. apiClient is created here and released in onStop.
     */
    private DBHandler dbHandler;
    private InMemoryTrackerStore trackerStore;
    private LightbugApiClient apiClient;
    private Preferences preferences;

    private TextView countdownTextView;
    /**
     * At most one timer is live, because startUpdateCountdown cancels the previous timer through
     * stopUpdateCountdown before it creates another.
     */
    private CountDownTimer updateCountdownTimer;

    private ImageButton connectButton;
    private ImageButton exportButton;
    private ImageButton settingsButton;
    private View connectionIndicator;
    private TextView firmwareVersionTextView;

    private TrackerAdapter trackerAdapter;

    /**
     * Logs on each call. Returns the object set by the service-controller constructor, or null
     * before that or after onStop.
     */
    public static BrareRex getInstance() {
        Log.d("BrareRex", "getInstance called, instance: " + (instance != null ? "not null" : "NULL"));
        return instance;
    }

    /**
     * Leaves every field at its default value; pluginContext stays null until onCreate or the
     * other constructor sets it.
     */
    public BrareRex() {
    }

    /**
     * Registers itself as the static instance before anything can fail, then takes the plugin
     * context from the controller and applies the plugin theme. If the provider is missing,
     * pluginContext stays null.
     */
    public BrareRex(IServiceController serviceController) {
        try {
           instance = this;
           this.serviceController = serviceController;
           final PluginContextProvider ctxProvider = serviceController
                  .getService(PluginContextProvider.class);
           if (ctxProvider != null) {
              pluginContext = ctxProvider.getPluginContext();
              pluginContext.setTheme(R.style.ATAKPluginTheme);

           } else {
              Log.e(LOGTAG, "Failed to get plugin context provider");
              return;
           }

        }
        catch(Exception e)
        {
           Log.e(LOGTAG, "Error in constructor", e);
        }

    }

    public IHostUIService getUiService() {
        Log.e(LOGTAG, "getUiService called, uiService is " + (uiService != null ? "NOT NULL" : "NULL"));
        return uiService;
    }

    public Pane getTemplatePane() {
        return templatePane;
    }

    /**
     * Only logs the action. The receivers that act on intents are the anonymous ones created in
     * the register methods below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(LOGTAG, "Received intent action: " + action);
    }

    /**
     * Order matters here. The helpers must exist before loadCredentialsFromDatabase, which reads
     * and writes dbHandler, trackerStore, apiClient and preferences, and the UI service must be
     * fetched before the toolbar item is added. An exception in any step is logged and skips every
     * step after it.
     */
    @Override
    public void onStart() {
        Log.d(LOGTAG, "onStart called");
        try {
            mainView = PluginLayoutInflater.inflate(pluginContext, R.layout.main_layout, null);
            showPane();
            // Inflated now so that toggleView and updateAlternateViewData can read its
            // RecyclerView before the alternate layout is first shown.
            alternateView = PluginLayoutInflater.inflate(pluginContext, R.layout.alternate_table_layout, null);

            if (preferences == null) {
                preferences = new Preferences(pluginContext);
            }
            if (dbHandler == null) {
                dbHandler = DBHandler.getInstance();
            }
            if (apiClient == null) {
                apiClient = new LightbugApiClient(pluginContext);
            }
            if (trackerStore == null) {
                trackerStore = InMemoryTrackerStore.getInstance();
            }
            if (dataManager == null) {
                dataManager = new DetectionDataManager(pluginContext);
            }

            loadCredentialsFromDatabase();
            initializeUI(mainView);

            ImageButton switchButton = mainView.findViewById(R.id.view_switch_button);
            if (switchButton != null) {
                switchButton.setOnClickListener(v -> toggleView());
            }

            // Created before any poll can be submitted. pollTrackerApi refuses to run while this
            // is null or shut down.
            pollingExecutor = Executors.newFixedThreadPool(MAX_POLLING_THREADS);

            // showPane returns without doing anything while uiService is null, and this is where
            // the field is first filled.
            uiService = serviceController.getService(IHostUIService.class);
            if (uiService == null) {
                Log.e(LOGTAG, "Failed to get UI Service");
                return;
            }

            // Create the toolbar button that opens the main pane
            ToolbarItem.Builder toolbarBuilder = new ToolbarItem.Builder(
                    pluginContext.getString(R.string.toolbar_name),
                    (Bitmap) MarshalManager.marshal(
                            pluginContext.getResources().getDrawable(R.drawable.ic_square),
                            Drawable.class,
                            Bitmap.class));
            // Each press calls showPane, which builds the main pane only if templatePane is empty
            // and otherwise shows whichever pane it already holds.
            toolbarBuilder.setListener(new ToolbarItemAdapter() {
                @Override
                public void onClick(ToolbarItem item) {
                    Log.d(LOGTAG, "Toolbar button pressed");
                    showPane();
                }
            });
            toolbarItem = toolbarBuilder.build();
            uiService.addToolbarItem(toolbarItem);

            // The receivers are registered last, and each adds itself to registeredReceivers so
            // that onStop can unregister it.
            registerCredentialsReceiver();
            registerIntervalReceiver();
            registerBleLocationReceiver();
            registerPreferences();
        } catch (Exception e) {
            Log.e(LOGTAG, "Error in onStart: " + e.getMessage(), e);
        }
        Log.d(LOGTAG, "Plugin started");
    }

    /**
     * Tears down in an order that matters. Background tasks and pending main-thread posts are
     * stopped first, disconnect runs while connectButton is still set, panes close before the
     * shared instances are released, and the view fields and contexts are cleared last. Steps
     * check their own fields for null, so a partial onStart can still be stopped.
     */
    @Override
    public void onStop() {
        Log.d(LOGTAG, "Plugin stopping - cleaning up resources");
        try {
            // Cancel any running executor tasks
            for (Future<?> task : activeTasks) {
                if (task != null && !task.isDone()) {
                    // Interrupts polls that are still running. A poll interrupted while waiting on
                    // its device futures restores the flag and logs the remaining waits as it
                    // goes.
                    task.cancel(true);
                }
            }
            activeTasks.clear();

            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
                currentDialog = null;
            }

            // Drops posts that have not run yet, such as a table update from a finished poll, so
            // they cannot touch the views cleared below.
            uiHandler.removeCallbacksAndMessages(null);

            if (pollingExecutor != null) {
                pollingExecutor.shutdown();
                try {
                    // Waits up to five seconds for running polls before forcing them to stop. An
                    // interrupt during the wait also forces the shutdown.
                    if (!pollingExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                        pollingExecutor.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    pollingExecutor.shutdownNow();
                }
                pollingExecutor = null;
            }

            if (uiService != null && toolbarItem != null) {
                uiService.removeToolbarItem(toolbarItem);
                toolbarItem = null;
            }

            if (connected) {
                // Must run before connectButton is cleared below, because disconnect retints that
                // button.
                disconnect();
            }

            if (uiService != null) {
                if (templatePane != null) {
                    uiService.closePane(templatePane);
                    templatePane = null;
                }
                if (preferencesPane != null) {
                    uiService.closePane(preferencesPane);
                    preferencesPane = null;
                }
            }

            stopApiPolling();
            stopUpdateCountdown();

            if (pluginContext != null && !registeredReceivers.isEmpty()) {
                for (BroadcastReceiver receiver : registeredReceivers) {
                    try {
                        pluginContext.unregisterReceiver(receiver);
                    } catch (Exception e) {
                        Log.w(LOGTAG, "Error unregistering receiver", e);
                    }
                }
                registeredReceivers.clear();
            }

            if (apiPollingHandler != null) {
                apiPollingHandler.removeCallbacksAndMessages(null);
                apiPollingHandler = null;
            }

            if (dbHandler != null) {
                // Hands back the shared instances. The fields are cleared so that a later onStart
                // fetches them again through getInstance.
                DBHandler.releaseInstance();
                dbHandler = null;
            }

            if (trackerStore != null) {
                InMemoryTrackerStore.releaseInstance();
                trackerStore = null;
            }

            if (apiClient != null) {
                apiClient.release();
                apiClient = null;
            }

            mainView = null;
            connectButton = null;
            exportButton = null;
            settingsButton = null;
            firmwareVersionTextView = null;

            if (trackersRecyclerView != null) {
                trackersRecyclerView.setAdapter(null);
                trackersRecyclerView = null;
            }
            trackerAdapter = null;
            connectionIndicator = null;

            if (dataManager != null) {
                dataManager = null;
            }

            pluginContext = null;
            serviceController = null;
            uiService = null;
            instance = null;

            // trackerTypes is static, so without this it would keep its entries across a restart
            // of the plugin in the same process.
            trackerTypes.clear();
            trackerFailCounts.clear();
        } catch (Exception e) {
            Log.e(LOGTAG, "Error in onStop", e);
        }
        Log.d(LOGTAG, "Plugin stopped - resources cleaned up");
    }

    /**
     * Removes any earlier entry under PREFS_KEY before registering, so a second onStart replaces
     * the tool preference instead of adding another.
     */
    private void registerPreferences() {
        try {
            ToolsPreferenceFragment.unregister(PREFS_KEY);
        } catch (Exception e) {
            // Ignore if not previously registered
        }
        try {
            ToolsPreferenceFragment.register(new ToolsPreferenceFragment.ToolPreference(
                    PREFS_KEY,
                    pluginContext.getString(R.string.app_name),
                    PREFS_KEY,
                    pluginContext.getResources().getDrawable(R.drawable.ic_square),
                    new PreferencesFragment(pluginContext)));
            Log.d(LOGTAG, "Successfully registered preferences");
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to register preferences", e);
        }
    }

    /**
     * On first use, builds the main pane with a freshly inflated main layout, bound controls and a
     * sortable table, then shows it. Later calls only show the pane that templatePane already
     * holds, which after toggleView may be the alternate one.
     */
    private void showPane() {
        if (uiService == null) {
            return;
        }

        if (templatePane == null) {
            mainView = PluginLayoutInflater.inflate(pluginContext, R.layout.main_layout, null);
            initializeUI(mainView);
            setupTrackerTable();
            templatePane = new PaneBuilder(mainView)
                    .setMetaValue(Pane.RELATIVE_LOCATION, Pane.Location.Default)
                    .setMetaValue(Pane.PREFERRED_WIDTH_RATIO, 0.5)
                    .setMetaValue(Pane.PREFERRED_HEIGHT_RATIO, 0.5)
                    .build();
        }

        uiService.showPane(templatePane, null);
    }

    /**
     * Flips isAlternateView first, because initializeUI picks the RecyclerView id from it. Records
     * are taken from the adapter of the layout being left, a new pane is built around the other
     * layout, its controls are rebound, and a fresh adapter is filled with the carried records.
     * trackerRecords then points at that same list.
     */
    private void toggleView() {
        Log.d(LOGTAG, "Toggling view. Current view is " + (isAlternateView ? "alternate" : "main"));
        isAlternateView = !isAlternateView;

        try {
            // Carry the currently displayed trackers over to the other view
            List<TrackerRecord> currentTrackers = new ArrayList<>();
            if (isAlternateView) {
                if (trackerAdapter != null) {
                    currentTrackers.addAll(trackerAdapter.getTrackers());
                }

                // Setup alternate view
                if (alternateView == null) {
                    // Create the layout explicitly
                    alternateView = PluginLayoutInflater.inflate(pluginContext, R.layout.alternate_table_layout, null);
                }

                // Show alternate view in pane
                showPane(alternateView);

                // Re-initialize UI controls for alternate view
                initializeUI(alternateView);

                // Setup the RecyclerView with existing trackers
                RecyclerView recyclerView = alternateView.findViewById(R.id.alternate_recycler_view);
                if (recyclerView != null) {
                    // A new adapter on each switch. It replaces the one initializeUI bound from
                    // the older trackerRecords, so the carried rows and the header sort listeners
                    // are the ones shown.
                    AlternateTrackerAdapter adapter = new AlternateTrackerAdapter(pluginContext);
                    adapter.setTrackers(currentTrackers);
                    recyclerView.setAdapter(adapter);
                    alternateAdapter = adapter;
                    recyclerView.setLayoutManager(new LinearLayoutManager(pluginContext));

                    // Use explicit IDs from the alternate view layout
                    View deviceIdHeader = alternateView.findViewById(R.id.device_id);
                    View nameHeader = alternateView.findViewById(R.id.name);
                    View addressHeader = alternateView.findViewById(R.id.address);
                    View lastUpdatedHeader = alternateView.findViewById(R.id.last_updated);
                    View batteryHeader = alternateView.findViewById(R.id.battery);

                    adapter.setColumnHeaderClickListeners(
                            deviceIdHeader,
                            nameHeader,
                            addressHeader,
                            lastUpdatedHeader,
                            batteryHeader
                    );

                    // Setup item click listener
                    adapter.setItemClickListener((tracker, position) -> {
                        showDeviceDetailsDialog(tracker);
                    });
                    Log.d(LOGTAG, "Alternate view populated with " + currentTrackers.size() + " records");
                }
            } else {
                // Relies on alternateView, which onStart inflates. Rows are carried only from an
                // AlternateTrackerAdapter, so with any other adapter the main table starts empty.
                RecyclerView altRecyclerView = alternateView.findViewById(R.id.alternate_recycler_view);
                if (altRecyclerView != null && altRecyclerView.getAdapter() instanceof AlternateTrackerAdapter) {
                    AlternateTrackerAdapter altAdapter = (AlternateTrackerAdapter) altRecyclerView.getAdapter();
                    currentTrackers.addAll(altAdapter.getTrackers());
                }

                // Setup main view
                if (mainView == null) {
                    // Create the layout explicitly
                    mainView = PluginLayoutInflater.inflate(pluginContext, R.layout.main_layout, null);
                }

                // Show main view in pane
                showPane(mainView);

                // Re-initialize UI controls for main view
                initializeUI(mainView);

                // Setup the RecyclerView with existing trackers
                RecyclerView recyclerView = mainView.findViewById(R.id.detection_recycler_view);
                if (recyclerView != null) {
                    // As in the other branch, this replaces the adapter initializeUI just bound,
                    // so the main table shows the carried rows and a row tap opens the details
                    // dialog.
                    trackerAdapter = new TrackerAdapter(pluginContext);
                    trackerAdapter.setTrackers(currentTrackers);
                    trackerAdapter.setOnItemClickListener((tracker, position) -> showDeviceDetailsDialog(tracker));
                    recyclerView.setAdapter(trackerAdapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(pluginContext));
                    Log.d(LOGTAG, "Main view populated with " + currentTrackers.size() + " records");
                }
            }

            // Update shared tracker records
            trackerRecords = currentTrackers;

            Log.d(LOGTAG, "View switched successfully to " + (isAlternateView ? "alternate" : "main") +
                  " view with " + trackerRecords.size() + " records");
        } catch (Exception e) {
            Log.e(LOGTAG, "Error switching views: " + e.getMessage(), e);
        }
    }

    /**
     * Always builds a new pane around the given view and stores it in templatePane, so the
     * toolbar's showPane afterwards reopens the layout shown last.
     */
    private void showPane(View view) {
        if (uiService == null) {
            return;
        }

        try {
            // Build a new pane with the given view and show it
            templatePane = new PaneBuilder(view)
                    .setMetaValue(Pane.RELATIVE_LOCATION, Pane.Location.Default)
                    .setMetaValue(Pane.PREFERRED_WIDTH_RATIO, 0.5)
                    .setMetaValue(Pane.PREFERRED_HEIGHT_RATIO, 0.5)
                    .build();

            uiService.showPane(templatePane, null);
            Log.d(LOGTAG, "Pane shown successfully");
        } catch (Exception e) {
            Log.e(LOGTAG, "Error showing pane: " + e.getMessage(), e);
        }
    }

    private void setupAlternateView() {
        try {
            // Initialize the alternate view
            alternateView = LayoutInflater.from(pluginContext).inflate(R.layout.alternate_table_layout, null);

            // Setup RecyclerView
            RecyclerView recyclerView = alternateView.findViewById(R.id.alternate_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(pluginContext));

            // Create AlternateTrackerAdapter
            alternateAdapter = new AlternateTrackerAdapter(pluginContext);
            recyclerView.setAdapter(alternateAdapter);

            // Setup header click listeners for sorting
            View deviceIdHeader = alternateView.findViewById(R.id.device_id);
            View nameHeader = alternateView.findViewById(R.id.name);
            View addressHeader = alternateView.findViewById(R.id.address);
            View lastUpdatedHeader = alternateView.findViewById(R.id.last_updated);
            View batteryHeader = alternateView.findViewById(R.id.battery);

            alternateAdapter.setColumnHeaderClickListeners(
                    deviceIdHeader,
                    nameHeader,
                    addressHeader,
                    lastUpdatedHeader,
                    batteryHeader
            );

            // Setup item click listener
            alternateAdapter.setItemClickListener((tracker, position) -> {
                showDeviceDetailsDialog(tracker);
            });

            Log.d(LOGTAG, "Alternate view setup completed");
        } catch (Exception e) {
            Log.e(LOGTAG, "Error setting up alternate view: " + e.getMessage(), e);
        }
    }

    // Method to get the adapter
    public TrackerAdapter getTrackerAdapter() {
        return trackerAdapter;
    }

    // Getter method for Preferences
    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * Copies saved settings from the database into the in-memory store, the API client,
     * preferences and fields. Credentials count only when both user and password are non-empty. An
     * unparsable interval is still stored but leaves refreshIntervalSeconds as it was, and a stale
     * time of zero or less is not copied. A null dbHandler throws at the first call, and the whole
     * load is logged and skipped.
     */
    private void loadCredentialsFromDatabase() {
        try {
            Log.d(LOGTAG, "Loading credentials from database at startup");

            // Ensure settings table exists
            dbHandler.ensureSettingsTable();

            // Get credentials from database
            String[] credentials = dbHandler.getCredentials();
            // Both parts must be present and non-empty; a user with an empty password counts as no
            // credentials at all.
            if (credentials != null && credentials[0] != null && !credentials[0].isEmpty() &&
                credentials[1] != null && !credentials[1].isEmpty()) {

                Log.d(LOGTAG, "Found credentials in database for user: " + credentials[0]);

                // Update in-memory store
                if (trackerStore != null) {
                    trackerStore.saveCredentials(credentials[0], credentials[1]);
                    Log.d(LOGTAG, "Saved credentials to in-memory store");
                }

                // Update API client if it exists
                if (apiClient != null) {
                    apiClient.setCredentials(credentials[0], credentials[1]);
                    Log.d(LOGTAG, "Set credentials in API client");
                }

                // Update preferences
                if (preferences != null) {
                    preferences.setApiUsername(credentials[0]);
                    preferences.setApiPassword(credentials[1]);
                    Log.d(LOGTAG, "Saved credentials to preferences");
                }
            } else {
                Log.d(LOGTAG, "No credentials found in database");
            }

            // Get refresh interval
            String interval = dbHandler.getRefreshInterval();
            if (interval != null && !interval.isEmpty()) {
                Log.d(LOGTAG, "Found refresh interval in database: " + interval);

                // Update in-memory store
                trackerStore.saveRefreshInterval(interval);

                // Update preferences
                preferences.setRefreshInterval(interval);

                // Update the instance variable
                try {
                    // For example, "45" gives 45, while "45s" throws and the field keeps its
                    // previous value, which is 30 on a new object.
                    refreshIntervalSeconds = Integer.parseInt(interval);
                } catch (NumberFormatException e) {
                    Log.e(LOGTAG, "Invalid refresh interval format", e);
                }
            } else {
                Log.d(LOGTAG, "No refresh interval found in database");
            }

            // Get marker stale time
            int staleTime = dbHandler.getMarkerStaleTime();
            // Kept in minutes. For example, 1440 is stored as 1440 here and appears as 24 hours in
            // the settings dialog.
            if (staleTime > 0) {
                Log.d(LOGTAG, "Found marker stale time in database: " + staleTime + " minutes");

                // Update preferences (in minutes)
                preferences.setMarkerTimeoutMinutes(staleTime);
            } else {
                Log.d(LOGTAG, "No marker stale time found in database");
            }

            // Load auto-connect preference
            loadAutoConnectPreference();

            // If auto-connect is enabled, connect after a short delay and load data
            if (autoConnectEnabled && !connected) {
                Log.d(LOGTAG, "Auto-connect is enabled, connecting automatically");

                // Delay connection to ensure UI is fully initialized
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Checked again because a connection may have been made during the delay.
                    // connect also returns at once while another attempt is running.
                    if (!connected) {
                        connect();

                        // After connecting, immediately fetch data for display
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // connect finishes on its own thread, so this fetch happens only if
                            // that attempt has already succeeded within the three seconds;
                            // otherwise no extra fetch is made.
                            if (connected && apiClient != null) new Thread(() -> {
                                Log.d(LOGTAG, "Auto-connect successful, immediately fetching data for display");

                                // Fetch data immediately for display
                                try {
                                    // Runs on a new thread because the API call blocks. A null or
                                    // empty list leaves the table unchanged. The two posts below
                                    // run in order on the main looper, so the records are replaced
                                    // before updateCurrentView reads them.
                                    List<TrackerRecord> trackers = apiClient.getTrackers();
                                    if (trackers != null && !trackers.isEmpty()) {
                                        // Update the tracker records
                                        runOnUiThread(() -> trackerRecords = new ArrayList<>(trackers));

                                        // Update the current view immediately
                                        runOnUiThread(this::updateCurrentView);

                                        Log.d(LOGTAG, "Successfully fetched and displayed " +
                                              trackers.size() + " trackers after auto-connect");
                                    }
                                } catch (Exception e) {
                                    Log.e(LOGTAG, "Error fetching data after auto-connect", e);
                                }
                            }).start();
                        }, 3000); // 3 seconds delay
                    }
                }, 1000); // 1 second delay
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Error loading preferences from database", e);
        }
    }

    /**
     * For example, 50 km/h gives 31.07 mph, which the details dialog shows as 31.1.
     */
    private double convertKmhToMph(double kmh) {
        // 1 km/h = 0.621371 mph
        return kmh * 0.621371;
    }

    /**
     * Asks the map to pan with an ATAK broadcast instead of moving it directly. Only the exact
     * point (0, 0) is skipped, so (0, 12.5) still pans.
     */
    private void panMapToTracker(TrackerRecord deviceData) {
        if (deviceData == null) {
            Log.w(LOGTAG, "panMapToTracker: Cannot pan map, tracker record is null.");
            return;
        }

        double latitude = deviceData.getLatitude();
        double longitude = deviceData.getLongitude();
        String trackerId = (deviceData.getTrackerId() != null) ? deviceData.getTrackerId() : "UNKNOWN";

        // Log the latitude and longitude values being used
        Log.d(LOGTAG, "panMapToTracker: Attempting to pan for tracker " + trackerId + " at Lat=" + latitude + ", Lon=" + longitude);

        // Check if coordinates are valid (non-zero)
        if (latitude == 0.0 && longitude == 0.0) {
            Log.w(LOGTAG, "panMapToTracker: Skipping map pan for tracker " + trackerId + " - Coordinates are (0,0)");
            return;
        }

        try {
            // Use Intent-based panning

            // 1. Create the GeoPoint
            GeoPoint targetPoint = new GeoPoint(latitude, longitude);
            Log.d(LOGTAG, "panMapToTracker: Panning using Intent broadcast to GeoPoint: " + targetPoint.toString());

            // 2. Create the Intent for panning
            Intent panIntent = new Intent("com.atakmap.android.maps.PAN_TO_POINT");

            // 3. Add the GeoPoint to the intent extras
            panIntent.putExtra("point", targetPoint);

            // 4. Broadcast the Intent
            AtakBroadcast.getInstance().sendBroadcast(panIntent);

            Log.i(LOGTAG, "panMapToTracker: Successfully broadcast PAN_TO_POINT intent for tracker " + trackerId);

        } catch (Exception e) {
            Log.e(LOGTAG, "panMapToTracker: Exception occurred while broadcasting pan intent for tracker " + trackerId, e);
        }
    }

    // Register the BLE location receiver
    private void registerBleLocationReceiver() {
        try {
            // Create intent filter for BLE location updates
            IntentFilter bleLocationFilter = new IntentFilter("com.brarerex.plugin.LOCATION_UPDATE");

            // Create receiver
            BroadcastReceiver bleLocationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Get location data from intent
                    double latitude = intent.getDoubleExtra("latitude", 0);
                    double longitude = intent.getDoubleExtra("longitude", 0);
                    String callsign = intent.getStringExtra("callsign");

                    // Create TrackerRecord for BLE device
                    createBleTrackerRecord(latitude, longitude, callsign);
                }
            };

            // Register receiver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pluginContext.registerReceiver(bleLocationReceiver, bleLocationFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                pluginContext.registerReceiver(bleLocationReceiver, bleLocationFilter);
            }

            registeredReceivers.add(bleLocationReceiver);
            Log.d(LOGTAG, "Registered BLE location receiver");
        } catch (Exception e) {
            Log.e(LOGTAG, "Error registering BLE location receiver", e);
        }
    }

    // Create TrackerRecord for BLE device
    private void createBleTrackerRecord(double latitude, double longitude, String callsign) {
        try {
            // Create new tracker record
            TrackerRecord bleTracker = new TrackerRecord();
            bleTracker.setTrackerId(callsign != null ? callsign : "BTECH-Radio");
            bleTracker.setLatitude(latitude);
            bleTracker.setLongitude(longitude);
            bleTracker.setTimestamp(new Date(System.currentTimeMillis()));
            bleTracker.setType("BLE");
            bleTracker.setActive(true);

            // Add to tracker store
            trackerStore.addOrUpdateTracker(bleTracker);

            // Create CoT event
            createCotEvent(bleTracker);

            // Update UI
            runOnUiThread(() -> {
                // Works on a copy so the list object handed to an adapter earlier is not changed
                // in place. removeIf followed by add keeps one row per tracker ID: a second report
                // from the same callsign replaces the first row instead of adding another.
                trackerRecords = new ArrayList<>(trackerRecords);
                trackerRecords.removeIf(t -> bleTracker.getTrackerId().equals(t.getTrackerId()));
                trackerRecords.add(bleTracker);
                updateCurrentView();
            });

            Log.d(LOGTAG, "Created BLE tracker record for " + bleTracker.getTrackerId() +
                  " at " + latitude + ", " + longitude);
        } catch (Exception e) {
            Log.e(LOGTAG, "Error creating BLE tracker record", e);
        }
    }

    // Create CoT event for tracker
    private void createCotEvent(TrackerRecord tracker) {
        try {
            // Set up time fields
            CoordinatedTime currentTime = new CoordinatedTime();

            // Create CoT event
            CotEvent cotEvent = new CotEvent();

            // The tracker ID is the UID, so that each report moves the same marker
            cotEvent.setUID(tracker.getTrackerId());

            // Set basic message fields
            cotEvent.setType("a-f-G-U-C");
            cotEvent.setTime(currentTime);
            cotEvent.setStart(currentTime);
            cotEvent.setStale(new CoordinatedTime(currentTime.getMilliseconds() + getRefreshInterval()*1000));

            // Create point
            CotPoint point = new CotPoint(
                tracker.getLatitude(),
                tracker.getLongitude(),
                0.0,  // HAE
                0.0,  // CE
                0.0   // LE
            );
            cotEvent.setPoint(point);

            // Create detail
            CotDetail detail = new CotDetail("detail");

            // Add contact info
            CotDetail contact = new CotDetail("contact");
            contact.setAttribute("callsign", tracker.getTrackerId());
            detail.addChild(contact);

            // Add tracker info
            CotDetail trackerInfo = new CotDetail("tracker");
            trackerInfo.setAttribute("type", tracker.getType());
            detail.addChild(trackerInfo);

            // Add remarks
            CotDetail remarks = new CotDetail("remarks");
            remarks.setInnerText("BTECH Radio position update");
            detail.addChild(remarks);

            cotEvent.setDetail(detail);

            // Send the CoT event
            CotMapComponent.getInternalDispatcher().dispatch(cotEvent);

            Log.d(LOGTAG, "Sent CoT event for " + tracker.getTrackerId());
        } catch (Exception e) {
            Log.e(LOGTAG, "Error creating CoT event", e);
        }
    }

    public Context getPluginContext() {
        return pluginContext;
    }

    private void sortTrackers(int column) {
        // Get the current list
        if (trackerAdapter == null) return;

        List<TrackerRecord> trackers = trackerAdapter.getTrackers();
        if (trackers == null || trackers.isEmpty()) return;

        View headerView = mainView.findViewById(column);
        // Set or toggle state
        if (currentSortColumn != null && currentSortColumn.getId() == column) {
            isAscendingSortOrder = !isAscendingSortOrder;
        } else {
            isAscendingSortOrder = true;
            currentSortColumn = headerView;
        }

        Comparator<TrackerRecord> comparator = null;

        // Determine comparator based on column
        if (column == R.id.device_id) {
            comparator = Comparator.comparing(TrackerRecord::getSerial);
        } else if (column == R.id.name_tag_header) { // Handle name sorting
            // Use a comparator that handles null/empty names
            comparator = Comparator.comparing(t -> {
                String name = t.getNameTag();
                return name != null && !name.isEmpty() ? name : t.getSerial(); // Sort by serial if name is missing
            });
        } else if (column == R.id.role_tag_header) { // Handle role sorting
            // Use a comparator that handles null/empty roles
            comparator = Comparator.comparing(t -> {
                String role = t.getRoleTag();
                // Missing roles sort as "Team Member"
                return role != null && !role.isEmpty() ? role : "Team Member";
            });
        } else if (column == R.id.speed_header) {
            comparator = Comparator.comparingDouble(TrackerRecord::getSpeed);
        } else if (column == R.id.altitude_header) {
            comparator = Comparator.comparingDouble(TrackerRecord::getAltitude);
        } else if (column == R.id.battery_header) {
            comparator = Comparator.comparingInt(TrackerRecord::getBattery);
        }

        if (comparator != null) {
            // Reverse for descending
            if (!isAscendingSortOrder) {
                comparator = comparator.reversed();
            }

            // Sort the list
            Collections.sort(trackers, comparator);

            // Update the UI
            trackerAdapter.setTrackers(trackers);
            trackerAdapter.notifyDataSetChanged();

            Log.d(LOGTAG, "Sort applied - column: " + column + ", direction: " + (isAscendingSortOrder ? "ascending" : "descending"));
        }
    }

    // Handle connection button click
    @Override
    public void onClick(View view) {
        // Only the connect and settings ids do anything; initializeUI makes this object the click
        // listener for exactly those two buttons.
        int id = view.getId();
        Log.d(LOGTAG, "Button clicked: id=" + id);

        if (id == R.id.connect_button) {
            Log.d(LOGTAG, "Connect button clicked");
            handleConnectButtonClick();
        }
        else if (id == R.id.settings_button) {
            Log.d(LOGTAG, "Settings button clicked");
            showSettings();
        }
        else {
            Log.d(LOGTAG, "Unknown button clicked: " + id);
        }
    }

    /**
     * Decides on the connected flag, which changes only after connect posts its result to the main
     * thread. A second tap before then calls connect again, which returns at once while
     * isConnecting is set.
     */
    private void handleConnectButtonClick() {
        if (connected) {
            disconnect();
        } else {
            connect();
        }
    }

    /**
     * Marks a single attempt with isConnecting, which the finally block clears. On a new thread it
     * takes credentials from the in-memory store, or else from the database (copying them into the
     * store), then authenticates, fetches the tracker list and fetches each tracker's details one
     * call at a time. Success needs a non-empty list: it posts the table update and starts a poll,
     * and the final post sets connected, tints the controls green and starts the countdown. Any
     * failure posts a red indicator and a toast with the message.
     */
    private void connect() {
        if (isConnecting) return;
        isConnecting = true;

        // Show connecting message
        uiHandler.post(() -> Toast.makeText(pluginContext, "Connection in progress", Toast.LENGTH_SHORT).show());

        // Use background thread for connection
        new Thread(() -> {
            boolean success = false;
            String errorMessage = "";

            try {
                // Make sure API client is initialized
                if (apiClient == null) {
                    apiClient = new LightbugApiClient(pluginContext);
                }

                if (trackerStore == null) {
                    trackerStore = InMemoryTrackerStore.getInstance();
                }

                if (dbHandler == null) {
                    dbHandler = DBHandler.getInstance();
                }

                // Make sure the settings table exists
                Log.d(LOGTAG, "Ensuring database tables exist for credentials");
                dbHandler.ensureSettingsTable();

                // Get credentials from in-memory store first
                String[] credentials = null;
                boolean foundInMemory = false;

                if (trackerStore != null && trackerStore.hasCredentials()) {
                    credentials = trackerStore.getCredentials();
                    if (credentials != null && credentials[0] != null && !credentials[0].isEmpty() &&
                        credentials[1] != null && !credentials[1].isEmpty()) {
                        foundInMemory = true;
                        Log.d(LOGTAG, "Retrieved credentials from in-memory store for user: " + credentials[0]);
                    } else {
                        Log.d(LOGTAG, "Credentials found in memory store but are incomplete");
                    }
                } else {
                    Log.d(LOGTAG, "No credentials found in memory store");
                }

                // If not found in memory, try database
                if (!foundInMemory) {
                    credentials = dbHandler.getCredentials();
                    Log.d(LOGTAG, "Retrieved credentials from database: " +
                          (credentials != null && credentials[0] != null ? "username exists" : "no username") + ", " +
                          (credentials != null && credentials[1] != null ? "password exists" : "no password"));

                    // If found in database but not in memory, update memory
                    if (credentials != null && credentials[0] != null && !credentials[0].isEmpty() &&
                        credentials[1] != null && !credentials[1].isEmpty() && trackerStore != null) {

                        trackerStore.saveCredentials(credentials[0], credentials[1]);
                        Log.d(LOGTAG, "Updated in-memory credentials from database");
                    }
                }

                // If still not found, show error
                if (credentials == null || credentials[0] == null || credentials[0].isEmpty() ||
                    credentials[1] == null || credentials[1].isEmpty()) {
                    errorMessage = "API credentials not set. Please set them in settings.";
                    Log.e(LOGTAG, errorMessage);
                } else {
                    // Set credentials in API client
                    String username = credentials[0].trim();
                    // The password is passed exactly as stored, unlike the trimmed username, so
                    // any surrounding spaces remain part of it.
                    String password = credentials[1];
                    apiClient.setCredentials(username, password);

                    // Log credential details for debugging
                    Log.d(LOGTAG, "Set credentials for API client: " + username);
                    Log.d(LOGTAG, "Username length: " + username.length());
                    Log.d(LOGTAG, "Password length: " + password.length());

                    // Try to authenticate
                    boolean authenticated = apiClient.authenticate();
                    if (!authenticated) {
                        errorMessage = "Authentication failed: " + apiClient.getLastError();
                    } else {
                        Log.d(LOGTAG, "Authentication successful");

                        // Fetch trackers
                        List<TrackerRecord> trackers = apiClient.getTrackers();
                        // A null list becomes an exception so that the catch below turns the
                        // client's last error into the toast text, as "Error: " followed by that
                        // message.
                        if (trackers == null) throw new IllegalStateException(apiClient.getLastError());
                        Log.d(LOGTAG, "Retrieved " + trackers.size() + " trackers from API");

                        // Get detailed information for each tracker
                        for (TrackerRecord tracker : trackers) {
                            Log.d(LOGTAG, "Tracker from API: " + tracker.getTrackerId() +
                                  ", rawLastConnectionString = '" + tracker.getRawLastConnectionString() + "'");
                            try {
                                // Make sure we're using the current auth token
                                Log.d(LOGTAG, "Making API call to get device details for " + tracker.getTrackerId() +
                                      " using auth token: " + (apiClient.getAuthToken() != null ? "present" : "null"));

                                // Fills in the record passed to it, as the next log line's color
                                // shows. A failure is only logged: the tracker stays in the list
                                // but is not written to the store here.
                                boolean detailsSuccess = apiClient.fetchDeviceDetails(tracker);
                                if (!detailsSuccess) {
                                    Log.e(LOGTAG, "Failed to fetch device details for " + tracker.getTrackerId() +
                                          ": " + apiClient.getLastError());
                                } else {
                                    Log.d(LOGTAG, "Successfully fetched device details for " + tracker.getTrackerId() +
                                          ", color: " + tracker.getColor());

                                    // Save the tracker data immediately to ensure color is cached consistently
                                    if (trackerStore != null) {
                                        trackerStore.addTracker(tracker);
                                        Log.d(LOGTAG, "Updated tracker in memory store with color: " + tracker.getColor());
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LOGTAG, "Error fetching device details", e);
                            }
                        }

                        // An empty list counts as a failure: connected stays false and the toast
                        // reads "No devices found".
                        if (!trackers.isEmpty()) {
                            success = true;

                            // Update tracker list in UI - directly update the adapter
                            uiHandler.post(() -> {
                                // Checked on the main thread because the adapter exists only once
                                // the pane's UI has been built. Without it, trackerRecords and the
                                // last update time are left unchanged as well.
                                if (trackerAdapter != null) {
                                    // Update the adapter with new tracker data
                                    trackerAdapter.setTrackers(trackers);
                                    trackerRecords = new ArrayList<>(trackers);

                                    // Update last update time with proper format
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                    preferences.setLastUpdateTime(sdf.format(new Date()));

                                    Log.d(LOGTAG, "Updated tracker list with " + trackers.size() + " trackers");
                                }
                            });

                            // Start polling immediately
                            pollTrackerApi();
                        } else {
                            errorMessage = "No devices found";
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LOGTAG, "Error connecting to API", e);
                errorMessage = "Error: " + e.getMessage();
            } finally {
                // Cleared whatever the outcome, so a later tap can try again. The result is then
                // applied on the main thread, which is the only place connect sets connected.
                isConnecting = false;

                // Update UI on main thread
                final boolean finalSuccess = success;
                final String finalErrorMessage = errorMessage;

                // Runs after the whole attempt, including the submission of the first poll, so
                // connected becomes true only after that poll has already been started.
                uiHandler.post(() -> {
                    if (finalSuccess) {
                        // Update connect button appearance
                        connectButton.setImageResource(R.drawable.ic_link); // Use ic_link for both states
                        int successColor = ContextCompat.getColor(pluginContext, R.color.colorSuccess); // Always solid green
                        connectButton.setImageTintList(ColorStateList.valueOf(successColor));
                        connected = true;

                        // Update connection indicator - always solid green when connected
                        if (connectionIndicator != null) {
                            connectionIndicator.setBackgroundTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(pluginContext, R.color.colorSuccess)));
                        }

                        // Start countdown to next update
                        startUpdateCountdown();
                    } else {
                        // Ensure connection indicator shows error color
                        if (connectionIndicator != null) {
                            connectionIndicator.setBackgroundTintList(ColorStateList.valueOf(
                                ContextCompat.getColor(pluginContext, R.color.colorError)));
                        }

                        Toast.makeText(pluginContext, finalErrorMessage, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Clears connected first, which also stops the polling runnable from posting itself again. It
     * then retints the controls red, stops the countdown and removes the polling handler's pending
     * posts. connectButton must already be bound by initializeUI.
     */
    private void disconnect() {
        // Update connection indicator
        connected = false;

        // Update connect button to disconnected state
        connectButton.setImageResource(R.drawable.ic_link); // Use the same icon for consistency
        int errorColor = ContextCompat.getColor(pluginContext, R.color.colorError);
        connectButton.setImageTintList(ColorStateList.valueOf(errorColor));

        // Update connection indicator - always make it solid red when disconnected
        if (connectionIndicator != null) {
            connectionIndicator.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(pluginContext, R.color.colorError)));
        }

        // Stop countdown
        stopUpdateCountdown();
        Toast.makeText(pluginContext, "Disconnected from API", Toast.LENGTH_SHORT).show();

        // Stop API polling
        stopApiPolling();
    }

    // Method to show settings dialog
    private void showSettings() {
        if (dbHandler == null) {
            dbHandler = DBHandler.getInstance();
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MapView.getMapView().getContext());

            // Inflate the preferences layout
            LayoutInflater inflater = LayoutInflater.from(pluginContext);
            View dialogView = inflater.inflate(R.layout.custom_preferences_layout, null);

            // Find views
            EditText usernameEdit = dialogView.findViewById(R.id.pref_api_username_edit);
            EditText passwordEdit = dialogView.findViewById(R.id.pref_api_password_edit);
            EditText refreshIntervalEdit = dialogView.findViewById(R.id.pref_refresh_interval_edit);
            EditText staleTimeHoursEdit = dialogView.findViewById(R.id.pref_stale_time_hours_edit);
            Button saveButton = dialogView.findViewById(R.id.save_preferences_button);
            Button cancelButton = dialogView.findViewById(R.id.cancel_preferences_button);
            Switch autoConnectSwitch = dialogView.findViewById(R.id.pref_auto_connect_switch);
            RadioGroup speedUnitGroup = dialogView.findViewById(R.id.pref_speed_unit_group);
            RadioButton speedUnitMph = dialogView.findViewById(R.id.pref_speed_unit_mph);
            RadioButton speedUnitKmh = dialogView.findViewById(R.id.pref_speed_unit_kmh);

            // Load credentials from in-memory store first
            String[] credentials = null;
            if (trackerStore != null && trackerStore.hasCredentials()) {
                credentials = trackerStore.getCredentials();
            }

            // If not found in memory, try database
            if (credentials == null || credentials[0] == null || credentials[1] == null ||
                credentials[0].isEmpty() || credentials[1].isEmpty()) {

                credentials = dbHandler.getCredentials();
            }

            // Only set credentials if they exist
            if (credentials != null && credentials[0] != null && credentials[1] != null) {
                usernameEdit.setText(credentials[0]);
                passwordEdit.setText(credentials[1]);
            }

            // Load refresh interval from database directly
            String refreshInterval = dbHandler.getRefreshInterval();
            if (refreshInterval != null && !refreshInterval.isEmpty()) {
                refreshIntervalEdit.setText(refreshInterval);
            }

            // Update marker stale time (in HOURS)
            int savedStaleTimeMinutes = dbHandler.getMarkerStaleTime();
            if (savedStaleTimeMinutes > 0) {
                // Integer division shows whole hours only: 90 stored minutes appear as 1, and
                // saving the dialog unchanged then stores 60.
                int staleTimeHours = savedStaleTimeMinutes / 60; // Convert minutes to hours
                staleTimeHoursEdit.setText(String.valueOf(staleTimeHours)); // Display hours in dialog
            }

            // Set auto-connect switch state
            loadAutoConnectPreference();
            // The flag was re-read from the database just above, so the switch shows the stored
            // value rather than whatever the field last held.
            if (autoConnectSwitch != null) {
                autoConnectSwitch.setChecked(autoConnectEnabled);
            }

            // Load speed unit preference
            if (speedUnitGroup != null && preferences != null) {
                if (preferences.isSpeedUnitMph()) {
                    speedUnitMph.setChecked(true);
                } else {
                    speedUnitKmh.setChecked(true);
                }
            }

            // Save button click handler
            saveButton.setOnClickListener(v -> {
                // Applies the settings in a fixed order: interval, stale time, auto-connect, speed
                // unit, then credentials. A bad number in one field is reported with a toast and
                // skips only that field; the other settings are still saved and the dialog still
                // closes.
                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                String interval = refreshIntervalEdit.getText().toString().trim(); // Trim whitespace

                // Update refresh interval (in seconds)
                try {
                    // Basic validation (ensure it's a positive number if not empty)
                    if (!interval.isEmpty()) {
                        // Parsed only to validate. "0" or "-5" become "1", an empty field becomes
                        // "30", and "12" is kept as typed. "1e3" throws, and nothing is written
                        // for the interval.
                        int intervalValue = Integer.parseInt(interval); // Check if it's a valid number
                        if (intervalValue < 1) { // Minimum of 1 second
                           interval = "1";
                           Toast.makeText(pluginContext, "Minimum refresh interval is 1 second", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        interval = "30"; // Default to 30 seconds if empty
                    }

                    // Save the determined interval string (seconds)
                    preferences.setRefreshInterval(interval);
                    // The same string goes to preferences, the store and the database;
                    // scheduleNextPoll and the countdown read it from preferences on their next
                    // run.
                    trackerStore.saveRefreshInterval(interval);
                    dbHandler.saveRefreshInterval(interval); // Also save to database
                    Log.d(LOGTAG, "Saved refresh interval: " + interval);
                } catch (NumberFormatException e) {
                    Log.e(LOGTAG, "Invalid refresh interval format: " + interval, e);
                    Toast.makeText(pluginContext, "Invalid number format for refresh interval. Not saved.", Toast.LENGTH_SHORT).show();
                }

                // Update marker stale time (from HOURS in EditText, save as MINUTES)
                String staleTimeHoursStr = staleTimeHoursEdit.getText().toString().trim();
                try {
                    if (!staleTimeHoursStr.isEmpty()) {
                        // Hours are typed and minutes are stored: "2" saves 120, while "0" or any
                        // negative value saves 1440. An empty field leaves the stored stale time
                        // untouched.
                        int hours = Integer.parseInt(staleTimeHoursStr);

                        // Values below 1 hour fall back to 24 hours
                        if (hours < 1) {
                            hours = 24;
                            Toast.makeText(pluginContext, "Minimum stale time is 24 hours", Toast.LENGTH_SHORT).show();
                        }

                        int minutes = hours * 60;
                        preferences.setMarkerTimeoutMinutes(minutes); // Save minutes to Preferences
                        dbHandler.saveMarkerStaleTime(minutes); // Save minutes to Database
                        Log.d(LOGTAG, "Saved marker stale time: " + hours + " hours (" + minutes + " minutes)");
                    } else {
                        // If the field is empty, do not save to preferences/database for stale time
                        Log.d(LOGTAG, "Stale time field is empty, not saving.");
                    }
                } catch (NumberFormatException e) {
                    Log.e(LOGTAG, "Invalid stale time format: " + staleTimeHoursStr, e);
                    Toast.makeText(pluginContext, "Invalid number format for stale time. Not saved.", Toast.LENGTH_SHORT).show();
                }

                // Save auto-connect preference
                if (autoConnectSwitch != null) {
                    boolean autoConnect = autoConnectSwitch.isChecked();
                    // Writes to the database first; autoConnectEnabled changes only if that write
                    // does not throw.
                    saveAutoConnectPreference(autoConnect);
                    Log.d(LOGTAG, "Saved auto-connect preference: " + autoConnect);
                }

                // Save speed unit preference
                if (speedUnitGroup != null && preferences != null) {
                    int selectedId = speedUnitGroup.getCheckedRadioButtonId();
                    // Anything other than the mph button, including no selection (-1), is stored
                    // as km/h.
                    boolean useMph = (selectedId == R.id.pref_speed_unit_mph);
                    preferences.setSpeedUnitMph(useMph);
                    Log.d(LOGTAG, "Saved speed unit preference: " + (useMph ? "MPH" : "KMH"));
                }

                // Update Preferences object
                preferences.setApiUsername(username);
                preferences.setApiPassword(password);

                // Save credentials to both in-memory store and database
                trackerStore.saveCredentials(username, password);
                // Saved untrimmed and even when empty. connect later treats an empty user or
                // password as unset and shows the settings message.
                dbHandler.saveCredentials(username, password);

                // Notify that credentials have been updated
                try {
                    // Sent after the database write, so a handler that re-reads the database when
                    // this action arrives sees the new values.
                    Intent intent = new Intent("com.dravitra.plugin.CREDENTIALS_UPDATED");
                    AtakBroadcast.getInstance().sendBroadcast(intent);
                    Log.d(LOGTAG, "Credentials saved, notification sent");
                } catch (Exception e) {
                    Log.e(LOGTAG, "Error sending credential update broadcast", e);
                }

                Toast.makeText(pluginContext, "Preferences saved", Toast.LENGTH_SHORT).show();

                // Close the dialog
                if (currentDialog != null) {
                    currentDialog.dismiss();
                }

                // Check connection status after saving preferences
                Log.d(LOGTAG, "Checking connection status after saving preferences");

                // Posted so that connect runs after this click handler returns. When already
                // connected, the new values are stored but no reconnect is made here.
                if (!connected) {
                    // If not connected, try to connect
                    Log.d(LOGTAG, "Not connected, attempting to connect...");
                    uiHandler.post(this::connect);
                } else {
                    Log.d(LOGTAG, "Already connected, no need to reconnect");
                }
            });

            // Cancel button click handler
            cancelButton.setOnClickListener(v -> {
                if (currentDialog != null) {
                    currentDialog.dismiss(); // Dismiss the current dialog
                }
            });

            builder.setView(dialogView);
            // Kept in currentDialog so that the save and cancel handlers and onStop can dismiss
            // it.
            currentDialog = builder.create(); // Assign to currentDialog
            currentDialog.show();

        } catch (Exception e) {
            Log.e(LOGTAG, "Error showing settings dialog", e);
            Toast.makeText(pluginContext, "Error showing settings", Toast.LENGTH_SHORT).show();
        }
    }

    // Main method to poll tracker API
    private void pollTrackerApi() {
        // Submits one poll to pollingExecutor and returns at once. The task trims the store,
        // re-authenticates when needed, fetches the tracker list and the bulk device summary, runs
        // each summary device on its own future, waits for them, and posts the list to the table.
        // Its finally block always calls scheduleNextPoll, which posts a next run only while the
        // polling handler is set.
        Log.d(LOGTAG, "Polling API for trackers...");

        // Before onStart creates the pool, or after onStop shuts it down, polls are refused here
        // instead of failing in submit.
        if (pollingExecutor == null || pollingExecutor.isShutdown()) {
            Log.e(LOGTAG, "Polling executor is not available");
            return;
        }

        // Add the task to our list so we can track and potentially cancel it
        Future<?>[] taskRef = new Future<?>[1];

        // taskRef is a one-slot array so that the lambda can reach its own Future, which exists
        // only after submit returns. If the task ends first, its finally sees null, and the
        // removeIf below drops the finished entry.
        try {
            taskRef[0] = pollingExecutor.submit(() -> {
                try {
                    // Perform memory maintenance first
                    if (trackerStore != null) {
                        // Done at the start of every poll, even one that then fails to
                        // authenticate.
                        trackerStore.performMemoryMaintenance();
                    }

                    // Ensure we're authenticated before proceeding
                    if (!apiClient.isAuthenticated()) {
                        // One authentication attempt per poll. On failure the poll ends here, but
                        // the finally block still schedules the next one.
                        if (!apiClient.authenticate()) {
                            Log.e(LOGTAG, "Polling failed: Authentication error - " + apiClient.getLastError());
                            return;
                        }
                    }

                    // Fetch the tracker list
                    List<TrackerRecord> trackers = apiClient.getTrackers();

                    // A null list ends this poll without touching the table, so the earlier rows
                    // stay.
                    if (trackers == null) {
                        Log.e(LOGTAG, "Polling failed: API returned null trackers list. Error: " + apiClient.getLastError());
                        return;
                    }

                    Log.d(LOGTAG, "Poll successful, received " + trackers.size() + " records.");
                    // One-element arrays because the device futures must change them from other
                    // threads; they feed only the summary log line.
                    final int[] processedTrackers = {0};
                    final int[] skippedTrackers = {0};
                    final int[] markersCreated = {0};

                    // Get device summary directly to get locations
                    try {
                        // Get device summary data using bulk call
                        org.json.JSONArray deviceSummary = apiClient.getDeviceSummary();

                        // A null or empty summary skips every position and marker update for this
                        // poll, but the tracker list is still posted below.
                        if (deviceSummary != null && deviceSummary.length() > 0) {
                            Log.d(LOGTAG, "Fetched device summary data with " + deviceSummary.length() + " devices");

                            // Process each device in parallel, outside the polling pool that this poll holds a thread of
                            List<Future<?>> trackerFutures = new ArrayList<>();

                            // Each device gets its own future, so devices are not processed in
                            // summary order; this is why the counters are updated under locks.
                            for (int i = 0; i < deviceSummary.length(); i++) {
                                // runAsync without an executor uses the common ForkJoinPool. The
                                // task object receives this instance, the device, the shared
                                // tracker list and the three counters.
                                final org.json.JSONObject device = deviceSummary.getJSONObject(i);

                                // Submit task to process this device
                                Future<?> future = CompletableFuture.runAsync(new DeviceSummaryTask(
                                        this, device, trackers, processedTrackers, skippedTrackers, markersCreated));

                                trackerFutures.add(future);
                            }

                            // Wait for all device processing tasks to complete
                            for (Future<?> future : trackerFutures) {
                                try {
                                    // Waits for each future in turn, up to 30 s apiece, so one
                                    // slow device delays the waits for the rest. A timed-out
                                    // future is logged and keeps running.
                                    future.get(30, TimeUnit.SECONDS); // Wait up to 30 seconds for each task
                                } catch (InterruptedException e) {
                                    Log.w(LOGTAG, "Task interrupted, continuing with next task", e);
                                    // Restores the interrupt flag; each remaining get then throws
                                    // InterruptedException at once and is logged the same way.
                                    Thread.currentThread().interrupt();
                                } catch (Exception e) {
                                    Log.e(LOGTAG, "Error waiting for parallel task to complete", e);
                                }
                            }

                            Log.d(LOGTAG, "Processed " + processedTrackers[0] + " trackers from device summary using parallel processing. " +
                                  "Created " + markersCreated[0] + " map markers. " +
                                  "Skipped " + skippedTrackers[0] + " devices.");
                        } else {
                            Log.d(LOGTAG, "No device summary data returned from API");
                        }
                    } catch (Exception e) {
                        // Summary failures are only logged, so the tracker list fetched above is
                        // still posted to the table next.
                        Log.e(LOGTAG, "Error getting device summary or processing tracker data", e);
                    }

                    // Update UI with the results (on the main thread)
                    updateUiWithTrackerData(trackers);

                } catch (Exception e) {
                    Log.e(LOGTAG, "Error during API poll", e);
                } finally {
                    // Remove this task from our tracking list
                    if (taskRef[0] != null) {
                        activeTasks.remove(taskRef[0]);
                    }

                    // Schedule the next poll regardless of success or failure
                    scheduleNextPoll();
                }
            });

            // Add the task to our tracking list, without those that ended before they were added
            if (taskRef[0] != null) {
                activeTasks.add(taskRef[0]);
                activeTasks.removeIf(Future::isDone);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error submitting polling task", e);
            // Remove this task from tracking list if it exists
            if (taskRef[0] != null) {
                activeTasks.remove(taskRef[0]);
            }
        }
    }

    // Processes one device of the summary: new position, alert, stored point and marker
    void processSummaryDevice(org.json.JSONObject device, List<TrackerRecord> trackers,
                              int[] processedTrackers, int[] skippedTrackers, int[] markersCreated) {
        // Package-private, and takes the shared counters as one-element arrays so that concurrent
        // callers can add to them. It matches the device to a listed tracker by imei (or by its id
        // when imei is empty), takes the first entry of latestPoints, and updates position,
        // altitude, course and address on that record. It writes the store, clears the failure
        // count and makes a marker when both coordinates are non-zero. It raises exactly one of
        // the processed or skipped counters unless an exception ends the run.
        try {
            // Acquire a permit from the semaphore to limit parallel tasks
            taskSemaphore.acquire();
            // acquire comes before this try, so the finally releases only a permit that was
            // actually taken. An interrupt while waiting goes to the outer catch with nothing to
            // release.
            try {
                String imei = device.optString("imei", "");
                if (imei.isEmpty()) {
                    // optString yields an empty string, not null, for a missing field, so a device
                    // with neither field matches only a tracker whose ID is empty.
                    imei = device.optString("id", "");
                }

                // Find matching tracker in our list
                TrackerRecord matchedTracker = null;
                for (TrackerRecord tracker : trackers) {
                    // IDs are compared exactly, including case and spaces, and the first match
                    // wins. A tracker with a null ID throws here, which ends this device in the
                    // outer catch.
                    if (tracker.getTrackerId().equals(imei)) {
                        matchedTracker = tracker;
                        break;
                    }
                }

                if (matchedTracker != null) {
                    // Extract location data from the latestPoints field
                    org.json.JSONArray latestPoints = device.optJSONArray("latestPoints");
                    if (latestPoints != null && latestPoints.length() > 0) {
                        org.json.JSONObject latestPoint = latestPoints.getJSONObject(0);

                        // Extract GPS coordinates if available
                        if (latestPoint.has("location")) {
                            org.json.JSONObject location = latestPoint.getJSONObject("location");
                            // A missing lat or lng reads as 0. That 0 is still written to the
                            // record below, and the marker step then makes no marker call for it.
                            double lat = location.optDouble("lat", 0);
                            double lng = location.optDouble("lng", 0);

                            // Check for significant location change
                            boolean positionChanged = false;
                            // The old position is the one kept in the store at connect or at the last poll
                            TrackerRecord previous = trackerStore.getTracker(imei);
                            // Falls back to the record's own coordinates when the store has no
                            // entry for this imei yet.
                            double oldLat = previous != null ? previous.getLatitude() : matchedTracker.getLatitude();
                            double oldLng = previous != null ? previous.getLongitude() : matchedTracker.getLongitude();

                            // Any zero coordinate, old or new, skips the distance test, so the
                            // first fix after (0, 0) never raises an alert.
                            if (oldLat != 0 && oldLng != 0 && lat != 0 && lng != 0) {
                                // Calculate distance in meters using Haversine formula
                                double earthRadius = 6371000; // meters
                                double dLat = Math.toRadians(lat - oldLat);
                                double dLon = Math.toRadians(lng - oldLng);
                                double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                                          Math.cos(Math.toRadians(oldLat)) * Math.cos(Math.toRadians(lat)) *
                                          Math.sin(dLon/2) * Math.sin(dLon/2);
                                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
                                // Worked example: a move of 0.001 degrees of latitude gives dLat
                                // of about 1.745e-5 rad and a distance of about 111 m, which is
                                // over the 100 m limit.
                                double distance = earthRadius * c;

                                // If moved more than 100 meters, consider it a significant change
                                if (distance > 100) {
                                    positionChanged = true;
                                    Log.d(LOGTAG, "Significant location change detected for " +
                                          matchedTracker.getTrackerId() + " - moved " +
                                          String.format("%.1f", distance) + " meters");
                                }
                            }

                            matchedTracker.setLatitude(lat);
                            matchedTracker.setLongitude(lng);
                            // Written before the alert so that the next poll compares against this
                            // position rather than the one before it.
                            trackerStore.addOrUpdateTracker(matchedTracker);

                            // If position changed significantly and alerts are enabled, create an alert
                            if (positionChanged && preferences.isAlertOnLocationChange()) {
                                CotUtils.createTrackerAlert(pluginContext, matchedTracker);
                                Log.d(LOGTAG, "Created alert for tracker: " + matchedTracker.getTrackerId());
                            }
                        }

                        // Extract other data from latest point
                        if (latestPoint.has("altitude")) {
                            matchedTracker.setAltitude(latestPoint.optDouble("altitude", 0));
                        }

                        if (latestPoint.has("course")) {
                            matchedTracker.setCourse(latestPoint.optDouble("course", 0));
                        }

                        if (latestPoint.has("address")) {
                            matchedTracker.setAddress(latestPoint.optString("address", ""));
                        }

                        // Store the point for future reference
                        trackerStore.saveLatestTrackerPoint(imei, latestPoint);

                        // Reset failure count since we got a successful response
                        synchronized (trackerFailCounts) {
                            if (trackerFailCounts.containsKey(imei)) {
                                trackerFailCounts.remove(imei);
                            }
                        }

                        // Always create or update marker if we have valid coordinates
                        if (matchedTracker.getLatitude() != 0 && matchedTracker.getLongitude() != 0) {
                            // Uses the position just written, so a point with a 0 coordinate makes
                            // no marker call at all.
                            try {
                                Log.d(LOGTAG, "Attempting to create map marker for tracker: " + matchedTracker.getTrackerId() +
                                      " at " + matchedTracker.getLatitude() + ", " + matchedTracker.getLongitude());

                                boolean markerCreated = CotUtils.createTrackerMarker(
                                    pluginContext,
                                    matchedTracker,
                                    preferences
                                );

                                if (markerCreated) {
                                    // Each counter is locked on its own array, so the three counts
                                    // do not block one another.
                                    synchronized (markersCreated) {
                                        markersCreated[0]++;
                                    }
                                    Log.d(LOGTAG, "Successfully created map marker for tracker: " + matchedTracker.getTrackerId());
                                } else {
                                    Log.e(LOGTAG, "Failed to create map marker for tracker: " + matchedTracker.getTrackerId());
                                }
                            } catch (Exception e) {
                                Log.e(LOGTAG, "Exception creating marker for tracker " + matchedTracker.getTrackerId(), e);
                            }
                        } else {
                            Log.d(LOGTAG, "Skipping marker creation for tracker " + matchedTracker.getTrackerId() +
                                  " - Invalid coordinates: " + matchedTracker.getLatitude() + ", " + matchedTracker.getLongitude());
                        }

                        synchronized (processedTrackers) {
                            processedTrackers[0]++;
                        }
                    } else {
                        Log.d(LOGTAG, "No points data found for device " + imei);
                        synchronized (skippedTrackers) {
                            skippedTrackers[0]++;
                        }
                    }
                } else {
                    Log.d(LOGTAG, "Device " + imei + " from summary not found in our tracker list");
                    synchronized (skippedTrackers) {
                        skippedTrackers[0]++;
                    }
                }
            } finally {
                // Always release the semaphore permit
                taskSemaphore.release();
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error processing device in parallel task", e);
        }
    }

    /**
     * Called from the pool thread at the end of every poll. It posts apiPollingRunnable to the
     * polling handler after the interval from preferences: "45" gives 45 000 ms, an empty or
     * unparsable value gives the 10 s default, and 0 or less gives 1 s. Removing the runnable
     * first leaves a single pending run even when the runnable has already posted itself, and the
     * delay then counts from the end of the poll.
     */
    private void scheduleNextPoll() {
        // Read once: a disconnect on the main thread may clear them meanwhile
        Handler handler = apiPollingHandler;
        Runnable runnable = apiPollingRunnable;
        if (handler != null && runnable != null) {
            long intervalSeconds = 10; // Default interval
            try {
                // Get refresh interval from preferences
                if (preferences != null) {
                    String intervalStr = preferences.getRefreshInterval();
                    if (intervalStr != null && !intervalStr.isEmpty()) {
                        intervalSeconds = Long.parseLong(intervalStr);
                    } else {
                        Log.w(LOGTAG, "Refresh interval is null or empty, using default 10s");
                    }
                }
            } catch (NumberFormatException e) {
                Log.e(LOGTAG, "Error parsing refresh interval, using default 10s", e);
            }

            // Ensure minimum interval
            if (intervalSeconds < 1) {
                intervalSeconds = 1;
            }

            // Convert to milliseconds for handler
            long intervalMillis = intervalSeconds * 1000;

            Log.d(LOGTAG, "Scheduling next poll in " + intervalMillis + " ms (" + intervalSeconds + " seconds)");

            // Remove any existing callbacks
            handler.removeCallbacks(runnable);

            // Schedule the next poll
            handler.postDelayed(runnable, intervalMillis);
        } else {
            Log.w(LOGTAG, "Cannot schedule next poll - handler or runnable is null");
        }
    }

    /**
     * Registers a receiver for the credentials-updated action that re-reads the credentials from
     * the database and hands them to the API client and the in-memory store. A null array throws
     * and is logged; any non-null values are copied, empty ones included. The receiver is taken
     * out of registeredReceivers again if registration throws, so onStop unregisters it only when
     * it was registered.
     */
    private void registerCredentialsReceiver() {
        // Register a broadcast receiver to listen for credential updates
        IntentFilter filter = new IntentFilter("com.dravitra.plugin.CREDENTIALS_UPDATED");

        // Make sure we have a valid context
        if (pluginContext == null) {
            Log.e(LOGTAG, "Cannot register credentials receiver - plugin context is null");
            return;
        }

        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(LOGTAG, "Received credentials update notification");

                    // Reload credentials from database
                    try {
                        // First check if dbHandler is initialized
                        if (dbHandler != null) {
                            String[] credentials = dbHandler.getCredentials();
                            if (credentials[0] != null && credentials[1] != null) {
                                if (apiClient != null) {
                                    apiClient.setCredentials(credentials[0], credentials[1]);
                                    Log.d(LOGTAG, "Updated API client credentials");
                                }
                                trackerStore.saveCredentials(credentials[0], credentials[1]);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Error updating credentials", e);
                    }
                }
            };

            // Add to the list
            registeredReceivers.add(receiver);

            // Register receiver with version-appropriate flags
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pluginContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    pluginContext.registerReceiver(receiver, filter);
                }
                Log.d(LOGTAG, "Registered credentials receiver");
            } catch (Exception e) {
                Log.e(LOGTAG, "Error registering credentials receiver", e);
                // If registration failed, remove from list to avoid unregister errors
                registeredReceivers.remove(receiver);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error creating credentials receiver", e);
        }
    }

    /**
     * Register a broadcast receiver to listen for refresh interval updates
     */
    private void registerIntervalReceiver() {
        // Expects the new interval as the string extra "refresh_interval". A parsable value
        // updates refreshIntervalSeconds and preferences; when connected it also starts the
        // polling loop, which does nothing if a loop already exists, and restarts the countdown
        // with the new length. An unparsable value changes nothing, because parsing happens before
        // any write.
        IntentFilter filter = new IntentFilter("com.dravitra.plugin.INTERVAL_UPDATED");
        try {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(LOGTAG, "Received interval update notification");

                    // Get the new interval from the intent extras
                    String newInterval = intent.getStringExtra("refresh_interval");
                    Log.d(LOGTAG, "New interval: " + newInterval);

                    if (newInterval != null) {
                        try {
                            // Update refresh interval value
                            refreshIntervalSeconds = Integer.parseInt(newInterval);
                            preferences.setRefreshInterval(newInterval);
                            Log.d(LOGTAG, "Updated refresh interval to: " + refreshIntervalSeconds);

                            // If connected, make sure polling is running
                            if (connected) {
                                // Start polling unless already running
                                startApiPolling();

                                // Reset countdown timer
                                startUpdateCountdown();
                            }
                        } catch (NumberFormatException e) {
                            Log.e(LOGTAG, "Invalid refresh interval: " + newInterval);
                        }
                    }
                }
            };

            // Add to the list of registered receivers
            registeredReceivers.add(receiver);

            // Register the receiver with the correct flags depending on API level; other apps may not set the interval
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pluginContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                pluginContext.registerReceiver(receiver, filter);
            }

            Log.d(LOGTAG, "Registered interval receiver");
        } catch (Exception e) {
            Log.e(LOGTAG, "Error registering interval receiver", e);
        }
    }

    // Method to get the API client
    public LightbugApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Posts the list to the table on the main thread. A null or empty list changes nothing, and
     * nothing is posted while no main adapter exists.
     */
    private void updateUiWithTrackerData(List<TrackerRecord> trackers) {
        // Check if we have valid data
        if (trackers == null || trackers.isEmpty()) {
            return;
        }

        // Create a copy of the collection for thread safety
        final List<TrackerRecord> trackerCopy = new ArrayList<>(trackers);

        // Update the tracker adapter (Main View)
        if (trackerAdapter != null) {
            uiHandler.post(() -> {
                if (trackerAdapter != null) {
                    // The API list lacks the radios, so keep their rows
                    for (TrackerRecord record : trackerRecords) {
                        // For example, 5 API trackers and a previous list with 2 BLE rows give 7
                        // rows; the old list's non-BLE rows are dropped in favor of the fresh
                        // ones.
                        if ("BLE".equals(record.getType())) {
                            trackerCopy.add(record);
                        }
                    }
                    trackerRecords = trackerCopy;
                    trackerAdapter.setTrackers(trackerCopy);
                    // The alternate adapter is refreshed only while that layout is shown; the main
                    // adapter receives the rows in either case.
                    if (isAlternateView) {
                        updateAlternateViewData();
                    }
                    Log.d(LOGTAG, "Update complete - records: " + trackerCopy.size());
                }
            });
        }
    }

    // Start polling for API updates
    private void startApiPolling() {
        // Starts a loop on the main thread in which the runnable polls, then posts itself again
        // after the current preference interval, at least 1 s. A non-null apiPollingHandler means
        // a loop already exists, so a second call starts nothing.
        if (apiPollingHandler != null) {
            Log.d(LOGTAG, "API polling already running or scheduled");
            return;
        }

        apiPollingHandler = new Handler(Looper.getMainLooper());

        // Get the refresh interval from preferences
        int intervalSeconds = 10; // default
        try {
            if (preferences != null) {
                String intervalStr = preferences.getRefreshInterval();
                if (intervalStr != null && !intervalStr.isEmpty()) {
                    // "abc" keeps the 10 s default. This value is only the fallback the runnable
                    // uses when a later read of preferences gives nothing usable.
                    intervalSeconds = Integer.parseInt(intervalStr);
                    Log.d(LOGTAG, "Using refresh interval from preferences: " + intervalSeconds + " seconds");
                } else {
                    Log.w(LOGTAG, "Refresh interval preference is null or empty, using default 10s");
                }
            }
        } catch (NumberFormatException e) {
            Log.e(LOGTAG, "Error parsing refresh interval from preferences", e);
        }

        // Ensure we have a minimum reasonable value (at least 1 second)
        if (intervalSeconds < 1) {
            intervalSeconds = 1;
        }

        // Make a final copy of the interval for the Runnable to capture
        final int finalRefreshInterval = intervalSeconds;

        Log.d(LOGTAG, "Starting API polling with interval: " + finalRefreshInterval + " seconds");

        apiPollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops without posting again once disconnected or after stopApiPolling.
                if (connected && apiPollingHandler != null) {
                    Log.d(LOGTAG, "Polling API for updates...");
                    // pollTrackerApi returns right after submitting, so the post below is made
                    // before the poll ends; the poll's own scheduleNextPoll later removes it and
                    // posts a fresh one.
                    pollTrackerApi();

                    // Reschedule only if handler still exists
                    if (apiPollingHandler != null) {
                        // Re-read the interval in case it was updated in preferences
                        int currentInterval = finalRefreshInterval;
                        if (preferences != null) {
                            try {
                                String intervalStr = preferences.getRefreshInterval();
                                if (intervalStr != null && !intervalStr.isEmpty()) {
                                    currentInterval = Math.max(1, Integer.parseInt(intervalStr)); // at least 1 second
                                }
                            } catch (NumberFormatException e) {
                                Log.e(LOGTAG, "Error parsing current refresh interval", e);
                            }
                        }

                        // Convert seconds to milliseconds
                        int intervalMillis = currentInterval * 1000;
                        apiPollingHandler.postDelayed(this, intervalMillis);
                    }
                }
            }
        };

        // Start polling immediately
        if (apiPollingHandler != null) {
            apiPollingHandler.post(apiPollingRunnable);
        }
    }

    // Stop polling when disconnected
    private void stopApiPolling() {
        // Also clears the runnable, so scheduleNextPoll from a poll still running finds nothing to
        // post and the chain ends.
        if (apiPollingHandler != null) {
            apiPollingHandler.removeCallbacksAndMessages(null);
            apiPollingHandler = null;
        }
        apiPollingRunnable = null;
    }

    // Method to start countdown timer for next update
    private void startUpdateCountdown() {
        // Check if we have a valid countdown text view
        if (countdownTextView == null) {
            // Nothing starts until initializeUI has found the countdown text view in the layout
            // shown.
            Log.e(LOGTAG, "Countdown TextView is null, cannot start countdown");
            return;
        }

        // Now call the method that takes the TextView parameter
        startUpdateCountdown(countdownTextView);
    }

    // Method to start countdown timer for next update (with TextView parameter)
    private void startUpdateCountdown(TextView countdownText) {
        // Cancel any existing timer
        stopUpdateCountdown();

        // The previous timer was cancelled just above even when this view is null, so a null view
        // leaves no countdown running.
        if (countdownText == null) {
            Log.e(LOGTAG, "Countdown TextView is null");
            return;
        }

        // Default to 30 seconds if not set
        int refreshInterval = 30; // seconds

        // Try to get interval from preferences first
        try {
            if (preferences != null) {
                String prefInterval = preferences.getRefreshInterval(); // Returns seconds as string
                if (prefInterval != null && !prefInterval.isEmpty()) {
                    // Read again on each restart, so a new interval in preferences takes effect
                    // from the next cycle: "20" gives a 20 000 ms timer that ticks once a second.
                    refreshInterval = Integer.parseInt(prefInterval);
                    Log.d(LOGTAG, "Using refresh interval for countdown: " + refreshInterval);
                }
            }
        } catch (NumberFormatException e) {
            Log.e(LOGTAG, "Invalid refresh interval format for countdown", e);
            // Continue with default value
        }

        // Ensure we have a minimum reasonable value (at least 1 second)
        if (refreshInterval < 1) {
            refreshInterval = 1;
        }

        final long intervalMs = refreshInterval * 1000; // Convert to milliseconds for timer

        // Create a new timer
        updateCountdownTimer = new CountDownTimer(intervalMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division floors the remaining time: 12 400 ms left shows as 12 seconds.
                if (countdownText != null) {
                    // Update the countdown text
                    int secondsRemaining = (int) (millisUntilFinished / 1000);
                    countdownText.setText(String.format(
                        Locale.getDefault(),
                        "Next update in %d seconds",
                        secondsRemaining
                    ));
                }
            }

            @Override
            public void onFinish() {
                if (countdownText != null) {
                    countdownText.setText("Updating...");
                }

                // Trigger a poll if connected
                if (connected && apiClient != null && pollingExecutor != null) {
                    // Each finished countdown starts a poll of its own, alongside the handler loop
                    // when that is running. The restart below uses the countdownTextView field, so
                    // after a view switch the new layout's text view continues the count.
                    pollTrackerApi();
                }

                // Restart the timer for the next update
                startUpdateCountdown();
            }
        }.start();

        Log.d(LOGTAG, "Update countdown timer started");
    }

    // Method to stop countdown timer
    private void stopUpdateCountdown() {
        if (updateCountdownTimer != null) {
            updateCountdownTimer.cancel();
            updateCountdownTimer = null;
        }
    }

    /**
     * Sets pluginContext and the shared helpers without going through the service controller, and
     * copies a saved refresh interval from the database into preferences and the in-memory store.
     * Nothing here builds UI or registers receivers.
     */
    public void onCreate(Context context, Intent intent, SharedPreferences prefs) {
        context.setTheme(R.style.AppTheme);
        pluginContext = context;

        Log.d(LOGTAG, "onCreate");

        // Initialize database
        this.dbHandler = DBHandler.getInstance();

        // Initialize in-memory store
        this.trackerStore = InMemoryTrackerStore.getInstance();

        // Initialize preferences
        preferences = new Preferences(context);

        // Explicitly load the refresh interval from the database first
        try {
            String refreshInterval = dbHandler.getRefreshInterval();
            if (refreshInterval != null && !refreshInterval.isEmpty()) {
                Log.d(LOGTAG, "Loading saved refresh interval from database: " + refreshInterval);
                preferences.setRefreshInterval(refreshInterval);
                trackerStore.saveRefreshInterval(refreshInterval);
            } else {
                Log.d(LOGTAG, "No saved refresh interval found in database, using default");
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error loading refresh interval during initialization", e);
        }

        Log.d(LOGTAG, "Initialization complete");
    }

    /**
     * Opens an editable dialog for one record showing the serial, the name tag or else the
     * record's name, the role tag or else "Team", battery, speed and altitude. The save listener
     * receives this object, both edit fields, the record and the dialog; the pan button calls
     * panMapToTracker with the same record.
     */
    public void showDeviceDetailsDialog(TrackerRecord device) {
        try {
            // Get the MapView context instead of plugin context
            Context mapViewContext = MapView.getMapView().getContext();
            if (mapViewContext == null) {
                Log.e(LOGTAG, "Cannot show device details - MapView context is null");
                return;
            }

            // Create the dialog builder using the MapView context
            AlertDialog.Builder builder = new AlertDialog.Builder(mapViewContext);

            // Use the plugin context only for layout inflation
            LayoutInflater inflater = LayoutInflater.from(pluginContext);
            View dialogView = inflater.inflate(R.layout.device_details_dialog, null);

            // Get references to the views in the dialog
            TextView deviceIdText = dialogView.findViewById(R.id.device_id_text);
            EditText deviceNameEdit = dialogView.findViewById(R.id.device_name_edit);
            EditText deviceRoleEdit = dialogView.findViewById(R.id.device_role_edit);
            TextView batteryText = dialogView.findViewById(R.id.battery_text);
            TextView speedText = dialogView.findViewById(R.id.speed_text);
            TextView altitudeText = dialogView.findViewById(R.id.altitude_text);
            Button saveButton = dialogView.findViewById(R.id.save_button);
            Button cancelButton = dialogView.findViewById(R.id.cancel_button);
            ImageButton panButton = dialogView.findViewById(R.id.pan_to_map_button);

            // Set the device data in the dialog
            deviceIdText.setText(device.getSerial()); // Show the serial number, not tracker ID

            // Set the name field
            String nameTag = device.getNameTag();
            deviceNameEdit.setText(nameTag != null && !nameTag.isEmpty() ? nameTag
                   : device.getName());

             // Set the role field - use the role tag, otherwise default to "Team"
             String roleTag = device.getRoleTag();
             String roleToShow = roleTag != null && !roleTag.isEmpty() ? roleTag
                    : "Team";
             deviceRoleEdit.setText(roleToShow);

            // Set battery level
            batteryText.setText(String.format(Locale.US, "%d%%", device.getBattery()));

            // Convert speed from km/h to mph, unless km/h is the chosen unit
            double speed = preferences == null || preferences.isSpeedUnitMph() ? convertKmhToMph(device.getSpeed()) : device.getSpeed();
            // Speed is shown in mph when preferences is null or mph is chosen, so 50 km/h reads
            // "31.1"; with km/h chosen the stored value is shown as is. Battery 87 reads "87%",
            // and altitude 123.6 reads "124 m".
            speedText.setText(String.format(Locale.US, "%.1f", speed));

            // Set altitude
            altitudeText.setText(String.format(Locale.US, "%.0f m", device.getAltitude()));

            // Set up dialog
            builder.setView(dialogView);
            // Created before the listeners are set so that they can dismiss this dialog.
            AlertDialog dialog = builder.create();

            // Set button click listeners
            saveButton.setOnClickListener(new DeviceDetailsSaveListener(this, deviceNameEdit, deviceRoleEdit, device, dialog));

            cancelButton.setOnClickListener(v -> {
                dialog.dismiss();
            });

            // Set listener for the pan button
            if (panButton != null) {
                panButton.setOnClickListener(v -> {
                    Log.d(LOGTAG, "Pan button clicked for tracker: " + device.getTrackerId());
                    panMapToTracker(device);
                });
            } else {
                Log.e(LOGTAG, "Could not find pan_to_map_button in dialog layout.");
            }

            // Show the dialog
            dialog.show();

        } catch (Exception e) {
            Log.e(LOGTAG, "Error showing device details dialog", e);
            Toast.makeText(pluginContext, "Could not show device details", Toast.LENGTH_SHORT).show();
        }
    }

    // Save button of the device details dialog: name and role to the database, the cloud and the marker
    void saveDeviceDetails(EditText deviceNameEdit, EditText deviceRoleEdit,
                           TrackerRecord device, AlertDialog dialog, View v) {
        // Updates the record in place with trimmed values, then the database and the main adapter,
        // and dismisses the dialog without waiting for the network. On a new thread it sends name
        // and role to the API (both calls are made even if the first fails), then fetches the
        // device details again. After a successful fetch, if both coordinates are non-zero, it
        // posts a marker update to the main thread. An empty name tag falls back to the record's
        // name the next time the dialog opens.
        String newName = deviceNameEdit.getText().toString().trim();
        String newRole = deviceRoleEdit.getText().toString().trim();

        // Update the device record
        device.setNameTag(newName);
        device.setRoleTag(newRole);

        // Save to database
        if (dbHandler != null) {
            dbHandler.updateTrackerTags(device);
        }

        // Update the adapter to show changes
        if (trackerAdapter != null) {
            trackerAdapter.notifyDataSetChanged();
        }

        // Update tags through the API, off the main thread
        if (apiClient != null) new Thread(() -> {
            boolean nameSuccess = apiClient.updateTrackerName(device.getTrackerId(), newName);
            boolean roleSuccess = apiClient.updateTrackerRole(device.getTrackerId(), newRole);

            if (nameSuccess && roleSuccess) {
                Log.d(LOGTAG, "Successfully updated tags for tracker " + device.getTrackerId());
            } else {
                Log.e(LOGTAG, "Failed to update some tags for tracker " + device.getTrackerId());
            }

            // Force refresh of the tracker data to get updated information from the device
            if (apiClient.fetchDeviceDetails(device)) {
                Log.d(LOGTAG, "Successfully refreshed device data after tag update");

                if (device.getLatitude() != 0 && device.getLongitude() != 0) {
                    // Update marker on map to reflect new tags
                    uiHandler.post(() -> {
                        try {
                            boolean success = CotUtils.createTrackerMarker(pluginContext, device, preferences);
                            if (success) {
                                Log.d(LOGTAG, "Successfully updated CoT marker with new tags");
                            } else {
                                Log.e(LOGTAG, "Failed to update CoT marker with new tags");
                            }
                        } catch (Exception e) {
                            Log.e(LOGTAG, "Error updating CoT marker with new tags", e);
                        }
                    });
                }
            } else {
                Log.e(LOGTAG, "Failed to refresh device data after tag update");
            }
        }).start();

        dialog.dismiss();
    }

    // Refresh interval in seconds used for CoT stale time
    private int getRefreshInterval() {
        // A constant 30, so each CoT event from createCotEvent goes stale 30 s after its time.
        return 30;
    }

    // Helper method for running code on UI thread
    private void runOnUiThread(Runnable action) {
        // Always posts, even when called on the main thread, so the action runs after the current
        // message finishes rather than at once.
        uiHandler.post(action);
    }

    // Update CoT markers for all trackers
    private void updateAllCotMarkers() {
        Log.d(LOGTAG, "Updating all CoT markers");

        // Get all active trackers from the database
        List<TrackerRecord> activeTrackers = dbHandler.getLatestTrackerRecords(true);

        Log.d(LOGTAG, "Found " + activeTrackers.size() + " trackers to update");

        // Update CoT marker for each tracker
        for (TrackerRecord trackerRecord : activeTrackers) {
            // Only update if we have valid coordinates
            if (trackerRecord.getLatitude() != 0 && trackerRecord.getLongitude() != 0) {
                Log.d(LOGTAG, "Updating CoT marker for tracker: " + trackerRecord.getTrackerId());
                CotUtils.createTrackerMarker(pluginContext, trackerRecord, preferences);
            }
        }
    }

    /**
     * Refreshes only the layout being shown, from trackerRecords; the other layout gets the rows
     * when toggleView or initializeUI next fills it.
     */
    private void updateCurrentView() {
        if (isAlternateView) {
            updateAlternateViewData();
        } else {
            updateMainViewData();
        }
    }

    /**
     * Builds and wires the alternate adapter once, if none exists yet, then gives it
     * trackerRecords. The header sort listeners are attached only in that first build. Relies on
     * alternateView, which onStart inflates.
     */
    private void updateAlternateViewData() {
        try {
            RecyclerView recyclerView = alternateView.findViewById(R.id.alternate_recycler_view);
            if (recyclerView != null) {
                // If the adapter isn't set yet, create a new one
                if (alternateAdapter == null) {
                    alternateAdapter = new AlternateTrackerAdapter(pluginContext);
                    recyclerView.setAdapter(alternateAdapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(pluginContext));

                    // Set up header click listeners
                    View deviceIdHeader = alternateView.findViewById(R.id.device_id);
                    View nameHeader = alternateView.findViewById(R.id.name);
                    View addressHeader = alternateView.findViewById(R.id.address);
                    View lastUpdatedHeader = alternateView.findViewById(R.id.last_updated);
                    View batteryHeader = alternateView.findViewById(R.id.battery);

                    Log.d(LOGTAG, "Header views found: deviceId=" + (deviceIdHeader != null) +
                          ", name=" + (nameHeader != null) +
                          ", address=" + (addressHeader != null) +
                          ", lastUpdated=" + (lastUpdatedHeader != null) +
                          ", battery=" + (batteryHeader != null));

                    alternateAdapter.setColumnHeaderClickListeners(
                            deviceIdHeader,
                            nameHeader,
                            addressHeader,
                            lastUpdatedHeader,
                            batteryHeader
                    );

                    // Setup item click listener
                    alternateAdapter.setItemClickListener((tracker, position) -> {
                        showDeviceDetailsDialog(tracker);
                    });
                }

                // Update the adapter with our current tracker records
                alternateAdapter.setTrackers(trackerRecords);

                Log.d(LOGTAG, "Alternate view data updated with " + trackerRecords.size() + " records");
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error updating alternate view: " + e.getMessage(), e);
        }
    }

    /**
     * Gives the main adapter trackerRecords, then attaches it again with a new layout manager. It
     * needs the adapter that initializeUI or setupTrackerTable bound.
     */
    private void updateMainViewData() {
        try {
            RecyclerView recyclerView = mainView.findViewById(R.id.detection_recycler_view);
            if (recyclerView != null) {
                // Update the adapter with our current tracker records
                trackerAdapter.setTrackers(trackerRecords);
                recyclerView.setAdapter(trackerAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(pluginContext));

                Log.d(LOGTAG, "Main view data updated with " + trackerRecords.size() + " records");
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error updating main view: " + e.getMessage(), e);
        }
    }

    // Central initialization method for all UI controls
    private void initializeUI(View view) {
        // Binds the control fields to the given layout, so after a switch the connect button,
        // indicator and countdown fields point at the layout now shown. It sets the version label,
        // colors the controls from connected, restarts the countdown when connected, and puts a
        // fresh adapter holding trackerRecords on the RecyclerView selected by isAlternateView. A
        // missing connect or settings button throws, and the exception is logged and skips the
        // remaining steps.
        try {
            // Initialize main UI controls
            connectButton = view.findViewById(R.id.connect_button);
            settingsButton = view.findViewById(R.id.settings_button);
            connectionIndicator = view.findViewById(R.id.connection_indicator);

            // Find the countdown text view
            countdownTextView = view.findViewById(R.id.countdown_text);
            if (countdownTextView != null) {
                // Always make it visible
                countdownTextView.setVisibility(View.VISIBLE);

                // If we're already connected, ensure the timer is running
                if (connected) {
                    startUpdateCountdown(countdownTextView);
                }
            } else {
                Log.e(LOGTAG, "Could not find countdown_text view in layout");
            }

            // Find version text and set plugin name and version
            TextView versionText = view.findViewById(R.id.version_text);
            if (versionText != null) {
                try {
                    // Get version from BuildConfig using reflection
                    String versionName = "1.0.0"; // Default version
                    String gitHash = "cb467ef"; // Default git hash if not available

                    try {
                        // Looked up by name at run time. If the class or VERSION_NAME is absent,
                        // the defaults above stay; without GIT_HASH, VERSION_CODE fills the part
                        // in parentheses.
                        Class<?> buildConfig = Class.forName("com.brarerex.plugin.BuildConfig");

                        // Get version name
                        Field versionNameField = buildConfig.getField("VERSION_NAME");
                        versionName = (String) versionNameField.get(null);

                        // Try to get git hash, but don't fail if it's not available
                        try {
                            Field gitHashField = buildConfig.getField("GIT_HASH");
                            gitHash = (String) gitHashField.get(null);
                        } catch (NoSuchFieldException e) {
                            // GIT_HASH not available, try version code as fallback
                            try {
                                Field versionCodeField = buildConfig.getField("VERSION_CODE");
                                int versionCode = (Integer) versionCodeField.get(null);
                                gitHash = String.valueOf(versionCode);
                            } catch (NoSuchFieldException e2) {
                                Log.w(LOGTAG, "Could not get build version from BuildConfig, using default", e2);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(LOGTAG, "Could not get version from BuildConfig, using default", e);
                    }

                    String version = "GoTAK Trackers " + versionName + " (" + gitHash + ")";

                    // Cut everything after the first ")"
                    int closingParenIndex = version.indexOf(")");
                    // For example, version "2.1" and hash "abc" give a label ending in "2.1 (abc)"
                    // with nothing cut; a version name containing ")" would end the label at that
                    // character.
                    if (closingParenIndex > 0) {
                        version = version.substring(0, closingParenIndex + 1);
                    }

                    versionText.setText(version);
                } catch (Exception e) {
                    Log.e(LOGTAG, "Error setting version text", e);
                    versionText.setText("GoTAK Trackers");
                }
            }

            // Set click listeners
            connectButton.setOnClickListener(this);
            settingsButton.setOnClickListener(this);

            // Ensure connection indicator shows correct state
            if (connectionIndicator != null) {
                connectionIndicator.setBackgroundTintList(
                    ColorStateList.valueOf(ContextCompat.getColor(pluginContext,
                    connected ? R.color.colorSuccess : R.color.colorError)));
            }

            // Set initial state for connect button
            if (connected) {
                // Set to green link icon when connected
                connectButton.setContentDescription(pluginContext.getString(R.string.disconnect));
                connectButton.setImageResource(R.drawable.ic_link);
                connectButton.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(pluginContext, R.color.colorSuccess)));

                // Also ensure connection indicator is green
                if (connectionIndicator != null) {
                    connectionIndicator.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(pluginContext, R.color.colorSuccess)));
                }
            } else {
                // Set to red link icon when disconnected
                connectButton.setContentDescription(pluginContext.getString(R.string.connect));
                connectButton.setImageResource(R.drawable.ic_link);
                connectButton.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(pluginContext, R.color.colorError)));

                // Also ensure connection indicator is red
                if (connectionIndicator != null) {
                    connectionIndicator.setBackgroundTintList(
                        ColorStateList.valueOf(ContextCompat.getColor(pluginContext, R.color.colorError)));
                }
            }

            // Initialize view switch button
            viewSwitchButton = view.findViewById(R.id.view_switch_button);
            if (viewSwitchButton != null) {
                viewSwitchButton.setOnClickListener(v -> toggleView());
            }

            // Initialize RecyclerView based on current view
            RecyclerView recyclerView;
            // Must agree with the layout passed in. isAlternateView is read here, so a caller
            // passing the other layout finds no RecyclerView and binds no adapter.
            if (isAlternateView) {
                recyclerView = view.findViewById(R.id.alternate_recycler_view);
            } else {
                recyclerView = view.findViewById(R.id.detection_recycler_view);
            }

            if (recyclerView != null) {
                // Tells the RecyclerView that its own size does not depend on the adapter
                // contents, so item changes do not trigger a full relayout.
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(pluginContext));

                if (isAlternateView) {
                    alternateAdapter = new AlternateTrackerAdapter(pluginContext);
                    // Update with current tracker records immediately
                    alternateAdapter.setTrackers(trackerRecords);
                    alternateAdapter.setItemClickListener((tracker, position) -> showDeviceDetailsDialog(tracker));
                    recyclerView.setAdapter(alternateAdapter);
                } else {
                    trackerAdapter = new TrackerAdapter(pluginContext);
                    // Update with current tracker records immediately
                    trackerAdapter.setTrackers(trackerRecords);
                    trackerAdapter.setOnItemClickListener((tracker, position) -> showDeviceDetailsDialog(tracker));
                    recyclerView.setAdapter(trackerAdapter);
                }
            }

            Log.d(LOGTAG, "UI initialized successfully");

        } catch (Exception e) {
            Log.e(LOGTAG, "Error initializing UI", e);
        }
    }

    /**
     * Called from showPane right after initializeUI, and replaces the adapter bound there with a
     * new one. It ties the six header views to sort columns 0 to 5 of that adapter and opens the
     * details dialog on a row tap. A missing RecyclerView throws on the first call, and the rest
     * is skipped.
     */
    private void setupTrackerTable() {
        try {
            // Initialize RecyclerView
            RecyclerView recyclerView = mainView.findViewById(R.id.detection_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(pluginContext));

            // Initialize adapter with the correct context
            trackerAdapter = new TrackerAdapter(pluginContext);
            recyclerView.setAdapter(trackerAdapter);

            // Setup column header click listeners for sorting
            View deviceIdHeader = mainView.findViewById(R.id.device_id_header);
            View nameHeader = mainView.findViewById(R.id.name_tag_header);
            View roleHeader = mainView.findViewById(R.id.role_tag_header);
            View speedHeader = mainView.findViewById(R.id.speed_header);
            View altitudeHeader = mainView.findViewById(R.id.altitude_header);
            View batteryHeader = mainView.findViewById(R.id.battery_header);

            if (deviceIdHeader != null) deviceIdHeader.setOnClickListener(v -> trackerAdapter.sortByColumn(0));
            if (nameHeader != null) nameHeader.setOnClickListener(v -> trackerAdapter.sortByColumn(1));
            if (roleHeader != null) roleHeader.setOnClickListener(v -> trackerAdapter.sortByColumn(2));
            if (speedHeader != null) speedHeader.setOnClickListener(v -> trackerAdapter.sortByColumn(3));
            if (altitudeHeader != null) altitudeHeader.setOnClickListener(v -> trackerAdapter.sortByColumn(4));
            if (batteryHeader != null) batteryHeader.setOnClickListener(v -> trackerAdapter.sortByColumn(5));

            // Set item click listener
            trackerAdapter.setOnItemClickListener(new TrackerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(TrackerRecord tracker, int position) {
                    showDeviceDetailsDialog(tracker);
                }
            });

            Log.d(LOGTAG, "Tracker table setup completed");
        } catch (Exception e) {
            Log.e(LOGTAG, "Error setting up tracker table", e);
        }
    }

    /**
     * Leaves autoConnectEnabled unchanged when dbHandler is null, and sets it to false if the read
     * throws.
     */
    private void loadAutoConnectPreference() {
        try {
            if (dbHandler != null) {
                autoConnectEnabled = dbHandler.getAutoConnectEnabled();
                Log.d(LOGTAG, "Loaded auto-connect preference: " + autoConnectEnabled);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error loading auto-connect preference", e);
            autoConnectEnabled = false; // Default to false if error
        }
    }

    /**
     * On a failed or skipped write the field keeps its old value, so autoConnectEnabled never
     * differs from what was last stored successfully.
     */
    private void saveAutoConnectPreference(boolean enabled) {
        try {
            if (dbHandler != null) {
                dbHandler.saveAutoConnectEnabled(enabled);
                autoConnectEnabled = enabled;
                Log.d(LOGTAG, "Saved auto-connect preference: " + enabled);
            }
        } catch (Exception e) {
            Log.e(LOGTAG, "Error saving auto-connect preference", e);
        }
    }
}
