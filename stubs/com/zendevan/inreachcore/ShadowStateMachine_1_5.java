package com.zendevan.inreachcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow that carries the native methods of StateMachine_1_5 to InReachCoreLib, the
 * stand-in for the missing library inreachcorelib. The methods that the class writes in Java stay
 * its own.
 */
@Implements(className = "com.zendevan.inreachcore.StateMachine_1_5", isInAndroidSdk = false)
public class ShadowStateMachine_1_5 extends InReachCoreLib
{
    public ShadowStateMachine_1_5()
    {
        super(true);
    }

    /**
     * Skips System.loadLibrary("inreachcorelib").
     */
    @Implementation
    protected static void __staticInitializer__() {}

    /**
     * The connection is reported once the device answers the opening packet; losing it is
     * reported here.
     */
    @Implementation
    public void setIsConnectedToBluetoothDevice(boolean isConnectedToInReachDevice)
    {
        if(!isConnectedToInReachDevice && m_connected)
        {
            m_connected = false;
            m_observer.onConnectionStatusUpdate(false);
        }
    }

    @Implementation
    public void setGPSUpdateInterval(int updateInterval)
    {
        send(PKT_GPS_INTERVAL, updateInterval);
    }

    @Implementation
    public void setUnreadCasualMessageCount(int unreadCount)
    {
        send(PKT_UNREAD, false, unreadCount);
    }

    @Implementation
    public void setUnreadEmergencyMessageCount(int unreadCount)
    {
        send(PKT_UNREAD, true, unreadCount);
    }
}
