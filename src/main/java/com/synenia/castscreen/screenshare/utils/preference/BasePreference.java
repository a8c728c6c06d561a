/*
 * Thin typed wrapper over a single private SharedPreferences file named "settingInfo". Reads of
 * unset keys yield null, false or 0 unless a default is passed.
 */
package com.synenia.castscreen.screenshare.utils.preference;

import android.content.Context;
import android.content.SharedPreferences;

class BasePreference {
    private String fileName = "settingInfo";
    private SharedPreferences sp;

    BasePreference(Context context) {
        sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    void setString(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        sp.edit().putString(key, value).apply();
    }

    String getString(String key) {
        return sp.getString(key, null);
    }

    void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    boolean getBoolean(String key,boolean defaultValue){
        return sp.getBoolean(key,defaultValue);
    }


    void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    int getInt(String key) {
        return sp.getInt(key, 0);
    }
}
