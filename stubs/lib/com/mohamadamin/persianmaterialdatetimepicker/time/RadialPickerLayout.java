// Stand-in for the Persian Material date/time picker's RadialPickerLayout: a small replacement
// written for this project. The app uses it only as the type of OnTimeSetListener's first argument.
package com.mohamadamin.persianmaterialdatetimepicker.time;

import android.content.Context;
import android.view.View;

public class RadialPickerLayout extends View {
    public RadialPickerLayout(Context context) {
        super(context);
    }
}
