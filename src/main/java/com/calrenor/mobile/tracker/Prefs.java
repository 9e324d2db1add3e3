/*
 * Preference screen whose creation reads three device strings, keys myDevice1 to myDevice3, from
 * the default shared preferences, falling back to "123", "456" and "789" when a key is absent.
 */
package com.calrenor.mobile.tracker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String radios = sharedPrefs.getString("myDevice1", "123");
        String radios1 = sharedPrefs.getString("myDevice2", "456");
        String radios2 = sharedPrefs.getString("myDevice3", "789");
    }

}
