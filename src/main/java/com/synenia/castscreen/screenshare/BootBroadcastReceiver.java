/*
 * Receives a broadcast and clears the stored flags that mark the DLNA and AirPlay features as
 * running, so flags saved before the broadcast are not read as current. The class also holds
 * helpers that look up a running service by class name and restart a service in the foreground.
 */
package com.synenia.castscreen.screenshare;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.List;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";

    public BootBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Runs on every broadcast delivered to this receiver, whatever its action.
        resetState(context);

    }

    /**
     * 判断服务是否正在运行
     */
    private static boolean isServiceRunning(Context context, String serviceName){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most 100 running services, so a match past that limit is not seen; a null or
        // empty list yields false.
        List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(100);

        boolean isRunning = false;
        if (serviceInfos != null && serviceInfos.size() > 0) {
            for (int i = 0; i < serviceInfos.size(); i++) {
                if (serviceInfos.get(i).service.getClassName().equals(serviceName)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    private void startService(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        if (isServiceRunning(context, clazz.getName())) {
            // A running instance is stopped first so that the start below creates a fresh one.
            context.stopService(intent);
        }
        if ("com.synenia.castscreen.dlna.main.DlnaRenderService".equals(clazz.getName())) {
            // Only the DLNA render service gets this start-engine extra; other classes are started
            // without it.
            intent.putExtra("com.synenia.dlna.action_name", "com.synenia.dlna.start_engine");
        }
        intent.addFlags((Intent.FLAG_ACTIVITY_NEW_TASK));
        // startForegroundService needs API 26 or later, and the started service must call
        // startForeground shortly after it starts.
        context.startForegroundService(intent);
    }

    private void resetState(Context context){
        PreferenceUtils preferenceUtils = PreferenceUtils.getInstance(context);
        preferenceUtils.setDlnaRunning(false);
        preferenceUtils.setAirplayRunning(false);
    }

}
