/*
 * Decides for each decoded video buffer whether it is rendered now, rendered at a scheduled time
 * or dropped, using the audio decoder's playback position as the clock. renderFrame aligns the
 * audio position to the video stream's first timestamp. processOutputBuffer turns the gap between
 * frame time and clock into an early (positive) or late (negative) amount, and scheduleRelease
 * refines it through VideoFrameReleaseTimeHelper before handleBufferTiming acts on it. Falling
 * behind drops frames, clears the receive queue, slows audio and pauses receiving; frames well
 * ahead re-enable receiving and ask audio to seek.
 */
package com.huawei.hisight.hisight.media.decoder.timing;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.os.SystemClock;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.decoder.audio.AudioDecoder;

/**
 * class to render each video frame
 */
public class VideoFrameRenderer {
    private static final String TAG = "MediaCodecVideoRender";
    /**
     * Sentinel showing that initialPositionUs has not been captured yet.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    private final VideoFrameReleaseTimeHelper releaseTimeAdjuster;
    // first playback position seen
    private long initialPositionUs = TIME_UNSET;

    /**
     * Counts buffers discarded by dropOutputBuffer; it is compared with renderedFrames for the 2%
     * slowdown rule and with droppedFramesAtLastCheck for forced renders.
     */
    private long droppedFrames = 0;

    private long renderedFrames = 0;
    /**
     * Counts scheduled (delayed) renders and is used only in log lines.
     */
    private long earlyFrames = 0;
    private boolean started = false;
    // whether a frame has been rendered yet
    private boolean hasRendered;
    // last release time, microseconds
    private long lastReleaseTimeUs;
    // first presentation time, for each stream
    private long firstPresentationTimeUs = -1L;
    /**
     * Start of the current 300 ms drop-check window, in µs from System.nanoTime; -1 until the
     * first check.
     */
    private long lastCheckTimeUs = -1L;
    private long droppedFramesAtLastCheck = 0;

    // video decoder notified of dropped and delayed frames
    private VideoDecoderBase renderListener;
    // last time to notify audio time
    private long lastAudioSyncTimeUs = 0;
    // audio decoder
    private AudioDecoder audioDecoder;

    /**
     * Construct video frame renderer
     *
     * @param context Context
     */
    public VideoFrameRenderer(Context context) {
        releaseTimeAdjuster = new VideoFrameReleaseTimeHelper(context);
    }

    private void renderOutputBuffer(MediaCodec mediaCodec, int index) {
        renderedFrames++;
        Logger.logPerformance(TAG, "render frames : " + renderedFrames
                + ", dropframe : " + droppedFrames + ", videoEarlyFrames : " + earlyFrames);
        mediaCodec.releaseOutputBuffer(index, true);
        // elapsedRealtime has millisecond resolution, so this stamp is only accurate to 1000 µs;
        // processOutputBuffer compares it with readings from the same clock.
        lastReleaseTimeUs = SystemClock.elapsedRealtime() * 1000;
        markRendered();
    }

    private void renderOutputBufferAtTime(MediaCodec mMediaCodec, int index, long releaseTimeNs) {
        earlyFrames++;
        Logger.logPerformance(TAG, "render frames = " + renderedFrames
                + ", dropframe = " + droppedFrames + ", videoEarlyFrames = " + earlyFrames);
        // timed release is only available from API 21
        if (Build.VERSION.SDK_INT <= 19) {
            mMediaCodec.releaseOutputBuffer(index, true);
        } else {
            mMediaCodec.releaseOutputBuffer(index, releaseTimeNs);
        }
        lastReleaseTimeUs = SystemClock.elapsedRealtime() * 1000;
        markRendered();
    }

