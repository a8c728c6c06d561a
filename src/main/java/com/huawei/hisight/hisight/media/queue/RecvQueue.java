/*
 * Buffers received audio or video frames between a producer calling putFrame and a consumer
 * calling takeFrame, with every queue change made under one lock and consumers woken by notifyAll.
 * On the video side, a key frame that arrives while the backlog is longer than maxCacheTimeUs
 * drops the whole backlog and makes the listener queue seek to its next key frame; the producer
 * may also be slowed by short sleeps. Takes wait up to 500 ms on an empty queue and return
 * EMPTY_FRAME. In speed mode, extra pacing and caching thresholds apply, and the audio queue lines
 * up against the listener queue's head timestamp. Backlog length is always derived from queue size
 * and the frame or sample rate.
 */
package com.huawei.hisight.hisight.media.queue;

import com.huawei.hisight.common.Logger;

import java.util.ArrayList;

/**
 * function : implementation of the frame queue
 */
public class RecvQueue implements FrameQueue {
    /**
     * Shared placeholder returned whenever nothing is delivered; its payload is null and its
     * timestamp is -1, so callers must check for it before use.
     */
    private static final MediaFrame EMPTY_FRAME = new MediaFrame(null, -1, false);

    private final boolean isAudio;
    /**
     * Used as a divisor for video cache time and for the reset pacing interval, so it must be
     * positive on a video queue.
     */
    private long frameRate;
    /**
     * Audio cache time assumes 1024 samples per queued frame at this rate.
     */
    private final long sampleRate;

    private final ArrayList<MediaFrame> frames;
    private FrameQueue listener;

    /**
     * Reference points for arrival jitter; 0 means no reference yet, and clear resets both to 0.
     */
    private long lastArrivalUs = 0;
    private long lastRtpTimestamp = 0;

    /**
     * Running total of media time discarded by seekToKeyFrame; it is only logged.
     */
    private long seekLatencyUs = 0;

    private final Object lock = new Object();

    private boolean receiverSpeedEnabled = false;
    /**
     * One-second measuring window that throttleVideo uses to decide whether receiverSpeedEnabled
     * should be on.
     */
    private long frameWindowStartUs = 0;
    private long frameCount = 0;

    private long avgVideoDecoderTimeUs = 0;
    private long minFrameIntervalUs = 0;

    private boolean needCaching = false;
    private long maxCacheTimeUs;
    /**
     * Backlog that must build up before a caching pause ends; cacheIfUnstable keeps it between
     * 150000 and 1000000 µs.
     */
    private long cachingThresholdUs = 0;
    private long lastUnstableTimeUs = 0;
    private long lastWaitEndUs = 0;

    private boolean speedMode = false;
    private long timestampGap = 0;
    private long previousTimestamp = 0;
    /**
     * Timestamp of the last frame taken, or of the newest frame dropped by clear; takeVideoFrame
     * measures its pacing gap from it.
     */
    private long clearedTimestamp = 0;
    private boolean lastAudioSilent = false;
    private boolean cachingStartPending = false;
    private boolean resetPending = false;

    public RecvQueue(boolean isAudio, int frameRate, int sampleRate) {
        Logger.debug("HiSight-M-RecvQueue", "RecvQueue Constructor in");
        this.isAudio = isAudio;
        this.frameRate = frameRate;
        this.sampleRate = sampleRate;
        if (this.frameRate > 0) {
            // For example, 30 fps gives 1000000 / 33.0 = 30303 µs, which is the interval frames
            // must beat to count as arriving fast.
            minFrameIntervalUs = (long) (1000 * 1000 / (this.frameRate * 1.1));
        }

        this.frames = new ArrayList<>(200);
        // speedMode is still false here, so this yields 600000 µs for audio or 150000 µs for
        // video; setSpeedMode recomputes it.
        maxCacheTimeUs = speedMode ? 2000000 : (isAudio ? 600000 : 150000);
    }

