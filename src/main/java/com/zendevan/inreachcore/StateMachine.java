/*
 * Declares the operations a state-machine implementation offers. These are setup and teardown with
 * an observer, GPS delegate and MessageQueue; a periodic timer call; tracking; sending and
 * flushing OutboundMessage instances; declaring and cancelling SOS; signal-strength acquisition;
 * device-spec requests; and updates to connection state and unread counts.
 */
package com.zendevan.inreachcore;

interface StateMachine
{
    /**
     * Takes the same MessageQueue type that MessagePump fills with inbound packets and drains of
     * outbound ones.
     */
    public void initNativeLayer(StateMachineObserver stateMachineObserver,
                                GPSDelegate gpsDelegate,
                                MessageQueue messages,
                                boolean trackingRestingIntervalEnabled,
                                boolean loggingEnabled);
    public void uninitNativeLayer();
    public void doTimer();
    public void startTracking(int interval);
    public void stopTracking();
    public boolean isTracking();
    /**
     * Takes an OutboundMessage, whose isValidMessage and getNumPayloadBytes report whether it is
     * well formed and how large its payload is.
     */
    public boolean sendMessage(OutboundMessage msg);
    public void resumeSending();
    /**
     * flushMessages takes a message category (MessageTypes), while flushMessage takes a single long
     * id of the kind OutboundMessage.getIdentifier returns.
     */
    public void flushMessages(int messageCategory);
    public void flushMessage(long messageHandle);
    public void declareSOS();
    public void cancelSOS();
    public boolean isMessagingSuspended();
    public int getSignalStrength();
    public void startAcquiringSignalStrength();
    public void stopAcquiringSignalStrength();
    public void requestDeviceSpecs();
    public void setIsConnectedToBluetoothDevice(boolean isConnected);
    public boolean hasGPS();
    public void setGPSUpdateInterval(int seconds);
    public void setUnreadCasualMessageCount(int nCount);
    public void setUnreadEmergencyMessageCount(int nCount);
}