    private void processOutputBuffer(MediaCodec videoCodec, int outputBufferIndex, long positionUs,
            long elapsedRealtimeUs, long bufferTimeStamp) {
        // Captured only on the first call; later calls compare against it to detect that the audio
        // clock has not moved.
        if (initialPositionUs == TIME_UNSET) {
            initialPositionUs = positionUs;
        }
        // A negative clock or timestamp cannot be compared, so the frame is shown immediately.
        if (positionUs < 0 || elapsedRealtimeUs < 0) {
            Logger.error(TAG, "processOutputBuffer positionUs < 0 || "
                    + "elapsedRealtimeUs < 0 bufferPresentationTimeUs = " + bufferTimeStamp);
            renderOutputBuffer(videoCodec, outputBufferIndex);
            return;
        }
        long presentationTimeUs = bufferTimeStamp - firstPresentationTimeUs;
        // Example: a buffer at 1,200,000 with a first frame at 1,000,000 and a position of 150,000
        // gives presentationTimeUs 200,000 and earlyUs 50,000, so the frame is 50 ms ahead of
        // audio.
        long earlyUs = presentationTimeUs - positionUs;
        long elapsedRealtimeNowUs = SystemClock.elapsedRealtime() * 1000;
        Logger.logPerformance(TAG, "presentationTimeUs = "
                + presentationTimeUs + ", positionUs = " + positionUs + ", earlyUs = " + earlyUs);
        // Until something has been rendered, every frame is shown at once; after that,
        // shouldForceRenderOutputBuffer can still force a render.
        if (!hasRendered
                || shouldForceRenderOutputBuffer(earlyUs, elapsedRealtimeNowUs - lastReleaseTimeUs)) {
            Logger.logPerformance(TAG, "processOutputBuffer"
                    + " shouldForceRenderOutputBuffer bufferPresentationTimeUs = " + bufferTimeStamp);
            renderOutputBuffer(videoCodec, outputBufferIndex);
            return;
        }
        // render first frame
        if (positionUs == initialPositionUs) {
            Logger.logPerformance(TAG,
                    "processOutputBuffer positionUs == initialPositionUs");
            renderOutputBuffer(videoCodec, outputBufferIndex);
            return;
        }
        // Subtracts the time spent since renderFrame read the clock; with 2,000 µs elapsed, the
        // example's earlyUs drops to 48,000.
        long elapsedSinceStartOfLoopUs = elapsedRealtimeNowUs - elapsedRealtimeUs;
        Logger.logPerformance(TAG, "elapsedSinceStartOfLoopUs = "
                + elapsedSinceStartOfLoopUs + ", elapsedRealtimeNowUs = " + elapsedRealtimeNowUs
                + ", elapsedRealtimeUs = " + elapsedRealtimeUs);
        earlyUs -= elapsedSinceStartOfLoopUs;
        scheduleRelease(videoCodec, outputBufferIndex, bufferTimeStamp, earlyUs);
    }

    private boolean shouldForceRenderOutputBuffer(long earlyUs, long elapsedSinceLastRenderUs) {
        long mCurrTimeStamp = System.nanoTime() / 1000;
        Boolean canDrop = true;
        // Opens a new 300 ms window on the first check or after the old one expires, recording the
        // drop count at its start; within a window, any drop since that start forces rendering.
        if (lastCheckTimeUs <= 0 || (mCurrTimeStamp - lastCheckTimeUs) > 300000) {
            lastCheckTimeUs = mCurrTimeStamp;
            droppedFramesAtLastCheck = droppedFrames;
        } else if (droppedFrames - droppedFramesAtLastCheck >= 1) {
            // droppedFrame more than 1
            return true;
        }
        // Otherwise a render is forced only when the frame is more than 100 ms late and the last
        // render was over 100 ms ago: an earlyUs of -150,000 with 120,000 µs since the last render
        // returns true.
        return !(!canDrop || !isLate(earlyUs) || elapsedSinceLastRenderUs <= 100000L);
    }

    private void dropOutputBuffer(MediaCodec mediaCodec, int index) {
        droppedFrames++;
        Logger.logPerformance(TAG, "render frames = " + renderedFrames
                + ", dropframe = " + droppedFrames + ", videoEarlyFrames = " + earlyFrames);
        mediaCodec.releaseOutputBuffer(index, false);
    }

