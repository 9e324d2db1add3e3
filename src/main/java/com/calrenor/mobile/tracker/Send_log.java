/*
 * Uploads the send_log rows not yet on the server from a background thread, one GET request per
 * row. Each request carries the PARAMS keys, filled from the row. A row is marked sent only after
 * its request returns without throwing. The first failure ends the run, which leaves that row and
 * every later one for the next call. Nothing happens when the database is not open.
 */
package com.calrenor.mobile.tracker;

import android.util.Log;

import com.model.Get_class;

import java.net.URLEncoder;
import java.util.ArrayList;

// Uploads the sent-command log rows not yet on the server, one GET per row.
public class Send_log {
    /**
     * The order must match the columns after _id in DBadapter.get_unsent_logs, since key i takes
     * row[i + 1].
     */
    static final String[] PARAMS = {"nUserId", "number", "serial", "label", "logType", "eventType", "date", "status"};

    public static void send_log_to_server() {
        final DBadapter db = Activity_Main.db;
        if (db == null)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One upload at a time, so a row is never sent twice by overlapping calls.
                synchronized (Send_log.class) {
                    ArrayList<String[]> rows = db.get_unsent_logs();
                    for (String[] row : rows) {
                        try {
                            StringBuilder url = new StringBuilder(Variable.URL_SendLog);
                            for (int i = 0; i < PARAMS.length; i++) {
                                if (i > 0)
                                    url.append('&');
                                // Null columns are sent as empty values.
                                String value = row[i + 1] == null ? "" : row[i + 1];
                                url.append(PARAMS[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
                            }
                            new Get_class().get_connection(url.toString(), null);
                            db.set_log_sent(row[0]);
                        } catch (Exception e) {
                            Log.e("Send_log", "upload failed", e);
                            return;
                        }
                    }
                }
            }
        }).start();
    }
}
