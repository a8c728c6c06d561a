/*
 * Base screen for the DLNA pages: it builds a shared layout with an auto-turning image banner, a
 * title, a network status row and a toggle area, and leaves the content and the toggle action to
 * subclasses through abstract methods. onCreate wires the views, then calls initData, then fills
 * the network row, and a connectivity receiver refreshes that row later. A looping alpha animation
 * on a background view runs from onResume until onStop or onDestroy. Clicks on the toggle area are
 * throttled by a shared flag that a worker thread clears.
 */
package com.synenia.castplay.dlna.main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.synenia.castplay.dlna.utils.NetworkUtils;
import com.synenia.castplay.dlna.view.Banner;
import com.synenia.castplay.dlna.view.IndicatorView;
import com.synenia.castscreen.R;

import java.util.List;

public abstract class NewBaseActivity extends Activity implements View.OnClickListener {

    private ImageView mNetType;
    private TextView mWifiName, mTitle ,mIp;
    protected RelativeLayout bt_open;
    Banner mBanner;
    protected ToggleButton mToggleButton;
    protected TextView mTextView;
    private ValueAnimator mValueAnimator;
    private View mView;
    /**
     * True while a toggle runs and for about 500 ms after it; onClick drops every click while it
     * is set. The worker thread in onClick writes it and the UI thread reads it.
     */
    protected boolean isToggleDlnaSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlna_base_activity);

        // initView runs first and already calls getTextIds, getData and getCurrentTittle, so
        // subclasses must be able to answer those before initData has run.
        initView();
        initData();
        initText();
    }

    private void initView() {
        mBanner = (Banner) findViewById(R.id.banner_base_activity);
        mToggleButton = findViewById(R.id.tb_boot_auto);
        mTextView = findViewById(R.id.tv_base_activity_auto);
        bt_open = findViewById(R.id.bt_auto);
        mNetType = (ImageView) findViewById(R.id.iv_net_type);
        mWifiName = (TextView) findViewById(R.id.tv_wifi_name);
        mTitle = (TextView) findViewById(R.id.base_activity_tittle);
        mIp = findViewById(R.id.tv_ip);
        mView = findViewById(R.id.view_bg);
        bt_open.setOnClickListener(this);
        IndicatorView indicatorView = new IndicatorView(this)
                .setIndicatorSelectedRatio(1.6f)
                .setIndicatorSelectedRadius(4.5f);

        // Banner pages move horizontally on their own every 5000 ms, and ImageAdapter draws each
        // page from the subclass's getData list.
        mBanner.setTextView(getTextIds())
                .setAutoPlay(true)
                .setAutoTurningTime(5000)
                .setIndicator(indicatorView)
                .setOrientation(LinearLayoutManager.HORIZONTAL)
                .setAdapter(new ImageAdapter(this, getData()));

        mTitle.setText(getCurrentTittle());
    }

    private void initText() {
        int type = NetworkUtils.getNetType(this);
        // 1 = ethernet, 2 = wifi, anything else = no network
        if (type == 1) {
            mNetType.setImageResource(R.drawable.ethernet);
        } else if (type == 2) {
            mNetType.setImageResource(R.drawable.wifi);
        } else {
            mNetType.setImageResource(R.drawable.no_wifi);
        }
        mWifiName.setText(NetworkUtils.getWifiName(this));
        mIp.setText(NetworkUtils.getIp(this));
    }

    //开机自启动
    public abstract void changeOpen();

    public abstract int getCurrentTittle();

    //初始化数据
    public abstract void initData();

    //获取显示底部指示器的文字
    public abstract String[] getTextIds();

    //获取显示的资源ID数组
    public abstract List<Integer> getData();


    @Override
    public void onClick(View v) {
        // A click that arrives while an earlier toggle is still locked is dropped.
        if (isToggleDlnaSwitch)
            return;
        if (v.getId() == R.id.bt_auto) {
            isToggleDlnaSwitch = true;
            changeOpen();
        }
        // This is only true when this click started a toggle; the worker sleeps 500 ms and clears
        // the flag in finally, so the lock lifts even if the sleep is interrupted.
        if (isToggleDlnaSwitch) {
            Thread thread = new Thread(() -> {
                //Just prevent people from clicking too fast
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    isToggleDlnaSwitch = false;
                }
            });
            thread.start();
        }

    }

    /**
     * Builds the background pulse: ofArgb blends the ints as colours, which moves the value from
     * 255 down to 51 and back to 255 over 6000 ms. The cycle repeats forever in reverse after a
     * 400 ms start delay, and each frame sets the value as the background drawable's alpha (0 to
     * 255).
     */
    private ValueAnimator getAlphaAnimator() {
        ValueAnimator valueAnimator = ValueAnimator.ofArgb(255, 51, 255);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.setDuration(6000);
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setStartDelay(400);
        valueAnimator.addUpdateListener(valueAnimator1 -> mView.getBackground().setAlpha((Integer) valueAnimator1.getAnimatedValue()));
        return valueAnimator;

    }


    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, intentFilter);
        // Any earlier animator is cancelled before a new one replaces it, so repeated resumes
        // never leave two animators writing the same alpha.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        mValueAnimator = getAlphaAnimator();
        mValueAnimator.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Relies on onResume having run, since mValueAnimator is only created there.
        mValueAnimator.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        mValueAnimator.cancel();
    }

    /**
     * Repeats initText for each connectivity change: it picks the icon from
     * NetworkUtils.getNetType and refreshes the Wi-Fi name and IP text.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int type = NetworkUtils.getNetType(NewBaseActivity.this);
                if (type == 1) {
                    mNetType.setImageResource(R.drawable.ethernet);
                } else if (type == 2) {
                    mNetType.setImageResource(R.drawable.wifi);
                } else {
                    mNetType.setImageResource(R.drawable.no_wifi);
                }
                mWifiName.setText(NetworkUtils.getWifiName(NewBaseActivity.this));
                mIp.setText(NetworkUtils.getIp(NewBaseActivity.this));

            }

        }
    };
}
