/*
 * Keeps a snapshot of a paired device's state: connection, message sending and suspension flags,
 * device specs, GPS support, Iridium signal acquisition, battery, and two TrackingStatus records,
 * one for tracking and one for SOS. Every method synchronizes on this instance, so steps that
 * touch several fields run as one unit for other callers. The getters for the two TrackingStatus
 * records and the battery return the live shared objects, so later changes made here show up
 * through references that callers already hold.
 */
package com.zendevan.inreachcore;

/**
 * Represents the current state of an inReach device that is pair to the phone.
 */
class InReachDeviceState
{
    public void setDeviceConnected(boolean isDeviceConnected)
    {
        synchronized (this) {
            m_isDeviceConnected = isDeviceConnected;
        }
    }

    public boolean isDeviceConnected() {
        synchronized (this) {
            return m_isDeviceConnected;
        }
    }

    /**
     * Turning SOS on also turns tracking off inside the same lock, so no reader sees both enabled.
     * Turning SOS off leaves tracking disabled; nothing here re-enables it.
     */
    public void setSOSModeEnabled(boolean isEnabled) {
        synchronized(this) {
            m_emergencyStatus.setEnabled(isEnabled);
            if (isEnabled) {
                m_trackingStatus.setEnabled(false);
            }
        }
    }

    /**
     * The failed-point count is cleared whether tracking is being turned on or off. As a result,
     * isTrackingFailing reads false right after any change until a new failure is counted.
     */
    public void setTracking(boolean isTracking) {
        synchronized(this)
        {
            //Tracking is being enabled or disabled, so reset the failed tracking points.
            m_trackingStatus.resetFailedPointsCount();

            //Set the tracking status for the tracker.
            m_trackingStatus.setEnabled(isTracking);
        }
    }

    public void updateFailedTrackingPoints() {
        synchronized(this)
        {
            m_trackingStatus.incrementFailedPointsCount();
        }
    }

    public void resetFailedTrackingPoints() {
        synchronized(this)
        {
            m_trackingStatus.resetFailedPointsCount();
        }
    }

    /**
     * Failing means at least one failure has been counted since the last reset. For example,
     * setTracking(true) followed by one updateFailedTrackingPoints makes this true, and
     * resetFailedTrackingPoints makes it false again.
     */
    public boolean isTrackingFailing() {
        synchronized(this) {
            return m_trackingStatus.getFailedSendCount() != 0;
        }
    }

    public void updateFailedSOSPoints() {
        synchronized(this)
        {
            m_emergencyStatus.incrementFailedPointsCount();
        }
    }

    public void resetFailedSOSPoints() {
        synchronized(this)
        {
            m_emergencyStatus.resetFailedPointsCount();
        }
    }

    /**
     * Follows the same rule as tracking, applied to the SOS record's failed-send count.
     */
    public boolean isSOSFailing() {
        synchronized(this) {
            return m_emergencyStatus.getFailedSendCount() != 0;
        }
    }

    /**
     * All five values are passed in a single call under the lock, so a reader going through this
     * object never sees a half-updated set of statistics.
     */
    public void setTrackingStats(long pointsSent,
                                 long timeUntilNextSend,
                                 long timeStarted,
                                 long timeLastSent,
                                 int interval)
    {
        synchronized (this) {
            m_trackingStatus.updateStatus(pointsSent, timeUntilNextSend, timeStarted, timeLastSent, interval);
        }
    }

    public void setSosStats(long pointsSent, long timeUntilNextSend, long timeStarted, long timeLastSent, int interval) {
        synchronized (this) {
            m_emergencyStatus.updateStatus(pointsSent, timeUntilNextSend, timeStarted, timeLastSent, interval);
        }
    }

    public boolean isSendingMessage()
    {
        synchronized (this) {
            return m_isSendingMessage;
        }
    }

    public boolean isMessagingSuspended()
    {
        synchronized (this) {
            return m_isMessagingSuspended;
        }
    }

    public void setIsSendingMessage(boolean isSendingMessage)
    {
        synchronized (this) {
            m_isSendingMessage = isSendingMessage;
        }
    }

