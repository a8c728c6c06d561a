package com.synenia.castscreen.screenshare.utils;

import android.util.Log;

/**
 * Logging front for the app's own classes; every call goes to android.util.Log with the given tag.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
