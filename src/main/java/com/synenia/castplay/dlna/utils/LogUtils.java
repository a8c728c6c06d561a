package com.synenia.castplay.dlna.utils;

import android.util.Log;

/**
 * Logger of the DLNA part (tag "dlna"); one shared instance.
 */
public class LogUtils {
    private static final String TAG = "dlna";
    private static final LogUtils sInstance = new LogUtils();

    private LogUtils() {
    }

    public static LogUtils getInstance() {
        return sInstance;
    }

    public void d(String msg) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
