package com.calrenor.mobile.tracker;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class Ioclass {
    public static String LoadData(InputStream inputStream) {

        String tContents = "";

        try {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // byte buffer into a string
            tContents = new String(buffer);

        } catch (IOException e) {
        }

        return tContents;

    }

    public static void writeToFile(String data,
                                   OutputStreamWriter outputStreamWriter) {
        try {
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
