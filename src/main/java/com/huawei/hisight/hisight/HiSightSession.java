/*
 * Runs one projection session as a message-driven state machine on the looper passed to the
 * constructor. Public methods check the current state and post MSG_* messages, and the nested
 * state classes handle them, moving from disconnected through connecting to paused and playing and
 * back. A connect builds an RtspCapability offer from the stored HiSightCapability and starts the
 * RTSP controller, which calls back through ModuleEventListener; its notifySetup posts MSG_SETUP
 * with the negotiated media and remote control ports. ConnectingState then starts the media, RTCP
 * report and remote control modules, whose listeners answer with MSG_SETUP_SUCCESS or
 * MSG_SETUP_FAILED tagged by module type. State changes reach the HiSightManager callback through
 * sendState, and errors, teardowns and disconnect requests all end in MSG_DISCONNECT, which stops
 * every module and returns to DisconnectedState.
 */
package com.huawei.hisight.hisight;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.huawei.castpluskit.Event;
import com.huawei.castpluskit.HiSightCapability;
import com.huawei.castpluskit.IAvSyncCallback;
import com.huawei.castpluskit.IRemoteCtrlEventProcessor;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.castpluskit.RemoteCtrlEvent;
import com.huawei.castpluskit.RemoteCtrlKeyEvent;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.common.MethodTracer;
import com.huawei.hisight.common.StateMachine;
import com.huawei.hisight.device.DeviceManager;
import com.huawei.hisight.hisight.callback.RemoteController;
import com.huawei.hisight.hisight.callback.StateListener;
import com.huawei.hisight.hisight.media.MediaCallback;
import com.huawei.hisight.hisight.media.MediaFormats;
import com.huawei.hisight.hisight.media.MediaManager;
import com.huawei.hisight.hisight.media.receiver.FtSocket;
import com.huawei.hisight.hisight.transport.SessionControl;
import com.huawei.hisight.hisight.transport.StatsListener;
import com.huawei.hisight.hisight.rtcp.RtcpController;
import com.huawei.hisight.hisight.rtcp.RtspSessionController;
import com.huawei.hisight.hisight.rtsp.RtspCapability;

import java.util.HashSet;
import java.util.Set;

public class HiSightSession extends StateMachine {
    private static final String LOG_TAG = "HiSight-HiSightSession";

    /**
     * Message codes carried in Message.what; the public methods and the listener classes below
     * post them, and whatToString names them for the log lines.
     */
    private static final int MSG_CONNECT = 1;
    private static final int MSG_SETUP = 2;
    private static final int MSG_SETUP_SUCCESS = 3;
    private static final int MSG_SETUP_FAILED = 4;
    private static final int MSG_SETUP_DONE = 5;
    private static final int MSG_SET_SURFACE = 6;
    private static final int MSG_PLAY = 7;
    private static final int MSG_PAUSE = 8;
    private static final int MSG_SET_RC_PARA = 9;
    private static final int MSG_PLAY_REQ = 10;
    private static final int MSG_PLAY_RSP = 11;
    private static final int MSG_PAUSE_REQ = 12;
    private static final int MSG_PAUSE_RSP = 13;
    private static final int MSG_DISCONNECT = 14;
    private static final int MSG_SETUP_TIMEOUT = 15;
    private static final int MSG_NOTIFY_OFFSET = 16;
    private static final int MSG_STOP_VTP_DELAY = 18;
    private static final int MSG_DISCOVERY_START = 19;
    private static final int MSG_DISCOVERY_STOP = 20;
    private static final int MSG_CLEAR = 21;
    private static final int MSG_DETECTION_START = 22;

    /**
     * Milliseconds ConnectingState waits for MSG_SETUP after MSG_CONNECT; DisconnectedState
     * schedules MSG_SETUP_TIMEOUT with it, and MSG_SETUP, a finished setup or MSG_DISCONNECT
     * removes the pending timeout.
     */
    private static final long MSG_DELAY_MAX_TIME = 30000L;

    /**
     * Event codes handed to the HiSightManager callback by sendState, by the detection path and by
     * onNetworkQualityChanged, and to CallbackManager.postEvent when a play request arrives in
     * PausedState.
     */
    private static final int EVENT_PROJECTION_DEVICE_CONNECTED = 4003;
    private static final int EVENT_PROJECTION_DEVICE_DISCONNECTED = 4004;
    private static final int EVENT_PROJECTION_DEVICE_MEDIA_PROJECTING = 4005;
    private static final int EVENT_PROJECTION_DEVICE_MEDIA_PROJECT_PAUSED = 4006;
    private static final int EVENT_PROJECTION_DEVICE_DISPLAY_SETUP_FAIL = 4007;
    private static final int EVENT_PROJECTION_DEVICE_MEDIA_ESTABLISHING = 4012;
    private static final int EVENT_PROJECTION_DEVICE_MEDIA_STREAM_ERROR = 4013;

    /**
     * Module tags: MEDIA and REMOTE_CTRL travel in arg1 of MSG_SETUP_SUCCESS and MSG_SETUP_FAILED,
     * and all four are matched against the module argument of notifyEventChange.
     */
    private static final int MODULE_TYPE_RTSP = 1000;
    private static final int MODULE_TYPE_MEDIA = 1001;
    private static final int MODULE_TYPE_REMOTE_CTRL = 1002;
    private static final int MODULE_TYPE_CAST_PLUS_CTRL = 1003;

    /**
     * Feature value that makes executeFeatureSet start keep-alive detection when it appears in the
     * negotiated feature set; initFeatureSet also puts it in the offer.
     */
    private static final int FEATURE_SET_KEEP_ALIVE = 102;
    /**
     * Written into the offer only when FtSocket.isSupported() returns true.
     */
    private static final int VTP_MODE = 2;
    /**
     * Written onto the device at the start of handleSetup, replacing the port that MSG_CONNECT
     * passed to startControl.
     */
    private static final int DEFAULT_PORT = 2000;

    /**
     * Bundle keys that carry the remote control window from setRemoteCtrlWindow to
     * applyRemoteCtrlParams on the state machine thread; both sides must use the same four keys.
     */
    private static final String KEY_WIN_WIDTH = "winWidth";
    private static final String KEY_WIN_HEIGHT = "winHeight";
    private static final String KEY_WIN_X = "winX";
    private static final String KEY_WIN_Y = "winY";

    private Context context;

    private MediaManager mediaManager;
    private RemoteController remoteCtrlManager;
    private RtspSessionController moduleManager;
    private RtcpController reportManager;
    private DeviceManager deviceManager;
    private HiSightManager callback;

    /**
     * Feature values offered during RTSP negotiation; filled once by initFeatureSet in the
     * constructor and copied into each offer by createInitParams.
     */
    private Set<Integer> featureSet = new HashSet<>();

