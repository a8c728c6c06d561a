package com.synenia.castscreen.screenshare.utils;

import android.app.ActivityOptions;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;

import com.synenia.castscreen.screenshare.fileshare.FileShareServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Device-dependent parts: second screen, screen capture, other apps' processes.
 */
public class ManufacturerTools {
    private static final String TAG = "ManufacturerTools";

    /**
     * True on devices with a second (presentation) display, e.g. a slide screen.
     */
    public static boolean isDualScreen(Context context) {
        return getSecondDisplay(context) != null;
    }

    /**
     * Start options that open the player window on the second display of a dual-screen device;
     * null (the default display) elsewhere.
     */
    public static Bundle getFourPlayerBundle(Context context) {
        Display display = getSecondDisplay(context);
        if (display == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        return ActivityOptions.makeBasic().setLaunchDisplayId(display.getDisplayId()).toBundle();
    }

    private static Display getSecondDisplay(Context context) {
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (dm == null) {
            return null;
        }
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        return displays.length > 0 ? displays[0] : null;
    }

    /**
     * True while a Tencent app process (package com.tencent.*) runs on the device.
     */
    public static boolean isTecentRunning() {
        File[] procs = new File("/proc").listFiles();
        if (procs == null) {
            return false;
        }
        for (File proc : procs) {
            if (!proc.getName().matches("\\d+")) {
                continue;
            }
            try {
                String cmdline = new String(Files.readAllBytes(new File(proc, "cmdline").toPath()), StandardCharsets.UTF_8);
                if (cmdline.startsWith("com.tencent.")) {
                    return true;
                }
            } catch (Exception ignored) {
                // the process ended or is not readable
            }
        }
        return false;
    }

    /**
     * Captures the screen with the system's screencap tool (a system app may run it) and hands the
     * picture to the file-share server; false when no picture could be taken.
     */
    public static boolean screenshot(Context context, FileShareServer server) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"screencap", "-p"});
            Bitmap bitmap;
            try (InputStream in = process.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return false;
            }
            server.addScreenshot(bitmap);
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "screenshot failed: " + e);
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
