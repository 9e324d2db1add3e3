// Stand-in for the Persian Material date/time picker's DatePickerDialog: a small replacement
// written for this project. An AlertDialog with three NumberPickers (year, month 1..12, day 1..31,
// in that order in one row); the positive button passes the choice on with a 0-based month.
package com.mohamadamin.persianmaterialdatetimepicker.date;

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
 * Shows plain number pickers with the day always 1..31 for any month. Unlike the library's Persian
 * calendar, it offers days a month lacks, such as day 31 of month 12.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private int year, monthOfYear, dayOfMonth;

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.monthOfYear = monthOfYear;
        dialog.dayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final NumberPicker y = picker(getActivity(), year - 100, year + 100, year);
        final NumberPicker m = picker(getActivity(), 1, 12, monthOfYear + 1);
        final NumberPicker d = picker(getActivity(), 1, 31, dayOfMonth);
        LinearLayout row = new LinearLayout(getActivity());
        row.setGravity(Gravity.CENTER);
        row.addView(y);
        row.addView(m);
        row.addView(d);
        return new AlertDialog.Builder(getActivity())
                .setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u062a\u0627\u0631\u06cc\u062e")
                .setView(row)
                .setPositiveButton("\u062a\u0623\u06cc\u06cc\u062f", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDateSet(DatePickerDialog.this, y.getValue(), m.getValue() - 1, d.getValue());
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
