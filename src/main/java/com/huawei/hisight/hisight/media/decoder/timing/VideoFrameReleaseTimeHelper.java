/*
 * Turns each decoded frame's presentation time and proposed release time into a smoothed release
 * time aligned to display vsync. adjustReleaseTime keeps a sync point (a frame's presentation time
 * paired with its release time) and, after enough distinct frames, predicts each release from the
 * average frame period since that point. It starts a new sync point whenever the prediction and
 * the proposed release drift more than 20 ms apart. The result is then snapped to a vsync grid
 * built from the shared ChoreographerOwner's last recorded vsync and the refresh interval, which a
 * display listener rereads when the default display changes. start must run before any snapping
 * can happen, and stop undoes its registrations.
 */
package com.huawei.hisight.hisight.media.decoder.timing;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.Display;
import android.view.WindowManager;

import com.huawei.hisight.common.Logger;

/**
 * 该类用于计算视频渲染时间
 */

final class VideoFrameReleaseTimeHelper {
    private static final String TAG = "HiSight-M-VideoFrameReleaseTimeHelper";
    /**
     * 最小同步整流帧个数
     */
    private static final int MIN_RECTIFY_FRAME_COUNT = 6;
    /**
     * 最大规定偏移延时阈值(20ms)
     */
    private static final long MAX_ALLOWED_DELAY_OFFSET = 20_000_000L;
    /**
     * 粗度占时
     */
    private static final double GROSSITY_TIME_OCCUPY = 0.8D;
    /**
     * 每秒纳秒数
     */
    private static final double NANOSECONDS_PER_SECOND = 1_000_000_000.0D;
    /**
     * 默认值(-Long.MAX_VALUE)
     */
    private static final long DEFAULT_VALUE = -9223372036854775807L;

    /**
     * 系统级刷新率阈值间隔
     */
    private long refreshIntervalNanos;
    /**
     * 刷新率阈值（单位：纳秒）
     */
    private long sameFrameThresholdNanos;
    /**
     * 上一帧调整后的时间(ns)
     */
    private long lastVsyncTime;
    /**
     * 是否已同步
     */
    private boolean synced;
    /**
     * Distinct presentation timestamps seen since the current sync point; reset to 0 on each
     * resync and compared with MIN_RECTIFY_FRAME_COUNT before prediction starts.
     */
    private long frameCount;
    /**
     * Adjusted time of the previous distinct frame, copied from lastVsyncTime when a new timestamp
     * arrives; each prediction adds one average period to it.
     */
    private long anchorTime;
    /**
     * 同步起点的原始释放时间(ns)
     */
    private long lastOriginalTime;
    /**
     * 同步起点的显示时间(ns)
     */
    private long firstFrameTime;
    /**
     * 上一帧显示时间(us)
     */
    private long lastFrameCounter;

    private final WindowManager windowManager;
    private final DisplayChangeListener displayListener;
    /**
     * Process-wide singleton, so several helpers share one vsync callback, which
     * ChoreographerOwner reference-counts.
     */
    private final ChoreographerOwner choreographerOwner;

    /**
     * @param context 上下文
     */
    VideoFrameReleaseTimeHelper(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayListener = createDisplayListener(context);
        choreographerOwner = ChoreographerOwner.getInstance();
        // Both refresh fields start at DEFAULT_VALUE so adjustReleaseTime skips vsync snapping
        // until start reads the display's refresh rate.
        refreshIntervalNanos = DEFAULT_VALUE;
        sameFrameThresholdNanos = DEFAULT_VALUE;
    }

    /**
     * Rounds x to the nearest point of the form "origin + n * gridSize, where n is an any integer".
     * @param value 原始值
     * @param origin 初始值
     * @param gridSize 网格值
     * @return 四舍五入后的影射值
     */
    private static long roundToGrid(long value, long origin, long gridSize) {
        // Integer division truncates toward zero, so for a value below origin the reference can
        // land above it; the branches below find the grid points on both sides either way.
        // Example: value 105, origin 0, grid 16 gives reference 96, neighbours 96 and 112 at
        // distances 9 and 7, result 112; value -5 gives reference 0, neighbours -16 and 0, result
        // 0.
        long reference = origin + (value - origin) / gridSize * gridSize;
        long referenceLow;
        long referenceHigh;
        if (reference <= value) {
            referenceLow = reference;
            referenceHigh = reference + gridSize;
        } else {
            referenceLow = reference - gridSize;
            referenceHigh = reference;
        }
        // A value exactly halfway goes to the lower grid point.
        return ((referenceHigh - value) < (value - referenceLow)) ? referenceHigh : referenceLow;
    }

    private DisplayChangeListener createDisplayListener(Context context) {
        DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Without a display service the listener is null, and start and stop then skip registering
        // it.
        return manager == null ? null : new DisplayChangeListener(manager);
    }

