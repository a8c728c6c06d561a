package com.huawei.hisight.hisight.media.decoder.timing;

/**
 * The A/V sync timing a video decoder feeds and reads: its own render timing in, the audio
 * side's data out.
 */
public interface WaitTimer {
    long[] getAudioData();

    void writeVideoData(long presentationTimeUs, long renderTimeUs, long timeStamp, int videoBitRate, int fps);

    /**
     * type selects which set of video values is returned.
     */
    long[] getVideoData(int type);
}
