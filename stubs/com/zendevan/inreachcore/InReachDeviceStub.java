/*
 * Plays the device at the far end of a Robolectric BluetoothSocket. Its own thread reads the
 * phone's bytes from the socket's output sink, parses them with the StreamParser of its
 * generation, and answers in onDCLPacketReceived. Each reply is framed by InReachCoreLib.frame
 * into a concurrent outbox, and only the run loop writes that outbox to the socket's input feeder,
 * polling about every 20 ms. Once the phone sets a GPS interval, the loop also sends location
 * packets. The test thread steers answers and reported values through the setters and reads
 * acknowledged messages through getReceived. The loop ends when the socket disconnects or dropLink
 * is called, and then closes the feeder.
 */
package com.zendevan.inreachcore;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the satellite messenger, not the real device: it sits at the far end of a
 * Robolectric BluetoothSocket, on a thread of its own, and speaks InReachCoreLib's plain protocol
 * in the framing of its generation (1.5 or 1.0). Every value it reports comes from its caller. It
 * ends its side when the socket is closed or when its caller drops the link.
 */
public class InReachDeviceStub extends Thread implements StreamParserObserver
{
    /**
     * The socket must be connected first, as an app connects it.
     */
    public InReachDeviceStub(BluetoothSocket socket, boolean is15, int majorFirmVer, int minorFirmVer,
                             int subminorFirmVer, long imei, long clockSeconds)
    {
        m_socket = socket;
        m_is15 = is15;
        m_specs = new Object[]{majorFirmVer, minorFirmVer, subminorFirmVer, imei};
        m_clockOffset = clockSeconds - System.currentTimeMillis() / 1000;
        m_parser = is15 ? new StreamParser_1_5(this) : new StreamParser_1_0(this);
        m_fromPhone = shadowOf(socket).getOutputStreamSink();
        m_toPhone = shadowOf(socket).getInputStreamFeeder();
        setName("InReachDeviceStub");
        start();
    }

    /**
     * How the device answers the messages and points that reach it from now on.
     */
    public void acknowledge() { m_answer = InReachCoreLib.PKT_ACK; }
    public void refuse() { m_answer = InReachCoreLib.PKT_REFUSED; }
    public void suspendMessaging() { m_answer = InReachCoreLib.PKT_SUSPENDED; }

    /**
     * Declaring SOS then fails to sync.
     */
    public void setSosSyncError(boolean syncError) { m_sosSyncError = syncError; }

    /**
     * Reported at once while the phone acquires the signal strength.
     */
    public void setSignalStrength(int signalStrength)
    {
        m_signalStrength = signalStrength;
        if(m_acquiring)
        {
            send(InReachCoreLib.PKT_SIGNAL_STRENGTH, signalStrength);
        }
    }

    public void setBattery(int level, boolean isLow, boolean isEmpty)
    {
        send(InReachCoreLib.PKT_BATTERY, level, isLow, isEmpty);
    }

    /**
     * The device's own position, reported at the interval that the phone sets.
     */
    public void setLocation(double latitude, double longitude, double altitude)
    {
        m_location = new Object[]{latitude, longitude, altitude};
    }

    public void sendMessage(InboundMessage message)
    {
        send(InReachCoreLib.PKT_TEXT, message.getAddressCode(), message.getMessageCode(), message.getAddress(),
             message.getText(), message.getDate(), message.getLatitude(), message.getLongitude());
    }

    public void sendTeamTracking(InboundTeamTrackingMessage message)
    {
        ArrayList<Object> fields = new ArrayList<Object>();
        fields.add(message.getDateTimeSecsUtc());
        fields.add((int) message.getTeamMemberCount());
        for(int i = 0; i < message.getTeamMemberCount(); i++)
        {
            TeamTrackingMember m = message.getTeamMember(i);
            fields.add(m.m_addressIndex); fields.add(m.m_latitude); fields.add(m.m_longitude);
            fields.add(m.m_speed); fields.add(m.m_course); fields.add(m.m_altitude);
            fields.add(m.m_timeOffset); fields.add(m.m_isPaired); fields.add(m.m_isSOSEnabled);
        }
        send(InReachCoreLib.PKT_TEAM, fields.toArray());
    }

    public void dropLink()
    {
        m_dropped = true;
    }

    /**
     * The messages and points that the device took, of one MessageTypes category, in order.
     */
    public List<OutboundMessage> getReceived(int category)
    {
        synchronized(m_received)
        {
            List<OutboundMessage> received = m_received.get(category);
            return received == null ? new ArrayList<OutboundMessage>() : new ArrayList<OutboundMessage>(received);
        }
    }

    public int getUnreadCasualMessageCount() { return m_unreadCasual; }
    public int getUnreadEmergencyMessageCount() { return m_unreadEmergency; }

