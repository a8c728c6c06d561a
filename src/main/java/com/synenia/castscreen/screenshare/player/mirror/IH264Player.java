/*
 * Contract for H.264 renderers: a caller sets the output surface, starts the player, pushes frames
 * with their length and timestamp, and destroys the player when done.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import android.view.Surface;

import java.nio.ByteBuffer;

public interface IH264Player {

    void updateResolution(int resolutionW, int resolutionH);

    /**
     * 设置播放视频surface
     */
    void setVideoSurface(Surface sf);


    void updateVideoSurface();

    /**
     * 启动
     */
    boolean start();

    /**
     * 停止销毁
     */
    void destroy();

    /**
     * 视频数据
     */
    int sendVideoFrame(ByteBuffer buffer, long presentationTimeUs, int length);

}
