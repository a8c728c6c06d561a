package com.huawei.hisight.hisight.media;

/**
 * function : call back media data, message, and state.
 */
public interface MediaCallback {
    /**
     * called when the media connection is established.
     */
    void onConnectedSuccess();

    /**
     * when the network quality level changes, notifies the receiver side.
     *
     * @param level network quality level
     */
    void onNetworkQualityChanged(int level);

    /**
     * when video size changed, notifies the receiver side.
     *
     * @param videoWidth  video width.
     * @param videoHeight video height.
     */
    void onSizeChanged(int videoWidth, int videoHeight);


    /**
     * when an RTP sequence number gap is found, notifies the receiver side.
     *
     * @param ssrc    ssrc identifier.
     * @param oldSeq  last received sequence number.
     * @param currSeq current sequence number.
     */
    void onSequenceError(int ssrc, int oldSeq, int currSeq);

    /**
     * called when the display info in the RTP extension changes.
     *
     * @param displayMode   display mode.
     * @param videoWidth    video width.
     * @param videoHeight   video height.
     * @param rotation      rotation.
     * @param navBarShowing whether the navigation bar is showing.
     */
    void onDisplayInfoChange(int displayMode, int videoWidth, int videoHeight, int rotation,
        boolean navBarShowing);

    /**
     * call back an RTP error message.
     *
     * @param description message.
     */
    void onRtpError(String description);

    /**
     * PES extension data.
     * @param out PES extension data.
     */
    void onRecvPesExpand(byte[] out);

    /**
     * received CSRC identifiers.
     * @param csrc CSRC identifiers.
     */
    void onRecvCsrc(int[] csrc);

    /**
     * called when the media connection fails.
     */
    void onConnectedFail();

    /**
     * Reports a received SSRC that differs from the expected one.
     */
    void onSsrcError(int receivedSsrc, int expectSsrc);

    /**
     * called when the media connection is closed.
     */
    void onDisconnected();

    /**
     * call back when receiving media data fails.
     */
    void onDataError();
}
