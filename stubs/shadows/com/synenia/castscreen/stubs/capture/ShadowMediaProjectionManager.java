/*
 * Stand-in for the host's screen-capture service behind MediaProjectionManager (system_server and the SystemUI
 * consent dialog), which Robolectric does not provide. createScreenCaptureIntent stays real: starting it is only
 * recorded, and whoever plays the user answers the request with RESULT_OK (consent) or RESULT_CANCELED (refusal).
 * getMediaProjection hands out a projection (ShadowMediaProjection) for a consent and null otherwise, as the platform
 * does. It also gives the host a microphone that records silence at its real pace (44.1 kHz, stereo, 16 bit), so
 * that AudioRecord.read blocks as on a device instead of returning at once.
 */
package com.synenia.castscreen.stubs.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    private static final int MICROPHONE_BYTES_PER_SECOND = 44100 * 2 * 2;

    @RealObject
    private MediaProjectionManager realManager;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                int size = Math.min(buffer.remaining(), sizeInBytes);
                try {
                    Thread.sleep(size * 1000L / MICROPHONE_BYTES_PER_SECOND);
                } catch (InterruptedException e) {
                    return 0;
                }
                buffer.put(new byte[size]);
                return size;
            }
        });
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        return new MediaProjection(context, null);
    }
}
