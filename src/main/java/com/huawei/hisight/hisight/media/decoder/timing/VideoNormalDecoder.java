/*
 * Decodes a received video stream with MediaCodec on two threads and renders the output to the
 * configured surface. The decode thread takes frames from the receive queue, drops everything
 * before the first key frame, copies each payload into a codec input buffer with its timestamp and
 * stores a FrameTiming under that timestamp. The render thread dequeues output buffers and asks
 * getWaitTime how long to wait. It then drops the buffer, renders it at once, or sleeps and then
 * renders it, updates the render times in the same map and posts a first-frame event once. Both
 * loops run while decoding is set and mediaCodec is non-null, and end on a codec exception.
 */
package com.huawei.hisight.hisight.media.decoder.timing;

import android.media.MediaCodec;
import android.os.SystemClock;
import android.view.Surface;

import com.huawei.castpluskit.Event;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.media.queue.FrameQueue;
import com.huawei.hisight.hisight.media.queue.MediaFrame;

import java.nio.ByteBuffer;

/**
 * 视频解码操作类
 */

public class VideoNormalDecoder extends VideoDecoderBase {
    private static final String TAG = "HiSight-M-DecoderNormal";

    /**
     * 业务成功渲染首帧通知
     */
    private static final int EVENT_ENCODE_FIRST_FRAME = 4009;

    /**
     * 构造器
     * @param recvQueue 接收队列
     * @param avSyncMgr AV同步管理器
     * @param callbackMgr 回调信息管理类
     * @param decoderId 解码对象ID
     * @param callMgr 回调函数管理器，用于业务回调
     */
    public VideoNormalDecoder(FrameQueue recvQueue, AvSyncManager avSyncMgr, AvSyncCallbackManager callbackMgr,
                              int decoderId, CallbackManager callMgr) {
        super(recvQueue, avSyncMgr, callbackMgr, decoderId, callMgr);
        Logger.debug("HiSight-M-DecoderNormal", "VideoNormalDecoder out");
    }

    private void recordInputTimestamp(MediaFrame mediaFrame) {
        // The receive timestamp is treated as microseconds on the System.nanoTime clock, so
        // delayUs is how long the frame waited after arrival.
        long delayUs = (System.nanoTime() / 1000) - mediaFrame.getRecvTimestamp();
        Logger.logPerformance(TAG, "queueInputBuffer before, timeStamp: "
            + mediaFrame.getTimestamp() + ", process delayUs = " + delayUs
            + ", net delayUs = " + mediaFrame.getNetDelayUs());
        // Set from a frame only while the offset is not positive; a first frame with timestamp 0
        // leaves it at 0, so the next frame sets it instead.
        if (outputOffsetUs <= 0) {
            // set offset when receive first video frame
            outputOffsetUs = mediaFrame.getTimestamp();
        }
    }