    private boolean isJittered(long targetTime, long actualTime) {
        // Compares the time elapsed since the sync point on the release clock with the time
        // elapsed on the target clock. Example: sync point 0 and 1,000,000,000, target 100,000,000
        // and actual 1,125,000,000 give 100 ms against 125 ms, a 25 ms gap, so it counts as
        // jitter.
        return Math.abs(actualTime - lastOriginalTime - (targetTime - firstFrameTime))
            > MAX_ALLOWED_DELAY_OFFSET;
    }

    private void updateRefreshRate() {
        Display defaultDisplay = windowManager.getDefaultDisplay();
        // When no default display is returned, the previous values, possibly DEFAULT_VALUE, are
        // kept.
        if (defaultDisplay != null) {
            // At 60 Hz the interval is 16,666,666 ns and the threshold, 0.8 of it, is 13,333,332
            // ns.
            refreshIntervalNanos = (long) (NANOSECONDS_PER_SECOND
                / defaultDisplay.getRefreshRate());
            sameFrameThresholdNanos = (long) (refreshIntervalNanos * GROSSITY_TIME_OCCUPY);
        }
    }

    public long adjustReleaseTime(long presentationTimeUs, long originalReleaseTimeNs) {
        long defaultReleaseTimeNs;
        long adjustedReleaseTimeNs;
        long presentationTimeNs = presentationTimeUs * 1000;

        if (synced) {
            // A repeated timestamp neither counts as a new frame nor moves the anchor, so it gets
            // the same prediction again.
            if (presentationTimeUs != lastFrameCounter) {
                frameCount++;
                anchorTime = lastVsyncTime;
            }
            if (frameCount >= MIN_RECTIFY_FRAME_COUNT) {
                // Average frame period since the sync point. Example: firstFrameTime 0 and
                // presentation 200,000,000 ns after 6 frames give 33,333,333; with anchor
                // 166,666,666 the prediction is 199,999,999.
                long periodNs = (presentationTimeNs - firstFrameTime) / frameCount;
                adjustedReleaseTimeNs = anchorTime + periodNs;
                if (!isJittered(adjustedReleaseTimeNs, originalReleaseTimeNs)) {
                    // Shifts the prediction onto the release clock by the sync point's offset;
                    // with lastOriginalTime 5,000,000,000 the example above becomes 5,199,999,999.
                    defaultReleaseTimeNs = lastOriginalTime + adjustedReleaseTimeNs - firstFrameTime;
                } else {
                    // On jitter the prediction is dropped, the proposed release is used, and the
                    // block below makes this frame the new sync point.
                    synced = false;
                    defaultReleaseTimeNs = originalReleaseTimeNs;
                    adjustedReleaseTimeNs = presentationTimeNs;
                }
            } else {
                // Until enough frames are counted nothing is predicted, but drift between the raw
                // times still forces a resync.
                if (isJittered(presentationTimeNs, originalReleaseTimeNs)) {
                    synced = false;
                }
                defaultReleaseTimeNs = originalReleaseTimeNs;
                adjustedReleaseTimeNs = presentationTimeNs;
            }
        } else {
            defaultReleaseTimeNs = originalReleaseTimeNs;
            adjustedReleaseTimeNs = presentationTimeNs;
        }
        // Reached after any resync and on the first call after start; this frame becomes the sync
        // point with a zero frame count.
        if (!synced) {
            firstFrameTime = presentationTimeNs;
            lastOriginalTime = originalReleaseTimeNs;
            frameCount = 0;
            synced = true;
        }
        lastFrameCounter = presentationTimeUs;
        lastVsyncTime = adjustedReleaseTimeNs;

        if ((choreographerOwner != null) && (refreshIntervalNanos != DEFAULT_VALUE)) {
            long vsyncNanos = choreographerOwner.lastFrameTimeNanos;
            // No vsync time exists before the first Choreographer callback or after the last stop,
            // and the unsnapped time is returned then.
            if (vsyncNanos == DEFAULT_VALUE) {
                return defaultReleaseTimeNs;
            }
            long adjToleranceNanos = sameFrameThresholdNanos;
            // Snaps to the nearest vsync on the grid anchored at the last recorded vsync, then
            // subtracts 0.8 of an interval so the release falls before that vsync. Example: vsync
            // 1,000,000,000, release 1,040,000,000 and interval 16,666,666 snap to 1,033,333,332
            // and return 1,020,000,000.
            return roundToGrid(defaultReleaseTimeNs, vsyncNanos, refreshIntervalNanos)
                - adjToleranceNanos;
        }
        return defaultReleaseTimeNs;
    }

    public void start() {
        // Forces a new sync point on the next frame; nothing else is started when the window
        // service is missing.
        synced = false;
        if ((windowManager != null)) {
            if (choreographerOwner != null) {
                choreographerOwner.start();
            }
            if (displayListener != null) {
                displayListener.register();
            }
            updateRefreshRate();
        }
    }

