/*
 * Feeds a RecyclerView table of tracker records, one row per TrackerRecord, showing name,
 * shortened address, time since last connection, battery level and a colored status dot.
 * setTrackers copies an incoming list into the adapter's own list and re-applies whatever column
 * sort was last chosen, so the sort column and direction kept in shared fields survive each
 * refresh. Header views given to setColumnHeaderClickListeners call sortByColumn when tapped; it
 * toggles direction for a repeated column and sorts the held list in place. In a row, tapping the
 * name or the dot pans the ATAK map to the tracker. Tapping elsewhere goes to a registered
 * OnItemClickListener or, without one, to a TrackerAdapter details dialog reached through the
 * BrareRex instance.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.atakmap.android.maps.MapView;
import com.atakmap.android.util.ATAKUtilities;
import com.atakmap.coremap.maps.coords.GeoPoint;
import com.btechtak.plugin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps a private list of records in display order; the RecyclerView reads it through getItemCount
 * and onBindViewHolder, and the adapter's own changes to it are followed by notifyDataSetChanged.
 */
public class AlternateTrackerAdapter extends RecyclerView.Adapter<AlternateTrackerAdapter.ViewHolder> {
    private static final String LOGTAG = "AlternateTrackerAdapter";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
    
    private final Context context;
    /**
     * Rows in display order; setTrackers replaces the contents in full and sortByColumn sorts them
     * in place, while getTrackers hands out this same list object.
     */
    private List<TrackerRecord> trackers = new ArrayList<>();
    /**
     * Optional; when set it takes over whole-row taps, so the details-dialog path in
     * onBindViewHolder only runs while this is null.
     */
    private OnItemClickListener listener;
    
    // Column identifiers and header references
    public static final int COLUMN_DEVICE_ID = 0;
    public static final int COLUMN_NAME = 1;
    public static final int COLUMN_ADDRESS = 2;
    public static final int COLUMN_LAST_UPDATED = 3;
    public static final int COLUMN_BATTERY = 4;
    /**
     * Kept only so updateSortIndicators can reset their backgrounds; all five stay null until
     * setColumnHeaderClickListeners runs.
     */
    private View deviceIdHeader, nameHeader, addressHeader, lastUpdatedHeader, batteryHeader;
    
    // Sorting
    private boolean isAscendingSortOrder = true;

    /**
     * -1 means no column has been chosen yet, and setTrackers then keeps the incoming order;
     * otherwise it holds whatever int was last passed to sortByColumn.
     */
    private int currentSortColumnId = -1; // Track which column is currently being sorted
    