    /**
     * Runs while putVideoFrame holds the lock, so any sleep here also stalls takers; the RTP
     * timestamp gap is treated as microseconds.
     */
    private void throttleVideo(long recvTimestamp, long rtpTimestamp) throws InterruptedException {
        Logger.logPerformance("HiSight-M-RecvQueue", "putVideoFrame recv delayUs = " + (System.nanoTime() / 1000 - recvTimestamp));

        if (frameWindowStartUs <= 0) {
            frameWindowStartUs = System.nanoTime() / 1000;
            frameCount++;
        } else {
            frameCount++;
            long elapsedUs = System.nanoTime() / 1000 - frameWindowStartUs;
            // After at least 1 s, the mean arrival interval decides the speed flag; e.g. 60 frames
            // in 1000000 µs gives 16666 µs, which is at most 30303 at 30 fps, so it turns on if
            // the decode time lies in (0, 30000].
            if (elapsedUs >= 1000 * 1000) {
                long perFrameUs = elapsedUs / frameCount;
                Logger.logPerformance("HiSight-M-RecvQueue", "putVideoFrame perFrameUs = " + perFrameUs + ", avgVideoDecoderTimeUs = " + avgVideoDecoderTimeUs);
                boolean enabled = (perFrameUs <= minFrameIntervalUs && avgVideoDecoderTimeUs <= 30 * 1000 && avgVideoDecoderTimeUs > 0);
                this.receiverSpeedEnabled = enabled;

                frameWindowStartUs = System.nanoTime() / 1000;
                frameCount = 0;
            }
        }

        // A sleep needs both references; the first frame, or the first after clear, only records
        // them.
        if (lastArrivalUs > 0 && lastRtpTimestamp > 0) {
            long diff = (System.nanoTime() / 1000 - lastArrivalUs) - (rtpTimestamp - lastRtpTimestamp);
            lastRtpTimestamp = rtpTimestamp;
            lastArrivalUs = System.nanoTime() / 1000;
            if (!speedMode && receiverSpeedEnabled && diff < 0) {
                Logger.logPerformance("HiSight-M-RecvQueue", "putVideoFrame diff = " + diff + " Us");
                // Frames that arrive earlier than their RTP spacing cost that lead in ms, rounded
                // up and capped at 30; e.g. a 10000 µs wall gap against a 33000 µs RTP gap gives
                // diff -23000 and a 24 ms sleep.
                long sleeps = -diff / 1000 + 1;
                if (sleeps > 30) {
                    sleeps = 30;
                }
                Thread.sleep(sleeps);
            }
        } else {
            lastRtpTimestamp = rtpTimestamp;
            lastArrivalUs = System.nanoTime() / 1000;
        }
    }

    // checks the NAL header byte for a key unit type (H.264 low bits or H.265 bits 1..6)
    private boolean isKeyNalUnit(byte header) {
        // Both readings are tested at once: 0x65 has low nibble 5 and is key, 0x41 has low nibble
        // 1 and is not, and 0x40 gives value 32 and is key.
        int nalUnitType = header & 0xf;
        int value = (header & 0x7e) >> 1;

        boolean isKeyFrame = false;

        if (nalUnitType == 1 || value == 1) {
            isKeyFrame = false;
        } else if (nalUnitType == 5) {
            isKeyFrame = true;
        } else if (nalUnitType == 7) {
            isKeyFrame = true;
        } else if (value >= 16 && value <= 21) {
            isKeyFrame = true;
        } else if (value >= 32 && value <= 34) {
            isKeyFrame = true;
        }

        return isKeyFrame;
    }

