/*
 * Numeric codes for log entry types, kept as public static int fields rather than constants, so
 * any code can reassign them.
 */
package com.calrenor.mobile.tracker;

public class LogTypes {
    public static int turnOffgassStation = 1;
    public static int turnOngassStation = 2;
    public static int resetGPS = 3;
    public static int changeGPSpass = 4;
    public static int reCharge = 5;
    public static int getGPSstatus = 6;
    public static int getGPSip = 7;
    public static int getGPSport = 8;
    public static int activeAreabyMeter = 9;
    public static int activeArea = 10;
    public static int deactiveAreawithMotorcontrol = 11;

    public static int SendOwner = 12;
    public static int Config = 13;

    /**
     * Has the same value, 11, as deactiveAreawithMotorcontrol, so a stored 11 matches both names.
     */
    public static int deactiveArea = 11;
}
