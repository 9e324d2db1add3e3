package com.calrenor.mobile.tracker;

import android.content.Context;
import android.content.SharedPreferences;

// The app's settings in the "prefs" file, plus the one-shot tutorial hint flags.
public class Pref {
    public static String MENU = "hint_menu";
    public static String HOME = "hint_home";
    public static String SET1 = "hint_set1";
    public static String SET2 = "hint_set2";
    public static String SET3 = "hint_set3";
    public static String CREATED = "created";

    SharedPreferences settings;

    public Pref(Context context) {
        settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public String get_pref(String key) {
        return settings.getString(key, "");
    }

    public void set_pref(String key, String value) {
        settings.edit().putString(key, value).commit();
    }

    // True the first time a hint is asked for, then false until CreateHints arms it again.
    public boolean GetAndClearHint(String key) {
        if (get_pref(key).equals("1")) {
            set_pref(key, "0");
            return true;
        }
        return false;
    }

    public void CreateHints() {
        settings.edit()
                .putString(MENU, "1")
                .putString(HOME, "1")
                .putString(SET1, "1")
                .putString(SET2, "1")
                .putString(SET3, "1")
                .putString(CREATED, "true")
                .commit();
    }
}
