package com.huawei.hisight.hisight.media.queue;

/**
 * function : interface of the frame queue.
 */
public interface FrameQueue {
    /**
     * put one frame into queue.
     *
     * @param frame data.
     * @return result code, 1 on error.
     */
    int putFrame(MediaFrame frame);

    /**
     * clear the queue when stopping.
     */
    void stop();

    /**
     * receiver fps : update frame rate.
     *
     * @param frameRate fps.
     */
    void setFrameRate(int frameRate);

    /**
     * set receiver video average decode time, only for video queue.
     *
     * @param timeUs decode time, unit : u second.
     */
    void setDecoderTime(long timeUs);

    /**
     * bind listener for video and audio queue can trigger with each other.
     *
     * @param listener FrameQueue.
     */
    void setListener(FrameQueue listener);

    /**
     * set whether enable receiver speed.
     *
     * @param enable true to enable.
     */
    void setReceiverSpeed(boolean enable);

    /**
     * setSpeedMode.
     *
     * @param flag        speed mode on or off.
     * @param cachingTime used cache store buffer time.
     */
    void setSpeedMode(boolean flag, long cachingTime);

    /**
     * Compare the given PTS with the PTS of the first queued frame and return the interval between them.
     *
     * @param currentPts pts.
     * @return time delta between two PTS, 0 if not ahead.
     */
    long getSyncDelayUs(long currentPts);

    /**
     * clear all queue buffer.
     */
    void clear();

    /**
     * set is need caching data flag.
     *
     * @param isNeedCache true or false.
     */
    void setNeedCaching(boolean isNeedCache);

    /**
     * take one frame from queue, returns an empty frame when no data is available.
     *
     * @return one frame of data.
     */
    MediaFrame takeFrame();

    /**
     * find the key frame index, remove the frame before the key frame.
     */
    void seekToKeyFrame();
}
