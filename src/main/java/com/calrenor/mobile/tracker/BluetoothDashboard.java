/*
 * Runs a Bluetooth dashboard screen on the RFCOMM link that Activity_Main opened, and sends a
 * firmware file from external storage to the device in 256-byte parts. onCreate takes over the
 * shared socket and streams and starts a background reader. The reader Base64-decodes each read
 * and passes the text to ParsBluetoothData, which either appends it to the screen or, for an
 * "OTA:<n>" reply, sends part n through sendPart and arms the sendAgain resend. While resumed,
 * rbDashboard polls with "monitor"; rbUpdate is a timed sender started from the OTA button. Read
 * failures call Reconnect, which retries every 5 s and installs fresh streams.
 */
package com.calrenor.mobile.tracker;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrenor.osmdroid.R;
import com.material.Custom_toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothDashboard extends AppCompatActivity {
    /**
     * These are static so the reader thread and the open dashboard share one link; Reconnect
     * replaces the socket and both streams in place.
     */
    public static BluetoothAdapter mBluetoothAdapter;
    public static BluetoothSocket mBluetoothSocket;
    public static BluetoothDevice mBluetoothDevice;
    public static String connectedBlurtoothAddress;
    /**
     * This is the standard Serial Port Profile UUID, used again by Reconnect to open each new
     * socket.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static OutputStream outputStream;
    public static InputStream inStream;
    Thread readDataThread;
    /**
     * readData keeps the reader loop and the Reconnect retry loop running; connecting stops a
     * second reconnect from starting while one is in progress.
     */
    Boolean readData, connecting;
    // The dashboard on screen. While it is open its reader alone reads the link.
    static BluetoothDashboard open;
    CountDownTimer cdt;
    private ProgressDialog mBluetoothConnectProgressDialog;
    TextView tv_data, tv_parts;
    EditText et_at;
    String BASE_PATH;
    File updateFile;
    FileInputStream updateStream;
    Handler hdl = new Handler(), hdl_update = new Handler();

    /**
     * Holds the 1-based numbers of parts made only of 0xFF bytes; ParsBluetoothData skips them
     * when the device asks for one.
     */
    ArrayList<Integer> ffParts = new ArrayList<>();
    /**
     * Holds the current 1-based part number. It is shared by rbUpdate, sendAgain and
     * ParsBluetoothData, and all of them run on the main thread.
     */
    int part = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        // This needs BASE_PATH set first. If ota.bin is missing, the exception is caught and
        // ffParts stays empty.
        findFfParts();
        new File(BASE_PATH+"/GoldTrax/").mkdirs();
        setContentView(R.layout.bluetooth_dashboard);
        readData = true;
        connecting = false;
        // The connection is the one the app opened on Activity_Main (BluetoothDeviceListActivity).
        mBluetoothAdapter = Activity_Main.mBluetoothAdapter;
        mBluetoothSocket = Activity_Main.mBluetoothSocket;
        mBluetoothDevice = Activity_Main.mBluetoothDevice;
        outputStream = Activity_Main.outputStream;
        inStream = Activity_Main.inStream;
        open = this;
        // Stops Activity_Main's reader so only this screen's reader takes bytes from the shared
        // input stream.
        Activity_Main.readData = false;

        // Starts a reader only when none is alive, so two threads never read the same stream;
        // onResume makes the same check.
        if (readDataThread == null || !readDataThread.isAlive()) {
            readDataThread = null;
            beginListenForData();
        }
        et_at = findViewById(R.id.et_at);
        tv_data = findViewById(R.id.tv_data);
        tv_parts = findViewById(R.id.tv_parts);

        findViewById(R.id.bt_ota).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateFile = new File(BASE_PATH+"/GoldTrax/ota.bin");
                if (updateFile.exists()) {
                    Custom_toast.showCustomAlert(BluetoothDashboard.this, "updfate Exist");
                    try {
                        // part is reset to 0 because rbUpdate increments before sending, so its
                        // first packet is part 1 taken from the start of the stream opened here.
                        part = 0;
                        updateStream = new FileInputStream(updateFile);
                        hdl_update.removeCallbacks(rbUpdate);

                        hdl_update.postDelayed(rbUpdate, 2000);
                        // Stops the monitor poll so "monitor" writes don't go out between part
                        // packets.
                        hdl.removeCallbacks(rbDashboard);
                        Custom_toast.showCustomAlert(BluetoothDashboard.this, "Going to update" + updateFile.length() );
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else
                    Custom_toast.showCustomAlert(BluetoothDashboard.this, "updfate NOT Exist");
            }
        });

        findViewById(R.id.reconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connecting)
                    return;
                connecting = true;
                // The close and the reconnect run on a worker thread because both block until the
                // device answers or times out.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothSocket.isConnected()){
                            Log.e("_blue", "was open");
                            try {
                                mBluetoothSocket.close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        Reconnect();
                    }
                }).start();

            }
        });
        findViewById(R.id.bt_send_at).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBluetoothSocket.isConnected()) {
                    try {
                        // Sends the typed text as raw bytes, with no terminator added.
                        outputStream.write(et_at.getText().toString().getBytes());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else
                    Custom_toast.showCustomAlert(BluetoothDashboard.this, "Device not connected");
            }
        });

    }

    private Runnable rbUpdate = new Runnable() {
        @Override
        public void run() {
            hdl_update.removeCallbacks(rbUpdate);
            try {
                part++;

                // The part number goes as ASCII decimal ending in '#'; part 12 gives "12#".
                byte[] part_bytes = (String.valueOf(part) + "#").getBytes();
                byte[] data = new byte[256];
                // Reads the next block in order from the stream opened by the OTA button; the
                // packet always carries all 256 buffer bytes.
                updateStream.read(data,
                        0,
                        256);

                Crc32 crc32 = new Crc32();
                crc32.start();
                crc32.update(data, data.length);
                // Masking gives an unsigned 32-bit value, so the decimal text is never negative; a
                // result of -1 becomes 4294967295.
                long crc = crc32.result() & 0xffffffffL;
                byte[] crc_bytes = (String.valueOf(crc)+"@").getBytes();
                // Hex doubles the size: 256 data bytes become 512 ASCII characters.
                byte[] encoded = bytesToHex(data).getBytes();
                // For part 12 with CRC 4294967295 this is 3 + 11 + 512 = 526 bytes.
                byte[] combined = new byte[part_bytes.length + encoded.length+crc_bytes.length];

                // packet layout: "<part>#<crc>@<hex data>"
                System.arraycopy(part_bytes, 0, combined, 0, part_bytes.length);
                System.arraycopy(crc_bytes, 0, combined, part_bytes.length, crc_bytes.length);

                System.arraycopy(encoded, 0, combined, crc_bytes.length + part_bytes.length, encoded.length);

                Log.d("_blue", "BT SEND-> " + combined.length +" "+ encoded.length+" crc = "+crc);
                outputStream.write(combined);
                tv_parts.setText(part + "/ 498");
            } catch (Exception ex) {
                Custom_toast.showCustomAlert(BluetoothDashboard.this, ex.toString());
                ex.printStackTrace();
            }
            // Reschedules every 20 s whether or not the send succeeded, so parts keep going out
            // until the callback is removed.
            hdl_update.postDelayed(rbUpdate, 20 * 1000);
        }
    };

    private Runnable rbDashboard = new Runnable() {
        @Override
        public void run() {
            hdl.removeCallbacks(rbDashboard);
            try {
                outputStream.write("monitor".getBytes());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Re-arms itself, so the poll repeats every 15 s until onPause, the OTA button or
            // sendPart removes it.
            hdl.postDelayed(rbDashboard, 15 * 1000);
        }
    };
    Handler sendHdl = new Handler();
    private Runnable sendAgain = new Runnable() {
        @Override
        public void run() {
            sendHdl.removeCallbacks(sendAgain);
            sendPart(part);
            tv_data.setText(tv_data.getText().toString()+"\n"+"sending again "+part);
            // Repeats every 15 s until an OTA reply or onDestroy removes this callback.
            sendHdl.postDelayed(sendAgain, 15 * 1000);
        }
    };

    /**
     * Opens the file again on each call, so the data it sends does not depend on where
     * updateStream is. It stops both timers, which leaves OTA replies and sendAgain as the only
     * things driving the transfer.
     */
    private void sendPart(int _part){
        try {
            tv_parts.setText(part + "/ 498");
            hdl.removeCallbacks(rbDashboard);
            hdl_update.removeCallbacks(rbUpdate);

            File _file = new File(BASE_PATH+"/GoldTrax/ota.bin");
            FileInputStream _stream = new FileInputStream(_file);

            byte[] part_bytes = (String.valueOf(_part) + "#").getBytes();
            byte[] data = new byte[256];
            // Part n starts at byte (n-1)*256; part 3 starts at offset 512.
            _stream.skip((_part-1)*256);
            _stream.read(data,
                    0,
                    256);
            _stream.close();

            Crc32 crc32 = new Crc32();
            crc32.start();
            crc32.update(data, data.length);
            long crc = crc32.result() & 0xffffffffL;
            byte[] crc_bytes = (String.valueOf(crc)+"@").getBytes();
            byte[] encoded = bytesToHex(data).getBytes();
            byte[] combined = new byte[part_bytes.length + encoded.length+crc_bytes.length];

            System.arraycopy(part_bytes, 0, combined, 0, part_bytes.length);
            System.arraycopy(crc_bytes, 0, combined, part_bytes.length, crc_bytes.length);

            System.arraycopy(encoded, 0, combined, crc_bytes.length + part_bytes.length, encoded.length);

            Log.d("_blue", "BT SEND-> " + combined.length +" "+ encoded.length+" crc = "+crc);

            outputStream.write(combined);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // collects the indexes of 256-byte blocks that consist only of 0xFF bytes
    private void findFfParts(){
        try {
            ffParts.clear();
            File _file = new File(BASE_PATH+"/GoldTrax/ota.bin");
            int _part = 1;
            FileInputStream _stream = new FileInputStream(_file);
            byte[] data = new byte[256];
            int len = _stream.read(data,
                    0,
                    256);
            // The first block is read only to start the loop and is not checked. Each pass reads
            // the next block and checks it, and the loop runs only while the previous read filled
            // all 256 bytes.
            while (len == 256){
                byte[] _data = new byte[256];
                _part++;
                len = _stream.read(_data,
                        0,
                        256);
                Log.d("_blue", _data.toString());

                for (int i = 0; i < 256; i++) {
                    // A 0xFF byte is -1 as a signed Java byte, so any other value ends the check
                    // for this block.
                    if(_data[i] != -1)
                        break;
                    // i reaches 255 only when all 256 bytes were 0xFF.
                    if(i == 255)
                        ffParts.add(_part);
                }
            }
            _stream.close();
            Log.d("_blue", ffParts.toString());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking makes the value 0..255, so the shift yields a nibble 0..15; byte 0xA5
            // becomes "A5" and -1 becomes "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    @Override
    protected void onResume() {
        // readData is set true again so the reader loop can run after a restart; the thread is
        // recreated only if it has died.
        readData = true;
        if (readDataThread == null || !readDataThread.isAlive()) {
            readDataThread = null;
            beginListenForData();
        }
        // Sends one poll now and schedules the first repeat after 10 s, after which rbDashboard
        // repeats every 15 s.
        hdl.postDelayed(rbDashboard, 10 * 1000);
        try {
            outputStream.write("monitor".getBytes());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only the poll stops here; rbUpdate and sendAgain keep running while the screen is
        // paused.
        hdl.removeCallbacks(rbDashboard);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Activity_Main's reader reads the link again; this one stops after its current read.
        readData = false;
        Activity_Main.readData = true;
        open = null;
        // A pending part or resend would go on sending for a screen that is gone.
        hdl_update.removeCallbacks(rbUpdate);
        sendHdl.removeCallbacks(sendAgain);
        super.onDestroy();
    }

    //<editor-fold defaultstate="collapsed" desc="ParsBluetoothData">
    void ParsBluetoothData(final String txt) {
        Log.d("_blue Parsing", txt);
        runOnUiThread(new Runnable() {
            public void run() {
                // Any text containing "OTA:" counts as a part request; all other text is only
                // shown.
                if (txt.contains("OTA:")){
                    sendHdl.removeCallbacks(sendAgain);
                    // the device reports the part it expects next
                    part = Integer.parseInt(txt.split(":")[1].trim());
                    // 499 is one past the 498 parts shown in tv_parts, so the transfer is over and
                    // no resend is armed.
                    if (part == 499){
                        tv_data.setText(tv_data.getText().toString() + "\n"+"OTA finished "+part);

                        return;
                    }

                    // Skips parts that are all 0xFF. If the device asks for 40 and ffParts holds
                    // 40 and 41, part 42 is sent.
                    while (ffParts.contains(part))
                        part++;
                    sendPart(part);
                    tv_data.setText(tv_data.getText().toString() + "\n"+"sending part "+part);
                    // If the device sends no new OTA reply within 15 s, sendAgain sends this same
                    // part again.
                    sendHdl.postDelayed(sendAgain, 15 * 1000);
                }else {
                    // The log is cleared once it passes 1000 characters, so the view never grows
                    // without bound.
                    if(tv_data.getText().length()>1000)
                        tv_data.setText("");
                    tv_data.setText(tv_data.getText().toString() + "\n" + txt);
                }
            }
        });
    }

    private void beginListenForData() {
        readDataThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (readData) {
                    if (BluetoothDashboard.inStream != null) {
                        try {
                            byte[] data = new byte[512];
                            // Blocks until the device sends data. The count is only logged; the
                            // whole 512-byte buffer is passed to the decoder.
                            int read = new DataInputStream(BluetoothDashboard.inStream).read(data);
                            Log.d("_blue", read + "->" + new String(data, "UTF-8"));

                            byte[] decoded = Base64.decode(data, Base64.NO_WRAP);
                            String txt = new String(decoded, "UTF-8");
                            // A text read once the screen had closed goes to the link's reader now.
                            if (readData)
                                ParsBluetoothData(txt);
                            else if (open != null)
                                open.ParsBluetoothData(txt);
                            else
                                Activity_Main.reader.ParsBluetoothData(txt);
                        } catch (IOException ex) {
                            // An IOException means the link dropped. Reconnect then runs on this
                            // reader thread, so no reading happens until it returns, and it is
                            // skipped while another reconnect is under way or after the screen has
                            // closed.
                            if(readData && !connecting)
                                Reconnect();
                        } catch (Exception ex) {
                            Log.e("_blue", ex.toString());

                            ex.printStackTrace();
                        }
                    } else {
                        // While no stream is set, the loop checks again every second instead of
                        // spinning.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                            Log.e("_blue", ex.toString());
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        readDataThread.start();
    }
    //</editor-fold>

    private void Reconnect() {
        // The dialog must be shown on the UI thread because Reconnect is called from the reader or
        // from the button's worker thread. A failure to show it, for example on a finishing
        // screen, is ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                mBluetoothConnectProgressDialog = ProgressDialog.show(BluetoothDashboard.this, "Connecting...",
                            mBluetoothDevice.getName() + " : " + mBluetoothDevice.getAddress(), true, false);
                } catch (Exception e) {

                }
            }
        });
        // Stays true through every retry. It is cleared only after a successful connect, or
        // once the screen is gone.
        connecting = true;
        // The loop ends either on a successful connect through the break, or when readData goes
        // false in onDestroy.
        while (readData) try {
            Log.e("_blue", "reconnecting");
            if (mBluetoothSocket.isConnected()) {
                Log.e("_blue", "was open");
                mBluetoothSocket.close();
            }
            Log.e("_blue", "reconn");
            // A new socket is made on each attempt because an Android BluetoothSocket can't be
            // connected again once it has been closed.
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            mBluetoothSocket.connect();
            // The new streams replace the statics, so the reader picks up inStream on its next
            // pass.
            outputStream = mBluetoothSocket.getOutputStream();
            inStream = mBluetoothSocket.getInputStream();
            Log.e("_blue", "reconnected :)");
            // Sends "monitor" straight away so the device starts reporting again without waiting
            // for the timer.
            outputStream.write("monitor".getBytes());
            break;

        } catch (Exception ex) {
            Log.e("_blue", "reconnecting" + ex.toString());

            ex.printStackTrace();
            // The dialog is dismissed after each failed attempt, so later retries run with no
            // dialog on screen.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (mBluetoothConnectProgressDialog != null)
                            mBluetoothConnectProgressDialog.dismiss();
                    } catch (Exception se) {
                        se.printStackTrace();
                    }
                }
            });
            try {

                // On failure, waits 5 s and tries again, until a connect succeeds.
                Thread.sleep(5 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (mBluetoothConnectProgressDialog != null)
                        mBluetoothConnectProgressDialog.dismiss();
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
        });
        // This runs after either exit from the loop, so the reconnect button and the reader can
        // start a reconnect again.
        connecting = false;
    }
}
