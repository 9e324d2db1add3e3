// Stand-in for ShowcaseView's Target (com.github.amlcurran.showcaseview): a small replacement
// written for this project, with only what the app uses.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

/** What a ShowcaseView points at. */
public interface Target {
    /** The centre of the target in window coordinates. */
    Point getPoint();
}
