/*
 * Feeds a RecyclerView with one row per TrackerRecord and lets a header tap sort the rows by one
 * of six columns. setTrackers replaces the whole list and reapplies the current sort, sortByColumn
 * sorts in place, and both redraw every row through notifyDataSetChanged. Speed is converted when
 * a row is bound, using the unit read from Preferences, so a unit change shows up once the rows
 * rebind. A tap on a row goes to the optional OnItemClickListener with the bound record and its
 * current position.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.btechtak.plugin.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The main table: serial, name, role, speed, altitude and battery of each tracker
 */
public class TrackerAdapter extends RecyclerView.Adapter<TrackerAdapter.ViewHolder> {
    private final Preferences preferences; // speed unit, read live from the settings
    /**
     * The adapter's own list: setTrackers copies entries into it, so sorting never reorders the
     * caller's list, but getTrackers returns this list itself rather than a copy.
     */
    private final List<TrackerRecord> trackers = new ArrayList<>();
    private OnItemClickListener listener;

    // Sorting: column 0..5 as the headers of main_layout, -1 while unsorted
    private int sortColumn = -1;
    /**
     * Only meaningful once sortColumn is set; sortByColumn flips or resets it before each sort.
     */
    private boolean isAscendingSortOrder = true;

    public TrackerAdapter(Context context) {
        this.preferences = new Preferences(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tracker_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrackerRecord tracker = trackers.get(position);
        holder.serialText.setText(tracker.getSerial());
        holder.nameText.setText(displayName(tracker));
        holder.roleText.setText(displayRole(tracker));

        boolean mph = preferences.isSpeedUnitMph();
        // The stored speed is shown as km/h unless mph is chosen, when it is multiplied by
        // 0.621371: 50 becomes "31.1 mph", otherwise "50.0 km/h".
        double speed = mph ? tracker.getSpeed() * 0.621371 : tracker.getSpeed();
        holder.speedText.setText(String.format(Locale.US, "%.1f %s", speed, mph ? "mph" : "km/h"));
        // Rounded to whole metres, so 123.6 shows as "124 m".
        holder.altitudeText.setText(String.format(Locale.US, "%.0f m", tracker.getAltitude()));
        // The default of -1, or any negative value, shows "--"; "%%" prints a literal percent
        // sign, so 87 shows as "87%".
        holder.batteryText.setText(tracker.getBattery() >= 0
                ? String.format(Locale.US, "%d%%", tracker.getBattery()) : "--");

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read when the tap happens, not captured at bind time, so it
                // follows later moves; it can be RecyclerView.NO_POSITION (-1) while the row is
                // being removed.
                listener.onItemClick(tracker, holder.getBindingAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return trackers.size();
    }

    public void setTrackers(List<TrackerRecord> newTrackers) {
        trackers.clear();
        if (newTrackers != null) {
            trackers.addAll(newTrackers);
        }
        // Reapplies the last chosen column and direction so that a refresh keeps the user's order;
        // while unsorted (-1), the incoming order stays as given.
        if (sortColumn != -1) {
            trackers.sort(comparatorFor(sortColumn));
        }
        notifyDataSetChanged();
    }

    public List<TrackerRecord> getTrackers() {
        return trackers;
    }

    // A second press of the same column reverses the order
    public void sortByColumn(int column) {
        // Pressing the same column again flips the direction, and a new column starts ascending:
        // column 3 ascending, then 3 gives descending, then 3 gives ascending again, then 1 gives
        // ascending.
        isAscendingSortOrder = column != sortColumn || !isAscendingSortOrder;
        sortColumn = column;
        trackers.sort(comparatorFor(column));
        notifyDataSetChanged();
    }

    private Comparator<TrackerRecord> comparatorFor(int column) {
        Comparator<TrackerRecord> comparator;
        // Column 0 and any number outside 1..5 fall to the serial comparator; name and role
        // compare on the same fallback text that the row shows.
        switch (column) {
            case 1: comparator = Comparator.comparing(TrackerAdapter::displayName); break;
            case 2: comparator = Comparator.comparing(TrackerAdapter::displayRole); break;
            case 3: comparator = Comparator.comparingDouble(TrackerRecord::getSpeed); break;
            case 4: comparator = Comparator.comparingDouble(TrackerRecord::getAltitude); break;
            case 5: comparator = Comparator.comparingInt(TrackerRecord::getBattery); break;
            default: comparator = Comparator.comparing(TrackerRecord::getSerial); break;
        }
        // List.sort is stable, so rows with equal keys keep their previous relative order in
        // either direction.
        return isAscendingSortOrder ? comparator : comparator.reversed();
    }

    private static String displayName(TrackerRecord tracker) {
        String name = tracker.getNameTag();
        // A null or empty name tag shows the serial instead, which itself falls back to the
        // tracker ID.
        return name != null && !name.isEmpty() ? name : tracker.getSerial();
    }

    private static String displayRole(TrackerRecord tracker) {
        String role = tracker.getRoleTag();
        // A null or empty role tag shows, and sorts as, "Team Member".
        return role != null && !role.isEmpty() ? role : "Team Member";
    }

    public void showDeviceDetailsDialog(TrackerRecord tracker) {
        BrareRex.getInstance().showDeviceDetailsDialog(tracker);
    }

    /**
     * Looks up the six TextViews once per inflated row, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView serialText;
        final TextView nameText;
        final TextView roleText;
        final TextView speedText;
        final TextView altitudeText;
        final TextView batteryText;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            serialText = itemView.findViewById(R.id.device_id);
            nameText = itemView.findViewById(R.id.name);
            roleText = itemView.findViewById(R.id.role);
            speedText = itemView.findViewById(R.id.speed);
            altitudeText = itemView.findViewById(R.id.altitude);
            batteryText = itemView.findViewById(R.id.battery);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(TrackerRecord tracker, int position);
    }
}
