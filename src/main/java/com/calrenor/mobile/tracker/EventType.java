/*
 * Integer codes for device command events, numbered 1 to 10 with no gaps; the fields are public
 * and static, not final.
 */
package com.calrenor.mobile.tracker;

public class EventType {
    public static int Config = 1;
    public static int On = 2;
    public static int Off = 3;
    public static int Reset = 4;
    public static int Password = 5;
    public static int Recharge = 6;
    public static int ActiveReagon = 7;
    public static int DeactiveReagon = 8;
    public static int SetReagon = 9;
    public static int SendOwner = 10;
}
