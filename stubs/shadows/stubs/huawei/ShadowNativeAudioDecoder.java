package stubs.huawei;

import com.huawei.hisight.hisight.media.queue.MediaFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libnative_codec_jni (the streaming AAC player behind NativeAudioDecoder): plays
 * nothing; its position is the timestamp of the last frame it was given.
 */
@Implements(className = "com.huawei.hisight.hisight.media.decoder.audio.NativeAudioDecoder")
public class ShadowNativeAudioDecoder {
    private volatile long positionUs;

    @Implementation
    protected void setup(boolean isDebug) {
    }

    @Implementation
    protected boolean createStreamingMediaPlayer(int sampleRate, int channelCount, byte[] csdBuffer) {
        return true;
    }

    @Implementation
    protected void write(MediaFrame frame) {
        if (frame != null) {
            positionUs = frame.getTimestamp();
        }
    }

    @Implementation
    protected long getPositionUs() {
        return positionUs;
    }

    @Implementation
    protected void updateVideoLatency(long latency) {
    }

    @Implementation
    protected void seek() {
    }

    @Implementation
    protected void slow() {
    }

    @Implementation
    protected void shutdown() {
    }
}
