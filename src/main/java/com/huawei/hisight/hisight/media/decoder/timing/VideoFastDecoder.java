/*
 * Video decoder variant that releases output buffers at nanosecond times and learns the actual
 * render times from MediaCodec's frame-rendered callback. prepareDecoder runs the base preparation
 * and then attaches frameRenderedListener on a dedicated render HandlerThread. resetSyncState is
 * the output loop: it schedules each frame and records its release and target render times in
 * frameTimings. The listener reports render timings, counts rendered frames and logs a per-second
 * render count. stopDecode stops the base decoder before releasing the render thread.
 */
package com.huawei.hisight.hisight.media.decoder.timing;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.media.queue.FrameQueue;

/**
 * class for video decoder schedule with Nano Second precision
 */
public class VideoFastDecoder extends VideoNormalDecoder {
    private static final String TAG = "HiSight-M-DecoderFast";

    /**
     * construct the fast video decoder
     *
     * @param dataQueue       dataQueue data queue
     * @param mediaSyncMgr    AvSyncManager
     * @param syncCallbackMgr AvSyncCallbackManager
     * @param decoderId       decoder id
     * @param hiSightCbMgr    HiSightCallbackManager
     */
    public VideoFastDecoder(FrameQueue dataQueue, AvSyncManager mediaSyncMgr,
            AvSyncCallbackManager syncCallbackMgr, int decoderId,
            CallbackManager hiSightCbMgr) {
        super(dataQueue, mediaSyncMgr, syncCallbackMgr, decoderId, hiSightCbMgr);
        Logger.debug(TAG, "VideoFastDecoder out");
    }

    @Override
    public boolean prepareDecoder(Surface surface, MediaFormats format, int sampleCount) {
        boolean prepared = super.prepareDecoder(surface, format, sampleCount);
        int fps = format.getVideoFps();
        // A failed base preparation returns before any thread or listener is set up.
        if (!prepared) {
            return false;
        }
        // Example: 30 fps gives a sample interval of 60.
        renderSampleInterval = fps << 1;
        // register frame rendered callback
        try {
            // The thread is created once and reused across prepareDecoder calls until stopDecode
            // releases it.
            if (renderThread == null) {
                renderThread = new HandlerThread("HiSightRenderHandler");
                renderThread.start();
            }
            Handler handler = new Handler(renderThread.getLooper());
            // Frame-rendered callbacks arrive on the render thread, not on the output loop or the
            // caller's thread.
            mediaCodec.setOnFrameRenderedListener(frameRenderedListener, handler);
        } catch (IllegalThreadStateException ite) {
            Logger.error(TAG, "ERROR : prepareVideoDecoder, IllegalThreadStateException : "
                    + ite.toString());
            return false;
        } catch (IllegalStateException eStateException) {
            Logger.error(TAG, "ERROR : prepareVideoDecoder, IllegalStateException : "
                    + eStateException.toString());
            return false;
        }
        return true;
    }

    @Override
    public void stopDecode() {
        super.stopDecode();
        // The render thread is released only after the base stop has run.
        releaseRenderThread();
    }

    /**
     * listener for frames rendered to the surface.
     */
    private final MediaCodec.OnFrameRenderedListener frameRenderedListener =
            new MediaCodec.OnFrameRenderedListener() {
                @Override
                public void onFrameRendered(MediaCodec codec, long videoTimeStamp,
                        long nanoTime) {
                    Logger.logPerformance(TAG, "onFrameRendered"
                            + ", Vcts : " + videoTimeStamp + ", FrameRenderTime(ns):" + nanoTime);
                    notifyFirstFrameRendered();

                    long currentNanoTime = System.nanoTime();
                    // nanoTime is the system time at which the frame was rendered, so this
                    // difference is usually negative: a frame shown 4 ms before this callback
                    // gives -4000 µs.
                    long renderTimeStamp = (nanoTime - currentNanoTime) / 1000;
                    notifyFrameTimes(renderTimeStamp, videoTimeStamp);

                    noRenderFrames.incrementAndGet();
                    onFrameRendered2(videoTimeStamp, nanoTime);
                    computeSpd(nanoTime);
                }
            };

