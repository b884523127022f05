package com.zendevan.inreachcore;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

/**
 * The primary point of control for initiating communication with the inReach.
 */
public final class InReachManager
{
    /**
     * Returns the singleton instance of the InReachManager.
     * @return The singleton instance of the InReachManager.
     */
    public static synchronized InReachManager getInstance()
    {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        // stopManager() clears it, so the next call builds a new manager with fresh device state.
        if (ms_inreachInstance == null)
        {
            ms_inreachInstance = new InReachManager();
        }

        return ms_inreachInstance;
    }

    /**
     * Starts up the InReachManager to allow communication with and inReach Device.
     * @param observer The entity that wishes to observe inReach connection status,
     *                 message Status, SOS status, GPS Tracking status.
     * @param gpsDelegate The SDK depends upon the gpsDelegate for GPS position of the user's phone.
     * @param loggingEnabled Determines whether or not SDK activity is logged.
     * @param shouldHonorRestInterval Determines whether or not to honor the resting tracking interval
     *                                when the user is determined to not be moving.
     * @throws IllegalArgumentException Raised when the observer or gps delegate parameter is set to null.
     * @throws IllegalStateException Raised when the InReachManager is already started.
     * @return True if the InReachManager was able to spin up the state machine.  Otherwise false.
     */
    public boolean startManager(InReachManagerObserver observer,
                                GPSDelegate gpsDelegate,
                                boolean loggingEnabled,
                                boolean shouldHonorRestInterval)
        throws IllegalArgumentException,
               IllegalStateException
    {

        // Asserts run only when assertions are enabled. The explicit checks below always run.
        assert(observer != null);
        assert(gpsDelegate != null);

        //Check parameters
        if (observer == null)
        {
            throw new IllegalArgumentException("The observer cannot be null.");
        }

        if (gpsDelegate == null)
        {
            throw new IllegalArgumentException("The gps delegate cannot be null.");
        }

        //If the manager has already been started, then throw an illegal state exception.
        if (m_managerStarted) {
            throw new IllegalStateException("The InReachManager has already been Started.");
        }

        //We're about to start up, so set the flag.
        m_managerStarted = true;

        //Set the logging level based upon the parameter.
        m_loggingEnabled = loggingEnabled;

        //Create the message queue for this context
        m_msgQueue = new MessageQueue(m_loggingEnabled);

        //Hold onto the observer for later retrieval by the MessagePumpObserver
        m_observer = observer;

        //Kick off the state machine.
        return startStateMachine(observer, gpsDelegate, shouldHonorRestInterval);
    }

    /**
     * Stops the communication with the inReach Device and stops the InReachManager
     */
    public void stopManager()
    {
        //Try to close the connected socket to the inReach device
        closeBluetoothSocket();

        //Stop the state machine
        stopStateMachine();

        // The socket was closed while the state machine still ran, so the disconnected status
        // could be posted to it. Clearing the flag lets startManager() run again.
        m_managerStarted = false;

        // The next getInstance() builds a new manager. A caller still holding this reference keeps
        // the old object.
        ms_inreachInstance = null;
    }

    /**
     * Sets the BluetoothSocket for the InReachManager.  If there is already an active
     * BluetoothSocket, it will be closed prior to setting this one.
     * @param btSocket The BluetoothSocket already connected to the inReach device.
     * @throws IllegalArgumentException Thrown if the btSocket parameter is set to null.
     * @return True if the socket was successfully set, otherwise false.
     */
    public boolean setBluetoothSocket(BluetoothSocket btSocket)
            throws IllegalArgumentException
    {
        //Check parameters
        assert(btSocket != null);

        if (btSocket == null)
        {
            throw new IllegalArgumentException("The BluetoothSocket should not be null");
        }

        //Close any open socket connections
        closeBluetoothSocket();

        //Try to open a new port.
        try
        {
            // Lock order: setConnectionStatus() takes the state machine lock inside the pump lock.
            // Any code holding both must nest them in this order.
            synchronized(m_mutexMessagePump)
            {
                InReachMessagePumpObserver observer = new InReachMessagePumpObserver(m_observer);

                // startManager() must have run first, because the pump gets the observer and the
                // queue that it created.
                m_messagePump = new MessagePump(btSocket, observer, m_msgQueue, m_loggingEnabled);

                // The connected status is posted only after the pump thread has started.
                m_messagePump.start();

                //Notify the state machine that the device is now connected.
                setConnectionStatus(true);
            }
        }
        catch (Exception exception)
        {
            // A failure while building or starting the pump returns false instead of throwing. In
            // that case no connected status is posted.
            Log.e(DEBUG_TAG, "Failed to open socket");

            return false;
        }

        //Everything was successful!
        return true;
    }

