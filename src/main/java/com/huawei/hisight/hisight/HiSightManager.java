/*
 * Manages projection sessions for callers, keyed by caller pid. Each pid has at most one
 * HiSightSession, created on connectDevice with its own HandlerThread and an id counting up from
 * 10000. Most other calls look up that session and return false or null when there is none.
 * Capabilities are validated and stored per pid and are applied to the session when it connects.
 * Results from ConnectionManager arrive through ProjectionEventCallback, and session state changes
 * come back through onConnectionStateChanged; both are posted to CallbackManager for the
 * registered listeners.
 */
package com.huawei.hisight.hisight;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.huawei.castpluskit.AuthInfo;
import com.huawei.castpluskit.ConnectRequestChoice;
import com.huawei.castpluskit.ConnectionStatusEvent;
import com.huawei.castpluskit.DeviceInfo;
import com.huawei.castpluskit.DisplayInfo;
import com.huawei.castpluskit.HiSightCapability;
import com.huawei.castpluskit.IAvSyncCallback;
import com.huawei.castpluskit.IEventListener;
import com.huawei.castpluskit.IRemoteCtrlEventProcessor;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.castpluskit.RemoteCtrlEvent;
import com.huawei.castpluskit.RemoteCtrlKeyEvent;
import com.huawei.castpluskit.RemoteCtrlMotionEvent;
import com.huawei.castpluskit.RemoteCtrlWheelEvent;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.device.DeviceManager;
import com.huawei.hisight.discovery.DiscoveryController;
import com.huawei.hisight.hisight.device.ConnectionListener;
import com.huawei.hisight.hisight.device.ConnectionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiSightManager {

    private Context context;

    /**
     * Validated capability per pid, written by setCapability and read by connectDevice and
     * isSupportRemoteCtrl; removing a session leaves its entry in place.
     */
    private ConcurrentHashMap<Integer, HiSightCapability> capabilities = new ConcurrentHashMap<>(1);

    /**
     * At most one session per pid; getOrCreateSession adds entries, and removeSession or release
     * drops them.
     */
    private ConcurrentHashMap<Integer, HiSightSession> sessions = new ConcurrentHashMap<>(1);

    private CallbackManager callbackManager;

    private ConnectionManager connectionManager;

    /**
     * Id for the next new session; getOrCreateSession wraps it to 0.
     */
    private int nextSessionId = 10000;

    private DeviceManager eventListener;

    /**
     * Created on the first setDiscoverable call.
     */
    private DiscoveryController discoveryService;

    public HiSightManager(Context context, DeviceManager eventListener) {
        this.context = context;
        this.eventListener = eventListener;
        this.callbackManager = new CallbackManager();
        this.connectionManager = ConnectionManager.getInstance();
        // ConnectionManager is a shared instance; init hands it this manager's context and
        // listener, so its results arrive in ProjectionEventCallback.
        this.connectionManager.init(this.context, new ProjectionEventCallback());
    }

    /**
     * Maps ConnectionManager event ids to actions. Id 0 opens a session and disconnects the device
     * if that fails; ids 6, 9, 7 and 13 are forwarded as display events 4014, 4011, 4010 and 4015
     * with the pin code and quality 0. Other ids are ignored.
     */
    private class ProjectionEventCallback implements ConnectionListener {
        @Override
        public void notifyResult(int eventId, ProjectionDevice dev, String pinCode) {
            switch (eventId) {
                case 0: {
                    // The session here is keyed by this process's own pid, not by a client's pid.
                    if (!connectDevice(android.os.Process.myPid(), dev)) {
                        connectionManager.disconnectDevice(dev.getDeviceId());
                    }
                    break;
                }
                case 6: {
                    notifyEventUpdate(android.os.Process.myPid(), 4014, dev, pinCode, 0);
                    break;
                }
                case 9: {
                    notifyEventUpdate(android.os.Process.myPid(), 4011, dev, pinCode, 0);
                    break;
                }
                case 7: {
                    notifyEventUpdate(android.os.Process.myPid(), 4010, dev, pinCode, 0);
                    break;
                }
                case 13: {
                    notifyEventUpdate(android.os.Process.myPid(), 4015, dev, pinCode, 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Bitrate must be 0 or lie within 500000..20000000 bps. When a min or max is set, it must also
     * lie inside [min, max], so bitrate 0 with min 1000000 fails, while 8000000 with min 2000000
     * and max 10000000 passes. When both limits are 0, the range check is skipped.
     */
    private boolean checkBitrate(HiSightCapability capability) {
        // 视频编码码率  0表示由端上自己进行码率控制  单位是bps
        int bitrate = capability.getVideoBitrate();
        if (!(bitrate == 0 || (bitrate >= 500 * 1000 && bitrate <= 20 * 1000 * 1000))) {
            Logger.error("HiSight-HiSightManager", "check capability bitrate error " + bitrate);
            return false;
        }

        int minBitrate = capability.getMinVideoBitrate();
        int maxBitrate = capability.getMaxVideoBitrate();
        if (minBitrate == 0 && maxBitrate == 0) {
            Logger.debug("HiSight-HiSightManager", "check capability vbr range not setting, using default value");
            return true;
        }

        if (!(bitrate >= minBitrate && bitrate <= maxBitrate)) {
            Logger.error("HiSight-HiSightManager", "check capability bitrate error " + bitrate + " min bitrate" + minBitrate + " max bitrate" + maxBitrate);
            return false;
        }
        Logger.debug("HiSight-HiSightManager", "check capability bitrate ok " + bitrate);
        return true;
    }

    /**
     * Only out-of-range values fail. Width and height of 0 pass because only negatives are
     * rejected; codec type must be 0, 1 or 2; fps, dpi and gop accept 0, and gop also accepts -1.
     */
    private boolean checkCapability(HiSightCapability capability) {
        // 图像宽高
        if (capability.getVideoWidth() < 0 || capability.getVideoHeight() < 0) {
            Logger.debug("HiSight-HiSightManager", "check capability video width, height error");
            return false;
        }
        // 视频编码类型
        if (!(capability.getVideoCodecType() == 0 || capability.getVideoCodecType() == 1 || capability.getVideoCodecType() == 2)) {
            Logger.debug("HiSight-HiSightManager", "check capability video codecs error");
            return false;
        }
        // 视频DISPLAY的帧率
        if (!(capability.getVideoFps() == 0 || (capability.getVideoFps() >= 30 && capability.getVideoFps() <= 60))) {
            Logger.debug("HiSight-HiSightManager", "check capability video fps error");
            return false;
        }
        // IDR帧间隔，允许 0、-1 或 [30,600]
        if (!(capability.getVideoGop() == 0 || capability.getVideoGop() == -1 || (capability.getVideoGop() >= 30 && capability.getVideoGop() <= 600))) {
            Logger.debug("HiSight-HiSightManager", "check capability video gop error");
            return false;
        }
        // 显示密度，允许 0 或 [120,640]
        if (!(capability.getDisplayDpi() == 0 || (capability.getDisplayDpi() >= 120 && capability.getDisplayDpi() <= 640))) {
            Logger.debug("HiSight-HiSightManager", "check capability video dpi error");
            return false;
        }
        if (!checkBitrate(capability)) {
            Logger.debug("HiSight-HiSightManager", "check capability video bitrate error");
            return false;
        }
        return true;
    }

    /**
     * Each new session gets a started HandlerThread named after its id, and that thread's looper
     * drives the session. The first session takes id 10000. After id 65534 is handed out, the
     * counter reaches 65535 and resets to 0, so id 65535 is never given out and later ids begin
     * again at 0.
     */
    private HiSightSession getOrCreateSession(int srcPid) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session == null) {
            HandlerThread thread = new HandlerThread("HiSightSm-" + nextSessionId);
            thread.start();
            session = new HiSightSession(this.context, thread.getLooper(), srcPid, nextSessionId++, this);

            if (nextSessionId >= 65535) {
                nextSessionId = 0;
            }
            this.sessions.put(Integer.valueOf(srcPid), session);
        }
        return session;
    }

    /**
     * The session is released before it leaves the map; an unknown key does nothing.
     */
    private void removeSession(int srcPid) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            session.release();
            this.sessions.remove(Integer.valueOf(srcPid));
        }
    }

    /**
     * Releases every session and the discovery controller and empties the session map; stored
     * capabilities and registered listeners are kept.
     */
    public void release() {
        for (Map.Entry<Integer, HiSightSession> entry : this.sessions.entrySet()) {
            entry.getValue().release();
        }
        if (this.discoveryService != null) {
            this.discoveryService.release();
        }
        this.sessions.clear();
    }

    /**
     * State 4004 removes the session and, for a cast-plus device, also disconnects it in
     * ConnectionManager. Every state, 4004 included, is then posted to listeners as a
     * ConnectionStatusEvent.
     */
    void onConnectionStateChanged(int sessionId, int state, ProjectionDevice device) {
        Logger.debug("HiSight-HiSightManager", "state changed: " + device);
        if (state == 4004) {
            removeSession(sessionId);
            if (device != null && device.getDeviceType() == ProjectionDevice.TYPE_HISIGHT_CAST_PLUS && this.connectionManager != null) {
                this.connectionManager.disconnectDevice(device.getDeviceId());
            }
        }
        this.callbackManager.postEvent(sessionId, new ConnectionStatusEvent(state, device));
    }

    /**
     * Packs device, pin code and network quality into a DisplayInfo and posts it, so listeners
     * receive it later on the callback thread.
     */
    void notifyEventUpdate(int sessionId, int eventId, ProjectionDevice device, String pinCode, int quality) {
        Logger.debug("HiSight-HiSightManager", "onEventUpdate: " + device);
        DisplayInfo info = new DisplayInfo();
        info.setProjectionDevice(device);
        info.setPinCode(pinCode);
        info.setNetworkQuality(quality);
        this.callbackManager.postDisplayEvent(sessionId, eventId, info);
    }

    public void setRemoteCtrlEventProcessor(int srcPid, IRemoteCtrlEventProcessor processor) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            session.setRemoteCtrlProcessor(processor);
        } else {
            Logger.debug("HiSight-HiSightManager", "setRemoteCtrlEventProcessor failed for no this session.");
        }
    }

    /**
     * Answers from the stored capability rather than from the session, so a pid with no capability
     * set gets false.
     */
    public boolean isSupportRemoteCtrl(int srcPid) {
        HiSightCapability capability = this.capabilities.get(srcPid);
        if (capability != null) {
            return capability.getIsSupportRemoteCtrl();
        }
        return false;
    }

    /**
     * The window size and position go to the session for remote control; false when the pid has no
     * session.
     */
    public boolean setSinkPlayerParameters(int srcPid, int winWidth, int winHeight, int winX, int winY) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            return session.setRemoteCtrlWindow(winWidth, winHeight, winX, winY);
        }
        Logger.debug("HiSight-HiSightManager", "set sink player parameters failed for no this session.");
        return false;
    }

    public boolean writeAvSyncData(int srcPid, int playerId, long[] data) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            return session.setMediaParams(playerId, data);
        }
        Logger.debug("HiSight-HiSightManager", "writeAvSyncData failed for no this session.");
        return false;
    }

    public boolean sendKeyEvent(int srcPid, KeyEvent event) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            return session.sendRemoteCtrlKeyEvent(new RemoteCtrlKeyEvent(event));
        }
        Logger.debug("HiSight-HiSightManager", "sendKeyEvent failed for no this session.");
        return false;
    }

    /**
     * Scroll actions are sent as wheel events, and every other action as a motion event.
     */
    public boolean sendMotionEvent(int srcPid, MotionEvent event) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                return session.sendRemoteCtrlEvent(new RemoteCtrlWheelEvent(event));
            }
            return session.sendRemoteCtrlEvent(new RemoteCtrlMotionEvent(event));
        }
        Logger.debug("HiSight-HiSightManager", "send motion event failed for no this session.");
        return false;
    }

    public boolean setHiSightSurface(int srcPid, Surface surface) {
        Logger.debug("HiSight-HiSightManager", "setSurface  " + surface);
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            return session.setSurface(surface);
        }
        Logger.debug("HiSight-HiSightManager", "set surface failed for no this session.");
        return false;
    }

    /**
     * Auth info is held once in ConnectionManager for all callers; srcPid is not used.
     */
    public boolean setAuthMode(int srcPid, AuthInfo authInfo) { return this.connectionManager.setAuthInfo(authInfo);
    }

    /**
     * Stores the capability only after checkCapability passes, replacing any earlier one for the
     * pid. It reaches a session only on the next connectDevice.
     */
    public boolean setCapability(int srcPid, HiSightCapability capability) {
        if (capability == null) {
            Logger.error("HiSight-HiSightManager", "hiSight capability is null");
            return false;
        }
        if (!checkCapability(capability)) {
            Logger.error("HiSight-HiSightManager", "hiSight checkCapability fail");
            return false;
        }
        this.capabilities.put(srcPid, capability);
        return true;
    }

    /**
     * Needs both an existing session and a non-null callback; either one missing returns false.
     */
    public boolean addAvSyncCallback(int srcPid, IAvSyncCallback callback) {
        Log.d("HiSight-HiSightManager", "ITaskBinder addAcSyncCallback: " + (callback != null));
        HiSightSession session = this.sessions.get(srcPid);
        if ((session == null) || (callback == null)) {
            Logger.debug("HiSight-HiSightManager", "addAcSyncCallback failed for no this session.");
            return false;
        }
        return session.setAvSyncCallback(callback);
    }

    /**
     * srcPid is not used, because CallbackManager sends every event to every listener.
     */
    public boolean registerCallback(int srcPid, IEventListener listener) {
        Log.d("HiSight-HiSightManager", "ITaskBinder registerCallback.");
        if (listener == null) {
            return false;
        }
        this.callbackManager.registerCallback(listener);
        return true;
    }

    /**
     * An invalid device fails before any session exists. After that, the session is created first
     * and stays in the map even if applying the capability fails. When no capability is stored,
     * the session connects without setCapability being called.
     */
    public boolean connectDevice(int srcPid, ProjectionDevice device) {
        if ((device == null) || (!device.isValidDevice())) {
            Logger.debug("HiSight-HiSightManager", "connectDevice return directly for invalid device.");
            return false;
        }
        HiSightSession session = getOrCreateSession(srcPid);
        if (this.capabilities.containsKey(srcPid)) {
            HiSightCapability capability = this.capabilities.get(srcPid);
            if (!session.setCapability(capability)) {
                Logger.debug("HiSight-HiSightManager", "connectDevice setCapability fail.");
                return false;
            }
        }
        return session.connectDevice(device);
    }

    public boolean sendRemoteCtrlEvent(int srcPid, RemoteCtrlEvent event) {
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            return session.sendRemoteCtrlEvent(event);
        }
        Logger.debug("HiSight-HiSightManager", "sendKeyEvent failed for no this session.");
        return false;
    }

    /**
     * The controller is created and its Nearby setup runs on the first call, even a disable call.
     * Enabling needs a DeviceInfo with a name, which is set before advertising starts, and returns
     * the start result. Disabling stops advertising and returns true.
     */
    public boolean setDiscoverable(int srcPid, boolean enable, DeviceInfo info) {
        if (this.discoveryService == null) {
            this.discoveryService = new DiscoveryController(this.context);
            this.discoveryService.initNearby();
        }
        if (enable) {
            if ((info == null) || (info.getDeviceName() == null)) {
                Logger.error("HiSight-HiSightManager", "set discoverable error for info is invalid!");
                return false;
            }
            this.discoveryService.setDeviceInfo(info);
            if (this.discoveryService.startAdvertise()) {
                return true;
            }
            Logger.error("HiSight-HiSightManager", "start discovery failed!");
            return false;
        }
        if(this.discoveryService != null) {
            this.discoveryService.stopAdvertise();
        }
        return true;
    }

    /**
     * Passes the user's confirmation choice to ConnectionManager; requestChoice must be non-null
     * because getChoice is called on it.
     */
    public boolean setConnectRequestChooseResult(ConnectRequestChoice requestChoice) {
        Logger.debug("HiSight-HiSightManager", "choice: " + requestChoice);
        return this.connectionManager.notifyPinConfirmationChoice(requestChoice.getChoice());
    }

    /**
     * Returns null, not an empty array, when the pid has no session.
     */
    public long[] readAvSyncData(int srcPid, int playerId) {
        HiSightSession session = this.sessions.get(srcPid);
        if ( session != null) {
            return session.readAvSyncData(playerId);
        }
        Logger.debug("HiSight-HiSightManager", "readAvSyncData failed for no this session.");
        return null;
    }

    DeviceManager getEventListener() {
        return this.eventListener;
    }

    public boolean removeAvSyncCallback(int srcPid, IAvSyncCallback callback) {
        Log.d("HiSight-HiSightManager", "ITaskBinder removeAcSyncCallback: " + (callback != null));
        HiSightSession session = this.sessions.get(srcPid);
        if ((session == null) || (callback == null)) {
            Logger.debug("HiSight-HiSightManager", "removeAvSyncCallback failed for no this session.");
            return false;
        }
        return session.removeAvSyncCallback(callback);
    }

    /**
     * Returns true in every case; a null listener is just skipped.
     */
    public boolean unregisterCallback(int srcPid, IEventListener listener) {
        Log.d("HiSight-HiSightManager", "ITaskBinder unregisterCallback: " + (listener != null));
        if (listener != null) {
            this.callbackManager.unregisterCallback(listener);
        }
        return true;
    }

    /**
     * play and pause act only on an existing session and never create one.
     */
    public boolean play(int srcPid, ProjectionDevice display) {
        Logger.debug("HiSight-HiSightManager", "play " + display);
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            return session.play(display);
        }
        Logger.debug("HiSight-HiSightManager", "play, no this session.");
        return false;
    }

    CallbackManager getCallbackManager() { return this.callbackManager;
    }

    public boolean pause(int srcPid, ProjectionDevice display) {
        Logger.debug("HiSight-HiSightManager", "pause " + display);
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            return session.pause(display);
        }
        Logger.debug("HiSight-HiSightManager", "pause, no this session.");
        return false;
    }

    /**
     * Returns true in every case. For a null or non-cast-plus device, the session is disconnected
     * and removed. A cast-plus session is only disconnected here and is removed later, by a 4004
     * state report or by release.
     */
    public boolean disconnectDevice(int srcPid, ProjectionDevice display) {
        Logger.debug("HiSight-HiSightManager", "disconnect " + display);
        HiSightSession session = this.sessions.get(srcPid);
        if (session != null) {
            session.disconnect(display);
            if ((display == null) || (display.getDeviceType() != ProjectionDevice.TYPE_HISIGHT_CAST_PLUS)) {
                removeSession(srcPid);
            }
        } else {
            Logger.debug("HiSight-HiSightManager", "disconnect failed for no this session.");
        }
        return true;
    }
}