    /**
     * state
     */
    private static final int STATE_DISCONNECTED = 100;
    private static final int STATE_CONNECTING = 101;
    private static final int STATE_CONNECTED = 102;
    private static final int STATE_PLAYING = 103;
    private static final int STATE_PAUSED = 104;
    private static final int STATE_DISCONNECTING = 105;
    /**
     * Set by ConnectedState.enter and cleared by its exit; the key event, media parameter and AV
     * sync read methods check it directly instead of going through the message queue.
     */
    private boolean connected;
    /**
     * True only between a successful PlayingState.enter and PlayingState.exit; sendRemoteCtrlEvent
     * requires it.
     */
    private boolean playing;
    /**
     * Last state reported through sendState, kept apart from the state machine's current state
     * object; because it starts at STATE_DISCONNECTED, the initial transition sends no disconnect
     * callback.
     */
    private int state = STATE_DISCONNECTED;
    private final int sessionId;
    private final int sinkType;

    /**
     * The device being served; set by MSG_CONNECT in DisconnectedState and cleared in
     * DisconnectedState.enter after the disconnect callback has used it.
     */
    private ProjectionDevice device;
    /**
     * Local capability from setCapability, accepted only while disconnected; it may stay null, in
     * which case applyCapability keeps the RtspCapability defaults and notifySetup skips its
     * overrides.
     */
    private HiSightCapability capability;
    /**
     * Media session taken from the negotiated parameters in handleSetup and passed to the remote
     * controller's start.
     */
    private MediaFormats negotiatedParams;

    /**
     * One instance per state; the constructor registers them, PausedState and PlayingState under
     * connectedState and the others under defaultState.
     */
    private MethodTracer defaultState = new DefaultState();
    private MethodTracer disconnectedState = new DisconnectedState();
    private MethodTracer connectingState = new ConnectingState();
    private MethodTracer connectedState = new ConnectedState();
    private MethodTracer pausedState = new PausedState();
    private MethodTracer playingState = new PlayingState();
    private MethodTracer disconnectingState = new DisconnectingState();

    /**
     * Gate for starting the RTCP report manager in handleSetup, checked together with a positive
     * server port.
     */
    private boolean portSetupEnabled = true;

    /**
     * Negotiated parameters of the running session, set in handleSetup only after media start
     * succeeds and cleared in DisconnectedState.enter; PausedState reads them to decide on
     * stopping or restarting VTP.
     */
    private RtspCapability currentParams;

    public HiSightSession(Context context, Looper looper, int sessionId, int sinkType,
        HiSightManager manager) {
        super(looper, "HiSight-" + sessionId);
        this.context = context;
        this.sessionId = sessionId;
        this.sinkType = sinkType;
        this.callback = manager;
        // Devices are added to this manager by connectDevice and removed by DefaultState and
        // DisconnectedState.
        this.deviceManager = callback.getEventListener();
        // Each module gets a listener object of this class, so module callbacks become messages
        // for this state machine rather than changing fields directly.
        this.mediaManager = new MediaManager(context, sessionId, new MediaListener(),
            manager.getCallbackManager());
        this.remoteCtrlManager = new RemoteController(new RemoteControlListener());
        this.moduleManager = new RtspSessionController(new ModuleEventListener());
        this.reportManager = new RtcpController(new ReportListener());

        // The feature set must be filled before any connect, since createInitParams copies it into
        // the offer.
        initFeatureSet();
        addState(defaultState);
        addState(disconnectedState, defaultState);
        addState(connectingState, defaultState);
        addState(connectedState, defaultState);
        addState(pausedState, connectedState);
        addState(playingState, connectedState);
        addState(disconnectingState, defaultState);

        // Starts in DisconnectedState; with device still null its enter only clears currentParams
        // and stops media.
        transitionTo(disconnectedState);
    }

    /**
     * Builds the offer handed to the RTSP controller on connect: a fixed ratio, the device type,
     * the VTP mode if supported, the local capability, the feature set, the remote control
     * capability, and the Wi-Fi frequency and media capability for the device type.
     */
    private RtspCapability createInitParams(HiSightCapability capabilities,
        ProjectionDevice curDevice) {
        // PausedState compares the negotiated ratio with this same value, 1.1, before stopping or
        // restarting VTP.
        final double fixedRatio = 1.1;

        RtspCapability params = new RtspCapability();

        params.setRatio(fixedRatio);
        params.setSourceType(curDevice.getDeviceType());
        Logger.debug(LOG_TAG, "init param device: " + params.getSourceType());

        // Without FtSocket support no VTP mode is written into the offer.
        if (FtSocket.isSupported()) {
            params.setVtpMode(VTP_MODE);
            Logger.debug(LOG_TAG, "init sink support vtp flag " + params.getVtpMode());
        }
        applyCapability(capabilities, params);

        for (Integer value : featureSet) {
            Logger.debug(LOG_TAG, "init feature set " + value.toString());
            params.getFeatureSet().add(value);
        }

        if (remoteCtrlManager != null) {
            remoteCtrlManager.queryCapability(params);
        }

        // Frequency and media capability come from the context and the target device type; both
        // are skipped if either mediaManager or context is null.
        if (mediaManager != null && context != null) {
            int frequency = mediaManager.getWifiFrequency(context);
            params.setWifiFrequency(frequency);

            params.setMediaCapability(mediaManager.getMediaCapability(curDevice.getDeviceType()));
            Logger.debug(LOG_TAG,
                "init frequency " + frequency + ",media capability " + params.getMediaCapability());
        }
        return params;
    }

    /**
     * applyRemoteCtrlParams
     *
     * @param bundle bundle
     */
    private void applyRemoteCtrlParams(Bundle bundle) {
        // All four window values are read before setDisplayMode is called, so a bundle missing any
        // key changes nothing; for example a bundle with winWidth and winHeight but no winX logs
        // an error and returns before winY is read.
        int winWidth;
        int winHeight;
        int winX;
        int winY;

        if (bundle.containsKey(KEY_WIN_WIDTH)) {
            winWidth = bundle.getInt(KEY_WIN_WIDTH);
        } else {
            Logger.error(LOG_TAG, "MSG_SET_RC_PARA in, but unable to get winWidth");
            return;
        }

        if (bundle.containsKey(KEY_WIN_HEIGHT)) {
            winHeight = bundle.getInt(KEY_WIN_HEIGHT);
        } else {
            Logger.error(LOG_TAG, "MSG_SET_RC_PARA in, but unable to get winHeight");
            return;
        }

        if (bundle.containsKey(KEY_WIN_X)) {
            winX = bundle.getInt(KEY_WIN_X);
        } else {
            Logger.error(LOG_TAG, "MSG_SET_RC_PARA in, but unable to get winX");
            return;
        }

        if (bundle.containsKey(KEY_WIN_Y)) {
            winY = bundle.getInt(KEY_WIN_Y);
        } else {
            Logger.error(LOG_TAG, "MSG_SET_RC_PARA in, but unable to get winY");
            return;
        }

        // Runs only from ConnectedState's MSG_SET_RC_PARA case, so the window is applied on the
        // state machine thread once a connected state is current.
        remoteCtrlManager.setDisplayMode(winWidth, winHeight, winX, winY);
    }

