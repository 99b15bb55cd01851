/*
 * A mutable holder for one tracked device: its IDs and names, the name, colour and role tags,
 * position and motion, battery, last-seen time and raw details. Beyond plain getters and setters,
 * three accessors derive values: getSerial falls back to the tracker ID, getColor returns the
 * colour tag, and getFormattedTime formats the timestamp or falls back to the raw last-connection
 * text. No setter validates its input, so any field holds exactly what the caller put there,
 * including null, empty or out-of-range values.
 */
package com.dravitra.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One Lightbug tracker or BLE radio, as the tables, the store and the CoT markers see it
 */
public class TrackerRecord {
    private String trackerId;
    private String numericId;
    private String serial;
    private String name;
    private String nameTag;
    private String colorTag;
    private String roleTag;
    private String trackerType;
    private String type;
    private boolean active;
    /**
     * The doubles start at 0.0, so a record whose position was never set cannot be told apart from
     * a fix at 0,0.
     */
    private double latitude;
    private double longitude;
    private double altitude;
    private double speed;
    private double heading;
    private double course;
    /**
     * TrackerAdapter shows any negative value as "--" but sorts on the raw int, so unknown
     * batteries come first in ascending order.
     */
    private int battery = -1; // -1 until known
    /**
     * The getter returns this same Date object, so a caller that mutates it changes the record.
     */
    private Date timestamp;
    private String rawLastConnectionString;
    private String address;
    private String deviceDetailsJson;

    public String getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    public String getNumericId() {
        return numericId;
    }

    public void setNumericId(String numericId) {
        this.numericId = numericId;
    }

    // Falls back to the tracker ID when the device has no serial
    public String getSerial() {
        // An empty serial counts as missing too; the result is null when the serial is missing and
        // the tracker ID is null.
        return serial != null && !serial.isEmpty() ? serial : trackerId;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameTag() {
        return nameTag;
    }

    public void setNameTag(String nameTag) {
        this.nameTag = nameTag;
    }

    public String getColorTag() {
        return colorTag;
    }

    public void setColorTag(String colorTag) {
        this.colorTag = colorTag;
    }

    // The colour comes from the colour tag
    public String getColor() {
        return colorTag;
    }

    public String getRoleTag() {
        return roleTag;
    }

    public void setRoleTag(String roleTag) {
        this.roleTag = roleTag;
    }

    public String getTrackerType() {
        return trackerType;
    }

    public void setTrackerType(String trackerType) {
        this.trackerType = trackerType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        this.heading = heading;
    }

    public double getCourse() {
        return course;
    }

    public void setCourse(double course) {
        this.course = course;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getRawLastConnectionString() {
        return rawLastConnectionString;
    }

    public void setRawLastConnectionString(String rawLastConnectionString) {
        this.rawLastConnectionString = rawLastConnectionString;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDeviceDetailsJson(String deviceDetailsJson) {
        this.deviceDetailsJson = deviceDetailsJson;
    }

    /**
     * The timestamp, or the raw last-connection string when there is no timestamp
     */
    public String getFormattedTime() {
        if (timestamp == null) {
            // May be null when neither the timestamp nor the raw string has been set.
            return rawLastConnectionString;
        }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
        // pattern carries no zone and uses the JVM's default time zone, so the same Date prints
        // differently on devices set to different zones.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(timestamp);
    }
}
