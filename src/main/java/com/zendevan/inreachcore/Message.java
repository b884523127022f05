package com.zendevan.inreachcore;

import java.io.Serializable;
import java.util.Date;

/***
 * Class representing a message containing:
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
abstract class Message implements Serializable
{
    /**
     * Changing this value stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 1L;

    // Header Version that each message must report.
    public static final int HV_ShortAlpha = 0;
    /**
     * Min and max are equal, so HV_ShortAlpha is the only header version in range.
     */
    public static final int HV_Min = HV_ShortAlpha;
    public static final int HV_Max = HV_ShortAlpha;

    // Undefined header version
    public static final int HV_Undefined = -1;

    // Address Codes.
    public static final int AC_ServerOnly = 0;
    public static final int AC_Emergency = 1;
    public static final int AC_FreeForm = 2;
    public static final int AC_SyncAddress = 3;
    /**
     * AC_NewAddress equals AC_MinTempAddress, the first temporary code.
     */
    public static final int AC_NewAddress = 204;

    // Range of valid addresses codes which will be tracked individually.
    // These values are inclusive.
    public static final int AC_MinSyncAddress = 3;
    /**
     * The sync range 3..203 is inclusive, giving 201 individually tracked codes.
     */
    public static final int AC_MaxSyncAddress = 203;

    // Range of temporary codes used during message from device.
    public static final int AC_MinTempAddress = 204;
    public static final int AC_MaxTempAddress = 255;

    // Range of valid dynamic codes. (Caution: This includes temporary/special ones.)
    public static final int AC_MinDynamicAddress = AC_MinSyncAddress;
    /**
     * The dynamic range 3..255 spans both sync and temporary codes, so checking against it alone
     * can't tell them apart.
     */
    public static final int AC_MaxDynamicAddress = AC_MaxTempAddress;

    // Default no address value.
    public static final int AC_Undefined = -1;

    public int getAddressCode() {
        return m_addressCode;
    }

    public int getHeaderVersion() {
        return m_headerVersion;
    }

    public double getLatitude()
    {
        return m_latitude;
    }

    public double getLongitude()
    {
        return m_longitude;
    }

    public int getMessageCode() {
        return m_messageCode;
    }

    /**
     * Returns seconds since the epoch, UTC, as an int, not a Date.
     */
    public int getDate() {
        return m_dateUtcSec;
    }

    public float getAltitude() {
        return m_altitude;
    }

    public float getCourse() {
        return m_course;
    }

    public float getSpeed() {
        return m_speed;
    }

    public String getText() {
        return m_text;
    }

    public int getTrackInterval() {
        return m_trackInterval;
    }

    public void setAddressCode(int addressCode) {
        m_addressCode = addressCode;
    }

    public void setHeaderVersion(int headerVersion) {
        m_headerVersion = headerVersion;
    }

    public void setLatitude(double latitude)
    {
        m_latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        m_longitude = longitude;
    }

    public void setMessageCode(int messageCode) {
        m_messageCode = messageCode;
    }

    public void setDateTimeSecsUtc(int dateTimeSecsUtc) {
        m_dateUtcSec = dateTimeSecsUtc;
    }

    public void setDate(Date date)
    {
        //Convert the date to a number of milliseconds, then convert the milliseconds
        //to seconds.
        long dateInMillisecs = date.getTime();

        // Integer division truncates, e.g. 1,500,999 ms gives 1500 s, and the result is narrowed
        // to int. date must not be null.
        m_dateUtcSec = (int)(dateInMillisecs / 1000);
    }

    public void setAltitude(float altitude) {
        m_altitude = altitude;
    }

    public void setCourse(float course) {
        m_course = course;
    }

    public void setSpeed(float speed) {
        m_speed = speed;
    }

    public void setText(String text) {
        m_text = text;
    }

    public void setTrackInterval(int trackInterval) {
        m_trackInterval = trackInterval;
    }

    /**
     * -1 matches HV_Undefined, AC_Undefined and MC_Undefined, so codes never set read as
     * undefined.
     */
    protected int m_headerVersion = HV_Undefined;

    protected int m_addressCode = AC_Undefined;

    protected int m_messageCode = -1;

    // Free-format text message contents.
    protected String m_text = null;

    /**
     * -1 when no track interval was set.
     */
    protected int m_trackInterval = -1;

    protected double m_latitude = 0;     // Decimal degrees
    protected double m_longitude = 0;    // Decimal degrees
    protected int m_dateUtcSec = 0;      // Seconds since the epoch, UTC
    protected float m_altitude = 0;
    protected float m_course = 0;
    protected float m_speed = 0;
}
