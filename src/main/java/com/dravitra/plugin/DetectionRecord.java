/*
 * Holds one immutable detection reading (identifiers, type, signal strength, frequency, position
 * and time) and renders its timestamp as text. Equality and hashing rest on the drone ID and
 * timestamp alone. As a result, two readings of the same drone at the same instant count as one
 * entry in hash-based collections, even when their signal or position differ.
 */
package com.dravitra.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a detection record with all relevant tracker information
 */
public class DetectionRecord {
    /**
     * Both formatters use the default locale and time zone. TIME_FORMAT drops the date, so
     * readings from different days can print the same string.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    
    private final String droneId;
    private final String deviceId;
    private final String droneType;
    private final int rssi;
    private final int frequency;
    private final double latitude;
    private final double longitude;
    private final Date timestamp;
    
    public DetectionRecord(String droneId, String deviceId, String droneType, int rssi, int frequency, 
                          double latitude, double longitude, Date timestamp) {
        this.droneId = droneId;
        this.deviceId = deviceId;
        this.droneType = droneType;
        this.rssi = rssi;
        this.frequency = frequency;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timestamp = timestamp;
    }
    
    public String getDroneId() {
        return droneId;
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public String getDroneType() {
        return droneType;
    }
    
    public int getRssi() {
        return rssi;
    }
    
    public int getFrequency() {
        return frequency;
    }
    
    public double getLatitude() {
        return latitude;
    }
    
    public double getLongitude() {
        return longitude;
    }
    
    public Date getTimestamp() {
        return timestamp;
    }
    
    /**
     * Get formatted time string
     */
    public String getFormattedTime() {
        // HH is a 24-hour clock, so a reading at 2:05:09 in the afternoon prints as 14:05:09.
        return TIME_FORMAT.format(timestamp);
    }
    
    /**
     * Get full formatted date and time
     */
    public String getFullFormattedTime() {
        return FULL_DATE_FORMAT.format(timestamp);
    }
    
    /**
     * Two detections are equal when both drone ID and timestamp match
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DetectionRecord that = (DetectionRecord) o;
        // Only droneId and timestamp are compared; deviceId, droneType, rssi, frequency and
        // coordinates are ignored.
        return droneId.equals(that.droneId) && timestamp.equals(that.timestamp);
    }
    
    /**
     * Generate hash code for this detection
     */
    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so records that are equal always
        // produce the same hash.
        int result = droneId.hashCode();
        result = 31 * result + timestamp.hashCode();
        return result;
    }
}
