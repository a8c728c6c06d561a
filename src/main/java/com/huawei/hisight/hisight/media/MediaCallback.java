package com.huawei.hisight.hisight.media;

/**
 * function : call back media data, message, and state.
 */
public interface MediaCallback {
    /**
     * called when media starts.
     */
    void onStart();

    /**
     * when any error occurs, notifies the receiver side.
     *
     * @param error error code
     */
    void onError(int error);

    /**
     * when video size changed, notifies the receiver side.
     *
     * @param videoWidth  video width.
     * @param videoHeight video height.
     */
    void onSizeChanged(int videoWidth, int videoHeight);


    /**
     * when the display format changed, notifies the receiver side.
     *
     * @param dispModFlag       display mode flag.
     * @param dispResolution  resolution of display.
     * @param gridFlag    grid info.
     */
    void onFormatChanged(int dispModFlag, int dispResolution, int gridFlag);

    /**
     * called with an output frame buffer.
     *
     * @param index  data buffer index.
     * @param offset offset of buffer.
     * @param size   data length.
     * @param flag   mediacodec flag.
     * @param keyFrame is a key data.
     */
    void onOutputFrame(int index, int offset, int size, int flag, boolean keyFrame);

    /**
     * call back a message.
     *
     * @param description message.
     */
    void onMessage(String description);

    /**
     * Audio data.
     * @param out audio data.
     */
    void onData(byte[] out);

    /**
     * output roi indices.
     * @param roiIndices roi indices.
     */
    void onIndices(int[] roiIndices);

    /**
     * called when media stops.
     */
    void onStop();

    /**
     * Reports progress as a position out of a total size.
     */
    void onProgress(int totalSize, int pos);

    /**
     * called when media pauses.
     */
    void onPause();

    /**
     * call back when all media info is released.
     */
    void onRelease();
}
