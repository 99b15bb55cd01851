/*
 * Builds Cursor on Target events from a TrackerRecord and hands them to ATAK's CoT dispatchers,
 * either as a friendly-ground marker or as a short-lived alert. createTrackerMarker validates the
 * coordinates, asks generateTrackerMarkerCot for the event, then sends it to the external
 * dispatcher (when present) and the internal one. The marker event's detail carries a callsign,
 * group colour and role, speed and course, and a multi-line remarks block that uses the two
 * private helpers for the type codename and the mph value. createTrackerAlert builds and
 * dispatches its own event independently. No state is shared between calls besides the log tag.
 */
package com.dravitra.plugin.util;

import android.content.Context;

import com.atakmap.android.cot.CotMapComponent;
import com.atakmap.android.maps.MapView;
import com.atakmap.coremap.cot.event.CotDetail;
import com.atakmap.coremap.cot.event.CotEvent;
import com.atakmap.coremap.cot.event.CotPoint;
import com.atakmap.coremap.log.Log;
import com.atakmap.coremap.maps.time.CoordinatedTime;
import com.dravitra.plugin.Preferences;
import com.dravitra.plugin.TrackerRecord;

import java.util.Locale;

/**
 * Utility class for creating and dispatching Cursor on Target (CoT) messages
 * for tracker markers on the ATAK map.
 */
public class CotUtils {
    private static final String TAG = "CotUtils";

    /**
     * Create and dispatch a tracker marker CoT message to ATAK
     * 
     * @param context Application context
     * @param tracker The tracker record containing position and metadata
     * @param prefs Plugin preferences
     * @return true if marker was created successfully
     */
    public static boolean createTrackerMarker(Context context, TrackerRecord tracker, Preferences prefs) {
        // The outer catch turns any exception from the tracker getters, event generation or
        // logging into a false result, so callers only ever see a boolean.
        try {
            Log.d(TAG, "Creating marker for tracker: " + tracker.getTrackerId());
            Log.d(TAG, "  Coordinates: " + tracker.getLatitude() + ", " + tracker.getLongitude());
            Log.d(TAG, "  Name: " + tracker.getName());
            
            // Rejects the tracker when either coordinate is exactly zero, not only when both are,
            // so a point at latitude 0 with a real longitude is also refused.
            if (tracker.getLatitude() == 0 || tracker.getLongitude() == 0) {
                Log.w(TAG, "Cannot create marker with zero coordinates: " + tracker.getTrackerId());
                return false;
            }
            
            // Create a CoT event
            CotEvent cot = generateTrackerMarkerCot(context, tracker, prefs);
            
            // generateTrackerMarkerCot never returns null; on an internal exception it returns a
            // bare new CotEvent, so a generation failure surfaces here as a validity check rather
            // than as a null.
            if (!cot.isValid()) {
                Log.e(TAG, "Invalid CoT marker for: " + tracker.getTrackerId());
                return false;
            }
            
            Log.d(TAG, "CoT marker is valid, dispatching: " + tracker.getTrackerId());
            
            try {
                Log.d(TAG, "  CoT UID: " + cot.getUID());
                Log.d(TAG, "  CoT Type: " + cot.getType());
                
                try {
                    String cotXml = cot.toString();
                    // Logs at most the first 100 characters followed by "..." even when shorter: a
                    // 250-character XML gives 100 characters, a 40-character string gives all 40
                    // plus the dots.
                    Log.d(TAG, "CoT XML (truncated): " + cotXml.substring(0, Math.min(100, cotXml.length())) + "...");
                } catch (Exception e) {
                    Log.w(TAG, "Could not log CoT details", e);
                }
                
                try {
                    // The internal dispatcher is checked before anything is sent, so when it is
                    // null the event goes to neither dispatcher and the method returns false.
                    if (CotMapComponent.getInternalDispatcher() == null) {
                        Log.e(TAG, "Cannot dispatch marker - internal dispatcher is null");
                        return false;
                    }
                    
                    // A missing external dispatcher is not fatal: the marker is still placed on
                    // the local map and the method can still return true.
                    if (CotMapComponent.getExternalDispatcher() == null) {
                        Log.w(TAG, "External dispatcher is null - marker will only be visible locally");
                    } else {
                        CotMapComponent.getExternalDispatcher().dispatch(cot);
                    }
                    
                    // The external dispatch happens first and the internal one second; an
                    // exception from either lands in the catch below and yields false even if the
                    // first send went through.
                    CotMapComponent.getInternalDispatcher().dispatch(cot);
                    
                    Log.d(TAG, "CoT marker dispatched successfully for: " + tracker.getTrackerId());
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "Error dispatching to CotMapComponent", e);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error dispatching CoT marker", e);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create tracker marker", e);
            return false;
        }
    }
    
