/*
 * Builds a screen of special commands for a tracker device and turns each button press into a
 * short text command sent to that device. onCreateView reads the serial, password and phone number
 * from views owned by Operation_fragment, hides buttons that the device's serial range or type
 * does not support, and attaches one shared click listener to them. That listener checks the
 * password length and opens a confirm or input dialog where one is needed. It then stores the
 * credentials through Activity_Main.db.add_pass and passes a string such as "*1234*A*E*1#" to
 * sendSMS. sendSMS2 picks Bluetooth, the messaging app or SmsManager, and add_log with
 * update_deliver records each outcome under a random reference. On first use a tutorial chains up
 * to three showcase hints.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.calrenor.osmdroid.R;
import com.material.Custom_toast;
import com.material.Set_font;

/**
 * Keeps no copy of the device credentials. Every command reads the current text of
 * Operation_fragment's static serial, pass and number views at the moment of the click, so an edit
 * there takes effect on the next press without rebuilding this fragment.
 */
public class Specail1_frag extends Fragment {
    /**
     * Context taken from the inflater in onCreateView. Every dialog, toast, receiver registration
     * and log write later goes through it, so none of the listeners may run before onCreateView
     * has set it.
     */
    private Context contx;
    /**
     * The toast currently on screen. Each new message cancels it first, so rapid presses or quick
     * send and delivery reports replace one another instead of queuing one after another.
     */
    Toast t;
    String typeid, typename;
    View ll_antitheft, ll_device, ll_parkFence;
    /**
     * Shared by every dialog the click listener opens. Each case refills it from that dialog's own
     * window before widening it, so no setting carries over from an earlier dialog.
     */
    WindowManager.LayoutParams lp;
    /**
     * Buttons targeted by the second and third tutorial hints. They are assigned near the end of
     * onCreateView, so the hint methods may only run after that point.
     */
    View vi_antitheft, vi_parkOn;
    /**
     * Kept as fields so that each hint's own click handler can hide it once the user taps.
     */
    ShowcaseView scv_device, scv_parkfence;
    ScrollView scroll;
    /**
     * The serial as a number, used only to choose which buttons are shown. It keeps 80000.0 when
     * the serial text does not parse, which is above the 71000.0 cutoff in onCreateView, so an
     * unreadable serial is treated like a high one.
     */
    Double deviceSerial = 80000.0;