    private void decodeVideoFrames() {
        byte[] videoFrameBuffer = null;
        MediaFrame mediaFrame = null;
        // mediaFrame and videoFrameBuffer persist across passes, so a frame that found no free
        // input slot is retried rather than lost.
        while (decoding && (mediaCodec != null)) { // NOSONAR
            if (mediaFrame == null) {
                mediaFrame = recvQueue.takeFrame();
            }

            if ((mediaFrame != null) && (videoFrameBuffer == null)) {
                videoFrameBuffer = mediaFrame.getPayloads();
            }

            // A frame without payload is discarded and the next one is taken.
            if (videoFrameBuffer == null) {
                mediaFrame = null;
                continue;
            }

            try {
                ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                // Waits up to 500 ms for a free input slot; a negative index keeps the current
                // frame pending for the next pass.
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(500000); // timeout, 500ms
                if (inputBufferIndex >= 0) {
                    int videoFrameLength = videoFrameBuffer.length;
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    if (needKeyFrame) {
                        if (mediaFrame.isKeyFrame()) {
                            Logger.error(TAG, "Notice : we find first H264 IDR-frame!");
                            needKeyFrame = false;
                        } else {
                            /**
                             * 在拿到第一个I帧数据之前，丢弃所有其他帧的数据
                             * 直接返回可用的buffer给解码器即可
                             */
                            Logger.error(TAG, "Notice : drop H264 P-frame!");
                            // An empty input (size 0, time 0, no flags) returns the slot to the
                            // codec instead of leaving it held by the dropped frame.
                            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                            mediaFrame = null;
                            videoFrameBuffer = null;
                            continue;
                        }
                    }

                    if (inputBuffer == null) {
                        Logger.error(TAG, "ERROR : decodeVideoFrame, but inputBuffer is null");
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                        continue;
                    }

                    inputBuffer.clear();
                    inputBuffer.put(videoFrameBuffer, 0, videoFrameLength);
                    Logger.logPerformance(TAG, "queueInputBuffer before, index : "
                        + inputBufferIndex + ", Vcts : " + mediaFrame.getTimestamp() + ", currentTime(ns):"
                        + System.nanoTime() + ", Video Frame Length is " + videoFrameLength);
                    // inputBuffer Write Data to decoder and notify decoder that there is a data not read consumed
                    recordInputTimestamp(mediaFrame);
                    // In low-latency mode the frame's own buffer flags go to the codec; otherwise
                    // no flags are set.
                    int flag = 0;
                    if (lowLatency) {
                        flag = mediaFrame.getBufferInfoFlag();
                    }
                    mediaCodec.queueInputBuffer(inputBufferIndex, 0, videoFrameLength, mediaFrame.getTimestamp(),
                        flag);
                    // Keyed by the same timestamp the codec reports back in the output BufferInfo,
                    // so the render loop can find and update this entry.
                    frameTimings.put(mediaFrame.getTimestamp(), new FrameTiming(System.nanoTime(),
                        mediaFrame.getRecvTimestamp(), mediaFrame.getNetDelayUs()));
                    // payloads置空 注意顺序，一定要先队列后置空
                    mediaFrame = null;
                    videoFrameBuffer = null;
                } else {
                    Logger.debug(TAG, "Notice : unable to dequeueInputBuffer");
                }
            } catch (IllegalStateException | MediaCodec.CryptoException exception) {
                // Only this decode loop ends here; the render loop catches its own codec
                // exceptions.
                Logger.error(TAG, "ERROR : decodeVideoFrame Exception : " + exception.toString());
                break;
            }
        }
    }

    void onFrameRendered(MediaCodec.BufferInfo bufferInfo, long releaseTimeNs, long presentationTimeUs) {
        notifyFirstFrameRendered();
        // The event takes the BufferInfo timestamp while the map lookup uses the separate
        // argument; the render loop passes the same value for both.
        notifyFrameTimes(releaseTimeNs, bufferInfo.presentationTimeUs);
        FrameTiming frameTiming = frameTimings.get(presentationTimeUs);
        if (frameTiming != null) {
            long renderStartTime = System.nanoTime();
            // Start and end of rendering get one timestamp, taken after the buffer has already
            // been released to the surface.
            frameTiming.setRenderTimes(renderStartTime, renderStartTime);
            frameTimings.put(presentationTimeUs, frameTiming);
        }
    }

    @Override
    public boolean prepareDecoder(Surface surfaceView, MediaFormats configParams, int sampleRate) {
        return super.prepareDecoder(surfaceView, configParams, sampleRate);
    }

