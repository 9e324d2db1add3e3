/*
 * Two ways of showing a message in the Koodak font: a long toast using the custom_toast layout,
 * and a title-less dialog with a title, a body and an OK button. Both showCustomAlert overloads
 * build through CustomAlert and show at once; the first takes its inflater from the context.
 */
package com.material;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.calrenor.osmdroid.R;

public class Custom_toast {

    public static void showCustomAlert(Context context, String text) {
        CustomAlert(context, LayoutInflater.from(context), text).show();
    }

    public static void showCustomAlert(Context context, LayoutInflater inflater, String text) {
        CustomAlert(context, inflater, text).show();
    }

    // Builds the toast from custom_toast.xml without showing it.
    public static Toast CustomAlert(Context context, LayoutInflater inflater, String text) {
        View layout = inflater.inflate(R.layout.custom_toast, null);
        ((TextView) layout.findViewById(R.id.tv_toast)).setText(text);
        Set_font.setkoodakFont(context, layout);
        // A toast built with new Toast and setView shows the inflated layout as its whole view.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        return toast;
    }

    public static void show_dialog(Context context, String title, String text) {
        // Final so the OK listener can dismiss this dialog. Nothing is returned, so the button or
        // a standard cancel is the way to close it.
        final Dialog dialog = new Dialog(context);
        // Requested before setContentView, which Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(context).inflate(R.layout.info_dialog, null);
        ((TextView) layout.findViewById(R.id.tv_info_title)).setText(title);
        ((TextView) layout.findViewById(R.id.tv_info_body)).setText(text);
        layout.findViewById(R.id.bt_info_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Set_font.setkoodakFont(context, layout);
        dialog.setContentView(layout);
        dialog.show();
    }
}