    /**
     * Counts rendered frames in one-second windows of render time. The first call starts the
     * window and each later call inside it adds one. A call at least 1,000,000,000 ns after the
     * window start logs the count and opens a new window that counts itself as 1.
     */
    private void computeSpd(long nanoTime) {
        if (lastTimestamp == -1) {
            lastTimestamp = nanoTime;
        }
        if (nanoTime - lastTimestamp >= 1000000000L) {
            Logger.debug(TAG, "We have rendered " + idleCount
                    + " frames to surface, nanoTime is " + nanoTime);
            idleCount = 1;
            lastTimestamp = nanoTime;
        } else {
            idleCount++;
        }
    }

    @Override
    protected void stopCodec() {
        // Reset returns the codec to its uninitialized state so the same instance can be
        // configured again; failures are only logged.
        Logger.debug(TAG, "stopMediaCodec in");
        try {
            if (mediaCodec != null) {
                // reset instead of release
                mediaCodec.reset();
            } else {
                Logger.error(TAG, "ERROR : stopMediaCodec, but MediaCodec is null");
            }
        } catch (IllegalStateException eStateException) {
            Logger.error(TAG, "ERROR : stopMediaCodec IllegalStateException : "
                    + eStateException.toString());
        }
    }

    @Override
    protected void resetSyncState() {
        Logger.debug(TAG, "startRenderVideoFrame in");
        // Runs until decoding is cleared, the codec is null, or the codec throws.
        while (decoding) {
            if (mediaCodec == null) {
                break;
            }
            try {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                //get output buffer
                int index = mediaCodec.dequeueOutputBuffer(info, 500000L);
                // Buffers that onOutputBuffer claims, timeouts and info codes other than a format
                // change all reach the final else branch.
                if (index >= 0 && !onOutputBuffer(index, info)) {
                    long videoTimeStamp = info.presentationTimeUs;
                    // next queue wait time
                    long waitTimeUs = getWaitTime(videoTimeStamp);
                    // A wait of -1 from getWaitTime means the frame is discarded without
                    // rendering.
                    if (waitTimeUs == -1) {
                        //drop frame
                        mediaCodec.releaseOutputBuffer(index, false);
                        frameTimings.remove(videoTimeStamp);
                    } else {
                        // Example: a wait of 2000 µs plus a renderDelay of 1000 gives now plus
                        // 3,000,000 ns; if that is not later than lastRenderTimeNs, the time
                        // becomes lastRenderTimeNs + 1.
                        long releaseTimeNs = System.nanoTime() + (waitTimeUs * 1000);
                        releaseTimeNs += renderDelay.get() * 1000;
                        if (releaseTimeNs <= lastRenderTimeNs) {
                            // make sure the release time Ns is bigger than last render TimeNS
                            releaseTimeNs = lastRenderTimeNs + 1;
                        }
                        mediaCodec.releaseOutputBuffer(index, releaseTimeNs);
                        Logger.logPerformance(TAG, "releaseOutputBuffer, index : "
                                + index + ", timeStamp : "
                                + info.presentationTimeUs + ", nanoTime(ns):" + System.nanoTime());
                        lastRenderTimeNs = releaseTimeNs;
                        // The entry for this presentation time gets both the moment of release and
                        // the target render time; unlike the drop branch, this branch leaves the
                        // entry in frameTimings.
                        VideoDecoderBase.FrameTiming frameTimeQueue = frameTimings.get(videoTimeStamp);
                        if (frameTimeQueue != null) {
                            frameTimeQueue.setRenderTimes(System.nanoTime(), releaseTimeNs);
                            frameTimings.put(videoTimeStamp, frameTimeQueue);
                        }
                    }
                    logDecodeFrameRate();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mediaCodec.getOutputFormat());
                } else {
                    Logger.debug(TAG, "Notice : unable to dequeueOutputBuffer");
                }

            } catch (IllegalStateException | MediaCodec.CryptoException exception) {
                Logger.error(TAG, "ERROR : startRenderVideoFrame mediaCodec Exception : "
                        + exception.toString());
                // A codec in a bad state ends the loop rather than letting it retry the same
                // failure.
                break;
            }
        }
    }
}
