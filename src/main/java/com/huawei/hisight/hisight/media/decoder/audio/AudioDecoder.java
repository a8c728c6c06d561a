/*
 * Pulls encoded audio frames from a FrameQueue on its own thread and hands each one to a native
 * streaming player, which decodes and plays them. prepare must create the native player before
 * start launches the loop; otherwise the loop ends at the first frame with a payload, because
 * queueInput finds no native decoder. Every native call goes through one lock, so stop can release
 * the player while the decode thread is writing without the two overlapping. start also requests
 * transient audio focus and stop abandons it, and the timestamp of the first frame after start is
 * kept as the base timestamp.
 */
package com.huawei.hisight.hisight.media.decoder.audio;

import android.content.Context;
import android.media.AudioManager;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.queue.FrameQueue;
import com.huawei.hisight.hisight.media.queue.MediaFrame;

/**
 * Audio decoder backed by a native streaming player.
 */
public class AudioDecoder {
    private static final String TAG = "HiSight-M-DecoderAudio";
    private static final int SAMPLE_RATE = 48000;
    private static final int CHANNEL_COUNT = 2;

    /**
     * Read by the decode thread on every pass; start sets it and stop clears it, which ends the
     * loop at its next check.
     */
    private boolean running = false;
    /**
     * Source of frames for decodeLoop; set only by the constructor.
     */
    private FrameQueue recvQueue = null;

    private NativeAudioDecoder nativeDecoder;
    /**
     * Timestamp of the first frame queued after start; any value of 0 or below counts as not yet
     * set.
     */
    private long baseTimestamp = 0;
    private AudioManager audioManager = null;

    // The lock to protect native audio decoder.
    private final Object lock = new Object();

    /**
     * Logs audio focus changes.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Logger.logPerformance(TAG, "onAudioFocusChange " + focusChange);
                }
            };

    /**
     * AudioDecoder Constructor
     */
    public AudioDecoder(Context context, FrameQueue queue) {
        Logger.debug(TAG, "AudioDecoder Constructor in");
        if (queue != null) {
            recvQueue = queue;
        } else {
            Logger.error(TAG, "ERROR : AudioDecoder in, but hiSightRecvQueue is null");
        }
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Passes a frame to the native decoder.
     *
     * @return false if the native decoder is not available
     */
    private boolean queueInput(MediaFrame mediaData) {
        // Receive-side delay in microseconds: the System.nanoTime clock divided by 1000, minus the
        // frame's receive timestamp. It only means something when that timestamp comes from the
        // same clock, and it is only logged.
        long recvDelayUs = System.nanoTime() / 1000L - mediaData.getRecvTimestamp();
        Logger.logPerformance(TAG, "mNativeAudioDecoder queueInputBuffer timeUs = " + mediaData.getTimestamp()
                + ", net work delayUs = " + mediaData.getNetDelayUs() + ", recv delayUs = " + recvDelayUs);

        // The first frame after start fixes the base; e.g. frames stamped 5000 and then 5020 leave
        // baseTimestamp at 5000. A frame stamped 0 or below leaves it unset, so the next frame
        // gets its turn.
        if (baseTimestamp <= 0) {
            baseTimestamp = mediaData.getTimestamp();
        }

        // The check runs under the lock so stop cannot release the player between the null check
        // and the write; a false return tells decodeLoop to quit.
        synchronized (lock) {
            if (nativeDecoder != null) {
                nativeDecoder.queueInput(mediaData);
                return true;
            }
        }
        return false;
    }

    /**
     * The main loop of AudioDecoder.
     */
    private void decodeLoop() {
        while (running) {
            byte[] buffer = null;
            // A null frame is skipped in the same way as a frame without a payload.
            MediaFrame frame = recvQueue.takeFrame();
            if (frame != null) {
                buffer = frame.getPayloads();
            }

            if (buffer == null) {
                // Nothing to decode yet, poll the queue again.
                continue;
            }
            // Ends the thread once the native decoder is gone, e.g. after stop or after a failed
            // prepare; running keeps its value.
            if (!queueInput(frame)) {
                break;
            }
        }
    }

    /**
     * Set video decoder's frame delay.
     */
    public void setVideoLatency(long delayUs) {
        synchronized (lock) {
            if (nativeDecoder != null) {
                nativeDecoder.setVideoLatency(delayUs);
            }
        }
    }

    /**
     * Prepare AudioDecoder.
     */
    public boolean prepare() {
        boolean isSucc;
        synchronized (lock) {
            // When createPlayer fails, nativeDecoder is left null, so later calls do nothing and
            // getPosition returns -1.
            nativeDecoder = new NativeAudioDecoder();
            // The fixed two-byte array goes to the native player as codec-specific data, together
            // with the sample rate and the channel count.
            isSucc = nativeDecoder.createPlayer(SAMPLE_RATE, CHANNEL_COUNT,
                    new byte[] {(byte) 0x11, (byte) 0x90});
            if (!isSucc) {
                nativeDecoder = null;
            }
        }
        Logger.debug(TAG, "prepare mNativeAudioDecoder createAudioDecoder isSucc = " + isSucc);
        return isSucc;
    }

    /**
     * Start AudioDecoder.
     */
    public boolean start() {
        // Reset before the thread starts so decodeLoop takes a fresh base from the first frame of
        // this run.
        baseTimestamp = 0L;
        running = true;
        // Each call starts a new thread, so two starts without a stop in between run two loops on
        // the same queue.
        new Thread("AudioDecoder") {
            @Override
            public void run() {
                decodeLoop();
            }
        }.start();
        if (audioManager != null) {
            // Focus is requested as a transient gain on the music stream; the result is not
            // checked, and decoding runs either way.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return true;
    }

    /**
     * Stop AudioDecoder, then release the source.
     */
    public void stop() {
        Logger.info(TAG, "stop in");
        // Cleared before the release so the loop stops at its next check. A loop that is already
        // inside queueInput waits on the lock, then finds no decoder and exits.
        running = false;
        synchronized (lock) {
            if (nativeDecoder != null) {
                nativeDecoder.release();
                nativeDecoder = null;
            }
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    /**
     * get the position of the audio play, unit:microsecond
     *
     * @return audio position, -1 if no decoder is available
     */
    public long getPosition() {
        synchronized (lock) {
            if (nativeDecoder != null) {
                return  nativeDecoder.getPosition();
            }
        }
        return -1L;
    }

    public void seek() {
        synchronized (lock) {
            if (nativeDecoder != null) {
                nativeDecoder.seekTo();
            }
        }
    }

    public void slowDown() {
        synchronized (lock) {
            if (nativeDecoder != null) {
                nativeDecoder.slowDown();
            }
        }
    }

    /**
     * get the base timestamp of the audio data
     *
     * @return audio base timestamp
     */
    public long getBaseTimestamp() {
        return baseTimestamp;
    }
}
