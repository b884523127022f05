/*
 * Callbacks that MessagePump fires from its threads for received, sent and overflowing packets and
 * for closed streams.
 */
package com.zendevan.inreachcore;

interface MessagePumpObserver
{
    public void onDCLPacketReceived(byte[] rawdata);
    public void onDCLPacketSent(byte [] rawdata);
    public void onDCLPacketBufferOverflow(byte [] rawdata);
    public void onStreamsClosed();
}
