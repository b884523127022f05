/*
 * Plays the part of the core library in Robolectric tests: the shadow subclasses route
 * StateMachine native calls here, and it exchanges framed packets with the device through the
 * MessageQueue. doTimer drains inbound packets through receive, which updates connection, SOS,
 * signal, battery and message state and calls the StateMachineObserver. It then queues an SOS or
 * tracking point when that Schedule is due. Outgoing messages and points wait in m_pending under a
 * rising handle until the device acknowledges, refuses or suspends them, and each hello packet
 * marks them for sending again. Times are device seconds, kept through the clock offset that the
 * hello sets. initNativeLayer must run before the calls that send or report, since the observer,
 * GPS delegate and queue start as null.
 */
package com.zendevan.inreachcore;

import android.location.Location;
import android.util.Log;

import org.robolectric.annotation.Implementation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Stand-in for the native library inreachcorelib, which no package serves. Under Robolectric,
 * ShadowStateMachine_1_0 and ShadowStateMachine_1_5 carry the native methods of StateMachine_1_0
 * and StateMachine_1_5 here. It is not the real protocol: it speaks a plain one of its own with
 * InReachDeviceStub, framed as the SDK's parsers read it, each payload a run of
 * DataOutputStream fields. Every call comes from the StateMachineThread. The native methods that
 * only one of the two classes has are in its shadow.
 */
class InReachCoreLib
{
    // SDK to device
    static final int PKT_OPENING_1_5 = 0x03;   // the opening packets that MessagePump queues
    static final int PKT_OPENING_1_0 = 0x57;
    static final int PKT_MESSAGE = 0x20;       // handle, category, message code, text, lat, lon, time, track interval
    static final int PKT_RESUME = 0x21;
    static final int PKT_TRACKING = 0x22;      // interval in seconds, 0 when stopped
    static final int PKT_SOS = 0x23;           // declared
    static final int PKT_SIGNAL = 0x24;        // acquiring
    static final int PKT_SPECS_REQUEST = 0x25;
    static final int PKT_GPS_INTERVAL = 0x26;  // seconds
    static final int PKT_UNREAD = 0x27;        // emergency, count

    // device to SDK
    static final int PKT_HELLO = 0x40;         // device clock in seconds
    static final int PKT_SPECS = 0x41;         // major, minor, subminor, IMEI
    static final int PKT_ACK = 0x42;           // handle
    static final int PKT_REFUSED = 0x43;       // handle
    static final int PKT_SUSPENDED = 0x44;     // handle
    static final int PKT_SOS_STATE = 0x45;     // enabled
    static final int PKT_SOS_SYNC_ERROR = 0x46;
    static final int PKT_SIGNAL_STRENGTH = 0x47;
    static final int PKT_BATTERY = 0x48;       // level, low, empty
    static final int PKT_TEXT = 0x49;          // address code, message code, address, text, time, lat, lon
    static final int PKT_TEAM = 0x4A;          // time, count, then each member
    static final int PKT_LOCATION = 0x4B;      // lat, lon, altitude, time

    /**
     * While the GPSDelegate reports no movement and the rest interval is honoured, points are due
     * this many intervals apart.
     */
    static final int REST_INTERVAL_FACTOR = 4;

    InReachCoreLib(boolean is15)
    {
        m_is15 = is15;
    }