    /**
     * Generate a CoT event for a tracker marker
     */
    private static CotEvent generateTrackerMarkerCot(Context context, TrackerRecord tracker, Preferences prefs) {
        try {
            CotEvent cotEvent = new CotEvent();
            cotEvent.setType("a-f-G-U-C");
            
            CoordinatedTime time = new CoordinatedTime();
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            
            // Set stale time from preferences (default to 60 minutes if not set)
            int timeoutMinutes = prefs.getMarkerTimeoutMinutes();
            if (timeoutMinutes <= 0) {
                timeoutMinutes = 60;
            }
            cotEvent.setStale(time.addMinutes(timeoutMinutes));
            
            cotEvent.setHow("h-g-i-g-o");
            cotEvent.setVersion("2.0");
            cotEvent.setAccess("Undefined");
            
            // Use tracker ID as the UID
            cotEvent.setUID(tracker.getTrackerId());
            
            // Set up the point with GPS coordinates; ce/le unknown
            CotPoint point = new CotPoint(tracker.getLatitude(), tracker.getLongitude(),
                                         0.0, 9999999.0, 9999999.0);
            
            // Altitude is fixed at 0.0 in the point, and circular and linear error are set to
            // 9999999.0; the tracker's real altitude only appears as text in the remarks.
            cotEvent.setPoint(point);
            
            Log.d(TAG, "Set CotEvent point: lat=" + tracker.getLatitude() + 
                  ", lon=" + tracker.getLongitude() + 
                  ", alt=0.0, ce=9999999.0, le=9999999.0");
            
            CotDetail detail = new CotDetail("detail");
            
            // The takv attributes are constant and do not depend on the tracker or the device.
            CotDetail takv = new CotDetail("takv");
            takv.setAttribute("device", "GOTAK TRACKER V1");
            takv.setAttribute("os", "34");
            takv.setAttribute("platform", "ATAK-CIV");
            takv.setAttribute("version", "5.1.0");
            detail.addChild(takv);
            
            CotDetail contact = new CotDetail("contact");
            
            // Use name tag if available, fallback to name, then ID
            String displayName = tracker.getNameTag();
            // Fallback chain for the callsign: name tag, then name, then tracker ID. An empty name
            // tag with name "Alpha" gives "Alpha"; both null or empty gives the tracker ID.
            if (displayName == null || displayName.isEmpty()) {
                displayName = tracker.getName();
                if (displayName == null || displayName.isEmpty()) {
                    displayName = tracker.getTrackerId();
                }
            }
            
            contact.setAttribute("callsign", displayName);
            contact.setAttribute("endpoint", "*:-1:stcp");
            detail.addChild(contact);
            
            // Add UID element with Droid attribute
            CotDetail uid = new CotDetail("uid");
            // The uid element's Droid attribute reuses the same display name as the contact
            // callsign.
            uid.setAttribute("Droid", displayName);
            detail.addChild(uid);
            
            // Add group info based on color and role
            CotDetail group = new CotDetail("__group");
            
            // Use color tag with fallback to default
            String groupColor = tracker.getColorTag();
            // A null or empty colour tag becomes "Cyan", and a null or empty role tag becomes
            // "Team Member" on the line below.
            String groupName = (groupColor != null && !groupColor.isEmpty()) ? groupColor : "Cyan";
            
            // Use role tag with fallback to default
            String groupRole = tracker.getRoleTag();
            String role = (groupRole != null && !groupRole.isEmpty()) ? groupRole : "Team Member";
            
            group.setAttribute("name", groupName);
            group.setAttribute("role", role);
            detail.addChild(group);
            
            // Add track info for speed and course - convert km/h to m/s
            CotDetail track = new CotDetail("track");
            // Speed is stored in km/h and written here in m/s with two decimals: 36 km/h gives
            // "10.00". Locale.US keeps a dot as the decimal separator.
            double speedInMps = tracker.getSpeed() / 3.6; // Convert km/h to m/s
            track.setAttribute("speed", String.format(Locale.US, "%.2f", speedInMps));
            
            double course = tracker.getCourse();
            // Course is passed through unchanged, formatted to one decimal, e.g. 270 becomes
            // "270.0".
            track.setAttribute("course", String.format(Locale.US, "%.1f", course));
            detail.addChild(track);
            
            // Add tracker-specific metadata in remarks
            CotDetail remarks = new CotDetail("remarks");
            // Remarks are newline-separated "Label: value" lines; only the final "Last Updated"
            // line has no trailing newline.
            StringBuilder remarkText = new StringBuilder();
            
            // Add serial number
            remarkText.append("Serial: ").append(tracker.getSerial()).append("\n");
            
            // Add tracker type (use codename if available)
            if (tracker.getTrackerType() != null && !tracker.getTrackerType().isEmpty()) {
                String trackerType = tracker.getTrackerType();
                // The type line is added only for a non-empty tracker type, which is then mapped
                // to a display name by translateTypeToCodeword.
                String codeName = translateTypeToCodeword(trackerType);
                remarkText.append("Type: ").append(codeName).append("\n");
            }
            
            // Add role info if available
            if (tracker.getRoleTag() != null && !tracker.getRoleTag().isEmpty()) {
                // Unlike the group role above, the remarks role line is omitted entirely when no
                // role tag is set, with no "Team Member" default.
                remarkText.append("Role: ").append(tracker.getRoleTag()).append("\n");
            }
            
            // Add battery info if available
            if (tracker.getBattery() > 0) {
                // A battery value of 0 or below is left out rather than shown as 0%.
                remarkText.append("Battery: ").append(tracker.getBattery()).append("%\n");
            }
            
            // These two values are formatted with the device's default locale, unlike the
            // Locale.US attributes in the track element.
            remarkText.append("Altitude: ").append(String.format("%.1f", tracker.getAltitude())).append(" m\n");
            // Remarks show mph while the track element carries m/s: 36 km/h gives 22.369 mph,
            // printed as "22.4 MPH".
            double speedInMph = convertKmhToMph(tracker.getSpeed());
            remarkText.append("Speed: ").append(String.format("%.1f", speedInMph)).append(" MPH\n");
            remarkText.append("Last Updated: ").append(tracker.getFormattedTime());
            
            remarks.setInnerText(remarkText.toString());
            detail.addChild(remarks);
            
            // Add status to show if marker is active/readiness is good
            CotDetail status = new CotDetail("status");
            // Readiness is always written as "true", whatever the tracker's state.
            status.setAttribute("readiness", "true");
            detail.addChild(status);
            
            cotEvent.setDetail(detail);
            
            // The full XML is built and logged on every call, separately from the truncated log in
            // createTrackerMarker.
            String xml = cotEvent.toString();
            Log.d(TAG, "Generated CoT XML:\n" + xml);
            
            return cotEvent;
        } catch (Exception e) {
            Log.e(TAG, "Error generating tracker marker CoT", e);
            // Return an empty CotEvent as fallback to avoid NPEs
            return new CotEvent();
        }
    }
    
