/*
 * Builds a title-less dialog whose content is the custom_progress layout, with the given text in
 * tv_progress and the Koodak font applied.
 */
package com.material;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calrenor.osmdroid.R;

public class Custom_progress {

    // Returns the progress dialog unshown; the caller shows and dismisses it.
    public static Dialog showCustomprogress(Context context, LayoutInflater inflater, String text) {
        Dialog dialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView, as Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = inflater.inflate(R.layout.custom_progress, null);
        ((TextView) layout.findViewById(R.id.tv_progress)).setText(text);
        Set_font.setkoodakFont(context, layout);
        dialog.setContentView(layout);
        return dialog;
    }
}
