package com.synenia.castscreen.screenshare.airplay.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.synenia.castscreen.screenshare.airplay.model.PCMPacket;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the AirPlay audio stream: 16-bit stereo PCM at 44.1 kHz, queued by addPacker and written
 * to an AudioTrack on this thread, in arrival order.
 */
public class AudioPlayer extends Thread {
    private static final int SAMPLE_RATE = 44100;
    private final LinkedBlockingQueue<PCMPacket> packets = new LinkedBlockingQueue<>();

    public AudioPlayer() {
        super("AirPlayAudio");
        setDaemon(true);
    }

    public void addPacker(PCMPacket packet) {
        if (packet != null && packet.data != null) {
            packets.offer(packet);
        }
    }

    @Override
    public void run() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2, AudioTrack.MODE_STREAM);
        track.play();
        try {
            while (!isInterrupted()) {
                PCMPacket packet = packets.take();
                track.write(packet.data, 0, packet.data.length);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            track.stop();
            track.release();
        }
    }
}
