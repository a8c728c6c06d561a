/*
 * Accepts connections from phones and PCs over a TcpModule and turns their messages into local
 * actions: mirror playback, photo, video, audio and file playback, injected keys, mouse and touch,
 * an annotation overlay, volume changes and speaker or lock changes. A lazily built singleton
 * attaches three callback objects (message, multimedia and speaker-control) to the TcpModule in
 * its constructor. startServer then starts input injection, the device-search responder and the
 * TCP listener, and stopServer and destroyServer undo those steps. Connected users are tracked by
 * client id in ConnectedUserManager, and their players are found or created through
 * FourPlayerActivity under the same id. Replies to clients mostly go out on ThreadPoolManager
 * threads, while speaker-control changes are posted to the main-looper handler. Shared state
 * includes two locks, the isAnnotation flag, the per-client AudioTrack map and the injection
 * readiness code.
 */
package com.synenia.castscreen.screenshare.androidreceiver;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.horion.libs.Mouse;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.socket.IMessageProcessor;
import com.synenia.castscreen.screenshare.androidreceiver.socket.IMultimediaProcessor;
import com.synenia.castscreen.screenshare.androidreceiver.socket.ISpeakerControlProcessor;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.androidreceiver.socket.TcpModule;
import com.synenia.castscreen.screenshare.androidreceiver.socket.data.AACMediaFormat;
import com.synenia.castscreen.screenshare.androidreceiver.uinput.BasicScreen;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectTipDialogManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedViewManager;
import com.synenia.castscreen.screenshare.connectedmanager.MirrorDataInfo;
import com.synenia.castscreen.screenshare.connectedmanager.SupportFunctionInfo;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.fileshare.FilePlayMessageContent;
import com.synenia.castscreen.screenshare.fileshare.FileShareServer;
import com.synenia.castscreen.screenshare.finder.DeviceSearchResponser;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.player.IPlayerControlListener;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.player.mirror.MirrorShareManager;
import com.synenia.castscreen.screenshare.tvscreen.ScreenActivity;
import com.synenia.castscreen.screenshare.tvscreen.ScreenService;
import com.synenia.castscreen.screenshare.tvscreen.annotation.AnnotationManager;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.JsonHelper;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ManufacturerTools;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.download.DownloadFileUtils;
import com.synenia.castscreen.screenshare.utils.hid.HidPackage;
import com.synenia.castscreen.screenshare.utils.httpd.HttpServer;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 安卓手机接收其他手机的连接请求
 */
public class AndroidReceiver {

    private final static String TAG = AndroidReceiver.class.getSimpleName();
    private final static int limitSize = 2;

    private static final String TYPE = "_kshare_http._tcp.";


    /**
     * Held around the getPlayerShareManager calls that pass a nonzero mixer code, which are the
     * calls that may create a player view. These are in onMirrorVideoResolution, dealDialogResult
     * and onDefaultProcessor, so view creation for different requests runs one at a time.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Makes each onTvScreenStart run its eligibility check, activity launch and setTvScreenState
     * write as one step, so two concurrent start requests cannot both pass the check before either
     * has recorded its state.
     */
    private Lock tvScreenLock = new ReentrantLock();

    private NsdManager nsdManager = null;
    private NsdManager.RegistrationListener registrationListener;

    /**
     * Always the application context, because the constructor calls getApplicationContext. The
     * long-lived singleton therefore never holds an activity, and activities started from it need
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    private FileShareServer fileShareServer;
    /**
     * Port handed to mTcpModule.startServer each time startServer runs.
     */
    public static final int DEFAULT_PORT = 6666;

    /**
     * Bound to the main looper. Used for the delayed ScreenService stop and for every
     * speaker-control change.
     */
    private Handler handler;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built object.
     * destroyServer sets it back to null, so the next getInstance call builds a fresh receiver.
     */
    private static volatile AndroidReceiver instance;
    /**
     * Set to null by destroyServer. startServer rebuilds it and re-attaches the three processors
     * when it finds it null.
     */
    private TcpModule mTcpModule;

    private PreferenceUtils preferenceUtils;

    /**
     * On-screen pointer whose position comes from onControllerMouseAbs and whose icon comes from
     * onControllerMouseCursorBitmap.
     */
    private Mouse mouseCursor;

    /**
     * Fetched lazily the first time a mirror request needs approval. Until then it stays null,
     * which is why the stop and disconnect handlers check it before closing a dialog.
     */
    private ConnectTipDialogManager connectTipDialogManager;

    //手机多屏互动投屏时是否正在批注
    private boolean isAnnotation;

    /**
     * Draws client annotations over the screen. Its shape follows the real display size and is
     * updated on every display event by changeRotation.
     */
    private AnnotationManager annotationManager;
    /**
     * One streaming AudioTrack per client while wireless talk is active. An entry here makes
     * onMirrorAudioFrame write that client's audio to the track instead of the player. Entries are
     * released and removed on talk stop or on disconnect.
     */
    private Map<Long, AudioTrack> audioTrackMap = new HashMap<>();

