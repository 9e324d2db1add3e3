/*
 * SQLite helper for tracker.db, version 1. pass_table is keyed by serial and holds each device's
 * password and phone number, plus the number's last 10 digits, so an incoming number in any format
 * finds its device. send_log records sent commands with a send status, a delivery status and an
 * uploaded flag; the log screen and Send_log read it. sms_in and log_table keep received messages
 * and caught errors. Each read builds its list from a cursor and closes the cursor afterwards.
 * Display rows pass through log_row, which gives each one a Jalali date text.
 */
package com.calrenor.mobile.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

// The app's database: device passwords and numbers, the sent-command log, received SMS and the
// error log.
public class DBadapter extends SQLiteOpenHelper {
    static final String DB_NAME = "tracker.db";
    /**
     * ClearDb empties each table named here, so any new table must be added to be cleared.
     */
    static final String[] TABLES = {"pass_table", "send_log", "sms_in", "log_table"};

    public DBadapter(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // serial is the primary key, so add_pass overwrites a device's row instead of adding a
        // second one.
        db.execSQL("create table pass_table (serial text primary key, pass text, number text, number10 text)");
        db.execSQL("create table send_log (_id integer primary key autoincrement, label text, log_type integer,"
                + " event_type integer, number text, user_id text, time1 integer, time2 integer, serial text,"
                + " status text, deliver text, tag text, sent_server integer default 0)");
        db.execSQL("create table sms_in (_id integer primary key autoincrement, body text, serial text,"
                + " number text, time integer)");
        db.execSQL("create table log_table (_id integer primary key autoincrement, error text, place text, time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The last 10 digits of a phone number: "+989121234567", "09121234567" -> "9121234567".
    static String last10(String phone) {
        // A null number becomes "", and a number of 10 digits or fewer is kept whole, e.g. "12345"
        // stays "12345".
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    // First column of the first row, or null when there is none.
    String query_value(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // The value can still be null when the stored column is null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // finally closes the cursor even when reading the row throws.
            c.close();
        }
    }

    public void add_pass(String serial, String password, String phone) {
        ContentValues values = new ContentValues();
        values.put("serial", serial);
        values.put("pass", password);
        values.put("number", phone);
        // number10 is worked out at write time, so get_serial can match by plain equality.
        values.put("number10", last10(phone));
        // replace drops any row with the same serial and inserts this one, so all four columns are
        // rewritten.
        getWritableDatabase().replace("pass_table", null, values);
    }

    public String get_pass(String serial) {
        String pass = query_value("select pass from pass_table where serial = ?", serial);
        // Returns "" both for an unknown serial and for a password cleared by delet_pass.
        return pass == null ? "" : pass;
    }

    public String get_number(String serial) {
        return query_value("select number from pass_table where serial = ?", serial);
    }

    // Forgets the password only: smsrecive still knows the tracker by its number.
    public void delet_pass(String serial) {
        ContentValues values = new ContentValues();
        // A null pass is later read back by get_pass as "".
        values.putNull("pass");
        getWritableDatabase().update("pass_table", values, "serial = ?", new String[]{serial});
    }

    public ArrayList<String> get_numbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor c = getReadableDatabase().rawQuery("select number10 from pass_table", null);
        // Collects the 10-digit forms, not the numbers as entered.
        while (c.moveToNext())
            numbers.add(c.getString(0));
        c.close();
        return numbers;
    }

    public String get_serial(String phone) {
        // The lookup number is shortened the same way as at insert; if several devices share those
        // digits, whichever row SQLite returns first wins.
        return query_value("select serial from pass_table where number10 = ?", last10(phone));
    }

    public void add_log(String label, int logType, int eventType, String phone, String userId, long time1,
                        long time2, String serial, String status, String tag) {
        ContentValues values = new ContentValues();
        values.put("label", label);
        values.put("log_type", logType);
        values.put("event_type", eventType);
        values.put("number", phone);
        values.put("user_id", userId);
        values.put("time1", time1);
        values.put("time2", time2);
        values.put("serial", serial);
        values.put("status", status);
        values.put("tag", tag);
        // deliver stays null until update_deliver sets it, and sent_server takes its default.
        getWritableDatabase().insert("send_log", null, values);
    }

    public void update_deliver(String tag, String status) {
        ContentValues values = new ContentValues();
        values.put("deliver", status);
        // Updates every row that carries this tag.
        getWritableDatabase().update("send_log", values, "tag = ?", new String[]{tag});
    }

    // Sent commands, newest first. The status is the delivery status once known, else the send status.
    public ArrayList<Log_class> get_log_user() {
        ArrayList<Log_class> logs = new ArrayList<Log_class>();
        // ifnull shows the delivery status once it is set, otherwise the send status.
        Cursor c = getReadableDatabase().rawQuery("select number, serial, label, time1, ifnull(deliver, status)"
                + " from send_log order by _id desc", null);
        while (c.moveToNext())
            logs.add(log_row(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getString(4)));
        c.close();
        return logs;
    }

    public void set_sms_in(String body, String serial, String from, long time) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("serial", serial);
        values.put("number", from);
        values.put("time", time);
        getWritableDatabase().insert("sms_in", null, values);
    }

