package com.rallarex.cibo.pourmybear.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings and session values, kept in one SharedPreferences file. A missing
 * string reads as "" and a missing flag as false.
 */
public class MyPrefrences {

    private final SharedPreferences preferences;

    private MyPrefrences(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("com.rallarex.cibo.pourmybear.PREFERENCES", Context.MODE_PRIVATE);
    }

    /** The file itself is shared: Android hands every caller the same SharedPreferences. */
    public static MyPrefrences getInstance(Context context) {
        return new MyPrefrences(context);
    }

    public String getStringData(String key) {
        return preferences.getString(key, "");
    }

    public void saveStringData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBooleanData(String key) {
        return preferences.getBoolean(key, false);
    }

    public void saveBooleanData(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
