/*
 * Keeps tracker records, per-tracker point arrays, string settings and a username/password pair in
 * one process-wide instance held only in memory. Records and point arrays share the tracker ID as
 * key; deleting or clearing trackers also drops the matching points, but points can be saved for
 * an ID that has no record. Point arrays are read with the latest point at index 0, which
 * saveLatestTrackerPoint keeps by storing a one-element array. releaseInstance empties everything
 * and drops the instance, so the next getInstance builds a fresh store holding only the default
 * refresh interval.
 */
package com.dravitra.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InMemoryTrackerStore {
    /**
     * Created lazily by getInstance and reset to null by releaseInstance.
     */
    private static InMemoryTrackerStore instance;
    private final Map<String, TrackerRecord> trackers = new ConcurrentHashMap<>();
    /**
     * saveTrackerPoints stores the caller's array reference itself, so later changes made through
     * that reference show up here.
     */
    private final Map<String, JSONArray> trackerPoints = new ConcurrentHashMap<>();
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private String username;
    private String password;
    
    /**
     * Seeding refresh_interval lets getSetting return "60" before any value is saved.
     */
    private InMemoryTrackerStore() {
        // Initialize with default settings
        settings.put("refresh_interval", "60");
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized InMemoryTrackerStore getInstance() {
        if (instance == null) {
            instance = new InMemoryTrackerStore();
        }
        return instance;
    }
    
    // Tracker record management
    public void addTracker(TrackerRecord tracker) {
        if (tracker != null && tracker.getTrackerId() != null) {
            trackers.put(tracker.getTrackerId(), tracker);
        }
    }
    
    /**
     * Behaves exactly like addTracker: put replaces any record that already has the same ID.
     */
    public void addOrUpdateTracker(TrackerRecord tracker) {
        if (tracker != null && tracker.getTrackerId() != null) {
            trackers.put(tracker.getTrackerId(), tracker);
        }
    }
    
    /**
     * A null list leaves the current records untouched, while null entries and entries without an
     * ID are skipped. Points are not cleared here, so points for IDs absent from the new list
     * remain stored.
     */
    public void saveTrackers(List<TrackerRecord> trackerList) {
        if (trackerList == null) return;
        
        // Clear existing trackers
        trackers.clear();
        
        // Add new trackers
        for (TrackerRecord tracker : trackerList) {
            if (tracker != null && tracker.getTrackerId() != null) {
                trackers.put(tracker.getTrackerId(), tracker);
            }
        }
    }
    
    public List<TrackerRecord> getAllTrackers() {
        // Returns a snapshot list, so edits to it do not change the store; its order follows map
        // iteration and is not fixed.
        return new ArrayList<>(trackers.values());
    }
    
    public TrackerRecord getTracker(String trackerId) {
        return trackers.get(trackerId);
    }
    
    public void deleteTracker(String trackerId) {
        trackers.remove(trackerId);
        trackerPoints.remove(trackerId); // Also remove points data
    }
    
    public void clearAllTrackers() {
        trackers.clear();
        trackerPoints.clear(); // Also clear all points data
    }
    
    public int getTrackersCount() {
        return trackers.size();
    }
    
    // Tracker points data management
    public boolean saveTrackerPoints(String trackerId, JSONArray points) {
        // Nothing is stored when either argument is null, and false reports that case.
        if (trackerId == null || points == null) return false;
        trackerPoints.put(trackerId, points);
        return true;
    }
    
    public JSONArray getTrackerPoints(String trackerId) {
        return trackerPoints.get(trackerId);
    }
    
    /**
     * Returns null when no array is stored, when the array is empty, or when its first element is
     * not a JSON object and getJSONObject throws.
     */
    public JSONObject getLatestTrackerPoint(String trackerId) {
        JSONArray points = trackerPoints.get(trackerId);
        if (points != null && points.length() > 0) {
            try {
                return points.getJSONObject(0);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
    
    public void deleteTrackerPoints(String trackerId) {
        trackerPoints.remove(trackerId);
    }
    
    // Credential management
    public void saveCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returns a new two-element array of username then password; either entry is null if nothing
     * was saved.
     */
    public String[] getCredentials() {
        return new String[]{username, password};
    }
    
    public boolean hasCredentials() {
        // Empty strings count as missing, just as null does.
        return username != null && !username.isEmpty() && 
               password != null && !password.isEmpty();
    }
    
    // Settings management
    public void saveSetting(String key, String value) {
        settings.put(key, value);
    }
    
    public String getSetting(String key) {
        return settings.get(key);
    }
    
    public void saveRefreshInterval(String interval) {
        saveSetting("refresh_interval", interval);
    }
    
    public String getRefreshInterval() {
        // Falls back to "60" when nothing is stored under the key.
        String interval = getSetting("refresh_interval");
        return interval != null ? interval : "60";
    }
    
    public boolean saveLatestTrackerPoint(String trackerId, JSONObject point) {
        if (trackerId == null || point == null) return false;
        
        try {
            // Only the latest point is kept, replacing any stored points
            JSONArray singlePointArray = new JSONArray();
            singlePointArray.put(point);
            trackerPoints.put(trackerId, singlePointArray);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // Method to perform memory cleanup
    public void performMemoryMaintenance() {
        try {
            // Check memory usage and clean up if needed
            Runtime runtime = Runtime.getRuntime();
            long maxMemory = runtime.maxMemory();
            // Used memory is the committed heap minus its free part. With a 256 MB ceiling,
            // cleanup starts once more than about 204.8 MB is in use.
            long usedMemory = runtime.totalMemory() - runtime.freeMemory();
            
            // If more than 80% of memory is used, clean up
            if (usedMemory > maxMemory * 0.8) {
                // Clear trackers if we have too many
                if (trackers.size() > 100) {
                    // Runs only when more than 100 trackers are stored, and it drops all points as
                    // well; smaller sets are kept even under memory pressure.
                    clearAllTrackers();
                }
                
                // Suggest garbage collection (not guaranteed to run)
                System.gc();
            }
        } catch (Exception e) {
            // Ignore errors in memory maintenance
        }
    }
    
    // Method to release instance when no longer needed
    public static void releaseInstance() {
        if (instance != null) {
            // Emptying the maps and credentials before dropping the reference means any caller
            // still holding the old instance sees an empty store.
            instance.clearAllTrackers();
            instance.trackers.clear();
            instance.trackerPoints.clear();
            instance.settings.clear();
            instance.username = null;
            instance.password = null;
            instance = null;
        }
    }
}
