/*
 * Lets the user open the paired-device list once Bluetooth is on, or send configuration commands
 * to a device by SMS. onCreate wires the three buttons and registers mReceiver for adapter-state
 * and discovery broadcasts. It then either asks the user to enable Bluetooth or calls
 * ShowParedDivices, which unregisters the receiver, passes the bonded devices to
 * BluetoothDeviceListActivity and finishes. sendSMS either hands the text to an SMS app or sends
 * it through SmsManager with per-message receivers that log the send result and update delivery
 * status, keyed by a random tag. The toast field t is shared, so each new status toast replaces
 * the previous one.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calrenor.osmdroid.R;
import com.material.Custom_toast;
import com.material.Set_font;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class Activity_bluetooth extends AppCompatActivity {


    /**
     * Holds the most recent status toast. sendSMS and its receivers cancel it before showing the
     * next one, so messages replace each other instead of queueing.
     */
    Toast t;

    /**
     * mReceiver shows this while discovery runs and dismisses it when discovery finishes.
     */
    private ProgressDialog mProgressDlg;
    BluetoothLeScanner lescannner;

    /**
     * mReceiver replaces this with a fresh list when discovery starts and appends each device
     * reported by ACTION_FOUND.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();

    Handler hdl = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_start);

        mProgressDlg = new ProgressDialog(this);

        mProgressDlg.setMessage("Scanning...");
        // Back cannot dismiss it; only the Cancel button can, and that button also stops
        // discovery.
        mProgressDlg.setCancelable(false);
        mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The shared adapter is assigned later in onCreate, before any discovery broadcast
                // can show this dialog.
                Activity_Main.mBluetoothAdapter.cancelDiscovery();
            }
        });

        // Applies the font to the whole window view tree; dialogs inflated later get the same call
        // on their own views.
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());

        findViewById(R.id.bt_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the system Bluetooth settings, where devices are paired outside this app.
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intent);
            }
        });

        findViewById(R.id.bt_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog ch_dl = new Dialog(Activity_bluetooth.this);
                ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_bt_sms, null);
                Set_font.setkoodakFont(Activity_bluetooth.this, view);
                ch_dl.setContentView(view);

                final EditText pho = view.findViewById(R.id.et_number);
                final EditText code = view.findViewById(R.id.et_code);

                view.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With code 1234 the body is "*1234*D*B*P#". The number is passed both as
                        // the destination and as the logged number, and the type label is the
                        // bluetooth_sms string.
                        sendSMS(pho.getText().toString(), "*" + code.getText().toString() + "*D*B*P#", getString(R.string.bluetooth_sms), EventType.Config, LogTypes.Config, pho.getText().toString(), Activity_bluetooth.this);
                        ch_dl.dismiss();
                    }
                });

                view.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ch_dl.dismiss();
                    }
                });

                ch_dl.show();
            }
        });

        findViewById(R.id.bt_headset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog ch_dl = new Dialog(Activity_bluetooth.this);
                ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.dialog_bt_sms_headset, null);
                Set_font.setkoodakFont(Activity_bluetooth.this, view);
                ch_dl.setContentView(view);

                final EditText pho = view.findViewById(R.id.et_number);
                final EditText code = view.findViewById(R.id.et_code);
                final EditText headset = view.findViewById(R.id.et_headset);
                headset.setVisibility(View.VISIBLE);

                // Prefilled from the values saved by the last connect or pair press, so a repeated
                // command needs no retyping.
                pho.setText(new Pref(Activity_bluetooth.this).get_pref("bt_phone"));
                code.setText(new Pref(Activity_bluetooth.this).get_pref("bt_pass"));
                headset.setText(new Pref(Activity_bluetooth.this).get_pref("bt_headset"));

                view.findViewById(R.id.bt_connect).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The fields are saved before sending, so they persist even when sendSMS
                        // rejects an empty number or the send fails.
                        new Pref(Activity_bluetooth.this).set_pref("bt_phone", pho.getText().toString());
                        new Pref(Activity_bluetooth.this).set_pref("bt_pass", code.getText().toString());
                        new Pref(Activity_bluetooth.this).set_pref("bt_headset", headset.getText().toString());

                        // With code 1234 and headset 5678 the body is "*1234*D*B*H*5678#".
                        sendSMS(pho.getText().toString(), "*" + code.getText().toString() + "*D*B*H*"+headset.getText().toString()+"#", getString(R.string.bluetooth_sms), EventType.Config, LogTypes.Config, pho.getText().toString(), Activity_bluetooth.this);
                        ch_dl.dismiss();
                    }
                });

                view.findViewById(R.id.bt_paire).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Pref(Activity_bluetooth.this).set_pref("bt_phone", pho.getText().toString());
                        new Pref(Activity_bluetooth.this).set_pref("bt_pass", code.getText().toString());
                        new Pref(Activity_bluetooth.this).set_pref("bt_headset", headset.getText().toString());

                        // Same preferences and same message body as the connect button.
                        sendSMS(pho.getText().toString(), "*" + code.getText().toString() + "*D*B*H*"+headset.getText().toString()+"#", getString(R.string.bluetooth_sms), EventType.Config, LogTypes.Config, pho.getText().toString(), Activity_bluetooth.this);
                        ch_dl.dismiss();
                    }
                });

                view.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ch_dl.dismiss();
                    }
                });

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = ch_dl.getWindow();
                // Starts from the dialog's current window attributes so that only width and height
                // are overridden.
                lp.copyFrom(window.getAttributes());
//This makes the dialog take up the full width
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


                ch_dl.show();
                // Applied after show() so the full-width size takes effect on the window that is
                // now displayed.
                ch_dl.getWindow().setAttributes(lp);
                ch_dl.getWindow().setGravity(Gravity.CENTER);
            }
        });

        // Register for Bluetooth adapter state and discovery broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // Stored in the static field on Activity_Main, which the Cancel button and
        // ShowParedDivices read.
        Activity_Main.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Registered before the enable check so that the STATE_ON broadcast following the enable
        // request is caught.
        registerReceiver(mReceiver, filter);

        if (Activity_Main.mBluetoothAdapter == null) {
            showUnsupported();
        } else {
            if (!Activity_Main.mBluetoothAdapter.isEnabled()) {
                Intent enableAdapter = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The device list opens when mReceiver sees STATE_ON, not from this activity
                // result.
                startActivityForResult(enableAdapter, 1000);
            } else {
                ShowParedDivices();
            }
        }

    }

    /**
     * When Activity_Main.isBazar is set, this opens an SMS app with the number and body prefilled
     * and at once records sent_ok and deliver_ok, because no send report comes back. Otherwise it
     * rejects an empty number, shows a sending toast, and sends through SmsManager. Two one-shot
     * receivers then log the send result and update delivery status for this message only.
     */
    public void sendSMS(final String phoneNumber, String message, final String type, final int eventtype, final int logtype, final String number, final Context contx) {
        // A value in [0,1). Its string form tags the log row so the later delivery update finds
        // it, and it makes each send's broadcast action names distinct.
        final double random = Math.random();
        if (Activity_Main.isBazar) {
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
            sendIntent.putExtra("sms_body", message);
            startActivity(sendIntent);

            add_log(phoneNumber, eventtype, logtype, type, "sent_ok", String.valueOf(random));
            // Updates the row that add_log just wrote, matched by the same tag.
            Activity_Main.db.update_deliver(String.valueOf(random), "deliver_ok");
            return;
        }
        if (t != null)
            t.cancel();
        LayoutInflater inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // SmsManager refuses an empty number.
        if (phoneNumber.isEmpty()) {
            // Shows an error and returns before any log row is written or receivers are
            // registered.
            t = Custom_toast.CustomAlert(contx, inflater, getString(R.string.err_send_sms));
            t.show();
            return;
        }
        t = Custom_toast.CustomAlert(contx, inflater, getString(R.string.sending_sms));
        t.show();
        Log.d("osm number", phoneNumber);

        // With random 0.42 the actions are "SMS_SENT_DEVICE0.42" and "SMS_DELIVERED_DEVICE0.42".
        String SENT = "SMS_SENT_DEVICE" + random;
        String DELIVERED = "SMS_DELIVERED_DEVICE" + random;


        SmsManager sms = SmsManager.getDefault();
        // The actions carry this message's random tag, so each send's reports reach only its own
        // receivers, and each receiver unregisters once its report is in.
        PendingIntent sentPI = PendingIntent.getBroadcast(contx, 0,
                new Intent(SENT), 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(contx, 0,
                new Intent(DELIVERED), 0);
        //---when the SMS has been sent---
        contx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Every result code other than RESULT_OK, such as a generic failure or no service,
                // is logged as send_err.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (t != null)
                            t.cancel();

                        t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.send_successfull));
                        add_log(phoneNumber, eventtype, logtype, type, "sent_ok", String.valueOf(random));
                        t.show();
                        break;
                    default:

                        if (t != null)
                            t.cancel();

                        t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.err_send_sms));
                        add_log(phoneNumber, eventtype, logtype, type, "send_err", String.valueOf(random));
                        t.show();

                        break;
                }
                // Unregisters after the first report so the receiver does not outlive its message.
                contx.unregisterReceiver(this);
            }
        }, new IntentFilter(SENT));

        //---when the SMS has been delivered---
        contx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Only RESULT_OK and RESULT_CANCELED change the delivery status. Any other code
                // leaves it unchanged, but the receiver still unregisters.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        if (t != null)
                            t.cancel();
                        t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.deliver_successfull));
                        Activity_Main.db.update_deliver(String.valueOf(random), "deliver_ok");
                        t.show();
                        break;
                    case Activity.RESULT_CANCELED:
                        if (t != null)
                            t.cancel();
                        t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.err_deliver_sms));
                        Activity_Main.db.update_deliver(String.valueOf(random), "deliver_err");
                        t.show();
                        break;
                }
                contx.unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED));

        // Both receivers are registered before this call, so neither report can arrive unheard.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    /**
     * Writes one log row whose user id comes from the "nUserId" preference, defaulting to "0".
     * Both time fields are set to the current time and the phone number fills both number fields.
     * With internet access it then pushes pending logs through Send_log.
     */
    private void add_log(String phoneNumber, int eventtype, int logtype, String type, String status, String tag) {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        Activity_Main.db.add_log(type, logtype, eventtype, phoneNumber, prefs.getString("nUserId", "0"), System.currentTimeMillis(), System.currentTimeMillis(), phoneNumber, status, tag);
        if (DetectConnection.checkInternetConnection(this))
            Send_log.send_log_to_server();
    }

    private void ShowParedDivices() {
        // Unregistered first so that a later STATE_ON cannot open the list a second time. The
        // second unregister in onDestroy then throws, and that exception is caught there.
        unregisterReceiver(mReceiver);

        Set<BluetoothDevice> mPairedDevices = Activity_Main.mBluetoothAdapter.getBondedDevices();
        // With no bonded devices only a toast is shown and this screen stays open with its SMS
        // buttons.
        if (mPairedDevices == null || mPairedDevices.size() == 0) {
            Custom_toast.showCustomAlert(this, "No Paired Devices Found");
        } else {
            ArrayList<BluetoothDevice> mListPairedDevices = new ArrayList<BluetoothDevice>();
            // Copies the set into an ArrayList because putParcelableArrayListExtra takes an
            // ArrayList.
            Iterator<BluetoothDevice> mIterator = mPairedDevices.iterator();
            while (mIterator.hasNext()) {
                mListPairedDevices.add(mIterator.next());
            }

            Intent intent = new Intent(this, BluetoothDeviceListActivity.class);
            intent.putParcelableArrayListExtra("device.list", mListPairedDevices);
            startActivity(intent);
            // Finished so that Back from the device list does not return here.
            finish();
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_ON opens the list; TURNING_ON and OFF are ignored. A missing extra
                // defaults to ERROR, which never matches.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                    ShowParedDivices();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mDeviceList = new ArrayList<BluetoothDevice>();
                Custom_toast.showCustomAlert(Activity_bluetooth.this, "Search Started");
                mProgressDlg.show();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mProgressDlg.dismiss();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Add the found device to the list
                mDeviceList.add(device);

                // Falls back to Short.MIN_VALUE when the broadcast carries no RSSI.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);

            }
        }
    };

    private void showUnsupported() {
        // Only a toast is shown. The SMS buttons still work without an adapter, and mReceiver
        // stays registered until onDestroy.
        Custom_toast.showCustomAlert(this, "No Bluetooth");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Still registered when ShowParedDivices never ran (no Bluetooth, or enabling declined).
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }
}
