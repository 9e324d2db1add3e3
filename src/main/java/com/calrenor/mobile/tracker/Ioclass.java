/*
 * Small stream helpers: LoadData reads a whole InputStream into a String, and writeToFile writes a
 * String through a writer. Both close the stream they are given.
 */
package com.calrenor.mobile.tracker;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class Ioclass {
    public static String LoadData(InputStream inputStream) {

        String tContents = "";

        try {
            // read to the end: available() may give less than the whole stream
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int size; (size = inputStream.read(chunk)) != -1; )
                buffer.write(chunk, 0, size);
            // Reached only after a full read; if reading throws, this close is skipped and "" is
            // returned.
            inputStream.close();

            // byte buffer into a string
            tContents = new String(buffer.toByteArray());

        } catch (IOException e) {
        }

        return tContents;

    }

    public static void writeToFile(String data,
                                   OutputStreamWriter outputStreamWriter) {
        try {
            outputStreamWriter.write(data);
            // Closing here means callers cannot write to the writer afterwards; failures are only
            // logged.
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
