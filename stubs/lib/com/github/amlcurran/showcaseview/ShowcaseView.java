// Stand-in for ShowcaseView (com.github.amlcurran.showcaseview, with the fork's manual text
// position): a small replacement written for this project, with only what the app uses.
// An overlay over the activity's content: the style's background colour with a clear circle around
// the target, and a title, a text and an OK button placed next to the circle or at a fixed x/y.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * Draws one fixed circle cut into a tinted layer, with a text box beside it. The library's hide
 * listeners and animations have no counterpart here, and hide() removes the view at once instead
 * of fading it out.
 */
public class ShowcaseView extends ViewGroup {
    public static final int LEFT_OF_SHOWCASE = 0;
    public static final int ABOVE_SHOWCASE = 1;
    public static final int RIGHT_OF_SHOWCASE = 2;
    public static final int BELOW_SHOWCASE = 3;

    private final LinearLayout box;
    private final TextView title, text;
    private final Button button;
    private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private Target target;
    private int overlay = 0xCC000000;
    private boolean manual, hideOnTouchOutside;
    private int x, y, textPosition = BELOW_SHOWCASE;

    ShowcaseView(Activity activity) {
        super(activity);
        setWillNotDraw(false);
        radius = (int) (48 * getResources().getDisplayMetrics().density);
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(radius / 3, radius / 3, radius / 3, radius / 3);
        title = new TextView(activity);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        text = new TextView(activity);
        text.setTextSize(16);
        button = new Button(activity);
        button.setText("\u0628\u0627\u0634\u0647");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        box.addView(title);
        box.addView(text);
        box.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(box);
    }

    public void forceTextPosition(int textPosition) {
        this.textPosition = textPosition;
        requestLayout();
    }

    public void hide() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }

    /** Target centre in this view's coordinates. */
    private Point centre() {
        Point p = target.getPoint();
        int[] loc = new int[2];
        getLocationInWindow(loc);
        return new Point(p.x - loc[0], p.y - loc[1]);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        Point c = centre();
        int left = manual ? x : textPosition == RIGHT_OF_SHOWCASE ? c.x + radius : 0;
        int right = !manual && textPosition == LEFT_OF_SHOWCASE ? c.x - radius : width;
        box.measure(MeasureSpec.makeMeasureSpec(Math.max(right - left, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        int h = box.getMeasuredHeight();
        int top = manual ? y : textPosition == ABOVE_SHOWCASE ? c.y - radius - h
                : textPosition == BELOW_SHOWCASE ? c.y + radius : c.y - h / 2;
        top = Math.max(0, Math.min(top, height - h));
        box.layout(left, top, left + box.getMeasuredWidth(), top + h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(overlay);
        Point c = centre();
        canvas.drawCircle(c.x, c.y, radius, clear);
        canvas.restoreToCount(save);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hides on a release outside the text box, whereas the library measures the touch's
        // distance from the showcase circle.
        if (hideOnTouchOutside && event.getAction() == MotionEvent.ACTION_UP
                && (event.getX() < box.getLeft() || event.getX() > box.getRight()
                || event.getY() < box.getTop() || event.getY() > box.getBottom()))
            hide();
        // Consumes every touch, including inside the circle, whereas the library lets touches
        // within the showcased area through to the views below.
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private final ShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new ShowcaseView(activity);
        }

        /**
         * Returns the builder unchanged. In the library this chooses the showcase drawer; here the
         * one circle is always drawn.
         */
        public Builder withHoloShowcase() {
            return this;
        }

        public Builder withMaterialShowcase() {
            return this;
        }

        public Builder setTarget(Target target) {
            view.target = target;
            return this;
        }

        public Builder setContentTitle(int resId) {
            view.title.setText(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            view.text.setText(resId);
            return this;
        }

        /** Reads android:background (the overlay colour) and android:textColor from the style. */
        public Builder setStyle(int styleRes) {
            // Reads android:textColor and android:background rather than the library's own
            // showcase attributes.
            TypedArray a = activity.obtainStyledAttributes(styleRes,
                    new int[]{android.R.attr.textColor, android.R.attr.background});
            view.title.setTextColor(a.getColor(0, Color.WHITE));
            view.text.setTextColor(a.getColor(0, Color.WHITE));
            view.overlay = a.getColor(1, view.overlay);
            a.recycle();
            return this;
        }

        public Builder hasManualPosition(boolean manual) {
            view.manual = manual;
            return this;
        }

        public Builder xPostion(int x) {
            view.x = x;
            return this;
        }

        public Builder yPostion(int y) {
            view.y = y;
            return this;
        }

        public Builder hideOnTouchOutside() {
            view.hideOnTouchOutside = true;
            return this;
        }

        public Builder setOnClickListener(OnClickListener listener) {
            view.button.setOnClickListener(listener);
            return this;
        }

        /** Adds the showcase over the activity's content and returns it. */
        public ShowcaseView build() {
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