    /**
     * Order matters: the processors are attached before anything can call into the module, and the
     * injector and annotation layers are sized to the full physical display before the file server
     * starts and the display listener is registered.
     */
    private AndroidReceiver(Context context) {
        this.context = context.getApplicationContext();

        handler = new Handler(Looper.getMainLooper());

        preferenceUtils = PreferenceUtils.getInstance(context);

        if (mTcpModule == null) {
            mTcpModule = new TcpModule();
        }
        // The three processor fields are assigned by their field initializers, which Java runs
        // before the constructor body whatever their position in the class, so they are already
        // non-null here.
        mTcpModule.setMessageProcessor(messageProcessor);
        mTcpModule.setMultimediaProcessor(multimediaProcessor);
        mTcpModule.setSpeakerControlProcessor(speakerControlProcessor);

        // Loads the Ijk player native libraries before any player view can be created.
        IjkMediaPlayer.loadLibrariesOnce(null);

        basicScreen = new BasicScreen(context);
        mouseCursor = new Mouse(context);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the whole panel including system bars. On a 1920x1080 panel both
        // basicScreen and annotationManager get the shape 1920x1080.
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        basicScreen.setShape(displayMetrics.widthPixels, displayMetrics.heightPixels);

        annotationManager = new AnnotationManager(context);
        annotationManager.setShape(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Starts the HTTP file-share server that serves downloads, the app list and screenshots.
        ritialShare();

        ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .registerDisplayListener(mDisplayListener, null);
    }

    /**
     * Returns null only when no instance exists yet and context is null. Once an instance exists,
     * the context argument is ignored, so later callers may pass anything.
     */
    public static AndroidReceiver getInstance(Context context) {
        if (instance == null) {
            if (context == null)
                return null;
            synchronized (AndroidReceiver.class) {
                if (instance == null) {
                    instance = new AndroidReceiver(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Tears down any previous FileShareServer and builds a new one on an HttpServer at port 18881.
     * restartServer calls this again to rebuild it. If HttpServer throws IOException, the trace is
     * printed and create receives null.
     */
    private void ritialShare() {
        if (fileShareServer != null) {
            fileShareServer.destroy();
        }

        HttpServer httpServer = null;
        try {
            httpServer = new HttpServer(18881);
        } catch (IOException e) {
            e.printStackTrace();
        }

        fileShareServer = new FileShareServer();
        fileShareServer.create(httpServer, context);
        fileShareServer.setPackageManager(context.getPackageManager());

    }

    /**
     * Also handed to DownloadFileUtils so a download can report back to the requesting client.
     */
    public TcpModule getTcpModule() {
        return mTcpModule;
    }

    /**
     * Synchronized so that concurrent starts do not each build a TcpModule. The return of
     * startInjection is kept in isUinputReady and later told to each new client. Everything is
     * skipped when Constant.needKShare() is false.
     */
    public synchronized void startServer() {
        if (Constant.needKShare()) {
            isUinputReady = basicScreen.startInjection();
            startFinderServer();
            if (mTcpModule == null) {
                mTcpModule = new TcpModule();
                mTcpModule.setMessageProcessor(messageProcessor);
                mTcpModule.setMultimediaProcessor(multimediaProcessor);
                mTcpModule.setSpeakerControlProcessor(speakerControlProcessor);
            }
            mTcpModule.startServer(DEFAULT_PORT);
        }

    }

    /**
     * Disconnects only Android_Phone users; users in other modes stay connected. The TCP listener
     * itself keeps running here, and only destroyServer stops it.
     */
    public void stopServer() {
        if (Constant.needKShare()) {
            for (ConnectedUser user : ConnectedUserManager.getInstance(context).getConnectedList()) {
                if (user.getClientMode() == ClientMode.Android_Phone) {
                    mTcpModule.disconnect(user.getClient());
                }
            }
            basicScreen.stopInjection();
            stopFinderServer();
        }

    }

    /**
     * Full teardown: stops the listener, destroys the module and the file server, and clears both
     * mTcpModule and the singleton. The next getInstance call therefore builds a new receiver with
     * fresh processors.
     */
    public void destroyServer() {

        if (Constant.needKShare()) {
            stopServer();
            mTcpModule.stopServer();
            mTcpModule.destroy();
            if (fileShareServer != null)
                fileShareServer.destroy();
            mTcpModule = null;
            instance = null;
        }
    }

    /**
     * Reopens the device-search responder and rebuilds the file-share server, leaving the TCP
     * listener and input injection untouched.
     */
    public void restartServer(){
        if(Constant.needKShare()) {
            startFinderServer();
            ritialShare();
        }
    }

    /**
     * Stays -1 until startServer records the result of basicScreen.startInjection.
     * onClientConnected sends it as a 4-byte MSG_FUNCTION_CONTROLLER value to every new client.
     */
    private int isUinputReady = -1;

    private void stopFinderServer() {
        DeviceSearchResponser.getInstance(context).close();
    }

    /**
     * Closes first, so a repeated start always reopens the responder from a closed state.
     */
    private void startFinderServer() {
        stopFinderServer();
        DeviceSearchResponser.getInstance(context).open();
    }

    private NsdManager.RegistrationListener initRegistrationListener() {
        return new NsdManager.RegistrationListener() {

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {

            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo,
                                               int errorCode) {
            }

        };
    }

    /**
     * Runs on a pool thread and sends the current screen code to every connected non-AirPlay user.
     * The code is an empty string when the screen-code switch is off. AirPlay users are skipped,
     * so their ids never reach mTcpModule.sendString.
     */
    public void notifyScreenCode() {
        ThreadPoolManager.getInstance().execute(() -> {
            List<ConnectedUser> connectedUsers = ConnectedUserManager
                    .getInstance(context).getConnectedList();
            String screenCode = "";
            if (preferenceUtils.getScreenCodeSwitch()) {
                screenCode = preferenceUtils.getScreenCode();
            }
            int size = connectedUsers.size();
            for (int i = 0; i < size; i++) {
                ConnectedUser user = connectedUsers.get(i);
                if (user.getClientMode() != ClientMode.AirPlay) {
                    mTcpModule.sendString(user.getClient(),
                            MessageType.MSG_SCREEN_CODE,
                            screenCode);
                }
            }
        });
    }

    /**
     * Input injector. It is sized in the constructor, its touch area is set by
     * onTvScreenResolution and reset to 0x0 by reTvScreenStop, and injection is started and
     * stopped by startServer and stopServer.
     */
    private BasicScreen basicScreen;

    private OnePlayerManager getOnePlayerManager(long client) {
        return FourPlayerActivity.getPlayer(client);
    }

    public boolean isSlideClient(long client) {
        return ConnectedUserManager.getInstance(context).isSlideClient(client);
    }

    /**
     * Closes only the local side: it stops the player view and marks the mirror stopped in
     * ConnectedUserManager. No message goes to the client; closePlayerByClientId adds the
     * interrupt message.
     */
    private void CloseDisplayer(long client) {
        FourPlayerActivity.stop(client);
        ConnectedUserManager.getInstance(context).stopMirror(client);
    }

    /**
     * Maps the IP to a client id for AirPlayReceiver. A null or empty IP closes client id 0L.
     */
    public void closeAirPlay(String ip) {
        AirPlayReceiver airPlayReceiver = AirplayBuilder.build(context);
        if (airPlayReceiver != null) {
            airPlayReceiver.closePlayerByClientId(ip != null && ip.length() > 0
                    ? Constant.convertIpToClientId(ip) : 0L);
        }

    }

    /**
     * 停止多屏互动服务
     */
    public void reTvScreenStop() {
        // Annotation is closed and the touch area is zeroed before the service is stopped, so no
        // further client touch is mapped onto the screen.
        if (isAnnotation) {
            isAnnotation = false;
            annotationManager.setTouchScreen(0, 0);
            annotationManager.closeAnnotation();
        }
        basicScreen.setTouchScreen(0, 0);
        // stopService runs 50 ms later on the main thread, after the touch reset above has been
        // applied.
        handler.postDelayed(() -> {
            Intent intentStop = new Intent(context, ScreenService.class);
            AndroidReceiver.this.context.stopService(intentStop);
        }, 50);
    }

    private boolean isTencentRunning() {

        return ManufacturerTools.isTecentRunning();
    }

    /**
     * Finds or builds the share manager for a client. A mixer code of 0 only looks up an existing
     * player. A positive code creates one: reRitialPlayer for wireless-talk users, newPlayerView
     * for others. A player without a manager then gets one of that type, the shared control
     * listener, and a view. An existing manager of another type is returned unchanged, so callers
     * check its type. It returns null for an unknown user, when FourPlayerActivity has no
     * instance, or when no player exists.
     */
    private BaseShareManager checkForPlayerWhenCommon(long client, int requestMixerCode) {
        ConnectedUser connectedUser = ConnectedUserManager.getInstance(context)
                .getUserByClient(client);
        if (connectedUser == null)
            return null;
        OnePlayerManager playerManager = null;
        if (requestMixerCode > 0) {
            FourPlayerActivity fpa = FourPlayerActivity.getInstance(context);
            if (fpa != null) {
                if (connectedUser.isWirlessTalk())
                    playerManager = fpa.reRitialPlayer(client, requestMixerCode);
                else {
                    playerManager = fpa.newPlayerView(client);
                }
            }
        } else {
            playerManager = FourPlayerActivity.getPlayer(client);

        }
        if (playerManager != null) {
            BaseShareManager baseShareManager = playerManager.getCurrentShareManager();
            if (baseShareManager == null && requestMixerCode > 0) {
                playerManager.setCurrentShareManager(requestMixerCode);
                playerManager.setPlayerControlListener(mPlayerControlListener);
                baseShareManager = playerManager.getCurrentShareManager();
                if (baseShareManager != null)
                    baseShareManager.createView();
            }
            return baseShareManager;
        }
        return null;
    }

    /**
     * Closes locally and then sends MSG_INTERRUPT_MIRROR so the client also stops sending.
     */
    public void closePlayerByClientId(long clientId) {
        CloseDisplayer(clientId);
        sendInterruptInfo(clientId);
    }


    /**
     * Lookup only: mixer code 0 never creates a player, so callbacks using this overload do
     * nothing before a player exists.
     */
    private BaseShareManager getPlayerShareManager(long client) {
        return getPlayerShareManager(client, 0);
    }

    private BaseShareManager getPlayerShareManager(long client, int requestMixerCode) {
        return checkForPlayerWhenCommon(client, requestMixerCode);
    }

    /**
     * A lock is active when getLockClient() is at least 0. The lock client and the current speaker
     * are always let through. For example, with lock client 5 and speaker 7, client 9 is blocked
     * and sent MSG_MIRROR_LOCK and then MSG_INTERRUPT_MIRROR, while client 7 passes.
     */
    private boolean isPlayerLocked(long client) {
        ConnectedUserManager manager = ConnectedUserManager.getInstance(context);
        if (manager.getLockClient() >= 0 && manager.getLockClient() != client &&
                manager.getSpeakClient() != client) {
            sendLockedInfo(client);
            return true;
        }
        return false;
    }

    /**
     * A null name is ignored, leaving any stored name in place.
     */
    private void updateConnectName(long client, String playerName) {
        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
        if (playerName != null) {
            connectedUserManager.setConnectedName(client, playerName);
        }
    }

    /**
     * Renames the player's label only if the client already has a player.
     */
    public void updatePlayerName(long client, String playerName) {
        OnePlayerManager playerManager = getOnePlayerManager(client);
        if (playerManager != null)
            playerManager.setClientName(playerName);
    }

    /**
     * Falls back to Constant.getBaseUrl plus a fixed upload path when the file server is missing
     * or returns no URL.
     */
    public String getDownLoadFileUrl() {
        String url = fileShareServer != null ? fileShareServer.getDownloadUrl(context) : null;
        if (url == null) {
            url = Constant.getBaseUrl() + "getUpload?app_id=rk3399";
        }
        return url;

    }

    /**
     * Handlers for the messages TcpModule dispatches for each client id. Most of them look the
     * user up in ConnectedUserManager and act on that client's player.
     */
    private IMessageProcessor messageProcessor = new IMessageProcessor() {
        @Override
        public void onVersionCode(long client, int version) {

        }

        // Rejects the connection first, then either keeps a known reconnect or records a new
        // Android_Phone user and sends the handshake from a pool thread.
        @Override
        public void onClientConnected(long client, String ip) {
            LogUtils.i(TAG, "onClientConnected:client=" + client + ",ip=" + ip);
            ConnectedUserManager connectedUserManager = ConnectedUserManager
                    .getInstance(context);
            // In TV mode only one user may be connected at a time, so any further connection is
            // dropped and the user sees a toast.
            if (preferenceUtils.getTvMode() && connectedUserManager.isConnected()) {
                mTcpModule.disconnect(client);
                ToastUtils.showThreadShortToast(context.getApplicationContext(),
                        context.getString(R.string.str_tv_mode_connected));
                return;
            }
            // A system setting value of 0 turns casting off and the client is dropped silently. A
            // missing setting counts as 1, so casting stays enabled.
            if (Settings.System.getInt(context.getContentResolver(),
                    "switch_screencast", 1) == 0) {
                mTcpModule.disconnect(client);
                return;
            }

            // Runs before the duplicate check, so buffers are bound even when an existing record
            // is kept.
            mTcpModule.bindJniBuffer(client, true, true);
            ConnectedUser connectedUser = connectedUserManager.getUserByClient(client);
            // A reconnect from the same IP by a user that already has a name keeps its record and
            // returns before the handshake below. Any other existing record for this id is
            // replaced by a fresh Android_Phone entry.
            if (connectedUser != null) {
                if (connectedUser.getIp().equals(ip)) {
                    if (connectedUser.getName() != null && connectedUser.getName().length() > 0) {
                        return;
                    }
                }

                connectedUserManager.removeConnected(client);
            }
            connectedUserManager.addConnected(ip, client, ClientMode.Android_Phone);
            // Handshake order: screen code, version int, injection readiness, supported-function
            // JSON, then the speaker notification.
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String screenCode = "";
                    if (preferenceUtils.getScreenCodeSwitch()) {
                        screenCode = preferenceUtils.getScreenCode();
                    }
                    mTcpModule.sendString(client,
                            MessageType.MSG_SCREEN_CODE,
                            screenCode);
                    byte[] clientBuffer = new byte[4];
                    TypeUtil.intToByteArray(11, clientBuffer, 0);
                    mTcpModule.sendData(client,
                            MessageType.MSG_VERSION_CODE,
                            clientBuffer, 0, 4);

                    // Tells the client whether injected remote input works here; the value is -1
                    // before startServer has run.
                    byte[] clientBufferReady = new byte[4];
                    TypeUtil.intToByteArray(isUinputReady, clientBufferReady, 0);
                    mTcpModule.sendData(client,
                            MessageType.MSG_FUNCTION_CONTROLLER,
                            clientBufferReady, 0, 4);
                    SupportFunctionInfo supportFunctionInfo
                            = new SupportFunctionInfo();
                    // HEIC support is advertised only from Android P (API 28) onward.
                    supportFunctionInfo.setSupportHEIC(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
                    mTcpModule.sendString(client,
                            MessageType.MSG_SUPPORT_FUNCTION_INFO,
                            JsonHelper.toJson(supportFunctionInfo));
                    connectedUserManager.notifySpeakerChange(client);
                }
            });

        }


        // An empty or null name becomes the localized placeholder, so a user always ends up with a
        // non-empty name. A later reconnect from the same IP then takes the early return in
        // onClientConnected.
        @Override
        public void onClientName(long client, String playerName) {
            LogUtils.i(TAG, "onClientName:client=" + client + ",name=" + playerName);
            if (TextUtils.isEmpty(playerName))
                playerName = context.getString(R.string.str_user_null_name);
            updateConnectName(client, playerName);
        }

        // The raw int becomes a ClientMode. That mode later picks the version-check branch and
        // decides whether disconnect or stop goes through AirPlay.
        @Override
        public void onClientMode(long client, int type) {
            LogUtils.i(TAG, "onClientMode:client=" + client + ",mode=" + ClientMode.fromValue(type));

            ConnectedUserManager.getInstance(context).setConnectedMode(client, ClientMode.fromValue(type));

        }

        // Runs on a pool thread. Android_Phone, Windows and TypeC users whose version string is
        // not the latest per HidPackage are sent fixed version bytes and shown an update toast.
        // Other modes and unknown users are ignored.
        @Override
        public void onVersionCode(long client, String VersionCodeString) {
            LogUtils.d(TAG,"getClient VersionCodeString:"+VersionCodeString);
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (context == null) return;
                    ConnectedUser connectedUser = ConnectedUserManager
                            .getInstance(context).getUserByClient(client);
                    if (connectedUser != null) {
                        switch (connectedUser.getClientMode()) {
                            case Android_Phone:
                                if(!HidPackage.isLastAndroidMobileVersion(VersionCodeString)){
                                    byte[] name = TypeUtil.getVersionBytes("33");
                                    mTcpModule.sendData(client, MessageType.MSG_VERSION_CODE, name, 0, name.length);
                                    ToastUtils.showThreadShortToast(context, context.getResources().getString(R.string.toast_update_version_android));
                                }
                                break;
                            case Windows:
                            case TypeC:
                                if(!HidPackage.isLastPcVersion(VersionCodeString)){
                                    byte[] name = TypeUtil.getVersionBytes("1.0.29.0");
                                    mTcpModule.sendData(client, MessageType.MSG_VERSION_CODE, name, 0, name.length);
                                    ToastUtils.showThreadShortToast(context, context.getResources().getString(R.string.toast_update_version_pc));
                                }
                                break;
                            default:
                                break;

                        }
                    }


                }
            });

        }


        @Override
        public void onTvScreenStart(long client) {
            // Sharing this screen back to a client is allowed only while isOnlyReverseMirror
            // holds, and then only for the speaker client or for a client whose mode is neither
            // Android nor iOS. The fail code is 0 when the client is not eligible and 1 when the
            // mode does not allow it.
            Log.d("fangr" + TAG, "------- onTvScreenStart  client = " + client);
            tvScreenLock.lock();
            try {
                ConnectedUser connectedUser = ConnectedUserManager
                        .getInstance(context).getUserByClient(client);
                if (ConnectedUserManager
                        .getInstance(context).isOnlyReverseMirror()) {

                    if (ConnectedUserManager
                            .getInstance(context).getSpeakClient() == client ||
                            (connectedUser != null &&
                                    !Constant.isAndroidOrIos(connectedUser.getClientMode()))) {

                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from
                        // the application context. The extras tell ScreenActivity which client it
                        // serves.
                        Intent intent = new Intent(context, ScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("tvScreen", true);
                        intent.putExtra("tvScreenClient", client);
                        context.startActivity(intent);
                        ConnectedUserManager
                                .getInstance(context).setTvScreenState(client, true);

                    } else {
                        sendTvScreenFail(client, 0);
                    }
                } else {
                    sendTvScreenFail(client, 1);
                }

            } finally {
                tvScreenLock.unlock();
            }


        }

        @Override
        public void onTvScreenStop(long client) {
            // Acts only when this client is currently in reverse-mirror state, so a stop from any
            // other client changes nothing.
            Log.d("fangr" + TAG, "------- onTvScreenStop  client = " + client);
            if (ConnectedUserManager
                    .getInstance(context).isReverseMirror(client)) {
                ConnectedUserManager
                        .getInstance(context).setTvScreenState(client, false);
                reTvScreenStop();
            }

        }


        @Override
        public void onMirrorAacMediaFormat(long client, byte[] data, int codecType) {
            // Lookup only, so a format that arrives before the player exists is dropped.
            Log.d("fangr" + TAG, "------- onMirrorAacMediaFormat  client = " + client + "pos = " + codecType);
            if (isPlayerLocked(client))
                return;
            AACMediaFormat format = AACMediaFormat.form(data, codecType);

            BaseShareManager shareManager = getPlayerShareManager(client);

            if (shareManager != null) {
                shareManager.updateAacMediaFormat(format);
            }


        }

        // Payload layout: int width at 0, int height at 4, rotation or video type at 12 when the
        // array has at least 16 bytes, and a nonzero audio flag at 16 when it has at least 20.
        // Bytes 8 to 11 are not read. A 12-byte payload gives rotation 0 and no audio.
        @Override
        public void onMirrorVideoResolution(long client, byte[] data) {

            LogUtils.i(TAG, "now thread =" + Thread.currentThread());
            ConnectedUser connectedUser = ConnectedUserManager
                    .getInstance(context).getUserByClient(client);
            if (connectedUser != null) {
                int width = TypeUtil.byteArrayToInt(data, 0);
                int height = TypeUtil.byteArrayToInt(data, 4);
                int rotation = 0;
                if (data.length >= 16)
                    rotation = TypeUtil.byteArrayToInt(data, 12);
                boolean hasAudio = false;
                if (data.length >= 20)
                {
                    hasAudio = TypeUtil.byteArrayToInt(data, 16) != 0;
                }

                LogUtils.i(TAG, "onMirrorVideoResolution:client=" + client + ",width=" + width
                        + ",height=" + height + ", videoType=" + rotation + ", Audio AAC=" + hasAudio);
                // The lock check comes after parsing, so even a locked request is logged with its
                // size. A width or height of zero or less is dropped without a reply.
                if (isPlayerLocked(client))
                    return;
                if (width <= 0 || height <= 0) {
                    return;
                }
                AgreeResult tempAgree = connectedUser.getAgreeResult();

                // Proceeds without asking when the user is sharing or has ALWAYS_AGREE. Any other
                // result is reset to CANCEL, so the next resolution message asks again. Otherwise
                // the payload is parked in a dialog, and dealDialogResult replays it once the
                // dialog is answered.
                if (connectedUser.isShare() || tempAgree == AgreeResult.ALWAYS_AGREE) {//连接授权结果
                    if (tempAgree != AgreeResult.ALWAYS_AGREE) {
                        connectedUser.setAgreeResult(AgreeResult.CANCEL);
                    }
                    lock.lock();

                    BaseShareManager shareManager = null;
                    try {
                        shareManager = getPlayerShareManager(client, Constant.TYPE_MIRROR);
                    } finally {
                        lock.unlock();
                    }

                    // When the client already has a non-mirror manager, such as photo playback,
                    // the mirror is refused with an interrupt.
                    if (shareManager instanceof MirrorShareManager) {
                        shareManager.updateVideoResolution(width, height, rotation, hasAudio, client);

                    } else {
                        sendInterruptInfo(client);
                    }
                } else {
                    if (connectTipDialogManager == null) {
                        connectTipDialogManager = ConnectTipDialogManager.getInstance(context);
                    }

                    MirrorDataInfo mirrorDataInfo = new MirrorDataInfo(client, data, Constant.TYPE_MIRROR);

                    connectTipDialogManager.openDialog(mirrorDataInfo);


                    // While the dialog waits, the client is sent a quality request for the same
                    // size with fixed extra arguments 5 and 0.
                    ThreadPoolManager.getInstance().execute(() -> {
                        mTcpModule.requestVideoQuality(client, width, height, 5, 0);
                    });
                }
            }

        }

        @Override
        public void onMirrorStop(long client) {
            // iOS users that are not in wireless talk are closed through the AirPlay receiver by
            // IP. All other users close their player and any pending approval dialog.
            LogUtils.i(TAG, "onMirrorStop:client=" + client);
            ConnectedUser user = ConnectedUserManager.
                    getInstance(AndroidReceiver.this.context).getUserByClient(client);
            if (user != null && user.getClientMode() == ClientMode.IOS && !user.isWirlessTalk) {
                closeAirPlay(user.getIp());
            } else {
                CloseDisplayer(client);
                if (connectTipDialogManager != null)
                    connectTipDialogManager.closeDialog(client);
            }
        }

        @Override
        public void onClientDisconnect(long client, boolean active) {
            // Cleans up in order: reverse-mirror state and service, annotation, player, dialog,
            // wireless-talk track. The user record is removed last, so every lookup above still
            // finds it.
            LogUtils.i(TAG, "onClientDisconnect:client=" + client);
            if (ConnectedUserManager
                    .getInstance(context).isReverseMirror(client)) {
                ConnectedUserManager
                        .getInstance(context).setTvScreenState(client, false);

                reTvScreenStop();
                if (isAnnotation) {
                    isAnnotation = false;
                    annotationManager.closeAnnotation();
                }
            }

            CloseDisplayer(client);

            if (connectTipDialogManager != null)
                connectTipDialogManager.closeDialog(client);


            // Removing the track before releasing it means no later audio frame can be routed to
            // it.
            AudioTrack audioTrack = audioTrackMap.remove(client);
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
            }

            ConnectedUserManager
                    .getInstance(context).removeConnected(client);

        }

        @Override
        public void onMirrorVideoFrame(long client, ByteBuffer buffer, int size) {
            // Video frames go straight to FourPlayerActivity with a presentation time of 0.
            Log.d("fangr" + TAG, " ---------- onMirrorVideoFrame   client = " + client + "length = " + size);

            FourPlayerActivity.sendMirrorVideoFrame(client, buffer, 0L, size);

        }

        @Override
        public void onMirrorAudioFrame(long client, ByteBuffer buffer, int size) {
            // A client in wireless talk has its audio written to its track, blocking, and only
            // while the track is playing; otherwise the frame is dropped. Clients without a track
            // send audio to their player.
            AudioTrack audioTrack = audioTrackMap.get(client);
            if (audioTrack != null) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.write(buffer, size, AudioTrack.WRITE_BLOCKING);
                }
            } else {
                FourPlayerActivity.sendMirrorAudioFrame(client, buffer, size);
            }
        }