    /**
     * Builds a packet of the given generation, framed as StreamParser_1_5 or StreamParser_1_0
     * reads it. The fields are written in order as Integer, Long, Double, Float, Boolean or String.
     */
    static byte[] frame(boolean is15, int type, Object... fields)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            for(Object field : fields)
            {
                if(field instanceof Integer) out.writeInt((Integer) field);
                else if(field instanceof Long) out.writeLong((Long) field);
                else if(field instanceof Double) out.writeDouble((Double) field);
                else if(field instanceof Float) out.writeFloat((Float) field);
                else if(field instanceof Boolean) out.writeBoolean((Boolean) field);
                else out.writeUTF(field == null ? "" : field.toString());
            }
        }
        catch(IOException e)
        {
            throw new IllegalStateException(e);
        }

        byte[] payload = bytes.toByteArray();
        int header = is15 ? 5 : 3;
        int length = header + payload.length + (is15 ? 4 : 0);
        byte[] packet = new byte[length];
        if(is15)
        {
            packet[0] = StreamParser_1_5.PACKET_SIGNATURE;
            packet[1] = (byte) length;
            packet[2] = (byte) (length >> 8);
            packet[4] = (byte) type;
        }
        else
        {
            packet[0] = (byte) (StreamParser_1_0.PACKET_SIGNATURE | (length >> 8));
            packet[1] = (byte) length;
            packet[2] = (byte) type;
        }
        System.arraycopy(payload, 0, packet, header, payload.length);

        if(is15)
        {
            // The little-endian sum of the packet's words, negated.
            int sum = 0;
            for(int i = 0; i < length - 4; i++)
            {
                sum += (packet[i] & 0xFF) << (8 * (i % 4));
            }
            sum = -sum;
            for(int i = 0; i < 4; i++)
            {
                packet[length - 4 + i] = (byte) (sum >> (8 * i));
            }
        }

        return packet;
    }

    static boolean is15(byte[] packet)
    {
        return PacketUtils.getPacketType(packet) == PacketUtils.PACKETTYPE_INREACH_1_5;
    }

    static int typeOf(byte[] packet)
    {
        return packet[is15(packet) ? 4 : 2] & 0xFF;
    }

    static DataInputStream payloadOf(byte[] packet)
    {
        boolean is15 = is15(packet);
        int header = is15 ? 5 : 3;
        return new DataInputStream(new ByteArrayInputStream(packet, header, packet.length - header - (is15 ? 4 : 0)));
    }

    @Implementation
    public void initNativeLayer(StateMachineObserver observer, GPSDelegate gpsDelegate, MessageQueue msgQueue, boolean trackingRestingIntervalEnabled, boolean loggingEnabled)
    {
        m_observer = observer;
        m_gpsDelegate = gpsDelegate;
        m_msgQueue = msgQueue;
        m_restIntervalEnabled = trackingRestingIntervalEnabled;
        m_loggingEnabled = loggingEnabled;
    }

    @Implementation
    public void uninitNativeLayer()
    {
        m_observer = null;
        m_gpsDelegate = null;
        m_msgQueue = null;
        m_pending.clear();
    }

    @Implementation
    public void doTimer()
    {
        byte[] packet;
        while((packet = m_msgQueue.dequeueMessage(MessageQueue.MESSAGETYPE_INBOUND)) != null)
        {
            try
            {
                receive(typeOf(packet), payloadOf(packet));
            }
            catch(IOException e)
            {
                Log.e(DEBUG_TAG, "Malformed packet from the device", e);
            }
        }

        // SOS points take the place of tracking points while SOS lasts.
        if(m_sosEnabled)
        {
            sendPointIfDue(m_sos, MessageTypes.INREACH_EMERGENCY_POINT);
        }
        else if(m_tracking)
        {
            sendPointIfDue(m_track, MessageTypes.INREACH_TRACKING_POINT);
        }
    }

    @Implementation
    public void startTracking(int timeInSeconds)
    {
        m_tracking = true;
        m_track.start(timeInSeconds, now());
        send(PKT_TRACKING, timeInSeconds);
        m_observer.onTrackingModeUpdate(true);
        reportStatistics(MessageTypes.INREACH_TRACKING_POINT);
    }

    @Implementation
    public void stopTracking()
    {
        m_tracking = false;
        send(PKT_TRACKING, 0);
        m_observer.onTrackingModeUpdate(false);
    }

    @Implementation
    public boolean isTracking()
    {
        return m_tracking;
    }

    /**
     * A message whose payload is over MAX_PAYLOAD_BYTES is not taken.
     */
    @Implementation
    public boolean sendMessage(OutboundMessage message)
    {
        if(message.getNumPayloadBytes() > OutboundMessage.MAX_PAYLOAD_BYTES)
        {
            return false;
        }

        queue(message, MessageTypes.INREACH_MESSAGE);
        return true;
    }

    @Implementation
    public void resumeSending()
    {
        if(m_suspended)
        {
            m_suspended = false;
            send(PKT_RESUME);
            m_observer.onMessagingSuspended(false);
            sendPending();
        }
    }

    /**
     * Drops the held messages of the category; those already with the device are not stopped.
     */
    @Implementation
    public void flushMessages(int messageCategory)
    {
        for(Iterator<Entry> it = m_pending.iterator(); it.hasNext(); )
        {
            Entry entry = it.next();
            if(!entry.m_sent && entry.m_category == messageCategory)
            {
                it.remove();
            }
        }
    }

    @Implementation
    public void flushMessage(long messageHandle)
    {
        Entry entry = find(messageHandle);
        if(entry != null && !entry.m_sent)
        {
            m_pending.remove(entry);
        }
    }

    @Implementation
    public void declareSOS()
    {
        send(PKT_SOS, true);
    }

    @Implementation
    public void cancelSOS()
    {
        send(PKT_SOS, false);
    }

    @Implementation
    public boolean isMessagingSuspended()
    {
        return m_suspended;
    }

    @Implementation
    public int getSignalStrength()
    {
        return m_signalStrength;
    }

    @Implementation
    public void startAcquiringSignalStrength()
    {
        send(PKT_SIGNAL, true);
    }

    @Implementation
    public void stopAcquiringSignalStrength()
    {
        send(PKT_SIGNAL, false);
    }

    private void receive(int type, DataInputStream in) throws IOException
    {
        switch(type)
        {
            case PKT_HELLO:
            {
                long deviceTime = in.readLong();
                m_clockOffset = deviceTime - System.currentTimeMillis() / 1000;
                m_connected = true;
                m_observer.onConnectionStatusUpdate(true);
                m_observer.onNewDeviceTime(deviceTime);

                // Whatever the device had not answered is sent again.
                ArrayList<Long> handles = new ArrayList<Long>();
                for(Entry entry : m_pending)
                {
                    handles.add(entry.m_handle);
                    entry.m_sent = false;
                }
                m_observer.onMessageQueueSynchronized(handles);
                sendPending();
                break;
            }

            case PKT_SPECS:
                m_observer.onReceiveDeviceSpecs(in.readInt(), in.readInt(), in.readInt(), in.readLong());
                break;

            case PKT_ACK:
            case PKT_REFUSED:
            case PKT_SUSPENDED:
                answered(type, find(in.readLong()));
                break;

            case PKT_SOS_STATE:
                m_sosEnabled = in.readBoolean();
                if(m_sosEnabled)
                {
                    m_sos.start(SOS_INTERVAL, now());
                }
                m_observer.onSOSModeUpdate(m_sosEnabled);
                resumeTracking();
                break;

            case PKT_SOS_SYNC_ERROR:
                m_sosEnabled = false;
                m_observer.onSOSSyncError();
                resumeTracking();
                break;

            case PKT_SIGNAL_STRENGTH:
                m_signalStrength = in.readInt();
                m_observer.onSignalStrengthUpdate(m_signalStrength);
                break;

            case PKT_BATTERY:
            {
                int level = in.readInt();
                boolean isLow = in.readBoolean();
                boolean isEmpty = in.readBoolean();
                m_observer.onBatteryStrengthUpdate(level, isLow, isEmpty);
                if(isEmpty)
                {
                    m_observer.onEmptyBattery();
                }
                else if(isLow)
                {
                    m_observer.onLowBattery();
                }
                break;
            }

            case PKT_TEXT:
            {
                InboundMessage message = new InboundMessage();
                message.setAddressCode(in.readInt());
                message.setMessageCode(in.readInt());
                message.setAddress(in.readUTF());
                message.setText(in.readUTF());
                message.setDateTimeSecsUtc(in.readInt());
                message.setLatitude(in.readDouble());
                message.setLongitude(in.readDouble());
                m_observer.onMessageReceived(message);
                break;
            }

            case PKT_TEAM:
            {
                InboundTeamTrackingMessage message = new InboundTeamTrackingMessage();
                message.setDateTimeSecsUtc(in.readInt());
                for(int count = in.readInt(); count > 0; count--)
                {
                    TeamTrackingMember member = new TeamTrackingMember();
                    member.m_addressIndex = in.readLong();
                    member.m_latitude = in.readDouble();
                    member.m_longitude = in.readDouble();
                    member.m_speed = in.readFloat();
                    member.m_course = in.readFloat();
                    member.m_altitude = in.readFloat();
                    member.m_timeOffset = in.readInt();
                    member.m_isPaired = in.readBoolean();
                    member.m_isSOSEnabled = in.readBoolean();
                    message.addTeamMember(member);
                }
                m_observer.onTeamTrackingMessageReceived(message);
                break;
            }

            case PKT_LOCATION:
            {
                Location location = new Location("inReach");
                location.setLatitude(in.readDouble());
                location.setLongitude(in.readDouble());
                location.setAltitude(in.readDouble());
                location.setTime(in.readLong() * 1000);
                m_observer.onReceivedLocation(location);
                break;
            }

            default:
                if(m_loggingEnabled)
                {
                    Log.i(DEBUG_TAG, "Unknown packet type " + type);
                }
        }
    }

    private void answered(int answer, Entry entry)
    {
        if(entry == null)
        {
            return;
        }

        if(answer == PKT_SUSPENDED)
        {
            // The device kept nothing: the message waits here until sending resumes.
            entry.m_sent = false;
            if(!m_suspended)
            {
                m_suspended = true;
                m_observer.onMessagingSuspended(true);
            }
            return;
        }

        m_pending.remove(entry);
        if(answer == PKT_ACK)
        {
            m_observer.onMessageSendSucceeded(entry.m_category, entry.m_handle);
        }
        else
        {
            m_observer.onMessageSendFailed(entry.m_category, entry.m_handle);
        }

        if(entry.m_category != MessageTypes.INREACH_MESSAGE)
        {
            if(answer == PKT_ACK)
            {
                Schedule schedule = scheduleOf(entry.m_category);
                schedule.m_pointsSent++;
                schedule.m_lastSent = now();
            }
            reportStatistics(entry.m_category);
        }
    }

    private void resumeTracking()
    {
        // Tracking pauses while SOS lasts and goes on once it ends.
        if(!m_sosEnabled && m_tracking)
        {
            m_track.m_nextDue = now();
            m_observer.onTrackingModeUpdate(true);
        }
    }

    private void sendPointIfDue(Schedule schedule, int category)
    {
        long now = now();
        if(now < schedule.m_nextDue)
        {
            return;
        }

        if(m_gpsDelegate.getGPSFix() == GPSDelegate.GPS_FIX_NONE)
        {
            m_observer.onTrackingDelay();
        }
        else
        {
            OutboundMessage point = new OutboundMessage();
            point.setTrackInterval(schedule.m_interval);
            queue(point, category);
        }

        boolean isResting = m_restIntervalEnabled && m_gpsDelegate.getSpeed() == 0;
        schedule.m_nextDue = now + schedule.m_interval * (isResting ? REST_INTERVAL_FACTOR : 1);
    }

    private void reportStatistics(int category)
    {
        Schedule s = scheduleOf(category);
        if(category == MessageTypes.INREACH_EMERGENCY_POINT)
        {
            m_observer.onNewSosStatistics(s.m_pointsSent, s.m_nextDue, s.m_started, s.m_lastSent, s.m_interval);
        }
        else
        {
            m_observer.onNewTrackStatistics(s.m_pointsSent, s.m_nextDue, s.m_started, s.m_lastSent, s.m_interval);
        }
    }

    /**
     * Positions come from the GPSDelegate. The handle is passed as the flush id to assign, and the
     * id that the app returns becomes the message's identifier.
     */
    private void queue(OutboundMessage message, int category)
    {
        long handle = ++m_lastHandle;
        message.setLatitude(m_gpsDelegate.getLatitude());
        message.setLongitude(m_gpsDelegate.getLongitude());
        message.setAltitude((float) m_gpsDelegate.getElevation());
        message.setSpeed(m_gpsDelegate.getSpeed());
        message.setCourse(m_gpsDelegate.getBearing());
        message.setDateTimeSecsUtc((int) m_gpsDelegate.getTime());
        message.setGpsFix(m_gpsDelegate.getGPSFix());
        message.setIdentifier(m_observer.onMessageCreated(message, (int) handle));
        m_observer.onMessageQueued(message, category, handle);

        m_pending.add(new Entry(handle, category, message));
        sendPending();
    }

    private void sendPending()
    {
        if(!m_connected || m_suspended)
        {
            return;
        }

        for(Entry entry : m_pending)
        {
            if(!entry.m_sent)
            {
                OutboundMessage m = entry.m_message;
                send(PKT_MESSAGE, entry.m_handle, entry.m_category, m.getMessageCode(), m.getText(),
                     m.getLatitude(), m.getLongitude(), m.getDate(), m.getTrackInterval());
                entry.m_sent = true;
            }
        }
    }

    void send(int type, Object... fields)
    {
        m_msgQueue.queueMessage(frame(m_is15, type, fields), MessageQueue.MESSAGETYPE_OUTBOUND);
    }

    private Entry find(long handle)
    {
        for(Entry entry : m_pending)
        {
            if(entry.m_handle == handle)
            {
                return entry;
            }
        }
        return null;
    }

    private Schedule scheduleOf(int category)
    {
        return category == MessageTypes.INREACH_EMERGENCY_POINT ? m_sos : m_track;
    }

    /**
     * The device's time in seconds, as its opening answer set it.
     */
    private long now()
    {
        return System.currentTimeMillis() / 1000 + m_clockOffset;
    }

    private static class Entry
    {
        Entry(long handle, int category, OutboundMessage message)
        {
            m_handle = handle;
            m_category = category;
            m_message = message;
        }

        long m_handle;
        int m_category;
        OutboundMessage m_message;
        boolean m_sent = false;     // with the device, and not yet answered
    }

    /**
     * Times are the device's, in seconds.
     */
    private static class Schedule
    {
        void start(int interval, long now)
        {
            m_interval = interval;
            m_started = now;
            m_nextDue = now;
            m_lastSent = 0;
            m_pointsSent = 0;
        }

        int m_interval = 0;
        long m_started = 0;
        long m_nextDue = 0;
        long m_lastSent = 0;
        long m_pointsSent = 0;
    }

    private static final int SOS_INTERVAL = 600;   // seconds between SOS points
    private static final String DEBUG_TAG = "inReachCoreLibStub";

    private final boolean m_is15;
    StateMachineObserver m_observer = null;
    private GPSDelegate m_gpsDelegate = null;
    private MessageQueue m_msgQueue = null;
    private boolean m_restIntervalEnabled = false;
    private boolean m_loggingEnabled = false;

    private final ArrayList<Entry> m_pending = new ArrayList<Entry>();
    private long m_lastHandle = 0;
    private long m_clockOffset = 0;
    boolean m_connected = false;
    private boolean m_suspended = false;
    private boolean m_tracking = false;
    private boolean m_sosEnabled = false;
    private int m_signalStrength = 0;
    private final Schedule m_track = new Schedule();
    private final Schedule m_sos = new Schedule();
}
