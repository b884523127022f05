package com.zendevan.inreachcore;

/**
 * Provides an interface to adjust and inquire battery status for the inReach Device.
 */

public class BatteryStatus
{
    /**
     * Package-private setters. synchronized(this) takes the same monitor as the synchronized
     * getters, so a value set here is visible to them.
     */
    void setBatteryStrength(int batteryStrength) {
        synchronized(this) {
            m_batteryStrength = batteryStrength;
        }
    }

    void setBatteryState(int batteryState) {
        synchronized(this) {
            m_batteryState = batteryState;
        }
    }

    public synchronized int getBatteryStrength() {
        return m_batteryStrength;
    }

    public synchronized int getBatteryState() {
        return m_batteryState;
    }

    /**
     * The states are exclusive, so an empty battery reports false here.
     */
    public synchronized boolean isBatteryLow() {
        return m_batteryState == INREACH_BATTERY_LOW;
    }

    public synchronized boolean isBatteryEmpty() {
        return m_batteryState == INREACH_BATTERY_EMPTY;
    }

    //The battery state as reported by the inReach device.
    public static final int INREACH_BATTERY_OK = 0;
    public static final int INREACH_BATTERY_LOW = 1;
    public static final int INREACH_BATTERY_EMPTY = 2;

    /**
     * A full, OK battery is reported until the device sends values.
     */
    private int m_batteryStrength = 100;
    private int m_batteryState = INREACH_BATTERY_OK;
}
