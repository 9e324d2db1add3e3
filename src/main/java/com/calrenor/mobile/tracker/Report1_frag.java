/*
 * Fragment with a panel of command buttons that each send an SMS command, built from a password,
 * to a tracker number; both values are read from Report_fragment's static fields. onCreateView
 * hides buttons by serial range, the isParak flag and the device type, attaches one shared click
 * listener, and may start a showcase tutorial on the status button. Each click checks the
 * password, stores serial, password and number in the database, then calls sendSMS, which tries
 * sendSMS2 and falls back to the system messaging app when it throws. sendSMS2 picks Bluetooth,
 * the messaging app or SmsManager, and the SMS routes log through add_log under a random id that
 * delivery updates reuse.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.calrenor.osmdroid.R;
import com.material.Custom_toast;
import com.material.Set_font;

public class Report1_frag extends Fragment {
    /**
     * Context from the inflater, kept so the click listener and broadcast receivers can build
     * toasts, read preferences and register receivers after onCreateView returns.
     */
    private Context contx;
    /**
     * Most recent toast; each new alert cancels it first, so alerts from quick clicks or SMS
     * reports replace each other instead of queueing.
     */
    Toast t;
    Dialog ch_dl;
    LayoutInflater inflater;
    View layout;
    EditText tv_code;

    Button bt_cancel;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        contx = inflater.getContext();
        View result = inflater.inflate(R.layout.report_operation2, container, false);
        Set_font.setkoodakFont(contx, result);
        // One listener serves every command button and dispatches on the clicked view's id; the
        // cases differ only in the command suffix and the label passed as type.
        final View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every command needs a four-character password, e.g. "123" or "12345" shows the
                // correct_pass alert and sends nothing; the check runs before the id switch, so it
                // covers all buttons.
                if (Report_fragment.pass.getText().length() != 4) {
                    if (t != null)
                        t.cancel();
                    t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.correct_pass));
                    t.show();
                    return;
                }
                switch (view.getId()) {
                    case R.id.bt_status:
                        // Saves serial, password and number before sending; Report_fragment calls
                        // get_number and get_pass with the same serial to fill its fields.
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        // The command wraps the password in star and hash markers, e.g. password
                        // 1234 gives "*1234*D*G*S#"; the label string becomes the log message, and
                        // every command passes EventType.Config and LogTypes.Config.
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*D*G*S#", getString(R.string.get_device_status), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    case R.id.bt_location:
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*G*G#", getString(R.string.location), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    case R.id.bt_ip:
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*C*G*2#", getString(R.string.get_device_ip), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    case R.id.bt_port:
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*C*G*3#", getString(R.string.get_port), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    case R.id.bt_switch_detect:
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*C*G*4#", getString(R.string.switch_detect), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    case R.id.bt_serial:
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*C*G*1#", getString(R.string.serial), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    case R.id.bt_door_config:
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*C*G*9#", getString(R.string.door_congig), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    case R.id.bt_distance:
                        Activity_Main.db.add_pass(Report_fragment.serial.getText().toString(), Report_fragment.pass.getText().toString(), Report_fragment.number.getText().toString());
                        sendSMS(Report_fragment.number.getText().toString(), "*" + Report_fragment.pass.getText().toString() + "*C*G*7#", getString(R.string.distace), EventType.Config, LogTypes.Config, Report_fragment.serial.getText().toString());
                        break;
                    default:
                        break;
                }
            }
        };
        // All visibility rules share one try block, so a serial that is not a number throws at the
        // first parse and also skips the isParak and device type rules, leaving those buttons
        // visible.
        try {
            // Serials below 71000 lose door config and switch detect, e.g. "70500" hides both
            // while "71000" keeps them; Report_fragment uses the same threshold to drop the
            // Bluetooth page.
            if (Double.parseDouble(Report_fragment.serial.getText().toString()) < 71000) {
                result.findViewById(R.id.bt_door_config).setVisibility(View.GONE);
                result.findViewById(R.id.bt_switch_detect).setVisibility(View.GONE);
            }
            // Without isParak, the door config, serial, IP and port requests are hidden.
            if (!Activity_Main.isParak) {
                result.findViewById(R.id.bt_door_config).setVisibility(View.GONE);
                result.findViewById(R.id.bt_serial).setVisibility(View.GONE);
                result.findViewById(R.id.bt_ip).setVisibility(View.GONE);
                result.findViewById(R.id.bt_port).setVisibility(View.GONE);
            }
            // These rules only hide: TYPE_NORMAL hides door config, TYPE_COMPANY hides door config
            // and switch detect, and TYPE_ALARM and TYPE_DOOR add nothing, so a button hidden by
            // an earlier rule stays hidden.
            if (Report_fragment.devType == Device.TYPE_NORMAL) {
                result.findViewById(R.id.bt_door_config).setVisibility(View.GONE);
            } else if (Report_fragment.devType == Device.TYPE_ALARM) {

            } else if (Report_fragment.devType == Device.TYPE_COMPANY) {
                result.findViewById(R.id.bt_door_config).setVisibility(View.GONE);
                result.findViewById(R.id.bt_switch_detect).setVisibility(View.GONE);
            } else if (Report_fragment.devType == Device.TYPE_DOOR) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Listeners go on every button, hidden or not; GONE views cannot be clicked, so the hiding
        // above alone decides which commands are reachable.
        result.findViewById(R.id.bt_location).setOnClickListener(o);
        result.findViewById(R.id.bt_status).setOnClickListener(o);
        // The status button is kept as the showcase target; this must happen before StartToturial
        // runs below, since it reads vi_report.
        vi_report = result.findViewById(R.id.bt_status);
        result.findViewById(R.id.bt_switch_detect).setOnClickListener(o);
        result.findViewById(R.id.bt_distance).setOnClickListener(o);
        result.findViewById(R.id.bt_door_config).setOnClickListener(o);
        result.findViewById(R.id.bt_serial).setOnClickListener(o);
        result.findViewById(R.id.bt_ip).setOnClickListener(o);
        result.findViewById(R.id.bt_port).setOnClickListener(o);
        Pref pref = new Pref(contx);
        // The tutorial starts only when GetAndClearHint returns true for the SET3 key.
        boolean hint = pref.GetAndClearHint(Pref.SET3);
        if (hint)
            StartToturial();
        return result;
    }

    View vi_report;

    /**
     * Builds a showcase overlay over the status button with the report hint title and text, a
     * manual position of x 0 and y 10, text forced above the target, and dismissal on an outside
     * touch.
     */
    private void StartToturial() {

        new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(vi_report))
                .setContentTitle(R.string.hint_reportstitle)
                .setContentText(R.string.hint_report)
                .setStyle(R.style.CustomShowcaseTheme2)
                .hasManualPosition(true)
                .xPostion(0)
                .yPostion(10)
                .hideOnTouchOutside()
                .build()
                .forceTextPosition(ShowcaseView.ABOVE_SHOWCASE);


    }

    /**
     * Takes no arguments; all input comes from Report_fragment's static fields when the view is
     * built and clicked.
     */
    public static Report1_frag newInstance() {
        return new Report1_frag();
    }


    /**
     * Delegates to sendSMS2 and, if that throws, opens the messaging app with number and body
     * filled in. The fallback cannot learn the outcome, so it logs sent_ok and marks deliver_ok at
     * once under a fresh random id, e.g. 0.25 becomes "0.25".
     */
    public void sendSMS(final String phoneNumber, final String message, final String type, final int eventtype, final int logtype, final String serial) {
        try {
            sendSMS2(phoneNumber, message, type, eventtype, logtype, serial);
        } catch (Exception ex) {
            double random = Math.random();
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            Intent intSms = new Intent(Intent.ACTION_SENDTO, uri);
            intSms.putExtra("sms_body", message);
            startActivity(intSms);

            add_log(phoneNumber, eventtype, logtype, type, "sent_ok", String.valueOf(random));
            Activity_Main.db.update_deliver(String.valueOf(random), "deliver_ok");
        }
    }

    /**
     * When ch_only is unchecked and a Bluetooth socket is connected, the message goes over
     * Bluetooth, the indicator is shown and nothing is logged. Otherwise the indicator is hidden
     * and the message goes through the messaging app or through SmsManager with send and delivery
     * receivers.
     */
    public void sendSMS2(final String phoneNumber, final String message, final String type, final int eventtype, final int logtype, final String serial) {
        if (!Report_fragment.ch_only.isChecked() && Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected()) {
            Report_fragment.bl_view.setVisibility(View.VISIBLE);
            Log.d("_blue", "sending bl");
            BlueToothClass b = new BlueToothClass(contx);
            b.send_data(message);
            return;
        } else {
            Report_fragment.bl_view.setVisibility(View.GONE);
        }

        // As text, this value is the id shared by the log row from add_log and the later
        // update_deliver call, tying the delivery status to this send.
        final double random = Math.random();
        // isBazar or an INAPPSMS setting of "0" hands the message to the messaging app; an
        // ACTION_SENDTO activity returns no result, so the send is recorded as sent_ok and
        // deliver_ok right away.
        if (Activity_Main.isBazar || new Pref(contx).get_pref(Settings.INAPPSMS).equals("0")) {
            Uri uri = Uri.parse("smsto:" + phoneNumber);
            Intent intSms = new Intent(Intent.ACTION_SENDTO, uri);
            intSms.putExtra("sms_body", message);
            startActivity(intSms);

            add_log(phoneNumber, eventtype, logtype, type, "sent_ok", String.valueOf(random));
            Activity_Main.db.update_deliver(String.valueOf(random), "deliver_ok");
            return;
        } else {
            if (t != null)
                t.cancel();
            t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.sending_sms));
            t.show();

            Log.d("osm number", phoneNumber);
            SmsManager sm = SmsManager.getDefault();
            // Both PendingIntents use actions that the receivers below filter on. They carry
            // random, so each send's reports reach only its own receivers.
            PendingIntent sentPI = PendingIntent.getBroadcast(contx, 0,
                    new Intent("SMS_SENT_DEVICE" + random), 0);

            PendingIntent deliveredPI = PendingIntent.getBroadcast(contx, 0,
                    new Intent("SMS_DELIVERED_DEVICE" + random), 0);

