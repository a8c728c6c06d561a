/*
 * Plays raw PCM through one streaming AudioTrack, held by a lazily created singleton. The first
 * decode call, or the first after setVolumeOff, builds the track from a fresh PCMAudioFormat.
 * setVolumeOff drops both the format and the track, so there is no sound until the next decode.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import android.media.AudioTrack;

import com.synenia.castscreen.screenshare.androidreceiver.socket.data.PCMAudioFormat;

/**
 * 播放PCM音频
 */
public class PCMAudioTrackManager {
    /**
     * volatile makes double-checked locking publish a fully built instance.
     */
    private volatile static PCMAudioTrackManager instance = null;

    public static PCMAudioTrackManager getInstance() {
        if (instance == null) {
            synchronized (PCMAudioTrackManager.class) {
                if (instance == null) {
                    instance = new PCMAudioTrackManager();
                }
            }
        }
        return instance;
    }

    private AudioTrack audioTrack;
    private PCMAudioFormat format;

    public void release() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Empty or null buffers are ignored. Write errors are printed and the frame is lost.
     */
    public void decode(byte[] buf, int offset, int size) {
        if (buf == null || buf.length == 0) {
            return;
        }
        // The track is rebuilt whenever the format or the track is missing; any old track is
        // released first so it is not leaked.
        if (format == null || audioTrack == null) {
            format = new PCMAudioFormat();
            if (audioTrack != null) {
                release();
            }
            int bufferSize = AudioTrack.getMinBufferSize(format.getSampleRateInHz(),
                    format.getChannelConfig(),
                    format.getAudioFormat());
            // Uses four times the minimum buffer size to absorb uneven arrival of network audio.
            audioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC,
                    format.getSampleRateInHz(),
                    format.getChannelConfig(),
                    format.getAudioFormat(),
                    bufferSize * 4,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        try {
            if (audioTrack != null)
                audioTrack.write(buf, offset, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 静音
    public void setVolumeOff() {
        if (format != null) {
            format = null;
        }
        release();
    }
}
