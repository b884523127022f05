/*
 * Checks the rules under the manager without a thread or a socket: OutboundMessage validity and
 * payload size, both StreamParser versions fed byte chunks, MessageQueue after close and reset,
 * and the flags that InReachDeviceState keeps as StateMachineObserver relays events. Parsers
 * report to Collector, which keeps its own copy of the first count bytes of each packet and counts
 * overflows. Split chunks and leading noise show that a parser keeps its state across parse calls.
 */
package com.zendevan.inreachcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules that the jobs rest on: messages, both parsers, the queue and the device state.
 */
public class RulesTest
{
    /**
     * The SDK's own opening packets, which MessagePump sends.
     */
    private static final byte[] PACKET_1_5 = {-64, 12, 0, 0, 3, 4, 1, 10, 61, -17, -2, -11};
    private static final byte[] PACKET_1_0 = {-52, 5, 87, 1, 2};

    private static class Collector implements StreamParserObserver
    {
        final List<byte[]> m_packets = new ArrayList<byte[]>();
        int m_overflows = 0;

        public void onDCLPacketReceived(byte[] buffer, int count, StreamParser parser)
        {
            // Only the first count bytes are copied, so the stored array matches the packet
            // exactly and assertArrayEquals can compare it with the original.
            m_packets.add(Arrays.copyOf(buffer, count));
        }

        public void onDCLPacketBufferOverflow(byte[] buffer, StreamParser parser)
        {
            m_overflows++;
        }
    }

    private static void feed(StreamParser parser, byte[]... chunks)
    {
        for(byte[] chunk : chunks)
        {
            // Each chunk is parsed on its own, which is how a packet split across reads reaches
            // the parser.
            parser.parse(chunk, chunk.length);
        }
    }

    @Test
    public void outboundMessageRules()
    {
        OutboundMessage message = new OutboundMessage();
        assertTrue(message.isValidMessage());
        // Each step builds on the settings before it, so every assertion tests the accumulated
        // state of one message, not a single setter.
        message.setTrackInterval(60);
        assertTrue(message.isValidMessage());
        message.setAddressCode(Message.AC_FreeForm);
        assertFalse(message.isValidMessage());
        message.setAddressCode(Message.AC_SyncAddress);
        message.setText("hi");
        assertFalse(message.isValidMessage());
        message.setHeaderVersion(Message.HV_Undefined);
        message.setTrackInterval(-1);
        assertFalse(message.isValidMessage());

        // Indices [3,7], addresses ["a@b","c"] and text "hi": 3 + 1 + (4 + 1) + 1 + 2.
        message.addAddressIndex(3);
        message.addAddressIndex(7);
        message.addAddress("a@b");
        message.addAddress("c");
        assertEquals(12, message.getNumPayloadBytes());
        // A lone index adds nothing, nor a separator before the text.
        message.removeAllAddresses();
        message.removeAllAddressIndices();
        message.addAddressIndex(3);
        assertEquals(2, message.getNumPayloadBytes());

        // These four boundary checks show the temporary codes run from 0xCC to 0xFF inclusive.
        assertFalse(OutboundMessage.isTemporaryAddressCode(0xCB));
        assertTrue(OutboundMessage.isTemporaryAddressCode(0xCC));
        assertTrue(OutboundMessage.isTemporaryAddressCode(0xFF));
        assertFalse(OutboundMessage.isTemporaryAddressCode(0x100));
    }

    @Test
    public void parser15ReadsSplitPacketsAfterNoiseAndChecksThem()
    {
        Collector collector = new Collector();
        StreamParser parser = new StreamParser_1_5(collector);
        // Two noise bytes come first, then PACKET_1_5 split after its fourth byte. Exactly one
        // packet equal to the original must come out.
        feed(parser, new byte[]{1, 2}, Arrays.copyOf(PACKET_1_5, 4), Arrays.copyOfRange(PACKET_1_5, 4, 12));
        assertEquals(1, collector.m_packets.size());
        assertArrayEquals(PACKET_1_5, collector.m_packets.get(0));

        byte[] corrupt = PACKET_1_5.clone();
        // Flipping one bit in the middle of an otherwise identical packet makes the parser's check
        // reject it, so the count stays at one.
        corrupt[6] ^= 1;
        feed(parser, corrupt);
        assertEquals(1, collector.m_packets.size());
    }

    @Test
    public void parsersDropALengthShorterThanTheHeader()
    {
        Collector collector = new Collector();
        StreamParser parser = new StreamParser_1_5(collector);
        // A leading fragment with a length shorter than the header is dropped, and the parser
        // still reads the full packet that follows.
        feed(parser, new byte[]{-64, 4, 0, 0, 3}, PACKET_1_5);
        assertEquals(1, collector.m_packets.size());

        collector = new Collector();
        parser = new StreamParser_1_0(collector);
        feed(parser, new byte[]{-52, 2, 87}, PACKET_1_0);
        assertEquals(1, collector.m_packets.size());
        assertArrayEquals(PACKET_1_0, collector.m_packets.get(0));
    }

