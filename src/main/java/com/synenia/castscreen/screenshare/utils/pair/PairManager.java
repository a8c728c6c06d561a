/*
 * Shows a floating pairing-progress banner as an overlay window, through one process-wide
 * instance. Every view operation is posted to a main-looper Handler, so callers may be on any
 * thread and the posted steps run in call order. show inflates the layout on first use and adds
 * it; setProgress, setTip and hideProgress touch the views show created, so show must be called
 * before them. The isShow flag blocks a second add, and dismiss clears it only when its delayed
 * removal runs.
 */
package com.synenia.castscreen.screenshare.utils.pair;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synenia.castscreen.R;

public class PairManager {


    private volatile static PairManager instance;
    private Context context;
    private View view;
    private TextView textTip;
    private ProgressBar progressBar;
    private WindowManager windowManager;
    private TextView textProgress;
    private volatile boolean isShow = false;
    private Handler handler;
    private WindowManager.LayoutParams layoutParams;

    private PairManager(Context context) {
        this.context = context.getApplicationContext();
        handler = new Handler(Looper.getMainLooper());
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Double-checked locking on the volatile field; only the first caller's context is used, and
     * later arguments are ignored.
     */
    public static PairManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PairManager.class) {
                if (instance == null) {
                    instance = new PairManager(context);
                }
            }
        }
        return instance;
    }

    public void show() {
        if (isShow) {
            return;
        }
        isShow = true;
        handler.post(() -> {
            if (view == null) {
                view = View.inflate(context, R.layout.view_pair, null);
                textTip = view.findViewById(R.id.text_tip);
                progressBar = view.findViewById(R.id.progress);
                textProgress = view.findViewById(R.id.text_progress);
            }
            // The percentage label is reset to 0 each time the banner is added.
            textProgress.setText(context.getString(R.string.dialog_pair_progress, 0));
            if (layoutParams == null) {
                layoutParams = new WindowManager.LayoutParams();
                // Overlay windows need TYPE_APPLICATION_OVERLAY from Android 8.0 (API 26); older
                // releases use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                layoutParams.width = context.getResources().getDimensionPixelSize(R.dimen.px750);
                layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.px236);
                // Not focusable, so key input keeps going to the window underneath.
                layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                layoutParams.gravity = Gravity.TOP;
                layoutParams.format = PixelFormat.RGBA_8888;
                layoutParams.y = context.getResources().getDimensionPixelSize(R.dimen.px108);
            }
            windowManager.addView(view, layoutParams);
        });
    }

    public void dismiss() {
        if (!isShow) {
            return;
        }
        // Removal waits 2 seconds; until then isShow stays true and show returns early. A second
        // dismiss in that window posts another removal that finds view null and does nothing.
        handler.postDelayed(() -> {
            if (view != null) {
                windowManager.removeView(view);
                view = null;
                isShow = false;
            }
        }, 2000);
    }

    public void setProgress(int progress) {
        handler.post(() -> {
            // Moves the label along with the fill: with a bar 600 px wide and progress 50, offset
            // = 50*600/100 = 300 px. Multiplying before dividing keeps integer precision; a bar
            // not yet measured has width 0, giving offset 0.
            int max = progressBar.getWidth();
            int offset = progress * max / 100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progress, true);
            } else {
                progressBar.setProgress(progress);
            }
            textProgress.setText(context.getString(R.string.dialog_pair_progress, progress));
            textProgress.setTranslationX(offset);
        });
    }

    public void setTip(String tip) {
        handler.post(() -> {
            textTip.setText(tip);
        });
    }

    public void hideProgress() {
        handler.post(() -> {
            textProgress.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        });
    }

    public boolean isShow() {
        return isShow;
    }
}
