/*
 * Shows this device's name and a connection tip, and keeps an external sink service in another
 * package running for as long as the activity exists. onCreate fills the views from the stored
 * device name and then starts the service by explicit component, and onDestroy stops the same
 * component. The keep-screen-on window flag follows the same pairing: it is added when the service
 * starts and cleared when it stops.
 */
package com.synenia.castscreen.screenshare.view.devices;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.BaseActivity;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

/**
 * Starts the external cast sink service while this screen is shown.
 */
public class HwcastActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("lmw", "HwcastActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hwcast);
        initView();
        startHwcastService();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopHwcastService();
    }

    private void initView() {
        TextView text_title = (TextView) findViewById(R.id.tv_device_name);
        TextView tips = (TextView) findViewById(R.id.tv_connect_tip);
        // The same stored name fills both the title and the formatted tip string.
        String deviceName = PreferenceUtils.getInstance(this).getDeviceName(this);
        text_title.setText(deviceName);
        tips.setText(getString(R.string.str_tip_android, deviceName));
    }


    private void startHwcastService() {
        Intent intent = new Intent();
        // The package and class name here must match those in stopHwcastService, or stopService
        // targets a different component and the sink keeps running.
        ComponentName cp = new ComponentName("com.synenia.hwcastplus", "com.synenia.hwcastplus.HwSinkService");
        intent.setComponent(cp);
        startService(intent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopHwcastService() {
        Intent intent = new Intent();
        ComponentName cp = new ComponentName("com.synenia.hwcastplus", "com.synenia.hwcastplus.HwSinkService");
        intent.setComponent(cp);
        stopService(intent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
