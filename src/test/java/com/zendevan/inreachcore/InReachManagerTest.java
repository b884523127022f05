/*
 * Drives InReachManager the way an app would. Each test starts the singleton with a
 * RecordingObserver that serves as both observer and GPS delegate, hands it a connected
 * Robolectric BluetoothSocket with an InReachDeviceStub on the far end, then acts on the manager
 * or the stub. It checks results by polling for the callback lines the observer records, because
 * callbacks arrive from the manager's own thread. stop() runs after every test so that the next
 * test can call startManager again; a second start without a stop throws IllegalStateException.
 */
package com.zendevan.inreachcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The jobs of the library, through InReachManager as an app calls it, with the device stand-in at
 * the far end of the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class InReachManagerTest
{
    /**
     * The stub is built with these values, so tests expect the same IMEI back in the "specs" line
     * and a device time within two seconds of CLOCK.
     */
    private static final long IMEI = 300434060000123L;
    private static final long CLOCK = 1700000000L;

    /**
     * The same object is the observer and the GPS delegate, so its fixed position is what outbound
     * messages and tracking points carry (latitude 45.5, longitude -122.25).
     */
    private final RecordingObserver m_app = new RecordingObserver();
    private InReachManager m_manager;
    private InReachDeviceStub m_device;

    @After
    public void stop()
    {
        // This runs even after a failed assertion, so no StateMachineThread is left for the next
        // test. startAndStop shows that stopping a manager that never started does no harm.
        InReachManager.getInstance().stopManager();
    }

    private InReachManager start(boolean honorRestInterval)
    {
        m_manager = InReachManager.getInstance();
        // The fourth argument is honorRestInterval; the third is always false in these tests.
        assertTrue(m_manager.startManager(m_app, m_app, false, honorRestInterval));
        return m_manager;
    }

    /**
     * A new connected socket each time.
     */
    private BluetoothSocket socket() throws Exception
    {
        // Robolectric supplies a shadowed socket without real hardware. It is connected here so
        // that the stub and the manager both attach to a socket that is already open.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        socket.connect();
        return socket;
    }

    /**
     * Starts the manager and connects it to a device of the given generation.
     */
    private void connect(boolean is15) throws Exception
    {
        connect(is15, false);
    }

    private void connect(boolean is15, boolean honorRestInterval) throws Exception
    {
        start(honorRestInterval);
        BluetoothSocket socket = socket();
        // The stub is attached before the manager gets the socket. The parts 2, 10, 5 come back as
        // the formatted firmware "2.10.5".
        m_device = new InReachDeviceStub(socket, is15, 2, 10, 5, IMEI, CLOCK);
        assertTrue(m_manager.setBluetoothSocket(socket));
        // Connection is reported first, then "features" with hasGPS equal to is15: a 1.5 device
        // reports GPS and a 1.0 device does not.
        m_app.await("connected true");
        m_app.await("features " + is15);
    }

    private static List<Thread> stateMachineThreads()
    {
        // Finds the manager's worker by its thread name. Tests use this to count workers and, in
        // tracks, to cast the thread and post a control message to it directly.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("StateMachineThread")).collect(Collectors.toList());
    }

    @Test
    public void startAndStop() throws Exception
    {
        // A manager that was never started stops without harm, and the next one starts.
        InReachManager.getInstance().stopManager();
        InReachManager manager = start(false);
        // The worker starts in the background, so the test waits until exactly one exists before
        // going on.
        RecordingObserver.until(() -> stateMachineThreads().size() == 1);
        try
        {
            manager.startManager(m_app, m_app, false, false);
            fail("second start");
        }
        catch(IllegalStateException expected) {}
        manager.stopManager();
        // The count is read at once, without polling, so the test requires the worker to be gone
        // by the time stopManager returns.
        assertEquals(0, stateMachineThreads().size());

        InReachManager fresh = InReachManager.getInstance();
        // Round 0 passes a null observer and round 1 a null delegate. Both are rejected, and
        // neither failed start stops the later valid start from returning true.
        for(int i = 0; i < 2; i++)
        {
            try
            {
                fresh.startManager(i == 0 ? null : m_app, i == 0 ? m_app : null, false, false);
                fail("null argument");
            }
            catch(IllegalArgumentException expected) {}
        }
        assertTrue(fresh.startManager(m_app, m_app, false, false));
    }

    private static OutboundMessage text(String text)
    {
        OutboundMessage message = new OutboundMessage();
        message.setMessageCode(OutboundMessage.MC_FreeTextMessage);
        message.setText(text);
        return message;
    }

    @Test
    public void connectsTo15AndClosesTheSocket() throws Exception
    {
        connect(true);
        // The line is "time " followed by seconds, so substring(5) drops the five-character
        // prefix. The range 0..2 allows up to two seconds between building the stub and the
        // report.
        long deviceTime = Long.parseLong(m_app.await("time ").substring(5));
        assertTrue(deviceTime - CLOCK >= 0 && deviceTime - CLOCK <= 2);
        // A fresh connection synchronizes an empty queue, so the id list prints as "[]".
        m_app.await("synchronized []");
        assertTrue(m_manager.isConnected());
        assertTrue(m_manager.supportsGpsReporting());

        // A 1.5 device pushes its specs.
        m_app.await("specs 2.10.5 " + IMEI);
        assertEquals("2.10.5", m_manager.getDeviceSpecs().getFormattedFirmwareVersion());
        assertEquals(IMEI, m_manager.getDeviceSpecs().getIMEI());

        // Closing from the app side is reported as a callback. isConnected is polled because it
        // may change after the callback is delivered.
        m_manager.closeBluetoothSocket();
        m_app.await("connected false");
        RecordingObserver.until(() -> !m_manager.isConnected());

        // A message sent while disconnected is still queued when the device is back.
        m_manager.sendMessage(text("later"));
        // handle reads the send id from the end of the first "queued 0 " line. In these tests,
        // type 0 is the type that plain text messages are queued with.
        long handle = m_app.handle("queued 0 ", 1);
        BluetoothSocket socket = socket();
        m_device = new InReachDeviceStub(socket, true, 2, 10, 5, IMEI, CLOCK);
        m_manager.setBluetoothSocket(socket);
        // On reconnect, the queue sync lists the waiting id, and only then does the message go out
        // and succeed.
        m_app.await("synchronized [" + handle + "]");
        m_app.await("succeeded 0 " + handle);
        try
        {
            m_manager.setBluetoothSocket(null);
            fail("null socket");
        }
        catch(IllegalArgumentException expected) {}
    }

    @Test
    public void connectsTo10AndTheDeviceDropsTheLink() throws Exception
    {
        connect(false);
        m_app.await("synchronized []");
        // A 1.0 device reports no GPS support and pushes no specs. Specs arrive only after
        // requestDeviceSpecs, as the next lines show.
        assertFalse(m_manager.supportsGpsReporting());
        assertEquals(0, m_app.count("specs"));

        m_manager.requestDeviceSpecs();
        m_app.await("specs 2.10.5 " + IMEI);
        assertEquals(IMEI, m_manager.getDeviceSpecs().getIMEI());

        // A link dropped from the device side ends in the same "connected false" callback as a
        // close from the app.
        m_device.dropLink();
        m_app.await("connected false");
    }

    @Test
    public void sendsMessages() throws Exception
    {
        connect(true);
        // A text message that also has a track interval is invalid. sendMessage returns false and
        // queues nothing, so "hello" is the first "queued 0 " line.
        OutboundMessage invalid = text("track");
        invalid.setTrackInterval(60);
        assertFalse(m_manager.sendMessage(invalid));

        assertTrue(m_manager.sendMessage(text("hello")));
        // The same number appears as the id in the "created" line and the send id in the
        // "succeeded" line.
        long handle = m_app.handle("queued 0 ", 1);
        m_app.await("created " + handle);
        m_app.await("succeeded 0 " + handle);
        // isSendingMessage can still be true just after the success callback, so it is polled.
        RecordingObserver.until(() -> !m_manager.isSendingMessage());
        OutboundMessage received = m_device.getReceived(MessageTypes.INREACH_MESSAGE).get(0);
        assertEquals("hello", received.getText());
        // text() sets no position, so the 45.5 the device received comes from m_app's getLatitude.
        assertEquals(45.5, received.getLatitude(), 0);

        // The stub refuses the next send, which reaches the app as "failed" with the second queued
        // id.
        m_device.refuse();
        m_manager.sendMessage(text("no"));
        m_app.await("failed 0 " + m_app.handle("queued 0 ", 2));

        // The text is one byte over MAX_PAYLOAD_BYTES. It fails before reaching the device: the
        // failure line carries the message code in the type slot and the identifier 77 as the id,
        // and the device still holds only "hello".
        OutboundMessage tooLong = text(new String(new char[OutboundMessage.MAX_PAYLOAD_BYTES + 1]).replace('\0', 'x'));
        tooLong.setIdentifier(77);
        m_manager.sendMessage(tooLong);
        m_app.await("failed " + OutboundMessage.MC_FreeTextMessage + " 77");
        assertEquals(1, m_device.getReceived(MessageTypes.INREACH_MESSAGE).size());
    }

    @Test
    public void suspendsFlushesAndResumes() throws Exception
    {
        connect(true);
        // From here the stub suspends messaging, so the next send produces "suspended true".
        m_device.suspendMessaging();
        m_manager.sendMessage(text("first"));
        m_app.await("suspended true");
        assertTrue(m_manager.isMessagingSuspended());
        long first = m_app.handle("queued 0 ", 1);
        // flushMessage removes that single message by its id and answers with "flushedOne".
        m_manager.flushMessage(first);
        m_app.await("flushedOne " + first);

        // Sending resumes first; the device suspends again and the message waits.
        m_manager.sendMessage(text("second"));
        // The count is 2 because the second send first resumes sending and the device then
        // suspends again.
        m_app.await("suspended true", 2);
        // Flushing by type removes "second" and answers with "flushed" plus the type value, which
        // prints as 0.
        m_manager.flushMessages(MessageTypes.INREACH_MESSAGE);
        m_app.await("flushed 0");

        m_device.acknowledge();
        m_manager.resumeSending();
        // This is the second "suspended false"; the first came when "second" resumed sending.
        m_app.await("suspended false", 2);
        assertFalse(m_manager.isMessagingSuspended());
        m_manager.sendMessage(text("third"));
        m_app.await("succeeded 0 " + m_app.handle("queued 0 ", 3));
        // "first" and "second" were both flushed, so "third" is the only message the device
        // received.
        assertEquals(1, m_device.getReceived(MessageTypes.INREACH_MESSAGE).size());
        assertEquals("third", m_device.getReceived(MessageTypes.INREACH_MESSAGE).get(0).getText());
    }

    @Test
    public void tracks() throws Exception
    {
        connect(true);
        // Tracking at a one-second interval; points are queued as type 1.
        m_manager.startTracking(1);
        m_app.await("tracking true");
        assertTrue(m_manager.isTracking());
        // A configuration update restarts tracking at its interval.
        ((StateMachineThread) stateMachineThreads().get(0)).postControlMessage(StateMachineThread.CONTROL_UPDATECONFIG);
        m_app.await("tracking true", 2);
        m_app.await("succeeded 1 " + m_app.handle("queued 1 ", 1));
        m_app.await("succeeded 1 ", 2);
        // Two successful points give a points-sent count of 2 in the statistics callback.
        m_app.await("trackingStats 2");
        assertEquals(1, m_manager.getTrackingStatus().getPointInterval());
        OutboundMessage point = m_device.getReceived(MessageTypes.INREACH_TRACKING_POINT).get(0);
        // The point carries m_app's longitude and the one-second interval set above.
        assertEquals(-122.25, point.getLongitude(), 0);
        assertEquals(1, point.getTrackInterval());

        // A refused point makes the tracking status report failing.
        m_device.refuse();
        m_app.await("failed 1 ");
        assertTrue(m_manager.getTrackingStatus().isFailing());

        // The manager thread reads this volatile field through getGPSFix, and losing the fix
        // produces onTrackingDelay.
        m_app.m_fix = GPSDelegate.GPS_FIX_NONE;
        m_app.await("trackingDelay");

        m_manager.stopTracking();
        m_app.await("tracking false");
        assertFalse(m_manager.isTracking());
    }

    @Test
    public void honoursTheRestIntervalWhileNotMoving() throws Exception
    {
        // The rest interval is honoured, and m_app's speed is 0. The test expects only the first
        // point in 2.5 s, even though the interval is one second.
        connect(true, true);
        m_manager.startTracking(1);
        m_app.await("succeeded 1 ");
        Thread.sleep(2500);
        assertEquals(1, m_device.getReceived(MessageTypes.INREACH_TRACKING_POINT).size());
    }

    @Test
    public void declaresAndCancelsSos() throws Exception
    {
        connect(true);
        m_manager.startTracking(1);
        m_app.await("tracking true");
        // Declaring SOS takes tracking off, and emergency points are queued as type 2.
        m_manager.declareSOS();
        m_app.await("emergency true");
        assertTrue(m_manager.isInEmergency());
        assertFalse(m_manager.isTracking());
        m_app.await("succeeded 2 " + m_app.handle("queued 2 ", 1));
        m_app.await("sosStats 1");
        assertEquals(1, m_manager.getEmergencyStatus().getPointsSentCount());
        assertEquals(1, m_device.getReceived(MessageTypes.INREACH_EMERGENCY_POINT).size());

        // Cancelling SOS turns tracking back on, which gives the second "tracking true".
        m_manager.cancelSOS();
        m_app.await("emergency false");
        m_app.await("tracking true", 2);
        assertFalse(m_manager.isInEmergency());
        assertTrue(m_manager.isTracking());

        // With the stub set to fail SOS sync, declareSOS ends in "syncError" and the manager does
        // not enter emergency.
        m_device.setSosSyncError(true);
        m_manager.declareSOS();
        m_app.await("syncError");
        assertFalse(m_manager.isInEmergency());
    }

    @Test
    public void acquiresTheSignalStrength() throws Exception
    {
        connect(true);
        // The strength is set before acquiring starts. The later change to 5 shows that updates
        // keep flowing while acquiring.
        m_device.setSignalStrength(3);
        m_manager.startAcquiringSignalStrength();
        m_app.await("acquiring true");
        m_app.await("signal 3");
        assertTrue(m_manager.isAcquiringSignalStrength());
        assertEquals(3, m_manager.getAcquiredSignalStrength());
        m_device.setSignalStrength(5);
        m_app.await("signal 5");

        m_manager.stopAcquiringSignalStrength();
        m_app.await("acquiring false");
        assertFalse(m_manager.isAcquiringSignalStrength());
    }

    @Test
    public void reportsTheBattery() throws Exception
    {
        connect(true);
        // The second flag marks the battery low and the third marks it empty. The battery line
        // prints strength, then state.
        m_device.setBattery(40, true, false);
        m_app.await("battery 40 " + BatteryStatus.INREACH_BATTERY_LOW);
        m_app.await("lowBattery");
        assertTrue(m_manager.getBatteryStatus().isBatteryLow());

        // With both flags set, the state is empty, and the strength reported is 0.
        m_device.setBattery(0, true, true);
        m_app.await("battery 0 " + BatteryStatus.INREACH_BATTERY_EMPTY);
        m_app.await("emptyBattery");
        assertTrue(m_manager.getBatteryStatus().isBatteryEmpty());
        assertEquals(0, m_manager.getBatteryStatus().getBatteryStrength());
    }

    @Test
    public void receivesMessagesAndTeamTracking() throws Exception
    {
        // This runs against a 1.0 device; each field set on the stub's message must arrive
        // unchanged.
        connect(false);
        InboundMessage sent = new InboundMessage();
        sent.setAddressCode(210);
        sent.setMessageCode(InboundMessage.MC_TextMessageWithGps);
        sent.setAddress("friend@example.com");
        sent.setText("On my way");
        sent.setDateTimeSecsUtc(1700000100);
        sent.setLatitude(47.25);
        sent.setLongitude(-121.5);
        m_device.sendMessage(sent);
        m_app.await("received");
        InboundMessage received = m_app.last(InboundMessage.class);
        assertEquals("On my way", received.getText());
        assertEquals("friend@example.com", received.getAddress());
        assertEquals(210, received.getAddressCode());
        assertEquals(InboundMessage.MC_TextMessageWithGps, received.getMessageCode());
        assertEquals(1700000100, received.getDate());
        assertEquals(-121.5, received.getLongitude(), 0);

        InboundTeamTrackingMessage team = new InboundTeamTrackingMessage();
        team.setDateTimeSecsUtc(1700000200);
        // Two members: address indices 5 and 6, latitudes 40 and 41, and only the second has SOS
        // enabled. Member 1 is the one checked.
        for(int i = 0; i < 2; i++)
        {
            TeamTrackingMember member = new TeamTrackingMember();
            member.m_addressIndex = 5 + i;
            member.m_latitude = 40 + i;
            member.m_isSOSEnabled = i == 1;
            team.addTeamMember(member);
        }
        m_device.sendTeamTracking(team);
        m_app.await("team 2");
        InboundTeamTrackingMessage got = m_app.last(InboundTeamTrackingMessage.class);
        assertEquals(1700000200, got.getDateTimeSecsUtc());
        assertEquals(6, got.getTeamMember(1).m_addressIndex);
        assertEquals(41, got.getTeamMember(1).m_latitude, 0);
        assertTrue(got.getTeamMember(1).m_isSOSEnabled);
    }

    @Test
    public void reportsTheDeviceLocation() throws Exception
    {
        connect(true);
        m_device.setLocation(47.5, -122.25, 50);
        // A one-second update interval starts location reports. Waiting for a second "location"
        // line shows that reports repeat.
        m_manager.setGPSUpdateInterval(1);
        m_app.await("location 47.5 -122.25");
        m_app.await("location ", 2);
    }

    @Test
    public void setsTheUnreadCounts() throws Exception
    {
        connect(true);
        m_manager.setUnreadCasualMessageCount(3);
        m_manager.setUnreadEmergencyMessageCount(1);
        // The counts reach the stub from the manager's thread, so the test polls until both match.
        RecordingObserver.until(() -> m_device.getUnreadCasualMessageCount() == 3
                                      && m_device.getUnreadEmergencyMessageCount() == 1);
    }
}
