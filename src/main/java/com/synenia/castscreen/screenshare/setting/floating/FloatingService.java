/*
 * Shows a small draggable overlay in the top-right corner that displays a screen code and opens a
 * code dialog when tapped. Each start command picks one action from its extras: floatingChange
 * updates the shown text, otherwise floatingOpen adds the overlay and its absence removes it. The
 * view is inflated once and kept for the service's life, and layoutParams is built on the first
 * show only, so a dragged position survives hiding and showing. isShow records whether the view is
 * attached to the window manager and gates every add, remove and text update, including those
 * coming back from the dialog.
 */
package com.synenia.castscreen.screenshare.setting.floating;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.setting.dialog.ScreenCodeDialog;

import java.util.Objects;

public class FloatingService extends Service {

    /**
     * Inflated on the first start command and reused by every later show, remove and dialog
     * callback.
     */
    private View floatView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private TextView textScreenCode;

    /**
     * True only between a successful addView and the matching removeView, so the attached view is
     * never added twice or a detached one removed.
     */
    private boolean isShow = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean floatingOpen = false;
        boolean floatingChange = false;
        String screenCode = "";
        // A null intent leaves both flags false, so the command falls through to removeFloating.
        if (intent != null) {
            floatingOpen = intent.getBooleanExtra("floatingOpen", false);
            floatingChange = intent.getBooleanExtra("floatingChange", false);
            screenCode = intent.getStringExtra("screenCode");
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (floatView == null) {
            floatView = View.inflate(getApplicationContext(), R.layout.view_float_screen_code, null);
            // The touch listener below returns false, so taps still reach this click listener.
            floatView.setOnClickListener(view -> {
                showScreenCodeDialog();
            });
            floatView.setOnTouchListener(new View.OnTouchListener() {

                private int x;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (windowManager == null || layoutParams == null) {
                        return false;
                    }
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x = (int) motionEvent.getRawX();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            int nowX = (int) motionEvent.getRawX();
                            int movedX = nowX - x;
                            x = nowX;

                            // Gravity is END, so x is the distance from the right edge and grows
                            // leftwards: a finger moving from rawX 500 to 510 gives movedX 10 and
                            // x drops by 10, moving the window 10 px right with the finger. Only x
                            // changes, so dragging is horizontal.
                            layoutParams.x = layoutParams.x - movedX;
                            windowManager.updateViewLayout(view, layoutParams); // 刷新

                            break;
                    }
                    return false;
                }
            });
        }

        // floatingChange wins over floatingOpen; a change request while hidden does nothing,
        // because changeFloating needs isShow.
        if (floatingChange) {
            changeFloating(screenCode);
        } else {
            if (floatingOpen) {
                showFloating(screenCode);
            } else {
                removeFloating();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        removeFloating();
        super.onDestroy();
    }

    /**
     * 显示悬浮窗
     */
    private void showFloating(String screenCode) {
        if (isShow) {
            return;
        }

        // textScreenCode is only looked up here, so changeFloating cannot update the text before
        // the first show.
        textScreenCode = floatView.findViewById(R.id.text_screen_code);
        textScreenCode.setText(screenCode);

        if (layoutParams == null) {
            // 需要自定义LayoutParams的数据
            layoutParams = new WindowManager.LayoutParams();
            // 设置LayoutParams(全局变量）相关参数
            if (Build.VERSION.SDK_INT >= 26) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            layoutParams.format = PixelFormat.RGBA_8888;
            // Not focusable, so key input keeps going to the app behind the overlay.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.px146);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.px55);
            layoutParams.gravity = Gravity.END | Gravity.TOP; //调整悬浮窗口至右上角
            //以屏幕右上角为原点，设置x初始值
            layoutParams.x = getResources().getDimensionPixelSize(R.dimen.px154);
        }

        windowManager.addView(floatView, layoutParams);
        isShow = true;
    }

    /**
     * 隐藏悬浮窗
     */
    private void removeFloating() {
        // Checking isShow keeps a repeated close request from calling removeView on a detached
        // view.
        if (floatView != null && isShow) {
            windowManager.removeView(floatView);
            isShow = false;
        }
    }

    /**
     * 更新悬浮窗口
     */
    private void changeFloating(String screenCode) {
        if (floatView != null && textScreenCode != null && isShow) {
            textScreenCode.setText(screenCode);
        }
    }

    /**
     * 显示设置投屏码的dialog
     */
    private void showScreenCodeDialog() {
        // Built on the application context, so it has no activity window and needs an overlay
        // window type to appear from a service.
        ScreenCodeDialog dialog = new ScreenCodeDialog(getApplicationContext());
        dialog.setFloatListener(floatListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Objects.requireNonNull(dialog.getWindow()).setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            Objects.requireNonNull(dialog.getWindow()).setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Showing is posted to the main looper so the dialog is displayed on the UI thread.
        new Handler(Looper.getMainLooper()).post(dialog::show);
    }

    /**
     * Routes the dialog's open, close and change events into the same methods the start command
     * uses, under the same isShow checks.
     */
    private ScreenCodeDialog.IFloatListener floatListener = new ScreenCodeDialog.IFloatListener() {
        @Override
        public void onOpenFloat(String screenCode, CheckBox checkBox) {
            showFloating(screenCode);
        }

        @Override
        public void onCloseFloat() {
            removeFloating();
        }

        @Override
        public void onChangeFloat(String screenCode) {
            changeFloating(screenCode);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