    /**
     * Returns 1 for a payload of 4 bytes or fewer, or on interruption; otherwise it returns the
     * pre-insert queue size when a key frame arrives and the backlog after insert exceeds 150000
     * µs, and 0 in every other case.
     */
    private int putVideoFrame(MediaFrame frame) {
        long delayUs = frame.getNetDelayUs();

        if (delayUs > 50000) {
            Logger.warn("HiSight-M-RecvQueue", "putVideoFrame net delayUs = " + delayUs);
        }

        synchronized (lock) {
            int needReqKeyFrame = 0;
            byte[] payload = frame.getPayloads();

            if (payload != null && payload.length > 4) {
                boolean keyFrame = isKeyNalUnit(payload[4]);
                if (keyFrame) {
                    int frameQueueSize = frames.size();
                    needReqKeyFrame = frameQueueSize;
                    long cacheTime = getCacheTimeUs();
                    Logger.debug("HiSight-M-RecvQueue", "recv Key Frame, current RecvQueueSize is : " + frameQueueSize + ", CacheTimeUs is : " + cacheTime);

                    // For example, at 30 fps outside speed mode, 5 queued frames make 166666 µs,
                    // which is over 150000, so the backlog is dropped, the key frame gets bit 0x1
                    // and the listener skips ahead too.
                    if (cacheTime > maxCacheTimeUs) {
                        Logger.logPerformance("HiSight-M-RecvQueue", "dropFrame, current RecvQueueSize is : " + frameQueueSize + ", CacheTimeUs is : " + cacheTime);
                        clear();

                        frame.setFlag(frame.getFlag() | 0x1);
                        if (this.listener != null) {
                            this.listener.seekToKeyFrame();
                        }
                    }
                }

                // Gap between consecutive put timestamps, read by cacheIfUnstable to tell a
                // stalled stream from a slow one.
                timestampGap = frame.getTimestamp() - previousTimestamp;
                previousTimestamp = frame.getTimestamp();
                try {
                    throttleVideo(frame.getRecvTimestamp(), frame.getRtpTimestamp());

                    frame.setKeyFrame(keyFrame);
                    frames.add(frame);

                    long cacheTimeUs = getCacheTimeUs();
                    Logger.logPerformance("HiSight-M-RecvQueue", "putVideoFrame done, timestamp = " + frame.getTimestamp()
                            + ", size = " + frame.getPayloads().length + ", net delayUs = " + delayUs + ", decrypt timeUs = " + frame.getDecryptTimeUs() + ", MediaCodecBufferInfoFlag = " + frame.getBufferInfoFlag()
                            + ", RecvQueueSize = " + frames.size() + ", CacheTimeUs = " + cacheTimeUs);
                    // Wakes a consumer blocked in lock.wait inside a take.
                    lock.notifyAll();

                    if (cacheTimeUs > 150000) {
                        return needReqKeyFrame;
                    } else {
                        return 0;
                    }
                } catch (InterruptedException e) {
                    Logger.error("HiSight-M-RecvQueue", "ERROR : putVideoFrame InterruptedException : " + e.toString());
                }

                lock.notifyAll();

                return 1;
            } else {
                Logger.error("HiSight-M-RecvQueue", "ERROR : putVideoFrame with illegal byte array");
            }
            return 1;
        }
    }

    /**
     * Only logs arrival jitter for audio; unlike the video path, it never sleeps.
     */
    private void trackAudioTiming(long recvTimestamp, long rtpTimestamp) {
        Logger.logPerformance("HiSight-M-RecvQueue", "putAudioFrame recv delayUs = " + (System.nanoTime() / 1000 - recvTimestamp));

        if (lastArrivalUs > 0 && lastRtpTimestamp > 0) {
            long timeDiff = System.nanoTime() / 1000 - lastArrivalUs;
            long rtpDiff = rtpTimestamp - lastRtpTimestamp;

            long diff = timeDiff - rtpDiff;
            lastRtpTimestamp = rtpTimestamp;
            lastArrivalUs = System.nanoTime() / 1000;
            Logger.logPerformance("HiSight-M-RecvQueue", "putAudioFrame diff = " + diff + " Us");
        } else {
            lastRtpTimestamp = rtpTimestamp;
            lastArrivalUs = System.nanoTime() / 1000;
        }
    }