    public void setMessagingSuspended(boolean isSuspended)
    {
        synchronized (this) {
            m_isMessagingSuspended = isSuspended;
        }
    }

    /**
     * Specs stay null until the first call, so getDeviceSpecs returns null before the device has
     * reported them.
     */
    public void setDeviceSpecs(InReachDeviceSpecs deviceSpecs) {
        synchronized (this) {
            m_deviceSpecs = deviceSpecs;
        }
    }

    public InReachDeviceSpecs getDeviceSpecs() {
        synchronized (this) {
            return m_deviceSpecs;
        }
    }

    /**
     * Returns the shared record itself. Any calls made on it later are not covered by this
     * object's lock.
     */
    public TrackingStatus getTrackingStatus() {
        synchronized (this) {
            return m_trackingStatus;
        }
    }

    public TrackingStatus getEmergencyStatus() {
        synchronized (this) {
            return m_emergencyStatus;
        }
    }

    public void setAcquiringIridiumSignalStrength(boolean isAcquiringIridiumSignalStrength) {
        synchronized (this) {
            m_isAcquiringSignalStrengthEnabled = isAcquiringIridiumSignalStrength;
        }
    }

    public boolean isAcquiringIridiumSignalStrength() {
        synchronized (this) {
            return m_isAcquiringSignalStrengthEnabled;
        }
    }

    public void setIridiumSignalStrength(int iridiumSignalStrength) {
        synchronized (this) {
            m_iridiumSignalStrength = iridiumSignalStrength;
        }
    }

    public int getIridiumSignalStrength() {
        synchronized (this) {
            return m_iridiumSignalStrength;
        }
    }

    public void setInReachBatteryStrength(int strength) {
        synchronized (this) {
            m_batteryStatus.setBatteryStrength(strength);
        }
    }

    /**
     * Empty takes priority over low. For example, (true, true) stores EMPTY, (false, true) stores
     * LOW, and (false, false) stores OK.
     */
    public void setInReachBatteryStatus(boolean isLow, boolean isEmpty) {
        synchronized (this) {
            int batteryState = BatteryStatus.INREACH_BATTERY_OK;

            if(isEmpty) {
                batteryState = BatteryStatus.INREACH_BATTERY_EMPTY;
            }
            else if (isLow) {
                batteryState = BatteryStatus.INREACH_BATTERY_LOW;
            }

            // BatteryStatus also synchronizes on itself, so its own readers see a whole value.
            m_batteryStatus.setBatteryState(batteryState);
        }
    }
    public BatteryStatus getBatteryStatus() {
        synchronized (this) {
            return  m_batteryStatus;
        }
    }

    /**
     * The same device time is pushed into both records, so tracking and SOS timing stay on one
     * clock.
     */
    public void setDeviceTime(long deviceTimeInSeconds)
    {
        synchronized (this){
            m_trackingStatus.setDeviceTime(deviceTimeInSeconds);
            m_emergencyStatus.setDeviceTime(deviceTimeInSeconds);
        }
    }

    public boolean hasGPS() {
        synchronized(this) {
            return m_hasGPS;
        }
    }

    public void setHasGPS(boolean hasGPS) {
        synchronized(this) {
            m_hasGPS = hasGPS;
        }
    }

    /**
     * Defaults describe a device that is not connected, has no specs, and has no GPS.
     */
    private boolean m_isDeviceConnected = false;
    private boolean m_isSendingMessage = false;
    private boolean m_isMessagingSuspended = false;
    private InReachDeviceSpecs m_deviceSpecs = null;
    private boolean m_hasGPS = false;

    /**
     * These three objects are created once and no method replaces them, so references handed out
     * by the getters stay valid for the life of this state.
     */
    private TrackingStatus m_trackingStatus = new TrackingStatus();
    private TrackingStatus m_emergencyStatus = new TrackingStatus();
    private BatteryStatus m_batteryStatus = new BatteryStatus();

    private boolean m_isAcquiringSignalStrengthEnabled = false;
    /**
     * Reads as 0 until the first signal strength is stored.
     */
    private int m_iridiumSignalStrength = 0;
}