    /**
     * Inflates the layout, filters the visible buttons and wires them to the shared listener o.
     * The order matters: deviceSerial must be parsed before the visibility checks, and
     * vi_antitheft and vi_parkOn must be set before the tutorial can start.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for the later callbacks, which have no inflater of their own.
        contx = inflater.getContext();
        View v = inflater.inflate(R.layout.special_operation, container, false);
        scroll = (ScrollView) v.findViewById(R.id.scrollView1);
        Set_font.setkoodakFont(contx, v);


        // A non-numeric or empty serial throws NumberFormatException, which the catch only prints,
        // leaving deviceSerial at its default. For example "70500" gives 70500.0, while "AB12"
        // keeps 80000.0.
        try {
            deviceSerial = Double.parseDouble(Operation_fragment.serial.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // One listener serves every command button and dispatches on the id of the pressed view.
        // Its fields are shared by all cases, so each case overwrites warn_dl, layout, bt_ok and
        // bt_cancel when it opens a dialog. The inner callbacks read these fields when they are
        // clicked, not when they are created.
        OnClickListener o = new OnClickListener() {
            // Step counter for the off-confirmation dialog. The ok button resets it to 0, and the
            // cancel button reads it to choose between closing the dialog and showing a follow-up
            // prompt.
            int really = 0;
            Dialog warn_dl;
            LayoutInflater inflater;
            View layout;
            TextView tv_body;
            Button bt_ok, bt_cancel;

            @Override
            public void onClick(View view) {
                // Every command puts the password right after the leading star, so any length
                // other than four characters stops here with a toast, and nothing is stored or
                // sent. An empty field, of length 0, is rejected the same way.
                if (Operation_fragment.pass.getText().length() != 4) {
                    if (t != null)
                        t.cancel();
                    // The toast text asks for a correct password; the earlier toast, if any, is
                    // cancelled first so the two do not stack.
                    t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.correct_pass));
                    t.show();
                } else

                    switch (view.getId()) {
                        // Switching on asks for confirmation first. The command only goes out from
                        // the dialog's ok button, so closing the dialog sends nothing.
                        case R.id.bt_on:
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // Fetched from the system service each time a dialog is built; this
                            // field shadows the onCreateView parameter of the same name.
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated without a parent; setContentView below places it inside the
                            // dialog's window.
                            layout = inflater.inflate(R.layout.yes_no_dialog, null);
                            Set_font.setkoodakFont(contx, layout);


                            warn_dl.setContentView(layout);
                            tv_body = (TextView) layout.findViewById(R.id.tv_body);
                            // The shared yes/no layout gets its question text per case, so the
                            // same layout serves both the on and the off confirmation.
                            tv_body.setText(R.string.realy_on);

                            bt_ok = (Button) layout.findViewById(R.id.bt_ok);
                            bt_ok.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Stores serial, current password and phone number before
                                    // sending. The text is "*" + pass + "*A*E*1#", so password
                                    // 1234 gives "*1234*A*E*1#".
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*E*1#", getString(R.string.turn_switch_on), EventType.On, LogTypes.turnOngassStation, Operation_fragment.serial.getText().toString());
                                    // The dialog closes after the send call returns, whichever
                                    // transport sendSMS picked.
                                    warn_dl.dismiss();
                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            // Starts from the dialog window's current attributes so that only
                            // width and height change. Width fills the screen and height wraps the
                            // content.
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            // The widened attributes and centred gravity are applied after show,
                            // once the dialog's window is on screen.
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);

                            break;
                        case R.id.bt_off:
                            warn_dl = new Dialog(contx);
                            // Unlike the on dialog, this one cannot be closed by the back key or a
                            // touch outside it; only its two buttons end it.
                            warn_dl.setCancelable(false);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.yes_no_dialog, null);
                            Set_font.setkoodakFont(contx, layout);
                            warn_dl.setContentView(layout);
                            tv_body = (TextView) layout.findViewById(R.id.tv_body);
                            tv_body.setText(R.string.realy_off);

                            bt_ok = (Button) layout.findViewById(R.id.bt_ok);
                            bt_ok.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    // Same format as switching on, with 0 in the last field, for
                                    // example "*1234*A*E*0#".
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*E*0#", getString(R.string.turn_switch_off), EventType.Off, LogTypes.turnOffgassStation, Operation_fragment.serial.getText().toString());
                                    // Reset so that a cancel press in a later off dialog takes the
                                    // plain close path.
                                    really = 0;

                                    warn_dl.dismiss();


                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // With really at 1, cancel does not close the dialog. The body
                                    // switches to a follow-up prompt, both button labels are reset
                                    // and really moves to 2. Any other value resets it to 0 and
                                    // dismisses the dialog.
                                    if (really == 1) {
                                        tv_body.setText(R.string.go_to_off);
                                        bt_ok.setText(R.string.ok);
                                        bt_cancel.setText(R.string.cancel);
                                        really = 2;
                                    } else {
                                        really = 0;
                                        warn_dl.dismiss();
                                    }

                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);

                            break;
                        // Reset is sent at once, with no confirmation dialog. With password 1234
                        // the text is "*1234*c*s*8#"; this is the only command whose letters are
                        // lower case.
                        case R.id.bt_reset://---------------reset
                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*c*s*8#", getString(R.string.reset_device), EventType.Reset, LogTypes.resetGPS, Operation_fragment.serial.getText().toString());
                            break;


                        case R.id.bt_pass://---------------------pass device
                            // Declared final and local, unlike warn_dl, because the inner
                            // listeners capture it directly.
                            final Dialog ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Reuses the recharge layout, relabelling its title and input hint so
                            // that it asks for a new password.
                            layout = inflater.inflate(R.layout.recharge_dialog, null);
                            Set_font.setkoodakFont(contx, layout);

                            ch_dl.setContentView(layout);
                            ((TextView) layout.findViewById(R.id.tv_from)).setText(R.string.new_pass);
                            final EditText tv_code = (EditText) layout.findViewById(R.id.et_code);
                            tv_code.setHint(R.string.pass_hint);
                            bt_ok = (Button) layout.findViewById(R.id.bt_ok);
                            bt_ok.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The new password must be exactly four characters, the same
                                    // rule applied to the current one. The message authenticates
                                    // with the current password and carries the new one, so
                                    // current 1234 and new 5678 give "*1234*P*5678#".
                                    if (tv_code.getText().toString().length() == 4) {
                                        // Stores the pass field as it stands now, which is the
                                        // password this message authenticates with. The new code
                                        // exists only inside the message text.
                                        Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());

                                        sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*P*" + tv_code.getText().toString() + "#", getString(R.string.change_device_pass), EventType.Password, LogTypes.changeGPSpass, Operation_fragment.serial.getText().toString());
                                        // The dialog closes only after a valid code is sent; a
                                        // wrong length leaves it open so the user can correct the
                                        // entry.
                                        ch_dl.dismiss();

                                    } else {
                                        // A wrong-length code only shows a length hint; nothing is
                                        // stored or sent.
                                        if (t != null)
                                            t.cancel();
                                        t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.pass_len));
                                        t.show();
                                    }
                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);


                            break;
                        // Opens a numeric input dialog for the park-fence size. The value is
                        // checked only when ok is pressed.
                        case R.id.bt_parkDistance://-----------park distance
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.dialog_distance, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);

                            bt_ok = (Button) layout.findViewById(R.id.bt_ok);
                            final EditText et_distPark = (EditText) layout.findViewById(R.id.et_distance);
                            bt_ok.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        // parseInt throws for empty or non-numeric text and for
                                        // numbers outside the int range. The catch turns each of
                                        // these into the same error toast shown for a value that
                                        // is not positive.
                                        int size = Integer.parseInt(et_distPark.getText().toString());
                                        // Zero and negative numbers are rejected. An input of 200
                                        // sends "*1234*A*F*T*200#", while 0 or -5 only shows the
                                        // error and leaves the dialog open for another try.
                                        if (size > 0) {
                                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*F*T*" + size + "#", getString(R.string.change_park_diameter), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                            // The dismiss is reached only on a successful send, so
                                            // every error path keeps the dialog up.
                                            warn_dl.dismiss();
                                        } else
                                            Custom_toast.showCustomAlert(contx, contx.getString(R.string.error_in_operation));
                                    } catch (Exception e) {
                                        Custom_toast.showCustomAlert(contx, contx.getString(R.string.error_in_operation));
                                        e.printStackTrace();
                                    }
                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);

                            break;
                        // Park off and park on are sent immediately as "*1234*A*F*D#" and
                        // "*1234*A*F*A#"; both are logged with the same event and log type as
                        // switching on.
                        case R.id.bt_parkOff://------------------park off
                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*F*D#", getString(R.string.deactive_park), EventType.On, LogTypes.turnOngassStation, Operation_fragment.serial.getText().toString());
                            break;
                        case R.id.bt_parkOn://--------------------------park on
                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*F*A#", getString(R.string.active_park), EventType.On, LogTypes.turnOngassStation, Operation_fragment.serial.getText().toString());
                            break;
                        // Two buttons send the same jammer command with 1 or 0 appended, giving
                        // "*1234*A*F*J*1#" or "*1234*A*F*J*0#". Both close the dialog after
                        // sending, and the integers are concatenated into the string, so they
                        // appear as digits.
                        case R.id.bt_jammer://-----------------jammer detect
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.dialog_jammer_detect, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);


                            layout.findViewById(R.id.bt_active).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*F*J*" + 1 + "#", getString(R.string.jammer_detect), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });
                            // The deactivate button differs from activate only in the trailing 0.
                            layout.findViewById(R.id.bt_deactivate).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*F*J*" + 0 + "#", getString(R.string.jammer_detect), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);
                            break;
                        // Sleep mode reuses the switch-detect layout and relabels its title. Its
                        // commands differ from switch detect only in the third field, S here
                        // against 4 there, for example "*1234*C*S*S*1#".
                        case R.id.bt_Sleep://---------------------------------------------------------sleep mode
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.switch_detect, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);
                            ((TextView) layout.findViewById(R.id.textView1)).setText("حالت کم مصرف");

                            layout.findViewById(R.id.bt_active).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    // Logged under the same activate and deactivate labels that
                                    // switch detect uses.
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*C*S*S*" + 1 + "#", getString(R.string.activate_switch), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_deactivate).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*C*S*S*" + 0 + "#", getString(R.string.deactivate_switch), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);
                            break;

                        // Sends "*1234*C*S*4*1#" to activate or "*1234*C*S*4*0#" to deactivate,
                        // closing the dialog after either button.
                        case R.id.bt_switchDetect:// switch detect active or deactive
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.switch_detect, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);


                            layout.findViewById(R.id.bt_active).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*C*S*4*" + 1 + "#", getString(R.string.activate_switch), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_deactivate).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*C*S*4*" + 0 + "#", getString(R.string.deactivate_switch), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);
                            break;
                        // Alarm and door commands go out at once without a dialog: A*A for the
                        // alarm and A*D for the door, each followed by 1 for on or open and 0 for
                        // off or closed, for example "*1234*A*D*1#".
                        case R.id.bt_alarmOn://---------------------alarmon
                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*A*1#", getString(R.string.active_alarm), EventType.On, LogTypes.turnOngassStation, Operation_fragment.serial.getText().toString());
                            break;
                        case R.id.bt_alarmOff://----------------------alarmoff
                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*A*0#", getString(R.string.deactive_alarm), EventType.On, LogTypes.turnOngassStation, Operation_fragment.serial.getText().toString());
                            break;
                        // Opening the door is sent as soon as the button is pressed, with no
                        // confirmation step.
                        case R.id.bt_openDoor:// ---------------door open
                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*D*1#", getString(R.string.open_door), EventType.On, LogTypes.turnOngassStation, Operation_fragment.serial.getText().toString());
                            break;
                        case R.id.bt_closeDoor://-----------------door close
                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*A*D*0#", getString(R.string.close_door), EventType.On, LogTypes.turnOngassStation, Operation_fragment.serial.getText().toString());
                            break;
                        // Eight buttons set outputs 1 to 4 on or off; for example output 3 off
                        // gives "*1234*D*S*P*3*0#". None of them dismisses the dialog, so several
                        // outputs can be changed in one visit, and only cancel closes it.
                        case R.id.bt_SetPin://---------------pin setting
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.dialog_set_pin, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);


                            layout.findViewById(R.id.bt_pin1On).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    // The output number is the fourth field and the state the
                                    // fifth, here output 1 set to 1.
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*1*1#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_pin1off).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*1*0#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_pin2on).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*2*1#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_pin2off).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*2*0#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_pin3on).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*3*1#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_pin3off).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*3*0#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_pin4on).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*4*1#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_pin4off).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*P*4*0#", getString(R.string.change_output), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });

                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);
                            break;
                        // Two buttons send "*1234*C*S*9*1#" or "*1234*C*S*9*0#", each logged with
                        // the personal-alarm label, and both close the dialog.
                        case R.id.bt_DoorConfig://--------------------door configuration
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.dialog_door_config, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);


                            layout.findViewById(R.id.bt_pin_on).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*C*S*9*1#", getString(R.string.personal_alarm), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_pin_off).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*C*S*9*0#", getString(R.string.personal_alarm), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                    warn_dl.dismiss();
                                }
                            });

                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);
                            break;
                        // Same validation as the park distance dialog, but it sends
                        // "*1234*C*S*7*<n>#", so 50 gives "*1234*C*S*7*50#". A blank, zero or
                        // non-numeric entry shows the error toast and keeps the dialog open.
                        case R.id.bt_distance://-------------device distcance send
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.dialog_distance, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);

                            bt_ok = (Button) layout.findViewById(R.id.bt_ok);
                            // A separate final local from et_distPark, because each dialog's
                            // listener must capture the field of its own layout.
                            final EditText et_dist = (EditText) layout.findViewById(R.id.et_distance);
                            bt_ok.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    try {
                                        int size = Integer.parseInt(et_dist.getText().toString());
                                        if (size > 0) {
                                            Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                            sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*C*S*7*" + size + "#", getString(R.string.change_distance), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                            warn_dl.dismiss();
                                        } else
                                            Custom_toast.showCustomAlert(contx, contx.getString(R.string.error_in_operation));
                                    } catch (Exception e) {
                                        Custom_toast.showCustomAlert(contx, contx.getString(R.string.error_in_operation));
                                        e.printStackTrace();
                                    }
                                }
                            });
                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);

                            break;
                        // Four buttons switch the analog and digital inputs on or off: D*S*A for
                        // analog and D*S*D for digital, then 1 or 0. As with the pin dialog, none
                        // of them closes it, so both kinds can be set before pressing cancel.
                        case R.id.bt_extraInput://-------------------analog/digital inputs
                            warn_dl = new Dialog(contx);
                            warn_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = inflater.inflate(R.layout.dialog_set_output, null);
                            Set_font.setkoodakFont(contx, layout);

                            warn_dl.setContentView(layout);


                            layout.findViewById(R.id.bt_active_analog).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    // All four input commands use the same send_inputs label in
                                    // the log, so only the message text tells them apart.
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*A*1#", getString(R.string.send_inputs), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_deactive_analog).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*A*0#", getString(R.string.send_inputs), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_actice_digital).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*D*1#", getString(R.string.send_inputs), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });
                            layout.findViewById(R.id.bt_deactive_digital).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(), Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*D*S*D*0#", getString(R.string.send_inputs), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString());
                                }
                            });

                            bt_cancel = (Button) layout.findViewById(R.id.bt_cancell);
                            bt_cancel.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    warn_dl.dismiss();
                                }
                            });
                            lp = new LayoutParams();
                            lp.copyFrom(warn_dl.getWindow().getAttributes());
                            lp.width = LayoutParams.MATCH_PARENT;
                            lp.height = LayoutParams.WRAP_CONTENT;
                            warn_dl.show();
                            warn_dl.getWindow().setAttributes(lp);
                            warn_dl.getWindow().setGravity(Gravity.CENTER);
                            break;

                    }
            }
        };


        // Makes the container of special buttons visible. The four basic commands are wired here,
        // before the device-dependent filtering, because no branch below hides reset or pass.
        LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_special_bt);
        ll.setVisibility(View.VISIBLE);
        // Final, although only the listener line below uses it.
        final Button bt_off = (Button) v.findViewById(R.id.bt_off);
        Button bt_on = (Button) v.findViewById(R.id.bt_on);
        Button bt_set = (Button) v.findViewById(R.id.bt_reset);
        Button bt_pass = (Button) v.findViewById(R.id.bt_pass);

        bt_off.setOnClickListener(o);
        bt_on.setOnClickListener(o);
        bt_set.setOnClickListener(o);
        bt_pass.setOnClickListener(o);

        ll_antitheft = v.findViewById(R.id.ll_antitheft);
        ll_device = v.findViewById(R.id.ll_devicetotal);
        ll_parkFence = v.findViewById(R.id.ll_parkfence);


        // Serials below 71000 get only the basic commands plus sleep and distance, with twelve
        // buttons hidden. For instance 70500.0 takes this branch, while 80000.0, which is also the
        // value left after a failed parse, moves on to the type checks.
        if (deviceSerial < 71000.0) {
            v.findViewById(R.id.bt_switchDetect).setVisibility(View.GONE);
            v.findViewById(R.id.bt_DoorConfig).setVisibility(View.GONE);
            v.findViewById(R.id.bt_SetPin).setVisibility(View.GONE);
            v.findViewById(R.id.bt_extraInput).setVisibility(View.GONE);
            v.findViewById(R.id.bt_alarmOff).setVisibility(View.GONE);
            v.findViewById(R.id.bt_alarmOn).setVisibility(View.GONE);
            v.findViewById(R.id.bt_openDoor).setVisibility(View.GONE);
            v.findViewById(R.id.bt_closeDoor).setVisibility(View.GONE);
            v.findViewById(R.id.bt_parkOff).setVisibility(View.GONE);
            v.findViewById(R.id.bt_parkOn).setVisibility(View.GONE);
            v.findViewById(R.id.bt_jammer).setVisibility(View.GONE);
            v.findViewById(R.id.bt_parkDistance).setVisibility(View.GONE);
        } else if (!Activity_Main.isParak) {//not parak
            v.findViewById(R.id.bt_DoorConfig).setVisibility(View.GONE);
            v.findViewById(R.id.bt_Sleep).setVisibility(View.GONE);
            // The normal type loses extra inputs, pins, alarm, door and jammer buttons, keeping
            // on, off, switch detect, distance and the park buttons.
            if (Operation_fragment.devType == Device.TYPE_NORMAL) {
                v.findViewById(R.id.bt_extraInput).setVisibility(View.GONE);
                v.findViewById(R.id.bt_SetPin).setVisibility(View.GONE);
                //--------------antitheft
                v.findViewById(R.id.bt_alarmOff).setVisibility(View.GONE);
                v.findViewById(R.id.bt_alarmOn).setVisibility(View.GONE);
                v.findViewById(R.id.bt_openDoor).setVisibility(View.GONE);
                v.findViewById(R.id.bt_closeDoor).setVisibility(View.GONE);
                //----------------------------------
                v.findViewById(R.id.bt_jammer).setVisibility(View.GONE);
                //----------------------
                v.findViewById(R.id.bt_DoorConfig).setVisibility(View.GONE);

            } else if (Operation_fragment.devType == Device.TYPE_ALARM) {
                // The alarm type keeps the alarm, door and jammer buttons and drops only extra
                // inputs and pins.
                v.findViewById(R.id.bt_extraInput).setVisibility(View.GONE);
                v.findViewById(R.id.bt_SetPin).setVisibility(View.GONE);
            } else if (Operation_fragment.devType == Device.TYPE_COMPANY) {
                //--------------antitheft
                v.findViewById(R.id.bt_alarmOff).setVisibility(View.GONE);
                // The company type loses the alarm and door buttons, jammer, switch detect and
                // even the on and off buttons, but keeps extra inputs and pins.
                v.findViewById(R.id.bt_alarmOn).setVisibility(View.GONE);
                v.findViewById(R.id.bt_openDoor).setVisibility(View.GONE);
                v.findViewById(R.id.bt_closeDoor).setVisibility(View.GONE);
                //----------------------------------
                v.findViewById(R.id.bt_jammer).setVisibility(View.GONE);
                //----------------------
                v.findViewById(R.id.bt_DoorConfig).setVisibility(View.GONE);
                v.findViewById(R.id.bt_switchDetect).setVisibility(View.GONE);
                v.findViewById(R.id.bt_on).setVisibility(View.GONE);
                v.findViewById(R.id.bt_off).setVisibility(View.GONE);


            } else if (Operation_fragment.devType == Device.TYPE_DOOR) {
                // The door type is hidden the same two buttons as the alarm type, extra inputs and
                // pins.
                v.findViewById(R.id.bt_extraInput).setVisibility(View.GONE);
                v.findViewById(R.id.bt_SetPin).setVisibility(View.GONE);
            }
        }

        //--------------------------------------normal items
        v.findViewById(R.id.bt_Sleep).setOnClickListener(o);
        // Listeners are attached whether or not a button was hidden above. A view set to GONE
        // receives no touches, so hiding it is enough to keep its command from being sent.
        v.findViewById(R.id.bt_switchDetect).setOnClickListener(o);
        v.findViewById(R.id.bt_distance).setOnClickListener(o);
        v.findViewById(R.id.bt_DoorConfig).setOnClickListener(o);
        v.findViewById(R.id.bt_SetPin).setOnClickListener(o);
        v.findViewById(R.id.bt_extraInput).setOnClickListener(o);
        //-----------------------
        v.findViewById(R.id.bt_alarmOff).setOnClickListener(o);
        v.findViewById(R.id.bt_alarmOn).setOnClickListener(o);
        v.findViewById(R.id.bt_openDoor).setOnClickListener(o);
        v.findViewById(R.id.bt_closeDoor).setOnClickListener(o);
        //-----------------
        v.findViewById(R.id.bt_parkOff).setOnClickListener(o);
        // Park buttons are wired for all devices; the serial-range branch is the only one above
        // that hides them.
        v.findViewById(R.id.bt_parkOn).setOnClickListener(o);
        v.findViewById(R.id.bt_jammer).setOnClickListener(o);
        v.findViewById(R.id.bt_parkDistance).setOnClickListener(o);

        //------------------------------------item for tutorioal
        vi_antitheft = v.findViewById(R.id.bt_alarmOn);
        // Both tutorial targets are taken after the visibility filtering, and the hint methods
        // check their visibility before pointing at them.
        vi_parkOn = v.findViewById(R.id.bt_parkOn);

        Bundle bu = getArguments();
        bu.getString("id");

        // Starts the first hint of the tutorial chain only when Pref reports the SET1 hint; the
        // other two hints are reached only through its click handler.
        Pref pr = new Pref(getActivity());
        if (pr.GetAndClearHint(Pref.SET1)) {
            StartToturialDevice();
        }


        return v;
    }

    /**
     * First hint, pointing at tb_1 with a manual position of x 0 and y 150. Its click handler
     * hides it and calls ShowParkFenceHint, which is the only way the later hints appear.
     */
    private void StartToturialDevice() {
        scv_device = new ShowcaseView.Builder(getActivity())
                .withMaterialShowcase()
                .setTarget(new ViewTarget(R.id.tb_1, getActivity()))
                .setContentTitle(R.string.hint_device_title)
                .setContentText(R.string.hint_device).
                        setStyle(R.style.CustomShowcaseTheme2)
                .hasManualPosition(true)
                .xPostion(0)
                .yPostion(150)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Hides this hint before the next one is built, so two overlays are not
                        // shown at once.
                        scv_device.hide();
                        ShowParkFenceHint();
                    }
                })
                .build();
        // Forces the text below the highlighted area, once build has created the view.
        scv_device.forceTextPosition(ShowcaseView.BELOW_SHOWCASE);

    }


    /**
     * Last hint in the chain, pointing at the alarm-on button. It has no click handler of its own
     * and closes on a touch outside it.
     */
    private void ShowAntiThefthHint() {
        new ShowcaseView.Builder(getActivity())
                .setTarget(new ViewTarget(vi_antitheft))
                .setContentTitle(R.string.hint_antiTheft_title)
                .setContentText(R.string.hint_antiterft).
                setStyle(R.style.CustomShowcaseTheme2)
                .hasManualPosition(true)
                .xPostion(0)
                .yPostion(10)
                .hideOnTouchOutside()
                .build();

    }

    /**
     * Shows the park-fence hint only when the park-on button is visible. If the device filtering
     * hid that button, the chain stops here and the antitheft hint is never shown either.
     */
    private void ShowParkFenceHint() {
        if (vi_parkOn.getVisibility() == View.VISIBLE)
            scv_parkfence = new ShowcaseView.Builder(getActivity())
                    .withMaterialShowcase()
                    .setTarget(new ViewTarget(vi_parkOn))
                    .setContentTitle(R.string.hint_park_fence_title)
                    .setContentText(R.string.hint_park_fence)
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The scroll and the next hint are posted to the scroll view's queue,
                            // so they run after this click has been handled. The park hint is
                            // hidden in the same runnable, after the antitheft hint has been
                            // built.
                            scroll.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Scrolls to the bottom so the alarm button is on screen
                                    // before the hint targets it. When that button is GONE, the
                                    // scroll and the hint are skipped, but the current hint still
                                    // closes.
                                    if (vi_antitheft.getVisibility() != View.GONE) {
                                        scroll.fullScroll(ScrollView.FOCUS_DOWN);
                                        ShowAntiThefthHint();
                                    }
                                    scv_parkfence.hide();
                                }
                            });


                        }
                    })
                    .build();
    }

    /**
     * Creates the fragment with its id in the arguments bundle. onCreateView calls getArguments()
     * and reads from that bundle, so the fragment is meant to be built through this method.
     */
    public static Specail1_frag newInstance(String id) {

        Specail1_frag f = new Specail1_frag();
        // Supply the id as an argument.
        Bundle args = new Bundle();
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    /**
     * Entry point for every command. It delegates to sendSMS2 and returns; only if that throws
     * does it fall back to opening the messaging app with the text prefilled. The fallback cannot
     * learn the outcome, so it logs "sent_ok" and marks delivery "deliver_ok" at once under a
     * fresh reference.
     */
    public void sendSMS(final String phoneNumber, final String message, final String type,
                        final int eventtype, final int logtype, String serial) {

try{
    // The return skips the fallback below whenever sendSMS2 finishes without an exception,
    // whichever transport it used.
    sendSMS2(phoneNumber, message, type,  eventtype,logtype,serial);return;

}catch(Exception e){}
        // Random reference tying the log row to its delivery update; both calls below pass the
        // same String.valueOf(r).
        double r = Math.random();
        Uri sms = Uri.parse("smsto:" + phoneNumber);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, sms);

        smsIntent.putExtra("sms_body", message);
        // ACTION_SENDTO with an smsto: URI and an sms_body extra opens a composer addressed to the
        // number with the command filled in; the user still sends it from there.
        startActivity(smsIntent);
        add_log(phoneNumber, eventtype, logtype, type, "sent_ok", String.valueOf(r));
        // Marked delivered right after the log row is written, since this route gives no report
        // back.
        Activity_Main.db.update_deliver(String.valueOf(r), "deliver_ok");


    }

    /**
     * Chooses one of three transports. A connected Bluetooth socket wins unless the ch_only box is
     * ticked. Otherwise the messaging app is used when isBazar is set or the INAPPSMS setting is
     * "0". In every other case SmsManager sends directly, and two broadcast receivers report
     * sending and delivery.
     */
    public void sendSMS2(final String phoneNumber, final String message, final String type,
                         final int eventtype, final int logtype, String serial) {
        // Final so that the receivers can capture it. It is appended to both action names and used
        // as the log reference, so r = 0.42 gives "SMS_SENT_DEVICE0.42" and the log reference
        // "0.42".
        final double r = Math.random();

        // The null check comes first, so isConnected is never called on a missing socket; ticking
        // ch_only forces the SMS routes even when Bluetooth is up.
        if (!Operation_fragment.ch_only.isChecked() && Activity_Main.mBluetoothSocket != null && Activity_Main.mBluetoothSocket.isConnected()) {
            // Shows the Bluetooth indicator while this route is used. The command goes out through
            // BlueToothClass, and this branch writes no log row.
            Operation_fragment.bl_view.setVisibility(View.VISIBLE);
            Log.d("_blue", "sending bl");
            BlueToothClass blueToothClass = new BlueToothClass(contx);
            blueToothClass.send_data(message);
        } else {
            // Hides the Bluetooth indicator for both SMS routes below.
            Operation_fragment.bl_view.setVisibility(View.GONE);

            // The composer route logs "sent_ok" and "deliver_ok" at once, just like the fallback
            // in sendSMS, because it gets no result either.
            if (Activity_Main.isBazar || new Pref(contx).get_pref(Settings.INAPPSMS).equals("0")) {
                Uri sms = Uri.parse("smsto:" + phoneNumber);
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, sms);

                smsIntent.putExtra("sms_body", message);
                startActivity(smsIntent);
                add_log(phoneNumber, eventtype, logtype, type, "sent_ok", String.valueOf(r));
                Activity_Main.db.update_deliver(String.valueOf(r), "deliver_ok");
            } else {
                // Shows a sending toast now; the sent receiver replaces it with the result once
                // the radio reports.
                if (t != null)
                    t.cancel();
                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.sending_sms));
                t.show();
                Log.d("osm number", phoneNumber);
                SmsManager smsManager = SmsManager.getDefault();
                String SENT = "SMS_SENT_DEVICE" + r;
                String DELIVERED = "SMS_DELIVERED_DEVICE" + r;

                // The SENT and DELIVERED action strings must match the IntentFilters that the
                // receivers below are registered with. Otherwise the results never arrive. They
                // carry r, so each send's reports reach only its own receivers.
                PendingIntent sentPI = PendingIntent.getBroadcast(contx, 0,
                        new Intent(SENT), 0);

                // Built from the DELIVERED action so that the delivery report reaches the second
                // receiver registered below.
                PendingIntent deliveredPI = PendingIntent.getBroadcast(contx, 0,
                        new Intent(DELIVERED), 0);

                // Registered before sendTextMessage, so a report cannot arrive before anyone
                // listens. RESULT_OK logs "sent_ok" and every other code logs "send_err". Either
                // way the receiver unregisters itself, so each instance handles a single report.
                contx.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context arg0, Intent arg1) {
                        // The result code is the one SmsManager attached to the sent broadcast for
                        // this message.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.send_successfull));
                                // The log row for this route is written only here, once the send
                                // result is known, under reference r.
                                add_log(phoneNumber, eventtype, logtype, type, "sent_ok", String.valueOf(r));
                                t.show();
                                break;
                            default:
                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.err_send_sms));
                                add_log(phoneNumber, eventtype, logtype, type, "send_err", String.valueOf(r));
                                t.show();
                                break;
                        }
                        // Unregistering inside onReceive means a later send, with its own r, never
                        // reaches this receiver.
                        contx.unregisterReceiver(this);
                    }
                }, new IntentFilter(SENT));