    public void stop() {
        // Each start adds one reference to the shared vsync callback, so the callback is removed
        // only after every start has been matched by a stop.
        if (windowManager != null) {
            if (displayListener != null) {
                displayListener.unregister();
            }
            if (choreographerOwner != null) {
                choreographerOwner.stop();
            }
        }
    }

    /**
     * Receives display callbacks on its own handler thread; only a change to the default display
     * rereads the refresh rate, writing the helper's refresh fields from that thread.
     */
    private final class DisplayChangeListener implements DisplayManager.DisplayListener {
        private final DisplayManager displayManager;
        private HandlerThread listenerThread;
        private Handler listenerHandler;

        DisplayChangeListener(DisplayManager manager) {
            displayManager = manager;

            listenerThread = new HandlerThread("DisplayListener:thread");
            listenerThread.start();
            listenerHandler = new Handler(listenerThread.getLooper());
        }

        void register() {
            // unregister quits the thread and clears the handler, so registering again after stop
            // creates a new thread.
            if (listenerHandler == null) {
                listenerThread = new HandlerThread("DisplayListener:thread");
                listenerThread.start();
                listenerHandler = new Handler(listenerThread.getLooper());
            }
            displayManager.registerDisplayListener(this, listenerHandler);
        }

        void unregister() {
            displayManager.unregisterDisplayListener(this);
            listenerThread.quit();
            listenerHandler = null;
        }

        @Override
        public void onDisplayAdded(int displayId) {
            Logger.logPerformance(TAG, "onDisplayAdded");
        }

        @Override
        public void onDisplayChanged(int displayId) { // NOSONAR
            if (displayId == Display.DEFAULT_DISPLAY) {
                updateRefreshRate();
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            Logger.logPerformance(TAG, "onDisplayRemoved");
        }
    }

    /**
     * Owns a {@link Choreographer} instance that periodically updates a {@link #lastFrameTimeNanos}.
     */
    private static final class ChoreographerOwner implements Handler.Callback, Choreographer.FrameCallback {
        /**
         * All Choreographer work runs on handlerThread through these commands;
         * Choreographer.getInstance binds to the calling thread's looper, and the constructor
         * queues CMD_INIT before any start command can be sent.
         */
        private static final int CMD_INIT = 0;
        private static final int CMD_POST_FRAME_CALLBACK = 1;
        private static final int CMD_REMOVE_FRAME_CALLBACK = 2;
        private static final ChoreographerOwner INSTANCE = new ChoreographerOwner();

        /**
         * Updated on the {@code handlerThread} to contain the most recent vsync time in nanoseconds.
         */
        private volatile long lastFrameTimeNanos = DEFAULT_VALUE;

        private final HandlerThread handlerThread;
        private final Handler handler;
        /**
         * Number of starts not yet matched by a stop; only the first start and the last stop post
         * or remove the frame callback.
         */
        private int callbackCount;
        private Choreographer choreographer;

        private ChoreographerOwner() {
            handlerThread = new HandlerThread("ChoreographerOwner:Handler");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);
            handler.sendEmptyMessage(CMD_INIT);
        }

        static ChoreographerOwner getInstance() {
            return INSTANCE;
        }

        private void initChoreographer() {
            choreographer = Choreographer.getInstance();
        }

        private void postFrameCallback() {
            callbackCount++;
            if (callbackCount == 1) {
                choreographer.postFrameCallback(this);
            }
        }

        private void removeFrameCallback() {
            callbackCount--;
            if (callbackCount == 0) {
                choreographer.removeFrameCallback(this);
                // Clearing the vsync time makes adjustReleaseTime fall back to unsnapped release
                // times.
                lastFrameTimeNanos = DEFAULT_VALUE;
            }
        }

        void start() {
            handler.sendEmptyMessage(ChoreographerOwner.CMD_POST_FRAME_CALLBACK);
        }

        void stop() {
            handler.sendEmptyMessage(ChoreographerOwner.CMD_REMOVE_FRAME_CALLBACK);
        }

        @Override
        public void doFrame(long frameTimeNanos) {
            lastFrameTimeNanos = frameTimeNanos;
            // Re-posting with a 500 ms delay refreshes the vsync time about twice a second rather
            // than every frame; while the refresh interval holds steady, an older vsync still lies
            // on the same grid.
            choreographer.postFrameCallbackDelayed(this, 500);
        }

        @Override
        public boolean handleMessage(Message message) { // NOSONAR
            // Runs on handlerThread; an unknown command returns false so the Handler's own
            // handleMessage gets it.
            switch (message.what) {
                case CMD_INIT:
                    initChoreographer();
                    return true;
                case CMD_POST_FRAME_CALLBACK:
                    postFrameCallback();
                    return true;
                case CMD_REMOVE_FRAME_CALLBACK:
                    removeFrameCallback();
                    return true;
                default:
                    return false;
            }
        }
    }
}