    /**
     * Copies the local capability into the offer. Width and height are taken only as a pair of
     * positive values, and GOP and FPS only when non-zero, so defaults survive partial input:
     * width 1920 with height 0 leaves both at their defaults. Codec, screen size, DPI, bitrates
     * and the media format maps are copied as given, and a null capability leaves every default in
     * place.
     */
    private void applyCapability(HiSightCapability capabilities, RtspCapability params) {
        if (capabilities != null) {
            if (capabilities.getVideoWidth() > 0 && capabilities.getVideoHeight() > 0) {
                params.setWidth(capabilities.getVideoWidth());
                params.setHeight(capabilities.getVideoHeight());
            }

            if (capabilities.getVideoGop() != 0) {
                params.setGop(capabilities.getVideoGop());
            }

            if (capabilities.getVideoFps() != 0) {
                params.setFps(capabilities.getVideoFps());
            }

            params.setCodecs(capabilities.getVideoCodecType());
            params.setScrWidth(capabilities.getScreenWidth());
            params.setScrHeight(capabilities.getScreenHeight());
            params.setDpi(capabilities.getDisplayDpi());
            params.setBitrate(capabilities.getVideoBitrate());
            params.setMinBitrate(capabilities.getMinVideoBitrate());
            params.setMaxBitrate(capabilities.getMaxVideoBitrate());
            params.setSessionId(capabilities.getMediaCodecConfigureFlag());
            params.setIntParams(capabilities.getMediaFormatIntegerMap());
            params.setFloatParams(capabilities.getMediaFormatFloatMap());
            params.setLongParams(capabilities.getMediaFormatLongMap());
            params.setStringParams(capabilities.getMediaFormatStringMap());
            Logger.debug(LOG_TAG, "init param: " + params.describeVideoParams());

        } else {
            Logger.debug(LOG_TAG, "init using default value: " + params.describeVideoParams());
        }
    }

    /**
     * Acts on the feature set in the parameters from MSG_SETUP, not the offered one; keep-alive
     * detection starts only if that set contains FEATURE_SET_KEEP_ALIVE.
     */
    private void executeFeatureSet(RtspCapability params) {
        Logger.debug(LOG_TAG, "execute feature set.");
        if (containsFeature(params.getFeatureSet(), FEATURE_SET_KEEP_ALIVE)) {
            moduleManager.startKeepAliveDetection();
        }
    }

    private boolean containsFeature(Set<Integer> set, int feature) {
        return !set.isEmpty() && set.contains(feature);
    }

    /**
     * Reports a state to the callback once: a repeat of the last reported state, or a null
     * callback, returns before state changes. STATE_DISCONNECTING only updates state and sends
     * nothing, which lets the later STATE_DISCONNECTED still go out; CONNECTED, then
     * DISCONNECTING, then DISCONNECTED sends two callbacks. CONNECTING uses notifyEventUpdate with
     * an empty string and 0, the others onConnectionStateChanged.
     */
    private void sendState(int destState) {
        Logger.debug(LOG_TAG,
            "send state " + stateName(destState) + ", lasted state: " + stateName(state));
        if (state == destState || callback == null) {
            return;
        }

        state = destState;
        switch (destState) {
            case STATE_CONNECTED:
                callback.onConnectionStateChanged(sessionId, EVENT_PROJECTION_DEVICE_CONNECTED,
                    device);
                break;
            case STATE_CONNECTING:
                callback.notifyEventUpdate(sessionId, EVENT_PROJECTION_DEVICE_MEDIA_ESTABLISHING,
                    device, "", 0);
                break;
            case STATE_PLAYING:
                callback.onConnectionStateChanged(sessionId,
                    EVENT_PROJECTION_DEVICE_MEDIA_PROJECTING, device);
                break;
            case STATE_DISCONNECTED:
                callback.onConnectionStateChanged(sessionId, EVENT_PROJECTION_DEVICE_DISCONNECTED,
                    device);
                break;
            case STATE_PAUSED:
                callback.onConnectionStateChanged(sessionId,
                    EVENT_PROJECTION_DEVICE_MEDIA_PROJECT_PAUSED, device);
                break;
            default:
                break;
        }
    }

    /**
     * Log name for a reported state value; any other value prints as unknown followed by the
     * number.
     */
    private String stateName(int stateValue) {
        String stateName;
        switch (stateValue) {
            case STATE_DISCONNECTED:
                stateName = "STATE_DISCONNECTED";
                break;
            case STATE_CONNECTING:
                stateName = "STATE_CONNECTING";
                break;
            case STATE_CONNECTED:
                stateName = "STATE_CONNECTED";
                break;
            case STATE_PLAYING:
                stateName = "STATE_PLAYING";
                break;
            case STATE_PAUSED:
                stateName = "STATE_PAUSED";
                break;
            case STATE_DISCONNECTING:
                stateName = "STATE_DISCONNECTING";
                break;
            default:
                stateName = "unknown " + stateValue;
                break;
        }
        return stateName;
    }

    /**
     * Tests the current state object, so it is true in ConnectedState and in both states
     * registered under it.
     */
    private boolean isConnectedState() {
        return getCurrentState() instanceof PlayingState
            || getCurrentState() instanceof PausedState
            || getCurrentState() instanceof ConnectedState;
    }

    /**
     * Also accepts ConnectingState, where window, surface, play and pause messages are deferred
     * until setup ends.
     */
    private boolean isSessionActive() {
        return isConnectedState() || getCurrentState() instanceof ConnectingState;
    }

    /**
     * Three feature values are offered; of these, executeFeatureSet checks FEATURE_SET_KEEP_ALIVE.
     */
    private void initFeatureSet() {
        featureSet.add(101);
        featureSet.add(FEATURE_SET_KEEP_ALIVE);
        featureSet.add(103);
    }

    /**
     * Passed straight to the remote controller with no state check, so it can be set before a
     * connect.
     */
    public void setRemoteCtrlProcessor(IRemoteCtrlEventProcessor processor) {
        remoteCtrlManager.setEventProcessor(processor);
    }

