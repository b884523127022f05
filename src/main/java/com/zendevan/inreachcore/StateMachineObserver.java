package com.zendevan.inreachcore;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * \details   Class meant to provide the relationship between the StateMachine's native implementation's callbacks
 *            and the InReachManager's StateMachine observing methods. This class does not handle the duty of pulling
 *            out all control codes that are returned from the state machine.
 */
class StateMachineObserver
{
    /**
    *  \brief Initializes the StateMachineObject
    *  \param observer observes what the state machine's actions
    *  \param deviceState used to track the state of external things like messages, device connection, and more.
     */
    public StateMachineObserver(InReachManagerObserver observer, InReachDeviceState deviceState)
    {
        // Java asserts run only when enabled. Without them a null argument is stored here and
        // fails on the first callback that uses it.
        assert(observer != null);
        assert(deviceState != null);
        m_deviceState = deviceState;
        m_observer = observer;
    }

    /**
     *  \brief Notification communicating the tracking mode activity has changed. Tracking points are being captured,
     *         queued, and transmitted.
     *  \param isTracking whether of not tracking mode is active
     */
    public void onTrackingModeUpdate(boolean isTracking)
    {
        // The device state is updated before the observer is told. An observer that reads that
        // state inside its callback sees the new value, and most methods here keep this order.
        m_deviceState.setTracking(isTracking);
        m_observer.onTrackingModeUpdate(isTracking);
    }

    /**
     *  \brief Notification that SOS mode has been declared or cancelled or has sync'd.
     *	\param sosModeEnabled whether or not the SOS mode has been enabled or not
     */
    public void onSOSModeUpdate(boolean sosModeEnabled)
    {
        m_deviceState.setSOSModeEnabled(sosModeEnabled);
        m_observer.onEmergencyModeUpdate(sosModeEnabled);
    }

    /**
     *  \brief Notification that an error occurred while attempting to update the SOS mode status.
     */
    public synchronized void onSOSSyncError()
    {
        // A sync error always leaves SOS recorded as disabled, whatever value was stored before.
        m_deviceState.setSOSModeEnabled(false);
        m_observer.onEmergencySyncError();
    }

    /**
     *  \brief Notification that the signal strength is being acquired, or no longer being acquired.
     *  \param acquiring states if it should be being acquired or not
     */
    public void onAcquiringSignalStrength(boolean acquiring)
    {
        m_deviceState.setAcquiringIridiumSignalStrength(acquiring);
        m_observer.onAcquiringSignalStrength(acquiring);
    }

    /**
     *  \brief Notification that communication with an external device has been disturbed.
     *  \param stillconnected states whether it is still connected to the device or not
     */
    public void onConnectionStatusUpdate(boolean stillconnected)
    {
        // On disconnect the queued handles are dropped and sending is cleared before the connected
        // flag changes. A reconnect leaves the list as it is.
        if(!stillconnected)
        {
            synchronized (this)
            {
                // Every access to m_queuedMessageArray holds this object's lock. The device-state
                // and observer calls that follow run outside it.
                m_queuedMessageArray.clear();
            }
            m_deviceState.setIsSendingMessage(false);
        }

        m_deviceState.setDeviceConnected(stillconnected);
        m_observer.onConnectionStatusUpdate(stillconnected);
    }

    /**
     *  \note This is sent when a message is about to be queued.
     *  \param message the information that is in the message
     *  \param flushIdToAssign the identifier for the message that is initially assigned by the client application
     *
     *  \brief Notification that an outbound message is trying to be sent.
     *  \return a unique id for the message
     */
    public long onMessageCreated(OutboundMessage message, int flushIdToAssign)
    {
        // The id returned by the outer observer is passed back unchanged.
        return m_observer.onMessageCreated(message, flushIdToAssign);
    }

    /**
     *  \brief Notification that an outbound message has been successfully queued for sending.
     *  \param message the message that is being queued up
     *  \param messageCategory the category of the message (MessageTypes)
     *  \param messageHandle the handle that represents the message that is queued up
     */
    public void onMessageQueued(OutboundMessage message, int messageCategory, long messageHandle)
    {
        if(messageCategory == MessageTypes.INREACH_MESSAGE)
        {
            // Only INREACH_MESSAGE handles are tracked. Tracking and SOS points never enter the list,
            // so they never change the sending flag.
            synchronized (this)
            {
                m_queuedMessageArray.add(messageHandle);
            }
            // This is set after the add, so the flag is true whenever the list holds a handle.
            m_deviceState.setIsSendingMessage(true);
        }
        m_observer.onMessageQueued(message, messageCategory, messageHandle);
    }

