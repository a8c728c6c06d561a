/*
 * Bridges a native AirPlay media server to the app's players. The static block loads the native
 * libraries, and startMediaRender starts the server with the device settings. The server then
 * calls messageReceiver with a message name, the sender's ip, a string value and two ints whose
 * meaning depends on the message. Each ip becomes a numeric connectId that keys the per-connection
 * buffers, the registered data receivers and the players. Mirror, video, photo and audio-only
 * sessions share a set of boolean flags that decide which stream is shown and whether a shutdown
 * reaches native code. Clients that are not yet allowed are asked through a dialog first, and
 * delayed handler messages open or close the audio-only screen.
 */
package com.synenia.castscreen.screenshare.airplay.xindawn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.synenia.castplay.dlna.model.DlnaMediaModel;
import com.synenia.castplay.dlna.model.DlnaMediaModelFactory;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.MyApplication;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectTipDialogManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.MirrorDataInfo;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.player.media.MediaShareManager;
import com.synenia.castscreen.screenshare.player.mirror.AudioManager;
import com.synenia.castscreen.screenshare.player.mirror.IMediaDataReceiver;
import com.synenia.castscreen.screenshare.player.mirror.MirrorShareManager;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.view.commonview.ConnectTipDialogView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 新达微MediaServer
 */
public class XinDawnReceiver extends AirPlayReceiver {

    /**
     * Message codes for mHandler. MSG_START_ONLY_AUDIO opens the audio-only screen once the client
     * is allowed, MSG_FINISH_AUDIO closes it by broadcast, and MSG_SHUT_DOWN runs
     * channelShutDownInternal with the ip in obj.
     */
    private static final int MSG_START_ONLY_AUDIO = 100;
    private static final int MSG_FINISH_AUDIO = 101;
    private static final int MSG_SHUT_DOWN = 102;

    /**
     * Bound to the main looper, so the audio-only dialog and the activity launches that its
     * messages trigger run on the UI thread, whichever thread queued them.
     */
    private Handler mHandler = new WeakHandler(this);

    /**
     * Set only after the audio-only screen has been launched for an allowed client. While it is
     * set and no media receiver is registered, incoming PCM is played through AudioManager, and
     * metadata and cover art relaunch the music screen.
     */
    private boolean isOnlyAudioRunning = false;
    /**
     * Set once video or mirror traffic starts. While it is set, AirPlayAudioInit and
     * AirPlayAudioDestroy do not schedule the audio-only start or finish messages. It is cleared
     * on video stop, mirror stop, a new channel and channel stop.
     */
    private boolean blockOnlyAudio = false;
    /**
     * True while a URL video plays. Mirror frames are dropped while it is set, and play, pause and
     * seek requests act only when it is set.
     */
    private boolean isVideoRunning = false;
    private boolean isMirrorRunning = false;
    /**
     * Static because the static updateState reads it. It holds the ip of the session now playing
     * and becomes "" after audio destroy, video stop or channel stop. It is null only before any
     * session has started, and null makes updateState return -1 without calling native code.
     */
    private static String currentIp;
    /**
     * When false, the next channelShutDown call skips channelShutDownNative and sets the flag back
     * to true. It is cleared right before FourPlayerActivity.stop when a connection moves between
     * mirror and video, and on mirror stop.
     */
    private boolean isReallyShutdown = true;
    /**
     * Set by AirPlayNewChannel and cleared by AirPlayStopChannel. A stop for a channel that is
     * neither created nor has a known user falls through to the device name case instead of
     * tearing anything down.
     */
    private boolean isChannelCreate = false;
    /**
     * Result of the last startMediaRender(boolean): true when the native start returned 0 or 20.
     * It is reported by isActivate().
     */
    private boolean isActivate = false;

    /**
     * The dialog shown by the blocking permission paths and by the audio-only path. A copy that is
     * still showing is dismissed before a new one is made, and AirPlayStopChannel dismisses it.
     */
    private ConnectTipDialogView dialogView;
    private DlnaMediaModel mModel;

    /**
     * Last raw value from AirPlayAudioSetVolume, so an identical repeated value is ignored. -1
     * means none yet.
     */
    private int volume = -1;

    static {
        // The libraries load once, when the class is initialized and before any native method here
        // can run. A library that fails to load makes class initialization throw
        // UnsatisfiedLinkError.
        System.loadLibrary("mdnsserver");
        System.loadLibrary("Shairplay");
        System.loadLibrary("AirPlay");
        System.loadLibrary("xindawn");
        System.loadLibrary("mediaserver");
    }

