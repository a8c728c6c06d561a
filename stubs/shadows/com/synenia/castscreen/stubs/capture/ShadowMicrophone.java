/*
 * Stand-in for the host's microphone behind AudioRecord (the native audio input), in place of Robolectric's
 * ShadowAudioRecord, whose getMinBufferSize ignores the channel count (22050 bytes for 44.1 kHz stereo 16 bit, which
 * the AudioRecord constructor then refuses as no whole number of frames) and whose read returns at once. Here the
 * minimum buffer holds 100 ms of whole frames, and a read blocks for as long as the bytes it returns take to record,
 * and returns silence.
 */
package com.synenia.castscreen.stubs.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
    @RealObject
    private AudioRecord record;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 10 * channelCount * bytesPerSample(audioFormat);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    /**
     * isBlocking is ignored: every read here waits, where a non-blocking platform read returns at
     * once.
     */
    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int sizeInBytes, boolean isBlocking) {
        ByteBuffer target = ((ByteBuffer) buffer).duplicate();
        int size = Math.min(target.remaining(), sizeInBytes);
        int bytesPerSecond = record.getSampleRate() * record.getChannelCount() * bytesPerSample(record.getAudioFormat());
        try {
            Thread.sleep(size * 1000L / bytesPerSecond);
        } catch (InterruptedException e) {
            return 0;
        }
        target.put(new byte[size]);
        return size;
    }

    private static int bytesPerSample(int audioFormat) {
        return audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
    }
}
