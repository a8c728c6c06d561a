/*
 * Hands out one direct video buffer and one direct audio buffer per client id and recycles them.
 * Freeing moves a client's buffer into a shared pool, and a later get with create true reuses a
 * pooled buffer of the right kind before allocating a new one. Every public method is synchronized
 * on the manager, so the maps and the pool change under one lock.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket;

import android.util.LongSparseArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class JniBufferManager {
    //创建缓冲区
    //2M
    public static final int SIZE_VIDEO = 2048 * 1024;
    //256K
    public static final int SIZE_AUDIO = 256 * 1024;

    private LongSparseArray<ByteBuffer> videoBuffers = new LongSparseArray<>();
    private LongSparseArray<ByteBuffer> audioBuffers = new LongSparseArray<>();
    private ArrayList<ByteBuffer> freeBuffers = new ArrayList<>();

    /**
     * Returns the client's existing buffer, or null when none exists and create is false.
     * Otherwise it stores a pooled video buffer or a newly allocated one of 2,097,152 bytes for
     * the client.
     */
    public synchronized ByteBuffer getVideoBuffer(long clientId, boolean create) {
        ByteBuffer buffer = videoBuffers.get(clientId);
        if (create && buffer == null) {
            buffer = getFromRecycler(true);
            if (buffer == null) {
                buffer = ByteBuffer.allocateDirect(SIZE_VIDEO);
            }
            videoBuffers.put(clientId, buffer);
        }
        return buffer;
    }

    /**
     * Audio counterpart: a pooled audio buffer or a new 262,144-byte one.
     */
    public synchronized ByteBuffer getAudioBuffer(long clientId, boolean create) {
        ByteBuffer buffer = audioBuffers.get(clientId);
        if (create && buffer == null) {
            buffer = getFromRecycler(false);
            if (buffer == null) {
                buffer = ByteBuffer.allocateDirect(SIZE_AUDIO);
            }
            audioBuffers.put(clientId, buffer);
        }
        return buffer;
    }

    /**
     * A client with no video buffer is left as is; a present one moves to the pool.
     */
    public synchronized void freeVideoBuffer(long clientId) {
        ByteBuffer byteBuffer = videoBuffers.get(clientId);
        if (byteBuffer != null) {
            videoBuffers.remove(clientId);
            freeBuffers.add(byteBuffer);
        }
    }

    public synchronized void freeAudioBuffer(long clientId) {
        ByteBuffer byteBuffer = audioBuffers.get(clientId);
        if (byteBuffer != null) {
            audioBuffers.remove(clientId);
            freeBuffers.add(byteBuffer);
        }
    }

    /**
     * Empties both maps and the pool, so nothing is reused afterwards.
     */
    public synchronized void clear() {
        videoBuffers.clear();
        audioBuffers.clear();
        freeBuffers.clear();
    }

    private ByteBuffer getFromRecycler(boolean isVideo) {
        ByteBuffer result = null;
        for (int i = 0; i < freeBuffers.size(); i++) {
            ByteBuffer buffer = freeBuffers.get(i);
            // Kind is judged by capacity: exactly SIZE_VIDEO counts as video and any other
            // capacity as audio. The first match is removed from the pool and returned, or null if
            // none matches.
            if ((buffer.capacity() == SIZE_VIDEO) == isVideo) {
                result = buffer;
                freeBuffers.remove(i);
                break;
            }
        }
        return result;
    }
}
