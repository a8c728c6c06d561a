/*
 * Wraps an Android MediaCodec video decoder and paces its output against an audio clock. The
 * expected call order is createDecoder, prepareDecoder (which builds the MediaFormat and
 * configures the codec on a surface), startDecode (which resets every counter and starts the
 * renderer and codec), then stopDecode and releaseCodec. For each frame, getWaitTime compares the
 * video clock with the audio clock that syncManager returns, and yields a drop, a wait or an
 * immediate render. A sliding window of recent results can switch sync off for a while. The
 * frameTimings map, keyed by presentation time, links onOutputBuffer and onFrameRendered2, which
 * use it for decoder-cost logging, lost-frame counting and tuning of renderDelay.
 */
package com.huawei.hisight.hisight.media.decoder.timing;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.MediaCallback;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.media.MediaManager;
import com.huawei.hisight.hisight.media.queue.FrameQueue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class VideoDecoderBase {
    protected static final String TAG = "HiSight-M-DecoderBase";

    /**
     * Timeout unit for the offer and poll calls on syncQueue, both of which wait at most 1 ms.
     */
    private static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    /**
     * Supplies the audio clock through getAudioData and receives the video clock through
     * writeVideoData.
     */
    protected WaitTimer syncManager;

    protected SyncCallback syncCallback;

    /**
     * Lower bound in microseconds of the A/V offset that counts as in sync. It is read from a
     * system property and defaults to -150000. Offsets below it make the frame wait.
     */
    protected final int minSpd;

    /**
     * Upper bound in microseconds of the in-sync A/V offset, defaulting to 150000. Offsets above
     * it drop the frame unless they pass the fixed 250000 cut-off.
     */
    protected final int maxSpd;

    /**
     * Largest gap in microseconds allowed between video uptime and audio pts before sync is
     * skipped for a frame. Defaults to 500000.
     */
    protected final int illegalApts;

    protected boolean decoding = false;

    protected MediaCodec mediaCodec = null;
    private String codecMime = MediaFormat.MIMETYPE_VIDEO_AVC;

    protected FrameQueue recvQueue = null;

    /**
     * Counted down once per notifyFrameTimes call. The format event fires only on the call that
     * sees the value 1.
     */
    protected int formatNotifyCount = 2;

    protected VideoFrameRenderer renderer;

    protected HandlerThread renderThread;

    /**
     * Number of rendered frames after which renderDelay is lowered by 500 in onFrameRendered2.
     */
    protected long renderSampleInterval;

    /**
     * Raised by 500 for each lost frame, capped at 33333, and lowered by 500 after every
     * renderSampleInterval rendered frames, with a floor of 0. startDecode resets it to 0.
     */
    protected final AtomicLong renderDelay = new AtomicLong(8000L);

    protected final AtomicLong lostFrames = new AtomicLong(0L);

    protected final AtomicLong skippedFrames = new AtomicLong(0L);

    protected final AtomicLong noRenderFrames = new AtomicLong(0L);

    protected final AtomicLong renderCounter = new AtomicLong(0L);

    /**
     * Per-frame timing keyed by codec presentation time in microseconds. The sorted order lets
     * firstKey return the oldest pending frame.
     */
    protected final ConcurrentSkipListMap<Long, FrameTiming> frameTimings =
            new ConcurrentSkipListMap<>();

    protected long lastRenderTimeNs = -1L;

    protected boolean ready = true;

    protected long lastPts = -1L;

    protected int frameCounter = 0;

    protected long lastTimestamp = -1L;

    protected int idleCount = 0;

    protected final int decoderId;

    protected final CallbackManager hiSightConfig;

    protected int fps = 30;

    protected boolean needKeyFrame = false;

    protected int sceneType = 4;

    protected boolean lowLatency = false;

    /**
     * Offset handed to renderer.renderFrame with every output buffer. startDecode resets it to -1.
     */
    protected long outputOffsetUs = -1L;

    /**
     * Running sum of decodeEnd minus sendTime in nanoseconds. Divided by decodeCount to give the
     * average decoder cost.
     */
    protected long totalDecodeCostNs = 0;

    protected long decodeCount = 0;

    /**
     * Counts slow-decode frames since the last cost log, and throttles that log in onOutputBuffer.
     */
    protected long costLogCounter = 0;

    /**
     * Time in microseconds of the previous output buffer. It stays 0 until the first output and is
     * used to log the interval between outputs.
     */
    protected long lastOutputTimeUs = 0;

    private MediaCallback mediaListener = null;

    /**
     * Guards creating the codec in createDecoder and the null check in prepareDecoder.
     */
    private final Object codecLock = new Object();

    /**
     * While false, getWaitTime returns 0 and every frame renders at once. resetSyncState clears
     * it. trackDropStats sets it again once the window is full and one of the last three offsets
     * was 0. startDecode also sets it.
     */
    private boolean syncActive = true;

    /**
     * Number of drop results in a row. A run of 3 switches sync off.
     */
    private final AtomicInteger consecutiveDrops = new AtomicInteger(0);

    /**
     * Number of drop results inside the syncQueue window. Reaching 5 switches sync off.
     */
    private final AtomicInteger totalDrops = new AtomicInteger(0);

    /**
     * Sum of the positive wait times inside the window. computeSpd adds to it and trackDropStats
     * subtracts the entries that leave the window.
     */
    private final AtomicLong totalWaitUs = new AtomicLong(0);

    /**
     * Sliding window of recent computeSpd results. Its capacity is 200, but trackDropStats trims
     * it back below 100 entries.
     */
    private final LinkedBlockingQueue<Long> syncQueue = new LinkedBlockingQueue<>(200);

    /**
     * The two offsets before the current one. trackDropStats reads them to decide whether to
     * restart sync.
     */
    private long prevPrevSpd = -1;

    private long prevSpd = -1;

    /**
     * The previous audio and video clock values, kept only to log per-frame deltas.
     */
    private long lastActs = -1;

    private long lastApts = -1;

    private long lastVcts = -1;

    private long lastVpts = -1;

    /**
     * get value of system property.
     *
     * @param name name
     * @param defaultInt defaultInt
     * @return int value
     */
    private static int getSystemPropertyInt(String name, int defaultInt) {
        // Reads an integer through the hidden android.os.SystemProperties.getInt by reflection.
        // Each failure listed below is logged, and the default is returned.
        int value = defaultInt;
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getInt = classType.getMethod("getInt", String.class, int.class);
            // getInt is static, so the receiver passed to invoke is ignored.
            value = (Integer) getInt.invoke(classType, name, defaultInt);
        } catch (IllegalArgumentException ex) {
            Logger.error(TAG, "ERROR : getProperty IllegalArgumentException : " + ex.toString());
        } catch (InvocationTargetException ex) {
            Logger.error(TAG, "ERROR : getProperty InvocationTargetException : " + ex.toString());
        } catch (ClassNotFoundException ex) {
            Logger.error(TAG, "ERROR : getProperty ClassNotFoundException : " + ex.toString());
        } catch (NoSuchMethodException ex) {
            Logger.error(TAG, "ERROR : getProperty NoSuchMethodException : " + ex.toString());
        } catch (IllegalAccessException ex) {
            Logger.error(TAG, "ERROR : getProperty IllegalAccessException : " + ex.toString());
        } catch (SecurityException ex) {
            Logger.error(TAG, "ERROR : getProperty SecurityException : " + ex.toString());
        } catch (ExceptionInInitializerError ex) {
            Logger.error(TAG, "ERROR : getProperty ExceptionInInitializerError : " + ex.toString());
        }

        return value;
    }

    VideoDecoderBase(
            FrameQueue queue,
            WaitTimer syncManager,
            SyncCallback syncCallback,
            int decoderId,
            CallbackManager hiSightConfig) {
        Logger.debug(TAG, "MStep0 VideoDecoder Constructor in");

        // A null queue, syncManager or syncCallback is only logged, and the field is left null.
        if (queue != null) {
            recvQueue = queue;
        } else {
            Logger.error(TAG, "ERROR : VideoDecoder in, but hiSightRecvQueue is null");
        }

        // The three sync thresholds are read once here and are final for the life of this decoder.
        minSpd = getSystemPropertyInt("HiSight.minspd", -150_000);
        maxSpd = getSystemPropertyInt("HiSight.maxspd", 150_000);
        illegalApts = getSystemPropertyInt("HiSight.illegalApts", 500_000);

        Logger.debug(TAG, "VideoAsyncDecoder Constructor, minspd : "
                + minSpd + ", maxspd : " + maxSpd + ", illegalApts : " + illegalApts);

        if (syncManager != null) {
            this.syncManager = syncManager;
        } else {
            Logger.error(TAG, "ERROR : VideoDecoder in, but MsdpAvSyncManager is null");
        }

        if (syncCallback != null) {
            this.syncCallback = syncCallback;
        } else {
            Logger.error(TAG, "ERROR : VideoDecoder in, but msdpAvSyncCallbackManager is null");
        }

        this.decoderId = decoderId;
        this.hiSightConfig = hiSightConfig;

        Logger.debug(TAG, "VideoDecoder Constructor out");
    }

    private MediaFormat createMediaFormat(MediaFormats mediaFormats) {
        // Starts from a video format for the negotiated codec type and size, then copies the int,
        // float, long and string parameters over it. Entries with a null key or null value are
        // skipped.
        MediaFormat mediaFormat =
                MediaFormat.createVideoFormat(mediaFormats.getVideoCodecType(),
                        mediaFormats.getVideoWidth(), mediaFormats.getVideoHeight());

        for (Map.Entry<String, Integer> entry : mediaFormats.getIntParams().entrySet()) {
            final String key = entry.getKey();
            final Integer valueI = entry.getValue();
            if (key == null) {
                continue;
            }
            if (valueI == null) {
                continue;
            }

            final int valueInt = valueI;
            Logger.debug(TAG, "MediaFormat.setInteger, key is " + key + ", IntegerValue is "
                    + valueInt);
            mediaFormat.setInteger(key, valueInt);
        }

        for (Map.Entry<String, Float> entry : mediaFormats.getFloatParams().entrySet()) {
            final String key = entry.getKey();
            final Float valueF = entry.getValue();
            if (key == null) {
                continue;
            }
            if (valueF == null) {
                continue;
            }

            final float valueFloat = valueF;
            Logger.debug(TAG, "MediaFormat.setFloat, key is " + key + ", FloatValue is "
                    + valueFloat);
            mediaFormat.setFloat(key, valueFloat);
        }

        for (Map.Entry<String, Long> entry : mediaFormats.getLongParams().entrySet()) {
            final String key = entry.getKey();
            final Long valueL = entry.getValue();
            if (key == null) {
                continue;
            }
            if (valueL == null) {
                continue;
            }

            final long valueLong = valueL;
            Logger.debug(TAG, "MediaFormat.setLong, key is " + key + ", LongValue is "
                    + valueLong);
            mediaFormat.setLong(key, valueLong);
        }

        for (Map.Entry<String, String> entry :
                mediaFormats.getStringParams().entrySet()) {
            final String key = entry.getKey();
            final String valueS = entry.getValue();
            if (key == null) {
                continue;
            }
            if (valueS == null) {
                continue;
            }

            final String valueString = valueS;
            Logger.debug(TAG, "MediaFormat.setString, key is " + key + ", StringValue is "
                    + valueString);
            mediaFormat.setString(key, valueString);
        }

        // On the vendor platform and on Android versions newer than P, two vendor low-latency keys
        // are added after the copied parameters, so they override any copies of the same keys.
        if (MediaManager.isVendorPlatform
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-req", 1);
            mediaFormat.setInteger("vendor.hisi-ext-low-latency-video-dec.video-scene-for-low-latency-rdy", -1);
        }

        return mediaFormat;
    }

    // audio/video sync offset: -1 means drop the frame, a positive value is the wait time in us
    private long computeSpd(long vcts) {
        // If the audio data is missing or is not exactly three values, apts stays -1, and the
        // check below returns 0 so that the frame renders without sync. Only the first two values
        // are used.
        long acts = -1;
        long apts = -1;

        WaitTimer waitTimer = syncManager;
        if (waitTimer != null) {
            long[] data = waitTimer.getAudioData();
            if (data != null && data.length == 3) {
                acts = data[0];
                apts = data[1];
            }
        }

        // PTS on video side
        long vpts = SystemClock.uptimeMillis() * 1000;

        // The offset is how far video has drifted from audio. It is (video now minus audio pts)
        // minus (frame capture time minus audio capture time). For example, vpts - apts = 40000
        // and vcts - acts = 240000 give spd = -200000, meaning video is ahead.
        long spd = vpts - apts - (vcts - acts);
        Logger.logPerformance(TAG, "Acts : " + acts + "\t, Apts : " + apts + "\t, Vcts : " + vcts + ",\t Vpts : "
                + vpts + ",\t" + "SPD:" + spd
                + "\t, deltaActs :   " + (acts - lastActs) + "\t, deltaApts :   " + (apts - lastApts)
                + "\t, deltaAudio :   " + (apts - lastApts - (acts - lastActs))
                + "\t, deltaVcts : " + (vcts - lastVcts) + "\t, deltaVpts : " + (vpts - lastVpts)
                + "\t, deltaVideo : " + (vpts - lastVpts - (vcts - lastVcts)));
        // The last values are stored before the early returns, so the logged deltas always compare
        // consecutive calls.
        lastActs = acts;
        lastApts = apts;
        lastVcts = vcts;
        lastVpts = vpts;

        // When there is no audio clock, or audio and video uptime are more than illegalApts apart,
        // no sync decision is made.
        if (apts == -1 || Math.abs(vpts - apts) > illegalApts) {
            return 0;
        }

        if (apts <= 0 || vcts <= 0) {
            Logger.debug(TAG, "Acts Vcts format is illegal, do nothing !");
            return 0;
        }

        // With the defaults, spd from 150001 to 250000 returns -1 (drop), while anything above
        // 250000 is treated as bogus and returns 0.
        if (spd > maxSpd) {
            if (spd > 250_000) {
                Logger.debug(TAG, "video is very slow, something might wrong, ignore!!!!!!");
                return 0;
            }

            return -1;
        } else if (spd >= minSpd) {
            return 0;
        }

        if (spd < -250_000) {
            Logger.debug(TAG, "video is very fast, something might wrong, ignore!!!!!!");
            return 0;
        }

        // The wait brings the frame back up to minSpd. For spd = -200000 and minSpd = -150000, it
        // waits 50000 us, and that amount is added to totalWaitUs for the window check.
        long i = minSpd - spd;
        totalWaitUs.getAndAdd(i);
        return i;
    }

    private void trackDropStats(long spd) {
        try {
            // A failed or interrupted offer leaves this result out of the window, but a wait that
            // computeSpd already added to totalWaitUs stays counted.
            syncQueue.offer(Long.valueOf(spd), 1L, timeUnit);
        } catch (InterruptedException e) {
            Logger.error(TAG, "ERROR : ArrayBlockingQueue offer InterruptedException : " + e.toString());
        }
        // Once the window holds 100 results, the oldest is removed and its share is undone. A -1
        // drop lowers totalDrops, and a positive wait is subtracted from totalWaitUs.
        if (syncQueue.size() >= 100) {
            try {
                Long abandon = syncQueue.poll(1, timeUnit);
                if (abandon != null) {
                    long abandonSpd = abandon.longValue();
                    if (abandonSpd == -1L) {
                        totalDrops.getAndDecrement();
                    } else if (abandonSpd > 0L) {
                        totalWaitUs.getAndAdd(-abandonSpd);
                    }
                }
            } catch (InterruptedException e) {
                Logger.error(TAG, "ERROR : ArrayBlockingQueue poll InterruptedException : " + e.toString());
            }

            // mis-synchronized, adjust again
            if (!syncActive && (spd == 0 || prevSpd == 0 || prevPrevSpd == 0)) {
                Logger.debug(TAG, "NOTICE : restart Audio/Video Sync");
                syncActive = true;
            }

            long average = 5_000L;

            // Switches sync off when the average wait per frame in the window reaches 5 ms. For
            // example, 99 frames totalling 495000 us trip it.
            if (totalWaitUs.get() >= average * syncQueue.size()) {
                if (syncActive) {
                    Logger.debug(TAG, "NOTICE : we have wait total " + totalWaitUs.get()
                            + " us, in total " + syncQueue.size()
                            + " frames, temporarily stop Audio/Video Sync");
                }

                resetSyncState();
            }
        }

        // These checks run on every call, not only when the window is full. Any one of them clears
        // the window and disables sync.
        if (consecutiveDrops.get() >= 3) {
            if (syncActive) {
                Logger.debug(TAG, "NOTICE : Continuous Drop " + consecutiveDrops.get()
                        + " frames, temporarily stop Audio/Video Sync");
            }

            resetSyncState();
        }

        if (totalDrops.get() >= 5) {
            if (syncActive) {
                Logger.debug(TAG, "NOTICE : Drop " + totalDrops.get()
                        + " frames in total " + syncQueue.size()
                        + " frames, temporarily stop Audio/Video Sync");
            }

            resetSyncState();
        }
    }

    public static boolean isH265DecoderSupport() {
        Logger.debug(TAG, "isH265DecoderSupport in");
        // Reports true as soon as any decoder (not encoder) has "hevc" in its name. Locale.ENGLISH
        // keeps the lowercase step independent of the device locale.
        int count =  MediaCodecList.getCodecCount();
        for (int i = 0; i < count; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            final String name = info.getName();
            if (!info.isEncoder() && name.toLowerCase(Locale.ENGLISH).contains("hevc")) {
                Logger.debug(TAG, "isH265DecoderSupport out, return true");
                return true;
            }
        }

        Logger.debug(TAG, "isH265DecoderSupport out, return false");

        return false;
    }

    private void resetSyncState() {
        // Clears every window statistic, so the next restart check needs a refilled window.
        consecutiveDrops.set(0);
        totalDrops.set(0);
        totalWaitUs.set(0L);
        syncQueue.clear();
        syncActive = false;
    }

    /**
     * Returns -1 to drop the frame, a positive number of microseconds to wait, or 0 to render now.
     * vcts is the frame's capture time in microseconds.
     */
    long getWaitTime(long vcts) {
        long spd = computeSpd(vcts);
        AtomicInteger drops = consecutiveDrops;
        if (spd == -1) {
            // Drop counters and the window are updated even while sync is off, which is what lets
            // trackDropStats turn it back on.
            drops.incrementAndGet();
            totalDrops.incrementAndGet();
        } else {
            drops.set(0);
        }

        // Must run before prevSpd is shifted, so that the restart check sees the current result
        // and the two before it.
        trackDropStats(spd);

        prevPrevSpd = prevSpd;
        prevSpd = spd;

        // The spd value is computed and recorded regardless, but while sync is off the caller is
        // always told to render now.
        if (!syncActive) {
            return 0L;
        }

        if (spd == -1L) {
            Logger.debug(TAG, "video is too slow (spd > " + maxSpd + " us), drop it!");
        } else if (spd > 0L) {
            Logger.debug(TAG, "video is too fast(spd < " + minSpd + " us), wait for "
                    + spd + " us");
        }

        return spd;
    }

    public void createDecoder() {
        Logger.debug(TAG, "MStep1 createDecoderByType in");
        // Creates a decoder for codecMime, which is AVC until prepareDecoder switches it. On
        // failure mediaCodec is set to null, so prepareDecoder later returns false.
        synchronized (codecLock) {
            try {
                mediaCodec = MediaCodec.createDecoderByType(codecMime);
            } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                Logger.error(TAG, "MStep1 ERROR : prepareVideoDecoder Exception : " + e.toString());
                mediaCodec = null;
            }
        }
        Logger.debug(TAG, "MStep1 createDecoderByType out");
    }

    /**
     * Records the video clocks in microseconds of uptime, with apts placed duration ahead. The
     * format event is sent when formatNotifyCount reaches 1. startDecode sets it to 2 and each
     * call counts it down, so it fires once, on the second rendered frame after a start.
     */
    void notifyFrameTimes(long duration, long pts) {
        long uptimeUs = SystemClock.uptimeMillis() * 1000;
        long rcts = uptimeUs;
        long apts = uptimeUs + duration;

        // minSpd and maxSpd are passed along with the video clocks so that the sync side sees the
        // thresholds in use.
        syncManager.writeVideoData(pts, apts, rcts, minSpd, maxSpd);
        int count = formatNotifyCount;
        if (count == 1) {
            syncCallback.sendEvent(1, syncManager.getVideoData(1));
        }
        // The count keeps falling below 1, so no further event fires until startDecode sets it
        // back to 2.
        formatNotifyCount = count - 1;
    }

    void onOutputFormatChanged(MediaFormat newFormat) {
        if (newFormat == null) {
            Logger.error(TAG, "ERROR : mediaCodecOutputFormatChanged, but newFormat is null");
            return;
        }

        Logger.debug(TAG, "onOutputFormatChanged : " + newFormat.toString());

        try {
            int getWidth = newFormat.getInteger("width");
            // Crop edges are inclusive, so the visible width is right - left + 1. For example,
            // crop-left 0 and crop-right 1919 give 1920.
            if (newFormat.containsKey("crop-left") && newFormat.containsKey("crop-right")) {
                // use the crop rectangle when present
                getWidth = newFormat.getInteger("crop-right") + 1 - newFormat.getInteger("crop-left");
            }
            int getHeight = newFormat.getInteger("height");
            if (newFormat.containsKey("crop-top") && newFormat.containsKey("crop-bottom")) {
                // use the crop rectangle when present
                getHeight = newFormat.getInteger("crop-bottom") + 1 - newFormat.getInteger("crop-top");
            }
            Logger.debug(TAG, "onOutputFormatChanged real width : " + getWidth
                    + ", real height : " + getHeight);

            // The new size is reported only if a listener was set. A value stored under a key that
            // is not an int leads to the ClassCastException below.
            MediaCallback mediaCallback = mediaListener;
            if (mediaCallback != null) {
                mediaCallback.onSizeChanged(getWidth, getHeight);
            }
        } catch (ClassCastException e) {
            Logger.error(TAG, "ERROR : onOutputFormatChanged ClassCastException " + e.toString());
        }
    }

    public void setMediaListener(MediaCallback mediaListenerTemp) {
        // A null listener is ignored and any earlier listener is kept.
        if (mediaListenerTemp != null) {
            mediaListener = mediaListenerTemp;
        } else {
            Logger.error(TAG, "ERROR : MediaListener is null");
        }
    }

    public void setMediaCodecRender(VideoFrameRenderer renderByMediaCodec) {
        Logger.error(TAG, "setMediaCodecVideoRender " + renderByMediaCodec);

        // Registers this decoder as the renderer's listener. The argument must be non-null.
        renderer = renderByMediaCodec;
        renderByMediaCodec.setRenderListener(this);
    }

    public void setRecvEnabled(boolean enabled) {
        recvQueue.setReceiverSpeed(enabled);
    }

    boolean onOutputBuffer(int index, MediaCodec.BufferInfo info) {
        // Without a renderer, the buffer is not handed on and false is returned.
        if (renderer == null) {
            return false;
        }

        // Frames without a timing entry are still rendered, but their costs are not logged.
        FrameTiming ft = frameTimings.get(info.presentationTimeUs);
        if (ft != null) {
            // Both decode end and render time are stamped with the same clock reading at output.
            ft.setRenderTimes(System.nanoTime(), System.nanoTime());

            totalDecodeCostNs += ft.getDecodeEnd() - ft.getSendTime();
            decodeCount += 1;
            // decodeEnd and sendTime are both nanoseconds. The sum is divided by 1000 once here,
            // and each per-frame cost is divided by 1000 once as well, giving microseconds.
            long avgDecoderCost = totalDecodeCostNs / decodeCount / 1000;
            long decoderCost = (ft.getDecodeEnd() - ft.getSendTime()) / 1000;

            // Short-circuit evaluation means costLogCounter advances only on slow frames (over
            // 30000 us), so at 30 fps the log fires on the 1802nd slow frame since the last log.
            if ((avgDecoderCost > 30_000 || decoderCost > 30_000)
                    && costLogCounter++ > (fps * 60L)) {
                // log slow decoding at most once per fps * 60 frames
                Logger.error(TAG, "avg video decoder cost TimeUs = "
                        + avgDecoderCost + ", Decoder cost TimeUs = " + decoderCost);
                costLogCounter = 0;
            }
            // The average decoder cost in microseconds goes to both the receive queue and the
            // renderer.
            recvQueue.setDecoderTime(avgDecoderCost);
            renderer.notifyAudioTime(avgDecoderCost);

            // Time since the frame's input time, with both values in microseconds.
            long protectDelay = System.nanoTime() / 1000 - ft.getInputTime();
            // On the first output the interval is 0, because the previous time is set to now.
            if (lastOutputTimeUs <= 0) {
                lastOutputTimeUs = System.nanoTime() / 1000;
            }
            long outInterval = System.nanoTime() / 1000 - lastOutputTimeUs;
            lastOutputTimeUs = System.nanoTime() / 1000;
            Logger.logPerformance(TAG, "mMediaCodecVideoRender cost timeUs = " + decoderCost
                    + ", process delayUs = " + protectDelay + ", net delayUs = " + ft.getNetDelay()
                    + ", avg video decoder cost timeUs = " + avgDecoderCost
                    + ", decoder out interval timeUs = " + outInterval
                    + ", Vcts = " + info.presentationTimeUs);
        }

        // The timing entry stays in frameTimings until onFrameRendered2 removes it.
        renderer.renderFrame(mediaCodec, index, info.presentationTimeUs, outputOffsetUs);
        return true;
    }

    public boolean prepareDecoder(Surface surface, MediaFormats mediaFormats, int scene) {
        // fps, lowLatency and sceneType are stored before any check, so they change even when
        // preparing fails.
        fps = mediaFormats.getVideoFps();
        lowLatency = mediaFormats.usesSliceNumAdjust();
        sceneType = scene;

        Logger.debug(TAG, "MStep2 prepareVideoDecoder in, fps is " + fps);

        try {
            synchronized (codecLock) {
                Logger.debug(TAG, "prepareVideoDecoder in, createDecoderByType finish");
                // Fails early when createDecoder could not create a codec.
                if (mediaCodec == null) {
                    Logger.error(TAG, "MStep2 ERROR : createDecoderByType fail!");
                    return false;
                }
            }

            MediaFormat mediaFormat = createMediaFormat(mediaFormats);
            // The codec is created as AVC at connect, before the formats are known; another
            // negotiated mime (H.265) gets a codec of its own here.
            if (!codecMime.equals(mediaFormats.getVideoCodecType())) {
                // releaseCodec does not clear the reference, and createDecoder then overwrites it
                // with a codec for the new mime. If that creation fails, mediaCodec is null and
                // false is returned.
                releaseCodec();
                codecMime = mediaFormats.getVideoCodecType();
                createDecoder();
                if (mediaCodec == null) {
                    return false;
                }
            }

            Logger.debug(TAG, "MediaFormat : " + mediaFormat.toString());

            // The codec is configured only on a valid surface, with flags taken from getExtraInt.
            // Without a valid surface it stays unconfigured.
            if (surface != null && surface.isValid()) {
                int createFlag = mediaFormats.getExtraInt();
                Logger.debug(TAG, "MediaCodec.configure FLag is : " + createFlag);
                mediaCodec.configure(mediaFormat, surface, null, createFlag);
            } else {
                Logger.error(TAG, "MStep2 ERROR : create MediaCodec fail, because invalid surface");
                return false;
            }
            Logger.debug(TAG, "MStep2 prepareVideoDecoder out, return with true");
            return true;
        } catch (IllegalStateException e) {
            Logger.error(TAG, "MStep2 ERROR : prepareVideoDecoder IllegalStateException : " + e.toString());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "MStep2 ERROR : prepareVideoDecoder IllegalArgumentException : " + e.toString());
        } catch (MediaCodec.CryptoException e) {
            Logger.error(TAG, "MStep2 ERROR : prepareVideoDecoder MediaCodec.CryptoException : " + e.toString());
        }

        return false;
    }

    void onFrameRendered2(long presentationTimeUs, long renderingTimeNanos) {
        try {
            // Render reports for presentation times with no timing entry are ignored.
            FrameTiming ft = frameTimings.get(presentationTimeUs);
            if (ft == null) {
                return;
            }

            // After every renderSampleInterval rendered frames, renderDelay is lowered by 500,
            // with a floor of 0.
            if (renderCounter.incrementAndGet() >= renderSampleInterval) {
                renderCounter.set(0L);
                if (renderDelay.addAndGet(-500L) < 0L) {
                    renderDelay.set(0L);
                }
            }

            // The costs are logged in milliseconds, by dividing the nanosecond differences by
            // 1000000.
            long decoderCost = (ft.getDecodeEnd() - ft.getSendTime()) / 1000000;
            long surfaceRenderingCost = (renderingTimeNanos - ft.getDecodeEnd()) / 1000000;
            long surfaceRenderingDiff = (renderingTimeNanos - ft.getRenderTime()) / 1000000;
            Logger.logPerformance(TAG, "Decoder cost : " + decoderCost
                    + " ms, Surface Rendering cost : " + surfaceRenderingCost
                    + " ms, Surface Rendering diff : " + surfaceRenderingDiff + " ms, Vcts: " + presentationTimeUs);

            // The oldest key is read before the rendered entry is removed. If the rendered frame
            // is not the oldest, the oldest pending frame was passed over.
            Long firstKey = frameTimings.firstKey();
            frameTimings.remove(presentationTimeUs);

            if (presentationTimeUs != firstKey && presentationTimeUs - firstKey < Integer.MAX_VALUE) {
                FrameTiming qmft = frameTimings.get(firstKey);
                if (qmft == null) {
                    return;
                }

                // A gap of more than about 16.7 ms (one 60 Hz frame) since lastRenderTimeNs counts
                // the passed-over frame as lost. That raises renderDelay by 500, up to 33333, and
                // restarts the sample count.
                if (renderingTimeNanos - lastRenderTimeNs > 16666666L) {
                    Logger.debug(TAG, "NOTICE : We have lost Frame, Vcts : " + firstKey + ", send to decoder : " + qmft.getSendTime()
                            + ", get from decoder : " + qmft.getDecodeEnd() + ", should rendering to Surface : "
                            + qmft.getRenderTime() + ", currentTime : " + System.nanoTime()
                            + ", RenderTimeDiff : " + renderDelay.get());
                    renderCounter.set(0L);
                    lostFrames.getAndIncrement();
                    if (renderDelay.addAndGet(500L) > 33333L) {
                        renderDelay.set(33333L);
                    }
                }

                // At most one stale entry is removed per call, and it is counted as skipped
                // whether or not it was counted as lost.
                frameTimings.remove(firstKey);
                skippedFrames.getAndIncrement();
            }
        } catch (ClassCastException | NoSuchElementException e) {
            Logger.error(TAG, "ERROR : onFrameRendered Exception : " + e.toString());
        }
    }

    public boolean startDecode() {
        Logger.debug(TAG, "MStep3 startVideoDecode in");

        // Every sync, timing and statistics field goes back to its initial state, so that a
        // restart does not inherit drops or waits from the previous session.
        decoding = true;
        formatNotifyCount = 2;

        consecutiveDrops.set(0);
        totalDrops.set(0);
        totalWaitUs.set(0L);
        syncQueue.clear();
        syncActive = true;

        ready = true;
        frameTimings.clear();
        renderDelay.set(0L);
        lostFrames.set(0L);
        skippedFrames.set(0L);
        noRenderFrames.set(0L);
        renderCounter.set(0L);
        lastPts = -1L;
        frameCounter = 0;
        lastTimestamp = -1L;
        idleCount = 0;

        outputOffsetUs = -1L;
        // For any scene type other than 5, the next frame fed to the decoder must be a key frame.
        if (sceneType != 5) {
            Logger.debug(TAG, "set isNeedKeyFrame true");
            needKeyFrame = true;
        }


        try {
            VideoFrameRenderer r = renderer;
            // The renderer is started before the codec. If the codec is null or start throws,
            // false is returned.
            if (r != null) {
                r.start();
            }

            if (mediaCodec != null) {
                mediaCodec.start();
                Logger.debug(TAG, "MStep3 startVideoDecode out, return with true");
                return true;
            } else {
                Logger.error(TAG, "MStep3 ERROR : startVideoDecode, but MediaCodec is null");
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "MStep3 ERROR : startVideoDecode with IllegalStateException " + e.toString());
        }

        return false;
    }

    public void stopDecode() {
        Logger.debug(TAG, "stop in");

        // Sync is disabled and the codec stopped before the renderer is stopped. The codec stays
        // allocated until releaseCodec.
        decoding = false;
        resetSyncState();
        stopCodec();
        VideoFrameRenderer r = renderer;
        if (r != null) {
            r.stop();
        }
    }

    public void releaseCodec() {
        Logger.debug(TAG, "MStep6 releaseMediaCodec in");

        try {
            // The reference is not cleared after release, so until createDecoder runs it points at
            // a released codec.
            if (mediaCodec != null) {
                mediaCodec.release();
            } else {
                Logger.error(TAG, "MStep6 ERROR : releaseMediaCodec, but MediaCodec is null");
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "MStep6 ERROR : releaseMediaCodec IllegalStateException : " + e.toString());
        }
        Logger.debug(TAG, "MStep6 releaseMediaCodec out");
    }

    public void clearRecvQueue() {
        // Delegates to the receive queue, which skips ahead to a key frame.
        recvQueue.seekToKeyFrame();
    }

    void stopCodec() {
        Logger.debug(TAG, "stopMediaCodec in");

        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
            } else {
                Logger.error(TAG, "ERROR : stopMediaCodec, but MediaCodec is null");
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, "ERROR : stopMediaCodec IllegalStateException : " + e.toString());
        }
    }

    void releaseRenderThread() {
        Logger.debug(TAG, "stopMsgThread in");

        HandlerThread th = renderThread;
        if (th != null) {
            // quit stops the thread's looper, and the field is cleared so that a second call only
            // logs.
            boolean quit = th.quit();
            renderThread = null;
            Logger.debug(TAG, "releaseDecoder RenderThread, quit returns : " + quit);
        } else {
            Logger.error(TAG, "ERROR : releaseDecoder, but RenderThread is null");
        }

        // Entries that were output (decode end and render time set) but never reported as rendered
        // are counted as lost before the map is cleared.
        for (Map.Entry<Long, FrameTiming> entry : frameTimings.entrySet()) {
            if (entry.getValue().getDecodeEnd() != -1L && entry.getValue().getRenderTime() != -1L) {
                lostFrames.getAndIncrement();
            }
        }

        Logger.debug(TAG, "NOTICE : " + lostFrames.get() + " frames are lost, " + skippedFrames.get()
                + " frames no rendering in total " + noRenderFrames.get() + " frames!");
        frameTimings.clear();
        renderDelay.set(0L);
        lostFrames.set(0L);
        noRenderFrames.set(0L);
        skippedFrames.set(0L);
        renderCounter.set(0L);
    }

    /**
     * Per-frame timestamps. The input time is in microseconds, while send, decode-end and
     * render times come from System.nanoTime. Decode-end and render stay -1 until setRenderTimes
     * is called.
     */
    static class FrameTiming {
        private final long sendTimeNs;

        private final long inputTimeUs;

        private final long netDelayUs;

        private long decodeEndNs = -1L;

        private long renderNs = -1L;

        FrameTiming(long sendTime, long inputTime, long netDelay) {
            sendTimeNs = sendTime;
            inputTimeUs = inputTime;
            netDelayUs = netDelay;
        }

        long getSendTime() {
            return sendTimeNs;
        }

        /**
         * Both times are set in one call. onOutputBuffer passes the same nanoTime reading for
         * each, taken when the buffer comes out of the codec.
         */
        void setRenderTimes(long decodeEnd, long renderTime) {
            decodeEndNs = decodeEnd;
            renderNs = renderTime;
        }

        long getDecodeEnd() {
            return decodeEndNs;
        }

        long getRenderTime() {
            return renderNs;
        }

        long getInputTime() {
            return inputTimeUs;
        }

        long getNetDelay() {
            return netDelayUs;
        }
    }
}
