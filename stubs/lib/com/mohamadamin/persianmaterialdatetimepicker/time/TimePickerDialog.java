// Stand-in for the Persian Material date/time picker's TimePickerDialog: a small replacement
// written for this project. An AlertDialog with two NumberPickers (hour 0..23, minute 0..59, in
// that order in one row); the positive button passes the choice on. Always 24-hour.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Ignores is24HourMode and always shows a 0..23 hour picker, unlike the library, which offers a
 * 12-hour AM/PM face when it is false. onTimeSet also gets null as its view.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay, minute;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = hourOfDay;
        dialog.minute = minute;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker h = picker(getActivity(), 0, 23, hourOfDay);
        final NumberPicker m = picker(getActivity(), 0, 59, minute);
        LinearLayout row = new LinearLayout(getActivity());
        row.setGravity(Gravity.CENTER);
        row.addView(h);
        row.addView(m);
        return new AlertDialog.Builder(getActivity())
                .setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u0633\u0627\u0639\u062a")
                .setView(row)
                .setPositiveButton("\u062a\u0623\u06cc\u06cc\u062f", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onTimeSet(null, h.getValue(), m.getValue());
                    }
                })
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", null)
                .create();
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker p = new NumberPicker(context);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(value);
        return p;
    }
}
