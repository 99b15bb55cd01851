/*
 * Holds one tracker configuration record as Gson binds it from JSON. Each field is filled from the
 * key named in its SerializedName annotation. Every field is a boxed number, a Boolean, a String
 * or a List, so a key missing from the JSON leaves its field null rather than zero or false. The
 * getters return the stored values and references as they are, and the setters overwrite them
 * without checks, so a caller can also build or edit a record by hand. No method depends on
 * another, so calls may come in any order.
 */
package com.dravitra.plugin.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Model class for tracker configuration data.
 * Maps to the config object in the API response.
 */
public class DeviceConfig {
    /**
     * Both firmware values are kept as raw strings. Nothing here parses or compares them, so any
     * version ordering has to happen in the caller.
     */
    @SerializedName("currentFW")
    private String currentFirmware;
    
    @SerializedName("otaFW")
    private String otaFirmware;
    
    /**
     * Only the annotation decides which JSON key is read, here "interval". The field can be
     * renamed without changing the binding, but editing the annotation string changes which key is
     * read.
     */
    @SerializedName("interval")
    private Integer updateIntervalSeconds;
    
    @SerializedName("sleepInterval")
    private Integer sleepIntervalSeconds;
    
    @SerializedName("gpsTimeout")
    private Integer gpsTimeoutSeconds;
    
    @SerializedName("transmitTimeout")
    private Integer transmitTimeoutSeconds;
    
    @SerializedName("gpsStabilize")
    private Integer gpsStabilizeSeconds;
    
    @SerializedName("gpsCheckInterval")
    private Integer gpsCheckIntervalSeconds;
    
    @SerializedName("stopTimeout")
    private Integer stopTimeoutSeconds;
    
    /**
     * Both timestamps stay as the unparsed text from the JSON. No format, time zone or range is
     * enforced, so a caller that needs a time value must parse these itself and handle failure.
     */
    @SerializedName("modified")
    private String lastModified;
    
    @SerializedName("receivedAt")
    private String lastReceivedAt;
    
    @SerializedName("homeWifiNetwork")
    private String homeWifiNetwork;
    
    @SerializedName("wakeAction")
    private String wakeAction;
    
    @SerializedName("alertAction")
    private String alertAction;
    
    /**
     * The two ids are Long, so values above the int range still fit. For these and the Integer
     * fields, Gson rejects a JSON number with a fractional part, such as 2.5, and the whole parse
     * fails with an exception.
     */
    @SerializedName("id")
    private Long configId;
    
    @SerializedName("deviceId")
    private Long deviceId;
    
    @SerializedName("packing")
    private Integer packing;
    
    @SerializedName("movementSensitivity")
    private Integer movementSensitivity;
    
    @SerializedName("debounce")
    private Integer debounce;
    
    @SerializedName("movementSensitivity2")
    private Integer movementSensitivity2;
    
    @SerializedName("behavior")
    private Integer behavior;
    
    @SerializedName("modeControl")
    private Integer modeControl;
    
    @SerializedName("modeControl2")
    private Integer modeControl2;
    
    @SerializedName("tolerancePercentage")
    private Integer tolerancePercentage;
    
    /**
     * Elements are untyped, so by default Gson builds them as maps, lists, strings, Doubles or
     * Booleans. An integer such as 3 arrives as the Double 3.0, and each element must be checked
     * and cast before use.
     */
    @SerializedName("reasonsToWake")
    private List<Object> reasonsToWake;
    
    @SerializedName("timed")
    private List<Object> timedActions;
    
    /**
     * Declared as Boolean rather than boolean, so an absent key stays null. Unboxing a null value
     * in a condition throws NullPointerException.
     */
    @SerializedName("forceFw")
    private Boolean forceFw;
    
    /**
     * Binding needs the JSON key to match this annotation exactly. A key spelled any other way is
     * ignored, and the field stays null.
     */
    @SerializedName("updateAvailibility")
    private Integer updateAvailibility;
    
    @SerializedName("reset")
    private Integer resetValue;
    
    @SerializedName("flashTryCount")
    private Integer flashTryCount;
    
    @SerializedName("command")
    private Integer command;
    
    /**
     * Absent or JSON null both leave this null, so null cannot tell a missing key from an explicit
     * null.
     */
    @SerializedName("safeZoneId")
    private Long safeZoneId;

    // Getters
    public String getCurrentFirmware() {
        return currentFirmware;
    }

    public String getOtaFirmware() {
        return otaFirmware;
    }

    public Integer getUpdateIntervalSeconds() {
        return updateIntervalSeconds;
    }

    public Integer getSleepIntervalSeconds() {
        return sleepIntervalSeconds;
    }

    public Integer getGpsTimeoutSeconds() {
        return gpsTimeoutSeconds;
    }

    public Integer getTransmitTimeoutSeconds() {
        return transmitTimeoutSeconds;
    }

    public Integer getGpsStabilizeSeconds() {
        return gpsStabilizeSeconds;
    }

    public Integer getGpsCheckIntervalSeconds() {
        return gpsCheckIntervalSeconds;
    }

