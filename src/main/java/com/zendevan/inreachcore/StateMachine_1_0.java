/*
 * Gives a Java handle to the state machine for the older hardware: nearly every call goes straight
 * to the native library. StateMachineThread builds it when the first inbound packet's type is
 * PACKETTYPE_INREACH_1_0 and calls initNativeLayer before any other method.
 */
package com.zendevan.inreachcore;

class StateMachine_1_0 implements StateMachine
{
    static
    {
        // Runs once when the class is first used, so the native methods are bound before
        // initNativeLayer is called.
        System.loadLibrary("inreachcorelib");
    }

    public StateMachine_1_0() {}
    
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
    native public void requestDeviceSpecs();
    /**
     * These five members do nothing here: the connection flag, GPS interval and unread counts are
     * dropped, and hasGPS always reports false.
     */
    public void setIsConnectedToBluetoothDevice(boolean isConnectedToInReachDevice) {}
    public boolean hasGPS() {return false;}
    public void setGPSUpdateInterval(int updateInterval) {}
    public void setUnreadCasualMessageCount(int unreadCount){}
    public void setUnreadEmergencyMessageCount(int unreadCount){}
}