    public AlternateTrackerAdapter(Context context) {
        // The context is used for Toasts and to build a fallback TrackerAdapter when the plugin
        // has none.
        this.context = context;
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
    
    // Alias of setOnItemClickListener
    public void setItemClickListener(OnItemClickListener listener) {
        // Both setters write the same field, so whichever is called last wins.
        this.listener = listener;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alternate_table_row, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrackerRecord tracker = trackers.get(position);
        
        // Set name
        String name = tracker.getNameTag();
        // Falls back to the serial when the name tag is null or empty, which is the same key the
        // name comparator sorts on.
        holder.nameText.setText(name != null && !name.isEmpty() ? name : tracker.getSerial());
        
        // Format address
        String address = tracker.getAddress();
        if (address != null) {
            // Replace full country names, each a whole part of the address, with abbreviations
            address = address.replaceAll("(?<=^|, )United Kingdom(?=,|$)", "UK");
            address = address.replaceAll("(?<=^|, )United States of America(?=,|$)", "USA");
            // Because the lookahead needs a comma or the end, "United States" cannot match inside
            // the longer form handled above, and "America" below only matches a part that is
            // exactly that word.
            address = address.replaceAll("(?<=^|, )United States(?=,|$)", "USA");
            address = address.replaceAll("(?<=^|, )America(?=,|$)", "USA");
            address = address.replaceAll("(?<=^|, )Great Britain(?=,|$)", "UK");
            address = address.replaceAll("(?<=^|, )England(?=,|$)", "UK");
            address = address.replaceAll("(?<=^|, )Scotland(?=,|$)", "UK");
            address = address.replaceAll("(?<=^|, )Wales(?=,|$)", "UK");
            address = address.replaceAll("(?<=^|, )Northern Ireland(?=,|$)", "UK");
            
            holder.addressText.setText(address);
        } else {
            // Clearing is needed because the holder is recycled and would otherwise keep the
            // previous row's address.
            holder.addressText.setText("");
        }
        
        // Time since last connection
        String lastConnectionStr = tracker.getRawLastConnectionString();
        if (lastConnectionStr != null && !lastConnectionStr.isEmpty()) {
            try {
                // Parse the last connection time
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                // The quoted Z is matched as plain text, not read as a zone, so UTC must be set
                // here or the stamp would be read as device local time.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date lastConnectionDate = sdf.parse(lastConnectionStr);
                
                if (lastConnectionDate != null) {
                    // Calculate time difference
                    long diffMs = System.currentTimeMillis() - lastConnectionDate.getTime();
                    // Each unit is a truncating division of the same millisecond difference, so
                    // the smaller unit is shown as a remainder: 5 days 12 hours 30 minutes gives
                    // diffDays 5 and diffHours 132, and 132 % 24 yields "5d, 12h".
                    long diffMinutes = diffMs / (60 * 1000);
                    long diffHours = diffMs / (60 * 60 * 1000);
                    long diffDays = diffMs / (24 * 60 * 60 * 1000);
                    
                    // Format time since last connection
                    StringBuilder timeDiff = new StringBuilder();
                    
                    // For days, format as Xd, Yh (e.g., "5d, 12h")
                    if (diffDays > 0) {
                        // Only the two largest units are shown, and a zero remainder is dropped,
                        // so exactly 2 days shows "2d" rather than "2d, 0h".
                        timeDiff.append(diffDays).append("d");
                        if (diffHours % 24 > 0) {
                            timeDiff.append(", ").append(diffHours % 24).append("h");
                        }
                    } 
                    // For less than a day but more than an hour, format as Xh, Ym (e.g., "3h, 15m")
                    else if (diffHours > 0) {
                        timeDiff.append(diffHours).append("h");
                        if (diffMinutes % 60 > 0) {
                            timeDiff.append(", ").append(diffMinutes % 60).append("m");
                        }
                    } 
                    // For less than an hour, format as Xm (e.g., "45m")
                    else {
                        // Under an hour the full minute count is shown, including "0m" below one
                        // minute; a stamp 3 minutes in the future gives -3 minutes while hours and
                        // days truncate to 0, so it shows "-3m".
                        timeDiff.append(diffMinutes).append("m");
                    }
                    
                    // Display the formatted time difference without any prefix or suffix
                    holder.lastUpdatedText.setText(timeDiff.toString());
                } else {
                    holder.lastUpdatedText.setText("--");
                }
            } catch (Exception e) {
                // Any parse failure is logged and shown as "--", the same text used when no stamp
                // exists.
                Log.e(LOGTAG, "Error parsing last connection time: " + lastConnectionStr, e);
                holder.lastUpdatedText.setText("--");
            }
        } else {
            holder.lastUpdatedText.setText("--");
        }
        
        // Battery level with color coding
        int batteryLevel = tracker.getBattery();
        // A negative battery value counts as no reading and shows "--"; 0 and above shows as a
        // percentage.
        if (batteryLevel >= 0) {
            holder.batteryText.setText(String.format(Locale.US, "%d%%", batteryLevel));
            
            // Set battery text color based on level
            if (batteryLevel > 50) {
                // Above 50 is green, 16 through 50 orange, 15 and below red; for example 50 shows
                // orange and 15 shows red.
                holder.batteryText.setTextColor(android.graphics.Color.GREEN);
            } else if (batteryLevel <= 15) {
                holder.batteryText.setTextColor(android.graphics.Color.RED);
            } else {
                holder.batteryText.setTextColor(android.graphics.Color.rgb(255, 165, 0)); // Orange
            }
        } else {
            holder.batteryText.setText("--");
            // The color is set on every branch because a recycled holder keeps whatever text color
            // it was last given.
            holder.batteryText.setTextColor(android.graphics.Color.WHITE);
        }
        
        // Get the color name or use Cyan as fallback
        String colorName = tracker.getColorTag();
        
        // If colorName is null or empty, or invalid, use Cyan as fallback
        if (colorName == null || colorName.isEmpty() || !ColorUtils.isValidColorName(colorName)) {
            // Use cyan as the default color
            int cyanColor = ColorUtils.getColorForName("Cyan");
            
            // Set the status indicator to visible with cyan background
            // Use the circle_indicator drawable from resources but override with cyan color
            holder.statusIndicator.setBackgroundResource(R.drawable.circle_indicator);
            // Tinting keeps the circle_indicator shape while replacing its fill; a null, empty or
            // ColorUtils-rejected name gets Cyan, so every row shows a dot.
            holder.statusIndicator.setBackgroundTintList(android.content.res.ColorStateList.valueOf(cyanColor));
            holder.statusIndicator.setVisibility(View.VISIBLE);
            
        } else {
            // Set the status indicator color using a valid color name
            int color = ColorUtils.getColorForName(colorName);
            
            // Use the circle_indicator drawable from resources but override with tracker color
            holder.statusIndicator.setBackgroundResource(R.drawable.circle_indicator);
            // Visibility is set explicitly in both branches, so a recycled holder never keeps a
            // hidden dot.
            holder.statusIndicator.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
            holder.statusIndicator.setVisibility(View.VISIBLE);
           
        }
        

        
        // Clear any previous click listeners to avoid conflicts
        holder.itemView.setOnClickListener(null);
        // Clearing and then reassigning means each listener captures the record of the current
        // bind, not one from an earlier use of this recycled holder.
        holder.nameText.setOnClickListener(null);
        holder.statusIndicator.setOnClickListener(null);

        // Set click listener for the Name TextView to pan map
        holder.nameText.setOnClickListener(v -> {
            Log.d(LOGTAG, "Alternate view Name clicked, panning map to: " + tracker.getTrackerId());
            // The name and the dot have their own listeners, so taps on them are handled there and
            // pan the map rather than reaching the row listener below.
            panMapToTrackerWithScale(tracker);
        });

        // Set click listener for the Status Indicator to pan map
        holder.statusIndicator.setOnClickListener(v -> {
            Log.d(LOGTAG, "Alternate view Status Indicator clicked, panning map to: " + tracker.getTrackerId());
            panMapToTrackerWithScale(tracker);
        });

        // Set click listener for the whole item to open details dialog
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at tap time, not captured at bind, so it follows later
                // moves; it can be RecyclerView.NO_POSITION when the holder has no current adapter
                // position.
                listener.onItemClick(tracker, holder.getBindingAdapterPosition());
                return;
            }
            // Show the device details dialog through a TrackerAdapter
            try {
                Log.e(LOGTAG, "===== CLICKED ALTERNATE ROW, CALLING MAIN VIEW DETAILS PANE =====");
                
                // Get the BrareRex instance
                BrareRex plugin = BrareRex.getInstance();
                if (plugin != null) {
                    // Try to get existing TrackerAdapter instance
                    TrackerAdapter trackerAdapter = plugin.getTrackerAdapter();

                    // Prefers the plugin's shared TrackerAdapter; without one, a throwaway
                    // TrackerAdapter built on this adapter's context shows the dialog.
                    if (trackerAdapter != null) {
                        // Use existing TrackerAdapter instance
                        trackerAdapter.showDeviceDetailsDialog(tracker);
                    } else {
                        // Fall back to a temporary TrackerAdapter instance
                        TrackerAdapter tempAdapter = new TrackerAdapter(context);
                        tempAdapter.showDeviceDetailsDialog(tracker);
                    }
                } else {
                    Log.e(LOGTAG, "Critical error: BrareRex instance is null");
                    Toast.makeText(context, "Error: Could not show device details", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any exception from the dialog path is caught, so a failed tap ends in a log
                // entry and a Toast instead of escaping the click handler.
                Log.e(LOGTAG, "Critical error showing device details", e);
                Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return trackers.size();
    }
    
    public void setTrackers(List<TrackerRecord> trackers) {
        // The held list is cleared even when the argument is null, so passing null empties the
        // table.
        this.trackers.clear();
        if (trackers != null) {
            // Create a copy of the tracker list
            List<TrackerRecord> sortedTrackers = new ArrayList<>(trackers);
            
            // Apply current sort if we have a sort column and not -1 (unset)
            if (currentSortColumnId != -1) {
                // Rebuilds the comparator for the stored column so a refresh keeps the order last
                // chosen; unlike sortByColumn, nothing is toggled here.
                Comparator<TrackerRecord> comparator = null;
                
                // Create the appropriate comparator based on the current sort column
                if (currentSortColumnId == COLUMN_DEVICE_ID) {
                    comparator = Comparator.comparing(TrackerRecord::getSerial);
                } else if (currentSortColumnId == COLUMN_NAME) {
                    comparator = Comparator.comparing(record -> {
                        String nameTag = record.getNameTag();
                        return (nameTag != null && !nameTag.isEmpty()) ? nameTag : record.getSerial();
                    });
                } else if (currentSortColumnId == COLUMN_ADDRESS) {
                    comparator = Comparator.comparing(record -> {
                        String address = record.getAddress();
                        return address != null ? address : "";
                    });
                } else if (currentSortColumnId == COLUMN_LAST_UPDATED) {
                    // Missing or unparsable stamps map to the epoch, so they count as oldest:
                    // first when ascending, last when descending. Parse errors on this path are
                    // not logged.
                    comparator = Comparator.comparing(record -> {
                        String lastConnection = record.getRawLastConnectionString();
                        if (lastConnection != null && !lastConnection.isEmpty()) {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                return sdf.parse(lastConnection);
                            } catch (Exception e) {
                                return new Date(0); // Default to epoch for invalid dates
                            }
                        }
                        return new Date(0);
                    });
                } else if (currentSortColumnId == COLUMN_BATTERY) {
                    // Negative battery values, shown as "--", sort below 0% when ascending.
                    comparator = Comparator.comparingInt(TrackerRecord::getBattery);
                }
                
                // Apply the comparator with correct sort direction
                if (comparator != null) {
                    if (!isAscendingSortOrder) {
                        comparator = comparator.reversed();
                    }
                    // Sorting the copy leaves the caller's list in its original order;
                    // Collections.sort is stable, so records with equal keys keep their incoming
                    // relative order.
                    Collections.sort(sortedTrackers, comparator);
                    Log.d(LOGTAG, "Applied sort: column=" + currentSortColumnId + 
                          ", direction=" + (isAscendingSortOrder ? "ascending" : "descending") +
                          ", records=" + sortedTrackers.size());
                }
            }
            
            this.trackers.addAll(sortedTrackers);
        }
        notifyDataSetChanged();
        Log.d(LOGTAG, "Updated tracker list with " + this.trackers.size() + " trackers");
    }
    
    public void setColumnHeaderClickListeners(View deviceIdHeader, View nameHeader, View addressHeader, 
                                               View lastUpdatedHeader, View batteryHeader) {
        // All five views must be non-null, since each gets a listener directly below.
        this.deviceIdHeader = deviceIdHeader;
        this.nameHeader = nameHeader;
        this.addressHeader = addressHeader;
        this.lastUpdatedHeader = lastUpdatedHeader;
        this.batteryHeader = batteryHeader;
        
        // Set click listeners for sort functionality
        deviceIdHeader.setOnClickListener(v -> {
            // sortByColumn already refreshes the indicators when it sorts; this second call still
            // runs when the sort returns early on an empty list.
            sortByColumn(COLUMN_DEVICE_ID);
            updateSortIndicators();
        });
        
        nameHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_NAME);
            updateSortIndicators();
        });
        
        addressHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_ADDRESS);
            updateSortIndicators();
        });
        
        lastUpdatedHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_LAST_UPDATED);
            updateSortIndicators();
        });
        
        batteryHeader.setOnClickListener(v -> {
            sortByColumn(COLUMN_BATTERY);
            updateSortIndicators();
        });
        
        // Initialize sort indicators
        updateSortIndicators();
    }
    
    // Sort the list based on the specified column
    public void sortByColumn(int column) {
        // Don't attempt to sort empty lists
        if (trackers == null || trackers.isEmpty()) {
            // Returning here leaves the column and direction unchanged, so a header tap on an
            // empty table has no effect on the sort setTrackers applies later.
            Log.d(LOGTAG, "Cannot sort: trackers list is empty or null");
            return;
        }
        
        Log.d(LOGTAG, "Sorting by column: " + column + ", current sort column: " + currentSortColumnId);
        
        // Toggle sort order if same column clicked, otherwise reset to ascending
        if (currentSortColumnId == column) {
            // Example: tapping Name sets ascending, tapping Name again gives descending, and
            // tapping Battery next switches column and goes back to ascending.
            isAscendingSortOrder = !isAscendingSortOrder;
            Log.d(LOGTAG, "Toggling sort direction to: " + (isAscendingSortOrder ? "ascending" : "descending"));
        } else {
            isAscendingSortOrder = true; // Reset to ascending when changing columns
            // The column is stored before a comparator is chosen, so an int outside the five
            // constants is kept and makes later setTrackers calls leave the incoming order.
            currentSortColumnId = column; // Store the current sort column
            Log.d(LOGTAG, "New sort column, resetting to ascending");
        }
        
        Comparator<TrackerRecord> comparator = null;
        
        // Create comparator based on column
        if (column == COLUMN_DEVICE_ID) {
            // These keys match the comparators in setTrackers, so both paths produce the same
            // order for a given column and direction.
            comparator = Comparator.comparing(TrackerRecord::getSerial);
            Log.d(LOGTAG, "Using device ID comparator");
        } else if (column == COLUMN_NAME) {
            comparator = Comparator.comparing(record -> {
                String nameTag = record.getNameTag();
                return (nameTag != null && !nameTag.isEmpty()) ? nameTag : record.getSerial();
            });
            Log.d(LOGTAG, "Using name comparator");
        } else if (column == COLUMN_ADDRESS) {
            comparator = Comparator.comparing(record -> {
                String address = record.getAddress();
                return address != null ? address : "";
            });
            Log.d(LOGTAG, "Using address comparator");
        } else if (column == COLUMN_LAST_UPDATED) {
            // For proper date sorting
            comparator = Comparator.comparing(record -> {
                String lastConnection = record.getRawLastConnectionString();
                if (lastConnection != null && !lastConnection.isEmpty()) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        return sdf.parse(lastConnection);
                    } catch (Exception e) {
                        Log.e(LOGTAG, "Error parsing date: " + e.getMessage());
                        return new Date(0);
                    }
                }
                return new Date(0);
            });
            Log.d(LOGTAG, "Using last updated comparator");
        } else if (column == COLUMN_BATTERY) {
            comparator = Comparator.comparingInt(TrackerRecord::getBattery);
            Log.d(LOGTAG, "Using battery comparator");
        }
        
        // Apply sort direction
        if (comparator != null) {
            if (!isAscendingSortOrder) {
                // reversed flips the whole order, including where epoch-dated, empty-address and
                // no-battery records land.
                comparator = comparator.reversed();
            }
            
            // Sort the list
            Collections.sort(trackers, comparator);
            
            // Notify the adapter of the change
            notifyDataSetChanged();
            
            // Update column header indicators
            updateSortIndicators();
            
            Log.d(LOGTAG, "Sort applied - column: " + column + 
                  ", direction: " + (isAscendingSortOrder ? "ascending" : "descending") +
                  ", items: " + trackers.size());
        } else {
            // With no comparator the list order stays as it was and no refresh is sent.
            Log.e(LOGTAG, "No comparator found for column: " + column);
        }
    }
    
    // Reset the column header backgrounds
    private void updateSortIndicators() {
        // Clear all headers
        if (deviceIdHeader != null) deviceIdHeader.setBackgroundResource(0);
        // setBackgroundResource(0) removes any background, so after every call all five headers
        // are plain; the null checks cover calls made before setColumnHeaderClickListeners.
        if (nameHeader != null) nameHeader.setBackgroundResource(0);
        if (addressHeader != null) addressHeader.setBackgroundResource(0);
        if (lastUpdatedHeader != null) lastUpdatedHeader.setBackgroundResource(0);
        if (batteryHeader != null) batteryHeader.setBackgroundResource(0);
    }
    
    // Add getter for trackers list
    public List<TrackerRecord> getTrackers() {
        // Returns the adapter's own list, not a copy; changing it from outside skips
        // notifyDataSetChanged.
        return trackers;
    }
    
    /**
     * Converts speed from kilometers per hour (km/h) to miles per hour (mph).
     * @param kmhSpeed Speed in km/h.
     * @return Speed in mph.
     */
    private double convertKmhToMph(double kmhSpeed) {
        // Multiplies by miles per kilometre, so 100 km/h gives 62.1371 mph.
        return kmhSpeed * 0.621371;
    }
    
    private void panMapToTrackerWithScale(TrackerRecord tracker) {
        if (tracker == null) {
            Log.w(LOGTAG, "panMapToTrackerWithScale: Cannot pan map, tracker record is null.");
            return;
        }

        double latitude = tracker.getLatitude();
        double longitude = tracker.getLongitude();
        // "UNKNOWN" is only used in the log lines and the Toast text.
        String trackerId = tracker.getTrackerId() != null ? tracker.getTrackerId() : "UNKNOWN";

        Log.d(LOGTAG, "panMapToTrackerWithScale: Attempting to pan for tracker " + trackerId + 
              " at Lat=" + latitude + ", Lon=" + longitude);

        // Check for invalid or zero coordinates
        if (latitude == 0.0 && longitude == 0.0) {
            // Exactly (0,0) is treated as having no location fix, so the map is not moved and a
            // Toast is shown.
            Log.w(LOGTAG, "panMapToTrackerWithScale: Skipping map pan for tracker " + trackerId + 
                  " - Coordinates are (0,0)");
            Toast.makeText(context, "Tracker " + trackerId + " has no valid location.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Use ATAKUtilities.scaleToFit to ensure pin is visible
        try {
            MapView mapView = MapView.getMapView();
            if (mapView != null) {
                GeoPoint targetPoint = new GeoPoint(latitude, longitude);
                GeoPoint[] pointsToFit = new GeoPoint[]{targetPoint};

                Log.d(LOGTAG, "panMapToTrackerWithScale: Panning using ATAKUtilities.scaleToFit with point: " + targetPoint.toString());

                // Calculate reduced scaled dimensions so the map zooms out around the pin
                int padding = 1500;
                // 1500 is taken from each side, shrinking the area handed to scaleToFit; a 4000 by
                // 3000 map gives 1000 by 0, and the 0 is raised to 100 below.
                int scaleWidth = mapView.getWidth() - (2 * padding); 
                int scaleHeight = mapView.getHeight() - (2 * padding); 
                
                // Ensure we have reasonable minimum size
                if (scaleWidth <= 0) scaleWidth = 100;
                // Any non-positive result becomes 100, so small screens still pass at least 100 by
                // 100.
                if (scaleHeight <= 0) scaleHeight = 100;

                ATAKUtilities.scaleToFit(mapView, pointsToFit, scaleWidth, scaleHeight);
                
                Log.i(LOGTAG, "panMapToTrackerWithScale: Successfully called scaleToFit for tracker " + trackerId);
            } else {
                Log.e(LOGTAG, "panMapToTrackerWithScale: MapView is null.");
                Toast.makeText(context, "Error: MapView not available.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Exceptions from MapView or scaleToFit are caught and reported with a short Toast
            // rather than escaping the click handler.
            Log.e(LOGTAG, "panMapToTrackerWithScale: Exception occurred while calling scaleToFit for tracker " + trackerId, e);
            Toast.makeText(context, "Error focusing map.", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Looks up the row's child views once when the holder is created, so each bind only sets
     * values; the ids come from the alternate_table_row layout.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView addressText;
        final TextView lastUpdatedText;
        final TextView batteryText;
        final View statusIndicator;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            addressText = itemView.findViewById(R.id.address);
            lastUpdatedText = itemView.findViewById(R.id.last_updated);
            batteryText = itemView.findViewById(R.id.battery);
            statusIndicator = itemView.findViewById(R.id.status_indicator);
        }
    }
    
    public interface OnItemClickListener {
        /**
         * position is the holder's binding adapter position read at the moment of the tap.
         */
        void onItemClick(TrackerRecord tracker, int position);
    }
}
