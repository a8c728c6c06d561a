/*
 * Base for receivers that feed incoming media to an RtpDepacketizer, which is built with the frame
 * queue, the MediaCallback and the stream settings. The constructor builds the depacketizer, and
 * the methods here forward playback start, device type and clock offset to it. The connection
 * methods only return defaults here: setupInSink does nothing and returns false, and
 * getNetworkLevel returns 0. The TCP and VTP receivers override them and share the package-private
 * listener, running flag and depacketizer.
 */
package com.huawei.hisight.hisight.media.receiver;

import android.os.Handler;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.MediaCallback;
import com.huawei.hisight.hisight.media.queue.FrameQueue;
import com.huawei.hisight.hisight.media.queue.RtpDepacketizer;

import java.net.Socket;

/**
 * HisightReceiver base class.
 */
public class Receiver {
    private static final String TAG = "HiSight-M-Recv";

    MediaCallback listener = null;
    /**
     * Loop flag for the subclasses' receive threads; they set it after connecting and check it
     * before each frame.
     */
    boolean running = false;
    /**
     * Null when the constructor gets a null queue; most methods below check for that and only log.
     */
    RtpDepacketizer depacketizer;

    Receiver(FrameQueue recvQueue, MediaCallback listener, int devType, byte[] spsAndPpsData,
             Handler handler, boolean isV3) {
        Logger.debug(TAG, "HiSightReceiver Constructor in");
        if (listener != null) {
            this.listener = listener;
        } else {
            Logger.error(TAG, "ERROR : HiSightReceiver in, but listener is null");
        }
        if (recvQueue != null) {
            // The listener argument is passed on as given, even when it is null.
            depacketizer = new RtpDepacketizer(recvQueue, listener, devType, spsAndPpsData, handler, isV3);
        } else {
            Logger.error(TAG, "ERROR : HiSightReceiver in, but hiSightRecvQueue is null");
        }
    }

    /**
     * Default level; among the receivers here only VtpReceiver overrides it.
     */
    public int getNetworkLevel() {
        return 0;
    }

    public boolean setupInSink(String localIp, String remoteIp, int port) {
        return false;
    }

    // Uses an already created socket when one is given.
    public boolean setupInSink(String localIp, String remoteIp, int port, Socket socket) {
        return false;
    }

    // Selects one of the two VTP servers.
    public boolean setupInSink(String localIp, String remoteIp, int port, boolean isEighteenSixtyFour) {
        return false;
    }

    /**
     * set Device Type
     */
    public void setDeviceType(int devType) {
        if (depacketizer != null) {
            depacketizer.setDeviceType(devType);
        } else {
            Logger.error(TAG,"ERROR : setDeviceType in, but RtpDepacketizer is null");
        }
    }

    /**
     * Pass the RTCP clock offset to the depacketizer.
     *
     * @param offsetMs RTCP clock offset in milliseconds.
     */
    public void setRtcpOffset(long offsetMs) {
        depacketizer.updateRtcpOffset(offsetMs);
    }

    /**
     * Start play.
     */
    public void play() {
        Logger.debug(TAG, "play in");
        if (depacketizer != null) {
            depacketizer.onPlaying();
        } else {
            Logger.error(TAG, "ERROR : play, RtpDepacketizer is null");
        }
    }

    /**
     * Stop receiving frames.
     */
    public void stopReceiver() {
        Logger.debug(TAG, "stopReceiver");
        // Only clears the flag; a receive thread blocked in a read leaves its loop once that read
        // returns.
        running = false;
    }

    /**
     * release resource
     */
    public void releaseReceiver() {
        Logger.debug(TAG, "releaseReceiver");
        if(depacketizer != null) {
            // Stops the depacketizer and then clears running; it closes no connection, since
            // neither subclass overrides it.
            depacketizer.stop();
        } else {
            Logger.error(TAG, "ERROR : stopReceiver, RTPDepacketizer is null");
        }
        running = false;
    }

    public long getLastRecvPacketTime() {
        if(depacketizer != null) {
            return depacketizer.getLastRecvMillis();
        } else {
            Logger.error(TAG, "ERROR : getLastRecvPacketTime in, but RtpDepacketizer is null");
        }
        return 0L;
    }
}
