/*
 * Walks through an app's use of InReachManager and prints every callback instead of asserting
 * anything. It connects to an InReachDeviceStub that is 1.5-capable, sends a message, receives one
 * from the stub, tracks briefly and reads the battery. Each step sleeps two seconds rather than
 * waiting for a callback, so the output shows which callbacks arrived in each window. The manager
 * is the shared singleton, and the run ends with stopManager.
 */
package com.zendevan.inreachcore.example;

import android.bluetooth.BluetoothSocket;
import android.location.Location;

import com.zendevan.inreachcore.BatteryStatus;
import com.zendevan.inreachcore.GPSDelegate;
import com.zendevan.inreachcore.InReachDeviceSpecs;
import com.zendevan.inreachcore.InReachDeviceStub;
import com.zendevan.inreachcore.InReachManager;
import com.zendevan.inreachcore.InReachManagerObserver;
import com.zendevan.inreachcore.InboundMessage;
import com.zendevan.inreachcore.InboundTeamTrackingMessage;
import com.zendevan.inreachcore.OutboundMessage;
import com.zendevan.inreachcore.TrackingStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * An app's part, and no more: it prints every callback while it connects to a device (the device
 * stand-in, at the far end of a Robolectric BluetoothSocket), sends and receives a message, tracks
 * for a few seconds and reads the battery. Run it with: mvn -q test -Dtest=InReachExample
 */
@RunWith(RobolectricTestRunner.class)
public class InReachExample
{
    /**
     * Prints each callback; the phone stands still at a fixed position with a 3D fix.
     */
    static class PrintingApp implements InReachManagerObserver, GPSDelegate
    {
        /**
         * Ids returned from onMessageCreated start at 1 and rise by one.
         */
        private long m_nextId = 1;

        private static void print(String text) { System.out.println("  <- " + text); }

        public void onTrackingModeUpdate(boolean isTracking) { print("tracking: " + isTracking); }
        public void onEmergencyModeUpdate(boolean isEmergency) { print("emergency: " + isEmergency); }
        public void onConnectionStatusUpdate(boolean isConnected) { print("connected: " + isConnected); }
        public long onMessageCreated(OutboundMessage message, int flushId) { print("message created, flush id " + flushId); return m_nextId++; }
        /**
         * The position printed here is the one the message carries. The sent message sets none, so
         * it shows this class's getLatitude and getLongitude.
         */
        public void onMessageQueued(OutboundMessage message, int type, long sendId) { print("queued: type " + type + ", send id " + sendId + " at " + message.getLatitude() + ", " + message.getLongitude()); }
        public void onMessageSendSucceeded(int type, long sendId) { print("sent: type " + type + ", send id " + sendId); }
        public void onMessageSendFailed(int type, long sendId) { print("send failed: type " + type + ", send id " + sendId); }
        public void onMessagingSuspended(boolean isSuspended) { print("messaging suspended: " + isSuspended); }
        public void onMessageReceived(InboundMessage message) { print("received from " + message.getAddress() + ": " + message.getText()); }
        public void onMessagesFlushed(int messageTypes) { print("flushed type " + messageTypes); }
        public void onMessageFlushed(long flushId) { print("flushed " + flushId); }
        public void onNewTrackingModeStatistics(TrackingStatus stats) { print("tracking: " + stats.getPointsSentCount() + " points every " + stats.getPointInterval() + " s"); }
        public void onNewEmergencyModeStatistics(TrackingStatus stats) { print("SOS: " + stats.getPointsSentCount() + " points"); }
        public void onEmergencySyncError() { print("SOS sync error"); }
        public void onAcquiringSignalStrength(boolean isAcquiring) { print("acquiring signal: " + isAcquiring); }
        public void onSignalStrengthUpdate(int signalStrength) { print("signal: " + signalStrength); }
        public void onBatteryStrengthUpdate(BatteryStatus status) { print("battery: " + status.getBatteryStrength() + "%"); }
        public void onLowBattery() { print("battery low"); }
        public void onEmptyBattery() { print("battery empty"); }
        public void onTrackingDelay() { print("tracking delayed"); }
        public void onReceiveDeviceSpecs(InReachDeviceSpecs specs) { print("firmware " + specs.getFormattedFirmwareVersion() + ", IMEI " + specs.getIMEI()); }
        public void onTeamTrackingMessageReceived(InboundTeamTrackingMessage message) { print("team of " + message.getTeamMemberCount()); }
        public void onDeviceFeatures(boolean hasGPS) { print("device has GPS: " + hasGPS); }
        public void onReceivedLocation(Location location) { print("device at " + location.getLatitude() + ", " + location.getLongitude()); }
        public void onNewDeviceTime(long deviceTime) { print("device time: " + deviceTime); }
        public void onMessageQueueSynchronized(List<Long> queueIds) { print("still queued: " + queueIds); }

