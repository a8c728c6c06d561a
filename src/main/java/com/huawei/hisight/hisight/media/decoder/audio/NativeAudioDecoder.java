/*
 * Thin Java face of the native audio player: each public method forwards to one private native
 * method of the library that is loaded when the class is first used.
 */
package com.huawei.hisight.hisight.media.decoder.audio;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.queue.MediaFrame;

class NativeAudioDecoder {
    static {
        // If the library is missing, the UnsatisfiedLinkError is thrown during class
        // initialization, so it surfaces at the first new NativeAudioDecoder in
        // AudioDecoder.prepare.
        System.loadLibrary("native_codec_jni");
    }

    NativeAudioDecoder() {
        // The system property debug.hisight.performance, false by default, becomes setup's isDebug
        // flag; setup runs before any other native call on this instance.
        boolean showPerformanceLog = Logger.getBooleanProperty("debug.hisight.performance", false);
        setup(showPerformanceLog);
    }

    private native void shutdown();
    private native void updateVideoLatency(long latency);
    private native void write(MediaFrame frame);
    private native boolean createStreamingMediaPlayer(
            int sampleRate, int channelCount, byte[] csdBuffer);
    private native void seek();
    private native long getPositionUs();
    private native void slow();
    private native void setup(boolean isDebug);

    public void release() {
        shutdown();
    }

    public void setVideoLatency(long delayUs) {
        updateVideoLatency(delayUs);
    }

    /**
     * Hands an encoded frame to the native player.
     */
    public void queueInput(MediaFrame mediaData) {
        write(mediaData);
    }

    public boolean createPlayer(int sampleRate, int channelCount, byte[] csdBuffer) {
        return createStreamingMediaPlayer(sampleRate, channelCount, csdBuffer);
    }

    public void seekTo() {
        seek();
    }

    public long getPosition() {
        return getPositionUs();
    }

    public void slowDown() {
        slow();
    }
}
