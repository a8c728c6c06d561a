/*
 * Runs a display-sink service while this screen is in the foreground and turns the system setting
 * switch_screencast off for that time. onCreate refuses portrait mode with a toast, records the
 * setting's current value (default 1) in isCastOpen and fills the tip views. onResume starts the
 * service and writes 0, and onPause stops it and writes 1 back; both writes happen only when the
 * recorded value was 1. onBackPressed restores the setting itself and clears the flag first.
 */
package com.synenia.castscreen.screenshare.view.devices;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.BaseActivity;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.screenshare.view.commonview.SubheadView;

/**
 * Miracast Activity
 */
public class MiracastActivity extends BaseActivity {

    /**
     * Holds the value of switch_screencast read in onCreate. A value of 1 means this activity
     * turns the setting off while it runs and back on when it leaves; any other value leaves the
     * setting untouched.
     */
    private int isCastOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("lmw", "MiracastActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miracast);
        if (isPortrait) { // not support portrait mode
            if (isCastOpen == 1) {
                Settings.System.putInt(getContentResolver(), "switch_screencast", 1);
                isCastOpen = 0;
            }
            ToastUtils.showShortToast(this, getString(R.string.str_cannot_open_miracast));
            finish();
        }
        isCastOpen = Settings.System.getInt(getContentResolver(), "switch_screencast", 1);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startMiracastService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopMiracastService();
    }

    @Override
    public void onBackPressed() {
        if (isCastOpen == 1) {
            Settings.System.putInt(getContentResolver(), "switch_screencast", 1);
            // Clearing the flag before super.onBackPressed matters, because finishing then
            // triggers onPause, and with isCastOpen at 0 stopMiracastService skips a second write
            // of 1.
            isCastOpen = 0;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void initView() {
        TextView text_title = (TextView) findViewById(R.id.tv_device_name);
        TextView tips_android = (TextView) findViewById(R.id.tv_connect_tip_android);
        TextView ip_windows = (TextView) findViewById(R.id.tv_connect_tip_windows);
        SubheadView connect_tips = (SubheadView) findViewById(R.id.connect_tips);
        String deviceName = PreferenceUtils.getInstance(this).getDeviceName(this);
        text_title.setText(deviceName);
        tips_android.setText(getString(R.string.str_tip_android, deviceName));
        ip_windows.setText(getString(R.string.str_tip_windows2, deviceName));
        connect_tips.setPageType(2);
    }

    private void startMiracastService() {
        Intent intent = new Intent("com.rockchip.wfd.service");
        intent.setPackage("com.rockchip.wfd");
        // From API 26 the service is started as a foreground service, and the platform requires
        // such a service to call startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        if (isCastOpen == 1) {
            Settings.System.putInt(getContentResolver(), "switch_screencast", 0);
        }
    }

    private void stopMiracastService() {
        Intent intent = new Intent("com.rockchip.wfd.service");
        intent.setPackage("com.rockchip.wfd");
        stopService(intent);
        if (isCastOpen == 1) {
            Settings.System.putInt(getContentResolver(), "switch_screencast", 1);
        }
    }
}
