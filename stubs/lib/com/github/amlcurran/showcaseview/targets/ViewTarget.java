// Stand-in for ShowcaseView's ViewTarget (com.github.amlcurran.showcaseview): a small replacement
// written for this project, with only what the app uses.
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/** Targets a view, given directly or by its id in an activity (looked up when needed). */
public class ViewTarget implements Target {
    private View view;
    private Activity activity;
    private int viewId;

    public ViewTarget(View view) {
        this.view = view;
    }

    public ViewTarget(int viewId, Activity activity) {
        this.viewId = viewId;
        this.activity = activity;
    }

    public View getView() {
        return view != null ? view : activity.findViewById(viewId);
    }

    @Override
    public Point getPoint() {
        View v = getView();
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new Point(loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2);
    }
}
