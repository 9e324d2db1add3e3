/*
 * Writes a string's bytes to the output stream shared through Activity_Main and reports the
 * outcome in a toast. Any exception, including one from a stream that is still null, is caught and
 * shown as an error.
 */
package com.calrenor.mobile.tracker;

import android.content.Context;
import android.util.Log;

import com.calrenor.osmdroid.R;
import com.material.Custom_toast;

public class BlueToothClass {

    Context context;
    String TAG="_blue";

    public BlueToothClass(Context context)
    {
        this.context=context;
    }

    public void send_data(String data){
        try {
            // getBytes() encodes with the platform default charset.
            Activity_Main.outputStream.write(data.getBytes());
            Log.d(TAG,"SEnded "+data);
            Custom_toast.showCustomAlert(context, context.getString(R.string.wait_till_data));

        }
        catch (Exception e) {
            Custom_toast.showCustomAlert(context, context.getString(R.string.data_sended_error));
            Log.e(TAG,"Error sending "+data);
            e.printStackTrace();
        }
    }
}