    private int putAudioFrame(MediaFrame frame) {
        long delayUs = frame.getNetDelayUs();

        if (delayUs > 50000) {
            Logger.error("HiSight-M-RecvQueue", "putAudioFrame net delayUs = " + delayUs);
        }

        synchronized (lock) {
            trackAudioTiming(frame.getRecvTimestamp(), frame.getRtpTimestamp());

            // The first frame without bit 0x1 after one with it is dropped and not queued; flags
            // 1,0,0 keep the first and third frames, and flags 1,1,0 keep both flagged frames and
            // drop the last.
            if (lastAudioSilent && (frame.getFlag() & 0x1) == 0) {
                Logger.logPerformance("HiSight-M-RecvQueue", "ignore silent audio frame");
                lastAudioSilent = false;
                return 0;
            }
            lastAudioSilent = (frame.getFlag() & 0x1) != 0;

            frames.add(frame);
            Logger.logPerformance("HiSight-M-RecvQueue", "putAudioFrame done, timestamp = " + frame.getTimestamp()
                    + ", size = " + frame.getPayloads().length + ", net delayUs = " + delayUs + ", decrypt timeUs = " + frame.getDecryptTimeUs()
                    + ", RecvQueueSize = " + frames.size() + ", CacheTimeUs = " + getCacheTimeUs());
            lock.notifyAll();

            return 0;
        }
    }

    /**
     * Spaces successive deliveries at least waitTimeUs apart, measured from lastWaitEndUs; e.g.
     * 33333 µs with 10000 µs elapsed sleeps 23333/1000+1 = 24 ms, and an interrupt leaves
     * lastWaitEndUs unchanged.
     */
    private void waitInterval(long waitTimeUs) {
        try {
            Logger.logPerformance("HiSight-M-RecvQueue", (isAudio ? "audio" : "video") + " waiting start waitTimeUs = " + waitTimeUs);
            long curTimeUs = System.nanoTime() / 1000;
            if (curTimeUs - lastWaitEndUs >= waitTimeUs) {
                lastWaitEndUs = curTimeUs;
            } else {
                long additionTimeUs = waitTimeUs - (curTimeUs - lastWaitEndUs);
                Thread.sleep(additionTimeUs / 1000 + 1);
                lastWaitEndUs = System.nanoTime() / 1000;
            }
            Logger.logPerformance("HiSight-M-RecvQueue", (isAudio ? "audio" : "video") + " waiting end");
        } catch (InterruptedException ignored) {
            Logger.logPerformance("HiSight-M-RecvQueue", (isAudio ? "audio" : "video") + " waiting end");
        }
    }

    /**
     * Speed mode only: an empty-queue wait longer than 120 ms turns caching on and raises the
     * threshold by 400000 µs, capped at 1000000. After a reset to 150000, the steps go 550000,
     * then 950000, then 1000000.
     */
    private void cacheIfUnstable(long startTimeUs, long endTimeUs) {
        if (!speedMode) {
            return;
        }
        if ((endTimeUs - startTimeUs) > 120000) {
            // No caching if the wait ended with no frames, or if the last put gap was over 66666
            // µs.
            if (frames.isEmpty() || timestampGap > 66666) {
                Logger.error("HiSight-M-RecvQueue", "ignore : long time none video");
                return;
            }
            if (endTimeUs - lastUnstableTimeUs > 300000000) {
                lastUnstableTimeUs = endTimeUs;
                cachingThresholdUs = 150000;
                Logger.error("HiSight-M-RecvQueue", "UnSable interval timeUs > 300000000");
            }
            needCaching = true;
            if (cachingThresholdUs < 1000000) {
                cachingThresholdUs += 400000;
            }

            if (cachingThresholdUs > 1000000) {
                cachingThresholdUs = 1000000;
            }
            Logger.error("HiSight-M-RecvQueue", "mIsNeedCaching true");
        }
    }

