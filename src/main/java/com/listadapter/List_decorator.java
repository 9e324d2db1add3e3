/*
 * Item decoration that paints a horizontal divider in the rowDivider colour under the
 * RecyclerView's laid-out children, spanning the width inside the parent's left and right padding.
 */
package com.listadapter;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calrenor.osmdroid.R;

public class List_decorator extends RecyclerView.ItemDecoration {

    private Paint paint = new Paint();
    private int height;

    public List_decorator(Resources resources) {
        paint.setColor(resources.getColor(R.color.rowDivider));
        // One dp in pixels, rounded and never below 1: density 0.75 gives 1 px, and 2.625 gives 3
        // px.
        height = Math.max(1, Math.round(resources.getDisplayMetrics().density));
    }

    // Draws a 1dp line below every row but the last.
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height, paint);
        }
    }
}
