/*
 * Loads fonts/koodak.ttf from the app assets and sets it on each TextView found by a depth-first
 * walk of a view tree.
 */
package com.material;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Set_font {

    // Applies the Koodak typeface to every TextView (buttons and fields too) in the given tree.
    public static void setkoodakFont(Context context, View view) {
        // A new Typeface is created from the asset on every call, including the per-row calls from
        // adapters.
        Typeface koodak = Typeface.createFromAsset(context.getAssets(), "fonts/koodak.ttf");
        apply(koodak, view);
    }

    private static void apply(Typeface font, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                apply(font, group.getChildAt(i));
        }
    }
}
