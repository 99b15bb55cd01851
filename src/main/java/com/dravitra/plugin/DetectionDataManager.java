/*
 * Keeps an in-memory list of tracker records, loaded from the DBHandler singleton, and hands it
 * out ten records per page for display. Adding and clearing write to the database first and then
 * change the list, so if the database call throws, the list is left as it was. The current page
 * index is shared by the page getter, the navigation methods and updatePageIndicator.
 */
package com.dravitra.plugin;

import android.content.Context;
import android.widget.TextView;

import com.atakmap.coremap.log.Log;
import com.btechtak.plugin.R;

import java.util.ArrayList;
import java.util.List;

public class DetectionDataManager {
  private List<TrackerRecord> allDetections;
  private DBHandler dbHandler;
  private int currentPage = 0;
  private static final int PAGE_SIZE = 10; // Number of items per page
  private Context context;
  private static final String TAG = "DetectionDataManager";

  public DetectionDataManager(Context context) {
    this.context = context;
    this.allDetections = new ArrayList<>();
    this.dbHandler = DBHandler.getInstance();
    loadDetectionsFromDatabase();
  }

  /**
   * This replaces the whole list, so any records added in memory since the last load are dropped;
   * if the load fails, the list becomes empty.
   */
  public void loadDetectionsFromDatabase() {
    try {
      // Get detections from database
      allDetections = dbHandler.getLatestTrackerRecords();
      Log.d(TAG, "Loaded " + allDetections.size() + " detections from database");
    } catch (Exception e) {
      Log.e(TAG, "Error loading detections from database", e);
      allDetections = new ArrayList<>();
    }
  }

  public void addDetection(TrackerRecord detection) {
    try {
      // Add to database
      dbHandler.addTracker(detection);
      // Add to memory list
      allDetections.add(detection);
      Log.d(TAG, "Added detection: " + detection.getTrackerId());
    } catch (Exception e) {
      Log.e(TAG, "Error adding detection", e);
    }
  }

  public List<TrackerRecord> getCurrentPageData() {
    try {
      // Example: page 2 with 25 records gives start 20 and end 25, so five items are returned.
      int start = currentPage * PAGE_SIZE;
      int end = Math.min(start + PAGE_SIZE, allDetections.size());
      
      if (start >= allDetections.size()) {
        return new ArrayList<>(); // Return empty list if page is out of bounds
      }

      // The result is a view over allDetections, so adding or clearing records afterwards
      // invalidates it.
      return allDetections.subList(start, end);
    } catch (Exception e) {
      Log.e(TAG, "Error getting current page data", e);
      return new ArrayList<>();
    }
  }

  public int getTotalCount() {
    return allDetections.size();
  }

  public int getTotalPages() {
    // Example: 25 records give ceil(2.5) = 3 pages; an empty list gives 0.
    return (int) Math.ceil(allDetections.size() / (double) PAGE_SIZE);
  }

  public int getCurrentPage() {
    return currentPage;
  }

  public void setCurrentPage(int page) {
    // Out-of-range pages are ignored, so when there are no records, no page can be set.
    if (page >= 0 && page < getTotalPages()) {
      currentPage = page;
    }
  }

  public boolean nextPage() {
    if (currentPage < getTotalPages() - 1) {
      currentPage++;
      return true;
    }
    return false;
  }

  public boolean previousPage() {
    if (currentPage > 0) {
      currentPage--;
      return true;
    }
    return false;
  }

  public void updatePageIndicator(TextView pageIndicator) {
    if (pageIndicator != null) {
      String text = String.format(context.getString(R.string.page_indicator),
          currentPage + 1, Math.max(1, getTotalPages()));
      pageIndicator.setText(text);
    }
  }

  public void clearDetections() {
    try {
      // Clear from database
      dbHandler.clearAllTrackers();
      // Clear from memory
      allDetections.clear();
      // Resetting keeps the page index from pointing past the now-empty list.
      currentPage = 0;
      Log.d(TAG, "Cleared all detections");
    } catch (Exception e) {
      Log.e(TAG, "Error clearing detections", e);
    }
  }
}
