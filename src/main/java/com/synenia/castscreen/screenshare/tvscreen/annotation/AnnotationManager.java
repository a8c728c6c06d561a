/*
 * Shows a full-screen overlay window that holds the annotation view, and feeds it strokes from
 * touch events given in another screen's coordinates. Every window change and drawing call is
 * posted to the main looper, so callers on any thread reach the view in order. The touch methods
 * scale each point from the size set by setTouchScreen to the size set by setShape. Only one
 * pointer draws at a time: the first down claims it, and only the up with the same id frees it.
 */
package com.synenia.castscreen.screenshare.tvscreen.annotation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.synenia.castscreen.R;

public class AnnotationManager {
    private WindowManager windowManager;

    public AnnotationManager(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Window and view work must run on the main thread, so every post goes through this
        // handler.
        handler = new Handler(Looper.getMainLooper());
    }

    private boolean isShow = false;

    private View mainView;

    private AnnotationView annotationView;

    private Handler handler;

    public void showAnnotation(Context context) {
        handler.post(() -> {
            // isShow is read and set only inside the posted runnable, so repeated show calls add
            // at most one window, and a later close removes it.
            if (!isShow) {
                isShow = true;
                mainView = View.inflate(context.getApplicationContext(), R.layout.view_annotation, null);
                //mainView所在的window的layoutparams
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= 26) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                }
                //不获取焦点且不拦截触摸
                layoutParams.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                annotationView = mainView.findViewById(R.id.annotation);
                windowManager.addView(mainView, layoutParams);
            }
        });
    }

    public void closeAnnotation() {
        handler.post(() -> {
            if (isShow) {
                isShow = false;
                windowManager.removeView(mainView);
                mainView = null;
            }
        });
    }

    /**
     * Drawing size that touch points are scaled into; both stay 0 until setShape is called, which
     * maps every point to 0,0.
     */
    private int width, height;

    public void setShape(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Range of the incoming touch coordinates; while either value is 0 the touch methods do
     * nothing, which also avoids dividing by zero.
     */
    private int touchScreenWidth, touchScreenHeight;

    public void setTouchScreen(int touchScreenWidth, int touchScreenHeight) {
        this.touchScreenWidth = touchScreenWidth;
        this.touchScreenHeight = touchScreenHeight;
    }

    /**
     * Pointer id of the stroke in progress, or -1 when no stroke is in progress.
     */
    private int id = -1;

    public void touchDown(int x, int y, int pointerId) {
        if (id >= 0) return;
        if (annotationView != null && touchScreenWidth > 0 && touchScreenHeight > 0) {
            id = pointerId;
            // Example: with a 1920x1080 touch screen and a 960x540 drawing size, x=1000 and y=600
            // map to 500 and 300; integer division drops any fraction.
            int drawX = (x * width) / touchScreenWidth;
            int drawY = (y * height) / touchScreenHeight;
            handler.post(() -> annotationView.touchStart(drawX, drawY));
        }
    }

    public void touchMove(int x, int y, int pointerId) {
        // Moves from any pointer other than the one that started the stroke are dropped.
        if (id != pointerId) return;
        if (annotationView != null && touchScreenWidth > 0 && touchScreenHeight > 0) {
            int drawX = (x * width) / touchScreenWidth;
            int drawY = (y * height) / touchScreenHeight;
            handler.post(() -> annotationView.touchMove(drawX, drawY));
        }
    }

    public void touchUp(int pointerId) {
        if (id != pointerId) return;
        if (annotationView != null && touchScreenWidth > 0 && touchScreenHeight > 0) {
            // Clearing the id lets the next touchDown start a new stroke.
            id = -1;
            handler.post(() -> annotationView.touchUp());
        }
    }

    /**
     * Wipes all strokes on the main thread and leaves the tracked pointer as it is.
     */
    public void clear() {
        if (annotationView != null) {
            handler.post(() -> annotationView.clear());
        }
    }
}
