package com.dravitra.plugin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.btechtak.plugin.R;

import java.util.List;

/**
 * Fragment for displaying detection history in a paginated table
 */
public class DetectionTableFragment extends Fragment {
    
    private RecyclerView recyclerView;
    private TrackerAdapter adapter;
    private TextView pageIndicatorTextView;
    private Button prevPageButton;
    private Button nextPageButton;
    
    private List<TrackerRecord> allTrackers;
    private int currentPage = 0;
    private int pageSize = 10; // Number of items per page
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detection_table, container, false);
        
        // Initialize views
        recyclerView = view.findViewById(R.id.recycler_view);
        prevPageButton = view.findViewById(R.id.prev_page_button);
        nextPageButton = view.findViewById(R.id.next_page_button);
        pageIndicatorTextView = view.findViewById(R.id.page_indicator);
        
        // Set up RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TrackerAdapter(getContext());
        recyclerView.setAdapter(adapter);
        
        // Set up button listeners
        prevPageButton.setOnClickListener(v -> {
            if (currentPage > 0) {
                currentPage--;
                updatePageDisplay();
            }
        });
        
        nextPageButton.setOnClickListener(v -> {
            if (allTrackers != null && (currentPage + 1) * pageSize < allTrackers.size()) {
                currentPage++;
                updatePageDisplay();
            }
        });
        
        return view;
    }
    
    /**
     * Set the list of all trackers and update the pagination
     */
    public void setTrackers(List<TrackerRecord> trackers) {
        this.allTrackers = trackers;
        this.currentPage = 0;
        updatePageDisplay();
    }
    
    /**
     * Update the display based on current page and list of trackers
     */
    private void updatePageDisplay() {
        if (allTrackers == null || allTrackers.isEmpty()) {
            adapter.setTrackers(null);
            prevPageButton.setEnabled(false);
            nextPageButton.setEnabled(false);
            pageIndicatorTextView.setText("Page 0/0");
            return;
        }
        
        int totalPages = (int) Math.ceil((double) allTrackers.size() / pageSize);
        pageIndicatorTextView.setText(getString(R.string.page_indicator, currentPage + 1, totalPages));
        
        // Enable/disable pagination buttons based on current page
        prevPageButton.setEnabled(currentPage > 0);
        nextPageButton.setEnabled((currentPage + 1) * pageSize < allTrackers.size());
        
        // Calculate the sublist for current page
        int fromIndex = currentPage * pageSize;
        int toIndex = Math.min(fromIndex + pageSize, allTrackers.size());
        List<TrackerRecord> pageTrackers = allTrackers.subList(fromIndex, toIndex);
        
        // Update the adapter
        adapter.setTrackers(pageTrackers);
    }
    
    /**
     * Add a new tracker to the list
     */
    public void addTracker(TrackerRecord tracker) {
        if (allTrackers == null) {
            return;
        }
        
        // Check if this ID already exists, and update if it does
        boolean found = false;
        for (int i = 0; i < allTrackers.size(); i++) {
            TrackerRecord existingTracker = allTrackers.get(i);
            if (existingTracker.getTrackerId().equals(tracker.getTrackerId())) {
                allTrackers.set(i, tracker);
                found = true;
                break;
            }
        }
        
        if (!found) {
            // Add to the start of the list (most recent first)
            allTrackers.add(0, tracker);
        }
        
        updatePageDisplay();
    }
}
