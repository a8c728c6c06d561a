package com.huawei.hisight.hisight.media.queue;

/**
 * function : define the object of params info.
 */
public class MediaFrame {
    // frame payload bytes.
    private byte[] payloads;
    // frame timestamp.
    private long timestamp;
    /**
     * Set by the receive queue from the NAL header, not by the caller of the timing constructor.
     */
    private boolean keyFrame;
    /**
     * Bit 0x1 marks a discontinuity or key frame after a drop for video and a silent frame for
     * audio; bit 0x2 marks an audio caching start or sync wait.
     */
    private int flag; // frame flag bits

    // MediaCodec flag.
    private int bufferInfoFlag = 0;

    private long rtpTimestamp;
    private long recvTimestamp;
    // net delay.
    private long netDelayUs;
    // decrypt time.
    private long decryptTimeUs;

    /**
     * The constructor of MediaFrame.
     *
     * @param payloads payload bytes.
     * @param timestamp frame timestamp.
     * @param keyFrame key frame.
     */
    public MediaFrame(byte[] payloads, long timestamp, boolean keyFrame) {
        this.payloads = payloads;
        this.timestamp = timestamp;
        this.keyFrame = keyFrame;
    }

    /**
     * The constructor of MediaFrame with timing info.
     *
     * @param payloads   payload bytes.
     * @param timestamp  frame timestamp.
     * @param rtpTims  the rtp frame timestamp.
     * @param recTims the sink receiving the RTP message timestamp.
     * @param delayUs    receiving network transmission delay.
     * @param decodeTime decrypt time.
     */
    public MediaFrame(byte[] payloads, long timestamp, long rtpTims, long recTims, long delayUs, long decodeTime) {
        this.payloads = payloads;
        this.timestamp = timestamp;
        this.rtpTimestamp = rtpTims;
        this.recvTimestamp = recTims;
        this.netDelayUs = delayUs;
        // Starts false; the queue sets the real key flag when the frame is enqueued.
        this.keyFrame = false;
        this.decryptTimeUs = decodeTime;
    }

    void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

    public int getBufferInfoFlag() {
        return bufferInfoFlag;
    }

    public long getDecryptTimeUs() {
        return decryptTimeUs;
    }

    public int getFlag() {
        return flag;
    }

    public long getNetDelayUs() {
        return netDelayUs;
    }

    public byte[] getPayloads() {
        return payloads;
    }

    public long getRecvTimestamp() {
        return recvTimestamp;
    }

    public long getRtpTimestamp() {
        return rtpTimestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    /**
     * set the MediaCodec buffer info flag.
     *
     * @param flag buffer info flag.
     */
    public void setBufferInfoFlag(int flag) {
        this.bufferInfoFlag = flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setPayloads(byte[] payloads) {
        this.payloads = payloads;
    }

    public void setRtpTimestamp(long rtpTimestamp) {
        this.rtpTimestamp = rtpTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
