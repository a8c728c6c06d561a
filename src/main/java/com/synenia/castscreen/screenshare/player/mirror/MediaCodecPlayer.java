/*
 * Decodes H.264 with an Android MediaCodec that renders straight onto a Surface. start blocks
 * until a valid surface is set, configures the codec at the stored resolution, and launches
 * VideoFramePull, which releases each decoded buffer to the surface. sendVideoFrame pushes input
 * frames from the caller's thread. isAlive lets destroy abort a start that is still waiting or
 * configuring, and dequeueRunning stops the output thread, which destroy joins before releasing
 * the codec.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaCodecPlayer implements IH264Player {
    /**
     * 视频解码器
     */
    MediaCodec mediaCodec;
    /**
     * Read only by start, so updateResolution must be called before start to take effect.
     */
    int resolutionW = 1280;
    int resolutionH = 720;
    Surface sf;
    private volatile boolean dequeueRunning = false;
    private volatile boolean isAlive = false;
    private VideoFramePull videoFramePull;


    public MediaCodecPlayer() {
    }

    @Override
    public void updateResolution(int resolutionW, int resolutionH) {
        this.resolutionW = resolutionW;
        this.resolutionH = resolutionH;
    }


    public void setVideoSurface(Surface videoSurface) {
        this.sf = videoSurface;
    }


    @Override
    public void updateVideoSurface() {

    }


    /**
     * Setting isAlive before the wait lets a concurrent destroy end the loop; if a codec already
     * exists the call returns true at once.
     */
    public boolean start() {
        isAlive = true;
        if (mediaCodec != null) {
            return true;
        }
        // Polls every 10 ms and blocks the calling thread until a valid surface arrives or destroy
        // clears isAlive.
        while ((sf == null || !sf.isValid()) && isAlive) {
            SystemClock.sleep(10);
        }

        try {
            if (!isAlive) {
                //关闭了
                return false;
            }
            mediaCodec = MediaCodec.createDecoderByType("video/avc");

            MediaFormat mf = MediaFormat.createVideoFormat("video/avc", resolutionW, resolutionH);
            mediaCodec.configure(mf, sf, null, 0);
            mediaCodec.start();
            // destroy may have run while the codec was being created or configured; this check
            // releases the new codec here and reports failure instead of starting the output
            // thread.
            if (!isAlive) {
                //关闭了
                MediaCodec codec = mediaCodec;
                mediaCodec = null;
                if (codec != null) {
                    try {
                        codec.stop();
                        codec.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
            //开启输出线程
            videoFramePull = new VideoFramePull();
            videoFramePull.start();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Clearing both flags makes the output loop exit within one 100 ms dequeue timeout, so join
     * returns before the codec is stopped.
     */
    public void destroy() {
        dequeueRunning = false;
        isAlive = false;
        if (mediaCodec == null) {
            return;
        }
        try {
            if (videoFramePull != null) {
                videoFramePull.join();
            }
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            videoFramePull = null;
            mediaCodec = null;
        }
    }

    /**
     * 发送h264
     */
    public int sendVideoFrame(ByteBuffer buffer, long presentationTimeUs, int length) {
        if(!isAlive || mediaCodec == null) {
            return 0;
        }

        try{
            ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
            int inIndex;
            // Waits up to 200 ms for an input buffer; if none frees up, the frame is dropped, yet
            // length is still returned.
            inIndex = mediaCodec.dequeueInputBuffer(1000 * 200);
            if (inIndex >= 0) {

                ByteBuffer inputBuffer = inputBuffers[inIndex];

                inputBuffer.clear();
                // clear resets the position to 0, and limit(length) bounds the copy to the first
                // length bytes of the caller's buffer.
                buffer.clear();
                buffer.limit(length);

                inputBuffer.put(buffer);

                // The timestamp is scaled by 100/9: for example, 90000 becomes 1,000,000 and 9
                // becomes 100.
                mediaCodec.queueInputBuffer(inIndex, 0, length
                        , presentationTimeUs * 100 / 9, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return length;
    }

    public class VideoFramePull extends Thread {
        public void run() {
            dequeueRunning = true;
            // Exits when destroy clears the flags or the codec is gone; buffer-change,
            // format-change and try-later codes are skipped because output goes directly to the
            // surface.
            while (dequeueRunning && mediaCodec != null && isAlive) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                try {
                    int outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 1000 * 100);
                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            if (outIndex >= 0 && mediaCodec != null) {
                                // Passing true renders the buffer onto the surface given to
                                // configure.
                                mediaCodec.releaseOutputBuffer(outIndex, true);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