    @Override
    public boolean startDecode() {
        Logger.debug(TAG, "startVideoDecode");

        // The base class start must succeed first; on failure no thread is started.
        if (!super.startDecode()) {
            return false;
        }

        // start decode and render thread
        if (mediaCodec != null) {
            // start decode video thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Failing to raise the thread priority is only logged, and decoding
                        // continues at the default priority.
                        android.os.Process.setThreadPriority(-14);
                    } catch (IllegalArgumentException | SecurityException exception) {
                        Logger.error(TAG, "ERROR : setThreadPriority Exception : "
                                + exception.toString());
                    }
                    Logger.debug(TAG, "decodeVideoFrame in");
                    decodeVideoFrames();
                    Logger.debug(TAG, "decodeVideoFrame out");
                }
            }, "DecodeVideoFrameThread").start();

            // start render video thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(-14);
                    } catch (IllegalArgumentException | SecurityException exception) {
                        Logger.error(TAG, "ERROR : setThreadPriority Exception : "
                                + exception.toString());
                    }
                    Logger.debug(TAG, "startRenderVideoFrame in");
                    // Runs the output loop until decoding stops or the codec throws.
                    resetSyncState();
                    Logger.debug(TAG, "startRenderVideoFrame out");
                }
            }, "StartRenderVideoFrame").start();
        } else {
            Logger.error(TAG, "ERROR : startVideoDecode, but MediaCodec is null");
            return false;
        }

        return true;
    }

    void resetSyncState() {
        Logger.debug(TAG, "startRenderVideoFrame in");
        int outputBufferIndex;
        MediaCodec.BufferInfo info;
        while (decoding && (mediaCodec != null)) { // NOSONAR
            try {
                // A new BufferInfo each pass keeps the previous frame's fields out of this one.
                info = new MediaCodec.BufferInfo();
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, 500000);
                // loop to receive mediaCodec output data, and render to surface.
                if ((outputBufferIndex >= 0) && !onOutputBuffer(outputBufferIndex, info)) {
                    long presentationTimeUs = info.presentationTimeUs;
                    // A result of -1 drops the frame, 0 renders it now, and any other value is a
                    // wait before rendering.
                    long releaseTimeNs = getWaitTime(presentationTimeUs);

                    if (releaseTimeNs == -1) {
                        mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        frameTimings.remove(presentationTimeUs);
                    } else {
                        if (releaseTimeNs == 0) {
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                            Logger.logPerformance(TAG, "releaseOutputBuffer, index : "
                                + outputBufferIndex + ", timeStamp : " + info.presentationTimeUs + ", nanoTime(ns):"
                                + System.nanoTime());
                        } else {
                            // sleep
                            try {
                                // An interrupted sleep or a negative value is logged, and the
                                // frame is still rendered.
                                Thread.sleep(releaseTimeNs / 1000);
                            } catch (InterruptedException | IllegalArgumentException exception) {
                                Logger.error(TAG, "ERROR : startRenderVideoFrame sleep Exception : "
                                        + exception.toString());
                            }
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                            Logger.logPerformance(TAG, "releaseOutputBuffer, after sleep "
                                + (releaseTimeNs / 1000) + " ms, index : " + outputBufferIndex + ", timeStamp : "
                                + info.presentationTimeUs + ", nanoTime(ns):" + System.nanoTime());
                        }
                        // Called after both immediate and delayed renders, never for dropped
                        // frames.
                        onFrameRendered(info, releaseTimeNs, presentationTimeUs);
                    }
                    // 统计实际解码帧率
                    logDecodeFrameRate();
                }  else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // mediacodec输出格式发生变化
                    onOutputFormatChanged(mediaCodec.getOutputFormat());
                } else {
                    Logger.debug(TAG, "Notice : unable to dequeueOutputBuffer");
                }

                // 清除该帧的计时记录
                frameTimings.remove(info.presentationTimeUs);
            } catch (IllegalStateException | MediaCodec.CryptoException exception) {
                Logger.error(TAG, "ERROR : startRenderVideoFrame MediaCodec Exception : "
                        + exception.toString());
                break;
            }
        }
    }

    /**
     * 统计实际解码帧率
     */
    void logDecodeFrameRate() {
        // lastPts holds the uptime in milliseconds when the current one-second window began, with
        // -1 meaning no window yet.
        long currTime = SystemClock.uptimeMillis();
        if (lastPts == -1) {
            // initialization time
            lastPts = currTime;
        }

        // Each call counts one frame; once a second has passed the count is logged and restarts at
        // 1 for the current frame. Example: a first call at 5000 ms opens the window, and a call
        // at 6003 ms logs the count and opens a new window at 6003.
        if (currTime - lastPts >= 1000) {
            Logger.debug(TAG, "We have Decoded " +
                    frameCounter + " frames, currTime is " + currTime);
            frameCounter = 1;
            lastPts = currTime;
        } else {
            ++frameCounter;
        }
    }

    void notifyFirstFrameRendered() {
        if (ready && (hiSightConfig != null)) {
            hiSightConfig.postEvent(decoderId, new Event(EVENT_ENCODE_FIRST_FRAME));
            // Clearing ready makes the event fire only once until ready is set again.
            ready = false;
            Logger.error(TAG, "onFirstFrameRendered");
        }
    }
}
