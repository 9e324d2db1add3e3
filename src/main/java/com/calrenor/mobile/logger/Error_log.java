package com.calrenor.mobile.logger;

import android.util.Log;

import com.calrenor.mobile.tracker.Activity_Main;

// Logs a caught exception with the place it was thrown and keeps it in the error table (log_table)
// when the database is open.
public class Error_log {

    public static void InsertLog(Exception e, StackTraceElement[] trace, String where) {
        String error = String.valueOf(e);
        if (trace != null && trace.length > 0)
            error += " at " + trace[0];
        Log.e("Error_log", where + ": " + error);
        if (Activity_Main.db != null)
            Activity_Main.db.add_err(error, where);
    }
}
