/*
 * Chooses the decoder by client mode and keeps a process-wide flag that records whether a hardware
 * decoder is in use. The flag is only a marker: setting or clearing it allocates and frees
 * nothing.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import com.synenia.castscreen.screenshare.player.ClientMode;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerFactory {

    public static AtomicBoolean isMediaCodecCreated = new AtomicBoolean(false);

    /**
     * 创建硬解码器
     */
    public static void createMediaCodec() {
        isMediaCodecCreated.set(true);
    }

    /**
     * 释放硬解码器
     */
    public static void destroyMediaCodec() {
        isMediaCodecCreated.set(false);
    }

    public static IH264Player createH264Player(ClientMode clientMode, int videoType) {
        IH264Player h264Player = null;
        // AirPlay gets a MediaCodecPlayer and ignores videoType; every other mode gets an
        // FFMpegPlayer for videoType. A null mode throws NullPointerException.
        switch (clientMode) {
            case AirPlay:
                h264Player = new MediaCodecPlayer();
                break;
            default:
                h264Player = new FFMpegPlayer(videoType);
        }
        return h264Player;
    }

}
