/*
 * Plain holder for one log record: six String fields, each with a getter and setter that store
 * values without checks, so a field that is never set stays null.
 */
package com.calrenor.mobile.tracker;

public class Log_class {
    String numder;
    String serial;
    String matn;
    String date;
    /**
     * Fields are package-private, so code in this package can also read and write them directly
     * without the accessors.
     */
    String SmsStatuse;
    String fulldes;

    public String getSmsStatuse() {
        return SmsStatuse;
    }

    public void setSmsStatuse(String smsStatuse) {
        SmsStatuse = smsStatuse;
    }

    public String getFulldes() {
        return fulldes;
    }

    public void setFulldes(String fulldes) {
        this.fulldes = fulldes;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getNumder() {
        return numder;
    }

    public void setNumder(String numder) {
        this.numder = numder;
    }

    public String getMatn() {
        return matn;
    }

    public void setMatn(String matn) {
        this.matn = matn;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

}
