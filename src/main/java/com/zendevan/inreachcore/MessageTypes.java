/*
 * Defines the integer message categories, zero to three, that StateMachine.flushMessages uses to
 * select what to flush.
 */
package com.zendevan.inreachcore;

public final class MessageTypes
{
    public static final int INREACH_MESSAGE             = 0;
    public static final int INREACH_TRACKING_POINT      = 1;
    public static final int INREACH_EMERGENCY_POINT     = 2;
    public static final int INREACH_LOCATE_RESPONSE     = 3;

    private MessageTypes()
    {}
}
