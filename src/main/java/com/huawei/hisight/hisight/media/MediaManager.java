/*
 * Receives one projected media session over the network and drives its decoding and rendering.
 * Callers first reserve ports, either with allocateReceivePort for VTP servers or with bindSockets
 * for a TCP socket pair. They then call start, or startVtp, which builds receivers that fill a
 * video frame queue and, for device type 7, a linked audio queue. setSurface creates or restarts
 * the video decoder on a worker thread, and play adds the audio decoder for type 7; pause, stop
 * and release undo these steps. decodeLock is shared by caller threads and the worker threads
 * around the decoders and surface. A one-second Timer reports network quality, and ping results on
 * 2.4 GHz Wi-Fi can switch both queues to speed mode.
 */
package com.huawei.hisight.hisight.media;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.huawei.castpluskit.IAvSyncCallback;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.media.queue.FrameQueue;
import com.huawei.hisight.hisight.media.queue.RecvQueue;
import com.huawei.hisight.hisight.media.decoder.audio.AudioDecoder;
import com.huawei.hisight.hisight.media.decoder.timing.AvSyncCallbackManager;
import com.huawei.hisight.hisight.media.decoder.timing.AvSyncManager;
import com.huawei.hisight.hisight.media.decoder.timing.VideoDecoderBase;
import com.huawei.hisight.hisight.media.decoder.timing.VideoDecoderForLollipop;
import com.huawei.hisight.hisight.media.decoder.timing.VideoFastDecoder;
import com.huawei.hisight.hisight.media.decoder.timing.VideoFrameRenderer;
import com.huawei.hisight.hisight.media.decoder.timing.VideoNormalDecoder;
import com.huawei.hisight.hisight.media.ping.MediaListenerHolder;
import com.huawei.hisight.hisight.media.ping.NetworkStateListener;
import com.huawei.hisight.hisight.media.ping.PingTool;
import com.huawei.hisight.hisight.media.receiver.FtSocket;
import com.huawei.hisight.hisight.media.receiver.Receiver;
import com.huawei.hisight.hisight.media.receiver.TcpReceiver;
import com.huawei.hisight.hisight.media.receiver.VtpReceiver;
import com.huawei.hisight.hisight.rtsp.RtspCapability;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaManager {
    /**
     * Computed once when the class loads, from the Build brand and manufacturer strings compared
     * in lower case. It is true only when the brand contains either of the two tested words and
     * the manufacturer contains the first one.
     */
    public static final boolean isVendorPlatform = (Build.BRAND.toLowerCase(Locale.ENGLISH).contains("huawei")
            || Build.BRAND.toLowerCase(Locale.ENGLISH).contains("honor"))
            && Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("huawei");

    private static final String TAG = "HiSight-M-MediaManager";
    /**
     * Number of random ports bindSockets tries before giving up with -1.
     */
    private static final int BIND_ATTEMPTS = 10;
    /**
     * Guards the decoders, the surface fields and socket closing. Caller threads and the
     * background threads started by startVideoMediaCodec and setSurface both take it, so a decoder
     * is never created, prepared and stopped at the same time.
     */
    private final Object decodeLock = new Object();
    private final MediaCallback mediaListener;
    private final int sessionId;
    private final AvSyncManager timestampStore;
    private final MediaListenerHolder networkMonitor;
    private Receiver hiSightReceiver = null;
    private Receiver audioHiSightReceiver = null;
    /**
     * Not final, because release destroys it and sets it to null; after that, addAvSyncCallback
     * and removeAvSyncCallback return false.
     */
    private AvSyncCallbackManager avSyncCallbackManager;
    private final CallbackManager callbackManager;
    private final Context context;
    private MediaFormats mediaFormats = null;
    private VideoDecoderBase videoDecoder = null;
    private AudioDecoder audioDecoder = null;
    private FrameQueue hiSightRecvQueue = null;
    private FrameQueue audioRecvQueue = null;

    /**
     * Starts at 4 and is overwritten by allocateReceivePort and start. It selects the VTP-only
     * branches through isVtpDevice.
     */
    private int deviceType = 4;
    /**
     * Created in the constructor. For VTP devices it is handed to the video decoder, and play
     * links the audio decoder to it.
     */
    private VideoFrameRenderer audioRenderer = null;

    private Socket videoSocket = null;
    private Socket audioSocket = null;
    private Surface surface = null;
    /**
     * Holds the surface that pause took away, so that play can give it back to setSurface.
     */
    private Surface pausedSurface = null;
    private PingTool pingTool = null;
    private final NetworkListener networkQualityDetector = new NetworkListener();
    /**
     * Set only by NetworkListener.onNetworkBad, and nothing here clears it. Once it is true,
     * onRtspAction stops changing speed mode, and setSurface turns speed mode back on for VTP
     * devices.
     */
    private boolean isNetworkBad = false;
    private Timer timer = null;

    /**
     * A null listener or callback manager is only logged, not rejected; start later refuses to run
     * while the listener is null.
     */
    public MediaManager(Context context, int sessionId, MediaCallback listener, CallbackManager callbackManager) {
        this.sessionId = sessionId;

        if (listener == null) {
            Logger.error(TAG, "ERROR : MediaListener is null");
        }

        if (callbackManager == null) {
            Logger.error(TAG, "ERROR : CallbackManager is null");
        }

        this.mediaListener = listener;
        this.callbackManager = callbackManager;
        this.timestampStore = new AvSyncManager();
        this.avSyncCallbackManager = new AvSyncCallbackManager();
        this.networkMonitor = new MediaListenerHolder(listener);
        this.context = context;

        this.audioRenderer = new VideoFrameRenderer(context);
    }

    /**
     * Despite its name, this sets up only the audio receiver, and only for VTP devices. For every
     * other device type, or when an audio receiver already exists, it returns true and does
     * nothing, so the video result alone decides the outcome.
     */
    private boolean startHiSightReceiver(ProjectionDevice device, int port, RtspCapability capability, Handler handler, boolean alsoStartVtp) {
        int type = device.getDeviceType();
        if (!isVtpDevice(type) || audioHiSightReceiver != null) {
            return true;
        }
        boolean useVtp = (capability.getVtpMode() == 2);
        // Uses TCP over the pre-bound audioSocket unless the caller asks for VTP and the
        // capability reports VTP mode 2. startTcpReceiver always passes false, so the TCP path
        // never creates a VTP audio receiver.
        if (!alsoStartVtp || !useVtp) {
            audioHiSightReceiver = new TcpReceiver(this.audioRecvQueue, this.mediaListener, capability.getSinkType(),
                    device.getSessionKey(), handler, false);
            audioHiSightReceiver.setDeviceType(type);
            // The audio receiver receives the same port number as the video receiver; the socket
            // from bindSockets carries the port that was actually bound.
            return audioHiSightReceiver.setupInSink(device.getLocalIpAddress(), device.getRemoteIpAddress(), port, audioSocket);
        }
        audioHiSightReceiver = new VtpReceiver(this.audioRecvQueue, this.mediaListener, capability.getSinkType(),
                device.getSessionKey(), handler, false);
        audioHiSightReceiver.setDeviceType(type);
        return audioHiSightReceiver.setupInSink(device.getLocalIpAddress(), device.getRemoteIpAddress(), port, true);
    }

    private void startNetworkQualityCheck(String deviceAddress) {
        if (this.context == null) {
            return;
        }

        int curFreq = getWifiFrequency(this.context);
        Logger.debug(TAG, "getCurrentWiFiFrequency, wifiFrequency is" + curFreq);

        // Pinging runs only on 2.4 GHz links. A failed frequency lookup returns 0, which fails
        // this test, so no ping starts.
        boolean is24GHz = isWifi24GHz(curFreq);
        if (is24GHz) {
            if (this.pingTool == null) {
                this.pingTool = new PingTool(deviceAddress);
                this.pingTool.setPingCallback(this.networkQualityDetector);
            }
            // The PingTool is created once per manager and reused, so a later start only restarts
            // pinging. Its callbacks reach networkQualityDetector.
            this.pingTool.startPing(1, 1000);
        }
    }

    /**
     * Type 7 is the only device type that gets the separate audio path, the linked queues and the
     * shared renderer.
     */
    private boolean isVtpDevice(int deviceType) {
        return deviceType == 7;
    }

    /**
     * Uses the videoSocket bound by bindSockets, so bindSockets must run before start for this
     * path to get a bound socket.
     */
    private boolean startTcpReceiver(ProjectionDevice device, int port, RtspCapability capability, Handler handler) {
        this.hiSightReceiver = new TcpReceiver(hiSightRecvQueue, mediaListener, capability.getSinkType(),
                device.getSessionKey(), handler, mediaFormats.isSliceNumSplice());
        this.hiSightReceiver.setDeviceType(this.deviceType);
        boolean ret = this.hiSightReceiver.setupInSink(device.getLocalIpAddress(), device.getRemoteIpAddress(), port, videoSocket);
        // The audio setup result is ANDed in, so a failure in either receiver makes start fail. No
        // cleanup of the receiver that succeeded happens here.
        ret &= startHiSightReceiver(device, port, capability, handler, false);
        Logger.debug(TAG, "start out, tcp return " + ret);
        return ret;
    }

    private static boolean isWifi24GHz(int curFreq) {
        // The test is exclusive at both ends. For example, 2412 MHz passes, while 5180 MHz and the
        // failure value 0 do not.
        return (curFreq > 2400) && (curFreq < 2500);
    }

    /**
     * Also logs at error level, so that the VTP choice shows in error-only logs.
     */
    private boolean startVtpReceiver(ProjectionDevice device, int port, RtspCapability capability, Handler handler) {
        Logger.error(TAG, "remote Device support vtp, so we use vtp");
        this.hiSightReceiver = new VtpReceiver(hiSightRecvQueue, mediaListener, capability.getSinkType(),
                device.getSessionKey(), handler, mediaFormats.isSliceNumSplice());
        this.hiSightReceiver.setDeviceType(this.deviceType);
        boolean ret = this.hiSightReceiver.setupInSink(device.getLocalIpAddress(), device.getRemoteIpAddress(), port);
        // Passing true lets the audio receiver use VTP as well when the capability's VTP mode is
        // 2.
        boolean dualRet = startHiSightReceiver(device, port, capability, handler, true);
        ret &= dualRet;
        Logger.debug(TAG, "start out, return " + ret);
        return ret;
    }

    /**
     * Stops both server variants that allocateReceivePort may have started, then VTP itself. It is
     * called on partial allocation failures and at the end of stopVtp.
     */
    private static void stopAllVtp() {
        Logger.debug(TAG, "stopAllVtp");
        VtpReceiver.stopVtpServer(true);
        VtpReceiver.stopVtpServer(false);
        VtpReceiver.stopVtp();
    }

    private void closeSockets() {
        if (videoSocket != null) {
            try {
                videoSocket.close();
                // The field is cleared only after a successful close; if close throws, the
                // reference stays set.
                videoSocket = null;
            } catch (IOException exception) {
                Logger.error(TAG, "ERROR : Video socket close fail : " + exception.toString());
            }
        }

        if (audioSocket != null) {
            try {
                audioSocket.close();
                audioSocket = null;
            } catch (IOException exception) {
                Logger.error(TAG, "ERROR : Audio socket close fail : " + exception.toString());
            }
        }
    }

    /**
     * Runs on the Timer thread once a second. When no video receiver exists it reports level 4,
     * and it calls the listener only when the level differs from the last one sent.
     */
    private void reportNetworkQuality() {
        int curQuality = 4;
        if (hiSightReceiver != null) {
            curQuality = hiSightReceiver.getNetworkLevel();
        }
        // lastNetworkQuality starts at -1, so the first tick always reports. For example, a
        // sequence of levels 3, 3, 2 produces two callbacks, for 3 and then 2.
        if (curQuality != lastNetworkQuality) {
            mediaListener.onNetworkQualityChanged(curQuality);
            lastNetworkQuality = curQuality;
        }
    }

    /**
     * The first run is immediate, with a 1000 ms period after that. stop cancels the timer; start
     * creates a new one each time it succeeds.
     */
    private void startQualityTimer() {
        timer = new Timer("NetworkQualityDetect");
        final Timer finalTimer = timer;
        finalTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                reportNetworkQuality();
            }
        }, 0L, 1000L);
    }

    /**
     * Level last sent to the listener; -1 forces the first report.
     */
    private int lastNetworkQuality = -1;

    /**
     * 获取当前WiFi频率
     *
     * @param context 上下文
     * @return 当前WiFi频率
     */
    public int getWifiFrequency(Context context) {
        // API 19及以下版本默认返回2.4G的频率
        int wifiFrequency = 2412;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return wifiFrequency;
        }
        // A null context, missing WifiManager, missing connection info or any exception all give
        // 0, which callers treat as not 2.4 GHz.
        if (context == null) {
            return 0;
        }
        Logger.debug(TAG, "getCurrentWiFiFrequency in");

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Logger.error(TAG, "ERROR : getCurrentWiFiFrequency in, but WifiManager is null");
            return 0;
        }
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return 0;
            }
            wifiFrequency = wifiInfo.getFrequency();
        } catch (Exception e) {
            Logger.debug(TAG, "ERROR : getCurrentWiFiFrequency failed");
            wifiFrequency = 0;
        }
        return wifiFrequency;
    }

    /**
     * Receives ping results. Only onNetworkBad changes state; the other events are only logged.
     */
    private class NetworkListener implements NetworkStateListener {

        @Override
        public void onHostNetworkUnreachable() {
            Logger.debug(TAG, "onHostNetworkUnreachable");

        }

        @Override
        public void onLocalNetworkUnreachable() {
            Logger.debug(TAG, "onLocalNetworkUnreachable");

        }

        @Override
        public void onNetworkUnreachable() {
            Logger.debug(TAG, "onNetworkUnreachable");

        }

        @Override
        public void onNetworkGood() {
            Logger.debug(TAG, "onNetworkGood");
        }

        @Override
        public void onNetworkBad() {
            Logger.debug(TAG, "onNetworkBad");
            // The flag is sticky, and both queues switch to speed mode immediately. The 150000L
            // argument matches the one used in onRtspAction and setSurface.
            isNetworkBad = true;
            if (hiSightRecvQueue != null) {
                hiSightRecvQueue.setSpeedMode(true, 150000L);
            }
            if (audioRecvQueue != null) {
                audioRecvQueue.setSpeedMode(true, 150000L);
            }
        }
    }

    /**
     * Returns -1 on a null device or on any VTP start failure, and unwinds the servers on the
     * later failures. Otherwise it returns the video port, or a packed port pair when port is 2
     * and the device type is 7.
     */
    public int allocateReceivePort(ProjectionDevice device, int port) {
        if (device == null) {
            return -1;
        }

        if (!VtpReceiver.startVtp()) {
            return -1;
        }

        // Recording the type here lets later receivers use it even before start overwrites it.
        this.deviceType = device.getDeviceType();

        int videoPort = VtpReceiver.startVtpServer(device.getLocalIpAddress(), false);
        if (videoPort < 0) {
            stopAllVtp();
            return -1;
        }

        if ((port == 2) && isVtpDevice(deviceType)) {
            int audioPort = VtpReceiver.startVtpServer(device.getLocalIpAddress(), true);
            if (audioPort < 0) {
                stopAllVtp();
                return -1;
            }
            // 高16位为视频端口，低16位为音频端口
            videoPort = ((videoPort & 0xffff) << 16) | (audioPort & 0xffff);
        }
        return videoPort;
    }

    public int bindSockets(String localIpAddress) {
        // Retries with a new random port until both binds succeed, and returns -1 when every
        // attempt fails; video takes the port and audio takes port + 1, so both must be free.
        for (int attempt = 0; attempt < BIND_ATTEMPTS; attempt++) {
            // Each attempt uses a fresh random port and fresh sockets. For example, port 40000
            // binds video to 40000 and audio to 40001, and the method returns 40000.
            int port = TcpReceiver.randomPort();
            videoSocket = new Socket();
            audioSocket = new Socket();
            InetSocketAddress videoAddr = new InetSocketAddress(localIpAddress, port);
            InetSocketAddress audioAddr = new InetSocketAddress(localIpAddress, port + 1);
            try {
                videoSocket.bind(videoAddr);
                audioSocket.bind(audioAddr);
                return port;
            } catch (IOException e) {
                Logger.error(TAG, "ERROR : bind fail : " + e.toString());

                // Both sockets are closed before the next attempt, including the one that never
                // got bound. The fields keep these closed sockets when all attempts fail.
                try {
                    if (videoSocket != null) {
                        videoSocket.close();
                    }
                    if (audioSocket != null) {
                        audioSocket.close();
                    }
                } catch (IOException closeException) {
                    Logger.error(TAG, "ERROR : close fail : " + e.toString());
                }
            }
        }
        return -1;
    }

    /**
     * Once the network has been marked bad, every action is ignored, so speed mode stays on.
     * Otherwise action 10001 turns speed mode on for both queues, and any other action turns it
     * off.
     */
    public void onRtspAction(int action, String param) {
        Logger.debug(TAG, "recvActionByRtsp " + action + " param " + param);
        if (isNetworkBad) {
            return;
        }
        boolean speedMode = (action == 10001);
        if (hiSightRecvQueue != null) {
            hiSightRecvQueue.setSpeedMode(speedMode, 150000L);
        }
        if (audioRecvQueue != null) {
            audioRecvQueue.setSpeedMode(speedMode, 150000L);
        }
    }

    /**
     * Forwards only to the video receiver; without one, the call does nothing.
     */
    public void setRtcpOffset(long offsetMs) {
        if (this.hiSightReceiver != null) {
            this.hiSightReceiver.setRtcpOffset(offsetMs);
        }
    }

    /**
     * Creates the video queue if it is missing, which reads mediaFormats, so start or startVtp
     * must have set that first. The decoder class depends on the API level: Fast on 23 and up, the
     * Lollipop variant on 21 and 22, and Normal below 21.
     */
    public void startVideoMediaCodec(boolean multiThreadDecode) {
        Logger.debug(TAG, "startVideoMediaCodec in");

        if (hiSightRecvQueue == null) {
            // The multi-thread path fixes the queue's speed limit at 30, while the single-thread
            // path uses the stream's frame rate.
            int speedLimit = multiThreadDecode ? 30 : mediaFormats.getVideoFps();
            hiSightRecvQueue = new RecvQueue(false, speedLimit, 0);
        }

        synchronized (decodeLock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                videoDecoder = new VideoFastDecoder(hiSightRecvQueue, timestampStore, avSyncCallbackManager, sessionId, callbackManager);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoDecoder = new VideoDecoderForLollipop(hiSightRecvQueue, timestampStore, avSyncCallbackManager, sessionId, callbackManager);
            } else {
                videoDecoder = new VideoNormalDecoder(hiSightRecvQueue, timestampStore, avSyncCallbackManager, sessionId, callbackManager);
            }

            // The worker needs decodeLock, which this thread still holds. Its createDecoder
            // therefore runs only after setMediaListener below has been called, and on whatever
            // decoder is current by then.
            if (multiThreadDecode) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A negative value means a higher scheduling priority on Android. A
                            // failure is logged and the decoder is still created.
                            android.os.Process.setThreadPriority(-16);
                        } catch (IllegalArgumentException | SecurityException e) {
                            Logger.error(TAG, "ERROR : startVideoMediaCodec setThreadPriority Exception : " + e.toString());
                        }

                        synchronized (decodeLock) {
                            if (videoDecoder != null) {
                                videoDecoder.createDecoder();
                            } else {
                                Logger.error(TAG, "ERROR : startVideoMediaCodec, but VideoDecoder is null！");
                            }
                        }
                    }
                }, "StartVideoMediaCodec").start();
            } else {
                videoDecoder.createDecoder();
            }

            videoDecoder.setMediaListener(this.mediaListener);
        }
    }

    /**
     * Stops both decoders but keeps the receivers and queues, then pauses pinging. It always
     * returns true.
     */
    public boolean pause() {
        Logger.debug(TAG, "pause in");

        synchronized (decodeLock) {
            // Saves the current surface for play. A second pause before play replaces the saved
            // surface with null, so play then does not restart video.
            pausedSurface = surface;
            surface = null;
            if (videoDecoder != null) {
                videoDecoder.stopDecode();
            }

            if (audioDecoder != null) {
                audioDecoder.stop();
            }
        }

        if (pingTool != null) {
            pingTool.pausePing();
        }

        Logger.debug(TAG, "pause out, return " + true);
        return true;
    }

    /**
     * Passes the caller's data to the AvSyncManager that the video decoders share. It always
     * returns true.
     */
    public boolean storeTimestamps(int type, long[] timeStamps) {
        timestampStore.writeAudioData(type, timeStamps);
        return true;
    }

    /**
     * Requires mediaFormats from start or startVtp. The queue is cleared and the receiver resumed
     * before the surface is validated, so even a rejected surface drops the queued frames.
     */
    public boolean setSurface(final Surface surface) {
        Logger.debug(TAG, "setSurface in " + surface);

        if (mediaFormats == null) {
            Logger.error(TAG, "ERROR : setSurface fail, because of MediaFormats is null");
            return false;
        }

        if (hiSightRecvQueue != null) {
            hiSightRecvQueue.clear();
        }

        if (hiSightReceiver != null) {
            hiSightReceiver.play();
        } else {
            Logger.error(TAG, "ERROR : play in, mHiSightReceiver is null");
        }

        // Keeps speed mode on after a bad network for VTP devices, because the earlier
        // onNetworkBad setting may no longer apply to the queues after a restart.
        if (isNetworkBad && isVtpDevice(deviceType)) {
            if (hiSightRecvQueue != null) {
                hiSightRecvQueue.setSpeedMode(true, 150000L);
            }
            if (audioRecvQueue != null) {
                audioRecvQueue.setSpeedMode(true, 150000L);
            }
        }

        synchronized (decodeLock) {
            // The parameter shadows the field here. this.surface is the last surface accepted, or
            // the one cleared by pause and stop.
            if (surface == null || !surface.isValid()) {
                Logger.error(TAG, "ERROR : setSurface fail, because of invalid surface");
                return false;
            }

            // Passing the current surface again returns true without restarting decoding.
            if (surface == this.surface) {
                Logger.error(TAG, "WARNING : setSurface duplicate");
                return true;
            }

            this.surface = surface;

            // Java monitors are reentrant, so the call below can take decodeLock again while this
            // thread holds it. It builds the decoder synchronously, and for VTP devices attaches
            // the shared renderer as start would.
            if (videoDecoder == null) {
                Logger.error(TAG, "ERROR : setSurface in, but VideoDecoder is null!");
                startVideoMediaCodec(false);
                if (isVtpDevice(deviceType)) {
                    videoDecoder.setMediaCodecRender(audioRenderer);
                }
            } else {
                // An existing decoder is stopped here and restarted on the new surface by the
                // worker thread.
                videoDecoder.stopDecode();
            }
        }

        // Prepare and start run on a separate thread under decodeLock, and their result is only
        // logged. The method returns true before decoding has started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(-16);
                } catch (IllegalArgumentException | SecurityException e) {
                    Logger.error(TAG, "ERROR : setThreadPriority Exception : " + e.toString());
                }

                synchronized (decodeLock) {
                    if (videoDecoder == null) {
                        Logger.error(TAG, "ERROR : setSurface thread, VideoDecoder is null");
                        return;
                    }
                    // Uses the surface passed into this call, not the field, with the current
                    // media formats and device type.
                    boolean result = videoDecoder.prepareDecoder(surface, mediaFormats, deviceType);
                    if (result) {
                        result = videoDecoder.startDecode();
                    } else {
                        Logger.debug(TAG, "setSurface thread, prepareVideoDecoder failed");
                    }
                    Logger.debug(TAG, "setSurface thread end, result is " + result);
                }
            }
        }, "SetSurfaceThread").start();

        return true;
    }
    
    
    /**
     * Returns false for a null callback, or after release has cleared the callback manager.
     */
    public boolean addAvSyncCallback(IAvSyncCallback callback) {
        Logger.debug(TAG, "ITaskBinder addAvSyncCallback : " + (callback != null));
        if ((callback == null) || (this.avSyncCallbackManager == null)) {
            return false;
        }
        this.avSyncCallbackManager.registerCallback(callback);
        return true;
    }
  
    /**
     * Checks its inputs in order: capability, media formats, device validity and listener; it logs
     * the first failure and returns false. A null handler is only logged.
     */
    public boolean start(ProjectionDevice device, int port, RtspCapability capability, Handler handler) {
        Logger.debug(TAG, "start in");

        String errInfo = null;

        if (capability == null) {
            errInfo = "ERROR : ParamInfo is null";
        } else {
            mediaFormats = capability.getMediaSession();
            if (mediaFormats == null) {
                errInfo = "ERROR : MediaFormats is null";
            } else if ((device == null) || (!device.isValidDevice())) {
                errInfo = "ERROR : device is illegal";
            } else if (mediaListener == null) {
                errInfo = "ERROR : MediaListener is null";
            } else {
                if (handler == null) {
                    Logger.error(TAG, "ERROR : RtcpHandler is null");
                }
                // A queue left over from startVideoMediaCodec is reused with its frame rate
                // updated, and start creates one otherwise.
                if (hiSightRecvQueue == null) {
                    hiSightRecvQueue = new RecvQueue(false, mediaFormats.getVideoFps(), 0);
                } else {
                    hiSightRecvQueue.setFrameRate(mediaFormats.getVideoFps());
                }

                deviceType = device.getDeviceType();
                // For device type 7, this attaches the renderer to any existing decoder, creates
                // the audio queue once, and registers each queue as the other's listener.
                if (isVtpDevice(deviceType)) {
                    synchronized (decodeLock) {
                        if (videoDecoder != null) {
                            videoDecoder.setMediaCodecRender(audioRenderer);
                        }
                    }

                    if (audioRecvQueue == null) {
                        audioRecvQueue = new RecvQueue(true, 0, 48000);
                    }
                    hiSightRecvQueue.setListener(audioRecvQueue);
                    audioRecvQueue.setListener(hiSightRecvQueue);
                }
                boolean ret;
                // VTP receivers are used only when the capability enables VTP and FtSocket support
                // is present; otherwise the TCP receivers are used.
                if (capability.isVtpEnabled()) {
                    if (FtSocket.isSupported()) {
                        ret = startVtpReceiver(device, port, capability, handler);
                    } else {
                        ret = startTcpReceiver(device, port, capability, handler);
                    }
                } else {
                    ret = startTcpReceiver(device, port, capability, handler);
                }
                // Pinging and the quality timer start only after receivers were set up
                // successfully.
                if (ret) {
                    startNetworkQualityCheck(device.getRemoteIpAddress());
                    startQualityTimer();
                }
                return ret;
            }
        }
        Logger.error(TAG, errInfo);
        return false;
    }

    /**
     * Reads from the same AvSyncManager that storeTimestamps writes to.
     */
    public long[] getTimestamps(int type) {
        return timestampStore.getVideoData(type);
    }

    /**
     * Builds the capability JSON, with fixed values except for three fields. For device type 7,
     * h265_supported comes from decoder support, slice_num_splice is true and none_slice is false.
     * For any other type, those two booleans are false and none_slice is true.
     */
    public String getMediaCapability(int deviceType) {
        JSONObject jsonObject = new JSONObject();

        boolean h265Supported = false;

        boolean isSliceNumSplice = false;
        boolean isSliceSizeSplice = false;
        boolean isNoneSlice = true;

        if (deviceType == 7) {
            h265Supported = VideoDecoderBase.isH265DecoderSupport();
            isSliceNumSplice = true;
            isNoneSlice = false;
        }

        try {
            jsonObject.put("h265_supported", h265Supported);
            jsonObject.put("slice_num_splice", isSliceNumSplice);
            jsonObject.put("slice_num_advance", false);
            jsonObject.put("max_inputbuffer_size_slice_num", 1);

            jsonObject.put("slice_size_splice", isSliceSizeSplice);
            jsonObject.put("slice_size_advance", false);
            jsonObject.put("max_inputbuffer_size_slice_size", 1);
            jsonObject.put("none_slice", isNoneSlice);
        } catch (JSONException exception) {
            // A JSONException is only logged, and the JSON built up to that point is still
            // returned.
            Logger.error(TAG, "ERROR : getMediaCapability, JSONException is : " + exception.toString());
        }

        String mediaInfo = jsonObject.toString();
        Logger.debug(TAG, "getMediaCapability out, return " + mediaInfo);
        return mediaInfo;
    }

    /**
     * With no paused surface, video counts as success without a restart. For VTP devices the audio
     * queue is cleared, the audio receiver resumed, and the audio decoder created once, linked to
     * the renderer, then prepared and started.
     */
    public boolean play() {
        Logger.debug(TAG, "play in");

        // pause() stopped the video decoder; it starts again on the Surface it was showing.
        boolean ret = pausedSurface == null || setSurface(pausedSurface);
        pausedSurface = null;
        if (isVtpDevice(deviceType)) {
            if (audioRecvQueue != null) {
                audioRecvQueue.clear();
            }

            if (audioHiSightReceiver != null) {
                audioHiSightReceiver.play();
            } else {
                Logger.error(TAG, "ERROR : play in, mAudioHiSightReceiver is null");
            }

            if (audioDecoder == null) {
                audioDecoder = new AudioDecoder(context, audioRecvQueue);
                audioRenderer.setAudioDecoder(audioDecoder);
            }

            // Both steps run even when earlier steps failed, and any single failure makes the
            // method return false.
            ret &= audioDecoder.prepare();
            ret &= audioDecoder.start();
        }

        Logger.debug(TAG, "play out, return " + ret);
        return ret;
    }

    /**
     * Takes the later of the two receivers' last-packet times, counting a missing receiver as 0.
     * It returns true only when the gap to SystemClock.uptimeMillis() is greater than validTime.
     */
    public boolean isRecvPacketRecent(long validTime) {
        long videoRecentRecvTime = 0;
        if (hiSightReceiver != null) {
            videoRecentRecvTime = hiSightReceiver.getLastRecvPacketTime();
        }

        long audioRecentRecvTime = 0;
        if (audioHiSightReceiver != null) {
            audioRecentRecvTime = audioHiSightReceiver.getLastRecvPacketTime();
        }
        long lastRecvPacketTime = Math.max(videoRecentRecvTime, audioRecentRecvTime);
        long time = SystemClock.uptimeMillis();

        Logger.debug(TAG, "IsRecvPacketRecentTime, time is " + time + ", res " + lastRecvPacketTime
                + ", videoLastRecvPacketTime " + videoRecentRecvTime
                + ", audioLastRecvPacketTime " + audioRecentRecvTime
                + ", timeThreshold is " + validTime);

        // For example, now = 10000, video = 9500 and audio = 9800 give a gap of 200; with
        // validTime 500 the method returns false.
        return (time - lastRecvPacketTime > validTime);
    }
    
    /**
     * Returns false for a null callback, or after release has cleared the callback manager.
     */
    public boolean removeAvSyncCallback(IAvSyncCallback callback) {
        Logger.debug(TAG, "ITaskBinder removeAcSyncCallback : " + (callback != null));
        if ((callback == null) || (this.avSyncCallbackManager == null)) {
            return false;
        }
        this.avSyncCallbackManager.unregisterCallback(callback);
        
        return true;
    }
    
    /**
     * Sets up only VTP receivers, and needs an existing video queue plus VTP support. Unlike
     * start, it does not update deviceType, create the audio queue, ping or start the quality
     * timer.
     */
    public boolean startVtp(ProjectionDevice device, int port, RtspCapability capability, Handler handler) {
        Logger.debug(TAG, "startVtp in");

        String errInfo = null;
        boolean res = false;

        if (capability == null) {
            errInfo = "ERROR : ParamInfo is null";
        } else {
            mediaFormats = capability.getMediaSession();
            if (mediaFormats == null) {
                errInfo = "ERROR : MediaFormats is null";
            } else {
                if ((device == null) || (!device.isValidDevice())) {
                    errInfo = "ERROR : device is illegal";
                } else {
                    if (handler == null) {
                        Logger.error(TAG, "ERROR : RtcpHandler is null");
                    }
                    if ((hiSightRecvQueue == null) || (mediaListener == null)) {
                        errInfo = "ERROR : HiSightRecvQueue is null";
                    } else if ((capability.isVtpEnabled()) && (FtSocket.isSupported())) {
                        res = startVtpReceiver(device, port, capability, handler);
                    } else {
                        errInfo = "ERROR : startVtp with unsupported Vtp, return false";
                    }
                }
            }
        }
        if (errInfo != null) {
            Logger.error(TAG, errInfo);
            return false;
        }
        Logger.debug(TAG, "startVtp out, return " + res);
        return res;
    }

    /**
     * Releases only receivers that are VtpReceiver instances, leaving TCP receivers to stop. It
     * returns true only when both the video and the audio receiver were VTP receivers, and it
     * stops all VTP servers in every case.
     */
    public boolean stopVtp() {
        Logger.debug(TAG, "stopVtp in");
        boolean ret = false;

        if ((hiSightReceiver != null) && (hiSightReceiver instanceof VtpReceiver)) {
            hiSightReceiver.stopReceiver();
            hiSightReceiver.releaseReceiver();
            hiSightReceiver = null;
            ret = true;
        } else {
            Logger.error(TAG, "ERROR : stopVtp in, mHiSightReceiver is null");
        }

        if ((audioHiSightReceiver != null) && (audioHiSightReceiver instanceof VtpReceiver)) {
            audioHiSightReceiver.stopReceiver();
            audioHiSightReceiver.releaseReceiver();
            audioHiSightReceiver = null;
        } else {
            ret = false;
            Logger.error(TAG, "ERROR : stopVtp in, mAudioHiSightReceiver is null");
        }

        stopAllVtp();

        return ret;
    }

    /**
     * Tears down in this order: quality timer, receivers, then the decoders and sockets under
     * decodeLock, then the queues. It returns true only when both the video decoder and the video
     * queue existed.
     */
    public boolean stop() {
        Logger.debug(TAG, "stop in");

        boolean ret;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Receivers are shut down before decoders stop, so no new frames feed them while they wind down.
        stopVtp();

        // These blocks catch TCP receivers, which stopVtp leaves in place.
        if (hiSightReceiver != null) {
            hiSightReceiver.stopReceiver();
            hiSightReceiver.releaseReceiver();
            hiSightReceiver = null;
        }

        if (audioHiSightReceiver != null) {
            audioHiSightReceiver.stopReceiver();
            audioHiSightReceiver.releaseReceiver();
            audioHiSightReceiver = null;
        }

        synchronized (decodeLock) {
            surface = null;
            if (videoDecoder != null) {
                videoDecoder.stopDecode();
                videoDecoder.releaseCodec();
                videoDecoder = null;
                ret = true;
            } else {
                ret = false;
                Logger.error(TAG, "ERROR : stop in, VideoDecoder is null");
            }

            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder = null;
            } else {
                Logger.error(TAG, "ERROR : stop in, AudioDecoder is null");
            }

            // Closing sockets under the lock keeps this in the same critical section as the
            // decoder teardown.
            closeSockets();
        }

        // A missing audio queue is normal for devices other than type 7 and does not affect the
        // result.
        if (hiSightRecvQueue != null) {
            hiSightRecvQueue.stop();
            hiSightRecvQueue = null;
        } else {
            ret = false;
            Logger.error(TAG, "ERROR : stop in, HiSightRecvQueue is null");
        }

        if (audioRecvQueue != null) {
            audioRecvQueue.stop();
            audioRecvQueue = null;
        }

        Logger.debug(TAG, "stop out, return " + ret);
        return ret;
    }

    /**
     * After stop, this destroys the sync callback manager, which makes the callback methods return
     * false, and releases the ping tool.
     */
    public void release() {
        Logger.debug(TAG, "release in");
        // Stopping first releases receivers, queues and the codec; any codec left is freed here.
        stop();

        synchronized (decodeLock) {
            if (videoDecoder != null) {
                videoDecoder.releaseCodec();
                videoDecoder = null;
            }
        }

        if (avSyncCallbackManager != null) {
            avSyncCallbackManager.destroy();
            avSyncCallbackManager = null;
        } else {
            Logger.error(TAG, "ERROR : release in, MsdpAvSyncCallbackManager is null");
        }

        if (pingTool != null) {
            pingTool.release();
            pingTool = null;
        }
    }
}
