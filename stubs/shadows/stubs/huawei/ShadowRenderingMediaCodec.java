package stubs.huawei;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a device codec's render reports. Robolectric's codec copies input to output but,
 * unlike a device, never tells an OnFrameRenderedListener that a buffer released to the Surface
 * was shown (the native EVENT_FRAME_RENDERED, 3). This reports each release to the Surface as
 * rendered at its release time (or now), with the presentation time the buffer was dequeued with; an empty buffer shows nothing.
 */
@Implements(MediaCodec.class)
public class ShadowRenderingMediaCodec extends ShadowMediaCodec {
    private static final int EVENT_FRAME_RENDERED = 3;

    @RealObject
    private MediaCodec codec;
    private final Map<Integer, Long> presentationTimes = new ConcurrentHashMap<>();

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0 && info.size > 0) {
            presentationTimes.put(index, info.presentationTimeUs);
        }
        return index;
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        // Reports the frame as rendered at release; on a device the event carries the time the
        // frame actually reached the display.
        reportRendered(index, render ? System.nanoTime() : -1);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        super.releaseOutputBuffer(index, renderTimestampNs);
        reportRendered(index, renderTimestampNs);
    }

    private void reportRendered(int index, long renderTimestampNs) {
        Long presentationTimeUs = presentationTimes.remove(index);
        if (presentationTimeUs != null && renderTimestampNs >= 0) {
            ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
                    ClassParameter.from(int.class, EVENT_FRAME_RENDERED), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class,
                            Map.of("0-media-time-us", presentationTimeUs, "0-system-nano", renderTimestampNs)));
        }
    }
}
