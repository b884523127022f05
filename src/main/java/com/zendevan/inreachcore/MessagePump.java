/*
 * Runs a Bluetooth link to a remote device as two threads over one socket: the pump thread reads
 * raw bytes and feeds them to stream parsers, and a WriteThread takes outbound packets from the
 * shared MessageQueue and writes them to the socket. Two parser versions get the same data until
 * one reports a packet through onDCLPacketReceived. That parser becomes m_parser and is the only
 * one fed after that. Parsed packets are copied onto the queue's inbound list and passed to the
 * MessagePumpObserver. Once started, run resets and seeds the queue, starts the writer and blocks
 * reading; when reading ends it closes the queue, stops the writer, closes the socket and reports
 * onStreamsClosed.
 */
package com.zendevan.inreachcore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Pumps messages to and from the remote device
// Messages are place on local queue as they are parsed from data stream received over the socket.
// Messages on the local queue are sent back to remote device over socket.
class MessagePump extends Thread implements StreamParserObserver
{
    /**
     * Volatile because the pump thread, the WriteThread and callers of stopMessagePump all read
     * it; stopBluetoothIO sets it to null after closing.
     */
    private volatile BluetoothSocket    m_socket            = null;
    private volatile InputStream        m_in                = null;
    private volatile OutputStream       m_out               = null;
    /**
     * Inbound packets are queued here, and the WriteThread takes outbound packets from here.
     */
    private volatile MessageQueue       m_msgQueue          = null;
    /**
     * Stays null until the first parsed packet picks a protocol version; it is set from the parser
     * callback on the pump thread.
     */
    private StreamParser                m_parser            = null;
    private boolean                     m_loggingEnabled    = false;
    private MessagePumpObserver         m_observer          = null;

    private final static String DEBUG_TAG = "IridiumMessagePump";

    /**
     * On any null argument it returns early and leaves every field null. If the socket's streams
     * can't be obtained, the error is logged and the stream fields stay null, so the first read in
     * readDCLDataUntilError throws and run goes on to teardown.
     */
    public MessagePump(BluetoothSocket socket,
                       MessagePumpObserver observer,
                       MessageQueue msgQueue,
                       boolean loggingEnabled)
    {
        assert(observer != null);
        assert(socket != null);
        assert(msgQueue != null);

        if(observer == null || socket == null || msgQueue == null)
        {
            return;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }
        catch(IOException e)
        {
            Log.e(DEBUG_TAG, "Failed to get Input or Output Stream from Socket.", e);
        }

        m_observer          = observer;
        m_socket            = socket;
        m_in                = inputStream;
        m_out               = outputStream;
        m_msgQueue          = msgQueue;
        m_loggingEnabled    = loggingEnabled;
    }

    /**
     * Synchronized with stopBluetoothIO so the socket can't be nulled during the call. Once the
     * socket is closed, m_socket is null, the call throws, the error is logged and null is
     * returned.
     */
    public synchronized BluetoothDevice getBluetoothDevice()
    {
        BluetoothDevice device = null;
        try
        {
            device = m_socket.getRemoteDevice();
        }
        catch(Exception e)
        {
            Log.e(DEBUG_TAG, "Error getting bluetooth device.", e);
        }

        return device;
    }

    /**
     * Returns null instead of throwing when the thread can't be created or started; run treats
     * that as a failed start.
     */
    private WriteThread startWriteThread()
    {
        WriteThread writeThread = null;
        try
        {
            writeThread = new WriteThread();
            writeThread.start();
        }
        catch(Exception exception)
        {
            Log.d(DEBUG_TAG, "**** MessagePump::run Write Exception thrown");
            Log.d(DEBUG_TAG, "**** Exception: " + exception.toString());
            writeThread = null;
        }

        return writeThread;
    }

