package com.zendevan.inreachcore;

/**
 * Users of the inReach SDK must provide an object that implements the GPS Delegate
 * interface to help the SDK obtain current GPS info.
 */
public interface GPSDelegate {

    /**
     * getGPSState() is expected to return one of these. Interface fields are implicitly public
     * static final.
     */
    int GPS_STATE_OFF = 0;
    int GPS_STATE_ON = 1;

    /**
     * getGPSFix() is expected to return one of these. The values rise with fix quality: none, then
     * 2D, then 3D.
     */
    int GPS_FIX_NONE = 0;
    int GPS_FIX_2D = 1;
    int GPS_FIX_3D = 2;

    /**
     * Return the current latitude in decimal degrees
     *
     * @return Latitude in decimal degrees
     */
    public double getLatitude();

    /**
     * Return the current longitude in decimal degrees
     *
     * @return Longitude in decimal degrees
     */
    public double getLongitude();

    /**
     * Return the elevation above sea level in meters
     *
     * @return elevation above sea level in meters
     */
    public double getElevation();

    /**
     * Returns the current ground speed in meters/second.
     *
     * @return  Ground speed in meters/second.
     */
    public float getSpeed();

    /**
     * Returns the current bearing in degress 0-360 relative to True North.
     *
     * @return  Bearing in degrees 0-360
     */
    public float getBearing();

    /**
     * Returns the current time from the GPS receiver in seconds since Jan 1,1970
     *
     * @return  Time from GPS receiver in seconds since Jan 1,1970
     */
    public long getTime();

    /**
     * Returns the current state of the GPS receiver
     *
     * @return  GPS receiver state
     */
    public int getGPSState();

    /**
     * Returns the current status of the GPS signal
     *
     * @return  GPS signal status
     */
    public int getGPSFix();
}