    @Test
    public void parser10ReadsSplitPacketsAfterNoise()
    {
        Collector collector = new Collector();
        StreamParser parser = new StreamParser_1_0(collector);
        // The second noise byte equals PACKET_1_5's first byte. The 1.0 parser must not start a
        // packet on it and still yields only PACKET_1_0.
        feed(parser, new byte[]{7, -64}, Arrays.copyOf(PACKET_1_0, 2), Arrays.copyOfRange(PACKET_1_0, 2, 5));
        assertEquals(1, collector.m_packets.size());
        assertArrayEquals(PACKET_1_0, collector.m_packets.get(0));
    }

    @Test
    public void queueClosesAndResets()
    {
        MessageQueue queue = new MessageQueue(false);
        queue.queueMessage(PACKET_1_0, MessageQueue.MESSAGETYPE_INBOUND);
        // After close, a packet queued earlier is no longer visible: hasMessages is false and peek
        // and dequeue return null. waitForMessage returns instead of blocking, or the test would
        // hang, and queueing after close does not throw.
        queue.close();
        assertFalse(queue.hasMessages(MessageQueue.MESSAGETYPE_INBOUND));
        assertNull(queue.peekMessage(MessageQueue.MESSAGETYPE_INBOUND));
        assertNull(queue.dequeueMessage(MessageQueue.MESSAGETYPE_INBOUND));
        queue.waitForMessage(MessageQueue.MESSAGETYPE_OUTBOUND);
        queue.queueMessage(PACKET_1_5, MessageQueue.MESSAGETYPE_OUTBOUND);

        // reset empties both message types and makes the queue usable again, as the dequeue of a
        // newly queued packet shows.
        queue.reset();
        assertFalse(queue.hasMessages(MessageQueue.MESSAGETYPE_INBOUND));
        assertFalse(queue.hasMessages(MessageQueue.MESSAGETYPE_OUTBOUND));
        queue.queueMessage(PACKET_1_5, MessageQueue.MESSAGETYPE_OUTBOUND);
        assertArrayEquals(PACKET_1_5, queue.dequeueMessage(MessageQueue.MESSAGETYPE_OUTBOUND));
    }

    @Test
    public void sosPausesTrackingAndEmptyBatteryWinsOverLow()
    {
        InReachDeviceState state = new InReachDeviceState();
        state.setTracking(true);
        // At this level SOS switches tracking off, and ending SOS does not switch it back on.
        state.setSOSModeEnabled(true);
        assertFalse(state.getTrackingStatus().isEnabled());
        state.setSOSModeEnabled(false);
        assertFalse(state.getTrackingStatus().isEnabled());

        // The first flag marks low and the second marks empty; with both set, empty is reported
        // and low is not.
        state.setInReachBatteryStatus(true, true);
        assertTrue(state.getBatteryStatus().isBatteryEmpty());
        assertFalse(state.getBatteryStatus().isBatteryLow());
        state.setInReachBatteryStatus(false, false);
        assertEquals(BatteryStatus.INREACH_BATTERY_OK, state.getBatteryStatus().getBatteryState());
    }

    @Test
    public void failedCountsResetOnSuccessAndOnTracking()
    {
        InReachDeviceState state = new InReachDeviceState();
        StateMachineObserver observer = new StateMachineObserver(new RecordingObserver(), state);
        // A failed tracking point and a failed emergency point each set their own failing flag.
        observer.onMessageSendFailed(MessageTypes.INREACH_TRACKING_POINT, 1);
        observer.onMessageSendFailed(MessageTypes.INREACH_EMERGENCY_POINT, 2);
        assertTrue(state.isTrackingFailing());
        assertTrue(state.isSOSFailing());
        // An emergency success clears only the SOS flag. The tracking flag is cleared here by a
        // tracking mode update, not by a success.
        observer.onMessageSendSucceeded(MessageTypes.INREACH_EMERGENCY_POINT, 3);
        assertFalse(state.isSOSFailing());
        observer.onTrackingModeUpdate(true);
        assertFalse(state.isTrackingFailing());
    }

    @Test
    public void sendingFollowsTheQueuedMessages()
    {
        InReachDeviceState state = new InReachDeviceState();
        StateMachineObserver observer = new StateMachineObserver(new RecordingObserver(), state);
        // A queued tracking point does not count as a message being sent; only INREACH_MESSAGE
        // entries do.
        observer.onMessageQueued(new OutboundMessage(), MessageTypes.INREACH_TRACKING_POINT, 1);
        assertFalse(state.isSendingMessage());
        observer.onMessageQueued(new OutboundMessage(), MessageTypes.INREACH_MESSAGE, 7);
        observer.onMessageQueued(new OutboundMessage(), MessageTypes.INREACH_MESSAGE, 9);
        // With 7 sent, 9 is still pending, so sending stays true until 9 is flushed.
        observer.onMessageSendSucceeded(MessageTypes.INREACH_MESSAGE, 7);
        assertTrue(state.isSendingMessage());
        observer.onMessageFlushed(9);
        assertFalse(state.isSendingMessage());

        observer.onMessageQueued(new OutboundMessage(), MessageTypes.INREACH_MESSAGE, 11);
        // Flushing by type also clears the pending message, not only flushing by id.
        observer.onMessagesFlushed(MessageTypes.INREACH_MESSAGE);
        assertFalse(state.isSendingMessage());
    }
}
