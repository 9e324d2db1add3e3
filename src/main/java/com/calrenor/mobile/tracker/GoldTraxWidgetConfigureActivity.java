/*
 * Collects and stores the settings for one widget instance: phone, four-character password, serial
 * and whether the SMS panel shows. The values live in a separate preferences file under keys built
 * from a prefix, the widget id and a suffix. GoldTraxWidget reads them through loadTitlePref and
 * removes them through deleteTitlePref. onCreate reads the widget id and fills in the form; the
 * save button validates, stores, redraws the widget and returns RESULT_OK with the id.
 */
package com.calrenor.mobile.tracker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calrenor.osmdroid.R;
import com.material.Custom_toast;

/**
 * The configuration screen for the {@link GoldTraxWidget GoldTraxWidget} AppWidget.
 */
public class GoldTraxWidgetConfigureActivity extends Activity {

    private static final String PREFS_NAME = "com.calrenor.mobile.tracker.GoldTraxWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launch extras, and onCreate finishes
     * early if it is still invalid.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    EditText etPhone, etPass, etSerial;
    CheckBox smsPanel;

    // Write this widget's settings to the SharedPreferences object
    static void saveTitlePref(Context context, int appWidgetId,
                              String phone, String pass, String serial, String smsPanel) {
        // Keys follow prefix, id, suffix, so widget 17's phone is stored under "appwidget_17TEL".
        // apply() updates the in-memory values at once and writes to disk later, so a
        // loadTitlePref right after sees the new values.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + "TEL", phone);
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + "PASS", pass);
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + "SERIAL", serial);
        prefs.putString(PREF_PREFIX_KEY + appWidgetId + "SMS", smsPanel);
        prefs.apply();
    }

    // Read this widget's settings from the SharedPreferences object.
    // Missing values are returned as empty strings
    static String[] loadTitlePref(Context context, int appWidgetId) {
        // Returns phone, password, serial and SMS flag in that fixed order; callers index the
        // array by position, so the order must stay the same.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String t = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "TEL", "");
        String p = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "PASS", "");
        String s = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "SERIAL", "");
        String m = prefs.getString(PREF_PREFIX_KEY + appWidgetId + "SMS", "");

        return new String[]{t, p, s, m};
    }

    static void deleteTitlePref(Context context, int appWidgetId) {
        Log.d("WIDGET", "DElete-->" + appWidgetId);
        // Removes all four keys that saveTitlePref writes for this id.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + "TEL");
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + "PASS");
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + "SERIAL");
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + "SMS");
        prefs.apply();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = GoldTraxWidgetConfigureActivity.this;

            // When the button is clicked, store the settings locally
            String telephone = etPhone.getText().toString();
            String password = etPass.getText().toString();

            // The phone needs at least 11 characters and the password exactly 4; otherwise a toast
            // is shown and nothing is saved.
            if (telephone.length() < 11 || password.length() != 4) {
                Custom_toast.showCustomAlert(context,
                        "\u0644\u0637\u0641\u0627 \u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0648 \u0631\u0645\u0632 \u0631\u0627 \u062f\u0631\u0633\u062a \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u06cc\u06cc\u062f.");
                return;
            }

            String serial = etSerial.getText().toString();
            // A serial under two characters is replaced, so "7" is stored as "99999".
            if (serial.length() < 2) serial = "99999";

            final DBadapter dBadapter = new DBadapter(GoldTraxWidgetConfigureActivity.this);
            dBadapter.add_pass(serial, password, telephone);

            saveTitlePref(context, mAppWidgetId, telephone, password, serial, (smsPanel.isChecked() ? "1" : "0"));

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Called after saving so updateAppWidget reads the new values; the lengths checked
            // above already get past its early return.
            GoldTraxWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host needs the same id back with RESULT_OK to keep the widget placed.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.gold_trax_widget_configure);

        etPhone = (EditText) findViewById(R.id.WetMobile);
        etPass = (EditText) findViewById(R.id.Wetpass);
        etSerial = (EditText) findViewById(R.id.WetSerial);
        smsPanel = (CheckBox) findViewById(R.id.chSmsPanel);

        findViewById(R.id.add_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here keeps the RESULT_CANCELED that onCreate set.
                finish();
            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid id there is nothing to configure, so it finishes with RESULT_CANCELED.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Fills the form from stored values; a new widget gets empty fields and an unchecked box.
        String[] lists = loadTitlePref(this, mAppWidgetId);
        etPhone.setText(lists[0]);
        etPass.setText(lists[1]);
        etSerial.setText(lists[2]);
        if (lists[3].equals("1")) {
            smsPanel.setChecked(true);
        } else smsPanel.setChecked(false);

        // Copies the current window attributes, widens them to fill the screen both ways, and then
        // centers the window.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(getWindow().getAttributes());
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);

        getWindow().setGravity(Gravity.CENTER);
    }
}