        @Override
        public void onMirrorRotation(long client, int rotation) {
            // Lookup only; a rotation message before the player exists is ignored.
            BaseShareManager shareManager = getPlayerShareManager(client);

            if (shareManager != null) {
                shareManager.mirrorRotation(rotation);
            }
        }

        // 遥控端按键码映射为系统按键
        @Override
        public void onControllerKeyClick(int key) {
            // Each listed code is turned into a system key event, except one code that mutes
            // music. Any other code goes unchanged to basicScreen.keyClick with a second argument
            // of 0.
            switch (key) {
                case 61197:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
                    break;
                case 61273:
                    // Muting needs the volume preference. From API 23 it uses ADJUST_MUTE with the
                    // volume UI shown; earlier versions use setStreamMute. When the preference is
                    // off, a toast is shown instead.
                    if (preferenceUtils.getVolume()) {

                        AudioManager audioManager
                                = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
                        } else {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        }
                    } else {
                        ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_unable_volume));
                    }
                    break;
                case 63236:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_HOME);
                    break;
                case 63238:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_BACK);
                    break;
                case 61265:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                    break;
                case 61266:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                    break;
                case 61267:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                    break;
                case 61268:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                    break;
                case 61269:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_UP);
                    break;
                case 61270:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_DOWN);
                    break;
                case 61275:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_PAGE_UP);
                    break;
                case 61276:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_PAGE_DOWN);
                    break;
                case 61277:
                    DeviceUtils.sendKeyEvent(KeyEvent.KEYCODE_DEL);
                    break;
                default:
                    basicScreen.keyClick(key, 0);
            }
        }

        @Override
        public void onControllerMouseMove(int x, int y) {
            // Relative moves are injected with no client id, so every connected controller drives
            // the same pointer.
            basicScreen.mouseRelativeMove(x, y);
        }

        // Maps the client's absolute point into the mirror view, then offsets it by the view's
        // screen position. For example, a view at (100,50) sized 960x540 and the point (640,360)
        // of 1280x720 give 100+640*960/1280=580 and 50+360*540/720=320. Multiplying before
        // dividing keeps integer precision. Non-mirror managers and zero-size views are ignored.
        @Override
        public void onControllerMouseAbs(long client, int x, int y, int width, int height) {
            BaseShareManager baseShareManager = getPlayerShareManager(client);
            if (baseShareManager instanceof MirrorShareManager) {
                int location[] = new int[2];
                MirrorShareManager mirrorShareManager = ((MirrorShareManager) baseShareManager);
                int sx = mirrorShareManager.getViewWidth();
                int sy = mirrorShareManager.getViewHeight();
                mirrorShareManager.getViewLocation(location);
                if (sx == 0 || sy == 0)
                    return;
                // View size and position are read on the calling thread; only the arithmetic and
                // the cursor update run on the pool.
                ThreadPoolManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        int newX = location[0] + x * sx / width;
                        int newY = location[1] + y * sy / height;
                        mouseCursor.setCursorPos(newX, newY);
                    }
                });


            }


        }

        // Cursor packet: a 32-byte header with little-endian ints, hotspot x at 4, hotspot y at 8,
        // width at 12, height at 16 and pixel byte count at 20, followed by the pixels at offset
        // 32. Bytes 0 to 3 and 24 to 31 are not read.
        @Override
        public void onControllerMouseCursorBitmap(long client, byte[] data) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (data == null || data.length < 32) {
                        return;
                    }
                    int hotx = TypeUtil.byteArrayToIntLE(data, 4);
                    int hoty = TypeUtil.byteArrayToIntLE(data, 8);
                    int width = TypeUtil.byteArrayToIntLE(data, 12);
                    int height = TypeUtil.byteArrayToIntLE(data, 16);
                    int datasize = TypeUtil.byteArrayToIntLE(data, 20);
                    // The size must be positive and equal width*height*4, computed as a long so a
                    // large header cannot overflow int. The pixels must also fit after the header.
                    // A 32x32 cursor needs datasize 4096 and at least 4128 bytes.
                    if (width <= 0 || height <= 0
                            || (long) width * height * 4 != datasize
                            || datasize > data.length - 32) {
                        LogUtils.i("HQ", "Check cursor icon error ....width=" + width + ", height=" + height + ", datasize=" + datasize);
                        return;
                    }
                    int pixelCount = width * height;
                    int pixels[] = new int[pixelCount];

                    // 像素数据从偏移32开始，每像素4字节，按小端组合为ARGB
                    for (int i = 0; i < pixels.length; i++) {
                        // Byte 0 becomes the lowest 8 bits of the ARGB int (blue) and byte 3 the
                        // top 8 bits (alpha), so the pixels arrive in B,G,R,A byte order. For
                        // example, FF 00 00 80 gives 0x800000FF, half-transparent blue.
                        int argb = (data[32 + i * 4] & 0xFF) | ((data[32 + i * 4 + 1] & 0xFF) << 8) | ((data[32 + i * 4 + 2] & 0xFF) << 16) | ((data[32 + i * 4 + 3] & 0xFF) << 24);
                        pixels[i] = argb;
                    }
                    // An Error from createBitmap, such as running out of memory, is caught and
                    // printed so that the pool thread keeps running and the old icon stays.
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                        if (bitmap != null)
                            mouseCursor.setCursorIcon(bitmap, hotx, hoty);
                    } catch (Error err) {
                        err.printStackTrace();
                    }

                }
            });
        }

        @Override
        public void onControllerMouseClick() {
            // Click and drag are injected with no client id, like the relative moves.
            basicScreen.mouseClick();
        }

        @Override
        public void onControllerMouseDragDown() {
            basicScreen.mouseDown();
        }

        @Override
        public void onControllerMouseDragUp() {
            basicScreen.mouseUp();
        }

        @Override
        public void onControllerInputText(String text) {
            basicScreen.inputText(text);
        }

        // Sets the coordinate space of incoming touches for both the overlay and the injector;
        // reTvScreenStop sets both back to 0x0.
        @Override
        public void onTvScreenResolution(int screenWidth, int screenHeight) {
            annotationManager.setTouchScreen(screenWidth, screenHeight);
            basicScreen.setTouchScreen(screenWidth, screenHeight);
        }

        @Override
        public void onTvScreenTouchDown(int pointId, int x, int y, int pressure) {
            // Any ordinary touch ends annotation mode first, so the touch reaches the system
            // rather than the overlay.
            if (isAnnotation) {
                isAnnotation = false;
                annotationManager.closeAnnotation();
            }
            basicScreen.touchDown(pointId, x, y, pressure);
        }

        @Override
        public void onTvScreenTouchMove(int pointId, int x, int y) {
            if (isAnnotation) {
                isAnnotation = false;
                annotationManager.closeAnnotation();
            }
            basicScreen.touchMove(pointId, x, y);
        }

        @Override
        public void onTvScreenTouchUp(int pointId) {
            if (isAnnotation) {
                isAnnotation = false;
                annotationManager.closeAnnotation();
            }
            basicScreen.touchUp(pointId);
        }

        // Only MSG_START_PLAYFILE is handled. Its payload is UTF-8 JSON parsed into
        // FilePlayMessageContent, and unparsable JSON is dropped without a reply.
        @Override
        public void onDefaultProcessor(long client, int command, Object obj,
                                       long ptr, int size) {
            if (command == MessageType.MSG_START_PLAYFILE) {
                byte[] fileBuffer = (byte[]) obj;

                String data = new String(fileBuffer, StandardCharsets.UTF_8);

                FilePlayMessageContent filePlayMessageContent = JsonHelper.fromJson(data, FilePlayMessageContent.class);
                if (filePlayMessageContent == null) {
                    return;
                }

                int requestMixerCode = filePlayMessageContent.getFileType();

                ConnectedUser connectedUser = ConnectedUserManager
                        .getInstance(context).getUserByClient(client);

                if (connectedUser != null) {
                    // The client's IP must pass DeviceUtils.isIpInUse before anything is fetched
                    // from it; otherwise a toast is shown and the client is interrupted.
                    if (!DeviceUtils.isIpInUse(context, connectedUser.getIp())) {
                        ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_unable_visit));
                        sendInterruptInfo(client);
                        return;
                    }
                    // File downloads skip the lock check and the player entirely. The URL is the
                    // content URL plus "/" plus the file id, saved under the given file name.
                    if (requestMixerCode == Constant.TYPE_FILE) {
                        // From API 23, write-external-storage permission is checked at runtime,
                        // and without it only a toast is shown. Earlier versions grant it at
                        // install time and download directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                DownloadFileUtils downloadFileUtils
                                        = new DownloadFileUtils(context, getTcpModule(), client);
                                downloadFileUtils
                                        .downloadFile(filePlayMessageContent.getUrl()
                                                        + "/" + filePlayMessageContent.getFileId(),
                                                filePlayMessageContent.getFileName());
                            } else {
                                ToastUtils.showShortToast(context, context.getString(R.string.str_write_external_storage_fail));
                            }
                        } else {
                            DownloadFileUtils downloadFileUtils
                                    = new DownloadFileUtils(context, getTcpModule(), client);
                            downloadFileUtils
                                    .downloadFile(filePlayMessageContent.getUrl()
                                                    + "/" + filePlayMessageContent.getFileId(),
                                            filePlayMessageContent.getFileName());
                        }
                        return;
                    }

                    // Photo, video and audio requests respect the player lock; a blocked client
                    // has already been told by isPlayerLocked.
                    if (isPlayerLocked(client))
                        return;

                    lock.lock();

                    try {

                        // The file type doubles as the mixer code, so a player of that kind is
                        // created if missing. An existing manager of another type is returned as
                        // is and then driven by the switch below.
                        BaseShareManager shareManager = getPlayerShareManager(client, requestMixerCode);
                        if (shareManager == null) {
                            sendInterruptInfo(client);
                            return;
                        }
                        // Photo and save types load a photo list from the URL and file id. Video
                        // and audio stream from URL/fileId. Any other type is refused with an
                        // interrupt.
                        switch (requestMixerCode) {
                            case Constant.TYPE_PHOTO:
                            case Constant.TYPE_SAVE:
                                shareManager.requestPhotoList(filePlayMessageContent.getUrl(),
                                        filePlayMessageContent.getFileId());
                                break;
                            case Constant.TYPE_VIDEO:
                            case Constant.TYPE_AUDIO:
                                shareManager.startPlay(
                                        filePlayMessageContent.getUrl() + "/" + filePlayMessageContent.getFileId(),
                                        requestMixerCode);
                                break;
                            default:
                                sendInterruptInfo(client);
                        }
                    } finally {
                        lock.unlock();
                    }

                } else {
                    sendInterruptInfo(client);
                }

            }

        }

        @Override
        public void onScreenshot(long client) {
            // With the photograph feature off, the client gets MSG_SCREENSHOT_NOT_SUPPORT. On
            // success it gets JSON holding the screenshot URL served by the file server. A failed
            // screenshot sends nothing at all.
            ThreadPoolManager.getInstance().execute(() -> {
                if (!preferenceUtils.getWirelessPhotograph()) {
                    mTcpModule.sendData(client, MessageType.MSG_SCREENSHOT_NOT_SUPPORT, null, 0, 0);
                    return;
                }

                boolean isSuccess = ManufacturerTools.screenshot(context, fileShareServer);
                if (isSuccess) {
                    FilePlayMessageContent filePlayMessageContent = new FilePlayMessageContent();
                    filePlayMessageContent.setUrl(fileShareServer.getScreenshotUrl(context));

                    String mirrorString = JsonHelper.toJson(filePlayMessageContent);
                    if (mirrorString != null)
                        mTcpModule.sendString(client, MessageType.MSG_SCREENSHOT_SUCCESS, mirrorString);
                    else
                        mTcpModule.sendData(client, MessageType.MSG_SCREENSHOT_NOT_SUPPORT, null, 0, 0);
                }
            });
        }

        @Override
        public void onApplyVolume(long client) {
            // Sends the raw music-stream index as a 4-byte int, not the percentage that
            // onSetVolume accepts.
            ThreadPoolManager.getInstance().execute(() -> {
                AudioManager audioManager
                        = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int mediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                byte[] volumeBuffer = new byte[4];
                TypeUtil.intToByteArray(mediaVolume, volumeBuffer, 0);
                mTcpModule.sendData(client, MessageType.MSG_CONTROLLER_TV_VOLUME, volumeBuffer, 0, 4);
            });

        }

        @Override
        public void onAppList(long client) {
            // Sends the app index from the file server as JSON; nothing is sent when serialization
            // returns null.
            ThreadPoolManager.getInstance().execute(() -> {
                String data = JsonHelper
                        .toJson(fileShareServer.getAppIndex());
                if (data != null)
                    mTcpModule.sendString(client,
                            MessageType.MSG_CONTROLLER_APP_LIST, data);
            });

        }

        @Override
        public void onAppOpen(String packageName) {
            // Packages without a launch intent are ignored.
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);
            if (intent != null)
                context.startActivity(intent);
        }

        @Override
        public void onSetVolume(long client, int value) {
            // The value is taken as a percentage of the maximum music volume; see
            // changeSystemAudio(int).
            if (preferenceUtils.getVolume()) {
                changeSystemAudio(value);
            } else {
                ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_unable_volume));
            }

        }

        @Override
        public void onWirelessTalkStart(long client) {
            // A disabled feature is refused with MSG_WIRELESS_TALK_NOT_SUPPORT and no track is
            // created.
            if (!preferenceUtils.getWirelessTalk()) {
                mTcpModule.sendData(client, MessageType.MSG_WIRELESS_TALK_NOT_SUPPORT, null, 0, 0);
                return;
            }

            AACMediaFormat format = new AACMediaFormat();
            int bufferSize = AudioTrack.getMinBufferSize(format.getSampleRateInHz(),
                    format.getChannelConfig(),
                    format.getAudioFormat());
            // A streaming track with the default AACMediaFormat rate, channels and encoding, and a
            // buffer twice the platform minimum. It starts playing before it is put in the map, so
            // the first routed frame passes the PLAYSTATE_PLAYING check.
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    format.getSampleRateInHz(), format.getChannelConfig(),
                    format.getAudioFormat(),
                    bufferSize * 2,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
            audioTrackMap.put(client, audioTrack);
            ConnectedUserManager.getInstance(context).setWirlessTalking(client, true);
        }

        @Override
        public void onWirelessTalkStop(long client) {
            // The talking flag is cleared even when no track exists, so a stop without a start
            // still resets the user's state.
            AudioTrack audioTrack = audioTrackMap.get(client);
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
                audioTrackMap.remove(client);
            }


            LogUtils.i(TAG, "onWirelessTalkStop:client=" + client);
            ConnectedUserManager.getInstance(context).setWirlessTalking(client, false);
        }

        @Override
        public void onWirelessTalkCameraSwitch(long client, int type) {
            // Camera commands apply only to mirror managers; other players and missing players
            // ignore them.
            BaseShareManager shareManager = getPlayerShareManager(client);

            if (shareManager instanceof MirrorShareManager) {

                shareManager.cameraSwitch(type);
            }
        }

        @Override
        public void onWirelessTalkCameraDisable(long client, int type) {
            BaseShareManager shareManager = getPlayerShareManager(client);

            if (shareManager instanceof MirrorShareManager) {

                shareManager.cameraDisable(type);
            }
        }

        @Override
        public void onTvScreenAnnotation(int type) {
            // Type 0 closes the overlay and type 1 opens it. Repeated or other values are ignored
            // through the isAnnotation checks.
            if (type == 0 && isAnnotation) {
                isAnnotation = false;
                annotationManager.closeAnnotation();
            } else if (type == 1 && !isAnnotation) {
                isAnnotation = true;
                annotationManager.showAnnotation(context);
            }
        }

        @Override
        public void onTvScreenAnnotationClear() {
            // Clearing does nothing while the overlay is closed.
            if (isAnnotation) {
                annotationManager.clear();
            }
        }

        @Override
        public void onTvScreenAnnotationDown(int pointerId, int x, int y) {
            // Annotation touches open the overlay on demand, so a client may send strokes without
            // first sending type 1.
            if (!isAnnotation) {
                isAnnotation = true;
                annotationManager.showAnnotation(context);

            }
            annotationManager.touchDown(pointerId, x, y);
        }

        @Override
        public void onTvScreenAnnotationMove(int pointerId, int x, int y) {
            if (!isAnnotation) {
                isAnnotation = true;
                annotationManager.showAnnotation(context);
            }
            annotationManager.touchMove(pointerId, x, y);
        }

        @Override
        public void onTvScreenAnnotationUp(int pointerId) {
            if (!isAnnotation) {
                isAnnotation = true;
                annotationManager.showAnnotation(context);
            }
            annotationManager.touchUp(pointerId);
        }

        @Override
        public void onAskSpeaker(long client) {
            ThreadPoolManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Replies with 1 when this client is the current speaker and 0 otherwise, as a
                    // 4-byte int.
                    byte[] isSpeaker = new byte[4];
                    if (ConnectedUserManager.getInstance(context).getSpeakClient() == client)
                        TypeUtil.intToByteArray(1, isSpeaker, 0);
                    else
                        TypeUtil.intToByteArray(0, isSpeaker, 0);
                    mTcpModule.sendData(client, MessageType.MSG_ASK_SPEAKER, isSpeaker, 0, 4);
                }
            });

        }

        /**
         * 接收办公多屏互动ppt操作
         *
         * @param client client
         * @param code   code
         */
        @Override
        public void onPptPlayPause(long client, int code) {
            // Forwarded only if the client already has a player.
            OnePlayerManager playerManager = getOnePlayerManager(client);
            if (playerManager != null)
                playerManager.onPptPlayPause(code);
        }
    };

    /**
     * Called after the approval dialog is answered, with the payload parked by
     * onMirrorVideoResolution. SINGLE_AGREE and ALWAYS_AGREE replay the resolution handling with
     * the same byte layout, and a single approval is reset to CANCEL afterwards. Any other answer
     * is stored as CANCEL and the client is interrupted. A null info or unknown user is ignored.
     */
    public void dealDialogResult(MirrorDataInfo mirrorDataInfo) {
        if (mirrorDataInfo != null) {
            long client = mirrorDataInfo.getClient();
            ConnectedUser connectedUser = ConnectedUserManager
                    .getInstance(context).getUserByClient(client);
            byte[] data = mirrorDataInfo.getData();
            if (connectedUser != null) {
                AgreeResult tempAgree = connectedUser.getAgreeResult();
                if (tempAgree == AgreeResult.SINGLE_AGREE || tempAgree == AgreeResult.ALWAYS_AGREE) {

                    if (tempAgree != AgreeResult.ALWAYS_AGREE) {
                        connectedUser.setAgreeResult(AgreeResult.CANCEL);
                    }

                    int width = TypeUtil.byteArrayToInt(data, 0);
                    int height = TypeUtil.byteArrayToInt(data, 4);
                    int rotation = 0;
                    if (data.length >= 16)
                        rotation = TypeUtil.byteArrayToInt(data, 12);
                    boolean hasAudio = false;
                    if (data.length >= 20)
                    {
                        hasAudio = TypeUtil.byteArrayToInt(data, 16) != 0;
                    }

                    LogUtils.i(TAG, "onMirrorVideoResolution:client=" + client + ",width=" + width
                            + ",height=" + height + ", videoType=" + rotation + ", Audio AAC=" + hasAudio);
                    // The lock is checked again because the lock state may have changed while the
                    // dialog was open.
                    if (isPlayerLocked(client))
                        return;
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    lock.lock();

                    BaseShareManager shareManager = null;
                    try {
                        shareManager = getPlayerShareManager(client, Constant.TYPE_MIRROR);
                    } finally {
                        lock.unlock();
                    }

                    if (shareManager instanceof MirrorShareManager) {
                        shareManager.updateVideoResolution(width, height, rotation, hasAudio, client);

                    } else {
                        sendInterruptInfo(client);
                    }
                } else {
                    connectedUser.setAgreeResult(AgreeResult.CANCEL);
                    sendInterruptInfo(client);
                }
            }
        }
    }

    /**
     * Steps the music volume by one index up or down. The flag 1 is AudioManager.FLAG_SHOW_UI, so
     * the system volume bar is shown.
     */
    private void changeSystemAudio(boolean isUp) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AudioManager audioManager
                        = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int originVB = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int newVB = isUp ? originVB + 1 : originVB - 1;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVB, 1);

            }
        });

    }

    /**
     * Converts a percentage to a stream index and truncates it. With a maximum of 15 and value 50,
     * 50/100*15 = 7.5 becomes 7.
     */
    private void changeSystemAudio(int value) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                AudioManager audioManager
                        = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    int newVB = (int) (value * 1.0f / 100 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVB, 1);
                }


            }
        });

    }

    /**
     * Asks the client to start mirroring, with an empty payload.
     */
    public void sendRequestMirror(long client) {
        sendEmptyInfo(client, MessageType.MSG_REQUEST_MIRROR);
    }

    public void sendInterruptInfo(long client) {
        sendEmptyInfo(client, MessageType.MSG_INTERRUPT_MIRROR);
    }

    /**
     * Two separate pool tasks: the lock notice and then the interrupt.
     */
    private void sendLockedInfo(long client) {
        sendEmptyInfo(client, MessageType.MSG_MIRROR_LOCK);
        sendEmptyInfo(client, MessageType.MSG_INTERRUPT_MIRROR);
    }

    /**
     * Asynchronous, with a zero-length payload; the caller never learns whether the send worked.
     */
    public void sendEmptyInfo(long client, int command) {
        ThreadPoolManager.getInstance().execute(() -> mTcpModule.sendData(client, command, null, 0, 0));
    }

    /**
     * The fail code goes out as a 4-byte int; onTvScreenStart uses 0 for an ineligible client and
     * 1 for a disallowed mode.
     */
    public void sendTvScreenFail(long client, int clientType) {
        ThreadPoolManager.getInstance().execute(() -> {
            byte[] typeBytes = new byte[4];
            TypeUtil.intToByteArray(clientType, typeBytes, 0);
            mTcpModule.sendData(client, MessageType.MSG_TV_SCREEN_FAIL, typeBytes, 0, 4);
        });
    }

    /**
     * -1 means no client, the same sentinel getSpeakClient returns.
     */
    public void sendNoLongerSpeaker(long client) {
        if (client != -1)
            ThreadPoolManager.getInstance().execute(() -> sendEmptyInfo(client, MessageType.MSG_NO_LONGER_SPEAKER));
    }

    /**
     * Sent only when the getBall preference is on, and never to -1.
     */
    public void sendTheSpeaker(long client) {
        if (!preferenceUtils.getBall())
            return;
        if (client != -1)
            ThreadPoolManager.getInstance().execute(() -> sendEmptyInfo(client, MessageType.MSG_THE_SPEAKER));
    }

    /**
     * The connected list is serialized on the calling thread and only the send runs on the pool.
     * Nothing is sent when the getBall preference is off.
     */
    public void sendTcpUpdateConnectedList(long client, int command) {
        if (!preferenceUtils.getBall())
            return;
        String data = JsonHelper.toJson(ConnectedUserManager
                .getInstance(context).getConnectedList());
        ThreadPoolManager.getInstance().execute(() -> mTcpModule.sendString(client, command, data));
    }

    /**
     * Tells only the current speaker whether photograph is now on (1) or off (0); nothing is sent
     * when there is no speaker.
     */
    public void sendWirelessPhotographChange() {
        if (!preferenceUtils.getBall())
            return;
        long speakClient = ConnectedUserManager
                .getInstance(context).getSpeakClient();
        if (speakClient != -1) {
            ThreadPoolManager.getInstance().execute(() -> {
                byte[] data = new byte[4];
                if (preferenceUtils.getWirelessPhotograph()) {
                    TypeUtil.intToByteArray(1, data, 0);
                } else {
                    TypeUtil.intToByteArray(0, data, 0);
                }
                mTcpModule.sendData(speakClient, MessageType.MSG_WIRELESS_PHOTOGRAPH_CHANGE, data, 0, 4);
            });
        }

    }

    /**
     * Same pattern as the photograph change, carrying the wireless-talk switch.
     */
    public void sendWirelessTalkChange() {
        if (!preferenceUtils.getBall())
            return;
        long speakClient = ConnectedUserManager
                .getInstance(context).getSpeakClient();
        if (speakClient != -1) {
            ThreadPoolManager.getInstance().execute(() -> {
                byte[] data = new byte[4];
                if (preferenceUtils.getWirelessTalk()) {
                    TypeUtil.intToByteArray(1, data, 0);
                } else {
                    TypeUtil.intToByteArray(0, data, 0);
                }
                mTcpModule.sendData(speakClient, MessageType.MSG_WIRELESS_TALK_CHANGE, data, 0, 4);
            });
        }

    }

    /**
     * Same pattern again, carrying the mirror split-type switch.
     */
    public void sendMirrorSplitTypeChange() {
        if (!preferenceUtils.getBall())
            return;
        long speakClient = ConnectedUserManager
                .getInstance(context).getSpeakClient();
        if (speakClient != -1) {
            ThreadPoolManager.getInstance().execute(() -> {
                byte[] data = new byte[4];
                if (preferenceUtils.getMirrorSplitType()) {
                    TypeUtil.intToByteArray(1, data, 0);
                } else {
                    TypeUtil.intToByteArray(0, data, 0);
                }
                mTcpModule.sendData(speakClient, MessageType.MSG_MIRROR_SPLIT_TYPE_CHANGE, data, 0, 4);
            });
        }

    }

    /**
     * Commands from the speaker's client. Lock, speaker and name-click changes are posted to the
     * main looper before they reach ConnectedUserManager; switch changes are applied directly.
     */
    private ISpeakerControlProcessor speakerControlProcessor = new ISpeakerControlProcessor() {
        @Override
        public void onSpeakerSetClientLock(long client, final boolean lock) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectedUserManager.getInstance(context).speakerSetClientLock(client, lock);

                }
            });
        }

        @Override
        public void onSpeakerSetClientSpeaker(long client, final boolean isSpeaker) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectedUserManager.getInstance(context).speakerSetClientSpeaker(client, isSpeaker);
                }
            });
        }

        @Override
        public void onSpeakerClickClientName(long client) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectedUserManager.getInstance(context).speakerClickClientName(client);

                }
            });

        }

        @Override
        public void onWirelessPhotographChange(int isOpen) {
            // Only 1 means on; any other value means off. The preference and the switch view
            // change only when the value differs from the stored one.
            boolean wirelessPhotograph = isOpen == 1;
            if (wirelessPhotograph != preferenceUtils.getWirelessPhotograph()) {
                preferenceUtils.setWirelessPhotograph(wirelessPhotograph);
                ConnectedViewManager.getInstance(context).refreshSwitchButton();
            }
        }

        @Override
        public void onWirelessTalkChange(int isOpen) {
            boolean wirelessTalk = isOpen == 1;
            if (wirelessTalk != preferenceUtils.getWirelessTalk()) {
                preferenceUtils.setWirelessTalk(wirelessTalk);
                ConnectedViewManager.getInstance(context).refreshSwitchButton();
                // When talk is turned off and switchTalkIsEmpty holds, every non-AirPlay user is
                // told that wireless talk is no longer supported.
                if (!wirelessTalk &&
                        ConnectedViewManager.getInstance(context).switchTalkIsEmpty()) {
                    ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
                    if (connectedUserManager != null) {
                        List<ConnectedUser> userList = connectedUserManager.getConnectedList();
                        if (userList.size() > 0) {
                            for (ConnectedUser connectedUser : userList) {
                                if (connectedUser.getClientMode() != ClientMode.AirPlay) {
                                    sendEmptyInfo(connectedUser.getClient(), MessageType.MSG_WIRELESS_TALK_NOT_SUPPORT);
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onMirrorSplitTypeChange(int isSingle) {
            // The preference write is posted to the main thread, while refreshSwitchButton runs
            // right away on the current thread.
            boolean mirrorSplitType = isSingle == 1;
            if (mirrorSplitType != preferenceUtils.getMirrorSplitType()) {
                handler.post(() -> preferenceUtils.setMirrorSplitType(mirrorSplitType));
                ConnectedViewManager.getInstance(context).refreshSwitchButton();
            }
        }
    };

    /**
     * Attached to every player that checkForPlayerWhenCommon creates. Close goes through
     * closePlayerByClientId, so the client is also interrupted; maximize and reset act only if
     * FourPlayerActivity has an instance.
     */
    public IPlayerControlListener mPlayerControlListener = new IPlayerControlListener() {
        @Override
        public void closePlayer(long clientId) {
            closePlayerByClientId(clientId);
        }

        @Override
        public void maxPlayer(long clientId) {
            FourPlayerActivity fpa = FourPlayerActivity.getInstance(null);
            if (fpa != null) {
                fpa.setMaxPlayer(clientId);
            }
        }

        @Override
        public void reSetCommonPlayer(long clientId) {
            FourPlayerActivity fpa = FourPlayerActivity.getInstance(null);
            if (fpa != null) {
                fpa.resetPlayer(clientId);
            }
        }
    };


    /**
     * Playback controls for an existing player only: every handler uses the lookup-only overload,
     * so none of them create a view.
     */
    private IMultimediaProcessor multimediaProcessor = new IMultimediaProcessor() {
        @Override
        public void onStopPlay(long client) {
            CloseDisplayer(client);
        }

        @Override
        public void onSwitchFiles(long client, int code) {
            BaseShareManager playerManager = getPlayerShareManager(client);
            if (playerManager != null)
                playerManager.showPhoto(code);
        }

        @Override
        public void onPlayPause(long client, final int code) {
            BaseShareManager playerManager = getPlayerShareManager(client);
            if (playerManager != null) {
                // Code 0 resumes and code 1 pauses; any other code is ignored.
                if (code == 0)
                    playerManager.resume();
                else if (code == 1)
                    playerManager.pause();
            }
        }

        @Override
        public void onUpdateProgress(long client, int seek) {
            BaseShareManager playerManager = getPlayerShareManager(client);
            if (playerManager != null)
                playerManager.seekTo(seek);
        }

        @Override
        public void onVolumeChange(long client, final int volume) {
            // Volume 1 means up and any other value means down. The player is told after the
            // change is queued, and the change is refused with a toast when the volume preference
            // is off.
            if (preferenceUtils.getVolume()) {
                boolean isUp = volume == 1;
                changeSystemAudio(isUp);
                BaseShareManager playerManager = getPlayerShareManager(client);
                if (playerManager != null)
                    playerManager.onVolumeChanged();

            } else {
                ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_unable_volume));
            }
        }

        @Override
        public void onPhotoRotate(long client, int rotate) {
            BaseShareManager playerManager = getPlayerShareManager(client);
            if (playerManager != null) {
                playerManager.rotatePhoto(rotate);
            }
        }
    };

    /**
     * Every display add, remove or change runs changeRotation, whatever display id it names.
     */
    private DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            changeRotation();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            changeRotation();
        }

        @Override
        public void onDisplayChanged(int displayId) {
            changeRotation();
        }
    };

    // 显示变化后重置触控方向并更新批注区域尺寸
    private void changeRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRotation();
        // basicScreen's shape is set only in the constructor; a display change resets only its
        // rotation, while the annotation area below follows the new real size.
        basicScreen.setRotation(0);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        annotationManager.setShape(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}