    /**
     * Returns true once the message is posted, not once the window is applied; while connecting
     * the message is deferred until a connected state handles it.
     */
    boolean setRemoteCtrlWindow(int width, int height, int x, int y) {
        if (isSessionActive()) {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_WIN_WIDTH, width);
            bundle.putInt(KEY_WIN_HEIGHT, height);
            bundle.putInt(KEY_WIN_X, x);
            bundle.putInt(KEY_WIN_Y, y);

            sendMessageObj(MSG_SET_RC_PARA, bundle);
            return true;
        }
        Logger.debug(LOG_TAG, "state error . " + getCurrentStateName());
        return false;
    }

    /**
     * Stores AV sync timestamps of the given type directly in the media manager, bypassing the
     * message queue; false outside a connected state or when storeTimestamps refuses them.
     */
    boolean setMediaParams(int type, long[] params) {
        if (connected) {
            return mediaManager.storeTimestamps(type, params);
        }
        return false;
    }

    /**
     * A null or invalid surface is rejected at once; a valid one is posted as MSG_SET_SURFACE and
     * handed to the media manager by ConnectedState.
     */
    boolean setSurface(Surface surface) {
        Logger.debug(LOG_TAG, "setSurface  " + surface);

        if (surface == null || !surface.isValid()) {
            Logger.debug(LOG_TAG, "setSurface fail,because of invalid surface");
            return false;
        }

        // The PlayingState check is already covered by isConnectedState, so this accepts any
        // connected state.
        if (isConnectedState() || getCurrentState() instanceof PlayingState) {
            sendMessageObj(MSG_SET_SURFACE, surface);
            return true;
        }
        Logger.error(LOG_TAG, "setSurface return false. " + getCurrentStateName());
        return false;
    }

    /**
     * Accepted only while disconnected, since createInitParams reads it when DisconnectedState
     * handles MSG_CONNECT; a call during a running session is refused.
     */
    boolean setCapability(HiSightCapability hiMirrorCapability) {
        Logger.debug(LOG_TAG, "set capability " + hiMirrorCapability);
        if (hiMirrorCapability == null || !(getCurrentState() instanceof DisconnectedState)) {
            Logger.error(LOG_TAG, "setCapability return directly.");
            return false;
        }
        capability = hiMirrorCapability;
        return true;
    }

    /**
     * Delegates with no state check; removeAvSyncCallback undoes it.
     */
    boolean setAvSyncCallback(IAvSyncCallback callbackArg) {
        return mediaManager.addAvSyncCallback(callbackArg);
    }

    /**
     * The device is registered with the device manager before MSG_CONNECT is posted;
     * DefaultState's MSG_CONNECT case removes it again when DisconnectedState is not there to
     * handle the message.
     */
    boolean connectDevice(ProjectionDevice projectionDevice) {
        Logger.debug(LOG_TAG,
            "connectDevice: " + projectionDevice + ", state " + getCurrentStateName());
        if (projectionDevice == null
            || !projectionDevice.isValidDevice()
            || !(getCurrentState() instanceof DisconnectedState)) {
            Logger.error(LOG_TAG, "connectDevice return directly.");
            return false;
        }
        deviceManager.addDevice(projectionDevice);
        sendMessageObj(MSG_CONNECT, projectionDevice);
        return true;
    }

    /**
     * RemoteCtrlEvent input is accepted only while playing, whereas sendRemoteCtrlKeyEvent only
     * needs connected.
     */
    public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) {
        if (playing) {
            return remoteCtrlManager.addInputEvent(event);
        }
        Logger.debug(LOG_TAG, "send remote ctrl event state error." + getCurrentStateName());
        return false;
    }

    boolean sendRemoteCtrlKeyEvent(RemoteCtrlKeyEvent event) {
        if (connected) {
            return remoteCtrlManager.addInputEvent(event);
        }

        Logger.debug(LOG_TAG, "state error. " + getCurrentStateName());
        return false;
    }

    /**
     * Returns null, not an empty array, when not connected, so callers must check the result.
     */
    long[] readAvSyncData(int type) {
        if (connected) {
            return mediaManager.getTimestamps(type);
        }
        return null;
    }

    /**
     * Names message codes for the state log lines; codes without a case print as unknown followed
     * by the number.
     */
    @Override
    public String whatToString(int what) {
        String stateName;
        switch (what) {
            case MSG_PLAY_REQ:
                stateName = "MSG_PLAY_REQ";
                break;
            case MSG_DISCONNECT:
                stateName = "MSG_DISCONNECT";
                break;
            case MSG_CONNECT:
                stateName = "MSG_CONNECT";
                break;
            case MSG_SETUP:
                stateName = "MSG_SETUP";
                break;
            case MSG_SETUP_DONE:
                stateName = "MSG_SETUP_DONE";
                break;
            case MSG_SETUP_SUCCESS:
                stateName = "MSG_SETUP_SUCCESS";
                break;
            case MSG_SETUP_FAILED:
                stateName = "MSG_SETUP_FAILED";
                break;
            case MSG_SET_SURFACE:
                stateName = "MSG_SET_SURFACE";
                break;
            case MSG_PLAY_RSP:
                stateName = "MSG_PLAY_RSP";
                break;
            case MSG_PLAY:
                stateName = "MSG_PLAY";
                break;
            case MSG_PAUSE_REQ:
                stateName = "MSG_PAUSE_REQ";
                break;
            case MSG_PAUSE_RSP:
                stateName = "MSG_PAUSE_RSP";
                break;
            case MSG_PAUSE:
                stateName = "MSG_PAUSE";
                break;
            case MSG_SET_RC_PARA:
                stateName = "MSG_SET_RC_PARA";
                break;
            case MSG_DISCOVERY_START:
                stateName = "MSG_DISCOVERY_START";
                break;
            case MSG_DISCOVERY_STOP:
                stateName = "MSG_DISCOVERY_STOP";
                break;
            case MSG_STOP_VTP_DELAY:
                stateName = "MSG_STOP_VTP_DELAY";
                break;
            case MSG_NOTIFY_OFFSET:
                stateName = "MSG_NOTIFY_OFFSET";
                break;
            case MSG_DETECTION_START:
                stateName = "MSG_DETECTION_START";
                break;
            default:
                stateName = "unknown " + what;
                break;
        }
        return stateName;
    }

    /**
     * Queues MSG_CLEAR, which DefaultState answers by releasing the media manager, and then quits
     * the state machine.
     */
    void release() {
        Logger.debug(LOG_TAG, "destroy");
        sendMessageWhat(MSG_CLEAR);
        quit();
    }

    boolean removeAvSyncCallback(IAvSyncCallback callbackArg) {
        return mediaManager.removeAvSyncCallback(callbackArg);
    }

    /**
     * The device argument is only null-checked; MSG_PLAY carries no object and PausedState uses
     * the stored device.
     */
    boolean play(ProjectionDevice projectionDevice) {
        Logger.debug(LOG_TAG, "play " + projectionDevice);
        if (projectionDevice == null) {
            Logger.debug(LOG_TAG, "play return directly. ");
            return false;
        }

        if (isConnectedState() || getCurrentState() instanceof PlayingState) {
            sendMessageWhat(MSG_PLAY);
            return true;
        }
        Logger.error(LOG_TAG, "play return false. " + getCurrentStateName());
        return false;
    }

    /**
     * The device rides along in MSG_PAUSE, but PlayingState's handler does not read it.
     */
    boolean pause(ProjectionDevice projectionDevice) {
        Logger.debug(LOG_TAG, "pause " + projectionDevice);
        if (projectionDevice == null) {
            Logger.debug(LOG_TAG, "pause return directly. ");
            return false;
        }

        if (isConnectedState() || getCurrentState() instanceof PlayingState) {
            sendMessageObj(MSG_PAUSE, projectionDevice);
            return true;
        }
        Logger.error(LOG_TAG, "pause return false. " + getCurrentStateName());
        return false;
    }

    /**
     * Allowed while connecting as well as connected; rejected when already disconnected or
     * disconnecting, so this path does not post a second teardown.
     */
    boolean disconnect(ProjectionDevice projectionDevice) {
        Logger.debug(LOG_TAG, "disconnect " + projectionDevice);
        if (projectionDevice == null
            || getCurrentState() instanceof DisconnectedState
            || getCurrentState() instanceof DisconnectingState) {
            Logger.debug(LOG_TAG, "disconnect return directly. ");
            return false;
        }

        sendMessageObj(MSG_DISCONNECT, projectionDevice);
        return true;
    }

    /**
     * Per-module setup progress that ConnectingState tracks for media and remote control; both are
     * reset to STATE_IDLE on each entry.
     */
    private enum ModuleState {
        STATE_IDLE,
        STATE_STARTING,
        STATE_START_SUCCESS,
        STATE_START_FAILED
    }

    /**
     * Catch-all state registered first; it returns true for every message, so nothing it receives
     * is reported as unhandled. MSG_CONNECT arriving here undoes the addDevice from connectDevice,
     * and MSG_CLEAR releases media.
     */
    private class DefaultState extends MethodTracer {
        private DefaultState() {
            super("HiSight-" + sessionId, "DefaultState");
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "DefaultState " + whatToString(msg.what));
            switch (msg.what) {
                case MSG_CONNECT:
                    ProjectionDevice device = (ProjectionDevice) msg.obj;
                    deviceManager.removeDevice(device);
                    break;
                case MSG_CLEAR:
                    mediaManager.release();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    private class DisconnectedState extends MethodTracer {
        private DisconnectedState() {
            super("HiSight-" + sessionId, "DisconnectedState");
        }

        @Override
        public void enter() {
            Logger.debug(LOG_TAG, "DisconnectedState enter.");
            // Negotiated parameters are cleared first so the next session starts without them; the
            // device is reported and removed only if one was set.
            currentParams = null;
            if (device != null) {
                deviceManager.removeDevice(device);
                // sendState runs before device is nulled so the callback still receives the
                // device; after a failed setup, state is already DISCONNECTED and this call sends
                // nothing.
                sendState(STATE_DISCONNECTED);
                device = null;
            }
            mediaManager.stop();
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "DisconnectedState " + whatToString(msg.what));
            switch (msg.what) {
                // A module that reports success after the session has already fallen back here,
                // for example after the 30-second setup timeout, is stopped right away; media also
                // stops the RTCP report manager.
                case MSG_SETUP_SUCCESS:
                    switch (msg.arg1) {
                        case MODULE_TYPE_MEDIA:
                            mediaManager.stop();
                            reportManager.stop();
                            break;
                        case MODULE_TYPE_REMOTE_CTRL:
                            remoteCtrlManager.stop();
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_CONNECT: {
                    ProjectionDevice dev = (ProjectionDevice) msg.obj;
                    if (dev != null) {
                        // bindSockets and allocatePort in ModuleEventListener read device, but
                        // they return -1 until ConnectingState is current, which only happens
                        // after device is set below.
                        RtspCapability params = createInitParams(capability, dev);
                        moduleManager.setParams(params);
                        moduleManager.startControl(dev.getLocalIpAddress(), dev.getRemoteIpAddress(),
                            dev.getSocketPort(), dev.getSessionKey());
                        device = dev;
                        mediaManager.startVideoMediaCodec(true);
                        // MSG_SETUP_TIMEOUT fires after MSG_DELAY_MAX_TIME, 30000 ms, unless
                        // MSG_SETUP, a completed setup or MSG_DISCONNECT removes it first.
                        sendMessageDelayed(obtainMessage(MSG_SETUP_TIMEOUT), MSG_DELAY_MAX_TIME);
                        sendState(STATE_CONNECTING);
                        setDestState(connectingState);
                    } else {
                        Logger.error(LOG_TAG, "device missed, so bad.");
                        deviceManager.removeDevice(dev);
                        sendState(STATE_DISCONNECTED);
                    }
                    break;
                }
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * Waits for negotiation, starts the modules and collects their results; mediaState and
     * remoteCtrlState decide when setup is done or must be undone.
     */
    private class ConnectingState extends MethodTracer {
        private ModuleState mediaState;
        private ModuleState remoteCtrlState;

        private ConnectingState() {
            super(LOG_TAG, "ConnectingState");
        }

        @Override
        public void enter() {
            Logger.debug(LOG_TAG, "ConnectingState enter.");
            mediaState = ModuleState.STATE_IDLE;
            remoteCtrlState = ModuleState.STATE_IDLE;
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "ConnectingState " + whatToString(msg.what));
            switch (msg.what) {
                case MSG_SETUP_SUCCESS:
                    onModuleStarted(msg.arg1);
                    break;
                case MSG_SETUP_FAILED:
                    onModuleFailed(msg.arg1);
                    break;
                // Only reachable before MSG_SETUP, since handling MSG_SETUP removes the timeout;
                // teardown is requested and the session goes straight back to DisconnectedState.
                case MSG_SETUP_TIMEOUT:
                    moduleManager.requestTeardown();
                    setDestState(disconnectedState);
                    break;
                case MSG_SETUP:
                    removeMessages(MSG_SETUP_TIMEOUT);
                    handleSetup(msg);
                    break;
                // Teardown is requested now and the message is deferred, so DisconnectingState
                // handles it again and stops the modules.
                case MSG_DISCONNECT:
                    removeMessages(MSG_SETUP_TIMEOUT);
                    moduleManager.requestTeardown();
                    deferMessage(msg);
                    setDestState(disconnectingState);
                    break;
                // These are deferred rather than dropped, so a window, surface, play or pause
                // request made during setup is handled once a connected state is current.
                case MSG_SET_RC_PARA:
                case MSG_SET_SURFACE:
                case MSG_PLAY:
                case MSG_PAUSE_REQ:
                case MSG_PLAY_REQ:
                case MSG_PAUSE:
                    deferMessage(msg);
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            Logger.debug(LOG_TAG, "ConnectingState exit.");
        }

        /**
         * Only a module in STARTING moves to START_SUCCESS, so a late or repeated success changes
         * nothing, while the done check runs on every call. Example: media succeeds while remote
         * control is still STARTING, so nothing happens until the remote control success arrives
         * and isSetupDone passes.
         */
        private void onModuleStarted(int moduleType) {
            if (moduleType == MODULE_TYPE_MEDIA
                && mediaState == ModuleState.STATE_STARTING) {
                mediaState = ModuleState.STATE_START_SUCCESS;
            }

            if (moduleType == MODULE_TYPE_REMOTE_CTRL
                && remoteCtrlState == ModuleState.STATE_STARTING) {
                remoteCtrlState = ModuleState.STATE_START_SUCCESS;
            }
            if (isSetupDone()) {
                removeMessages(MSG_SETUP_TIMEOUT);

                // Setup ends in PausedState, whose enter pauses media and reports STATE_PAUSED, so
                // playback begins only with a later MSG_PLAY.
                setDestState(pausedState);
            }
        }

        private boolean isSetupDone() {
            // IDLE counts as done because handleSetup leaves remote control IDLE when the remote
            // control port is -1 or its start call fails.
            if (mediaState == ModuleState.STATE_START_SUCCESS
                && (remoteCtrlState == ModuleState.STATE_IDLE
                || remoteCtrlState == ModuleState.STATE_START_SUCCESS)) {
                Logger.debug(LOG_TAG, "setup done");
                return true;
            }
            Logger.debug(LOG_TAG, "setup not done");
            return false;
        }

        /**
         * The failing module is marked failed and stopped together with any other module already
         * starting or started; media always stops with reportManager. Teardown and the
         * DISCONNECTED report run for any failure message, even one for a module that was not
         * STARTING, and reporting here makes the call in DisconnectedState.enter send nothing.
         */
        private void onModuleFailed(int moduleType) {
            if (moduleType == MODULE_TYPE_MEDIA
                && mediaState == ModuleState.STATE_STARTING) {
                Logger.error(LOG_TAG, "media module setup error.");
                mediaState = ModuleState.STATE_START_FAILED;
                mediaManager.stop();
                reportManager.stop();
                if (remoteCtrlState == ModuleState.STATE_STARTING
                    || remoteCtrlState == ModuleState.STATE_START_SUCCESS) {
                    remoteCtrlManager.stop();
                }
            }

            if (moduleType == MODULE_TYPE_REMOTE_CTRL
                && remoteCtrlState == ModuleState.STATE_STARTING) {
                Logger.error(LOG_TAG, "remote control module setup error.");
                remoteCtrlState = ModuleState.STATE_START_FAILED;
                remoteCtrlManager.stop();
                if (mediaState == ModuleState.STATE_STARTING
                    || mediaState == ModuleState.STATE_START_SUCCESS) {
                    mediaManager.stop();
                    reportManager.stop();
                }
            }

            moduleManager.requestTeardown();

            sendState(STATE_DISCONNECTED);
            setDestState(disconnectedState);
        }

        /**
         * Starts modules from the negotiated parameters. RTCP reporting starts first so its
         * handler can be passed to the media manager; without a positive server port the handler
         * stays null.
         */
        private void handleSetup(Message msg) {
            RtspCapability params = (RtspCapability) msg.obj;
            negotiatedParams = params.getMediaSession();
            Logger.debug(LOG_TAG, "MSG_SETUP negotiation result: " + params);

            device.setSocketPort(DEFAULT_PORT);

            Handler handler = null;
            if (params.getServerPort() > 0 && portSetupEnabled) {
                reportManager.start(device, params.getServerPort(), params.getSinkType(), false);
                handler = reportManager.getHandler();
            }

            int mediaPort = msg.arg1;
            // A media port of -1 means no media port was negotiated; the session cannot run
            // without media and is torn down.
            if (mediaPort == -1
                || !mediaManager.start(device, mediaPort, params, handler)) {
                Logger.error(LOG_TAG, "ts port is mandatory in sink.");
                reportManager.stop();
                moduleManager.requestTeardown();
                setDestState(disconnectedState);
                return;
            }
            // currentParams is set only after media has started, so PausedState never sees
            // parameters of a session whose media failed to start.
            currentParams = params;
            mediaState = ModuleState.STATE_STARTING;

            // A remote control port of -1 or a failed start leaves remoteCtrlState at STATE_IDLE,
            // so the session then proceeds on media success alone.
            int remoteCtrlPort = msg.arg2;
            if (remoteCtrlPort != -1) {
                if (remoteCtrlManager.start(device, negotiatedParams, remoteCtrlPort, params)) {
                    remoteCtrlState = ModuleState.STATE_STARTING;
                } else {
                    Logger.error(LOG_TAG, "remote controller start failed.");
                }
            } else {
                Logger.debug(LOG_TAG, "rc port is -1");
            }

            // Features run once the modules have been started, while the session is still
            // connecting.
            executeFeatureSet(params);
        }
    }

    /**
     * Entered with a deferred MSG_DISCONNECT pending; enter records STATE_DISCONNECTING without a
     * callback, and the replayed message stops all three modules and moves to DisconnectedState.
     * Other messages return false.
     */
    private class DisconnectingState extends MethodTracer {
        private DisconnectingState() {
            super("HiSight-" + sessionId, "DisconnectingState");
        }

        @Override
        public void enter() {
            sendState(STATE_DISCONNECTING);
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "DisconnectingState " + whatToString(msg.what));
            switch (msg.what) {
                case MSG_DISCONNECT:
                    mediaManager.stop();
                    reportManager.stop();
                    remoteCtrlManager.stop();
                    setDestState(disconnectedState);
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * resumePending records that VTP was stopped during this pause, so the next MSG_PLAY must
     * restart it; it is reset on every entry.
     */
    private class PausedState extends MethodTracer {
        private boolean resumePending;

        private PausedState() {
            super("HiSight-" + sessionId, "PausedState");
        }

        @Override
        public void enter() {
            Logger.debug(LOG_TAG, "PausedState enter. ");
            resumePending = false;
            // If the media manager cannot pause, a disconnect is posted instead of reporting
            // STATE_PAUSED.
            if (mediaManager.pause()) {
                sendState(STATE_PAUSED);
            } else {
                Logger.error(LOG_TAG, "media manager pause error, so disconnect.");
                sendMessageWhat(MSG_DISCONNECT);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "PausedState " + whatToString(msg.what));
            switch (msg.what) {
                // port stays -1 unless VTP was stopped during this pause. Example: pause, wait 60
                // s so MSG_STOP_VTP_DELAY stops VTP, then play: a new receive port is allocated,
                // VTP restarts with the RTCP handler, and that port goes to requestSinkPlay;
                // playing within 60 s sends -1.
                case MSG_PLAY:
                    int port = -1;
                    if (currentParams != null
                        && currentParams.isVtpEnabled()
                        && resumePending
                        && currentParams.getRatio() >= 1.1D) {
                        port = mediaManager.allocateReceivePort(device, currentParams.getVtpMode());
                        if (port != -1) {
                            Handler handler = null;
                            if (reportManager != null) {
                                handler = reportManager.getHandler();
                            }
                            mediaManager.startVtp(device, port, currentParams, handler);
                        }
                    }

                    moduleManager.requestSinkPlay(port);
                    // A play before the timer fires cancels the pending VTP stop.
                    removeMessages(MSG_STOP_VTP_DELAY);
                    break;
                case MSG_PLAY_RSP:
                    return true;
                // Fires 60 s after a local pause; only with VTP enabled and a ratio of at least
                // 1.1 does it stop VTP, set resumePending and send requestSinkTrigger(101). The
                // session stays in PausedState.
                case MSG_STOP_VTP_DELAY:
                    if (currentParams != null
                        && currentParams.isVtpEnabled()
                        && currentParams.getRatio() >= 1.1D) {
                        mediaManager.stopVtp();
                        resumePending = true;

                        moduleManager.requestSinkTrigger(101);
                    }
                    return true;
                // A play request from the RTSP side posts
                // EVENT_PROJECTION_DEVICE_DISPLAY_SETUP_FAIL when a CallbackManager exists, then
                // continues to the transition below.
                case MSG_PLAY_REQ:
                    Logger.error(LOG_TAG, "ERROR : play without setHiSightSurface");
                    CallbackManager callbackManager = callback.getCallbackManager();
                    if (callbackManager != null) {
                        callbackManager.postEvent(sessionId,
                            new Event(EVENT_PROJECTION_DEVICE_DISPLAY_SETUP_FAIL));
                    }
                    break;
                default:
                    return false;
            }
            // MSG_PLAY and MSG_PLAY_REQ both reach here and move to PlayingState; MSG_PLAY_RSP and
            // MSG_STOP_VTP_DELAY returned earlier without a transition.
            setDestState(playingState);
            return true;
        }
    }

    /**
     * Active playback; the playing flag mirrors this state for sendRemoteCtrlEvent.
     */
    private class PlayingState extends MethodTracer {
        private PlayingState() {
            super("HiSight-" + sessionId, "PlayingState");
        }

        @Override
        public void enter() {
            Logger.debug(LOG_TAG, "PlayingState enter. ");
            // As in PausedState, a failed media play posts a disconnect instead of reporting the
            // state.
            if (mediaManager.play()) {
                playing = true;
                sendState(STATE_PLAYING);
            } else {
                Logger.error(LOG_TAG, "media manager play error, so disconnect.");
                sendMessageWhat(MSG_DISCONNECT);
            }
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "PlayingState " + whatToString(msg.what));
            switch (msg.what) {
                // A pause requested by the RTSP side switches state directly, without calling
                // requestPause or arming the VTP stop timer; a local MSG_PAUSE does both.
                case MSG_PAUSE_REQ:
                    setDestState(pausedState);
                    break;
                case MSG_PAUSE_RSP:
                    break;
                case MSG_PAUSE:
                    moduleManager.requestPause();
                    enterPausedWithTimeout();
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Any earlier MSG_STOP_VTP_DELAY is removed first so only one 60000 ms countdown runs per
         * pause.
         */
        private void enterPausedWithTimeout() {
            removeMessages(MSG_STOP_VTP_DELAY);

            // stop the vtp stream if the pause lasts one minute
            int delayTime = 60000;
            sendMessageDelayed(obtainMessage(MSG_STOP_VTP_DELAY), delayTime);

            setDestState(pausedState);
        }

        @Override
        public void exit() {
            Logger.debug(LOG_TAG, "PlayingState exit.");
            playing = false;
        }
    }

    /**
     * Registered in the constructor as the state PausedState and PlayingState are added under; it
     * handles surface, window, RTCP offset, stream detection and disconnect messages.
     */
    private class ConnectedState extends MethodTracer {
        private ConnectedState() {
            super("HiSight-" + sessionId, "ConnectedState");
        }

        @Override
        public void enter() {
            Logger.debug(LOG_TAG, "ConnectedState enter. ");
            // connected lets the direct-call methods such as setMediaParams and readAvSyncData
            // work while this state or a state under it is current.
            connected = true;
            sendState(STATE_CONNECTED);
        }

        @Override
        public boolean processMessage(Message msg) {
            Logger.debug(LOG_TAG, "ConnectedState " + whatToString(msg.what));
            switch (msg.what) {
                case MSG_SET_SURFACE:
                    Surface surface = (Surface) msg.obj;
                    mediaManager.setSurface(surface);
                    break;
                // Same pattern as ConnectingState: request teardown, defer the message, and let
                // DisconnectingState stop the modules.
                case MSG_DISCONNECT:
                    moduleManager.requestTeardown();
                    deferMessage(msg);
                    setDestState(disconnectingState);
                    break;
                case MSG_SET_RC_PARA:
                    Bundle bundle = (Bundle) msg.obj;
                    if (bundle != null) {
                        applyRemoteCtrlParams(bundle);
                    } else {
                        Logger.debug(LOG_TAG, "SET_RC_PARA, bundle null.");
                    }
                    break;
                // offsetMs arrives boxed from ReportListener.onOffset and is unboxed here for the
                // media manager.
                case MSG_NOTIFY_OFFSET:
                    long offsetMs = (Long) msg.obj;
                    mediaManager.setRtcpOffset(offsetMs);
                    break;
                // timeout is the interval from notifyDetection. When isRecvPacketRecent returns
                // true, the callback gets a stream error event with -1 as its last argument and a
                // keep-alive is sent; if sending fails, teardown is requested. A false result only
                // logs.
                case MSG_DETECTION_START:
                    long timeout = (Long) msg.obj;
                    Logger.debug(LOG_TAG, "packet recv time threshold " + timeout);
                    if (mediaManager.isRecvPacketRecent(timeout)) {
                        if (callback != null) {
                            callback.notifyEventUpdate(sessionId,
                                EVENT_PROJECTION_DEVICE_MEDIA_STREAM_ERROR, device, "", -1);
                        }
                        if (!moduleManager.sendKeepAlive()) {
                            moduleManager.requestTeardown();
                        }
                    } else {
                        Logger.debug(LOG_TAG, "MSG_DETECTION_START audio stream is normal.");
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            Logger.debug(LOG_TAG, "ConnectedState exit.");
            connected = false;
        }
    }

    /**
     * Callbacks from the RTSP session controller. Socket and port queries answer synchronously and
     * return -1 outside ConnectingState; the others post messages so state changes happen on the
     * state machine thread.
     */
    private class ModuleEventListener implements SessionControl {
        @Override
        public int bindSockets() {
            if (getCurrentState() instanceof ConnectingState) {
                return mediaManager.bindSockets(device.getLocalIpAddress());
            }
            return -1;
        }

        @Override
        public int allocatePort(int vtpMode) {
            if (getCurrentState() instanceof ConnectingState) {
                return mediaManager.allocateReceivePort(device, vtpMode);
            }
            return -1;
        }

        @Override
        public boolean notifySetup(RtspCapability params, int mediaPort, int remoteCtrlPort) {
            if (getCurrentState() instanceof ConnectingState) {
                // The local capability's configure flag and media format maps replace the
                // negotiated values before posting, matching what applyCapability put in the
                // offer.
                if (capability != null && params != null) {
                    params.setSessionId(capability.getMediaCodecConfigureFlag());
                    params.setIntParams(capability.getMediaFormatIntegerMap());
                    params.setFloatParams(capability.getMediaFormatFloatMap());
                    params.setLongParams(capability.getMediaFormatLongMap());
                    params.setStringParams(capability.getMediaFormatStringMap());
                }
                // Both ports travel in arg1 and arg2, which handleSetup reads back as
                // media and remote control ports.
                sendMessage(obtainMessage(MSG_SETUP, mediaPort, remoteCtrlPort, params));
                return true;
            } else {
                Logger.error(LOG_TAG, "state error, " + getCurrentState());
            }
            return false;
        }

        @Override
        public boolean requestPlay() {
            // Requests from the RTSP side are accepted while connecting too; ConnectingState
            // defers them until setup finishes.
            if (isSessionActive()) {
                sendMessageWhat(MSG_PLAY_REQ);
                return true;
            }
            Logger.debug(LOG_TAG,
                "play request failed, state error: " + getCurrentStateName());
            return false;
        }

        @Override
        public boolean requestPause() {
            if (isSessionActive()) {
                sendMessageWhat(MSG_PAUSE_REQ);
                return true;
            }
            Logger.debug(LOG_TAG,
                "pause request failed, state error: " + getCurrentStateName());
            return false;
        }

        @Override
        public void notifyCustomParams(String playerCtlCap, String mediaCap) {
            // mediaCap is passed to the RTSP controller's setAlgorithm when a media manager
            // exists.
            Logger.info(LOG_TAG, "notifyModuleCustomParamsNegotiation in");
            if (mediaManager != null) {
                Logger.debug(LOG_TAG, "notify media negotiation.");
                moduleManager.setAlgorithm(mediaCap);
            }
        }

        @Override
        public void notifyEventChange(int module, int event, String info) {
            // A module or event of -1, or a null info string, is rejected; of the known modules
            // only MEDIA is forwarded, to mediaManager.onRtspAction, and the others are logged.
            if (module == -1
                || event == -1
                || info == null) {
                Logger.error(LOG_TAG, "notify event change fail, module " + module
                    + " event " + event + " param " + info);
                return;
            }
            Logger.debug(LOG_TAG, "notify event change module " + module
                + " event " + event);
            switch (module) {
                case MODULE_TYPE_RTSP:
                    Logger.debug(LOG_TAG, "rtsp notify event change, module " + module);
                    break;
                case MODULE_TYPE_CAST_PLUS_CTRL:
                    Logger.debug(LOG_TAG, "cast control notify event change, module " + module);
                    break;
                case MODULE_TYPE_MEDIA:
                    if (mediaManager != null) {
                        mediaManager.onRtspAction(event, info);
                    }
                    break;
                case MODULE_TYPE_REMOTE_CTRL:
                    if (remoteCtrlManager != null) {
                        Logger.debug(LOG_TAG,
                            "remote control notify event change, module " + module);
                    }
                    break;
                default:
                    Logger.error(LOG_TAG, "unknown module notify event change module "
                        + module);
                    break;
            }
        }

        /**
         * Errors and teardowns are posted as MSG_DISCONNECT with no state check, unlike
         * disconnect().
         */
        @Override
        public void notifyError() {
            Logger.error(LOG_TAG, "notifyError.");
            sendMessageWhat(MSG_DISCONNECT);
        }

        @Override
        public void notifyTeardown() {
            sendMessageWhat(MSG_DISCONNECT);
        }

        @Override
        public void notifyDetection(long interval) {
            // The interval is boxed into the message and read back as a Long by ConnectedState.
            Logger.debug(LOG_TAG, "notifyDetection.");
            sendMessageObj(MSG_DETECTION_START, interval);
        }
    }

    /**
     * RTCP statistics; only the clock offset is acted on, by posting MSG_NOTIFY_OFFSET for
     * ConnectedState, while loss rate and latency are logged.
     */
    private class ReportListener implements StatsListener {
        @Override
        public void onLossRate(double rate) {
            Logger.error(LOG_TAG, "onReport.");
        }

        @Override
        public void onOffset(long offsetMs) {
            Logger.debug(LOG_TAG, "onOffset." + offsetMs);
            sendMessageObj(MSG_NOTIFY_OFFSET, offsetMs);
        }

        @Override
        public void onUpdateLatency(long latencyMs) {
            Logger.error(LOG_TAG, "onUpdateLatency." + latencyMs);
        }
    }

    /**
     * Turns remote control results into MODULE_TYPE_REMOTE_CTRL setup messages for
     * ConnectingState, and disconnects or data errors into MSG_DISCONNECT.
     */
    private class RemoteControlListener implements StateListener {
        private String logTag = "RemoteControl ";

        @Override
        public void onConnectedSuccess() {
            Logger.debug(LOG_TAG, logTag + "onConnectedSuccess.");
            sendMessageArg(MSG_SETUP_SUCCESS, MODULE_TYPE_REMOTE_CTRL);
        }

        @Override
        public void onConnectedFail() {
            Logger.debug(LOG_TAG, logTag + "media onConnectedFail.");
            sendMessageArg(MSG_SETUP_FAILED, MODULE_TYPE_REMOTE_CTRL);
        }

        @Override
        public void onDisconnected() {
            Logger.debug(LOG_TAG, logTag + "media onDisconnected.");
            sendMessageWhat(MSG_DISCONNECT);
        }

        @Override
        public void onDataError() {
            Logger.debug(LOG_TAG, logTag + "onDataError ");
            sendMessageWhat(MSG_DISCONNECT);
        }
    }

    /**
     * Same mapping for the media module with MODULE_TYPE_MEDIA, plus size and network quality
     * updates.
     */
    private class MediaListener implements MediaCallback {
        private String logTag = "Media ";

        @Override
        public void onConnectedSuccess() {
            Logger.debug(LOG_TAG, logTag + "onConnectedSuccess.");
            sendMessageArg(MSG_SETUP_SUCCESS, MODULE_TYPE_MEDIA);
        }

        @Override
        public void onConnectedFail() {
            Logger.debug(LOG_TAG, logTag + "media onConnectedFail.");
            sendMessageArg(MSG_SETUP_FAILED, MODULE_TYPE_MEDIA);
        }

        @Override
        public void onDisconnected() {
            Logger.debug(LOG_TAG, logTag + "media onDisconnected.");
            sendMessageWhat(MSG_DISCONNECT);
        }

        @Override
        public void onDataError() {
            Logger.debug(LOG_TAG, logTag + "onDataError ");
            sendMessageWhat(MSG_DISCONNECT);
        }

        @Override
        public void onSsrcError(int receivedSsrc, int expectSsrc) {
        }

        @Override
        public void onRtpError(String message) {
        }

        @Override
        public void onRecvPesExpand(byte[] data) {
        }

        /**
         * The decoded video size is passed to remoteCtrlManager; nothing happens once
         * DisconnectedState.enter has cleared device.
         */
        @Override
        public void onSizeChanged(int width, int height) {
            // devices of type 4 do not take display size updates
            if (device != null && device.getDeviceType() != 4) {
                Logger.debug(LOG_TAG, "onMediaFormatChange , width:" + width
                    + "height:" + height);
                remoteCtrlManager.setDisplaySize(width, height);
            }
        }

        @Override
        public void onRecvCsrc(int[] csrc) {
        }

        @Override
        public void onSequenceError(int ssrc, int oldSeq, int currSeq) {
        }

        @Override
        public void onDisplayInfoChange(int displayMode, int videoWidth, int videoHeight,
            int rotation, boolean navBarShowing) {
            Logger.error(LOG_TAG, "onHuaweiRtpExpandDisplayInfoChange,"
                + " displayMode: " + displayMode + " videoWidth: " + videoWidth
                + " videoHeight: " + videoHeight);
        }

        @Override
        public void onNetworkQualityChanged(int level) {
            // The quality level goes out as the last argument of a stream error event, where the
            // detection path sends -1.
            if (callback != null) {
                callback.notifyEventUpdate(sessionId, EVENT_PROJECTION_DEVICE_MEDIA_STREAM_ERROR,
                    device, "", level);
            }
        }
    }
}