    /**
     * Asks the application's class loader, by reflection, for the full path of a native library
     * given by its short name, for example "AirPlay", so the path can be handed to the native
     * server in startMediaRender. A missing method, any reflection failure or a non-String result
     * gives null.
     */
    public String findLibrary(String library) {
        ClassLoader classLoader = context.getApplicationContext().getClassLoader();
        if (classLoader != null) {
            try {
                Object invoke = classLoader.getClass().getMethod("findLibrary", String.class).invoke(classLoader, library);
                if (invoke instanceof String) {
                    return (String) invoke;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Forwards a state update for the current session to native code. Null strings become "", and
     * both strings are sent as UTF-8 bytes. It returns -1 when no session ip has ever been set or
     * the encoding fails. Level 0x102 with the value "STOPPED" also shuts the channel down through
     * AirplayBuilder after the native update, unless currentIp is "".
     */
    public static int updateState(int level, String value, String value1) {
        if (value == null) {
            value = "";
        }
        if (value1 == null) {
            value1 = "";
        }
        if (currentIp == null) {
            return -1;
        }
        int state = -1;
        try {
            state = updateState(level, currentIp, value.getBytes("utf-8"), value1.getBytes("utf-8"));
            if (level == 0x102 && "STOPPED".equals(value)) {
                if (!TextUtils.isEmpty(currentIp)) {
                    try {
                        AirplayBuilder.build(MyApplication.getInstance()).channelShutDown(currentIp);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private XinDawnReceiver(Context context) {
        super(context);
    }

    /**
     * Creates the single receiver lazily, with double-checked locking on the class. It stores the
     * application context so the singleton holds no activity, and later calls ignore their context
     * argument.
     */
    public static AirPlayReceiver getInstance(Context context) {
        if (null == instance) {
            synchronized (XinDawnReceiver.class) {
                if (null == instance) {
                    instance = new XinDawnReceiver(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public static native int updateState(int level, String ip, byte[] value, byte[] value1);

    /**
     * Native start of the server. The ints v and a receive 1920 and 1080, or 1280 and 720, from
     * startMediaRender(boolean).
     */
    public native int startMediaRender(String mac, String device, String aPlayAddr, String screenCode, String code, int v, int a, Context context);

    @Override
    public native int stopMediaRender();

    @Override
    public int startMediaRender() {
        return startMediaRender(false);
    }


    /**
     * Reads the device name, the activation code, the screen code and the MAC, and resolves the
     * AirPlay library path before the native start. The screen code is used only when its switch
     * is on; otherwise "" is sent. With no activation code it returns -1 without starting
     * anything.
     */
    public int startMediaRender(boolean reInit) {
        String name = preferenceUtils.getDeviceName(context);
        String activateCode = preferenceUtils.getAirPlayActivateCode();
        if (activateCode == null) {
            return -1;
        }
        String mac = DeviceUtils.getMacFromHardware();
        String aPlayAddr = findLibrary("AirPlay");
        String screenCode = "";
        if (preferenceUtils.getScreenCodeSwitch()) {
            screenCode = preferenceUtils.getScreenCode();
        }
        Log.d("xdr", "xindawn mac: " + mac);
        int ret = 0;
        // On a 5 GHz Wi-Fi link the server gets 1920 and 1080; on any other link it gets 1280 and
        // 720.
        if (DeviceUtils.isWifi5G(context)) {
            ret = startMediaRender(mac, name, aPlayAddr, screenCode, activateCode, 1920, 1080, context.getApplicationContext());
        } else {
            ret = startMediaRender(mac, name, aPlayAddr, screenCode, activateCode, 1280, 720, context.getApplicationContext());
        }
        // Native results 0 and 20 both count as a running server. Any other value clears
        // isActivate and the saved running flag, and is returned unchanged.
        if (ret == 0 || ret == 20) {
            isActivate = true;
            preferenceUtils.setAirplayRunning(true);
        } else {
            isActivate = false;
            preferenceUtils.setAirplayRunning(false);
        }
        return ret;
    }

    public native int changePassword(String pin);

    public native int changeFriendName(String friendName);

    public native boolean responseGenaEvent(int eventType, byte[] friendNameArray, byte[] uuidArray);

    /**
     * Java wrapper for the native GENA response. A null name or uuid becomes "", and both are sent
     * as UTF-8 bytes.
     */
    public boolean responseGenaEvent(int eventType, String friendName, String uuid) {
        if (uuid == null) {
            uuid = "";
        }
        if (friendName == null) {
            friendName = "";
        }

        return responseGenaEvent(eventType, friendName.getBytes(StandardCharsets.UTF_8), uuid.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Callback from the native server. width carries the byte count for the two process messages,
     * the volume for the volume messages, the seek amount for AirPlayVideoSeek and the frame width
     * for AirPlayMirrorResolution. It returns 0 except for the duration, position, playing and
     * paused queries.
     */
    @Override
    public long messageReceiver(String msg, String ip, String value, int width, int height) {
        // The two per-packet data messages are not logged, because they carry every audio and
        // mirror payload.
        if (!msg.equals("AirPlayMirrorProcess") && !msg.equals("AirPlayAudioProcess")) {
            Log.d("xdr", "msgType: " + msg);
        }
        long connectId = 0;
        if (ip != null && ip.length() > 0) {
            try {
                connectId = Long.parseLong(ip.replace(".", ""));
            } catch (Exception e) {
                e.printStackTrace();
                connectId = 123456789;
            }
        }
        switch (msg) {
            case "AirPlayNewChannel": {
                if (TextUtils.isEmpty(ip)) {
                    return 0;
                }
                // Per-connection buffers: a 2 MiB direct buffer for video and a 16 KiB direct
                // buffer for audio, both handed to native code by jniBindBuf. A 16 KiB heap buffer
                // receives a copy of the audio so it has a backing array.
                ByteBuffer vBuf = ByteBuffer.allocateDirect(2 * 1024 * 1024);
                ByteBuffer aBuf = ByteBuffer.allocateDirect(16 * 1024);
                ByteBuffer a2Buf = ByteBuffer.allocate(16 * 1024);
                bufferVs.put(connectId, vBuf);
                bufferAs.put(connectId, aBuf);
                bufferA2s.put(connectId, a2Buf);
                jniBindBuf(ip, vBuf, aBuf);
                // A locked player shuts the channel at once, and the connection is never added to
                // the user list.
                if (isPlayerLocked(connectId)) {
                    channelShutDown(ip);
                    return 0;
                }
                ConnectedUserManager.getInstance(context).addConnected(ip, connectId, ClientMode.AirPlay);

                // A new channel resets every session flag. isReallyShutdown true means the next
                // shutdown reaches native code.
                isOnlyAudioRunning = false;
                blockOnlyAudio = false;
                isVideoRunning = false;
                isMirrorRunning = false;
                isReallyShutdown = true;
                isChannelCreate = true;
                // each new connection starts without a remembered volume
                this.volume = -1;
                break;
            }
            // Unknown connections and lengths that do not fit either audio buffer are ignored.
            case "AirPlayAudioProcess":
                ByteBuffer aBuf = bufferAs.get(connectId);
                ByteBuffer a2Buf = bufferA2s.get(connectId);
                if (aBuf == null || a2Buf == null) {
                    return 0;
                }
                if (width < 0 || width > aBuf.capacity() || width > a2Buf.capacity()) {
                    return 0;
                }
                // Limits the direct buffer to the first width bytes and copies them into the heap
                // buffer; width 4096 copies bytes 0 to 4095. The heap copy can be given to
                // AudioManager.displayPCM as an array.
                aBuf.clear();
                aBuf.limit(width);
                a2Buf.clear();
                a2Buf.put(aBuf);

                // setMediaPlayerReady changes this map under the write lock. The read lock is held
                // only for the lookup.
                lockVideoReceiver.readLock().lock();
                IMediaDataReceiver mediaDataReceiver = mapVideoReceiver.get(connectId);
                lockVideoReceiver.readLock().unlock();
                // A registered receiver gets the audio. Without one, PCM is played directly only
                // while the audio-only screen runs, and is dropped otherwise.
                if (null != mediaDataReceiver) {
                    mediaDataReceiver.onAudioData(connectId, a2Buf, width);
                } else {
                    if (isOnlyAudioRunning) {
                        AudioManager.getInstance().displayPCM(a2Buf.array(), 0, width);
                    }
                }
                break;
            // Schedules the audio-only screen 3500 ms later unless video or mirror use has blocked
            // it. AirPlayVideoOpen and AirPlayMirrorResolution remove the pending message, so a
            // video or mirror that starts within that delay never shows the music screen.
            case "AirPlayAudioInit":
                ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                if (!blockOnlyAudio) {
                    mHandler.removeMessages(MSG_SHUT_DOWN);
                    Message message = mHandler.obtainMessage();
                    message.what = MSG_START_ONLY_AUDIO;
                    message.obj = ip;
                    mHandler.sendMessageDelayed(message, 3500);
                }
                break;
            // A mirror start while a URL video plays stops the video view and makes the next
            // channelShutDown skip the native call.
            case "AirPlayMirrorPlay":
                isMirrorRunning = true;
                Log.d("xdr11", "videoOpen: " + isVideoRunning);
                if (isVideoRunning) {
                    isVideoRunning = false;
                    isReallyShutdown = false;
                    FourPlayerActivity.stop(connectId);
                }
                // continues with the mirror frame handling
            case "AirPlayMirrorProcess":
                // Frames are ignored while a URL video plays. width is the frame length in the
                // bound video buffer. The frame is passed on only when it fits the 2 MiB capacity
                // and a receiver is registered, and the buffer is cleared afterwards.
                if (!isVideoRunning) {
                    blockOnlyAudio = true;
                    ByteBuffer vBuf = bufferVs.get(connectId);

                    if (vBuf != null && width >= 0 && width <= vBuf.capacity()) {
                        vBuf.clear();
                        vBuf.position(0);
                        vBuf.limit(width);
                        lockVideoReceiver.readLock().lock();
                        IMediaDataReceiver videoReceiver = mapVideoReceiver.get(connectId);
                        lockVideoReceiver.readLock().unlock();
                        if (null != videoReceiver) {
                            videoReceiver.onVideoData(connectId, vBuf, width);
                        }
                        vBuf.clear();
                    }
                }
                break;
            // Applies the sender's volume only when the volume preference allows it, and shows a
            // toast otherwise. width is divided by the music stream maximum, or by 100 when there
            // is no AudioManager. For example, 9 with a maximum of 15 gives 0.6 for the open
            // player, while with no open player setCommonVolume gets the raw 9.0.
            case "AirPlayAudioSetVolume":
                if (preferenceUtils.getVolume()) {
                    if (this.volume == width) {
                        break;
                    }
                    android.media.AudioManager audioManager = (android.media.AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    int maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) : 100;
                    float volume = (float) width / (float) maxVolume;
                    LogUtils.d("xindawnReceiver", "getCurrentVolume:" + volume);
                    this.volume = width;
                    FourPlayerActivity activity = FourPlayerActivity.getInstance(null);
                    if (null != activity) {
                        activity.setVolume(connectId, volume);
                    } else {
                        setCommonVolume((float) width);
                    }
                } else {
                    ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_unable_volume));
                }
                break;
            // Same conversion as AirPlayAudioSetVolume, but with no preference check and no
            // skipping of a repeated value.
            case "AirPlayVideoSetVolume":
                android.media.AudioManager audioManager = (android.media.AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audioManager != null ? audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) : 100;
                float volume = (float) width / (float) maxVolume;
                LogUtils.d("xindawnReceiver", "getCurrentVolume:" + volume);
                FourPlayerActivity activity = FourPlayerActivity.getInstance(null);
                if (null != activity) {
                    activity.setVolume(connectId, volume);
                } else {
                    setCommonVolume((float) width);
                }
                break;
            // While the audio-only screen runs, the metadata in value becomes a media model sent
            // to MusicActivity. SINGLE_TOP delivers it to the instance on top, if there is one,
            // instead of stacking a new one.
            case "AirPlayAudioSetMetadata":
                if (isOnlyAudioRunning) {
                    Intent intent = new Intent(context, MusicActivity.class);
                    DlnaMediaModelFactory.pushMediaModelToIntent(intent, DlnaMediaModelFactory.createFromMetaData(value));
                    intent.putExtra("ip", ip);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
                break;
            // value carries a cover art path, which is forwarded to MusicActivity the same way.
            case "AirPlayAudioSetCoverart":
                if (isOnlyAudioRunning) {
                    Intent intent = new Intent(context, MusicActivity.class);
                    intent.putExtra("path", value);
                    intent.putExtra("ip", ip);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
                break;
            // Clears currentIp at once. Unless video or mirror use has blocked audio-only
            // handling, the music screen is closed 2500 ms later.
            case "AirPlayAudioDestroy":
                currentIp = "";
                if (!blockOnlyAudio) {
                    Message message = mHandler.obtainMessage();
                    message.what = MSG_FINISH_AUDIO;
                    message.obj = ip;
                    mHandler.sendMessageDelayed(message, 2500);
                }
                break;
            case "AirPlayVideoOpen":
                Log.d("xdr11", "video open : " + value);
                if (value != null && value.length() >= 2) {
                    if (value.contains("TMEMediaCache")) {
                        break;
                    }
                    String path;
                    if (value.startsWith("RTDATA://")) {
                        path = value.replace("RTDATA://", "");
                    } else {
                        path = value;
                    }
                    // All pending audio-only and shutdown messages are dropped because a video now
                    // takes over.
                    mHandler.removeMessages(MSG_START_ONLY_AUDIO);
                    mHandler.removeMessages(MSG_FINISH_AUDIO);
                    mHandler.removeMessages(MSG_SHUT_DOWN);

                    blockOnlyAudio = true;
                    ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                    Log.d("xdr11", "onlyAudio: " + isOnlyAudioRunning);
                    if (isOnlyAudioRunning) {
                        Intent intent = new Intent(context, MusicActivity.class);
                        intent.putExtra("ip", ip);
                        intent.putExtra("exit", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                        ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                    }

                    // A client is allowed when its ip is always allowed, allowed for this session,
                    // or its connected user reports isShare. An allowed client starts playback at
                    // once, with no dialog.
                    if (ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) || ConnectedUserManager.getInstance(context).isSingleAllowUser(ip) || (ConnectedUserManager.getInstance(context).getUserByClient(connectId) != null && ConnectedUserManager.getInstance(context).getUserByClient(connectId).isShare())) {
                        try {
                            Log.d("xdr11", "isMirrorRunning: " + isMirrorRunning);
                            // Moving from mirror to video stops the mirror view only when the
                            // current mirror manager is a MirrorShareManager. The next
                            // channelShutDown is then skipped.
                            if (isMirrorRunning) {
                                if (getPlayerShareManager(connectId, Constant.TYPE_MIRROR) instanceof MirrorShareManager) {
                                    isVideoRunning = true;
                                    isMirrorRunning = false;
                                    isReallyShutdown = false;
                                    FourPlayerActivity.stop(connectId);
                                }
                            }
                            // With no video manager the request is dropped and isVideoRunning
                            // stays false. Otherwise currentIp records this sender, and
                            // updateState uses it later.
                            BaseShareManager player = getPlayerShareManager(connectId, Constant.TYPE_VIDEO);
                            Log.d("xdr11", "player: " + player);
                            if (null == player) {
                                isVideoRunning = false;
                                return 0;
                            } else {
                                player.startPlay(path, Constant.TYPE_VIDEO);
                                currentIp = ip;
                                isVideoRunning = true;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }

                    // wait on this thread until the user answers the dialog
                    if (Looper.myLooper() != null) {
                        // A thread keeps its Looper after prepare, even once that Looper has quit,
                        // so a native thread that has asked before already has one. Such requests
                        // go through askOnNewThread, because a second Looper.prepare on the same
                        // thread throws.
                        askOnNewThread(msg, ip, value, width, height);
                        return 0;
                    }
                    // Gives this native thread a Looper so the dialog can be built here.
                    // Looper.loop below then blocks messageReceiver, handling the dialog's events,
                    // until a listener quits the loop.
                    Looper.prepare();
                    // Any other pending permission dialog for this connection and any earlier
                    // dialog are closed, so only one question shows at a time.
                    if (null != connectTipDialogManager) {
                        connectTipDialogManager.closeDialog(connectId);
                    }
                    if (null != dialogView && dialogView.isShowing()) {
                        dialogView.dismiss();
                    }
                    dialogView = new ConnectTipDialogView(context);
                    dialogView.setDeviceName(ConnectedUserManager.getInstance(context).getConnectedName(connectId));
                    final long finalClient = connectId;
                    // ALWAYS_AGREE also stores the ip permanently, then falls into SINGLE_AGREE.
                    // SINGLE_AGREE allows the ip for this session, ends the loop and starts
                    // playback as the direct path does. Other answers do nothing here.
                    dialogView.setListener(new ConnectTipDialogView.OnClickListener() {
                        @Override
                        public void onClick(AgreeResult result) {
                            switch (result) {
                                case ALWAYS_AGREE:
                                    ConnectedUserManager.getInstance(context).addAlwaysAllowUser(ip);
                                case SINGLE_AGREE:
                                    ConnectedUserManager.getInstance(context).setSingleAllowUserIp(ip);
                                    // quit takes effect only after this callback returns, so
                                    // playback starts before messageReceiver resumes.
                                    Looper.myLooper().quit();
                                    try {
                                        Log.d("xdryyy", "isMirrorRunning: " + isMirrorRunning);
                                        if (isMirrorRunning) {
                                            // Same mirror type code as the direct path above.
                                            if (getPlayerShareManager(finalClient, Constant.TYPE_MIRROR) instanceof MirrorShareManager) {
                                                isVideoRunning = true;
                                                isMirrorRunning = false;
                                                isReallyShutdown = false;
                                                FourPlayerActivity.stop(finalClient);
                                            }
                                        }

                                        BaseShareManager player = getPlayerShareManager(finalClient, Constant.TYPE_VIDEO);
                                        Log.d("xdr", "player: " + player);
                                        if (null == player) {
                                            isVideoRunning = false;
                                        } else {
                                            player.startPlay(path, Constant.TYPE_VIDEO);
                                            currentIp = ip;
                                            isVideoRunning = true;
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    // On dismissal the loop is quit unless the ip is both always allowed and
                    // single allowed, so a closed dialog releases the waiting native thread.
                    dialogView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) || !ConnectedUserManager.getInstance(context).isSingleAllowUser(ip)) {
                                Looper.myLooper().quit();
                            }
                        }
                    });
                    // TYPE_SYSTEM_ALERT lets a dialog built from the application context, which
                    // has no activity window, appear over other apps.
                    dialogView.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialogView.show();
                    Looper.loop();

                }
                break;
            // Returns the duration from the connection's media manager. It returns -1 when there
            // is no player or the current manager is not a MediaShareManager.
            case "AirPlayVideoGetDuration":
                OnePlayerManager onePlayerManager = FourPlayerActivity.getPlayer(connectId);
                if (onePlayerManager != null) {
                    if (onePlayerManager.getCurrentShareManager() instanceof MediaShareManager) {
                        MediaShareManager mediaShareManager = (MediaShareManager) onePlayerManager.getCurrentShareManager();
                        if (mediaShareManager != null) {
                            return mediaShareManager.getDuration();
                        }
                    }
                }
                return -1;
            // Same lookup as the duration query, returning the current position or -1.
            case "AirPlayVideoGetPosition":
                OnePlayerManager shareManager = FourPlayerActivity.getPlayer(connectId);
                if (shareManager != null) {
                    if (shareManager.getCurrentShareManager() instanceof MediaShareManager) {
                        MediaShareManager mediaShareManager = (MediaShareManager) shareManager.getCurrentShareManager();
                        if (mediaShareManager != null) {
                            return mediaShareManager.getPosition();
                        }
                    }
                }
                return -1;
            // Reports 0 only when a media manager exists and says it is not playing. With no
            // player, or with a manager that is not for media, it reports 1.
            case "AirPlayVideoIsPlaying":
                OnePlayerManager manager1 = FourPlayerActivity.getPlayer(connectId);
                if (manager1 != null) {
                    if (manager1.getCurrentShareManager() instanceof MediaShareManager) {
                        MediaShareManager mediaShareManager = (MediaShareManager) manager1.getCurrentShareManager();
                        if (mediaShareManager != null) {
                            boolean isPlaying = mediaShareManager.isPlaying();
                            if (!isPlaying) {
                                return 0;
                            }
                        }
                    }
                }
                return 1;
            // Paused means not playing but in a playback state. With no media player this
            // reports 0.
            case "AirPlayVideoIsPaused":
                OnePlayerManager manager2 = FourPlayerActivity.getPlayer(connectId);
                if (manager2 != null) {
                    if (manager2.getCurrentShareManager() instanceof MediaShareManager) {
                        MediaShareManager mediaShareManager = (MediaShareManager) manager2.getCurrentShareManager();
                        if (mediaShareManager != null) {
                            boolean isPlaying = mediaShareManager.isPlaying();
                            // For example, isPlaying false with isInPlaybackState true gives 1.
                            boolean isPause = !isPlaying && mediaShareManager.isInPlaybackState();
                            if (isPause) {
                                return 1;
                            }
                        }
                    }
                }
                return 0;
            // Resumes only a running URL video.
            case "AirPlayVideoPlay":
                Log.d("xdr11", "msgType: " + msg);
                try {
                    if (isVideoRunning) {
                        ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                        BaseShareManager player = getPlayerShareManager(connectId, Constant.TYPE_VIDEO);
                        Log.d("xdr11", "shareManager: " + player);
                        if (null != player) {
                            player.resume();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Only while a URL video runs, pauses whichever manager the connection's player now
            // holds.
            case "AirPlayVideoPause":
                Log.d("xdr", "airplay pause");
                if (isVideoRunning) {
                    OnePlayerManager manager = FourPlayerActivity.getPlayer(connectId);
                    if (manager != null) {
                        BaseShareManager pauseManager = manager.getCurrentShareManager();
                        if (pauseManager != null) {
                            pauseManager.pause();
                        }
                    }
                }
                break;
            // A running video is stopped with isReallyShutdown true, so the next channelShutDown
            // reaches native code. Either way, the session ip is cleared and audio-only handling
            // is unblocked.
            case "AirPlayVideoStop":
                Log.d("xdr11", "msgType: " + msg);
                if (isVideoRunning) {
                    isVideoRunning = false;
                    Log.d("xdr", "isReallyShutdown1 ");
                    isReallyShutdown = true;
                    FourPlayerActivity.stop(connectId);
                }
                currentIp = "";
                blockOnlyAudio = false;
                isVideoRunning = false;
                break;
            // value is the photo to show. The permission rule and the blocking dialog match
            // AirPlayVideoOpen, but no flags change, and currentIp is set only on the direct path.
            case "AirPlayVideoShowPhoto":
                ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                if (value != null && value.length() >= 2) {
                    if (ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) || ConnectedUserManager.getInstance(context).isSingleAllowUser(ip) || (ConnectedUserManager.getInstance(context).getUserByClient(connectId) != null && ConnectedUserManager.getInstance(context).getUserByClient(connectId).isShare())) {
                        try {
                            BaseShareManager player = getPlayerShareManager(connectId, Constant.TYPE_PHOTO);
                            Log.d("xdr", "player: " + player);
                            if(null == player){
                                break;
                            }
                            player.showPhoto(value);
                            currentIp = ip;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }


                    // wait on this thread until the user answers the dialog
                    if (Looper.myLooper() != null) {
                        askOnNewThread(msg, ip, value, width, height);
                        return 0;
                    }
                    Looper.prepare();
                    if (null != connectTipDialogManager) {
                        connectTipDialogManager.closeDialog(connectId);
                    }
                    if (null != dialogView && dialogView.isShowing()) {
                        dialogView.dismiss();
                    }
                    dialogView = new ConnectTipDialogView(context);
                    dialogView.setDeviceName(ConnectedUserManager.getInstance(context).getConnectedName(connectId));
                    final long finalClient = connectId;
                    dialogView.setListener(new ConnectTipDialogView.OnClickListener() {
                        @Override
                        public void onClick(AgreeResult result) {
                            switch (result) {
                                case ALWAYS_AGREE:
                                    ConnectedUserManager.getInstance(context).addAlwaysAllowUser(ip);
                                case SINGLE_AGREE:
                                    ConnectedUserManager.getInstance(context).setSingleAllowUserIp(ip);
                                    Looper.myLooper().quit();
                                    try {
                                        BaseShareManager player = getPlayerShareManager(finalClient, Constant.TYPE_PHOTO);
                                        Log.d("xdr", "player: " + player);
                                        if(null == player){
                                            break;
                                        }
                                        player.showPhoto(value);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    dialogView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) || !ConnectedUserManager.getInstance(context).isSingleAllowUser(ip)) {
                                Looper.myLooper().quit();
                            }
                        }
                    });
                    dialogView.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialogView.show();
                    Looper.loop();
                }
                break;
            // width is multiplied by 1000 before seekTo, so 42 becomes 42000. It acts only while a
            // URL video runs.
            case "AirPlayVideoSeek":
                try {
                    if (isVideoRunning) {
                        int position = width * 1000;
                        Log.d("xdr", "seekPos: " + position);
                        OnePlayerManager manager = FourPlayerActivity.getPlayer(connectId);
                        if (manager != null) {
                            BaseShareManager seekManager = manager.getCurrentShareManager();
                            if (seekManager != null) {
                                seekManager.seekTo(position);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Cancels pending audio-only and shutdown messages and blocks audio-only handling.
            // Nothing more happens for a connection with no user entry.
            case "AirPlayMirrorResolution":
                isMirrorRunning = true;
                mHandler.removeMessages(MSG_START_ONLY_AUDIO);
                mHandler.removeMessages(MSG_FINISH_AUDIO);
                mHandler.removeMessages(MSG_SHUT_DOWN);
                blockOnlyAudio = true;
                ConnectedUser user = ConnectedUserManager.getInstance(context).getUserByClient(connectId);
                if (null != user) {
                    if (isPlayerLocked(connectId)) {
                        isMirrorRunning = false;
                        channelShutDown(ip);
                        return 0;
                    }
                    Log.d("xdr11", "videoOpen: " + isVideoRunning);
                    // clients that are not yet allowed have to be confirmed first
                    if (!user.isShare() && !ConnectedUserManager.getInstance(context).isSingleAllowUser(ip) && !(isVideoRunning && TextUtils.equals(ip, currentIp)) && user.getAgreeResult() != AgreeResult.ALWAYS_AGREE) {
                        if (null == connectTipDialogManager) {
                            connectTipDialogManager = ConnectTipDialogManager.getInstance(context);
                        }
                        MirrorDataInfo info = new MirrorDataInfo(connectId, ip, width, height, Constant.TYPE_MIRROR);
                        connectTipDialogManager.openDialog(info);
                        return 0;
                    }
                    if (isOnlyAudioRunning) {
                        Intent intent = new Intent(context, MusicActivity.class);
                        intent.putExtra("ip", ip);
                        intent.putExtra("exit", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                    }
                    // With a size greater than zero in both dimensions, the mirror manager gets
                    // the new resolution. If there is no mirror manager, the channel is shut down.
                    // A zero or negative size changes nothing.
                    if (width > 0 && height > 0) {
                        BaseShareManager player = getPlayerShareManager(connectId, Constant.TYPE_MIRROR);
                        Log.d("xdr", "shareManager: " + player);
                        if (null != player) {
                            Log.d("xdr", "width: " + width + ", height: " + height);
                            player.updateVideoResolution(width, height, 0, false, connectId);
                            return 0;
                        }
                        isMirrorRunning = false;
                        channelShutDown(ip);
                    }
                }
                break;

            // Stops a running mirror view with the next native shutdown skipped, closes any
            // pending permission dialog and unblocks audio-only handling.
            case "AirPlayMirrorStop":
                if (isMirrorRunning) {
                    isMirrorRunning = false;
                    isReallyShutdown = false;
                    FourPlayerActivity.stop(connectId);
                }
                if (null != connectTipDialogManager) {
                    connectTipDialogManager.closeDialog(connectId);
                }
                blockOnlyAudio = false;
                isMirrorRunning = false;
                break;
            case "AirPlayStopChannel":
                // Full teardown, only for a channel that was created or has a known user. It
                // resets every flag, drops the buffers, closes the player and dialogs, broadcasts
                // finish_music, and removes the user and the session allowance.
                if (isChannelCreate || ConnectedUserManager.getInstance(context).getUserByClient(connectId) != null) {
                    isOnlyAudioRunning = false;
                    blockOnlyAudio = false;
                    isVideoRunning = false;
                    isMirrorRunning = false;
                    isReallyShutdown = true;
                    isChannelCreate = false;
                    currentIp = "";
                    bufferVs.remove(connectId);
                    bufferAs.remove(connectId);
                    bufferA2s.remove(connectId);
                    FourPlayerActivity.stop(connectId);
                    if (null != connectTipDialogManager) {
                        connectTipDialogManager.closeDialog(connectId);
                    }
                    if (null != dialogView && dialogView.isShowing()) {
                        dialogView.dismiss();
                    }
                    context.sendBroadcast(new Intent("finish_music"));
                    ConnectedUserManager.getInstance(context).removeConnected(connectId);
                    ConnectedUserManager.getInstance(context).clearSingleAllowUser();
                    return 0;
                }
                // falls through when no channel was created
            case "AirPlayDeviceName":
                // An empty or missing name becomes a placeholder resource string. A stop for an
                // unknown channel also ends here and stores its value as the name for that
                // connectId.
                String userName = TextUtils.isEmpty(value) ? context.getString(R.string.str_user_null_name) : value;
                ConnectedUserManager.getInstance(context).setConnectedName(connectId, userName);
                break;
        }
        return 0;
    }

    /**
     * Sends the screen code to native code using the same rule as startMediaRender: "" when the
     * switch is off.
     */
    @Override
    public void notifyScreenCode() {
        String screenCode = "";
        if (preferenceUtils.getScreenCodeSwitch()) {
            screenCode = preferenceUtils.getScreenCode();
        }
        changePassword(screenCode);
    }

    @Override
    public void notifyNameChange() {
        changeFriendName(preferenceUtils.getDeviceName(context));
    }

    /**
     * Registers or removes the data receiver for a connection under the write lock, and the
     * process messages read it. A null receiver counts as not ready. Native code is then told the
     * state for the connection's ip, but only when a user is known for it.
     */
    @Override
    public void setMediaPlayerReady(long connectId, boolean isReady, IMediaDataReceiver receiver) {
        lockVideoReceiver.writeLock().lock();
        if (null == receiver || !isReady) {
            mapVideoReceiver.delete(connectId);
        } else {
            mapVideoReceiver.put(connectId, receiver);
        }
        lockVideoReceiver.writeLock().unlock();
        ConnectedUserManager manager = ConnectedUserManager.getInstance(context);
        if (null != manager) {
            ConnectedUser bean = manager.getUserByClient(connectId);
            if (null != bean) {
                setMediaReady(bean.getIp(), isReady);
            }
        }
    }

    /**
     * Delegates using the user's ip.
     */
    @Override
    public int channelShutDown(ConnectedUser bean) {
        return channelShutDown(bean.ip);
    }

    @Override
    public int channelShutDown(String ip) {
        // When isReallyShutdown is false the native shutdown is skipped once, and the flag is set
        // again so later shutdowns go through.
        Log.d("xdr", "isReallyShutdown: " + isReallyShutdown);
        if (this.isReallyShutdown) {
            return channelShutDownNative(ip);
        } else {
            isReallyShutdown = true;
        }
        return 0;
    }

    /**
     * Used by MSG_SHUT_DOWN. Unlike channelShutDown it leaves isReallyShutdown unchanged, so a
     * skip here does not set the flag back to true.
     */
    public int channelShutDownInternal(String ip) {
        Log.d("xdr", "isReallyShutdown: " + isReallyShutdown);
        if (this.isReallyShutdown) {
            return channelShutDownNative(ip);
        }
        return 0;
    }

    @Override
    public boolean isActivate() {
        return isActivate;
    }


    public native int setResolutions(int width, int height);

    public native int setFps(int fps);

    public native int setVolumes(float volume);

    public native int jniBindBuf(String ip, Object vBuf, Object aBuf);

    public native int channelShutDownNative(String connectId);

    public native int setMediaReady(String ip, boolean isReady);

    public native int setSurfaceView(int flag, Surface surface);

    // level 0 is the best quality, 3 the lowest
    @Override
    public void setUpdateResolution(int level) {
        // Level 1 falls through into level 2, so both end at 1600x900 and 15 fps. Levels outside 0
        // to 3 leave the settings unchanged.
        switch (level) {
            case 0:
                setResolutions(1920, 1080);
                setFps(30);
                break;
            case 1:
                setResolutions(1600, 900);
                setFps(15);
            case 2:
                setResolutions(1600, 900);
                setFps(15);
                break;
            case 3:
                setResolutions(1600, 900);
                setFps(10);
                break;
        }
    }

    /**
     * Always returns 0; isActivate is set by startMediaRender instead.
     */
    @Override
    public int activate() {
        return 0;
    }

    /**
     * Holds the receiver through a WeakReference so a queued delayed message does not keep it
     * reachable. Messages that arrive after it is collected are ignored.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<XinDawnReceiver> cls;

        WeakHandler(XinDawnReceiver cls) {
            super(Looper.getMainLooper());
            this.cls = new WeakReference<>(cls);
        }

        @Override
        public void handleMessage(final Message msg) {
            final XinDawnReceiver handlerClass = cls.get();
            if (handlerClass != null) {
                switch (msg.what) {
                    case MSG_START_ONLY_AUDIO:
                        Log.d("xdr", "MSG_START_ONLY_AUDIO");
                        final String ip = (String) msg.obj;
                        long connectId = 0;
                        if (ip != null && ip.length() > 0) {
                            // The same id rule and fallback as messageReceiver.
                            try {
                                connectId = Long.parseLong(ip.replace(".", ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                                connectId = 123456789;
                            }
                        }
                        // Same allow rule as AirPlayVideoOpen. An allowed client gets the music
                        // screen at once, with a fixed cover image path.
                        if (ConnectedUserManager.getInstance(handlerClass.context).isAlwaysAllowUser(ip) || ConnectedUserManager.getInstance(handlerClass.context).isSingleAllowUser(ip) || (ConnectedUserManager.getInstance(handlerClass.context).getUserByClient(connectId) != null && ConnectedUserManager.getInstance(handlerClass.context).getUserByClient(connectId).isShare())) {
                            try {
                                handlerClass.isOnlyAudioRunning = true;
                                currentIp = ip;
                                Intent intent = new Intent(handlerClass.context, MusicActivity.class);
                                intent.putExtra("ip", ip);
                                intent.putExtra("path", "/mnt/sdcard/Android/data/airplay_cover.jpg");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                handlerClass.context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        // Otherwise a dialog asks without blocking, since this already runs on the
                        // main looper. Agreement marks audio-only as running and opens the same
                        // screen. Declining leaves isOnlyAudioRunning false, so no PCM is played.
                        if (null != handlerClass.connectTipDialogManager) {
                            handlerClass.connectTipDialogManager.closeDialog(connectId);
                        }
                        if (null != handlerClass.dialogView && handlerClass.dialogView.isShowing()) {
                            handlerClass.dialogView.dismiss();
                        }
                        handlerClass.dialogView = new ConnectTipDialogView(handlerClass.context);
                        handlerClass.dialogView.setDeviceName(ConnectedUserManager.getInstance(handlerClass.context).getConnectedName(connectId));
                        handlerClass.dialogView.setListener(new ConnectTipDialogView.OnClickListener() {
                            @Override
                            public void onClick(AgreeResult result) {
                                switch (result) {
                                    case ALWAYS_AGREE:
                                        ConnectedUserManager.getInstance(handlerClass.context).addAlwaysAllowUser(ip);
                                    case SINGLE_AGREE:
                                        ConnectedUserManager.getInstance(handlerClass.context).setSingleAllowUserIp(ip);
                                        handlerClass.isOnlyAudioRunning = true;
                                        currentIp = ip;
                                        Log.d("xdr", "ip1: " + ip);
                                        Intent intent = new Intent(handlerClass.context, MusicActivity.class);
                                        intent.putExtra("ip", ip);
                                        intent.putExtra("path", "/mnt/sdcard/Android/data/airplay_cover.jpg");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        handlerClass.context.startActivity(intent);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        handlerClass.dialogView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (!ConnectedUserManager.getInstance(handlerClass.context).isAlwaysAllowUser(ip) || !ConnectedUserManager.getInstance(handlerClass.context).isSingleAllowUser(ip)) {
                                    // runs on the main looper, which must not be quit
                                }
                            }
                        });
                        handlerClass.dialogView.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        handlerClass.dialogView.show();
                        break;
                    case MSG_FINISH_AUDIO:
                        // The flag is cleared before the broadcast, so PCM stops being played even
                        // if no music screen receives it.
                        handlerClass.isOnlyAudioRunning = false;
                        handlerClass.context.sendBroadcast(new Intent("finish_music"));
                        break;
                    case MSG_SHUT_DOWN:
                        handlerClass.channelShutDownInternal((String) msg.obj);
                        break;
                }
            }
        }
    }


}