    /**
     * Create and dispatch a tracker alert CoT message
     * 
     * @param context Application context
     * @param tracker The tracker record
     * @return true if alert was created successfully
     */
    public static boolean createTrackerAlert(Context context, TrackerRecord tracker) {
        try {
            CotEvent cotEvent = new CotEvent();
            CoordinatedTime time = new CoordinatedTime();
            cotEvent.setTime(time);
            cotEvent.setStart(time);
            
            // Keep alerts visible for 5 minutes
            cotEvent.setStale(time.addMinutes(5));
            
            cotEvent.setType("b-a-o-tbl");
            cotEvent.setHow("h-e");
            // The current time in milliseconds makes each alert's UID distinct, e.g.
            // "alert-T1-<millis>", so repeated alerts for one tracker do not replace each other
            // the way the marker's fixed UID does.
            cotEvent.setUID("alert-" + tracker.getTrackerId() + "-" + System.currentTimeMillis());
            
            // Create point at tracker location
            CotPoint cotPoint = new CotPoint(tracker.getLatitude(), tracker.getLongitude(), 
                tracker.getAltitude(), 9999999.0, 9999999.0);
            cotEvent.setPoint(cotPoint);
            
            CotDetail cotDetail = new CotDetail("detail");
            
            // Link the alert to this device
            CotDetail link = new CotDetail("link");
            // The link ties the alert to this device's own UID and its self-marker type, using
            // relation "p-p".
            link.setAttribute("uid", MapView.getDeviceUid());
            link.setAttribute("type", MapView.getMapView().getSelfMarker().getType());
            link.setAttribute("relation", "p-p");
            cotDetail.addChild(link);
            
            // Add contact information
            CotDetail contact = new CotDetail("contact");
            // The callsign comes from the local device, with "-Tracker-Alert" appended, not from
            // the tracker.
            contact.setAttribute("callsign", MapView.getMapView().getDeviceCallsign() + "-Tracker-Alert");
            cotDetail.addChild(contact);
            
            // Add emergency information
            CotDetail emergency = new CotDetail("emergency");
            emergency.setAttribute("type", "Tracker Update");
            String alertMessage = "Tracker " + tracker.getName() + " (" + tracker.getTrackerId() + ") updated";
            emergency.setInnerText(alertMessage);
            cotDetail.addChild(emergency);
            
            cotEvent.setDetail(cotDetail);
            
            if (cotEvent.isValid()) {
                Log.d(TAG, "Dispatching tracker alert");
                // Here the internal dispatcher is used first and without a null check, and the
                // external one only if present; any exception is caught below and reported as
                // false.
                CotMapComponent.getInternalDispatcher().dispatch(cotEvent);
                if (CotMapComponent.getExternalDispatcher() != null) {
                    CotMapComponent.getExternalDispatcher().dispatch(cotEvent);
                }
                return true;
            } else {
                Log.e(TAG, "Invalid alert CoT: " + cotEvent);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create tracker alert", e);
            return false;
        }
    }
    
    /**
     * Translates tracker type to a display codename
     */
    private static String translateTypeToCodeword(String trackerType) {
        // Null or empty input gives "Unknown", although the only caller already skips empty types.
        if (trackerType == null || trackerType.isEmpty()) {
            return "Unknown";
        }
        
        // Matching is case-insensitive and by substring. Because "pro" is tested before "zero",
        // "PRO2" gives "GoTAK Tracker XL", "Zero3" gives "GoTAK Tracker V1", and a value
        // containing both, such as "zeropro", gives XL.
        String type = trackerType.toLowerCase();
        if (type.contains("pro1") || type.contains("pro2") || 
            type.contains("pro3") || type.contains("pro4") || 
            type.contains("pro")) {
            return "GoTAK Tracker XL";
        } 
        else if (type.contains("zero1") || type.contains("zero2") || 
                 type.contains("zero3") || type.contains("zero4") || 
                 type.contains("zero")) {
            return "GoTAK Tracker V1";
        }
        
        // Unrecognised types are returned unchanged, in their original case.
        return trackerType;
    }
    
    /**
     * Converts speed from km/h to mph
     */
    private static double convertKmhToMph(double speedKmh) {
        // Multiplies by the km-to-mile factor: 100 km/h gives 62.1371 mph.
        return speedKmh * 0.621371;
    }
}
