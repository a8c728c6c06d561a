package com.huawei.hisight.hisight.media.decoder.timing;

import com.huawei.hisight.common.Logger;

/**
 * class to manage audio/video sync
 */
public class AvSyncManager implements WaitTimer {
    private static final String TAG = "HiSight-M-MsdpAvSyncManager";
    /**
     * Event type values checked by writeAudioData and getVideoData.
     */
    private static final int AUDIO_EVENT_TYPE = 0;
    private static final int VIDEO_EVENT_TYPE = 1;
    private final Object audioLock = new Object();
    private final Object videoLock = new Object();
    // video presentation time
    private long lastPresentationTimeUs = -1L;
    // video decoder time
    private long lastRenderTimeUs = -1L;
    /**
     * latest video sync data: presentation time, render time, timestamp,
     * latency, and the average of the last two written values
     */
    private long[] videoData;
    // latest audio sync data, three values
    private long[] audioData;

    /**
     * calculate video related info
     *
     * @param presentationTimeUs play time
     * @param renderTimeUs      render time
     * @param timeStamp          timestamp
     * @param videoBitRate video bit rate
     * @param fps           fps
     */
    public void writeVideoData(long presentationTimeUs, long renderTimeUs,
            long timeStamp, int videoBitRate, int fps) {
        // The first call only records a baseline; videoData is set once there are two samples.
        synchronized (videoLock) {
            if ((lastPresentationTimeUs != -1)
                    && (lastRenderTimeUs != -1)) {
                // play time diff between call to RenderFrame
                long framePeriodUs = presentationTimeUs - lastPresentationTimeUs;
                // render time diff between call to RenderFrame
                long renderPeriodUs = renderTimeUs - lastRenderTimeUs;
                // render period diff between two frame
                long videoLatencyUs = renderPeriodUs - framePeriodUs;

                videoData = new long[]{presentationTimeUs, renderTimeUs,
                        timeStamp, videoLatencyUs, (videoBitRate + fps) >> 1};
            }
            lastPresentationTimeUs = presentationTimeUs;
            lastRenderTimeUs = renderTimeUs;
        }
    }

    /**
     * write audio data in the audio decode process.
     *
     * @param eventType event type, must be the audio type
     * @param buffers buffers
     * @return if successful.
     */
    public boolean writeAudioData(int eventType, long[] buffers) {
        synchronized (audioLock) {
            if (eventType != AUDIO_EVENT_TYPE) {
                Logger.error(TAG, "ERROR : writeAudioData fail, because of illegal type");
                return false;
            }
            // Stores the caller's array as given; the type and a length of exactly 3 are required.
            if (buffers.length != 3) {
                Logger.error(TAG, "ERROR : writeAudioData fail,"
                        + " because of illegal buffers length");
                return false;
            }
            audioData = buffers;
            return true;
        }
    }

    /**
     * get written audio data
     *
     * @return audio play information
     */
    public long[] getAudioData() {
        synchronized (audioLock) {
            // Null until the first successful write.
            return audioData;
        }
    }

    /**
     * get written video data
     *
     * @param type sync event type
     * @return return buffers for video
     */
    public long[] getVideoData(int type) {
        synchronized (videoLock) {
            if (type != VIDEO_EVENT_TYPE) {
                Logger.error(TAG, "ERROR : getVideoData fail, illegal type : " + type);
                return null;
            }
            // Null until writeVideoData has seen two frames.
            return videoData;
        }
    }
}
