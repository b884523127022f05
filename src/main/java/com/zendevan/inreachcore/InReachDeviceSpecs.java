package com.zendevan.inreachcore;

/**
 * Represents the specifications of a connected InReach device.
 */
public class InReachDeviceSpecs
{
    /**
     * Package-private, so only SDK code builds specs. Every field is assigned here, so the field
     * defaults below are always overwritten.
     */
    InReachDeviceSpecs(int majorFirmVersion, int minorFirmVersion, int subminorFirmVersion, long imei) {

        m_majorFirmVers = majorFirmVersion;
        m_minorFirmVers = minorFirmVersion;
        m_subminorFirmVers = subminorFirmVersion;
        m_imei = imei;
    }

    /**
     * Returns the firmware version in the format "Version.Revision.Subrevision"
     * @return The firmware version of the InReach device as a string.
     */
    public String getFormattedFirmwareVersion() {
        // Plain concatenation with no padding, e.g. 2, 10 and 5 give "2.10.5".
        return m_majorFirmVers + "." + m_minorFirmVers + "." + m_subminorFirmVers;
    }

    /**
     * Returns the International Mobile Equipment Identity (IMEI) which is used
     * to identify the device.
     * @return Returns the IMEI for device.
     */
    public long getIMEI() {
        return m_imei;
    }

    /**
     * Returns the major revision of the current InReach firmware.
     */
    public int getMajorFirmwareVersion() {
        return m_majorFirmVers;
    }

    /**
     * Returns the minor revision of the current InReach firmware.
     */
    public int getMinorFirmwareVersion() {
        return m_minorFirmVers;
    }

    /**
     * Returns the subminor revision of the current InReach firmware.
     */
    public int getSubminorFirmwareVersion() {
        return m_subminorFirmVers;
    }

    private int m_majorFirmVers = 0;
    private int m_minorFirmVers = 0;
    private int m_subminorFirmVers = 0;
    private long m_imei = -1;
}