//---------------------------------------------------deliver

                contx.registerReceiver(new BroadcastReceiver() {
                    // Delivery report: RESULT_OK marks the log row under reference r as
                    // "deliver_ok", and RESULT_CANCELED marks it "deliver_err". Any other code
                    // changes nothing, but the receiver still unregisters.
                    @Override
                    public void onReceive(Context arg0, Intent arg1) {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:

                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.deliver_successfull));
                                // Updates the row the sent receiver wrote, matched by the same
                                // String.valueOf(r).
                                Activity_Main.db.update_deliver(String.valueOf(r), "deliver_ok");
                                t.show();
                                break;
                            case Activity.RESULT_CANCELED:
                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE), getString(R.string.err_deliver_sms));
                                Activity_Main.db.update_deliver(String.valueOf(r), "deliver_err");
                                t.show();
                                break;
                        }
                        contx.unregisterReceiver(this);
                    }
                }, new IntentFilter(DELIVERED));

                // Sends the command as a single text. sentPI fires when the radio has sent it or
                // failed, and deliveredPI fires when the network reports delivery.
                smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
            }

        }

    }


    /**
     * Writes one log row holding the command label as the message, the event and log types, the
     * number, the user id from the "prefs" preferences (default "0"), the current time for both
     * time columns, the serial from Operation_fragment, the status string and the reference. When
     * DetectConnection reports a connection, Send_log.send_log_to_server() is called right after;
     * otherwise the row only stays in the database.
     */
    private void add_log(String phoneNumber, int eventtype, int logType, String message, String log_type, String ref) {

        Activity_Main.db.add_log(message, logType, eventtype, phoneNumber,
                contx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("nUserId", "0"), System.currentTimeMillis(),
                System.currentTimeMillis(), Operation_fragment.serial.getText().toString(), log_type, ref);

        // Upload is tried only while online; offline rows are written the same way, and this
        // method does not retry them.
        if (DetectConnection.checkInternetConnection(contx)) {
            Send_log.send_log_to_server();

        }
    }

    /**
     * Only logs and calls super; the button visibility set in onCreateView is not recomputed on
     * resume.
     */
    @Override
    public void onResume() {
        Log.d("osm", "resume");
        super.onResume();

    }

}
