package com.zendevan.inreachcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow that carries the native methods of StateMachine_1_0 to InReachCoreLib, the
 * stand-in for the missing library inreachcorelib. The methods that the class writes in Java stay
 * its own.
 */
@Implements(className = "com.zendevan.inreachcore.StateMachine_1_0", isInAndroidSdk = false)
public class ShadowStateMachine_1_0 extends InReachCoreLib
{
    public ShadowStateMachine_1_0()
    {
        super(false);
    }

    /**
     * Skips System.loadLibrary("inreachcorelib").
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    public void requestDeviceSpecs()
    {
        send(PKT_SPECS_REQUEST);
    }
}
