/*
 * Lists the paired Bluetooth devices passed in the launching intent, opens an RFCOMM socket to the
 * one the user picks, and offers two dialogs that send configuration text messages to a phone
 * number. Picking a device saves its address, shows a progress dialog and starts run() on a
 * background thread. run() connects the socket and then either posts to mHandler, which opens the
 * streams and closes the screen, or reports the failure on the UI thread. The socket, device,
 * adapter and streams live in static fields of Activity_Main, so the rest of the app shares them.
 * sendSMS either hands the text to an SMS app or sends it directly, logging through add_log and
 * recording delivery in Activity_Main.db.
 */
package com.calrenor.mobile.tracker;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.adapter.BluetoothDeviceListAdapter;
import com.calrenor.osmdroid.R;
import com.material.Custom_toast;
import com.material.Set_font;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothDeviceListActivity extends AppCompatActivity implements Runnable {

    /**
     * The same list object is handed to the adapter, so onResume refills it in place rather than
     * replacing it, and row positions index into it directly.
     */
    private ArrayList<BluetoothDevice> mDeviceList;
    private ListView mListView;
    private BluetoothDeviceListAdapter mAdapter;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in run(); the chosen device
     * must advertise a matching record for connect() to succeed.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created in ConnectToDevice and dismissed either by mHandler after a successful connect or by
     * the failure runnable in run().
     */
    private ProgressDialog mBluetoothConnectProgressDialog;
    private BluetoothServerSocket blueServer;
    String TAG = "Bluetooth";
    /**
     * The toast currently on screen; every new message cancels it first, so the sending, sent and
     * delivered notices replace each other instead of queueing.
     */
    Toast t;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paired_devices);
        // The launching intent must carry the device list under "device.list"; nothing here
        // handles missing extras.
        mDeviceList = getIntent().getExtras().getParcelableArrayList("device.list");
        mListView = (ListView) findViewById(R.id.lv_paired);
        mAdapter = new BluetoothDeviceListAdapter(this);
        findViewById(R.id.update_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Update only proceeds when a socket from an earlier connection is live; it raises
                // Activity_Main.showUpdate and closes this screen, leaving Activity_Main to act on
                // the flag.
                if (Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected()) {
                    Activity_Main.showUpdate = true;

                    finish();

                } else {
                    Custom_toast.showCustomAlert(BluetoothDeviceListActivity.this, getString(R.string.connect_with_bluetooth));
                }
            }
        });


        // Runs after setContentView so the font reaches every view already inflated under the
        // decor view.
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());

        mAdapter.setData(mDeviceList);

        mAdapter.setListener(new BluetoothDeviceListAdapter.OnPairButtonClickListener() {
            @Override
            public void onPairButtonClick(int position) {

                // The position indexes mDeviceList, the same list given to setData, so the clicked
                // row and the chosen device agree.
                Activity_Main.mBluetoothDevice = mDeviceList.get(position);
                Pref pref = new Pref(BluetoothDeviceListActivity.this);
                // The address is saved under "bluetoothADD" before the connection is tried, so it
                // stays stored even if connect fails.
                pref.set_pref("bluetoothADD", Activity_Main.mBluetoothDevice.getAddress());
                ConnectToDevice(Activity_Main.mBluetoothDevice);
            }
        });

        mListView.setAdapter(mAdapter);


        findViewById(R.id.bt_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Opens the system Bluetooth settings; when the user comes back, onResume reloads
                // the bonded devices.
                intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });


        findViewById(R.id.bt_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog ch_dl = new Dialog(BluetoothDeviceListActivity.this);
                ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View dv = inflater.inflate(R.layout.dialog_bt_sms, null);
                Set_font.setkoodakFont(BluetoothDeviceListActivity.this, dv);
                ch_dl.setContentView(dv);
                final EditText pho = (EditText) dv.findViewById(R.id.et_number);
                final EditText code = (EditText) dv.findViewById(R.id.et_code);
                // Both fields start with the values last saved under "bt_phone" and "bt_pass", so
                // the dialog reopens with what was sent before.
                pho.setText(new Pref(BluetoothDeviceListActivity.this).get_pref("bt_phone"));
                code.setText(new Pref(BluetoothDeviceListActivity.this).get_pref("bt_pass"));
                dv.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_phone", pho.getText().toString());
                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_pass", code.getText().toString());
                        // The message is the code between asterisks followed by a fixed suffix;
                        // for code 1234 it is "*1234*D*B*P#". Values are saved before sending, so
                        // they persist even if the send fails.
                        sendSMS(pho.getText().toString(), "*" + code.getText().toString() + "*D*B*P#", getString(R.string.bluetooth_sms), EventType.Config, LogTypes.Config, pho.getText().toString(), BluetoothDeviceListActivity.this);
                        ch_dl.dismiss();
                    }
                });
                dv.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ch_dl.dismiss();
                    }
                });


                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copies the dialog window's own attributes so only width and height change: the
                // dialog spans the screen width and wraps its content's height.
                lp.copyFrom(ch_dl.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                ch_dl.show();
                ch_dl.getWindow().setAttributes(lp);
                ch_dl.getWindow().setGravity(Gravity.CENTER);


            }
        });

        findViewById(R.id.bt_headset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog ch_dl = new Dialog(BluetoothDeviceListActivity.this);
                ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View dv = inflater.inflate(R.layout.dialog_bt_sms_headset, null);
                Set_font.setkoodakFont(BluetoothDeviceListActivity.this, dv);
                ch_dl.setContentView(dv);
                final EditText pho = (EditText) dv.findViewById(R.id.et_number);
                final EditText code = (EditText) dv.findViewById(R.id.et_code);
                final EditText headset = (EditText) dv.findViewById(R.id.et_headset);
                // The headset field is made visible explicitly whatever its layout default is.
                headset.setVisibility(View.VISIBLE);
                pho.setText(new Pref(BluetoothDeviceListActivity.this).get_pref("bt_phone"));
                code.setText(new Pref(BluetoothDeviceListActivity.this).get_pref("bt_pass"));
                headset.setText(new Pref(BluetoothDeviceListActivity.this).get_pref("bt_headset"));
                dv.findViewById(R.id.bt_connect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_phone", pho.getText().toString());
                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_pass", code.getText().toString());
                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_headset", headset.getText().toString());
                        // Adds the headset value as a last field; code 1234 with headset AB gives
                        // "*1234*D*B*H*AB#".
                        sendSMS(pho.getText().toString(), "*" + code.getText().toString() + "*D*B*H*" + headset.getText().toString() + "#", getString(R.string.bluetooth_sms), EventType.Config, LogTypes.Config, pho.getText().toString(), BluetoothDeviceListActivity.this);

                        ch_dl.dismiss();
                    }
                });
                // The pair button saves the same three values and sends exactly the same message
                // as the connect button.
                dv.findViewById(R.id.bt_paire).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_phone", pho.getText().toString());
                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_pass", code.getText().toString());
                        new Pref(BluetoothDeviceListActivity.this).set_pref("bt_headset", headset.getText().toString());
                        sendSMS(pho.getText().toString(), "*" + code.getText().toString() + "*D*B*H*" + headset.getText().toString() + "#", getString(R.string.bluetooth_sms), EventType.Config, LogTypes.Config, pho.getText().toString(), BluetoothDeviceListActivity.this);
                        ch_dl.dismiss();
                    }
                });
                dv.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ch_dl.dismiss();
                    }
                });


                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(ch_dl.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                ch_dl.show();
                ch_dl.getWindow().setAttributes(lp);
                ch_dl.getWindow().setGravity(Gravity.CENTER);


            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * A random number tags this message: it goes into the log row, the delivery update and the
     * broadcast action names. On the direct path the log is written only when the sent report
     * arrives.
     */
    public void sendSMS(final String phoneNumber, String message, final String smsType, final int eventType, final int logType, String number, final Context contx) {
        final double random_number = Math.random();


        // When Activity_Main.isBazar is set, the text is handed to an SMS app through
        // ACTION_SENDTO. No send result comes back to this code, so the log row and the delivery
        // status are marked successful at once.
        if (Activity_Main.isBazar) {
            Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
            i.putExtra("sms_body", message);
            startActivity(i);
            add_log(phoneNumber, eventType, logType, smsType, "sent_ok", String.valueOf(random_number));
            Activity_Main.db.update_deliver(String.valueOf(random_number), "deliver_ok");
        } else {
            if (t != null) {
                t.cancel();
            }
            LayoutInflater inflater = (LayoutInflater) contx.getSystemService(LAYOUT_INFLATER_SERVICE);

            // SmsManager refuses an empty number.
            if (phoneNumber.isEmpty()) {
                t = Custom_toast.CustomAlert(contx, inflater, getString(R.string.err_send_sms));
                t.show();
                return;
            }
            t = Custom_toast.CustomAlert(contx, inflater, getString(R.string.sending_sms));
            t.show();


            // Debug log of the destination number only.
            Log.d("osm number", phoneNumber);
            SmsManager sm = SmsManager.getDefault();
            // These action strings must match the IntentFilters of the receivers registered below,
            // or the send and delivery results are never seen. They carry this message's random
            // number, so each send's reports reach only its own receivers.
            PendingIntent sentPI = PendingIntent.getBroadcast(contx, 0, new Intent("SMS_SENT_DEVICE" + random_number), 0);
            PendingIntent deliveredPI = PendingIntent.getBroadcast(contx, 0, new Intent("SMS_DELIVERED_DEVICE" + random_number), 0);

//---when the SMS has been sent---
            contx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {


                    // Any result other than RESULT_OK counts as a failure and is logged as
                    // "send_err"; both branches write a log row under this message's tag.
                    switch (getResultCode()) {
                        case RESULT_OK:

                            if (t != null) {
                                t.cancel();
                            }

                            LayoutInflater inflater = (LayoutInflater) contx.getSystemService(LAYOUT_INFLATER_SERVICE);
                            t = Custom_toast.CustomAlert(contx, inflater, getString(R.string.send_successfull));
                            add_log(phoneNumber, eventType, logType, smsType, "sent_ok", String.valueOf(random_number));
                            t.show();

                            break;
                        default:
                            if (t != null) {
                                t.cancel();
                            }
                            LayoutInflater inflater1 = (LayoutInflater) contx.getSystemService(LAYOUT_INFLATER_SERVICE);
                            t = Custom_toast.CustomAlert(contx, inflater1, getString(R.string.err_send_sms));
                            add_log(phoneNumber, eventType, logType, smsType, "send_err", String.valueOf(random_number));
                            t.show();

                            break;


                    }
                    // Unregisters after the first report; the action name is unique to this
                    // message, so the receiver would otherwise stay registered and never fire
                    // again.
                    contx.unregisterReceiver(this);
                }
            }, new IntentFilter("SMS_SENT_DEVICE" + random_number));


//---when the SMS has been delivered---
            contx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // Only RESULT_OK and RESULT_CANCELED update the row tagged by random_number;
                    // any other code leaves it unchanged but still unregisters below.
                    switch (getResultCode()) {

                        case RESULT_OK:

                            if (t != null) {
                                t.cancel();
                            }

                            LayoutInflater inflater = (LayoutInflater) contx.getSystemService(LAYOUT_INFLATER_SERVICE);
                            t = Custom_toast.CustomAlert(contx, inflater, getString(R.string.deliver_successfull));

                            Activity_Main.db.update_deliver(String.valueOf(random_number), "deliver_ok");
                            t.show();
                            break;
                        case RESULT_CANCELED:
                            if (t != null) {
                                t.cancel();
                            }

                            LayoutInflater inflater1 = (LayoutInflater) contx.getSystemService(LAYOUT_INFLATER_SERVICE);

                            t = Custom_toast.CustomAlert(contx, inflater1, getString(R.string.err_deliver_sms));
                            Activity_Main.db.update_deliver(String.valueOf(random_number), "deliver_err");
                            t.show();
                            break;
                    }
                    contx.unregisterReceiver(this);
                }
            }, new IntentFilter("SMS_DELIVERED_DEVICE" + random_number));

            // Sending happens only after both receivers are registered, so even a quick report
            // finds a listener.
            sm.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);


        }


    }


    /**
     * Writes one log row with the user id from "prefs" key "nUserId" (default "0") and the current
     * time for both timestamps, then pushes pending logs to the server when a connection is
     * available.
     */
    private void add_log(String number, int event_type, int log_type, String sms_type, String sms_status, String tag) {

        SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        Activity_Main.db.add_log(sms_type, log_type, event_type, number, preferences.getString("nUserId", "0"), System.currentTimeMillis(), System.currentTimeMillis(), number, sms_status, tag);

        if (DetectConnection.checkInternetConnection(this))
            Send_log.send_log_to_server();


    }

    /**
     * Records the device and its address in Activity_Main, shows an indeterminate, non-cancelable
     * progress dialog, and runs run() on a new thread so the blocking connect stays off the UI
     * thread.
     */
    private void ConnectToDevice(BluetoothDevice pBluetoothDevice) {
        try {
            Log.v(TAG, "Coming incoming address " + pBluetoothDevice.getAddress());
            Activity_Main.connectedBlurtoothAddress = pBluetoothDevice.getAddress();
            Activity_Main.mBluetoothDevice = pBluetoothDevice;

            mBluetoothConnectProgressDialog = ProgressDialog.show(this, "Connecting...", Activity_Main.mBluetoothDevice.getName() + " : " + Activity_Main.mBluetoothDevice.getAddress(), true, false);
            Thread mBlutoothConnectThread = new Thread(this);
            mBlutoothConnectThread.start();
        } catch (Exception e) {
            if (Activity_Main.isParak) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            e.printStackTrace();
        }
    }

    /**
     * Built at field initialisation on the main thread, so handleMessage runs on the UI thread;
     * run() sends it a message only after connect() has returned.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            mBluetoothConnectProgressDialog.dismiss();

            // On a live socket the output and input streams are stored in Activity_Main for the
            // rest of the app, and the screen closes.
            if (Activity_Main.mBluetoothSocket.isConnected()) {

// we're connected. put up a toast and open the streams
                try {
                    Toast.makeText(BluetoothDeviceListActivity.this, "SocketConnected", Toast.LENGTH_LONG).show();
                    Activity_Main.outputStream = Activity_Main.mBluetoothSocket.getOutputStream();  //open streams so we can communicate
                    Activity_Main.inStream = Activity_Main.mBluetoothSocket.getInputStream();
                    finish();


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Toast.makeText(BluetoothDeviceListActivity.this, "DeviceConnected", Toast.LENGTH_LONG).show();

        }
    };

    @Override
    protected void onResume() {
        // Reloads the bonded devices on every resume, including the return from Bluetooth
        // settings; with none bonded, the previous list is kept.
        Set<BluetoothDevice> pairedDevice = Activity_Main.mBluetoothAdapter.getBondedDevices();
        if (pairedDevice != null && pairedDevice.size() > 0) {
            ArrayList<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();
            deviceList.addAll(pairedDevice);
            // Cleared and refilled in place, since the adapter and the click listener both hold
            // this list.
            mDeviceList.clear();
            mDeviceList.addAll(deviceList);
            mAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void run() {
        try {
            // The socket is stored in Activity_Main before connecting, so the failure path below
            // can close it.
            Activity_Main.mBluetoothSocket = Activity_Main.mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled before connecting because an ongoing discovery slows the
            // connection.
            Activity_Main.mBluetoothAdapter.cancelDiscovery();
            //This is a blocking call and will only return on a successful connection or an exception
            Activity_Main.mBluetoothSocket.connect();
            mHandler.sendEmptyMessage(0);

        } catch (IOException eConnectException) {
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            // Closes the socket that failed to connect; a later Update click then finds no
            // connected socket.
            if (Activity_Main.mBluetoothSocket != null)
                closeSocket(Activity_Main.mBluetoothSocket);


            // This method runs on the background thread, so dismissing the dialog and showing
            // alerts are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Activity_Main.isParak) {
                        Toast.makeText(BluetoothDeviceListActivity.this, eConnectException.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }

                    mBluetoothConnectProgressDialog.dismiss();
                    Custom_toast.showCustomAlert(BluetoothDeviceListActivity.this, getString(R.string.connect_error));
                }
            });

            return;
        }
    }


    /**
     * A close failure is only logged, so the connect failure path still goes on to notify the
     * user.
     */
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d(TAG, "SocketClosed");
        } catch (IOException ex) {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

}