//---when the SMS has been sent---
            contx.registerReceiver(new BroadcastReceiver() {

                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // Only RESULT_OK counts as sent; any other result code logs send_err. On this
                    // route the log row is written only here, so a send that never reports leaves
                    // no row.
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
                    // one receiver per message, so earlier sends do not report again
                    contx.unregisterReceiver(this);
                }
            }, new IntentFilter("SMS_SENT_DEVICE" + random));

//---when the SMS has been delivered---
            contx.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    // RESULT_OK marks the row deliver_ok and RESULT_CANCELED marks it deliver_err;
                    // any other code changes nothing but still unregisters.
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
            }, new IntentFilter("SMS_DELIVERED_DEVICE" + random));

            // Sent last, after both receivers are registered, so a quick report cannot arrive
            // before its receiver exists.
            sm.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
        }
    }

    /**
     * Writes one log row, then asks Send_log to push logs when DetectConnection reports a
     * connection. The user id comes from the "prefs" file, "0" when absent; both time arguments
     * get the current time; the serial is read from Report_fragment, not passed in. Callers pass
     * their label, e.g. the location string, as message, not the SMS text.
     */
    private void add_log(String num, int eventType, int logtype, String message, String status, String id) {
        SharedPreferences sp = contx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Activity_Main.db.add_log(message, logtype, eventType, num, sp.getString("nUserId", "0"), System.currentTimeMillis(), System.currentTimeMillis(), Report_fragment.serial.getText().toString(), status, id);
        if (DetectConnection.checkInternetConnection(contx)) {
            Send_log.send_log_to_server();
        }
    }

}
