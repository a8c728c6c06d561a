/*
 * Holds the settings for an H.264 ("video/avc") encoder fed from a Surface and turns them into a
 * MediaFormat. Callers may change size, frame rate and key-frame interval through the public
 * fields or setVideoSize before calling getVideoFormat, which reads them at that moment and
 * derives the bit rate from the size.
 */
package com.synenia.castscreen.screenshare.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import com.synenia.castscreen.screenshare.utils.DeviceUtils;

public class VideoFormat {
    private static final String MIME_TYPE = "video/avc";
    private static int Default_Frame_Bit = 2000000; // 2 Mbps
    public int videoWidth = DeviceUtils.getVideoSize(720);
    public int videoHeight = DeviceUtils.getVideoSize(1280);
    /**
     * Frames per second, and below it the seconds between key frames, written into KEY_FRAME_RATE
     * and KEY_I_FRAME_INTERVAL.
     */
    public int fps = 15;
    public int iFrameInterval = 1;
    private Bundle syncBundle = new Bundle();

    public MediaFormat getVideoFormat(){
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, getBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // format中设置“repeat-previous-frame-after”参数指定编码器每隔多少微秒将最近的帧（即前一帧）重复发送一次
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 22222L);
        // 使用KEY_REQUEST_SYNC_FRAME参数请求I帧
        syncBundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        return format;
    }

    public int getBitRate(){
        // Bit rate is three bits per pixel, so a 720x1280 size gives 720*1280*3 = 2,764,800 bps.
        // The 2 Mbps default applies only when either dimension is zero or negative.
        if(videoWidth > 0 && videoHeight > 0){
            return videoWidth * videoHeight * 3;
        }
        return Default_Frame_Bit;
    }

    public void setVideoSize(int videoWidth, int videoHeight){
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public Bundle getSyncBundle(){
        return syncBundle;
    }

    public String getEncoderType(){
        return MIME_TYPE;
    }
}