    private void scheduleRelease(MediaCodec videoCodec, int outputBufferIndex,
            long bufferTimeStamp, long early) {
        long adjustedReleaseTimeNs;
        long currentTimeNs = System.nanoTime();
        // Turns the early amount into an absolute nanosecond target: an early of 48,000 µs gives
        // now plus 48,000,000 ns.
        long unadjustedFrameReleaseTimeNs = currentTimeNs + (early * 1000);
        long startSystemTimeNs = System.nanoTime();
        adjustedReleaseTimeNs = releaseTimeAdjuster.adjustReleaseTime(bufferTimeStamp,
                unadjustedFrameReleaseTimeNs);

        Logger.logPerformance(TAG, "adjustReleaseTime cost time = " +
                (System.nanoTime() - startSystemTimeNs) / 1000 + "Us");

        // Expresses the adjusted target as µs ahead of the same currentTimeNs; an adjusted time of
        // now plus 50,000,000 ns gives 50,000.
        long earlyTimeStamp = (adjustedReleaseTimeNs - currentTimeNs) / 1000;
        Logger.logPerformance(TAG, "adjustedReleaseTimeNs = "
                + adjustedReleaseTimeNs + ",unadjustedFrameReleaseTimeNs = "
                + unadjustedFrameReleaseTimeNs + ", earlyUs = " + earlyTimeStamp);

        handleBufferTiming(videoCodec, outputBufferIndex, bufferTimeStamp, earlyTimeStamp,
                adjustedReleaseTimeNs);
    }

    private void handleBufferTiming(MediaCodec videoCodec, int outputBufferIndex,
            long bufferTimeStamp, long earlyTimeStamp, long adjustedReleaseTimeNs) {
        // The checks run from most late to most early, so a frame more than 500 ms late takes only
        // the keyframe branch.
        if (shouldDropToKeyframe(earlyTimeStamp)) {
            Logger.error(TAG, "processOutputBuffer "
                    + "shouldDropBuffersToKeyframe earlyUs = " + earlyTimeStamp
                    + ", bufferPresentationTimeUs = " + bufferTimeStamp);
            if (renderListener != null) {
                // Clearing the receive queue discards pending input; the buffer itself is still
                // dropped at the end.
                renderListener.clearRecvQueue();
            }
        } else if (shouldDropOutputBuffer(earlyTimeStamp)) {
            // Audio is slowed only after more than 100 renders with over 2% dropped: 25 drops over
            // 1000 renders is 2.5%, so slowDown runs and receiving is paused.
            if (audioDecoder != null && (renderedFrames > 100)
                    && (droppedFrames * 1.0 / renderedFrames > 0.02f)) {
                audioDecoder.slowDown();
                if (renderListener != null) {
                    renderListener.setRecvEnabled(false);
                }
            }
            Logger.error(TAG, "processOutputBuffer "
                    + "shouldDropOutputBuffer earlyUs = " + earlyTimeStamp
                    + ", bufferPresentationTimeUs = " + bufferTimeStamp);
        } else if (earlyTimeStamp < 100000L) {
            // Frames between 100 ms late and 100 ms early are shown right away.
            renderOutputBuffer(videoCodec, outputBufferIndex);
            Logger.logPerformance(TAG,
                    "processOutputBuffer earlyUs renderOutputBuffer bufferPresentationTimeUs = "
                            + bufferTimeStamp);
            return;
        } else {
            Logger.error(TAG, "processOutputBuffer should delay showing"
                    + " earlyUs = " + earlyTimeStamp + ", bufferPresentationTimeUs = " + bufferTimeStamp);
            // Frames at least 100 ms early are released at the adjusted time, after which the
            // audio decoder is asked to seek and receiving is re-enabled.
            renderOutputBufferAtTime(videoCodec, outputBufferIndex, adjustedReleaseTimeNs);
            if (audioDecoder != null) {
                audioDecoder.seek();
            }
            if (renderListener != null) {
                renderListener.setRecvEnabled(true);
            }
            return;
        }
        // Only the two late branches reach this line.
        dropOutputBuffer(videoCodec, outputBufferIndex);
    }

    private boolean shouldDropOutputBuffer(long earlyUs) {
        return isLate(earlyUs); // If it's late, we should drop this buffer.
    }

    private void markRendered() {
        // hasRendered is never cleared in this class, so the always-render phase happens once for
        // each instance.
        if (!hasRendered) {
            hasRendered = true;
        }
    }

    private boolean shouldDropToKeyframe(long earlyUs) {
        return (isVeryLate(earlyUs));
    }