    /**
     *  \brief Notification that outbound messages have successfully been sent.
     *  \param messageCategory the category of the sent message (MessageTypes)
     *  \param messageHandle the identifier of the sendMessage call.
     */
    public void onMessageSendSucceeded(int messageCategory, long messageHandle)
    {
        // Any other category only reaches the observer.
        switch (messageCategory)
        {
            case MessageTypes.INREACH_MESSAGE:
                int numQueuedMessages = 0;
                synchronized (this)
                {
                   // The long is boxed, so this is remove(Object) and removes by value, not by
                   // index. An unknown handle leaves the list unchanged. Example: list [7, 9],
                   // handle 7 succeeds, size becomes 1, sending stays true.
                   m_queuedMessageArray.remove(messageHandle);
                   // The size is read under the same lock, so the flag matches the list right
                   // after the removal.
                   numQueuedMessages = m_queuedMessageArray.size();
                }
                //update the message
                m_deviceState.setIsSendingMessage(numQueuedMessages > 0);
                break;
            case MessageTypes.INREACH_TRACKING_POINT:
                // A success resets the failure count that onMessageSendFailed raises for the same
                // category.
                m_deviceState.resetFailedTrackingPoints();
                break;
            case MessageTypes.INREACH_EMERGENCY_POINT:
                m_deviceState.resetFailedSOSPoints();
                break;
        }
        m_observer.onMessageSendSucceeded(messageCategory, messageHandle);
    }

    /**
     *  \brief Notification that outbound messages have failed to send.
     *  \param messageCategory the category of the message that failed to send (MessageTypes)
     *  \param messageHandle the identifier from the message that when queued, and is unique.
     */
    public void onMessageSendFailed(int messageCategory, long messageHandle)
    {
        // An INREACH_MESSAGE failure does not remove its handle from the queued list, so the
        // sending flag is left as it was.
        switch(messageCategory)
        {
            case MessageTypes.INREACH_TRACKING_POINT:
                m_deviceState.updateFailedTrackingPoints();
                break;
            case MessageTypes.INREACH_EMERGENCY_POINT:
                m_deviceState.updateFailedSOSPoints();
                break;
        }
        m_observer.onMessageSendFailed(messageCategory, messageHandle);
    }

    /**
     *  \brief Communicates that the messaging status has now been suspended.
     *  \param suspended communicates whether or not the messaging status is now suspended.
     */
    public void onMessagingSuspended(boolean suspended)
    {
        // The list is cleared on both suspend and resume, so handles queued before a resume are no
        // longer counted.
        synchronized (this)
        {
            m_queuedMessageArray.clear();
        }
        m_deviceState.setIsSendingMessage(false);
        m_deviceState.setMessagingSuspended(suspended);
        m_observer.onMessagingSuspended(suspended);
    }

    /**
     *  \brief Notification that all messages of a category have been pulled out of the message queue
     *  \param messageCategory The category id (ex: outbound message, SOS point, Tracking point) that was flushed.
    */
    public void onMessagesFlushed(int messageCategory)
    {
        if(messageCategory == MessageTypes.INREACH_MESSAGE)
        {
            // Flushing outbound messages drops every tracked handle at once. Other categories leave the
            // list alone.
            synchronized (this)
            {
                //remove the outbound message from the list of queued messages.
                m_queuedMessageArray.clear();
            }
            m_deviceState.setIsSendingMessage(false);
        }
        m_observer.onMessagesFlushed(messageCategory);
    }

    /**
     *  \brief Notifies the client that a message has been flushed
     *  \param messageHandle the identifier of the flush call
     */
    public void onMessageFlushed(long messageHandle)
    {
        //remove the last message that was flushed, and check to see if we're still sending messages.
        int numQueuedMessages = 0;
        // This is the same bookkeeping as a successful send: remove by value, and sending stays
        // true while other handles remain.
        synchronized (this)
        {
            m_queuedMessageArray.remove(messageHandle);
            numQueuedMessages = m_queuedMessageArray.size();
        }
        m_deviceState.setIsSendingMessage(numQueuedMessages > 0);

        m_observer.onMessageFlushed(messageHandle);
    }

    /**
     *  \brief This receives a casual message from the InReach device
     *  \param message the information pertaining to the message that was received
     */
    public void onMessageReceived(InboundMessage message)
    {
        m_observer.onMessageReceived(message);
    }

    /**
     *  \brief Notification providing tracking statistics
     *  \param pointsSent communicates the number of track points already tracked.
     *  \param timeUntilNextSend communicates when the next tracking, or resting interval point will be sent.
     *  \param timeStarted communicates the time the tracking was started
     *  \param timeLastSent communicates the time the last point was sent.
     *  \param trackingInterval communicates the tracking interval of the tracking 
     */
    public void onNewTrackStatistics(long pointsSent, long timeUntilNextSend, long timeStarted, long timeLastSent, int trackingInterval)
    {
        // The observer receives the status object built from the stored stats, not the raw
        // arguments.
        m_deviceState.setTrackingStats(pointsSent, timeUntilNextSend, timeStarted, timeLastSent, trackingInterval);
        m_observer.onNewTrackingModeStatistics(m_deviceState.getTrackingStatus());
    }

