/*
 * Deprecated AirPlay server that wraps a native server handle and plays what it receives. Video
 * NAL units go to an RtspDecoder that exists only while the SurfaceView's surface is alive. PCM
 * audio is queued into an AudioPlayer that is started in the constructor. startServer and
 * stopServer manage the native handle, where 0 means no server.
 */
package com.synenia.castscreen.screenshare.airplay;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.synenia.castscreen.screenshare.airplay.model.NALPacket;
import com.synenia.castscreen.screenshare.airplay.model.PCMPacket;
import com.synenia.castscreen.screenshare.airplay.utils.AudioPlayer;
import com.synenia.castscreen.screenshare.airplay.utils.RtspDecoder;
import com.synenia.castscreen.screenshare.utils.LogUtils;

/**
 * airplay stack for java
 */
@Deprecated
public class RaopServer implements SurfaceHolder.Callback {
    private static final String TAG = "RaopServer";

    private SurfaceView mSurfaceView;
    /**
     * volatile so that a decoder set or cleared by the surface callbacks is seen by the data
     * thread; readers copy it once into a local.
     */
    volatile RtspDecoder mPlayer;
    private AudioPlayer mAudioPlayer;


    /**
     * 0 means no native server; startServer starts one only while this is 0, so repeated start
     * calls keep the first server.
     */
    private long mServerId = 0;

    public RaopServer(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mSurfaceView.getHolder().addCallback(this);
        mAudioPlayer = new AudioPlayer();
        mAudioPlayer.start();
    }

    public void onRecvVideoUrl(String url) {

    }

    public void onRecvVideoData(byte[] nal, int nalType, long timestamp, long pts, int width, int height) {
        LogUtils.d(TAG, "onRecvVideoData pts mm = " + pts + ", nalType = " + nalType + ", width = " + width + ", height = " + height + ", nal length = " + nal.length);
        // Taking a single local copy means the null check and the later calls use the same
        // decoder, even if surfaceDestroyed clears the field in between.
        RtspDecoder player = mPlayer;
        if (player == null) {
            return;
        }
        NALPacket nalPacket = new NALPacket();
        nalPacket.nalData = nal;
        nalPacket.nalType = nalType;
        nalPacket.pts = pts;
        nalPacket.width = width;
        nalPacket.height = height;

        // An SPS unit re-initializes the decoder from this packet before its data is fed in; if
        // initialization throws, this packet is dropped and not fed.
        if (isSpsPps(nalPacket)) {
            LogUtils.d("RtspDecoder", "onRecvVideoData: isSpsPps" + nal[4]);
            //提取sps,PPS
            byte[] sps = new byte[15];
            System.arraycopy(nal, 0, sps, 0, sps.length);
            try {
                player.initial(nalPacket);
            } catch (Exception exception) {
                LogUtils.d("RtspDecoder", "onRecvVideoData: Exception");
                return;
            }


        }

        // mPlayer is null until the surface is created and again after it is destroyed; data
        // arriving then is dropped.
        player.setVideoData(nal);

    }

    private boolean isSpsPps(NALPacket spsPPsPacket) {
        // Byte 4 is the H.264 NAL header after a four-byte prefix, and its low five bits are the
        // type; 7 is SPS. Example: 0x67 & 0x1F = 7. A NAL shorter than five bytes makes this index
        // throw.
        return (spsPPsPacket.nalData[4] & 0x1F) == 7;
    }


    public void onRecvAudioData(short[] audio, long pts) {
        LogUtils.d(TAG, "onRecvAudioData pcm length = " + audio.length + ", pts = " + pts);
        PCMPacket pcmPacket = new PCMPacket();
        pcmPacket.data = audio;
        pcmPacket.pts = pts;
        // Audio does not depend on the surface, so it is queued even when no video decoder exists.
        mAudioPlayer.addPacker(pcmPacket);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A fresh decoder is built for each new surface, bound to that surface.
        mPlayer = new RtspDecoder(surfaceHolder.getSurface(), 0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (mPlayer != null) {
            // The decoder is stopped before the field is cleared, so no running decoder is left
            // unreachable.
            mPlayer.stopRunning();
            mPlayer = null;
        }
    }

    public void startServer(String deviceName, byte[] hwAddr, int bitRate) {
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.VISIBLE);
        }

        // Showing the view happens on every call, but the native server starts only when none is
        // running.
        if (mServerId == 0) {
            mServerId = start(deviceName, hwAddr, bitRate);
            LogUtils.d(TAG, "startServer:  todo maogl serverId === " + mServerId + " ----- hdAddr " + hwAddr.toString());

        }
    }

    public void stopServer() {
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.GONE);
        }

        if (mServerId != 0) {
            // The native stop runs only for a live handle; the handle is reset to 0 either way.
            stop(mServerId);
        }

        mServerId = 0;
    }

    /**
     * Returns 0 when no native server is running, without calling into native code.
     */
    public int getPort() {
        if (mServerId != 0) {
            return getPort(mServerId);
        }

        return 0;
    }

    /**
     * Native entry points; start returns the server handle kept in mServerId.
     */
    private native long start(String deviceName, byte[] hwAddr, int bitRate);

    private native void stop(long serverId);

    private native int getPort(long serverId);
}
