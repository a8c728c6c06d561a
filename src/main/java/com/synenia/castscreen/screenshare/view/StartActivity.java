/*
 * Shows a splash layout, then launches AgreementActivity after a three-second wait on a background
 * thread. The layout is chosen from the isPortrait flag inherited from BaseActivity.
 */
package com.synenia.castscreen.screenshare.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.BaseActivity;
import com.synenia.castscreen.screenshare.AgreementActivity;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isPortrait) {
            setContentView(R.layout.activity_start_land);
        } else {
            setContentView(R.layout.activity_start_port);
        }
        getWindow().setNavigationBarColor(Color.TRANSPARENT);//设置虚拟按键为透明
        // The wait runs off the main thread, so onCreate returns at once and the splash is drawn
        // during the delay. If the thread is interrupted, the next activity is never started and
        // only the stack trace is printed.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(3000);
                    startActivity(new Intent(getApplicationContext(), AgreementActivity.class));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
