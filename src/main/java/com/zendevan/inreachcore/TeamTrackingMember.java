/*
 * Holds one team member's reported position, motion, time offset, pairing and SOS flags in public
 * mutable fields, with toString giving a one-line summary.
 */
package com.zendevan.inreachcore;

import java.io.Serializable;

public class TeamTrackingMember implements Serializable {

    @Override
    public String toString() {
        return "Address Index: " + m_addressIndex + ", Latitude: " + m_latitude +
                ", Longitude: " + m_longitude + ", Speed: " + m_speed +
                ", Course: " + m_course + ", Altitude: " + m_altitude +
                ", Time Offset: " + m_timeOffset + ", Is Paired: " + m_isPaired +
                ", SOS Enabled: " + m_isSOSEnabled;
    }

    public long m_addressIndex = -1;
    public double m_latitude = 0.0;
    public double m_longitude = 0.0;
    public float m_speed = 0.0f;
    public float m_course = 0.0f;
    public float m_altitude = 0.0f;
    public int m_timeOffset = 0;
    public boolean m_isPaired = false;
    public boolean m_isSOSEnabled = false;

    /**
     * Stays null until assigned, and toString leaves it out.
     */
    public int[] m_symbolColors = null;

    /**
     * A fixed serial version keeps serialized instances matching this class across recompiles.
     */
    private static final long serialVersionUID = 1L;
}
