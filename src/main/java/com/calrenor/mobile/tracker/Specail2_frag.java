/*
 * Shows a panel of device-command buttons. Each button opens a dialog that builds one SMS command
 * of the form "*" + password + "*M*" + letter + "*" + argument + "#" and sends it to the number in
 * Operation_fragment. The shared click listener first checks that Operation_fragment.pass holds
 * exactly 4 characters, and each dialog's confirm button saves serial, password and number with
 * Activity_Main.db.add_pass before calling sendSMS. sendSMS2 chooses the route: Bluetooth when a
 * connected socket exists and ch_only is unchecked, otherwise SmsManager with sent and delivered
 * receivers, or the system messaging app. Each SMS route records the result through add_log and
 * db.update_deliver under one random id per send.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.calrenor.osmdroid.R;
import com.material.Custom_toast;
import com.material.Set_font;

public class Specail2_frag extends Fragment {
    /**
     * The toast currently on screen; every path cancels it before making a new one, so messages
     * replace each other instead of queuing.
     */
    Toast t;
    /**
     * Input box of whichever dialog was opened last; the confirm listeners read it when clicked,
     * not when the dialog was built.
     */
    EditText tv_code;
    /**
     * Reused for each dialog: it starts as a copy of the dialog window's attributes, then only
     * width and height are changed.
     */
    WindowManager.LayoutParams lp;
    /**
     * The most recently opened dialog; the confirm and cancel listeners dismiss it through this
     * field.
     */
    Dialog ch_dl;
    /**
     * Root view of the recharge, owner and valid-number dialogs; the AT-command and SIM-type
     * dialogs use locals instead.
     */
    View layout;
    LayoutInflater inflater;
    Button bt_cancel;
    private Context contx;

    /**
     * Inflates the panel, applies the font, and wires all eight buttons to one listener that
     * branches on the clicked view's id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because the dialogs, the SMS receivers, add_log and setUserVisibleHint
        // all use it; it stays null until this method has run.
        contx = inflater.getContext();
        View view = inflater.inflate(R.layout.special_operation_mobile, container, false);
        Set_font.setkoodakFont(contx, view);


        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Gate for every command: the password field must hold exactly 4 characters (for
                // example "1234"); any other length skips the switch and shows the correct_pass
                // alert instead.
                if (Operation_fragment.pass.getText().length() == 4) {
                    switch (v.getId()) {
                        // Recharge: sends "*" + pass + "*M*R*" + code + "#". The code is inserted
                        // exactly as typed, without the character replacement some other commands
                        // use.
                        case R.id.bt_charg:
                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // Overwrites the inflater field with the system inflater each time a
                            // dialog opens; the onCreateView parameter is not used here.
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = Specail2_frag.this.inflater.inflate(R.layout.recharge_dialog, null);
                            Set_font.setkoodakFont(contx, layout);

                            ch_dl.setContentView(layout);
                            tv_code = layout.findViewById(R.id.et_code);

                            layout.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The credentials are saved before the send starts, so they
                                    // are stored even if the send later fails or falls back to the
                                    // messaging app.
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*R*" + tv_code.getText().toString() + "#", getString(R.string.sim_charging),
                                            EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            // Each dialog ends with this same block: copy the window attributes,
                            // make the width MATCH_PARENT and the height WRAP_CONTENT, show the
                            // dialog, then apply the attributes and centre it.
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            // The attributes and gravity are applied after show(), to the window
                            // of the dialog that is now displayed.
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);

                            break;
                        // Reuses the recharge layout with a different heading and sends
                        // "*pass*M*C*Q*ATD" + escaped text + "#".
                        case R.id.bt_getCharge:
                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = Specail2_frag.this.inflater.inflate(R.layout.recharge_dialog, null);
                            Set_font.setkoodakFont(contx, layout);

                            ch_dl.setContentView(layout);
                            TextView tv_head = layout.findViewById(R.id.tv_from);
                            tv_head.setText(R.string.getcharge_command_edit);
                            tv_code = layout.findViewById(R.id.et_code);
                            layout.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    // In the user text, '*' becomes '@' and '#' becomes '%', so
                                    // the text cannot add field separators or an early terminator.
                                    // For example, "*1*2#" is sent as "@1@2%" followed by the
                                    // closing '#'.
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*C*Q*ATD" + tv_code.getText().toString().replace("*", "@").replace("#", "%") + "#",
                                            getString(R.string.getcharge_command_edit), EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);

                            break;

                        // One dialog holds two fields and two send buttons. Both send Config
                        // events; sub-command 1 carries the "before" text and sub-command 2 the
                        // "after" text, each escaped like the query command.
                        case R.id.bt_chargeCommand:
                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = Specail2_frag.this.inflater.inflate(R.layout.recharge_command_dialog, null);
                            Set_font.setkoodakFont(contx, layout);

                            ch_dl.setContentView(layout);

                            // Declared final because the anonymous click listeners below capture
                            // them; unlike tv_code, they are locals tied to this dialog.
                            final EditText et_after = layout.findViewById(R.id.et_code_after);
                            final EditText et_befor = layout.findViewById(R.id.et_code_pre);

                            layout.findViewById(R.id.bt_precharge).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    // Example: pass "1234" and before-text "a*b" produce
                                    // "*1234*M*C*1*a@b#".
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*C*1*" + et_befor.getText().toString().replace("*", "@").replace("#", "%") + "#",
                                            getString(R.string.charge_command_edit), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_after_charge).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*C*2*" + et_after.getText().toString().replace("*", "@").replace("#", "%") + "#",
                                            getString(R.string.charge_command_edit), EventType.Config, LogTypes.Config, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);

                            break;
                        // Same recharge layout, headed change_charge_unit; the typed value is sent
                        // unescaped as "*pass*M*P*" + value + "#".
                        case R.id.bt_changeRls:


                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = Specail2_frag.this.inflater.inflate(R.layout.recharge_dialog, null);
                            Set_font.setkoodakFont(contx, layout);

                            TextView tv_head2 = layout.findViewById(R.id.tv_from);
                            tv_head2.setText(R.string.change_charge_unit);

                            ch_dl.setContentView(layout);
                            tv_code = layout.findViewById(R.id.et_code);

                            layout.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*P*" + tv_code.getText().toString() + "#", getString(R.string.change_charge_unit),
                                            EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);

                            break;
                        // Owner number: uses the add-number layout, checks the input, adds a
                        // leading '+', and sends it with sub-command O.
                        case R.id.bt_owner:

                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = Specail2_frag.this.inflater.inflate(R.layout.dialog_addnumber, null);
                            Set_font.setkoodakFont(contx, layout);


                            ch_dl.setContentView(layout);
                            tv_code = layout.findViewById(R.id.et_mobile);
                            layout.findViewById(R.id.bt_addnum).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rejected when the text already contains '+' or is shorter
                                    // than 11 characters. The length is checked before trimming,
                                    // so surrounding spaces count toward the 11.
                                    if (tv_code.getText().toString().contains("+")||tv_code.getText().toString().length()<11) {
                                        Custom_toast.showCustomAlert(contx,"شماره تلفن را صحیح وارد کنید");
                                        return;

                                    }

                                        // The '+' is written back into the field, so the sent
                                        // value is, for example, "12345678901" → "+12345678901".
                                        tv_code.setText("+"+tv_code.getText().toString().trim());
                                        Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                                Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                        // The send uses the field after the '+' has been added. An
                                        // early return above leaves the dialog open so the user
                                        // can correct the number.
                                        sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*O*" + tv_code.getText().toString() + "#", getString(R.string.send_owner_number),
                                                EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                        ch_dl.dismiss();

                                }
                            });
                            layout.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);
                            // Opens an information dialog on top of the input dialog once it is
                            // shown.
                            Custom_toast.show_dialog(contx, contx.getString(R.string.info), contx.getString(R.string.ownerinfo));

                            break;

                        // Valid number: the same add-number layout with a 10-character hint. Input
                        // shorter than 10 characters is rejected; otherwise it is sent as typed
                        // with sub-command V and no '+'.
                        case R.id.bt_valid:

                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            layout = Specail2_frag.this.inflater.inflate(R.layout.dialog_addnumber, null);
                            Set_font.setkoodakFont(contx, layout);


                            ch_dl.setContentView(layout);
                            tv_code = layout.findViewById(R.id.et_mobile);
                            tv_code.setHint("9xxxxxxxxx");
                            layout.findViewById(R.id.bt_addnum).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only the minimum length is checked here; the text is neither
                                    // trimmed nor checked for '+', unlike the owner case.
                                    if (tv_code.getText().toString().length() < 10) {
                                        Custom_toast.showCustomAlert(contx,"شماره تلفن را صحیح وارد کنید");
                                        return;

                                    }
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*V*" + tv_code.getText().toString() + "#", getString(R.string.send_valid_number),
                                            EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();
                                }
                            });
                            layout.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);
                            // A warning dialog is shown over the input dialog, as in the owner
                            // case.
                            Custom_toast.show_dialog(contx, contx.getString(R.string.warning2), contx.getString(R.string.validnumber));

                            break;
                        // Free-form command: the typed text goes unescaped between "*pass*M*E*"
                        // and "#".
                        case R.id.bt_atCommand:
                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Kept in a local v2, so the layout field still points to the previous
                            // dialog's view.
                            View v2 = Specail2_frag.this.inflater.inflate(R.layout.recharge_dialog, null);
                            Set_font.setkoodakFont(contx, v2);

                            ch_dl.setContentView(v2);
                            TextView tv_h = v2.findViewById(R.id.tv_from);
                            tv_h.setText(R.string.send_command);
                            tv_code = v2.findViewById(R.id.et_code);
                            v2.findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*E*" + tv_code.getText().toString() + "#", getString(R.string.send_command),
                                            EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();
                                }
                            });
                            v2.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);
                            break;


                        // SIM type: two buttons send fixed commands with no argument,
                        // "*pass*M*S*M#" and "*pass*M*S*I#". tv_code is looked up but neither
                        // sender reads it.
                        case R.id.bt_change_sim:
                            ch_dl = new Dialog(contx);
                            ch_dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            Specail2_frag.this.inflater = (LayoutInflater) contx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View sims = Specail2_frag.this.inflater.inflate(R.layout.dialog_sim_type_config, null);
                            Set_font.setkoodakFont(contx, sims);

                            ch_dl.setContentView(sims);
                            tv_code = sims.findViewById(R.id.et_mobile);
                            sims.findViewById(R.id.bt_mci).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    // Only the final letter differs between the two buttons; the
                                    // password is the only variable part.
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*S*M#", getString(R.string.send_valid_number),
                                            EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();

                                }
                            });
                            sims.findViewById(R.id.bt_irancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Activity_Main.db.add_pass(Operation_fragment.serial.getText().toString(),
                                            Operation_fragment.pass.getText().toString(), Operation_fragment.number.getText().toString());
                                    sendSMS(Operation_fragment.number.getText().toString(), "*" + Operation_fragment.pass.getText().toString() + "*M*S*I#", getString(R.string.send_valid_number),
                                            EventType.Recharge, LogTypes.reCharge, Operation_fragment.serial.getText().toString(), contx);
                                    ch_dl.dismiss();

                                }
                            });
                            sims.findViewById(R.id.bt_cancell).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ch_dl.dismiss();
                                }
                            });
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(ch_dl.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            ch_dl.show();
                            ch_dl.getWindow().setAttributes(lp);
                            ch_dl.getWindow().setGravity(Gravity.CENTER);

                            break;

                    }


                } else {
                    // Password-length failure: replaces any visible toast with the correct_pass
                    // alert.
                    if (t != null)
                        t.cancel();
                    t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE), getString(R.string.correct_pass));
                    t.show();
                }
            }
        };
        // All eight buttons share the listener above. A button id missing from its switch would
        // pass the password check and then do nothing.
        view.findViewById(R.id.bt_charg).setOnClickListener(clickListener);
        view.findViewById(R.id.bt_chargeCommand).setOnClickListener(clickListener);
        view.findViewById(R.id.bt_getCharge).setOnClickListener(clickListener);
        view.findViewById(R.id.bt_changeRls).setOnClickListener(clickListener);
        view.findViewById(R.id.bt_owner).setOnClickListener(clickListener);
        view.findViewById(R.id.bt_valid).setOnClickListener(clickListener);
        view.findViewById(R.id.bt_atCommand).setOnClickListener(clickListener);
        view.findViewById(R.id.bt_change_sim).setOnClickListener(clickListener);


        return view;
    }

    /**
     * When this page becomes visible, it may start the SIM-card tutorial. contx is null until
     * onCreateView runs, so a visibility call before that does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (contx != null) {
                // The tutorial starts only when Pref.GetAndClearHint returns true for the SET2
                // key.
                if (new Pref(contx).GetAndClearHint(Pref.SET2))
                    StartToturialSimcard();
            }

        }
    }

    /**
     * Builds a showcase overlay that highlights the view with id tb_2 in the hosting activity. It
     * is placed manually at x 0, y 200 and closes when the user touches outside it.
     */
    private void StartToturialSimcard() {


        new ShowcaseView.Builder(getActivity())
                .withHoloShowcase()
                .setTarget(new ViewTarget(R.id.tb_2, getActivity()))
                .setContentTitle(R.string.hint_simcard_title)
                .setContentText(R.string.hint_simcard)
                .setStyle(R.style.CustomShowcaseTheme2)
                .hasManualPosition(true)
                .xPostion(0)
                .yPostion(200)
                .hideOnTouchOutside()
                .build();


    }

    /**
     * Factory with no arguments; the fragment takes all its input from Operation_fragment and
     * Activity_Main statics.
     */
    public static Specail2_frag newInstance() {
        return new Specail2_frag();
    }

    /**
     * Entry point for every command. It delegates to sendSMS2, and any exception thrown there
     * switches to handing the message to the system messaging app.
     */
    public void sendSMS(final String phonenumber, final String sms, final String type, final int eventtype, final int logtype, final String serial, final Context contx) {
        try {
            sendSMS2(phonenumber, sms, type, eventtype, logtype, serial, contx);
            
        } catch (Exception e) {
            // The fallback creates its own random id, because the id made inside sendSMS2 is not
            // available here.
            final double a = Math.random();
            Uri uri = Uri.parse("smsto:" + phonenumber);
            Intent sms_intent = new Intent(Intent.ACTION_SENDTO, uri);
            // Pre-fills the body through the "sms_body" extra on an ACTION_SENDTO smsto: intent,
            // so the user sends the message from the messaging app.
            sms_intent.putExtra("sms_body", sms);

            startActivity(sms_intent);
            // This path receives no sent or delivery broadcasts, so the log row is recorded as
            // sent and then marked delivered at once under the same id.
            add_log(phonenumber, eventtype, logtype, type, "sent_ok", String.valueOf(a));

            Activity_Main.db.update_deliver(String.valueOf(a), "deliver_ok");
        }
    }

    /**
     * Chooses one of three routes: Bluetooth, direct SmsManager send with result receivers, or an
     * ACTION_SENDTO intent. Only the two SMS routes write a log row.
     */
    public void sendSMS2(final String phonenumber, final String sms, final String type, final int eventtype, final int logtype, final String serial, final Context contx) {

        // SMS is used when ch_only is checked, when no Bluetooth socket exists, or when the socket
        // is not connected. Otherwise the command goes over Bluetooth. The null check comes first,
        // so isConnected() is never called on null.
        if (Operation_fragment.ch_only.isChecked() || Activity_Main.mBluetoothSocket == null || !Activity_Main.mBluetoothSocket.isConnected()) {

            // Hides the Bluetooth indicator on every SMS route; the Bluetooth branch shows it
            // instead.
            Operation_fragment.bl_view.setVisibility(View.GONE);
            // One random double serves as the id of this send. It appears in the broadcast action
            // names, in the log row written by add_log, and in update_deliver. For example, a =
            // 0.42 gives the action "SMS_SENT_DEVICE0.42" and the log id "0.42".
            final double a = Math.random();
            // A direct send happens only when Activity_Main.isBazar is false and the INAPPSMS
            // preference is not "0"; every other combination uses the messaging-app intent below.
            if (!Activity_Main.isBazar && !new Pref(contx).get_pref(Settings.INAPPSMS).equals("0")) {

                if (t != null)
                    t.cancel();
                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE), getString(R.string.sending_sms));
                t.show();

                Log.d("osm number", phonenumber);
                // The message carries the device password, so only its presence is logged
                Log.d("osm msg", "sending");
                // The sent and delivered PendingIntents below are passed to sendTextMessage; the
                // system broadcasts them once the send completes and again if a delivery report
                // arrives.
                SmsManager smsManager = SmsManager.getDefault();
                // Request code 0 is shared, but the actions differ and carry this call's id a, so
                // each send gets its own two PendingIntents. The action strings must match the
                // IntentFilters on the receivers below, or no result arrives.
                PendingIntent sentPI = PendingIntent.getBroadcast(contx, 0, new Intent("SMS_SENT_DEVICE" + a), 0);
                PendingIntent deliveredPI = PendingIntent.getBroadcast(contx, 0, new Intent("SMS_DELIVERED_DEVICE" + a), 0);

                // The receiver is registered before sendTextMessage is called, so the sent result
                // cannot arrive before a receiver exists for it.
                contx.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context arg0, Intent arg1) {
                        // A sent result of RESULT_OK writes the log row with "sent_ok". Any other
                        // code, including radio or service errors, writes it with "send_err".
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE), getString(R.string.send_successfull));
                                add_log(phonenumber, eventtype, logtype, type, "sent_ok", String.valueOf(a));
                                t.show();

                                break;
                            // Every non-OK result code takes this branch, so each sent broadcast
                            // produces exactly one log row.
                            default:
                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE), getString(R.string.err_send_sms));
                                add_log(phonenumber, eventtype, logtype, type, "send_err", String.valueOf(a));


                                t.show();
                                break;
                        }
                        // The receiver unregisters itself after the first broadcast, because the
                        // action is unique to this send and no second result is expected.
                        contx.unregisterReceiver(this);

                    }
                }, new IntentFilter("SMS_SENT_DEVICE" + a));
                // The delivery receiver updates the row created by the sent receiver, matched by
                // the same id a, instead of adding a new one.
                contx.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:

                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE), getString(R.string.deliver_successfull));

                                Activity_Main.db.update_deliver(String.valueOf(a), "deliver_ok");


                                t.show();

                                break;
                            // Only RESULT_OK and RESULT_CANCELED change the row; any other code
                            // leaves the delivery status as it was but still unregisters the
                            // receiver below.
                            case Activity.RESULT_CANCELED:

                                if (t != null)
                                    t.cancel();
                                t = Custom_toast.CustomAlert(contx, (LayoutInflater) contx.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE), getString(R.string.err_deliver_sms));
                                Activity_Main.db.update_deliver(String.valueOf(a), "deliver_err");

                                t.show();
                                break;
                        }
                        // Unregisters after one broadcast. If no delivery report ever arrives,
                        // this receiver stays registered on contx.
                        contx.unregisterReceiver(this);
                    }
                }, new IntentFilter("SMS_DELIVERED_DEVICE" + a));
                // The service-center argument is null, so the default SMS center is used. The
                // message is sent as a single text part, with the PendingIntents that trigger the
                // two receivers above.
                smsManager.sendTextMessage(phonenumber, null, sms, sentPI, deliveredPI);
            } else {
                // The same messaging-app handoff as the fallback in sendSMS: the row is logged as
                // sent and marked delivered immediately, without any broadcast.
                Uri uri = Uri.parse("smsto:" + phonenumber);
                Intent sms_intent = new Intent(Intent.ACTION_SENDTO, uri);
                sms_intent.putExtra("sms_body", sms);
                startActivity(sms_intent);
                add_log(phonenumber, eventtype, logtype, type, "sent_ok", String.valueOf(a));
                Activity_Main.db.update_deliver(String.valueOf(a), "deliver_ok");

            }
        } else {
            // Bluetooth route: the indicator is shown and the same command string that SMS would
            // carry is written to the device. This route writes no log row and makes no delivery
            // update.
            Operation_fragment.bl_view.setVisibility(View.VISIBLE);
            Log.d("_blue", "sending bl");
            BlueToothClass bl = new BlueToothClass(contx);
            bl.send_data(sms);
        }
    }

    /**
     * Writes one row to the shared database and then tries to upload the logs. mess is "sent_ok"
     * or "send_err", and id links the row to later update_deliver calls.
     */
    private void add_log(String phonenumber, int eventtype, int logtype, String type, String mess, String id) {


        // The user id comes from the "prefs" file, key "nUserId", and defaults to "0" when it has
        // not been stored.
        SharedPreferences settings = contx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The current time is passed twice, for two separate time columns. The serial is read from
        // Operation_fragment at logging time, not when the command was built.
        Activity_Main.db.add_log(type, logtype, eventtype, phonenumber, settings.getString("nUserId", "0"),
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                Operation_fragment.serial.getText().toString(),
                mess,
                id


        );
        // The upload is attempted only when DetectConnection reports internet access; otherwise
        // the row stays only in the local database.
        if (DetectConnection.checkInternetConnection(contx))
            Send_log.send_log_to_server();


    }
}
