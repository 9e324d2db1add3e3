/*
 * Shows either the about page or the help page under a title, with a close button that finishes
 * the activity.
 */
package com.calrenor.mobile.tracker;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calrenor.osmdroid.R;
import com.material.Set_font;

/**
 * Extra "about" true shows the about text with the app version, false the help text.
 */
public class Activity_About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        TextView tv_body = (TextView) findViewById(R.id.tv_body);
        // A caller that sets no "about" extra gets the about page, since the default is true.
        if (getIntent().getBooleanExtra("about", true)) {
            tv_title.setText(R.string.about_title);
            // about_text is a format string, and its placeholder is filled with the version
            // string.
            tv_body.setText(getString(R.string.about_text, getString(R.string.version)));
        } else {
            tv_title.setText(R.string.help_title);
            tv_body.setText(R.string.help_text);
        }
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
