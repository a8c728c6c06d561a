/*
 * Decodes ADTS AAC frames with a MediaCodec and plays the resulting PCM through an
 * AACAudioTrackManager, shared process-wide as a lazily created singleton. decode copies each
 * frame into a bounded queue. When AACMediaFormat.checkAndCreate yields a different format object,
 * decode tears down and rebuilds both the codec and the audio track. A background thread drains
 * the queue, feeds the codec and writes every ready output buffer to the track. syncDecoder guards
 * the codec and the track so stop cannot release them mid-use, and the thread ends once stop sets
 * the codec to null.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.synenia.castscreen.screenshare.androidreceiver.socket.data.AACMediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AacDecoderManager {

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static AacDecoderManager instance;

    public static AacDecoderManager getInstance() {
        if (instance == null) {
            synchronized (AacDecoderManager.class) {
                if (instance == null) {
                    instance = new AacDecoderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Lock shared by prepare, the play thread, decode's track rebuild, stop and setVolumeOff
     * around every use of mediaCodec and audioTrackManager.
     */
    private final Object syncDecoder = new Object();
    private MediaCodec mediaCodec;
    private AACMediaFormat format;
    private AACAudioTrackManager audioTrackManager;


    /**
     * One queued frame: a private copy of the input bytes, the count of valid bytes, and whether
     * its decoded output is overwritten before playback.
     */
    private class AudioData {
        byte[] data;
        int length;
        boolean mute; //静音标志
    }

    /**
     * Capacity 30; decode uses offer, which returns false and drops the frame rather than blocking
     * when all 30 slots are full.
     */
    private final ArrayBlockingQueue<AudioData> audioDataQueue = new ArrayBlockingQueue<>(30);
    private Thread threadPlay = null;

    /**
     * Does nothing while format is null, so no codec or thread exists until decode installs a
     * format. The play thread is started only after the codec is started, so its loop condition
     * sees a non-null codec.
     */
    private void prepare() {
        synchronized (syncDecoder) {
            try {
                if (format != null) {
                    mediaCodec = MediaCodec.createDecoderByType("audio/mp4a-latm");
                    final MediaFormat mediaFormat = new MediaFormat();
                    mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
                    mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.getChannels());
                    mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.getSampleRate());
                    mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                    mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, format.getAacObject());
                    mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(format.getCsd()));
                    mediaCodec.configure(mediaFormat, null, null, 0);
                    mediaCodec.start();

                    threadPlay = new Thread(runnablePlay);
                    threadPlay.start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The loop ends once stop sets mediaCodec to null; the 100 ms poll timeout bounds how long an
     * idle thread takes to notice.
     */
    private Runnable runnablePlay = () -> {
        while (mediaCodec != null) {
            try {
                AudioData audioData = audioDataQueue.poll(100, TimeUnit.MILLISECONDS);
                if (audioData == null) {
                    continue;
                }
                byte[] buffer = audioData.data;
                int length = audioData.length;
                synchronized (syncDecoder) {
                    if (mediaCodec != null) {
                        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
                        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
                        // Zero timeout: if no input buffer is free, this frame is discarded rather
                        // than retried.
                        int inputIndex = mediaCodec.dequeueInputBuffer(0);
                        if (inputIndex >= 0) {
                            ByteBuffer byteBuffer = inputBuffers[inputIndex];
                            byteBuffer.clear();
                            byteBuffer.put(buffer, 0, length);
                            //加入解码队列完成解码
                            mediaCodec.queueInputBuffer(inputIndex, 0, length, 0, 0);
                        }
                        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                        int outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                        // Drains every output buffer that is ready, so one input can lead to
                        // several writes; the null checks cover the codec being released between
                        // iterations.
                        while (outputIndex >= 0 && mediaCodec != null) {
                            ByteBuffer outputBuffer = outputBuffers[outputIndex];
                            byte[] outData = new byte[bufferInfo.size];
                            outputBuffer.get(outData);  //获得解码后的数据
                            outputBuffer.clear();
                            if (audioTrackManager != null) {
                                // For a muted frame, each decoded byte is replaced by 0xff before
                                // being written.
                                if (audioData.mute) {
                                    for (int i = 0; i < bufferInfo.size; i++) {
                                        outData[i] = (byte) 0xff;
                                    }
                                }
                                audioTrackManager.playAudioTrack(outData, 0, bufferInfo.size);   //播放解码后的音频数据
                            }
                            if (mediaCodec != null) {
                                mediaCodec.releaseOutputBuffer(outputIndex, false);
                                outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A null or empty buffer returns without touching format; offset plus length must fit inside
     * buffer or arraycopy throws.
     */
    public void decode(byte[] buffer, int offset, int length, boolean mute) {
        if (buffer == null || buffer.length == 0) {
            return;
        }
        AACMediaFormat serverFormat = AACMediaFormat.checkAndCreate(format, buffer, offset);
        // A reference comparison, so the pipeline is rebuilt only when checkAndCreate returns a
        // different object, for example on the first frame after setVolumeOff has cleared format.
        if (serverFormat != format) {
            format = serverFormat;
            // stop runs first so the old play thread and codec are gone before prepare creates new
            // ones.
            stop();
            prepare();
            synchronized (syncDecoder) {
                try {
                    audioTrackManager = new AACAudioTrackManager(format);
                    audioTrackManager.init();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the track fails to initialize it is dropped, and decoded output is then
                    // discarded while the codec keeps running.
                    audioTrackManager = null;
                }
            }
        }
        AudioData audioData = new AudioData();
        audioData.data = new byte[length];
        System.arraycopy(buffer, offset, audioData.data, 0, length);
        audioData.length = length;
        audioData.mute = mute;
        audioDataQueue.offer(audioData);
    }

    /**
     * Releases under the lock, then waits up to 500 ms outside it, because the play thread needs
     * the lock to finish its current pass and see the null codec.
     */
    public void stop() {
        synchronized (syncDecoder) {
            try {
                if (mediaCodec != null) {
                    mediaCodec.stop();
                    mediaCodec.release();
                    mediaCodec = null;
                }
                if (audioTrackManager != null) {
                    audioTrackManager.release();
                    audioTrackManager = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (threadPlay != null) {
            try {
                threadPlay.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            threadPlay = null;
        }
    }

    /**
     * 关闭
     */
    public void setVolumeOff() {
        // Clearing format makes the next decode treat its frame as a format change and rebuild
        // everything.
        synchronized (syncDecoder) {
            if (format != null) {
                format = null;
            }
        }
        stop();
    }
}
