/*
 * Holder for one tracker: serial, name, phone number, type id and type name, plus an int type
 * taken from the TYPE_ values, TYPE_NORMAL by default.
 */
package com.calrenor.mobile.tracker;

public class Device {
    // Intent-extra key of the device type, and "prefs" key of the comma-separated type list.
    public static String DEV_TYPE = "devType";

    /**
     * The four types are numbered 0 to 3; the fields are public and static, not final.
     */
    public static int TYPE_NORMAL = 0;
    public static int TYPE_ALARM = 1;
    public static int TYPE_COMPANY = 2;
    public static int TYPE_DOOR = 3;

    String devserial = "";
    String devname = "";
    String devnumber;
    String devTypeId;
    String devTypeName;
    int devType = TYPE_NORMAL;

    public String getDevserial() {
        return devserial;
    }

    public void setDev(String devserial) {
        // A null serial is stored as "", so getDevserial and getDevname never return null; the
        // number and type fields have no such guard and start as null.
        this.devserial = devserial == null ? "" : devserial;
    }

    public String getDevname() {
        return devname;
    }

    public void setDevname(String devname) {
        this.devname = devname == null ? "" : devname;
    }

    public String getDevnumber() {
        return devnumber;
    }

    public void setDevnumber(String devnumber) {
        this.devnumber = devnumber;
    }

    public String getDevTypeId() {
        return devTypeId;
    }

    public void setDevTypeId(String devTypeId) {
        this.devTypeId = devTypeId;
    }

    public String getDevTypeName() {
        return devTypeName;
    }

    public void setDevTypeName(String devTypeName) {
        this.devTypeName = devTypeName;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }
}
