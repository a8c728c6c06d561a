/*
 * Callback receiving audio and video payloads tagged with a source id and a valid byte count.
 */
package com.synenia.castscreen.screenshare.player.mirror;

import java.nio.ByteBuffer;

public interface IMediaDataReceiver {
    void onAudioData(long id, ByteBuffer data, int length);

    void onVideoData(long id, ByteBuffer data, int length);
}