    public Integer getStopTimeoutSeconds() {
        return stopTimeoutSeconds;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getLastReceivedAt() {
        return lastReceivedAt;
    }

    public String getHomeWifiNetwork() {
        return homeWifiNetwork;
    }

    public String getWakeAction() {
        return wakeAction;
    }

    public String getAlertAction() {
        return alertAction;
    }

    public Long getConfigId() {
        return configId;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Integer getPacking() {
        return packing;
    }

    public Integer getMovementSensitivity() {
        return movementSensitivity;
    }

    public Integer getDebounce() {
        return debounce;
    }

    public Integer getMovementSensitivity2() {
        return movementSensitivity2;
    }

    public Integer getBehavior() {
        return behavior;
    }

    public Integer getModeControl() {
        return modeControl;
    }

    public Integer getModeControl2() {
        return modeControl2;
    }

    public Integer getTolerancePercentage() {
        return tolerancePercentage;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding or removing elements through it
     * changes this record.
     */
    public List<Object> getReasonsToWake() {
        return reasonsToWake;
    }

    public List<Object> getTimedActions() {
        return timedActions;
    }

    /**
     * Returns null when the key was absent. Calling Boolean.TRUE.equals on the result treats null
     * as false without unboxing it.
     */
    public Boolean getForceFw() {
        return forceFw;
    }

    public Integer getUpdateAvailibility() {
        return updateAvailibility;
    }

    public Integer getResetValue() {
        return resetValue;
    }

    public Integer getFlashTryCount() {
        return flashTryCount;
    }

    public Integer getCommand() {
        return command;
    }

    public Long getSafeZoneId() {
        return safeZoneId;
    }

    // Setters
    public void setCurrentFirmware(String currentFirmware) {
        // Each setter stores its argument exactly as given, null included, with no range or format
        // check. A later call replaces the earlier value.
        this.currentFirmware = currentFirmware;
    }

    public void setOtaFirmware(String otaFirmware) {
        this.otaFirmware = otaFirmware;
    }

    public void setUpdateIntervalSeconds(Integer updateIntervalSeconds) {
        this.updateIntervalSeconds = updateIntervalSeconds;
    }

    public void setSleepIntervalSeconds(Integer sleepIntervalSeconds) {
        this.sleepIntervalSeconds = sleepIntervalSeconds;
    }

    public void setPacking(Integer packing) {
        this.packing = packing;
    }

    public void setMovementSensitivity(Integer movementSensitivity) {
        this.movementSensitivity = movementSensitivity;
    }

    public void setDebounce(Integer debounce) {
        this.debounce = debounce;
    }

    public void setMovementSensitivity2(Integer movementSensitivity2) {
        this.movementSensitivity2 = movementSensitivity2;
    }

    public void setBehavior(Integer behavior) {
        this.behavior = behavior;
    }

    public void setGpsTimeoutSeconds(Integer gpsTimeoutSeconds) {
        this.gpsTimeoutSeconds = gpsTimeoutSeconds;
    }


    public void setTransmitTimeoutSeconds(Integer transmitTimeoutSeconds) {
        this.transmitTimeoutSeconds = transmitTimeoutSeconds;
    }

    public void setGpsStabilizeSeconds(Integer gpsStabilizeSeconds) {
        this.gpsStabilizeSeconds = gpsStabilizeSeconds;
    }

    public void setGpsCheckIntervalSeconds(Integer gpsCheckIntervalSeconds) {
        this.gpsCheckIntervalSeconds = gpsCheckIntervalSeconds;
    }

    public void setStopTimeoutSeconds(Integer stopTimeoutSeconds) {
        this.stopTimeoutSeconds = stopTimeoutSeconds;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastReceivedAt(String lastReceivedAt) {
        this.lastReceivedAt = lastReceivedAt;
    }

    public void setHomeWifiNetwork(String homeWifiNetwork) {
        this.homeWifiNetwork = homeWifiNetwork;
    }

    public void setWakeAction(String wakeAction) {
        this.wakeAction = wakeAction;
    }

    public void setAlertAction(String alertAction) {
        this.alertAction = alertAction;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setModeControl(Integer modeControl) {
        this.modeControl = modeControl;
    }

    public void setModeControl2(Integer modeControl2) {
        this.modeControl2 = modeControl2;
    }

    public void setTolerancePercentage(Integer tolerancePercentage) {
        this.tolerancePercentage = tolerancePercentage;
    }

    /**
     * Keeps the caller's list reference instead of copying it, so later changes the caller makes
     * to that list also appear through getReasonsToWake.
     */
    public void setReasonsToWake(List<Object> reasonsToWake) {
        this.reasonsToWake = reasonsToWake;
    }

    /**
     * Same sharing as the wake list: the record and the caller hold the same list object after
     * this call.
     */
    public void setTimedActions(List<Object> timedActions) {
        this.timedActions = timedActions;
    }

    /**
     * Accepts null, which brings back the same state as an absent key and the same unboxing hazard
     * for readers.
     */
    public void setForceFw(Boolean forceFw) {
        this.forceFw = forceFw;
    }

    public void setUpdateAvailibility(Integer updateAvailibility) {
        this.updateAvailibility = updateAvailibility;
    }

    public void setResetValue(Integer resetValue) {
        this.resetValue = resetValue;
    }

    public void setFlashTryCount(Integer flashTryCount) {
        this.flashTryCount = flashTryCount;
    }

    public void setCommand(Integer command) {
        this.command = command;
    }

    /**
     * Accepts any Long, including null and values with no matching zone, because this record does
     * not look anything up.
     */
    public void setSafeZoneId(Long safeZoneId) {
        this.safeZoneId = safeZoneId;
    }
}