    /**
     * Closes the current open socket connection.  If the socket is not open,
     * then this method does nothing.
     */
    public void closeBluetoothSocket()
    {
        // With no pump this only posts a disconnected status.
        try
        {
            synchronized(m_mutexMessagePump)
            {
                if (m_messagePump != null)
                {
                    //Signal we want to stop the message pump...
                    try {
                        m_messagePump.stopMessagePump();
                        // Waits at most THREAD_JOIN_TIMEOUT ms. If the pump hasn't finished by
                        // then, the reference is dropped anyway and the thread may still be
                        // running.
                        m_messagePump.join(THREAD_JOIN_TIMEOUT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Cleared even when stopping threw, so the next setBluetoothSocket() starts
                    // from no pump.
                    m_messagePump = null;
                }
            }
        }
        catch(Exception exception)
        {
            Log.e(DEBUG_TAG, "Failed to close socket");
        }

        // Always posted, outside the pump lock, even when no socket was open.
        setConnectionStatus(false);
    }

    /**
     * Starts tracking with the InReach at the specified polling interval in seconds.
     * @param gpsPollingIntervalInSec The time delay between each point created on the device.
     */
    public void startTracking(int gpsPollingIntervalInSec)
    {
        // Every control request in this class is dropped without error when no state machine
        // thread exists, that is, before startManager() or after stopManager().
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_STARTTRACKING, gpsPollingIntervalInSec);
            }
        }
    }

    /**
     * Stops tracking with the InReach device.
     */
    public void stopTracking()
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_STOPTRACKING);
            }
        }
    }

    /**
     * Causes the inReach device to send SOS mode messages and to pause tracking.
     */
    public void declareSOS()
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_DECLARE_SOS);
            }
        }
    }

    /**
     * Cancels SOS mode on the inReach device and resumes tracking if tracking was enabled
     * prior to starting SOS.
     */
    public void cancelSOS()
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_CANCEL_SOS);
            }
        }
    }

    /**
     * Starts acquiring the Iridium connection signal strength.
     */
    public void startAcquiringSignalStrength()
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_START_ACQUIRING_SIGNAL_STRENGTH);
            }
        }
    }

    /**
     * Stops acquiring the Iridium connection signal strength.
     */
    public void stopAcquiringSignalStrength()
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_STOP_ACQUIRING_SIGNAL_STRENGTH);
            }
        }
    }

    /**
     * Requests the SDK query the device for Device Specs.
     */
    public void requestDeviceSpecs()
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_REQUEST_DEVICE_SPECS);
            }
        }
    }

    /**
     * Requests that the SDK set the GPS update interval
     * @param intervalInSec The time delay between each point sent from the phone to the local GPS interface.
     */
    public void setGPSUpdateInterval(int intervalInSec) {
        synchronized(m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_SET_GPS_UPDATE_INTERVAL, intervalInSec);
            }
        }
    }

    /**
     * Sends the contents of the provided OutboundMesage to the inReach device.
     * @param messageToSend The OutboundMessage to send to the inReach device.
     */
    public boolean sendMessage(OutboundMessage messageToSend)
    {
        // Invalid messages are rejected before any lock is taken. True means only that the message
        // passed validation, since nothing is posted when no state machine runs. A null message
        // throws NullPointerException.
        if (!messageToSend.isValidMessage()) {
            return false;
        }

        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_SEND_MESSAGE, messageToSend);
            }
        }

        return true;
    }

    /**
     * Resumes all message sending in the message queue for the device.
     */
    public void resumeSending()
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_RESUME_SENDING);
            }
        }
    }

    /**
     * Flushes the specified message type.  Messages currently being sent will
     * not be stopped.
     * @param messagesToFlush A bitmask that specifies which messages to flush from the queue
     */
    public void flushMessages(int messagesToFlush)
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_FLUSH_MESSAGES, messagesToFlush);
            }
        }
    }

    /**
     * Flushes the specified message from the queue.  Messages currently being sent will
     * not be stopped.
     * @param flushId The id of the message to remove from the queue
     */
    public void flushMessage(long flushId)
    {
        synchronized (m_mutexStateMachine) {
            if (m_smThread != null) {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_FLUSH_MESSAGE, flushId);
            }
        }
    }

    /**
     * Sets the number of unread casual messages.
     * @param unreadCnt The number of new unread casual messages to set.
     */
    public void setUnreadCasualMessageCount(int unreadCnt)
    {
        synchronized (m_mutexStateMachine)
        {
            if (m_smThread != null)
            {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_SET_UNREAD_CASUAL_MESSAGES, unreadCnt);
            }
        }
    }

    /**
     * Sets the number of unread emergency messages.
     * @param unreadCnt The number of new unread emergency messages to set.
     */
    public void setUnreadEmergencyMessageCount(int unreadCnt)
    {
        synchronized (m_mutexStateMachine)
        {
            if (m_smThread != null)
            {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_SET_UNREAD_EMERGENCY_MESSAGES, unreadCnt);
            }
        }
    }

    /**
     * Returns true if the SDK is currently tracking, otherwise returns false.
     * @return True if the SDK is currently tracking, otherwise returns false.
     */
    public boolean isTracking()
    {
        // Status reads like this one go straight to the shared device state and don't take the
        // state machine lock.
        return m_deviceState.getTrackingStatus().isEnabled();
    }

    /**
     * Returns true if the inReach device in the SDK is in an emergency state.
     * @return True if the inReach device in the SDK is in an emergency state, otherwise false.
     */
    public boolean isInEmergency()
    {
        return m_deviceState.getEmergencyStatus().isEnabled();
    }

    /**
     * Returns true if the SDK is currently acquiring the Iridium signal strength.
     *
     * @return true if the SDK is currently acquiring the Iridium signal strength.
     */
    public boolean isAcquiringSignalStrength()
    {
        return m_deviceState.isAcquiringIridiumSignalStrength();
    }

    /**
     * Indicates whether or not the SDK is sending a message.
     *
     * @return Returns true if a message is currently being sent to the inReach, otherwise false.
     */
    public boolean isSendingMessage()
    {
        return m_deviceState.isSendingMessage();
    }

    /**
     * Returns true if the SDK is not currently allowing messages to be sent on Iridium devices.
     *
     * @return True if messaging has been suspended in the SDK.
     */
    public boolean isMessagingSuspended()
    {
        return m_deviceState.isMessagingSuspended();
    }

    /**
     * Returns true if the SDK is currently connected to an InReach device.
     *
     * @return true if connected to an InReach device.
     */
    public boolean isConnected()
    {
        return m_deviceState.isDeviceConnected();
    }

    /**
     * Indicates if the InReachDevice is capable of reporting GPS coordinates.
     * @return true if the InReach device is capable of reporting GPS coordinates.
     */
    public boolean supportsGpsReporting()
    {
        return m_deviceState.hasGPS();
    }

    /**
     * Returns the acquired signal strength for the connected InReach device.
     *
     * @return returns the signal strength reported by the device.
     */
    public int getAcquiredSignalStrength()
    {
        return m_deviceState.getIridiumSignalStrength();
    }

    /**
     * Returns the TrackingStatus for the current gps tracking mode.
     *
     * @return  TrackingStatus object for the current gps tracking mode
     */
    public TrackingStatus getTrackingStatus()
    {
        return m_deviceState.getTrackingStatus();
    }

    /**
     * Returns the TrackingStatus for current emergency SOS mode
     *
     * @return  TrackingStatus for the current emergency SOS mode
     */
    public TrackingStatus getEmergencyStatus() {
        return m_deviceState.getEmergencyStatus();
    }

    /**
     * Returns the BatteryStatus for the connected InReach device.
     *
     * @return BatteryStatus object for the currently connected device
     */
    public BatteryStatus getBatteryStatus()
    {
        return m_deviceState.getBatteryStatus();
    }

    /**
     * Returns the specifications of the connected inReach device including Firmware version
     * and the IMEI number.
     * @return Returns the specifications of the connected inReach device.
     */
    public InReachDeviceSpecs getDeviceSpecs()
    {
        return m_deviceState.getDeviceSpecs();
    }

    /**
     * Starts the state machine thread.
     *
     * @param observer The entity that wishes to observe inReach connection status,
     *                 message Status, SOS status, GPS Tracking status.
     * @param gpsDelegate The SDK depends upon the gpsDelegate for GPS position of the user's phone.
     * @return Returns true if the state machine was started.
     */
    private boolean startStateMachine(InReachManagerObserver observer, GPSDelegate gpsDelegate, boolean shouldHonorRestInterval)
    {
        // Any exception while building or starting the thread is logged, only when logging is
        // enabled, and returned as false.
        try
        {
            synchronized(m_mutexStateMachine)
            {
                //If we already have a state machine thread, then for some reason we
                //started it up a second time.  Don't do anything until they call
                //stopManager() first.
                if (m_smThread != null)
                {
                    return true;
                }

                //Instantiate the state machine observer to help with inReach state.
                StateMachineObserver smObserver = new StateMachineObserver(observer, m_deviceState);

                //Instantiate the state machine thread
                m_smThread = new StateMachineThread(smObserver, m_msgQueue, gpsDelegate, m_loggingEnabled, shouldHonorRestInterval);

                //Start the state machine
                m_smThread.start();
            }

            return true;
        }
        catch(Exception exception)
        {
            //Only log this if logging has been enabled.
            if (m_loggingEnabled)
            {
                Log.d(DEBUG_TAG, "**** inReachManager::run SM Exception thrown");
                Log.d(DEBUG_TAG, "**** Exception: " + exception.toString());
            }
        }

        return false;
    }

    /**
     * Instructs the state machine thread to shutdown
     */
    private void stopStateMachine()
    {
        // The queue is closed first and outside the state machine lock. The thread is then stopped
        // and joined.
        assert(m_msgQueue != null);

        //Close the message queue, which is null if the manager was never started.
        if (m_msgQueue != null)
        {
            m_msgQueue.close();
        }

        //Stop the state machine...
        synchronized(m_mutexStateMachine)
        {
            if (m_smThread != null)
            {
                try
                {
                    m_smThread.stopStateMachine();
                    // Unlike the pump join, this has no timeout and blocks until the thread exits.
                    m_smThread.join();
                }
                catch(InterruptedException intEx)
                {
                }
                finally
                {
                    // Cleared in finally, so the thread is forgotten even when the join is
                    // interrupted. The interrupt itself is swallowed.
                    m_smThread = null;
                }
            }
            else
            {
                m_smThread = null;
            }
        }
    }

    /**
     * Sets the connection status.
     * @param isConnected set to true if the inReach device was connected, otherwise false.
     */
    private void setConnectionStatus(boolean isConnected)
    {
        // When no state machine exists the status change is dropped.
        synchronized (m_mutexStateMachine)
        {
            if (m_smThread != null)
            {
                m_smThread.postControlMessage(StateMachineThread.CONTROL_SET_IS_DEVICE_CONNECTED, isConnected);
            }
        }
    }

    /**
     * Instantiates an instance of the InReachManager from its private constructor.
     */
    private InReachManager()
    {
        //Initialize device state object
        m_deviceState = new InReachDeviceState();
    }

    /**
     * Milliseconds, the unit Thread.join(long) takes.
     */
    private static final long THREAD_JOIN_TIMEOUT = 1000;
    private static final String DEBUG_TAG = "inReachManager";
    private static InReachManager ms_inreachInstance = null;

    private boolean                 m_managerStarted = false;     //Are we started
    private boolean                 m_loggingEnabled = false;
    private InReachManagerObserver  m_observer = null;          //The observer for the manager.

    /**
     * Separate locks for the pump and the state machine. See setBluetoothSocket() for the order in
     * which they nest.
     */
    private Object                  m_mutexMessagePump = new Object();
    private MessagePump             m_messagePump = null;        //background thread that talks with inReach.
    private Object                  m_mutexStateMachine = new Object();
    private StateMachineThread      m_smThread = null;          //Background thread doing state machine work.
    /**
     * Volatile, so the assignment in startManager() is visible to threads that read it without a
     * lock.
     */
    private volatile MessageQueue   m_msgQueue = null;          //The Message Queue
    /**
     * Created once in the constructor and passed to the StateMachineObserver in
     * startStateMachine().
     */
    private InReachDeviceState      m_deviceState = null;
}