    /**
     *  \brief Notification providing emergency statistics
     *  \param pointsSent communicates the number of track points already tracked.
     *  \param timeUntilNextSend communicates when the next sos, or resting interval point will be sent.
     *  \param timeStarted communicates the time the tracking was started
     *  \param timeLastSent communicates the time the last point was sent.
     *  \param trackingInterval communicates the tracking interval of the tracking 
     *
     *  \brief Relays sos statistics.
     */
    public void onNewSosStatistics(long pointsSent, long timeUntilNextSend, long timeStarted, long timeLastSent, int trackingInterval)
    {
        // As with tracking, the stats are stored first and getEmergencyStatus() is read
        // afterwards.
        m_deviceState.setSosStats(pointsSent, timeUntilNextSend, timeStarted, timeLastSent, trackingInterval);
        m_observer.onNewEmergencyModeStatistics(m_deviceState.getEmergencyStatus());
    }

    /**
     *  \brief Notifies the observer that the signal strength has changed.
     *  \param signalStrength the signal strength
     */
    public void onSignalStrengthUpdate(int signalStrength)
    {
        m_deviceState.setIridiumSignalStrength(signalStrength);
        m_observer.onSignalStrengthUpdate(signalStrength);
    }

    /**
     *  \brief Notification providing the external gps device's remaining battery strength.
     *  \param remainingCapacityPercent communicates the percent of power remaining
     *  \param bIsLow indicates whether battery is low
     *  \param bIsEmpty indicates whether the battery is empty, or zero capacity
     */
    public void onBatteryStrengthUpdate(int remainingCapacityPercent, boolean bIsLow, boolean bIsEmpty)
    {
        // Strength and flags are both stored before getBatteryStatus() is read, so the reported
        // status includes this update.
        m_deviceState.setInReachBatteryStrength(remainingCapacityPercent);
        m_deviceState.setInReachBatteryStatus(bIsLow, bIsEmpty);
        m_observer.onBatteryStrengthUpdate(m_deviceState.getBatteryStatus());
    }

    /**
     *  \brief Notification that the battery is low.
     */
    public void onLowBattery()
    {
        // This marks the battery low but not empty. onEmptyBattery sets both flags.
        m_deviceState.setInReachBatteryStatus(true, false);
        m_observer.onLowBattery();
    }

    /**
     *  \brief Notification that the battery is empty.
     */
    public void onEmptyBattery()
    {
        m_deviceState.setInReachBatteryStatus(true, true);
        m_observer.onEmptyBattery();
    }

    /**
     *  \brief Notification of unacceptible tracking delay.
     */
    public void onTrackingDelay()
    {
        m_observer.onTrackingDelay();
    }
    /**
     *  \brief Receive device specifications from the external gps device.
     *  \param majorFirmVer communicates the major version number
     *  \param minorFirmVer communicates the minor version number
     *  \param subminorFirmVer communicates the subminor, or beta version number
     *  \param imei communicates the gps device's unique identifier
     */
    public void onReceiveDeviceSpecs(int majorFirmVer, int minorFirmVer, int subminorFirmVer, long imei)
    {
        // A new specs object is built on each call, and the same instance goes to the device state
        // and to the observer.
        InReachDeviceSpecs deviceSpecs = new InReachDeviceSpecs(majorFirmVer, minorFirmVer, subminorFirmVer, imei);
        m_deviceState.setDeviceSpecs(deviceSpecs);
        m_observer.onReceiveDeviceSpecs(deviceSpecs);
    }

    /**
     *  \brief Notification communicates that tracking information has been distributed by the group sharing system
     *  \param message team tracking message including all of the packet's information
     */
    public void onTeamTrackingMessageReceived(InboundTeamTrackingMessage message)
    {
        m_observer.onTeamTrackingMessageReceived(message);
    }

    /**
     *  \brief Notifies whether not this external device is known to have integrated gps.
     *  \param hasGPS communicates whether of not the external device known to have GPS hardware integrated
     */
    public void onDeviceFeatures(boolean hasGPS)
    {
        m_deviceState.setHasGPS(hasGPS);
        m_observer.onDeviceFeatures(hasGPS);
    }

    /**
     *  \brief Notification posting newly acquired location information based on set tracking interval of the GPS device
     */
    public void onReceivedLocation(Location gpsData)
    {
        m_observer.onReceivedLocation(gpsData);
    }

    /**
     *  \brief Notification updates regarding the device's time
     *  \param deviceTimeInSeconds represents the device's time updated in seconds (since unix epoch), the unit TrackingStatus reads.
     */
    public void onNewDeviceTime(long deviceTimeInSeconds)
    {
        m_deviceState.setDeviceTime(deviceTimeInSeconds);
       m_observer.onNewDeviceTime(deviceTimeInSeconds);
    }

    /**
     * \brief Notifies the delegate when the message queue can be synchronized
     * \param msgGuidList used to communicate the ordered identities of all messages that are queued up to be sent via the iridium network
    */
    public void onMessageQueueSynchronized(List<Long> msgGuidList)
    {
        m_observer.onMessageQueueSynchronized(msgGuidList);
    }

    private InReachManagerObserver m_observer = null;
    /**
     * This default is replaced by the constructor argument, so the caller's device state object is
     * the one updated.
     */
    private InReachDeviceState m_deviceState = new InReachDeviceState();
    /**
     * Handles of INREACH_MESSAGE messages that were queued and not yet sent, flushed or cleared.
     * Guarded by this.
     */
    private ArrayList<Long> m_queuedMessageArray = new ArrayList<Long>();
}
