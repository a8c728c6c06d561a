/*
 * Captures the screen from a MediaProjection into a hardware video encoder and passes each encoded
 * output buffer to a callback. startRecord starts an Encoder on a new thread. The Encoder builds a
 * MediaCodec from the shared VideoFormat, takes the codec's input surface and points a virtual
 * display at it, so screen frames flow into the codec. Encoded output arrives asynchronously
 * through the codec callback, which forwards the buffer and its size to IVideoEncoderData and then
 * hands the buffer back. A null encoder field means recording is stopped, and release tears down
 * the display and surface before stopping the codec.
 */
package com.synenia.castscreen.screenshare.encoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.synenia.castscreen.screenshare.utils.BufferRecycler;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ScreenEncoder {
    private static final int MIN_DATASIZE = 65536;

    private VideoFormat videoFormat = new VideoFormat();

    private final IVideoEncoderData dataCallback;

    private final BufferRecycler lessRecycler = new BufferRecycler(MIN_DATASIZE, 20);
    private final BufferRecycler largeRecycler = new BufferRecycler(MIN_DATASIZE, 10);

    private VirtualDisplay virtualDisplay;

    private MediaProjection mediaProjection;

    private Encoder encoder;

    public ScreenEncoder(MediaProjection mediaProjection, IVideoEncoderData dataCallback) {
        this.mediaProjection = mediaProjection;
        this.dataCallback = dataCallback;
    }

    public VideoFormat getVideoFormat(){
        return videoFormat;
    }

    /**
     * Only one Encoder exists at a time, so a second call while recording does nothing. prepare
     * runs on the new thread, so this returns before the codec exists, and setup failures are
     * reported later through dataCallback.onError.
     */
    public void startRecord(){
        if(encoder == null){
            encoder = new Encoder();
            new Thread(encoder).start();
        }
    }

    /**
     * Tears down the codec and display on the caller's thread, then clears encoder so a later
     * startRecord builds a fresh one.
     */
    public void stopRecord(){
        if(encoder != null){
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Keeps the same Encoder object but rebuilds its codec and display from the current
     * videoFormat, running prepare on the caller's thread. Does nothing when not recording.
     */
    public void onConfigurationChanged(){
        if(encoder != null){
            encoder.release();
            encoder.prepare();
        }
    }

    /**
     * The display is created at the encoder's width and height and renders into the codec's input
     * surface, which is what feeds frames to the encoder.
     */
    private void onSurfaceBind(Surface surface, int width, int height){
        virtualDisplay = mediaProjection.createVirtualDisplay("-display",
                width, height, 1 /*dpi*/,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                surface, null, null);
    }

    /**
     * The display is released before the surface it draws into.
     */
    private void onSurfaceDestroyed(Surface surface){
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if(surface != null){
            surface.release();
        }
    }

    /**
     * Only acts while recording. Any exception from the teardown or restart is logged and reported
     * through dataCallback.onError.
     */
    public void restartScreenRecord(){
        if(encoder != null) {
            try {
                encoder.release();
                stopRecord();
                startRecord();
            }catch (Exception e){
                e.printStackTrace();
                dataCallback.onError();
            }
        }
    }

    private class Encoder implements Runnable{
        private MediaCodec mCodec;

        private Surface mSurface;

        private Handler threadHandler;

        Encoder(){

        }

        @Override
        public void run() {
            prepare();
        }

        /**
         * Returns false without calling onError if no encoder exists for the type. Returns false
         * and calls onError if configure, start or display binding fails. MediaCodec requires
         * setCallback before configure for asynchronous mode.
         */
        private boolean prepare(){
            try {
                mCodec = MediaCodec.createEncoderByType(videoFormat.getEncoderType());
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            mCodec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {

                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    if(index > -1) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                        // The buffer is only valid until releaseOutputBuffer below, so the
                        // callback must consume or copy the data before returning. info.size is
                        // the count of valid bytes.
                        dataCallback.onEncoderData(outputBuffer, info.size);
                        codec.releaseOutputBuffer(index, false);
                    }
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    // reset returns the codec to its uninitialized state; nothing here configures
                    // it again.
                    codec.reset();
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {

                }
            });

            try {
                mCodec.configure(videoFormat.getVideoFormat(),
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                mSurface = mCodec.createInputSurface(); //必须在start()前调用
                mCodec.start();

                // Bound last, once the codec is running, so the display renders into a surface
                // that is already accepting frames.
                onSurfaceBind(mSurface, videoFormat.videoWidth, videoFormat.videoHeight);
            }catch (Exception e){
                e.printStackTrace();
                dataCallback.onError();
                return false;
            }

            return true;
        }

        /**
         * The mCodec null check turns a repeated call into a no-op. Exceptions from stop or
         * release are only logged.
         */
        public void release(){
            try {
                if (mCodec != null) {
                    onSurfaceDestroyed(mSurface);
                    mCodec.stop();
                    mCodec.release();
                    mCodec = null;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public interface IVideoEncoderData{
        void onEncoderData(ByteBuffer data, int dataSize);
        void onError();
    }
}
