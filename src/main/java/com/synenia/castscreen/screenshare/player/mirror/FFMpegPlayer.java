/*
 * Implements IH264Player by handing H.264 frames to an H264PlayApi created with the given
 * resolution and the default hardware mode. Frames pass through a single ByteBuffer that is bound
 * to the api on the first sendVideoFrame. Later calls pass only the frame length, so callers must
 * keep writing each frame into that same buffer.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import android.view.Surface;

import java.nio.ByteBuffer;

import tv.danmaku.ijk.media.player.ffmpeg.H264PlayApi;

public class FFMpegPlayer implements IH264Player {
    private final H264PlayApi api;
    int resolutionW = 1280;
    int resolutionH = 720;
    /**
     * Set by setVideoSurface and cleared by destroy; frames arriving while it is false are bound
     * but not forwarded.
     */
    private volatile boolean isInit = false;
    private ByteBuffer bindBuffer;

    public FFMpegPlayer(int resolution) {
        api = H264PlayApi.create(H264PlayApi.Hardware.Default, resolution);
    }

    @Override
    public void updateResolution(int resolutionW, int resolutionH) {

    }

    @Override
    public void setVideoSurface(Surface videoSurface) {
        api.setVideoSurface(videoSurface);
        isInit = true;
    }

    @Override
    public void updateVideoSurface() {
        if (isInit) {
            api.updateVideoSurface();
        }
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void destroy() {
        isInit = false;
        api.destroy();
    }

    @Override
    public int sendVideoFrame(ByteBuffer buffer, long presentationTimeUs, int length) {
        if (bindBuffer == null) {
            bindBuffer = buffer;
            api.bindByteBuffer(bindBuffer);
        }
        if (isInit) {
            api.setVideoFrame(length);
        }
        // Returns length whether or not the frame was forwarded.
        return length;
    }
}
