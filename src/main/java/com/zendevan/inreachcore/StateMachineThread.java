package com.zendevan.inreachcore;

import android.util.Log;

import java.util.LinkedList;

/**
 * Creates the StateMachine once an inbound packet gives the hardware type. It then drives its
 * timer and applies posted control codes, all on this thread.
 */
class StateMachineThread extends Thread
{
  public StateMachineThread(StateMachineObserver observer, MessageQueue msgQueue, GPSDelegate gpsDelegate, boolean isLoggingEnabled, boolean isTrackingRestInterval)
  {
    m_msgQueue  = msgQueue;
    m_loggingEnabled = isLoggingEnabled;
    m_trackingRestingIntervalEnabled = isTrackingRestInterval;
    m_gpsDelegate = gpsDelegate;
    m_observer = observer;
  }

  @Override
  public void run()
  {
    //allows the thread's identity to be seen
    setName("StateMachineThread");
    // Without a queue the thread ends at once and no native layer is started.
    if(m_msgQueue == null)
    {
      Log.e(DEBUG_TAG, "Bad message queue");
      return;
    }
    StateMachine sm = null;
    // stopStateMachine sets this flag. It is checked once per pass, so stopping can wait for a 750
    // ms sleep plus one pass.
    while( !m_bFinished )
    {
      // handle the timer first
      // this really needs to be better
      if( null != sm)
          sm.doTimer();

      // make sure we initialize the state machine first
      // we have to do this now since the result of the packet
      // being checked could result in a packet being in the
      // queue (the inbound packet declares the hardware)
      if( m_msgQueue.hasMessages( MessageQueue.MESSAGETYPE_INBOUND ) == false )
      {
        // sleep for awhile
        try
        {
          // Sleeps only when no inbound packet is waiting. While one is waiting the loop runs
          // without a pause.
          Thread.sleep(THREAD_SLEEP_TIME_IN_MILLIS);
        }
        catch (InterruptedException e)
        {
          //not a problem
        }
      }
      else if( null == sm )
      {
        // PACKETTYPE_INREACH_1_0 selects StateMachine_1_0 and PACKETTYPE_INREACH_1_5 selects
        // StateMachine_1_5. Any other type leaves sm null, so this branch runs again on the next pass.
        byte[] packetData = m_msgQueue.peekMessage( MessageQueue.MESSAGETYPE_INBOUND );
        int packetType;
        //verify we got some good data
        if( null != packetData )
        {
          packetType = PacketUtils.getPacketType(packetData);
          //create desired state machine
          if( packetType == PacketUtils.PACKETTYPE_INREACH_1_0 )
                sm = new StateMachine_1_0();
          else if( packetType == PacketUtils.PACKETTYPE_INREACH_1_5 )
                sm = new StateMachine_1_5();

          //initiate the state machine if it was created successfully
          if( null != sm)
          {
              //start up the native layer
              sm.initNativeLayer(m_observer, m_gpsDelegate, m_msgQueue, m_trackingRestingIntervalEnabled, m_loggingEnabled );
          }
        }
      }

      //process any control codes
      processControlCodes(sm);

      //send device features upon connection
      if(m_isConnectedToDevice && !m_deviceFeaturesInitialized && sm != null)
      {
        // Sent once per connection, because the flag is cleared when a disconnect is posted. The
        // flag is set even when there is no observer.
        if(m_observer != null)
        {
          m_observer.onDeviceFeatures(sm.hasGPS());
        }
        m_deviceFeaturesInitialized = true;
      }
    }
    //stop the native layer
    Log.i(DEBUG_TAG,"State machine thread has finished.");
    // The native layer is stopped only if a state machine was created, and on this thread, as init
    // was.
    if( null != sm)
        sm.uninitNativeLayer();
  }