    /**
     * Runs under the lock, then paces outside it so producers are not blocked while sleeping.
     */
    private MediaFrame takeVideoFrame() {
        MediaFrame frame = EMPTY_FRAME;
        boolean withCacheWait = false;

        long waitTimeUs = 0;
        synchronized (lock) {
            try {
                if (waitWhileCaching()) {
                    return EMPTY_FRAME;
                }
                if (frames.isEmpty()) {
                    long startTimeUs = System.nanoTime() / 1000;
                    lock.wait(500);
                    cacheIfUnstable(startTimeUs, System.nanoTime() / 1000);
                    return EMPTY_FRAME;
                }
                Logger.logPerformance("HiSight-M-RecvQueue", "takeVideoFrame in, RecvQueueSize is " + frames.size() + ", CacheTimeUs is " + getCacheTimeUs());
                frame = frames.remove(0);
                // Normal gap is this frame's timestamp minus the previous one; a frame with bit
                // 0x1, the first after a drop, keeps a gap of 0.
                if (clearedTimestamp > 0 && (frame.getFlag() & 0x1) == 0) {
                    waitTimeUs = frame.getTimestamp() - clearedTimestamp;
                } else if (clearedTimestamp <= 0) {
                    resetPending = false;
                }
                // After a clear, pacing uses one frame interval (33333 µs at 30 fps) until a gap
                // over 500000 µs or a clearedTimestamp of 0 or less ends the reset.
                if (resetPending) {
                    if (waitTimeUs > 500000) {
                        resetPending = false;
                    }
                    waitTimeUs = 1000000 / frameRate;
                }
                clearedTimestamp = frame.getTimestamp();
                final long cacheTimeUs = getCacheTimeUs();
                // Pacing applies only in speed mode, with more frames queued and the backlog at or
                // under the caching threshold.
                withCacheWait = speedMode && !frames.isEmpty() && cacheTimeUs <= cachingThresholdUs;
            } catch (InterruptedException e) {
                Logger.error("HiSight-M-RecvQueue", "ERROR : takeVideoFrame InterruptedException : " + e.toString());
            }
        }
        if (withCacheWait) {
            waitInterval(waitTimeUs);
        } else {
            // Without pacing, the clock restarts now so the next paced take measures from this
            // delivery.
            lastWaitEndUs = System.nanoTime() / 1000;
        }

        return frame;
    }

    /**
     * When the backlog is over the limit, seekToKeyFrame empties an audio queue and nothing is
     * delivered this call.
     */
    private MediaFrame takeAudioFrame() {
        MediaFrame frame;
        long syncDelayUs = 0;
        long remainingCacheUs = 0;
        synchronized (lock) {
            if (isAudioCaching()) {
                return EMPTY_FRAME;
            }
            if (frames.isEmpty()) {
                try {
                    lock.wait(500);
                } catch (InterruptedException e) {
                    Logger.error("HiSight-M-RecvQueue", "ERROR : AudioFrameBuffer InterruptedException : " + e.toString());
                }
                return EMPTY_FRAME;
            }
            long cacheTime = getCacheTimeUs();
            if (cacheTime > maxCacheTimeUs) {
                seekToKeyFrame();
                return EMPTY_FRAME;
            }

            Logger.logPerformance("HiSight-M-RecvQueue", "takeAudioFrame in, RecvQueueSize is " + frames.size() + ", CacheTimeUs is " + cacheTime);
            frame = frames.remove(0);
            if (listener != null && speedMode) {
                remainingCacheUs = remainingCacheUs();
            }
        }
        if (listener != null && speedMode) {
            syncDelayUs = listener.getSyncDelayUs(frame.getTimestamp());
        }
        // Audio ahead of the listener's head frame by more than 30 ms, yet within the cache
        // headroom, is held back by that amount and flagged 0x2; resetting lastWaitEndUs first
        // makes waitInterval sleep the full delay.
        if (syncDelayUs > 30 * 1000 && syncDelayUs < remainingCacheUs) {
            lastWaitEndUs = System.nanoTime() / 1000;
            waitInterval(syncDelayUs);
            frame.setFlag(frame.getFlag() | 0x2);
        }

        return frame;
    }

