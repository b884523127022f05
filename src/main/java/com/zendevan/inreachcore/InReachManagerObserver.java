package com.zendevan.inreachcore;

import android.location.Location;

import java.util.List;

/**
 * The InReachManagerObserver interface must be implemented by any entity
 * that wishes to know the current inReach state including:
 *<p><ul>
 *<li>Tracking enabled/disabled
 *<li>Emergency enabled/disabled
 *<li>Connection status for the inReach device.
 *<li>etc...
 *</ul><p>
 * See the inReach documentation on details related to enabling/disabling
 * emergency mode and tracking mode on the inReach device.
 *
 * WARNING: The entirety of the functions below are executed on the
 * inReachManager thread.  If at all possible, launch a thread to handle
 * the messages coming from this interface.  DO NOT BLOCK THE THREAD
 * WHEN HANDLING THE EVENTS.
 */
public interface InReachManagerObserver
{
    /**
     * Notification to observer that the inReach tracking mode has changed.
     * @param isTracking True: tracking mode is enabled on the inReach, False: tracking mode
     *                   is disabled on the inReach
     */
    public void onTrackingModeUpdate(boolean isTracking);

    /**
     * Notification to observer that the inReach emergency mode has changed.
     * @param isEmergency True: The emergency declare was successful and the device is in the SOS state.
     *                    False: The emergency cancel was successful and the device is no longer in the SOS state.
     */
    public void onEmergencyModeUpdate(boolean isEmergency);

    /**
     * Notification to the observer that the inReach device connection
     * status has changed.
     *
     * @param isConnected True: the inReach is connected, False: the
     *                    inReach device is no longer connected.
     */
    public void onConnectionStatusUpdate(boolean isConnected);

    /**
     * Notification to the observer that the application queued
     * an outbound message.
     *
     * @param outboundMessage The outbound message that was queued.
     * @param flushIdToAssign The flush Id to assign to the outbound message
     * @return Returns the database message Id associated  for the outboundMessage
     * parameter and flushIdToAssign parameter.
     */
    public long onMessageCreated(OutboundMessage outboundMessage, int flushIdToAssign);

    /**
     * Notification to the observer that the outbound message has been
     * successfully queued.
     *
     * @param outboundMessage The outbound message that was queued.
     * @param accountType The type of account the message was queued to.
     * @param sendId The send Id for the queued item.
     */
    public void onMessageQueued(OutboundMessage outboundMessage, int accountType, long sendId);

    /**
     * Notification to the observer that the send of an outbound
     * message was successful.
     *
     * @param trackingPointType The type of account the message was queued to.
     * @param sendId The send Id for the item that was sent.
     */
    public void onMessageSendSucceeded(int trackingPointType, long sendId);

    /**
     * Notification to the observer that the send of an outbound
     * message failed.
     *
     * @param trackingPointType The type of account the message was queued to.
     * @param sendId The send Id for the item that failed to send.
     */
    public void onMessageSendFailed(int trackingPointType, long sendId);

    /**
     * Notification to the observer that messaging has been suspended or
     * resumed.
     *
     * @param isSuspended True: messaging is current suspended and no
     *                    messages will be sent to the inReach device.
     *                    False: Messages can be sent to the inReach device.
     */
    public void onMessagingSuspended(boolean isSuspended);

    /**
     * Notification to the observer that a message was received from
     * the inReach.
     *
     * @param message The inbound message from the inReach device.
     */
    public void onMessageReceived(InboundMessage message);

    /**
     * Callback notification sent when messages of specified types have been flushed from queue.
     * Messages that are currently being sent will not be stopped.
     * @param messageTypes Messages of a certain type have been flushed from queue.
     */
    public void onMessagesFlushed(int messageTypes);

    /**
     * Callback notification sent when a message with the specified flushID has been flushed from queue.
     * Messages that are currently being sent will not be stopped.
     * @param flushId The id of the message that has been flushed from queue.
     */
    public void onMessageFlushed(long flushId);

    /**
     * Notification to the observer that statistics for the inReach device
     * have been updated for the current gps tracking mode.
     *
     * @param trackingStats The current gps tracking statistics for the inReach device.
     */
    public void onNewTrackingModeStatistics(TrackingStatus trackingStats);

    /**
     * Notification to the observer that statistics for the inReach device
     * have been updated for the current emergency SOS mode.
     *
     * @param sosStats The current emergency SOS statistics for the inReach device.
     */
     public void onNewEmergencyModeStatistics(TrackingStatus sosStats);

    /**
     * Notification to the observer that the inReach device in Emergency SOS
     * will not accept any more tracking points since the inReach device has
     * exceeded the maximum number of points it can log.
     */
    public void onEmergencySyncError();

    /**
     * Notification to the observer that we are in the middle of
     * acquiring the Iridium signal strength.
     *
     * @param isAcquiring True: Actively acquiring the Iridium signal strength.
     *                    False: Not actively acquiring the Iridium signal strength.
     */
    public void onAcquiringSignalStrength(boolean isAcquiring);

    /**
     * Notification to the observer of an update in the Iridium signal strength.
     *
     * @param signalStrength The signal strength reported by the device.
     */
    public void onSignalStrengthUpdate(int signalStrength);

    /**
     * Callback to inform the listener of updates to the inReach battery status.
     *
     * @param batteryStatus The latest status of the inReach battery.
     */
    public void onBatteryStrengthUpdate(BatteryStatus batteryStatus);

    /**
     * Callback to inform the user that the InReach device must be charged, but is still functional.
     */
    public void onLowBattery();

    /**
     * Callback to inform the user that the InReach device must be charged and is not currently responding.
     */
    public void onEmptyBattery();

    /**
     * Callback to inform the user that the InReach device is delayed in communicating
     * its current location.
     */
    public void onTrackingDelay();

    /**
     * Callback to notify the listener that device specifications have been acquired for the
     * connected device.  This could be issued several times during synchronization with the device.
     *
     * @param deviceSpecs The current device specifications.
     */
    public void onReceiveDeviceSpecs(InReachDeviceSpecs deviceSpecs);

    /**
     * Callback to notify the client that a new inbound team tracking message has been received.
     */
    public void onTeamTrackingMessageReceived(InboundTeamTrackingMessage trackingMessage);

    /**
     * Feature Callback indicates whether or not the inReach supports GPS Reporting.
     */
    public void onDeviceFeatures(boolean hasGPS);

    /**
     * Used to update the phone view of the gps
     * @param location The location received.
     */
    public void onReceivedLocation(Location location);

    /**
     * Called when a new device response is received.
     * @param deviceTime The device time.
     */
    public void onNewDeviceTime(long deviceTime);

    /**
     * Called when a msgId is set to a new value during a queue synchronization with the device.
     */
    public void onMessageQueueSynchronized(List<Long> queueIds);
}
