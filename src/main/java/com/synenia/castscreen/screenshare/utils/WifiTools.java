/*
 * Keeps one WifiTools per process, holding the system WifiManager taken from the application
 * context, so that callers anywhere can ask whether Wi-Fi is switched on.
 */
package com.synenia.castscreen.screenshare.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * The device's Wi-Fi state.
 */
public class WifiTools {

    /**
     * Volatile, so a thread that sees it non-null also sees a fully built instance.
     */
    private static volatile WifiTools instance;
    private final WifiManager wifiManager;

    private WifiTools(Context context) {
        // The application context is used, so the singleton never holds on to an Activity passed
        // in as context.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiTools getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiTools.class) {
                if (instance == null) {
                    instance = new WifiTools(context);
                }
            }
        }
        return instance;
    }

    public boolean isWifiEnable() {
        // A null manager counts as Wi-Fi off.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