    // Received SMS, newest first.
    public ArrayList<Log_class> get_in_sms() {
        ArrayList<Log_class> logs = new ArrayList<Log_class>();
        Cursor c = getReadableDatabase().rawQuery("select number, serial, body, time from sms_in order by _id desc", null);
        while (c.moveToNext())
            logs.add(log_row(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), ""));
        c.close();
        return logs;
    }

    static Log_class log_row(String number, String serial, String text, long time, String status) {
        Log_class log = new Log_class();
        log.setNumder(number);
        log.setSerial(serial);
        // The same text is stored as both the short and the full description.
        log.setMatn(text);
        log.setFulldes(text);
        log.setDate(date_text(time));
        log.setSmsStatuse(status);
        return log;
    }

    // "1403/1/1 09:05": the Jalali date and the time of day.
    static String date_text(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        jajalicalender jc = new jajalicalender();
        // Calendar.MONTH counts from 0, so 1 is added to give the month number 1 to 12.
        jc.setGregorianDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        // Locale.US keeps ASCII digits whatever the device locale, and %02d pads, so 9:05 becomes
        // "09:05".
        return jc.getIranianDate() + " " + String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    // Sent-command rows not yet uploaded: _id, then Send_log.PARAMS in order.
    ArrayList<String[]> get_unsent_logs() {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        // Column order is the contract with Send_log: index 0 is _id, and indexes 1 to 8 line up
        // with Send_log.PARAMS.
        Cursor c = getReadableDatabase().rawQuery("select _id, user_id, number, serial, label, log_type, event_type,"
                + " time1, status from send_log where sent_server = 0 order by _id", null);
        while (c.moveToNext()) {
            // Every column is read as text, numbers included.
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++)
                row[i] = c.getString(i);
            rows.add(row);
        }
        c.close();
        return rows;
    }

    void set_log_sent(String id) {
        ContentValues values = new ContentValues();
        values.put("sent_server", 1);
        getWritableDatabase().update("send_log", values, "_id = ?", new String[]{id});
    }

    public void add_err(String error, String place) {
        ContentValues values = new ContentValues();
        values.put("error", error);
        values.put("place", place);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("log_table", null, values);
    }

    // Stored errors as "date place: error".
    public ArrayList<String> get_err() {
        ArrayList<String> errors = new ArrayList<String>();
        Cursor c = getReadableDatabase().rawQuery("select time, place, error from log_table order by _id", null);
        while (c.moveToNext())
            errors.add(date_text(c.getLong(0)) + " " + c.getString(1) + ": " + c.getString(2));
        c.close();
        return errors;
    }

    public void RunCommand(String sql) {
        // Executes the given SQL as it is, with no bound arguments.
        getWritableDatabase().execSQL(sql);
    }

    public void ClearDb() {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes the rows but keeps the tables, so the schema needs no recreating.
        for (String table : TABLES)
            db.delete(table, null, null);
    }
}
