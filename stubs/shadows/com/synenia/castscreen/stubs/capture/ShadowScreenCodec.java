/*
 * Stand-in for the hardware video encoder's input surface (MediaCodec.createInputSurface), which Robolectric's
 * ShadowMediaCodec lacks; everything else stays Robolectric's pass-through codec, with the render reports of
 * stubs.huawei.ShadowRenderingMediaCodec (a class has one shadow: this one extends it and is registered after it).
 * The input surface is a plain Surface; what a virtual display shows on it (ShadowMediaProjection) arrives here as one
 * encoded picture per frame (JPEG of the screen, not H.264), goes through the codec's input buffers and comes out to
 * the app's MediaCodec.Callback as an output buffer, as an encoder's output would. A video/avc encoder gets buffers
 * large enough for one picture.
 */
package com.synenia.castscreen.stubs.capture;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import stubs.huawei.ShadowRenderingMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowScreenCodec extends ShadowRenderingMediaCodec {
    private static final int PICTURE_BYTES = 512 * 1024;
    private static final Map<Surface, ShadowScreenCodec> INPUT_SURFACES = new WeakHashMap<>();

    @RealObject
    private MediaCodec codec;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && nameIsType && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name)) {
            addEncoder(name, new CodecConfig(PICTURE_BYTES, PICTURE_BYTES, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    /**
     * The platform throws IllegalStateException unless this is called after configure and before
     * start; this stub makes a surface at any time.
     */
    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        synchronized (INPUT_SURFACES) {
            INPUT_SURFACES.put(surface, this);
        }
        return surface;
    }

    static ShadowScreenCodec forSurface(Surface surface) {
        synchronized (INPUT_SURFACES) {
            return surface == null ? null : INPUT_SURFACES.get(surface);
        }
    }

    MediaFormat getConfiguredFormat() {
        return getInputFormat();
    }

    /** Queues one picture into a free input buffer (dropped while none is free); false once the codec is gone. */
    boolean queueFrame(byte[] picture) {
        List<Integer> free = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing");
        Integer index;
        synchronized (free) {
            if (free.isEmpty()) {
                return true;
            }
            index = free.get(0);
        }
        try {
            ByteBuffer input = codec.getInputBuffer(index);
            int size = Math.min(picture.length, input.remaining());
            input.put(picture, 0, size);
            codec.queueInputBuffer(index, 0, size, SystemClock.uptimeMillis() * 1000, 0);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }
}
