/*
 * Keeps tracking state behind synchronized setters and getters on the instance. Device times
 * arrive in seconds on the device clock and are shifted into local milliseconds by the offset from
 * setDeviceTime, so that call should come before updateStatus.
 */
package com.zendevan.inreachcore;

public class TrackingStatus {

    synchronized void setEnabled(boolean enabled) {
        m_isEnabled = enabled;
    }

    synchronized void setDeviceTime(long deviceTimeInSeconds) {
        // Offset is local now minus device time: local 1,000,500 ms and device 990 s gives 10,500
        // ms.
        m_deviceTimeDifference = System.currentTimeMillis() - deviceTimeInSeconds * 1000;
    }

    synchronized void updateStatus(long pointsSent, long timeNextSendInSeconds, long timeStartedInSeconds, long timeLastSentInSeconds,
                                   int interval) {

        m_pointsSent = pointsSent;
        // Each device timestamp is scaled to milliseconds, then shifted by the stored offset.
        m_timeToNextSendMillis = timeNextSendInSeconds * 1000 + m_deviceTimeDifference;
        m_timeStartedMillis = timeStartedInSeconds * 1000 + m_deviceTimeDifference;
        m_timeLastSendMillis = timeLastSentInSeconds * 1000 + m_deviceTimeDifference;
        m_intervalInSeconds = interval;
    }

    synchronized void incrementFailedPointsCount() {++m_pointsFailed;}

    synchronized void resetFailedPointsCount() {m_pointsFailed = 0;}

    public synchronized boolean isEnabled() {return m_isEnabled;}

    /**
     * True once any failure is counted, until resetFailedPointsCount runs.
     */
    public synchronized boolean isFailing() {return m_pointsFailed > 0;}

    public synchronized long getPointsSentCount() {return m_pointsSent;}

    public synchronized long getFailedSendCount() {return m_pointsFailed;}

    public synchronized long getTimeToNextSend() {return m_timeToNextSendMillis;}

    public synchronized long getTimeStarted() {return m_timeStartedMillis;}

    public synchronized long getTimeofLastSend() {return m_timeLastSendMillis;}

    public synchronized int getPointInterval() {return m_intervalInSeconds;}


    protected boolean m_isEnabled = false;

    protected long m_pointsSent = 0;
    protected long m_pointsFailed = 0;
    protected long m_timeToNextSendMillis = 0;
    protected long m_timeStartedMillis = 0;
    protected long m_timeLastSendMillis = 0;

    protected int m_intervalInSeconds = 0;

    protected long m_deviceTimeDifference = 0;
}
