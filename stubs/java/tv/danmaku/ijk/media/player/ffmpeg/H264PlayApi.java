/*
 * Stand-in for tv.danmaku.ijk.media.player.ffmpeg.H264PlayApi, a native ffmpeg decoder of the ijkplayer
 * build this app was made with; no reachable registry serves it. It hands on to MediaCodec: each frame
 * (H.264 for video type 0, H.265 for 1, Annex-B with start codes, written into the bound direct buffer)
 * is decoded into the video surface. The decoder opens on the first frame once a valid surface is set,
 * and is reopened when the surface changes, fed again with the last frame that carried the parameter
 * sets (SPS/PPS, or VPS/SPS/PPS).
 */
package tv.danmaku.ijk.media.player.ffmpeg;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

public class H264PlayApi {
    public enum Hardware {
        Default
    }

    private static final int DEFAULT_WIDTH = 1920;
    private static final int DEFAULT_HEIGHT = 1080;

    private final boolean hevc;
    private Surface surface;
    private ByteBuffer frameBuffer;
    private MediaCodec codec;
    private byte[] parameterFrame;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private H264PlayApi(boolean hevc) {
        this.hevc = hevc;
    }

    public static H264PlayApi create(Hardware hardware, int videoType) {
        return new H264PlayApi(videoType == 1);
    }

    public synchronized void setVideoSurface(Surface surface) {
        closeCodec();
        this.surface = surface;
    }

    public synchronized void updateVideoSurface() {
        closeCodec();
    }

    public synchronized void destroy() {
        closeCodec();
        surface = null;
        parameterFrame = null;
    }

    public synchronized void bindByteBuffer(ByteBuffer buffer) {
        frameBuffer = buffer;
    }

    public synchronized void setVideoFrame(int length) {
        if (frameBuffer == null || length <= 0 || length > frameBuffer.capacity()) {
            return;
        }
        byte[] frame = new byte[length];
        ByteBuffer source = frameBuffer.duplicate();
        source.clear();
        source.get(frame, 0, length);
        boolean carriesParameters = startsWithParameterSet(frame);
        if (carriesParameters) {
            parameterFrame = frame;
        }
        if (codec == null) {
            if (!openCodec()) {
                return;
            }
            if (parameterFrame != null && !carriesParameters) {
                queue(parameterFrame);
            }
        }
        queue(frame);
        render();
    }

    private boolean startsWithParameterSet(byte[] frame) {
        int header = nalHeaderOffset(frame);
        if (header < 0) {
            return false;
        }
        if (hevc) {
            int type = (frame[header] >> 1) & 0x3F;
            return type >= 32 && type <= 34;
        }
        return (frame[header] & 0x1F) == 7;
    }

    private static int nalHeaderOffset(byte[] frame) {
        if (frame.length > 4 && frame[0] == 0 && frame[1] == 0 && frame[2] == 0 && frame[3] == 1) {
            return 4;
        }
        if (frame.length > 3 && frame[0] == 0 && frame[1] == 0 && frame[2] == 1) {
            return 3;
        }
        return -1;
    }

    private boolean openCodec() {
        if (surface == null || !surface.isValid()) {
            return false;
        }
        String mime = hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(MediaFormat.createVideoFormat(mime, DEFAULT_WIDTH, DEFAULT_HEIGHT), surface, null, 0);
            codec.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeCodec();
            return false;
        }
    }

    private void queue(byte[] frame) {
        try {
            int index = codec.dequeueInputBuffer(10_000);
            if (index < 0) {
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            if (input.remaining() < frame.length) {
                codec.queueInputBuffer(index, 0, 0, 0, 0);
                return;
            }
            input.put(frame);
            codec.queueInputBuffer(index, 0, frame.length, System.nanoTime() / 1000, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void render() {
        try {
            int index;
            while ((index = codec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index >= 0) {
                    codec.releaseOutputBuffer(index, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeCodec() {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        codec.release();
        codec = null;
    }
}
