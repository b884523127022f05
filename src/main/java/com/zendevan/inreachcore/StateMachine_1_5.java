/*
 * Gives a Java handle to the state machine chosen for PACKETTYPE_INREACH_1_5 packets, with the
 * same native methods as StateMachine_1_0. It differs in four ways: connection state, GPS interval
 * and unread counts reach native code, and device specs are never requested.
 */
package com.zendevan.inreachcore;

/***
 *
 * \class StateMachine_1_5
 * \brief Native state machine used for packet type 2 hardware.
 */

class StateMachine_1_5 implements StateMachine
{
    static
    {
      // Loads the same native library as StateMachine_1_0, so both classes bind to one library.
      System.loadLibrary("inreachcorelib");
    }

    public StateMachine_1_5() {}
    
    native public void initNativeLayer(StateMachineObserver observer, GPSDelegate gpsDelegate, MessageQueue msgQueue, boolean trackingRestingIntervalEnabled, boolean loggingEnabled);
    native public void uninitNativeLayer();
    native public void doTimer();
    native public void startTracking(int timeInSeconds);
    native public void stopTracking();
    native public boolean isTracking();
    native public boolean sendMessage(OutboundMessage message);
    native public void resumeSending();
    native public void flushMessages(int messageCategory);
    native public void flushMessage(long messageHandle);
    native public void declareSOS();
    native public void cancelSOS();
    native public boolean isMessagingSuspended();
    native public int getSignalStrength();
    native public void startAcquiringSignalStrength();
    native public void stopAcquiringSignalStrength();
    /**
     * Does nothing, so CONTROL_REQUEST_DEVICE_SPECS produces no specs callback from this machine.
     */
    public void requestDeviceSpecs() {}
    native public void setIsConnectedToBluetoothDevice(boolean isConnectedToInReachDevice);
    /**
     * Always true, so StateMachineThread reports GPS hardware to the observer once the device
     * connects.
     */
    public boolean hasGPS() {return true;}
    native public void setGPSUpdateInterval(int updateInterval);
    native public void setUnreadCasualMessageCount(int unreadCount);
    native public void setUnreadEmergencyMessageCount(int unreadCount);
}
