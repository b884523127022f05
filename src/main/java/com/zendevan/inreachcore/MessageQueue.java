/*
 * Holds two first-in first-out lists of byte-array messages, inbound and outbound, each guarded by
 * its own monitor, so work on one direction doesn't block the other. queueMessage appends and
 * wakes waiters, waitForMessage blocks at most once until woken, and dequeueMessage and
 * peekMessage never block and return null when empty. close marks the whole queue closed: later
 * messages are dropped, reads return null and waits return at once. reset empties both lists and
 * reopens the queue.
 */
package com.zendevan.inreachcore;

import android.util.Log;

import java.util.LinkedList;

class MessageQueue
{
    private LinkedList<byte[]>  m_inboundMessages   = new LinkedList<byte[]>();
    private LinkedList<byte[]>  m_outboundMessages  = new LinkedList<byte[]>();
    /**
     * Volatile because dequeue, peek and hasMessages read it outside the list locks.
     */
    private volatile boolean    m_closed            = false;
    private boolean             m_loggingEnabled    = false;

    public static final int MESSAGETYPE_INBOUND     = 0;
    public static final int MESSAGETYPE_OUTBOUND    = 1;

    private final static String DEBUG_TAG = "IridiumMessageQueue";

    public MessageQueue(boolean loggingEnabled)
    {
        m_loggingEnabled = loggingEnabled;
    }

    /**
     * Throws IllegalArgumentException on an unknown type, and logging prints each byte as two hex
     * digits. The closed check is made under the list's lock, so it can't interleave with a waiter
     * checking the same flag; once closed, messages are silently dropped.
     */
    public void queueMessage(byte[] message, int messageType)
    {
        assert(message != null);
        LinkedList<byte[]> messages = null;
        if(messageType == MESSAGETYPE_INBOUND)
        {
            messages = m_inboundMessages;
            if (m_loggingEnabled) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < message.length; i++) {
                    sb.append(String.format("%02X ", message[i]));
                }

                Log.i(DEBUG_TAG, "*** Queuing inbound message: " + sb.toString());
            }
        }
        else if(messageType == MESSAGETYPE_OUTBOUND)
        {
            messages = m_outboundMessages;
            if (m_loggingEnabled) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < message.length; i++) {
                    sb.append(String.format("%02X ", message[i]));
                }

                Log.i(DEBUG_TAG, "*** Queuing outbound message: " + sb.toString());
            }
        }
        else
        {
            throw new IllegalArgumentException("Bad message type specified.");
        }

        synchronized(messages)
        {
            if(m_closed == true)
            {
                return;
            }

            messages.add(message);
            messages.notifyAll();
        }
    }

    /**
     * Never blocks: returns null when the queue is closed or the list is empty, and otherwise
     * removes and returns the oldest message.
     */
    public byte[] dequeueMessage(int messageType) throws IllegalStateException
    {
        if(m_closed == true)
        {
            return null;
        }

        LinkedList<byte[]> messages = null;
        if(messageType == MESSAGETYPE_INBOUND)
        {
            messages = m_inboundMessages;
        }
        else if(messageType == MESSAGETYPE_OUTBOUND)
        {
            messages = m_outboundMessages;
        }
        else
        {
            throw new IllegalArgumentException("Bad message type specified.");
        }

        byte[] retval = null;
        synchronized(messages)
        {
            if(messages.isEmpty() == false)
            {
                retval = messages.removeFirst();
            }
        }

        return retval;
    }

    /**
     * Works like dequeueMessage but leaves the oldest message in place; the array returned is the
     * queued one itself.
     */
    public byte[] peekMessage(int messageType) throws IllegalStateException
    {
        if(m_closed == true)
        {
            return null;
        }

        LinkedList<byte[]> messages = null;
        if(messageType == MESSAGETYPE_INBOUND)
        {
            messages = m_inboundMessages;
        }
        else if(messageType == MESSAGETYPE_OUTBOUND)
        {
            messages = m_outboundMessages;
        }
        else
        {
            throw new IllegalArgumentException("Bad message type specified.");
        }

        byte[] retval = null;
        synchronized(messages)
        {
            if(messages.isEmpty() == false)
            {
                retval = messages.getFirst();
            }
        }

        return retval;
    }

    /**
     * Sets the flag before notifying, and notifies under each list's lock, so a waiter that saw
     * the flag as false under that lock is already waiting and gets woken. Messages already in the
     * lists stay there until reset.
     */
    public void close()
    {
        m_closed = true;
        synchronized(m_inboundMessages)
        {
            m_inboundMessages.notifyAll();
        }

        synchronized(m_outboundMessages)
        {
            m_outboundMessages.notifyAll();
        }
    }

    /**
     * An unknown type returns false rather than throwing.
     */
    public boolean hasMessages(int messageType)
    {
        if(m_closed == true)
        {
            return false;
        }

        boolean hasMessages = false;
        if(messageType == MESSAGETYPE_INBOUND)
        {
            synchronized(m_inboundMessages)
            {
                hasMessages = !m_inboundMessages.isEmpty();
            }
        }
        else if(messageType == MESSAGETYPE_OUTBOUND)
        {
            synchronized(m_outboundMessages)
            {
                hasMessages = !m_outboundMessages.isEmpty();
            }
        }

        return(hasMessages);
    }

    /**
     * Waits only once and only if the list is empty, so it can return with nothing queued: after
     * close, reset, an interrupt or a spurious wakeup. Callers must dequeue and check for null. An
     * unknown type throws IllegalArgumentException.
     */
    public void waitForMessage(int messageType)
    {
        LinkedList<byte[]> messages = null;

        if(messageType == MESSAGETYPE_INBOUND)
        {
            messages = m_inboundMessages;
        }
        else if(messageType == MESSAGETYPE_OUTBOUND)
        {
            messages = m_outboundMessages;
        }
        else
        {
            throw new IllegalArgumentException("Bad message type specified.");
        }

        synchronized(messages)
        {
            if(m_closed)
            {
                return;
            }

            try
            {
                if(messages.isEmpty() == true)
                {
                    messages.wait();
                }
            }
            catch(Exception e)
            {
                // eat the exception and return.
            }
        }
    }

    /**
     * Clears both lists and wakes any waiter before clearing the closed flag; a woken waiter
     * returns and finds its list empty.
     */
    public void reset()
    {
        synchronized(m_inboundMessages)
        {
            m_inboundMessages.clear();
            m_inboundMessages.notifyAll();
        }

        synchronized(m_outboundMessages)
        {
            m_outboundMessages.clear();
            m_outboundMessages.notifyAll();
        }

        m_closed = false;
    }
}