    /**
     * Sets the stop flag and interrupts before joining, so a writer waiting on the queue wakes,
     * sees the flag and exits; join then blocks until it has.
     */
    private void stopWriteThread(WriteThread writeThread)
    {
        try
        {
            writeThread.stopWriteThread();
            writeThread.join();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads up to 1024 bytes per call and passes exactly the count read to the parsers. It returns
     * when the stream reports end of data (-1) or on any exception, including the one a closed
     * socket raises on a blocked read. A read of 0 bytes just loops.
     */
    public void readDCLDataUntilError()
    {
        int bufferSize = 1024;
        byte[] byteBuffer = new byte[bufferSize];

        // Both parsers are fed until one of them reports a packet; that one is used from then on.
        m_parser = null;
        StreamParser parser_1_5 = new StreamParser_1_5(this);
        StreamParser parser_1_0 = new StreamParser_1_0(this);

        try
        {
            while(true)
            {
                int bytes = m_in.read(byteBuffer, 0, bufferSize);
                if(bytes == -1)
                {
                    return;
                }

                if(bytes > 0)
                {
                    // m_parser is set inside a parse call, so the choice takes effect from the
                    // next read; the chunk that produced the first packet has already gone to both
                    // parsers.
                    if(m_parser != null)
                    {
                        m_parser.parse(byteBuffer, bytes);
                        continue;
                    }

                    // Both parsers get the same buffer, and the 1.5 parser runs first, so when one
                    // chunk completes a packet in both, the 1.5 parser is the one kept.
                    parser_1_5.parse(byteBuffer, bytes);
                    parser_1_0.parse(byteBuffer, bytes);
                }
            }
        }
        catch(Exception exception)
        {
            Log.d(DEBUG_TAG, "**** MessagePump::run Read Exception thrown");
            Log.d(DEBUG_TAG, "**** Exception: " + exception.toString());
        }
    }

    @Override
    public void run()
    {
        setName("MessagePump");

        // Reset comes first because it also reopens a queue closed by an earlier run. The two
        // packets, one headed by each parser's signature, are queued before the writer starts, so
        // they are the first ones written.
        m_msgQueue.reset();
        m_msgQueue.queueMessage(new byte[]{StreamParser_1_5.PACKET_SIGNATURE, 12, 0, 0, 3, 4, 1, 10, 61, -17, -2, -11}, MessageQueue.MESSAGETYPE_OUTBOUND);
        m_msgQueue.queueMessage(new byte[]{StreamParser_1_0.PACKET_SIGNATURE, 3, 87}, MessageQueue.MESSAGETYPE_OUTBOUND);

        WriteThread writeThread = startWriteThread();
        // If the writer can't start, the socket is closed and the observer is told at once,
        // without any reading.
        if(writeThread == null)
        {
            stopBluetoothIO();
            if(m_observer != null)
            {
                m_observer.onStreamsClosed();
            }
            return;
        }

        readDCLDataUntilError();

        // Closing the queue before stopping the writer makes its waits return at once, so join
        // doesn't hang on an empty outbound list.
        m_msgQueue.close();
        stopWriteThread(writeThread);
        stopBluetoothIO();

        // Errors thrown by the observer are logged, and the thread then ends normally.
        try
        {
            if(m_observer != null)
            {
                m_observer.onStreamsClosed();
            }
        }
        catch(Exception e)
        {
            Log.d(DEBUG_TAG, "fire disconnect failed, because of " + e.toString());
        }
    }

    /**
     * Only closes the socket; a blocked read in run then fails, and run does the rest of the
     * teardown, including closing the queue and stopping the writer.
     */
    public void stopMessagePump() throws InterruptedException
    {
        assert(m_msgQueue != null);
        stopBluetoothIO();
    }

    /**
     * Called from the reader's teardown, the writer's error path and stopMessagePump. The lock and
     * the null check mean only the first call closes anything. Close errors are ignored, and the
     * field is nulled either way.
     */
    private synchronized void stopBluetoothIO()
    {
        if(m_socket != null)
        {
            try
            {
                m_socket.close();
            }
            catch(Exception e)
            {
                // ignore errors while closing the socket
            }
        }

        m_socket = null;
    }

    /**
     * Runs on the pump thread from inside a parser's parse call, and the first parser to report a
     * packet is kept as m_parser. Only length bytes are copied into a new array for the queue, so
     * the queued message is independent of the parser's array.
     */
    public void onDCLPacketReceived(byte[] packet, int length, StreamParser parser)
    {
        assert(m_msgQueue != null);

        if(m_parser == null)
        {
            m_parser = parser;
        }

        byte[] newBuffer = new byte[length];
        System.arraycopy(packet, 0, newBuffer, 0, length);

        try
        {
            m_msgQueue.queueMessage(newBuffer, MessageQueue.MESSAGETYPE_INBOUND);
            if(m_observer != null)
            {
                m_observer.onDCLPacketReceived(packet);
            }
        }
        catch(NullPointerException e)
        {
            Log.d(DEBUG_TAG, "onDCLPacketReceived - " + e.toString());
        }
    }

    public void onDCLPacketBufferOverflow(byte[] rawdata, StreamParser parser)
    {
        try
        {
            // Forwarded while no parser is chosen, or when it comes from the chosen one; once a
            // version is chosen, overflows from the other parser are dropped.
            if((m_parser == null || m_parser == parser) && m_observer != null)
            {
                m_observer.onDCLPacketBufferOverflow(rawdata);
            }
        }
        catch(NullPointerException e)
        {
            Log.d(DEBUG_TAG, "onDCLPacketBufferOverflow - " + e.toString());
        }
    }

    /**
     * Writes outbound packets to the socket until it is stopped or a write fails. It uses the
     * outer pump's queue, output stream, logging flag and observer.
     */
    public class WriteThread extends Thread
    {
        /**
         * Volatile so the loop sees the write that stopWriteThread makes from another thread.
         */
        private volatile boolean m_stopped = false;

        @Override
        public void run()
        {
            setName("MessagePump::WriteThread");
            assert(m_msgQueue != null);

            try
            {
                while(!m_stopped)
                {
                    // waitForMessage can return with nothing queued (after close, reset, an
                    // interrupt or a spurious wakeup), so a null dequeue just loops back to the
                    // stop check.
                    m_msgQueue.waitForMessage(MessageQueue.MESSAGETYPE_OUTBOUND);
                    byte[] packet = m_msgQueue.dequeueMessage(MessageQueue.MESSAGETYPE_OUTBOUND);
                    if(packet == null)
                    {
                        continue;
                    }

                    // The length comes from the packet header. For example, the first seeded
                    // packet has 12 and 0 in bytes 1 and 2, giving 12, which equals its array
                    // length, so it is sent whole. A header claiming more bytes than the array
                    // holds is skipped; a shorter one sends only that prefix.
                    int length = PacketUtils.getPacketLength(packet);
                    if(length > packet.length)
                    {
                        if(m_loggingEnabled)
                        {
                            StringBuilder sb = new StringBuilder();
                            for(int i = 0; i < packet.length; i++)
                            {
                                sb.append(String.format("%02X ", packet[i]));
                            }

                            Log.i(DEBUG_TAG, "Malformed Packet: " + sb.toString());
                        }
                        continue;
                    }

                    if(m_loggingEnabled)
                    {
                        StringBuilder sb = new StringBuilder();
                        for(int i = 0; i < packet.length; i++)
                        {
                            sb.append(String.format("%02X ", packet[i]));
                        }

                        Log.i(DEBUG_TAG, "Sending over Bluetooth: " + sb.toString());
                    }

                    m_out.write(packet, 0, length);
                    if(m_observer != null)
                    {
                        m_observer.onDCLPacketSent(packet);
                    }
                }
            }
            catch(Exception e)
            {
                // the thread ends on any write error, and closing the socket ends the read side,
                // whose teardown reports the closed streams
                stopBluetoothIO();
            }
        }

        /**
         * Called from the pump thread. The interrupt wakes the writer if it is blocked in
         * waitForMessage, which swallows the interrupt, so the loop re-checks m_stopped.
         */
        public void stopWriteThread()
        {
            assert(m_msgQueue != null);
            m_stopped = true;
            try
            {
                interrupt();
            }
            catch(Exception e)
            {
                // ignore
            }
        }
    }
}