    /**
     * Returns true after waiting up to 500 ms while the backlog is below the threshold; the video
     * queue mirrors caching on and off to its listener.
     */
    private boolean waitWhileCaching() {
        if (!speedMode) {
            return false;
        }
        if (needCaching) {
            final long cacheTimeUs = getCacheTimeUs();
            if (cacheTimeUs < cachingThresholdUs) {
                try {
                    if (!isAudio && listener != null) {
                        listener.setNeedCaching(true);
                    }
                    lock.wait(500);
                } catch (InterruptedException ignored) {
                }
                return true;
            }
            Logger.error("HiSight-M-RecvQueue", "mIsNeedCaching false");
            needCaching = false;
            if (!isAudio && listener != null) {
                listener.setNeedCaching(false);
            }
        }
        return false;
    }

    private boolean hasSilentFrame() {
        for (final MediaFrame frame : frames) {
            if ((frame.getFlag() & 0x1) != 0) {
                Logger.logPerformance("HiSight-M-RecvQueue", "have audio silent");
                return true;
            }
        }
        return false;
    }

    /**
     * Audio is held while caching, unless a queue entry has bit 0x1; the first hold after caching
     * starts marks the head frame 0x2 once.
     */
    private boolean isAudioCaching() {
        if (!speedMode) {
            return false;
        }
        if (needCaching && !hasSilentFrame()) {
            if (cachingStartPending && !frames.isEmpty()) {
                cachingStartPending = false;
                final MediaFrame frame = frames.get(0);
                frame.setFlag(frame.getFlag() | 0x2);
                Logger.error("HiSight-M-RecvQueue", "audio set flag AUDIO_CACHEING_START_FLAG");
            }
            return true;
        }
        return false;
    }

    private long remainingCacheUs() {
        final long cacheUs = getCacheTimeUs();
        // For example, in speed mode with max 2000000 µs and 10 frames at 48000 Hz (213333 µs),
        // this gives 1786667 µs; it is 0 once the backlog reaches the max.
        return cacheUs < maxCacheTimeUs && sampleRate > 0 ? maxCacheTimeUs - cacheUs : 0;
    }

    private long getCacheTimeUs() {
        if (!frames.isEmpty()) {
            final int size = frames.size();
            // For example, 6 video frames at 30 fps give 200000 µs, and 3 audio frames at 48000 Hz
            // give 3*1024*1000000/48000 = 64000 µs.
            return isAudio ? size * 1024L * 1000000L / sampleRate : size * 1000000L / frameRate;
        } else {
            return 0;
        }
    }

    @Override
    public int putFrame(final MediaFrame frame) {
        return isAudio ? putAudioFrame(frame) : putVideoFrame(frame);
    }

    @Override
    public void stop() {
        // Only empties the queue; unlike clear, it leaves the timing references and reset state
        // alone.
        synchronized (lock) {
            Logger.debug("HiSight-M-RecvQueue", "stop in");

            frames.clear();
        }
    }

    @Override
    public void setFrameRate(int fps) {
        // Not done under the lock; a rate of 0 or less leaves minFrameIntervalUs at its previous
        // value.
        this.frameRate = fps;
        if (frameRate > 0) {
            minFrameIntervalUs = (long) (1000 * 1000 / (frameRate * 1.1));
        }
    }

    @Override
    public void setDecoderTime(final long timeUs) {
        synchronized (lock) {
            avgVideoDecoderTimeUs = timeUs;
        }
    }

    @Override
    public void setListener(FrameQueue queue) {
        this.listener = queue;
    }

    @Override
    public void setReceiverSpeed(final boolean enable) {
        synchronized (lock) {
            Logger.logPerformance("HiSight-M-RecvQueue", "enableReceiverSpeed " + enable);
            receiverSpeedEnabled = enable;
        }
    }

    @Override
    public void setSpeedMode(boolean flag, long cachingThresholdTimeUs) {
        synchronized (lock) {
            this.speedMode = flag;
            maxCacheTimeUs = flag ? 2000000 : (isAudio ? 600000 : 150000);

            // Caching and its threshold change only when the mode differs from needCaching;
            // turning the mode on starts caching and arms the audio start flag.
            if (needCaching != flag) {
                this.cachingStartPending = flag;
                this.needCaching = flag;
                this.cachingThresholdUs = cachingThresholdTimeUs;
            }
        }
    }

