/*
 * Video decoder variant whose output loop paces frames with timed MediaCodec releases.
 * resetSyncState repeatedly dequeues output buffers while decoding is set and asks getWaitTime how
 * long each frame should wait. It then either discards the frame or releases it for rendering at a
 * nanosecond time that is kept strictly increasing. stopCodec resets the codec instead of
 * releasing it.
 */
package com.huawei.hisight.hisight.media.decoder.timing;

import android.media.MediaCodec;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.queue.FrameQueue;

/**
 * class for video decoder schedule in the device after API 21
 */
public class VideoDecoderForLollipop extends VideoNormalDecoder {
    private static final String TAG = "HiSight-M-VideoDecoderForL";

    public VideoDecoderForLollipop(FrameQueue dataQueue, AvSyncManager mediaSyncMgr,
            AvSyncCallbackManager syncCallbackMgr, int decoderId, CallbackManager hiSightCbMgr) {
        super(dataQueue, mediaSyncMgr, syncCallbackMgr, decoderId, hiSightCbMgr);
        Logger.debug(TAG, "VideoFastDecoderForLollipop out");
    }

    @Override
    protected void stopCodec() {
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
        // The loop ends when decoding is cleared, the codec is null, or the codec throws.
        while (decoding) {
            if (mediaCodec == null) {
                break;
            }
            try {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                //get output buffer
                int index = mediaCodec.dequeueOutputBuffer(info, 500000L);
                // When onOutputBuffer returns true, the buffer is not scheduled here and falls
                // through to the last else branch, as do timeouts and info codes other than a
                // format change.
                if (index >= 0 && !onOutputBuffer(index, info)) {
                    long videoTimeStamp = info.presentationTimeUs;
                    // next queue wait time
                    long waitTimeUs = getWaitTime(videoTimeStamp);
                    // A wait of -1 marks the frame for dropping: the buffer is released without
                    // rendering and its timing entry is removed.
                    if (waitTimeUs == -1) {
                        //drop frame
                        mediaCodec.releaseOutputBuffer(index, false);
                        frameTimings.remove(videoTimeStamp);
                    } else {
                        // Example: a waitTimeUs of 2000 and a renderDelay of 1000 give a release
                        // time of now plus 3,000,000 ns.
                        long releaseTimeNs = System.nanoTime() + (waitTimeUs * 1000);
                        releaseTimeNs += renderDelay.get() * 1000;
                        if (releaseTimeNs <= lastRenderTimeNs) {
                            // make sure the release timeNS is bigger than last render TimeNS
                            releaseTimeNs = lastRenderTimeNs + 1;
                        }
                        mediaCodec.releaseOutputBuffer(index, releaseTimeNs);
                        Logger.logPerformance(TAG,
                                "releaseOutputBuffer, index : " + index
                                        + ", timeStamp : " + info.presentationTimeUs
                                        + ", nanoTime(ns):" + System.nanoTime());
                        lastRenderTimeNs = releaseTimeNs;
                        // This runs before the removal below, while the frame's entry is still in
                        // frameTimings.
                        onFrameRendered(info, waitTimeUs, videoTimeStamp);
                    }
                    logDecodeFrameRate();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    onOutputFormatChanged(mediaCodec.getOutputFormat());
                } else {
                    Logger.debug(TAG, "Notice : unable to dequeueOutputBuffer");
                }
                // Runs after every dequeue attempt, so entries for frames already handled do not
                // pile up in frameTimings.
                frameTimings.remove(info.presentationTimeUs);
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
