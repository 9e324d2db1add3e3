package com.calrenor.mobile.logger;

import android.util.Log;

import com.calrenor.mobile.tracker.Activity_Main;

// Logs a caught exception and keeps it in the error table (log_table) when the database is open.
public class Error_check {

    public static void error_check(Exception e, String where) {
        Log.e("Error_check", where, e);
        if (Activity_Main.db != null)
            Activity_Main.db.add_err(String.valueOf(e), where);
    }
}