    @Override
    public void run()
    {
        byte[] buffer = new byte[1024];
        try
        {
            while(m_socket.isConnected() && !m_dropped)
            {
                int available = m_fromPhone.available();
                if(available > 0)
                {
                    m_parser.parse(buffer, m_fromPhone.read(buffer, 0, Math.min(available, buffer.length)));
                }

                if(m_gpsInterval > 0 && now() >= m_nextFix && m_location != null)
                {
                    Object[] l = m_location;
                    send(InReachCoreLib.PKT_LOCATION, l[0], l[1], l[2], now());
                    m_nextFix = now() + m_gpsInterval;
                }

                // Every write is made on this thread, which outlives the link.
                byte[] packet;
                while((packet = m_outbox.poll()) != null)
                {
                    m_toPhone.write(packet);
                }
                m_toPhone.flush();

                Thread.sleep(POLL_MILLIS);
            }
        }
        catch(Exception e)
        {
            Log.i(DEBUG_TAG, "Link ended: " + e);
        }

        try
        {
            // A closed socket does not end the phone's blocked read; this does.
            m_toPhone.close();
        }
        catch(IOException e)
        {
            Log.i(DEBUG_TAG, "Close failed: " + e);
        }
    }

    @Override
    public void onDCLPacketReceived(byte[] buffer, int packetByteCount, StreamParser parser)
    {
        byte[] packet = new byte[packetByteCount];
        System.arraycopy(buffer, 0, packet, 0, packetByteCount);
        DataInputStream in = InReachCoreLib.payloadOf(packet);
        try
        {
            switch(InReachCoreLib.typeOf(packet))
            {
                case InReachCoreLib.PKT_OPENING_1_5:
                case InReachCoreLib.PKT_OPENING_1_0:
                    send(InReachCoreLib.PKT_HELLO, now());
                    if(m_is15)
                    {
                        // A 1.5 device pushes its specs.
                        send(InReachCoreLib.PKT_SPECS, m_specs);
                    }
                    break;

                case InReachCoreLib.PKT_SPECS_REQUEST:
                    send(InReachCoreLib.PKT_SPECS, m_specs);
                    break;

                case InReachCoreLib.PKT_MESSAGE:
                {
                    long handle = in.readLong();
                    int category = in.readInt();
                    OutboundMessage message = new OutboundMessage();
                    message.setIdentifier(handle);
                    message.setMessageCode(in.readInt());
                    message.setText(in.readUTF());
                    message.setLatitude(in.readDouble());
                    message.setLongitude(in.readDouble());
                    message.setDateTimeSecsUtc(in.readInt());
                    message.setTrackInterval(in.readInt());
                    int answer = m_answer;
                    if(answer == InReachCoreLib.PKT_ACK)
                    {
                        synchronized(m_received)
                        {
                            m_received.computeIfAbsent(category, c -> new ArrayList<OutboundMessage>()).add(message);
                        }
                    }
                    send(answer, handle);
                    break;
                }

                case InReachCoreLib.PKT_SOS:
                    if(m_sosSyncError)
                    {
                        send(InReachCoreLib.PKT_SOS_SYNC_ERROR);
                    }
                    else
                    {
                        send(InReachCoreLib.PKT_SOS_STATE, in.readBoolean());
                    }
                    break;

                case InReachCoreLib.PKT_SIGNAL:
                    m_acquiring = in.readBoolean();
                    if(m_acquiring)
                    {
                        send(InReachCoreLib.PKT_SIGNAL_STRENGTH, m_signalStrength);
                    }
                    break;

                case InReachCoreLib.PKT_GPS_INTERVAL:
                    m_gpsInterval = in.readInt();
                    m_nextFix = now();
                    break;

                case InReachCoreLib.PKT_UNREAD:
                    if(in.readBoolean())
                    {
                        m_unreadEmergency = in.readInt();
                    }
                    else
                    {
                        m_unreadCasual = in.readInt();
                    }
                    break;
            }
        }
        catch(IOException e)
        {
            Log.e(DEBUG_TAG, "Malformed packet from the phone", e);
        }
    }

    @Override
    public void onDCLPacketBufferOverflow(byte[] buffer, StreamParser parser)
    {
        Log.e(DEBUG_TAG, "Packet too large");
    }

    private void send(int type, Object... fields)
    {
        m_outbox.add(InReachCoreLib.frame(m_is15, type, fields));
    }

    private long now()
    {
        return System.currentTimeMillis() / 1000 + m_clockOffset;
    }

    private static final long POLL_MILLIS = 20;
    private static final String DEBUG_TAG = "inReachDeviceStub";

    private final BluetoothSocket m_socket;
    private final boolean m_is15;
    private final Object[] m_specs;
    private final long m_clockOffset;
    private final StreamParser m_parser;
    private final InputStream m_fromPhone;
    private final OutputStream m_toPhone;
    private final ConcurrentLinkedQueue<byte[]> m_outbox = new ConcurrentLinkedQueue<byte[]>();
    private final Map<Integer, List<OutboundMessage>> m_received = new HashMap<Integer, List<OutboundMessage>>();

    private volatile int m_answer = InReachCoreLib.PKT_ACK;
    private volatile boolean m_sosSyncError = false;
    private volatile boolean m_acquiring = false;
    private volatile int m_signalStrength = 0;
    private volatile boolean m_dropped = false;
    private volatile Object[] m_location = null;
    private volatile int m_gpsInterval = 0;
    private long m_nextFix = 0;
    private volatile int m_unreadCasual = 0;
    private volatile int m_unreadEmergency = 0;
}
