/*
 * Shows two preferences and writes each change straight to Pref as it happens, so there is no save
 * step. The checkbox stores INAPPSMS as "1" or "0", and the radio group stores PROFILE as the tag
 * of the checked button. Both widgets are set from the stored values before their listeners are
 * attached.
 */
package com.calrenor.mobile.tracker;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.calrenor.osmdroid.R;
import com.material.Set_font;

/**
 * Settings screen and its pref keys. INAPPSMS: "1" sends commands with SmsManager, "0" hands them
 * to the messaging app. PROFILE: device profile "1".."4" (Device.TYPE_* plus one).
 */
public class Settings extends AppCompatActivity {
    public static final String INAPPSMS = "inappsms", PROFILE = "profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Set_font.setkoodakFont(this, (ViewGroup) getWindow().getDecorView());
        final Pref pref = new Pref(this);
        CheckBox ch_inappsms = (CheckBox) findViewById(R.id.ch_inappsms);
        // Any stored value other than "0", an empty one included, shows the box checked.
        ch_inappsms.setChecked(!pref.get_pref(INAPPSMS).equals("0"));
        ch_inappsms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pref.set_pref(INAPPSMS, isChecked ? "1" : "0");
            }
        });
        // Each RadioButton's tag is its profile value.
        final RadioGroup rg_profile = (RadioGroup) findViewById(R.id.rg_profile);
        String profile = pref.get_pref(PROFILE);
        // An empty stored profile selects the button tagged "1". Calling check before the listener
        // is set keeps this default from being written back.
        rg_profile.check(rg_profile.findViewWithTag(profile.length() == 0 ? "1" : profile).getId());
        rg_profile.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                pref.set_pref(PROFILE, (String) group.findViewById(checkedId).getTag());
            }
        });
    }
}
