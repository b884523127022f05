/*
 * Records every InReachManagerObserver callback as one text line in m_events, with the callback's
 * object, or null, at the same index in m_objects. Tests can then match a line by its prefix and
 * fetch the object. Callbacks come from the manager's threads while tests read from the test
 * thread, so every access to both lists holds the m_events lock. The GPSDelegate getters return a
 * position, speed and fix from volatile fields that a test can change mid-run. await, until and
 * handle poll every 50 ms for up to 200 rounds, about ten seconds, and fail with an
 * AssertionError.
 */
package com.zendevan.inreachcore;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's observer and GPS delegate for the tests: each callback is kept as a line of text.
 */
class RecordingObserver implements InReachManagerObserver, GPSDelegate
{
    /**
     * The two lists stay the same length because add appends to both under one lock, so index i in
     * each describes the same callback.
     */
    final List<String> m_events = new ArrayList<String>();
    final List<Object> m_objects = new ArrayList<Object>();

    /**
     * These are volatile because the manager's thread reads them through the getters while a test
     * may write them.
     */
    volatile double m_latitude = 45.5;
    volatile double m_longitude = -122.25;
    volatile float m_speed = 0;      // not moving
    volatile int m_fix = GPS_FIX_3D;
    /**
     * Ids returned from onMessageCreated start at 1000 and rise by one per message.
     */
    private long m_nextId = 1000;

    /**
     * Waits up to ten seconds for the nth callback line that starts with the given text.
     */
    String await(String start, int nth) throws InterruptedException
    {
        // 200 rounds of 50 ms each. The lock is released before each sleep, so callbacks can still
        // be recorded while a test waits.
        for(int i = 0; i < 200; i++)
        {
            synchronized(m_events)
            {
                int found = 0;
                for(String event : m_events)
                {
                    // Because of the short-circuit &&, found rises only on matching lines. So
                    // await("suspended true", 2) skips the first matching line and returns the
                    // second.
                    if(event.startsWith(start) && ++found == nth)
                    {
                        return event;
                    }
                }
            }
            Thread.sleep(50);
        }
        // The message lists every recorded line, so a failure shows what did arrive.
        throw new AssertionError("No " + start + " in " + m_events);
    }

    String await(String start) throws InterruptedException { return await(start, 1); }

    int count(String start)
    {
        synchronized(m_events)
        {
            int found = 0;
            for(String event : m_events)
            {
                if(event.startsWith(start))
                {
                    found++;
                }
            }
            return found;
        }
    }

    /**
     * Waits up to ten seconds for the condition.
     */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked before each sleep and once more after the loop, so a condition
        // met during the last sleep still passes.
        for(int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
        }
        if(!condition.getAsBoolean())
        {
            throw new AssertionError("Condition not met");
        }
    }

    /**
     * The handle that the nth callback line starting with the given text ends with.
     */
    long handle(String start, int nth) throws InterruptedException
    {
        String event = await(start, nth);
        // The id is the text after the last space: "queued 0 1000" gives 1000.
        return Long.parseLong(event.substring(event.lastIndexOf(' ') + 1));
    }

    private void add(String event, Object object)
    {
        synchronized(m_events)
        {
            m_events.add(event);
            m_objects.add(object);
        }
    }

    private void add(String event) { add(event, null); }

    <T> T last(Class<T> type)
    {
        synchronized(m_events)
        {
            // The search runs backwards to return the most recent object of that type. Null
            // entries never match isInstance, and null is returned when nothing matches.
            for(int i = m_objects.size() - 1; i >= 0; i--)
            {
                if(type.isInstance(m_objects.get(i)))
                {
                    return type.cast(m_objects.get(i));
                }
            }
            return null;
        }
    }

    public void onTrackingModeUpdate(boolean isTracking) { add("tracking " + isTracking); }
    public void onEmergencyModeUpdate(boolean isEmergency) { add("emergency " + isEmergency); }
    public void onConnectionStatusUpdate(boolean isConnected) { add("connected " + isConnected); }
    /**
     * The returned number is the id the manager gets back for the created message.
     */
    public long onMessageCreated(OutboundMessage message, int flushId) { add("created " + flushId, message); return m_nextId++; }
    public void onMessageQueued(OutboundMessage message, int type, long sendId) { add("queued " + type + " " + sendId, message); }
    public void onMessageSendSucceeded(int type, long sendId) { add("succeeded " + type + " " + sendId); }
    public void onMessageSendFailed(int type, long sendId) { add("failed " + type + " " + sendId); }
    public void onMessagingSuspended(boolean isSuspended) { add("suspended " + isSuspended); }
    public void onMessageReceived(InboundMessage message) { add("received", message); }
    public void onMessagesFlushed(int messageTypes) { add("flushed " + messageTypes); }
    public void onMessageFlushed(long flushId) { add("flushedOne " + flushId); }
    public void onNewTrackingModeStatistics(TrackingStatus stats) { add("trackingStats " + stats.getPointsSentCount()); }
    public void onNewEmergencyModeStatistics(TrackingStatus stats) { add("sosStats " + stats.getPointsSentCount()); }
    public void onEmergencySyncError() { add("syncError"); }
    public void onAcquiringSignalStrength(boolean isAcquiring) { add("acquiring " + isAcquiring); }
    public void onSignalStrengthUpdate(int signalStrength) { add("signal " + signalStrength); }
    public void onBatteryStrengthUpdate(BatteryStatus status) { add("battery " + status.getBatteryStrength() + " " + status.getBatteryState()); }
    public void onLowBattery() { add("lowBattery"); }
    public void onEmptyBattery() { add("emptyBattery"); }
    public void onTrackingDelay() { add("trackingDelay"); }
    public void onReceiveDeviceSpecs(InReachDeviceSpecs specs) { add("specs " + specs.getFormattedFirmwareVersion() + " " + specs.getIMEI()); }
    public void onTeamTrackingMessageReceived(InboundTeamTrackingMessage message) { add("team " + message.getTeamMemberCount(), message); }
    public void onDeviceFeatures(boolean hasGPS) { add("features " + hasGPS); }
    public void onReceivedLocation(Location location) { add("location " + location.getLatitude() + " " + location.getLongitude(), location); }
    public void onNewDeviceTime(long deviceTime) { add("time " + deviceTime); }
    /**
     * The list prints as "[]" or "[1000]", which is the form the tests match.
     */
    public void onMessageQueueSynchronized(List<Long> queueIds) { add("synchronized " + queueIds); }

    public double getLatitude() { return m_latitude; }
    public double getLongitude() { return m_longitude; }
    public double getElevation() { return 120; }
    public float getSpeed() { return m_speed; }
    public float getBearing() { return 90; }
    /**
     * Time is the current epoch in seconds, not milliseconds.
     */
    public long getTime() { return System.currentTimeMillis() / 1000; }
    public int getGPSState() { return GPS_STATE_ON; }
    public int getGPSFix() { return m_fix; }
}
