/*
 * Holds one process-wide set of tunables for beacon scan periods, syncing, HTTP calls and an
 * optional foreground-service notification, reached through getInstance. Most entries are plain
 * fields with defaults and setters. The three foreground-service values are changed together by
 * enableMonitoringUsingForegroundService and disableMonitoringUsingForegroundService.
 * getSyncInterval derives its result from the disable flags unless an explicit interval has been
 * set.
 */
package tech.galvero.sdk.location;

import android.app.Notification;

public class ZaptSDKOptions {
    private static ZaptSDKOptions INSTANCE;

    private Notification foregroundNotification;
    private Integer foregroundNotificationId;

    /**
     * Null means no explicit interval, so getSyncInterval derives one. setSyncInterval takes an
     * int, so once it is called the field cannot return to null.
     */
    private Integer syncInterval = null;
    private int syncIntervalInBackground = -1;
    private int bufferSize = 60;

    private Boolean enabled = true;
    private Boolean debug = false;

    private int httpTimeout = 900;
    private int httpRetries = 3;
    private long backgroundScanPeriod = Constants.BACKGROUND_SCAN_PERIOD;
    private long backgroundBetweenScanPeriod = Constants.BACKGROUND_BTW_SCAN_PERIOD;
    private long foregroundScanPeriod = Constants.FOREGROUND_SCAN_PERIOD;
    private long foregroundBetweenScanPeriod = Constants.FOREGROUND_BTW_SCAN_PERIOD;
    private long exitPeriod = 20 * 1000;
    private Boolean foregroundServiceEnabled = false;
    private Boolean disableSyncing = false;
    /**
     * ZaptSDK.setWebViewClient sets this to true when a web view is attached.
     */
    private Boolean disableSyncingForPositioning = false;
    private Boolean disableSyncingForAnalytics = false;

    protected ZaptSDKOptions() {

    }

    public static ZaptSDKOptions getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ZaptSDKOptions();
        }

        return INSTANCE;
    }

    /**
     * Precedence: an explicit interval wins. Otherwise the result is 15 * 60 = 900 while
     * positioning sync is on, 75 * 60 * 6 = 27000 while only analytics sync is on, and
     * Integer.MAX_VALUE when both are off. For example, an attached web view with analytics on and
     * no explicit interval gives 27000. disableSyncing is not consulted. A null stored through
     * either setter would make the unboxing in the negation throw NullPointerException.
     */
    public int getSyncInterval() {
        if(syncInterval != null){
            return syncInterval;
        }

        if(!getDisableSyncingForPositioning()){
            return 15 * 60;
        }

        if(!getDisableSyncingForAnalytics()){
            return 75 * 60 * 6;
        }

        return Integer.MAX_VALUE;
    }

    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }



    /**
     * Sets the flag and both notification values together. isForegroundServiceEnabled reads only
     * the flag.
     */
    public void enableMonitoringUsingForegroundService(Notification foregroundNotification, int foregroundNotificationId) {
        foregroundServiceEnabled = true;
        this.foregroundNotification = foregroundNotification;
        this.foregroundNotificationId = foregroundNotificationId;
    }

    /**
     * Resets the flag and both notification values, leaving the notification id null rather than
     * zero.
     */
    public void disableMonitoringUsingForegroundService() {
        foregroundServiceEnabled = false;
        foregroundNotification = null;
        foregroundNotificationId = null;
    }

    /**
     * Boolean.TRUE.equals gives false for both false and null, so the result is never null.
     */
    public Boolean isForegroundServiceEnabled(){
        return Boolean.TRUE.equals(foregroundServiceEnabled);
    }



    /*** setters and getters ***/

    public long getBackgroundBetweenScanPeriod() {
        return backgroundBetweenScanPeriod;
    }

    public long getBackgroundScanPeriod() {
        return backgroundScanPeriod;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public Boolean getDebug() {
        return debug;
    }

    public Boolean getDisableSyncing() {
        return disableSyncing;
    }

    public Boolean getDisableSyncingForAnalytics() {
        return disableSyncingForAnalytics;
    }

    public Boolean getDisableSyncingForPositioning() {
        return disableSyncingForPositioning;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public long getExitPeriod() {
        return exitPeriod;
    }

    public long getForegroundBetweenScanPeriod() {
        return foregroundBetweenScanPeriod;
    }

    public Notification getForegroundNotification() {
        return foregroundNotification;
    }

    public Integer getForegroundNotificationId(){
        return foregroundNotificationId;
    }

    public long getForegroundScanPeriod() {
        return foregroundScanPeriod;
    }

    public int getHttpRetries() {
        return httpRetries;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public int getSyncIntervalInBackground() {
        return syncIntervalInBackground;
    }

    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.backgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.backgroundScanPeriod = backgroundScanPeriod;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public void setDisableSyncing(Boolean disableSyncing) {
        this.disableSyncing = disableSyncing;
    }

    public void setDisableSyncingForAnalytics(Boolean disableSyncingForAnalytics) {
        this.disableSyncingForAnalytics = disableSyncingForAnalytics;
    }

    public void setDisableSyncingForPositioning(Boolean disableSyncingForPositioning) {
        this.disableSyncingForPositioning = disableSyncingForPositioning;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setExitPeriod(long exitPeriod) {
        this.exitPeriod = exitPeriod;
    }

    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.foregroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    public void setForegroundNotification(Notification foregroundNotification) {
        this.foregroundNotification = foregroundNotification;
    }

    public void setForegroundNotificationId(Integer foregroundNotificationId){
        this.foregroundNotificationId = foregroundNotificationId;
    }

    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.foregroundScanPeriod = foregroundScanPeriod;
    }

    public void setHttpRetries(int httpRetries) {
        this.httpRetries = httpRetries;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public void setSyncIntervalInBackground(int syncIntervalInBackground) {
        this.syncIntervalInBackground = syncIntervalInBackground;
    }
}