    /**
     * Gives how far currentPts is past this queue's head timestamp, or 0 when behind or empty; the
     * audio queue uses it for alignment.
     */
    @Override
    public long getSyncDelayUs(long currentPts) {
        synchronized (lock) {
            long frameTimestamp;
            if (!frames.isEmpty()) {
                final MediaFrame frame = frames.get(0);
                frameTimestamp = frame.getTimestamp();
                return currentPts > frameTimestamp ? currentPts - frameTimestamp : 0;
            } else {
                return 0;
            }
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            Logger.debug("HiSight-M-RecvQueue", "clear in");
            if (!frames.isEmpty()) {
                // Keeps the newest dropped timestamp so the next video take paces from it, not
                // from a stale frame.
                clearedTimestamp = frames.get(frames.size() - 1).getTimestamp();
                frames.clear();
            }
            lastRtpTimestamp = 0;
            lastArrivalUs = 0;
            // Timing references reset so throttling and jitter start fresh, and takeVideoFrame
            // enters its reset pacing.
            resetPending = true;
        }
    }

    @Override
    public void setNeedCaching(boolean isNeedCache) {
        // Also sets cachingStartPending, so an audio queue will flag its head frame when caching
        // begins.
        synchronized (lock) {
            Logger.debug("HiSight-M-RecvQueue", "IsNeedCaching = " + isNeedCache);
            this.needCaching = isNeedCache;
            this.cachingStartPending = isNeedCache;
        }
    }

    @Override
    public MediaFrame takeFrame() {
        return isAudio ? takeAudioFrame() : takeVideoFrame();
    }

    @Override
    public void seekToKeyFrame() {
        synchronized (lock) {
            if (!frames.isEmpty()) {
                int keyFrameIndex = 0;
                long startTimestamp = -1;
                long keyTimestamp = -1;

                int size = frames.size();
                if (!isAudio) {
                    for (int i = 0; i < size; i++) {
                        final MediaFrame frame = frames.get(i);
                        final byte[] payload = frame.getPayloads();

                        if (startTimestamp < 0) {
                            startTimestamp = frame.getTimestamp();
                        }
                        // Index 0 is skipped, so the head frame never counts as the target;
                        // reading byte 4 relies on putVideoFrame queuing only payloads longer than
                        // 4 bytes.
                        if (i > 0 && payload != null && isKeyNalUnit(payload[4])) {
                            keyFrameIndex = i;
                            keyTimestamp = frame.getTimestamp();
                            break;
                        }
                    }

                    if (keyFrameIndex > 0) {
                        // Dropped span is added only when both timestamps are positive; e.g. heads
                        // 1000 and 67666 add 66666 µs.
                        if (startTimestamp > 0 && keyTimestamp > 0) {
                            seekLatencyUs += keyTimestamp - startTimestamp;
                        }
                        for (int i = 0; i < keyFrameIndex; i++) {
                            frames.remove(0);
                        }

                        final MediaFrame frame = frames.get(0);
                        // Marks the new head as following a drop, so takeVideoFrame does not pace
                        // from the old timestamp.
                        frame.setFlag(frame.getFlag() | 0x1);
                        Logger.logPerformance("HiSight-M-RecvQueue", "seekToKeyFrame keyFrameIndex =" + keyFrameIndex);
                    }
                } else {
                    // Audio has no key frames, so everything is dropped and its duration is
                    // counted with the 1024-sample rule.
                    frames.clear();
                    seekLatencyUs += size * 1024L * 1000000L / sampleRate;
                }
                Logger.logPerformance("HiSight-M-RecvQueue", "seekToKeyFrame " + (isAudio ? "Audio" : "video")
                        + " latencyUs = " + seekLatencyUs);
            }
        }
    }
}
