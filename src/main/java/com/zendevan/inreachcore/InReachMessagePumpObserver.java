package com.zendevan.inreachcore;

/**
 * Implementation of the MessagePumpObserver for an InReachManager
 */
class InReachMessagePumpObserver implements MessagePumpObserver
{
    /**
     * The observer is stored as given, with no null check.
     */
    public InReachMessagePumpObserver(InReachManagerObserver observer)
    {
        m_observer = observer;
    }

    @Override
    public void onDCLPacketReceived(byte[] rawPacketBytes)
    {
        //Not used.
    }

    @Override
    public void onDCLPacketSent(byte[] rawPacketBytes)
    {
        //Not used.
    }

    @Override
    public void onDCLPacketBufferOverflow(byte[] remainingBytes)
    {
        //Not used.
    }

    /**
     * Reports the disconnect straight to the app observer. This bypasses the state machine and
     * leaves the device state unchanged.
     */
    @Override
    public void onStreamsClosed()
    {
        //Notifies the observer that we are no longer connected to the inReach because
        //the streams were closed.
        m_observer.onConnectionStatusUpdate(false);
    }

    private InReachManagerObserver m_observer;
}
