package com.synenia.castscreen.screenshare;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.synenia.castscreen.screenshare.utils.DeviceUtils;

import java.util.List;

/**
 * Base of the app's screens: tells them the screen shape before they choose a layout.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * True on a screen taller than wide; set before the subclass's onCreate goes on.
     */
    protected boolean isPortrait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isPortrait = DeviceUtils.isScreenLandscapeFlag(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * True when a service of that class name is running.
     */
    public boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }
        }
        return false;
    }
}