  private void sendMessage(ControlCode controlCode, StateMachine sm)
  {
    try
    {
      //resume sending before queueing the message
      sm.resumeSending();

      //check to see if the message queue is suspended
      if (sm.isMessagingSuspended())
      {
        sm.resumeSending();
      }

      //send-off the message if able
      OutboundMessage msgContainer = (OutboundMessage) controlCode.m_args[0];

      //the message failed to be added to the queue for some reason or another, alert the client that it failed to send.
      if(!sm.sendMessage(msgContainer))
      {
        if(m_observer != null)
        {
          // A false return is reported with the message's own code and identifier.
          m_observer.onMessageSendFailed(msgContainer.getMessageCode(), msgContainer.getIdentifier());
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any exception in this block becomes this exception, not only a bad cast.
      // processControlCodes does not catch it.
      throw new IllegalArgumentException("Expected arg[0] to be OutboundMessage");
    }
  }

  public void stopStateMachine()
  {
    m_bFinished = true;
  }

  /**
   * Safe to call from any thread. Codes run in order on a later pass and stay queued while no
   * state machine exists.
   */
  public void postControlMessage(int controlCode, Object... args)
  {
    synchronized (m_controlCodes)
    {
      m_controlCodes.add(new ControlCode(controlCode, args));
    }
  }

  /**
   * m_args is the varargs array. Each case reads its own m_args[0], so a missing argument throws
   * inside that case.
   */
  public static class ControlCode
  {
    public ControlCode(int controlCode, Object... arg)
    {
      m_controlCode = controlCode;
      m_args = arg;
    }

    public int m_controlCode = -1;
    public Object[] m_args = null;
  }

  private void processControlCodes(StateMachine sm)
  {
    if( null == sm )
        return;
    // The lock is held for the whole drain, so callers of postControlMessage wait while native
    // calls run.
    synchronized (m_controlCodes)
    {
      while (!m_controlCodes.isEmpty())
      {
        ControlCode controlCode = m_controlCodes.removeFirst();
        switch (controlCode.m_controlCode)
        {
          case CONTROL_STARTTRACKING:
            synchronized (m_mutexConfiguration)
            {
              if(sm.isMessagingSuspended())
              {
                sm.resumeSending();
              }

              // m_args[0] is the interval in seconds, kept for a configuration update. Messaging is
              // resumed first if it was suspended.
              m_trackingInterval = (Integer) controlCode.m_args[0];
              sm.startTracking(m_trackingInterval);
            }
            break;

          case CONTROL_STOPTRACKING:
            sm.stopTracking();
            break;

          case CONTROL_UPDATECONFIG:
            if( sm.isTracking() )
            {
              // Re-posting while holding the lock works because Java monitors are reentrant. The
              // new code, with the interval tracking runs at, is appended and handled in this same
              // loop.
              postControlMessage(CONTROL_STARTTRACKING, m_trackingInterval);
            }
            break;

          case CONTROL_SEND_MESSAGE:
            sendMessage(controlCode, sm);
            break;

          case CONTROL_RESUME_SENDING:
            sm.resumeSending();
            break;

          case CONTROL_FLUSH_MESSAGES:
            try
            {
              // A bad argument or a failed flush is printed and skipped. The observer is told only
              // after flushMessages returns.
              int messageCategory = (Integer) controlCode.m_args[0];
              sm.flushMessages(messageCategory);
              if(m_observer != null)
              {
                m_observer.onMessagesFlushed(messageCategory);
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            break;

          case CONTROL_START_ACQUIRING_SIGNAL_STRENGTH:
            sm.startAcquiringSignalStrength();
            if(m_observer != null)
            {
              m_observer.onAcquiringSignalStrength(true);
            }
            break;

          case CONTROL_STOP_ACQUIRING_SIGNAL_STRENGTH:
            // The order is mirrored: starting calls native first and then notifies, while stopping
            // notifies first and then calls native.
            if(m_observer != null)
            {
              m_observer.onAcquiringSignalStrength(false);
            }
            sm.stopAcquiringSignalStrength();
            break;

          case CONTROL_REQUEST_DEVICE_SPECS:
            sm.requestDeviceSpecs();
            break;

          case CONTROL_SET_IS_DEVICE_CONNECTED:
            try
            {
              // A missing or non-Boolean argument falls into the catch and leaves the connection
              // flag unchanged.
              m_isConnectedToDevice = (boolean) controlCode.m_args[0];
              //reset observed features when the device connection has been lost
              if(!m_isConnectedToDevice && m_deviceFeaturesInitialized)
              {
                // Clearing this lets run() send device features again on the next connect.
                m_deviceFeaturesInitialized = false;
              }
              sm.setIsConnectedToBluetoothDevice(m_isConnectedToDevice);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            break;

          case CONTROL_DECLARE_SOS:
            sm.declareSOS();
            break;

          case CONTROL_CANCEL_SOS:
            sm.cancelSOS();
            break;

          case CONTROL_FLUSH_MESSAGE:
            try
            {
              long messageHandle = (long) controlCode.m_args[0];
              sm.flushMessage(messageHandle);
              if(m_observer != null)
              {
                m_observer.onMessageFlushed(messageHandle);
              }
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            break;

          case CONTROL_SET_UNREAD_CASUAL_MESSAGES:
            try
            {
              int numUnread = (int) controlCode.m_args[0];
              sm.setUnreadCasualMessageCount(numUnread);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            break;

          case CONTROL_SET_UNREAD_EMERGENCY_MESSAGES:
            try
            {
              int numUnread = (int) controlCode.m_args[0];
              sm.setUnreadEmergencyMessageCount(numUnread);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            break;

          case CONTROL_SET_GPS_UPDATE_INTERVAL:
            try
            {
              int updateInterval = (int) controlCode.m_args[0];
              sm.setGPSUpdateInterval(updateInterval);
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
        }
      }
    }
  }

  private MessageQueue m_msgQueue = null;
  private volatile boolean m_bFinished = false;
  /**
   * The idle wait between checks for an inbound packet.
   */
  private final static int THREAD_SLEEP_TIME_IN_MILLIS = 750;
  private static final String DEBUG_TAG = "IridiumStateMachineThread";

  public static final int CONTROL_STARTTRACKING = 1;
  public static final int CONTROL_STOPTRACKING = 2;
  public static final int CONTROL_UPDATECONFIG = 3;
  public static final int CONTROL_SEND_MESSAGE = 4;
  public static final int CONTROL_RESUME_SENDING = 5;
  public static final int CONTROL_FLUSH_MESSAGES = 6;
  public static final int CONTROL_DECLARE_SOS = 7;
  public static final int CONTROL_CANCEL_SOS = 8;
  public static final int CONTROL_IS_MESSAGING_SUSPENDED = 9;
  public static final int CONTROL_FLUSH_MESSAGE = 10;
  public static final int CONTROL_START_ACQUIRING_SIGNAL_STRENGTH = 11;
  public static final int CONTROL_STOP_ACQUIRING_SIGNAL_STRENGTH = 12;
  public static final int CONTROL_REQUEST_DEVICE_SPECS = 13;
  public static final int CONTROL_SET_IS_DEVICE_CONNECTED = 14;
  public static final int CONTROL_SET_UNREAD_CASUAL_MESSAGES = 15;
  public static final int CONTROL_SET_UNREAD_EMERGENCY_MESSAGES = 16;
  public static final int CONTROL_SET_GPS_UPDATE_INTERVAL = 17;

  private LinkedList<ControlCode> m_controlCodes = new LinkedList<ControlCode>();
  private Object m_mutexConfiguration = new Object(); 
  private int m_trackingInterval = 0;

  private GPSDelegate m_gpsDelegate = null;
  private StateMachineObserver m_observer = null;
  private boolean m_deviceFeaturesInitialized = false;
  private boolean m_loggingEnabled = false;
  private boolean m_trackingRestingIntervalEnabled = false;
  private boolean m_isConnectedToDevice = false;
}
