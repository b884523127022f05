/*
 * Describes a message to be sent. It adds GPS fix, battery, identifier and recipient data to the
 * inherited Message fields, and defines the fix levels and message-code numbers. isValidMessage
 * checks the header version and the rules for track-interval messages. getNumPayloadBytes works
 * out how many bytes the recipients and text take when written as one string. Recipients are kept
 * in two lists, numeric address indices and literal address strings, which the size calculation
 * combines.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;
import java.util.ArrayList;

public class OutboundMessage extends Message implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * One of FIX_None through FIX_3DPlus, starting at no fix.
     */
    private int     m_gpsFix                = FIX_None;
    private boolean m_batteryLow            = false;
    private ArrayList<Integer> m_addressIndices = new ArrayList<Integer>();
    private ArrayList<String> m_addresses       = new ArrayList<String>();
    /**
     * Stays -1 until setIdentifier is called.
     */
    private long    m_identifier            = -1;

    public final static int FIX_None        = 0;
    public final static int FIX_2D          = 1;
    public final static int FIX_3D          = 2;
    public final static int FIX_3DPlus      = 3;

    public final static int MC_PostionReport    = 0;
    public final static int MC_Reserved         = 1;
    public final static int MC_LocateResponse   = 2;
    public final static int MC_FreeTextMessage  = 3;
    public final static int MC_DeclareEmergency = 4;
    public final static int MC_Unused0          = 5;
    public final static int MC_ConfirmEmergency = 6;
    public final static int MC_CancelEmergency  = 7;
    public final static int MC_ReferencePoint   = 8;
    public final static int MC_CheckIn          = 9;
    public final static int MC_TrackStart       = 10;
    public final static int MC_TrackInterval    = 11;
    public final static int MC_TrackStop        = 12;
    public final static int MC_UnknownIndex     = 13;
    public final static int MC_InReachMessage1  = 14;
    public final static int MC_InReachMessage2  = 15;
    public final static int MC_InReachMessage3  = 16;
    public final static int MC_MapShare         = 17;
    /**
     * MC_Min and MC_Max bound the named codes 0 to 17; synced indices form a separate range, 23 to
     * 63.
     */
    public final static int MC_Min              = MC_PostionReport;
    public final static int MC_Max              = MC_MapShare;
    public final static int MC_MinSyncedIndex   = 23;
    public final static int MC_MaxSyncedIndex   = 63;

    public static final int MC_Undefined        = -1;

    /**
     * The range check includes both ends.
     */
    public static boolean isTemporaryAddressCode(int addressCode)
    {
        if(addressCode >= AC_MinTempAddress && addressCode <= AC_MaxTempAddress)
        {
            return true;
        }

        return false;
    }

    public OutboundMessage()
    {
        // Starts at HV_ShortAlpha, so the default message passes the header-version check in isValidMessage.
        m_headerVersion = HV_ShortAlpha;
    }

    public static final int MAX_PAYLOAD_BYTES = 160;

    public boolean isValidMessage()
    {
        if(getHeaderVersion() == HV_Undefined)
        {
            // Don't have a valid header version.
            return false;
        }

        if(hasTrackInterval())
        {
            // Interval messages should have no text and must not use address code AC_FreeForm.
            return !(hasText() || getAddressCode() == AC_FreeForm);
        }

        return true;
    }

    public void setGpsFix(int gpsFix)
    {
        m_gpsFix = gpsFix;
    }

    public void addAddressIndex(int addressIndex)
    {
        m_addressIndices.add(addressIndex);
    }

    public void addAddress(String address)
    {
        m_addresses.add(address);
    }

    /**
     * Whitespace-only text still counts as text here, unlike the separator check in
     * getNumPayloadBytes.
     */
    public boolean hasText()
    {
        if(m_text == null || m_text.length() == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void setIdentifier(long id)
    {
        m_identifier = id;
    }

    public void setBatteryLow(boolean lowBattery)
    {
        m_batteryLow = lowBattery;
    }

    public int getGpsFix()
    {
        return m_gpsFix;
    }

    public boolean isBatteryLow()
    {
        return m_batteryLow;
    }

    /**
     * Any value other than -1 counts as an interval, including 0.
     */
    public boolean hasTrackInterval()
    {
        if(m_trackInterval  != -1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public long getIdentifier()
    {
        return m_identifier;
    }

    public void removeAllAddresses()
    {
        m_addresses.clear();
    }

    public void removeAllAddressIndices()
    {
        m_addressIndices.clear();
    }

    /**
     * Counts each address index as one byte with a space between neighbours, and each address at
     * its string length with a comma between neighbours. It adds one byte between the two groups,
     * and one between the recipients and the text when the text is not blank. Example: indices [3,
     * 7], addresses "ab" and "cde", text "hi" give 3 + 1 + 6 = 10 address bytes, plus 1 separator
     * and 2 text bytes, for 13.
     */
    public int getNumPayloadBytes()
    {
        int curSize = 0;

        if(m_addressIndices.size() == 1 && m_addresses.isEmpty())
        {
            // A single address index with no addresses adds no payload bytes.
        }
        else if(m_addressIndices.size() > 0 || m_addresses.size() > 0) // some address data
        {
            if(m_addressIndices.size() > 0)   // address indices + separators (spaces)
            {
                curSize += (2 * m_addressIndices.size()) - 1;
            }

            if(m_addressIndices.size() > 0&& m_addresses.size() > 0)       // address separator
            {
                curSize += 1;
            }

            if(m_addresses.size() > 0)          // addresses + separators (commas)
            {
                for(String a : m_addresses)
                {
                    curSize += a.length();
                }

                curSize += (m_addresses.size() - 1);
            }
        }

        // A single bare index gets no separator, just as the first branch adds no bytes for it.
        // Blank text also gets no separator, though its characters are still counted below.
        if(m_addressIndices.size() > 1 || m_addresses.size() > 0)
        {
            // One separator byte between the addresses and the text.

            if(m_text != null && !m_text.trim().equals("")) // there is some actual text
            {
                curSize += 1;
            }
        }

        if(m_text != null)
        {
            curSize += m_text.length();
        }

        return curSize;
    }
}