        public double getLatitude() { return 46.8523; }
        public double getLongitude() { return -121.7603; }
        public double getElevation() { return 1600; }
        public float getSpeed() { return 1.2f; }
        public float getBearing() { return 45; }
        /**
         * Current epoch in seconds.
         */
        public long getTime() { return System.currentTimeMillis() / 1000; }
        public int getGPSState() { return GPS_STATE_ON; }
        public int getGPSFix() { return GPS_FIX_3D; }
    }

    /**
     * The pause is fixed; a callback that arrives later is printed during a following step.
     */
    private static void step(String text) throws InterruptedException
    {
        System.out.println("-> " + text);
        Thread.sleep(2000);
    }

    @Test
    public void run() throws Exception
    {
        PrintingApp app = new PrintingApp();
        InReachManager manager = InReachManager.getInstance();
        // Prints startManager's boolean result; the third and fourth arguments are false, so the
        // rest interval is not honoured.
        System.out.println("-> startManager: " + manager.startManager(app, app, false, false));

        // Robolectric's shadow device creates an RFCOMM socket. It is connected before the stub
        // and the manager attach to it.
        BluetoothSocket socket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket.connect();
        // true makes it a 1.5 device; the parts 3, 1, 4 are reported as firmware "3.1.4", and the
        // clock starts at the current epoch second.
        InReachDeviceStub device = new InReachDeviceStub(socket, true, 3, 1, 4, 300434060000123L,
                                                         System.currentTimeMillis() / 1000);
        manager.setBluetoothSocket(socket);
        step("setBluetoothSocket to a 1.5 device");
        // Specs are read only after the pause because a 1.5 device pushes them after connecting.
        System.out.println("   specs: firmware " + manager.getDeviceSpecs().getFormattedFirmwareVersion()
                           + ", IMEI " + manager.getDeviceSpecs().getIMEI());

        OutboundMessage message = new OutboundMessage();
        message.setMessageCode(OutboundMessage.MC_FreeTextMessage);
        message.addAddress("base@example.com");
        message.setText("Made camp at the lake");
        // The printed boolean is sendMessage's validity result; the send outcome arrives later as
        // a "sent" or "send failed" callback.
        System.out.println("-> sendMessage: " + manager.sendMessage(message));
        step("waiting for the device's answer");

        InboundMessage reply = new InboundMessage();
        reply.setMessageCode(InboundMessage.MC_TextMessage);
        reply.setAddress("base@example.com");
        reply.setText("Good, see you tomorrow");
        // The stub pushes this inbound message to the manager, which passes it to
        // onMessageReceived.
        device.sendMessage(reply);
        step("the device receives a message");

        // A one-second interval for about two seconds, then tracking stops.
        manager.startTracking(1);
        step("startTracking(1)");
        manager.stopTracking();
        step("stopTracking");

        // Neither the low flag nor the empty flag is set, so no low or empty battery callback is
        // expected.
        device.setBattery(80, false, false);
        step("the device reports its battery");
        // Read after the pause, once the battery report has reached the manager.
        System.out.println("   battery: " + manager.getBatteryStatus().getBatteryStrength() + "%");

        // Stops the singleton and its worker thread, so a later run can start it again.
        manager.stopManager();
        System.out.println("-> stopManager");
    }
}