    private static boolean isLate(long earlyUs) {
        return earlyUs < -100000;
        // 100ms
    }

    private static boolean isVeryLate(long earlyUs) {
        return earlyUs < -500000;
        // 500ms
    }

    /**
     * start VideoFrameRender
     */
    public void start() {
        // Repeated start calls are ignored until stop; each real start forgets the previous first
        // presentation time so that renderFrame takes the next stream's.
        if (!started) {
            firstPresentationTimeUs = -1L;
            started = true;
            releaseTimeAdjuster.start();
        }
    }

    /**
     * notify audio time information when render interval more than 300ms
     *
     * @param videoLatency video decode & render latency info
     */
    public void notifyAudioTime(long videoLatency) {
        long currTime = System.nanoTime() / 1000;
        if ((audioDecoder != null) && (currTime - lastAudioSyncTimeUs > 300000)) {
            lastAudioSyncTimeUs = currTime;
            audioDecoder.setVideoLatency(videoLatency);
        }
    }

    /**
     * render each video stream
     *
     * @param videoCodec                    MediaCodec
     * @param outputBufferIndex             OutputBufferIndex
     * @param bufferInfoPresentationTimeUs  video current timestamp
     * @param firstFramePresentationTimeUs  first video frame timestamp for each stream
     */
    public void renderFrame(MediaCodec videoCodec, int outputBufferIndex,
            long bufferInfoPresentationTimeUs, long firstFramePresentationTimeUs) {
        // Get the AV sync timestamps
        long positionUs = audioDecoder.getPosition();
        // Both clock values come from audioDecoder, which must have been supplied through
        // setAudioDecoder before the first call.
        long firstAudioFrameTimeUs = audioDecoder.getBaseTimestamp();
        // system current time
        long elapsedRealtimeUs = SystemClock.elapsedRealtime() * 1000;
        // Kept from the first call after start; later arguments do not replace it.
        if (this.firstPresentationTimeUs <= 0) {
            this.firstPresentationTimeUs = firstFramePresentationTimeUs;
        }
        // A base timestamp of 0 or less means audio timing is unknown, and the position is passed
        // on unshifted.
        if (firstAudioFrameTimeUs > 0) {
            // Video started before audio and this frame still comes before the audio start, so no
            // clock covers it and it is shown at once.
            if ((firstFramePresentationTimeUs < firstAudioFrameTimeUs) &&
                    (bufferInfoPresentationTimeUs < firstAudioFrameTimeUs)) {
                Logger.error(TAG,
                        "firstFramePresentationTimeUs < firstAudioFrameTimeUs");
                renderOutputBuffer(videoCodec, outputBufferIndex);
                return;
            }
            // Audio started first but has not yet played up to the video's first frame, so the
            // frame is shown at once.
            if (firstAudioFrameTimeUs < firstFramePresentationTimeUs &&
                    positionUs < firstFramePresentationTimeUs - firstAudioFrameTimeUs) {
                Logger.error(TAG,
                        "firstAudioFrameTimeUs < firstFramePresentationTimeUs");
                renderOutputBuffer(videoCodec, outputBufferIndex);
                return;
            }
            // Shifts the audio position onto the video timeline: an audio base of 1,000,000, a
            // video first frame of 1,300,000 and a position of 400,000 give 100,000.
            positionUs += (firstAudioFrameTimeUs - firstFramePresentationTimeUs);
        }
        // render each video stream
        processOutputBuffer(videoCodec, outputBufferIndex, positionUs, elapsedRealtimeUs,
                bufferInfoPresentationTimeUs);
    }

    /**
     * set video decoder listeners
     *
     * @param listener video decoder
     */
    public void setRenderListener(VideoDecoderBase listener) {
        // Optional; when it is null, queue clearing and receive toggling are skipped.
        renderListener = listener;
    }

    /**
     * set audio decoder to video render for sync audio-video
     *
     * @param audioDec audio decoder
     */
    public void setAudioDecoder(AudioDecoder audioDec) {
        audioDecoder = audioDec;
    }

    /**
     * stop video render
     */
    public void stop() {
        if (started) {
            started = false;
            // Stops the release time helper only if start has run.
            releaseTimeAdjuster.stop();
        }
    }
}
