package com.huawei.hisight.common;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the kit: byte order conversions, an IPv4 check, the process name of a
 * pid, and the application context kept by PlayerSinkService.
 */
public final class ByteConverter {
    private static final Pattern IPV4 = Pattern.compile(
            "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." + "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                    + "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                    + "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");

    private static Context sContext;

    private ByteConverter() {
    }

    public static void init(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * A 4-byte big-endian length prefix, as NetSession frames it.
     */
    public static int bytesToInt(byte[] bytes) {
        // Needs at least 4 bytes and reads only the first four, e.g. {0, 0, 1, 2} gives 258. A
        // first byte of 0x80 or more gives a negative int.
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * Big-endian value of up to the last 4 bytes given (the port the source sends encrypted).
     */
    public static int toInt(byte[] bytes) {
        int value = 0;
        // Arrays shorter than 4 act as if zero-padded in front, e.g. {0x1F, 0x90} gives 8080.
        // Longer arrays keep only their last four bytes, and an empty array gives 0.
        for (int i = Math.max(0, bytes.length - 4); i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    public static boolean isLegalIP(String ip) {
        // The first octet must be 1 to 255 and the others 0 to 255. Empty or null input is
        // rejected before the pattern runs.
        return !TextUtils.isEmpty(ip) && IPV4.matcher(ip).find();
    }

    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                // Unknown action codes come back as their decimal number.
                return Integer.toString(action);
        }
    }

    /**
     * The name of the running process with this pid, or null when none is found.
     */
    public static String getProcessName(Context context, int pid) {
        // A null context gives null, the same as a pid that is not running.
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
