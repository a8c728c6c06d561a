/*
 * Plays decoded PCM through an Android AudioTrack in streaming mode, using the sample rate,
 * channel config and encoding held by an AACMediaFormat. A caller builds it, calls init to create
 * and start the track, feeds bytes with playAudioTrack, and calls release to stop and free it.
 * Writes made before init or after release do nothing, because the track is then null.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import android.media.AudioTrack;

import com.synenia.castscreen.screenshare.androidreceiver.socket.data.AACMediaFormat;

public class AACAudioTrackManager {
    private AudioTrack audioTrack;
    private AACMediaFormat format;

    /**
     * When true, init allocates twice the minimum buffer size and playAudioTrack writes from index
     * 0 of the buffer instead of from the given offset.
     */
    private boolean isWireless = false;

    /**
     * A null format falls back to a default AACMediaFormat, so init never calls getters on null.
     */
    public AACAudioTrackManager(AACMediaFormat format) {
        if (format == null) {
            this.format = new AACMediaFormat();
        } else {
            this.format = format;
        }
    }

    public AACAudioTrackManager(AACMediaFormat format, boolean isWireless) {
        if (format == null) {
            this.format = new AACMediaFormat();
        } else {
            this.format = format;
        }
        this.isWireless = isWireless;
    }

    public void init() {
        // Calling init again releases the previous track first, so only one AudioTrack is held at
        // a time.
        if (audioTrack != null) {
            release();
        }
        // The platform minimum for this exact rate, channel and encoding combination; the wireless
        // path passes twice this value to the constructor.
        int minBufferSize = AudioTrack.getMinBufferSize(format.getSampleRateInHz(),
                format.getChannelConfig(), format.getAudioFormat());

        if (isWireless) {
            audioTrack = new AudioTrack(
                    android.media.AudioManager.STREAM_MUSIC,
                    format.getSampleRateInHz(),
                    format.getChannelConfig(),
                    format.getAudioFormat(),
                    minBufferSize * 2,
                    AudioTrack.MODE_STREAM);
        } else {
            audioTrack = new AudioTrack(
                    android.media.AudioManager.STREAM_MUSIC,
                    format.getSampleRateInHz(),
                    format.getChannelConfig(),
                    format.getAudioFormat(),
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
        }
        audioTrack.play();
    }

    public void release() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public void playAudioTrack(byte[] buffer, int offset, int length) {
        if (buffer == null || buffer.length == 0) {
            return;
        }
        // Write failures are printed and swallowed, so one bad chunk does not end playback.
        try {
            if (audioTrack != null) {
                if (isWireless) {
                    audioTrack.write(buffer, 0, length);
                } else {
                    audioTrack.write(buffer, offset, length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
