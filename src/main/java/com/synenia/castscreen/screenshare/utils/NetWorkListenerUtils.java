package com.synenia.castscreen.screenshare.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.synenia.castscreen.screenshare.player.ClientMode;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Once a second, while shown, reports a mirror's receive rate (KB/s of this app) and the frames
 * counted by addPackage() in that second: to the log, and to the speed view when one is given.
 */
public class NetWorkListenerUtils {
    private static final String TAG = "NetWorkListenerUtils";

    private final ClientMode clientMode;
    private final TextView speedView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicInteger packages = new AtomicInteger();
    private long lastRxBytes;
    private boolean showing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long rxBytes = TrafficStats.getUidRxBytes(Process.myUid());
            long speed = rxBytes >= 0 && lastRxBytes >= 0 ? (rxBytes - lastRxBytes) / 1024 : 0;
            lastRxBytes = rxBytes;
            String text = String.format(Locale.US, "%d KB/s %d fps", speed, packages.getAndSet(0));
            LogUtils.d(TAG, clientMode + ": " + text);
            if (speedView != null) {
                speedView.setText(text);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public NetWorkListenerUtils(Context context, ClientMode clientMode, TextView speedView) {
        this.clientMode = clientMode;
        this.speedView = speedView;
    }

    public void startShowNetSpeed() {
        handler.post(() -> {
            if (!showing) {
                showing = true;
                packages.set(0);
                lastRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
                handler.postDelayed(tick, 1000);
            }
        });
    }

    public void unbindShowNetSpeed() {
        handler.post(() -> {
            showing = false;
            handler.removeCallbacks(tick);
        });
    }

    /**
     * Counts one received frame.
     */
    public void addPackage() {
        packages.incrementAndGet();
    }
}
