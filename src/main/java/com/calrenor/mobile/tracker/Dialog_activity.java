/*
 * Shows a device message from the intent extras: sender and serial through format strings, the
 * body as plain text, and a close button that finishes the activity.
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
 * Shows a message from a device (SMS or Bluetooth): extras "from", "serial" and "body".
 */
public class Dialog_activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity);
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());
        ((TextView) findViewById(R.id.tv_from)).setText(getString(R.string.msg_from, getIntent().getStringExtra("from")));
        ((TextView) findViewById(R.id.tv_serial)).setText(getString(R.string.msg_serial, getIntent().getStringExtra("serial")));
        ((TextView) findViewById(R.id.tv_body)).setText(getIntent().getStringExtra("body"));
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
