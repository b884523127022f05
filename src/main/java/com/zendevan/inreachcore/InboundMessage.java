/*
 * Extends Message with data that only incoming device messages carry: the incoming message codes,
 * optional address and contact strings, and a point-data flag that starts false.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;

/***
 * Class representing a message received from the inReach device.
 * <p><ul>
 *     <li>HeaderVersion</li>
 *     <li>AddressCode</li>
 *     <li>MessageCode</li>
 *     <li>Latitude</li>
 *     <li>Longitude</li>
 *     <li>Date</li>
 *     <li>Altitude</li>
 *     <li>Course</li>
 *     <li>Speed</li>
 *     <li>Text</li>
 *     <li>TrackInterval</li>
 * </p></ul>
 */
public class InboundMessage extends Message implements Serializable
{
    /**
     * Keeping this fixed lets data serialized earlier still deserialize after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 1L;

    // incoming specific message codes
    public static final int MC_EmergencyConfirmation = 0;
    /**
     * The codes run consecutively from 0 to 14, and MC_Undefined (-1) sits outside that range to
     * mark a code that was not recognized.
     */
    public static final int MC_EmergencyAck = 1;
    public static final int MC_EmergencyDeclare = 2;
    public static final int MC_EmergencyCancel = 3;
    public static final int MC_EmergencyCancelAck = 4;
    public static final int MC_TrackOn = 5;
    public static final int MC_TrackOff = 6;
    public static final int MC_TrackInterval = 7;
    public static final int MC_LocateRequest = 8;
    public static final int MC_LocateResponse = 9;
    public static final int MC_ReferencePoint = 10;
    public static final int MC_OnDemandCheckIn = 11;
    public static final int MC_CheckInReminder = 12;
    public static final int MC_TextMessage = 13;
    public static final int MC_TextMessageWithGps = 14;

    // Unknown message code.
    public static final int MC_Undefined = -1;

    public boolean hasPointData() {
        return m_hasPointData;
    }

    public void setAddress(String address) {
        m_address = address;
    }

    public String getAddress() {
        return m_address;
    }

    public void setContact(String contact) {
        m_contact = contact;
    }

    public String getContact() {
        return m_contact;
    }

    private boolean m_hasPointData = false;
    /**
     * Address and contact stay null until set, so callers must handle null from getAddress and
     * getContact.
     */
    private String m_address = null;
    private String m_contact = null;
}
