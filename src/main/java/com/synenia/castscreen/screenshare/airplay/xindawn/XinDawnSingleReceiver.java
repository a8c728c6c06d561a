/*
 * Bridges a native AirPlay receiver to the app's players. After startMediaRender brings up the
 * native service, the native side reports each event through messageReceiver as a message name, a
 * sender IP, a path and two integers. The sender IP with its dots removed becomes the client id.
 * That id keys the per-client frame buffers, the receiver map and the players. Mirror frames,
 * audio PCM, video URLs and photos are routed to share managers or the music screen, and a set of
 * instance flags decides which messages are acted on. Senders not yet allowed are asked for
 * consent through a dialog, and delayed messages on a main-thread handler start or end the
 * audio-only screen, so a quickly following mirror or video message can cancel them.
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
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Kept as one process-wide instance in the inherited instance field; the constructor is private,
 * so getInstance is the way to obtain it.
 */
public class XinDawnSingleReceiver extends AirPlayReceiver {

    static {
        // The native libraries are loaded once, when the class is first initialized, so they are
        // present before any native method below can be called.
        System.loadLibrary ("mdnsserver");
        System.loadLibrary ("Shairplay");
        System.loadLibrary ("AirPlay");
        System.loadLibrary ("xindawn");
        System.loadLibrary ("mediaserver");
    }

    private DlnaMediaModel mModel;

    /**
     * True while audio-only mode is active for a sender. It gates local PCM playback and the
     * forwarding of cover art and metadata. While it is set, a later video or mirror start brings
     * the music screen up with exit=false.
     */
    private boolean isOnlyAudioRunning = false;

    /**
     * Set when mirror or video playback begins. While it is true, AirPlayAudioInit and
     * AirPlayAudioDestroy schedule no delayed audio-only start or finish, so the audio that comes
     * with a mirror or video does not open the music screen.
     */
    private boolean blockOnlyAudio = false;

    /**
     * True after a video URL was handed to a video share manager. Pause, resume and seek act only
     * while it is set, and it makes AirPlayMirrorProcess drop mirror frames.
     */
    private boolean isVideoRunning = false;

    /**
     * True from a mirror resolution or play message until the mirror stops. A video open while it
     * is set first stops the mirror player.
     */
    private boolean isMirrorRunning = false;

    /**
     * When false, the next channelShutDown call is absorbed instead of closing the native channel.
     * It is cleared when the receiver itself stops one player to switch to another.
     */
    private boolean isReallyShutdown = true;

    /**
     * Set only by a startMediaRender result of 0 or 20; stopMediaRender calls into native code
     * only while it is true.
     */
    private boolean isRunning = false;

    /**
     * Reported by isActivate and follows the result of the last startMediaRender.
     */
    private boolean isActivate = false;

    /**
     * The consent dialog last created by this receiver, kept so that a new prompt or a channel
     * stop can dismiss it.
     */
    private ConnectTipDialogView dialogView;

    private XinDawnSingleReceiver(Context context) {
        super(context);
    }

    /**
     * Double-checked locking on the inherited instance field. The application context is stored,
     * so an Activity passed in by the first caller is not retained by the singleton.
     */
    public static AirPlayReceiver getInstance(Context context) {
        if (instance == null) {
            synchronized (XinDawnSingleReceiver.class) {
                if (instance == null) {
                    instance = new XinDawnSingleReceiver(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Finds the absolute path of a bundled native library by calling the public findLibrary method
     * of the application's class loader through reflection. It returns null when the loader has no
     * such public method, when the call throws, or when the result is not a String; the exception
     * is only printed.
     */
    public String findLibrary(String lib){
        String path = null;
        ClassLoader cl = context.getApplicationContext().getClassLoader();
        if(cl!=null) {
            try {
                // getMethod sees only public methods, inherited ones included, so a loader class
                // without a public findLibrary lands in the catch block.
                Method untypedMethod = cl.getClass().getMethod("findLibrary", new Class[]{ String.class });
                Object o = untypedMethod.invoke(cl, lib);
                if (o instanceof String) {
                    path = (String) o;
                 }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    @Override
    public int startMediaRender() {
        return startMediaRender(false);
    }

    /**
     * Starts the native AirPlay service with the device name, activation code, hardware MAC,
     * resolved library path, optional screen code and resolution limits. It returns -1 without
     * touching any state when no activation code is stored; otherwise it returns the native result
     * and records whether the service counts as running.
     */
    public int startMediaRender(boolean isFourPlayer){
        Log.d("hjy", "startMediaRender single");
        String name = preferenceUtils.getDeviceName(context);
        String activation = preferenceUtils.getAirPlayActivateCode();
        if(activation == null){
            return -1;
        }
        String key = DeviceUtils.getMacFromHardware();
        String soPath = findLibrary("AirPlay");
        // Stays empty unless the screen-code switch is on, so the native side receives an empty
        // code instead of a stored one that is switched off.
        String code = "";
        if(preferenceUtils.getScreenCodeSwitch()){
            code = preferenceUtils.getScreenCode();
        }
        int    maxX;
        int    maxY;
        int    maxFps;
        Log.d("hjy", "xindawn mac: " + key);
        // The advertised mirror limit depends on the Wi-Fi band. On 5 GHz a sender may send up to
        // 1920x1080 at 30 fps; otherwise the cap is 1280x720 at 20 fps.
        if(DeviceUtils.isWifi5G(context)) {
            maxX   = 1920;
            maxY   = 1080;
            maxFps = 30;
        } else {
            maxX   = 1280;
            maxY   = 720;
            maxFps = 20;
        }
        int ret = startMediaRender(key, name, soPath, code, activation, maxX, maxY, maxFps, context.getApplicationContext());
        // Both 0 and 20 from the native start count as success. Any other value marks the receiver
        // inactive and not running, and the persisted running flag follows.
        if(ret == 0 || ret == 20){
            isActivate = true;
            isRunning = true;
            preferenceUtils.setAirplayRunning(true);
        }else{
            isActivate = false;
            isRunning = false;
            preferenceUtils.setAirplayRunning(false);
        }
        return ret;
    }

    @Override
    public int stopMediaRender() {
        // A service started through startMediaRender is stopped natively; otherwise only the
        // persisted running flag is cleared and 0 is returned.
        if(isRunning){
            return stopMediaRenderNative();
        }else{
            preferenceUtils.setAirplayRunning(false);
        }
        return 0;
    }

    public native int setSurfaceView(int x, Surface surface);

    /**
     * Turns a null id or data into an empty string and encodes both as UTF-8 bytes before calling
     * the native overload, so the native side never gets a null array.
     */
    public boolean responseGenaEvent(int b, String id, String data){
        if(data == null){
            data = "";
        }
        if(id == null){
            id = "";
        }
        return responseGenaEvent(b, id.getBytes(StandardCharsets.UTF_8), data.getBytes(StandardCharsets.UTF_8));
    }

    public native int setMediaReady(String ip, boolean ready);

    public native boolean responseGenaEvent(int b, byte[]key, byte[] msg);

    /**
     * Native start called by startMediaRender(boolean), which decides how its return value is
     * recorded.
     */
    public native int startMediaRender(String mac, String name, String libPath, String screenCode, String activateCode,
            int maxWidth, int maxHeight, int maxFps, Context appContext);

    public native int stopMediaRenderNative();

    @Override
    public long messageReceiver(String msgType, String ip, String path, int x, int y){
        long clientId = 0;
        if(ip != null && ip.length() > 0){
            try{
                clientId = Long.parseLong(ip.replace(".", ""));
            }catch (Exception e){
                e.printStackTrace();
                clientId = 123456789;
            }
        }
        switch (msgType){
            case "AirPlayAudioSetVolume":
                if(preferenceUtils.getVolume()) {
                    // A volume is applied only when volume control is enabled and the value
                    // differs from the last one applied; the same x sent again returns at once.
                    if (volume == x) {
                        return 0;
                    }
                    android.media.AudioManager audioManager = (android.media.AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    float volumeRatio = 0f;
                    // x is treated as a level on the music stream scale. With a maximum of 15 and
                    // x = 9, the ratio is 9 / 15 = 0.6. Without an AudioManager the scale is taken
                    // as 100.
                    int max = audioManager != null ? audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) : 100;
                    int current = x;
                    volumeRatio = (float) current / max;
                    LogUtils.d("xindawnReceiver", "getCurrentVolume:" + volumeRatio);
                    volume = x;
                    // When the multi-player activity exists, the ratio goes only to this client's
                    // player; otherwise the raw level goes to the shared volume setter.
                    FourPlayerActivity fourPlayerActivity = FourPlayerActivity.getInstance(null);
                    if(fourPlayerActivity != null){
                        fourPlayerActivity.setVolume(clientId, volumeRatio);
                    }else{
                        setCommonVolume(x);
                    }
                }else{
                    ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_unable_volume));
                }
                break;
            case "AirPlayDeviceName":
                String deviceName = path;
                // An empty name from the sender is replaced by a localized placeholder, so the
                // stored connection name is not blank.
                if(TextUtils.isEmpty(deviceName)){
                    deviceName = context.getString(R.string.str_user_null_name);
                }
                ConnectedUserManager.getInstance(context).setConnectedName(clientId, deviceName);
                break;
            case "AirPlayStopChannel":
                // Full teardown of the sender. Every mode flag is reset and isReallyShutdown is
                // rearmed. The per-client buffers are dropped, so the next AirPlayNewChannel
                // allocates fresh ones. The player is stopped, pending and shown dialogs are
                // closed, the music screen is told to finish, and the user is removed along with
                // any one-time allowance.
                isOnlyAudioRunning = false;
                blockOnlyAudio = false;
                isVideoRunning = false;
                isMirrorRunning = false;
                isReallyShutdown = true;
                currentIp = "";
                bufferVs.remove(clientId);
                bufferAs.remove(clientId);
                bufferA2s.remove(clientId);
                FourPlayerActivity.stop(clientId);
                if (connectTipDialogManager != null) {
                    connectTipDialogManager.closeDialog(clientId);
                }
                if (dialogView != null) {
                    if(dialogView.isShowing()){
                        dialogView.dismiss();
                    }
                }
                context.sendBroadcast(new Intent("finish_music"));
                ConnectedUserManager.getInstance(context).removeConnected(clientId);
                ConnectedUserManager.getInstance(context).clearSingleAllowUser();
                break;
            //updateVideoResolution
            case "AirPlayMirrorResolution":
                int width  = x;
                int height = y;
                // Mirroring begins. Pending audio-only start, finish and shutdown messages are
                // cancelled and blockOnlyAudio is set, so the audio stream that comes with the
                // mirror does not open the music screen.
                isMirrorRunning = true;
                mHandler.removeMessages(MSG_START_ONLY_AUDIO);
                mHandler.removeMessages(MSG_FINISH_AUDIO);
                mHandler.removeMessages(MSG_SHUT_DOWN);
                blockOnlyAudio = true;
                ConnectedUser user = ConnectedUserManager.getInstance(context).getUserByClient(clientId);
                if (user != null) {
                    // A locked player rejects the mirror; isMirrorRunning is cleared first so the
                    // flags match the closed channel.
                    if (isPlayerLocked(clientId)) {
                        isMirrorRunning = false;
                        channelShutDown(ip);
                        return 0;
                    }
                    Log.d("hjy11", "videoOpen: " + isVideoRunning);
                    // The confirmation dialog is shown only when none of these hold: the user is
                    // already sharing, the IP has a one-time allowance, this sender is already
                    // playing a video, or the user is set to always agree.
                    if ((!user.isShare()
                       && !ConnectedUserManager.getInstance(context).isSingleAllowUser(ip) && !(isVideoRunning && TextUtils.equals(ip, currentIp)))
                                 && user.getAgreeResult() != AgreeResult.ALWAYS_AGREE){
                        if(connectTipDialogManager == null){
                            connectTipDialogManager = ConnectTipDialogManager.getInstance(context);
                        }
                        // The resolution travels with the dialog request, so the mirror can be
                        // sized once the user agrees.
                        MirrorDataInfo mirrorDataInfo = new MirrorDataInfo(clientId, ip, width, height, Constant.TYPE_MIRROR);
                        connectTipDialogManager.openDialog(mirrorDataInfo);
                    }else{
                        // If the audio-only screen was up, it is brought to the front with
                        // exit=false before the mirror player takes over.
                        if(isOnlyAudioRunning) {
                            Intent intent = new Intent(context, MusicActivity.class);
                            intent.putExtra("ip", ip);
                            intent.putExtra("exit", false);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            context.startActivity(intent);
                        }
                        // A zero or negative size skips the resolution update. A missing mirror
                        // share manager closes the channel, because there is nowhere to render the
                        // frames.
                        if(width > 0 && height > 0){
                            BaseShareManager shareManager = getPlayerShareManager(clientId, Constant.TYPE_MIRROR);
                            Log.d("hjy", "shareManager: " + shareManager);
                            if(shareManager != null){
                                Log.d("hjy", "width: " + width + ", height: " + height);
                                shareManager.updateVideoResolution(width, height, 0, false, clientId);
                            }else{
                                isMirrorRunning = false;
                                channelShutDown(ip);
                            }
                        }
                    }
                }
                break;
            //updateMirrorPlay
            case "AirPlayMirrorPlay":
                isMirrorRunning = true;
                Log.d("hjy11", "videoOpen: " + isVideoRunning);
                // A switch from a video to mirroring stops the video player first.
                // isReallyShutdown is cleared so that the shutdown this switch may trigger does
                // not close the sender's connection; the case then continues into the frame
                // handling below.
                if(isVideoRunning){
                    isVideoRunning = false;
                    isReallyShutdown = false;
                    FourPlayerActivity.stop(clientId);
                }
                // continues with the mirror frame handling
            case "AirPlayMirrorProcess":
                // Frames are dropped while a video is playing. y is the byte count of the frame
                // the native side wrote into the buffer bound for this client, and a y outside 0
                // to the buffer's capacity skips the frame.
                if (!isVideoRunning) {
                    blockOnlyAudio = true;
                    ByteBuffer videoBuffer = bufferVs.get(clientId);
                    if (videoBuffer != null && y >= 0 && y <= videoBuffer.capacity()) {
                        ((Buffer) videoBuffer).clear();
                        ((Buffer) videoBuffer).position(0);
                        ((Buffer) videoBuffer).limit(y);
                        // Setting the limit to y exposes exactly the written bytes; a 52000-byte
                        // frame gives position 0 and limit 52000. The read lock guards only the
                        // map lookup, and the receiver is called outside it.
                        lockVideoReceiver.readLock().lock();
                        IMediaDataReceiver videoReceiver = mapVideoReceiver.get(clientId);
                        lockVideoReceiver.readLock().unlock();
                        // With no registered receiver the player is not ready and the frame is
                        // discarded. Either way the buffer is cleared afterwards, ready for the
                        // next frame.
                        if (videoReceiver != null) {
                            videoReceiver.onVideoData(clientId, videoBuffer, y);
                        }
                        ((Buffer) videoBuffer).clear();
                    }
                }
                break;
            //updateMirrorStop
            case "AirPlayMirrorStop":
                // Ending a mirror stops its player, and isReallyShutdown is cleared for the same
                // reason as in AirPlayMirrorPlay; this case returns 0 directly.
                if(isMirrorRunning){
                    isMirrorRunning = false;
                    isReallyShutdown = false;
                    FourPlayerActivity.stop(clientId);
                }
                if (connectTipDialogManager != null) {
                    connectTipDialogManager.closeDialog(clientId);
                }
                // Once the mirror is gone, audio-only playback may be scheduled again.
                blockOnlyAudio = false;
                isMirrorRunning = false;
                return 0;
            case "AirPlayNewChannel":
                // An empty ip is ignored, since no client id or buffer binding can be made for it.
                if(TextUtils.isEmpty(ip)){
                    return 0;
                }
                ByteBuffer buf1;
                ByteBuffer buf2;
                ByteBuffer buf3;
                // The three buffers are created together on first contact and reused on a
                // reconnect. They are a 2 MiB direct buffer for video frames, a 16 KiB direct
                // buffer for incoming audio, and a 16 KiB heap buffer for PCM. The PCM buffer has
                // to be heap-backed because AirPlayAudioProcess passes its array() to the audio
                // output.
                if(bufferVs.get(clientId) == null || bufferAs.get(clientId) == null || bufferA2s.get(clientId) == null){
                    buf1 = ByteBuffer.allocateDirect(1024*1024*2);
                    buf2 = ByteBuffer.allocateDirect(16*1024);
                    buf3 = ByteBuffer.allocate(16*1024);
                    bufferVs.put(clientId, buf1);
                    bufferAs.put(clientId, buf2);
                    bufferA2s.put(clientId, buf3);
                }else{
                    buf1 = bufferVs.get(clientId);
                    buf2 = bufferAs.get(clientId);
                    buf3 = bufferA2s.get(clientId);
                }
                // The native side writes frames and audio into the two direct buffers given here.
                // The byte counts in later process messages refer to these buffers.
                jniBindBuf(ip, buf1, buf2);
                // A locked player refuses a new sender by closing the channel before the sender is
                // registered as a connected user.
                if(isPlayerLocked(clientId)){
                    channelShutDown(ip);
                    return 0;
                }
                //用chanel增加通道
                ConnectedUserManager.getInstance(context).addConnected(ip, clientId, ClientMode.AirPlay);
                // A new channel starts from clean flags. volume -1 makes the first
                // AirPlayAudioSetVolume apply even if it repeats an earlier level.
                isOnlyAudioRunning = false;
                blockOnlyAudio = false;
                isVideoRunning = false;
                isMirrorRunning = false;
                isReallyShutdown = true;
                volume = -1;
                break;
            case "AirPlayVideoOpen":
                Log.d("hjy11", "video open : " + path);
                if(path != null && path.length() >= 2 && !path.contains("TMEMediaCache")){
                    if(path.startsWith("RTDATA://")){
                        path = path.replace("RTDATA://", "");
                    }
                    // The same cancellation as for mirroring, so the audio-only screen neither
                    // starts nor finishes behind the video.
                    mHandler.removeMessages(MSG_START_ONLY_AUDIO);
                    mHandler.removeMessages(MSG_FINISH_AUDIO);
                    mHandler.removeMessages(MSG_SHUT_DOWN);
                    blockOnlyAudio = true;
                    ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                    Log.d("hjy11", "onlyAudio: " + isOnlyAudioRunning);
                    // A video that starts during audio-only playback brings the music screen up
                    // again with exit=false.
                    if(isOnlyAudioRunning){
                        Intent intent = new Intent(context, MusicActivity.class);
                        intent.putExtra("ip", ip);
                        intent.putExtra("exit", false);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(intent);
                        ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                    }

                    // Consent is needed unless the IP is always or once allowed, or the client is
                    // already sharing. The dialog path below blocks, while the else branch plays
                    // at once.
                    if (!ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) &&
                            !ConnectedUserManager.getInstance(context).isSingleAllowUser(ip) &&
                            (ConnectedUserManager.getInstance(context).getUserByClient(clientId) == null
                                    || !ConnectedUserManager.getInstance(context).getUserByClient(clientId).isShare())) {
                        // This callback runs on a thread without a Looper, so one is prepared here
                        // and loop() blocks until the dialog quits it. Because of this, the native
                        // thread does not return from this message until the user chooses.
                        // A Looper that an earlier prompt quit cannot loop again, so then the
                        // prompt runs on a fresh thread.
                        if (Looper.myLooper() != null) {
                            askOnNewThread(msgType, ip, path, x, y);
                            return 0;
                        }
                        // Any older prompt is closed first, so it does not stay on screen next to
                        // the new one.
                        Looper.prepare();
                        if (connectTipDialogManager != null) {
                            connectTipDialogManager.closeDialog(clientId);
                        }
                        if (dialogView != null) {
                            if (dialogView.isShowing()) {
                                dialogView.dismiss();
                            }
                        }
                        dialogView = new ConnectTipDialogView(context);
                        dialogView.setDeviceName(ConnectedUserManager.getInstance(context).getConnectedName(clientId));
                        // These are effectively final copies for the listener, which runs later on
                        // this thread's Looper.
                        long finalClientId = clientId;
                        String finalPath = path;
                        dialogView.setListener(new ConnectTipDialogView.OnClickListener() {
                            @Override
                            public void onClick(AgreeResult agreeResult) {
                                // ALWAYS_AGREE falls through to SINGLE_AGREE, so an always-allowed
                                // IP also gets the one-time allowance. Other results do nothing
                                // here and are left to the dismiss listener.
                                switch (agreeResult){
                                    case ALWAYS_AGREE:
                                        ConnectedUserManager.getInstance(context).addAlwaysAllowUser(ip);
                                    case SINGLE_AGREE:
                                        ConnectedUserManager.getInstance(context).setSingleAllowUserIp(ip);
                                        // quit ends the Looper.loop below after this callback
                                        // returns, so the native thread returns from the message
                                        // only after playback has been started.
                                        Looper.myLooper().quit();
                                        try {
                                            Log.d("hjyyy", "isMirrorRunning: " + isMirrorRunning);
                                            // A running mirror is stopped before the video starts.
                                            // isVideoRunning is set at once, so mirror frames
                                            // arriving during the switch are dropped.
                                            if (isMirrorRunning) {
                                                BaseShareManager baseShareManager = getPlayerShareManager(finalClientId, Constant.TYPE_MIRROR);
                                                if (baseShareManager instanceof MirrorShareManager) {
                                                    isVideoRunning = true;
                                                    isMirrorRunning = false;
                                                    FourPlayerActivity.stop(finalClientId);
                                                }
                                            }
                                            BaseShareManager shareManager = getPlayerShareManager(finalClientId, Constant.TYPE_VIDEO);
                                            Log.d("hjy", "player: " + shareManager);
                                            // Without a video share manager the open has no effect
                                            // and isVideoRunning stays false, so later pause,
                                            // resume and seek messages are ignored.
                                            if(shareManager == null){
                                                isVideoRunning = false;
                                            }else{
                                                shareManager.startPlay(finalPath, Constant.TYPE_VIDEO);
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
                        dialogView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissing the dialog quits the Looper unless the IP is both
                                // always and once allowed, so a declined or closed prompt also
                                // releases the waiting native thread.
                                if (ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) &&
                                        ConnectedUserManager.getInstance(context).isSingleAllowUser(ip)) {

                                } else {
                                    Looper.myLooper().quit();
                                }
                            }
                        });
                        // A system alert window type is set because the dialog is shown from the
                        // application context, not from an Activity.
                        dialogView.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialogView.show();
                        // Blocks here, dispatching the dialog callbacks, until a choice or a
                        // dismissal calls quit.
                        Looper.loop();
                    } else {
                        // For an allowed sender, this is the same mirror-to-video switch and
                        // playback start as in the agree branch, without a prompt.
                        try {
                            Log.d("hjy11", "isMirrorRunning: " + isMirrorRunning);
                            if (isMirrorRunning) {
                                BaseShareManager shareManager = getPlayerShareManager(clientId, Constant.TYPE_MIRROR);
                                if (shareManager instanceof MirrorShareManager) {
                                    isVideoRunning = true;
                                    isMirrorRunning = false;
                                    FourPlayerActivity.stop(clientId);
                                }
                            }
                            BaseShareManager shareManager = getPlayerShareManager(clientId, Constant.TYPE_VIDEO);
                            Log.d("hjy11", "player: " + shareManager);
                            if(shareManager == null){
                                isVideoRunning = false;
                            }else{
                                shareManager.startPlay(path, Constant.TYPE_VIDEO);
                                currentIp = ip;
                                isVideoRunning = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
               break;
            case "AirPlayVideoPause":
                Log.d("hjy", "airplay pause");
                // Pause is forwarded only while a video runs, to whichever share manager the
                // client's player currently holds.
                if (isVideoRunning) {
                    OnePlayerManager player = FourPlayerActivity.getPlayer(clientId);
                    if(player != null){
                        BaseShareManager baseShareManager = player.getCurrentShareManager();
                        if( baseShareManager != null){
                            baseShareManager.pause();
                        }
                    }
                }
                break;
            case "AirPlayVideoPlay":
                Log.d("hjy11", "msgType: " + msgType);
                try{
                    if(isVideoRunning){
                        // A resume cancels a pending clearing of the one-time allowance; if there
                        // is no share manager, the message ends with 0.
                        ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                        BaseShareManager shareManager = getPlayerShareManager(clientId, Constant.TYPE_VIDEO);
                        Log.d("hjy11", "shareManager: " + shareManager);
                        if(shareManager == null){
                            return 0;
                        }
                        shareManager.resume();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case "AirPlayAudioInit":
                ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                // Unless mirroring or video holds blockOnlyAudio, a pending shutdown is cancelled
                // and the audio-only start is scheduled 3500 ms later with the ip. A mirror
                // resolution or video open in that window removes it, so the music screen is not
                // opened for audio that belongs to them.
                if (blockOnlyAudio) {

                } else {
                    mHandler.removeMessages(MSG_SHUT_DOWN);
                    Message message = mHandler.obtainMessage();
                    message.what = MSG_START_ONLY_AUDIO;
                    message.obj = ip;
                    mHandler.sendMessageDelayed(message, 3500);
                }
                break;
            case "AirPlayAudioProcess":
                {
                    ByteBuffer audioBuffer = bufferAs.get(clientId);
                    ByteBuffer pcmBuffer = bufferA2s.get(clientId);
                    // y is the number of audio bytes the native side wrote into the bound audio
                    // buffer. It has to fit both buffers, or the chunk is dropped.
                    if (audioBuffer != null && pcmBuffer != null
                            && y >= 0 && y <= audioBuffer.capacity() && y <= pcmBuffer.capacity()) {
                        ((Buffer) audioBuffer).clear();
                        ((Buffer) audioBuffer).limit(y);
                        ((Buffer) pcmBuffer).clear();
                        // Copies the y bytes from the direct buffer into the heap buffer, leaving
                        // its position at y; a 4096-byte chunk fills pcmBuffer indices 0 to 4095.
                        pcmBuffer.put(audioBuffer);
                        lockVideoReceiver.readLock().lock();
                        IMediaDataReceiver mediaDataReceiver = mapVideoReceiver.get(clientId);
                        lockVideoReceiver.readLock().unlock();
                        // A ready player takes the audio and nothing is played locally. Without
                        // one, the PCM goes to the audio output only in audio-only mode.
                        if (mediaDataReceiver != null) {
                            mediaDataReceiver.onAudioData(clientId, pcmBuffer, y);
                            return 0;
                        }
                        if(isOnlyAudioRunning) {
                            AudioManager.getInstance().displayPCM(pcmBuffer.array(), 0, y);
                        }
                    }
                }
                break;
            case "AirPlayAudioSetCoverart":
                // Cover art reaches the music screen only in audio-only mode. The single-top flag
                // lets an existing top instance receive the intent instead of a new one being
                // stacked.
                if(isOnlyAudioRunning){
                    Intent intent = new Intent(context, MusicActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("ip", ip);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
                break;
            case "AirPlayAudioDestroy":
                currentIp = "";
                // The end of the audio clears currentIp and, unless blocked, schedules the music
                // screen to finish 2500 ms later. A mirror resolution or video open within that
                // time cancels it.
                if (blockOnlyAudio) {

                } else {
                    Message message = mHandler.obtainMessage();
                    message.what = MSG_FINISH_AUDIO;
                    message.obj = ip;
                    mHandler.sendMessageDelayed(message, 2500);
                }
                break;
            case "AirPlayAudioSetMetadata":
                if(isOnlyAudioRunning){
                    Intent intent = new Intent(context, MusicActivity.class);
                    // The metadata arrives in path and is parsed into a media model that travels
                    // on the intent.
                    DlnaMediaModelFactory.pushMediaModelToIntent(intent, DlnaMediaModelFactory.createFromMetaData(path));
                    intent.putExtra("ip", ip);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
                break;
            case "AirPlayVideoIsPlaying":
                {
                    // Returns 0 only when the client's current share manager is a media manager
                    // that is not playing. Every other case, including no player at all, answers
                    // 1.
                    OnePlayerManager player = FourPlayerActivity.getPlayer(clientId);
                    if(player != null){
                        if(player.getCurrentShareManager() instanceof MediaShareManager){
                            MediaShareManager shareManager = (MediaShareManager) player.getCurrentShareManager();
                            if(shareManager != null && !shareManager.isPlaying()){
                                return 0;
                            }
                        }
                    }
                }
                return 1;
            case "AirPlayVideoIsPaused":
                {
                    // Returns 1 only for a media manager that is not playing but is in a playback
                    // state; anything else reports 0.
                    OnePlayerManager player = FourPlayerActivity.getPlayer(clientId);
                    if(player != null){
                        if(player.getCurrentShareManager() instanceof MediaShareManager){
                            MediaShareManager shareManager = (MediaShareManager) player.getCurrentShareManager();
                            if(shareManager != null && !shareManager.isPlaying() && shareManager.isInPlaybackState()){
                                return 1;
                            }
                        }
                    }
                }
                return 0;
            case "AirPlayVideoIsStopped": {
                Log.d("hjy11", "msgType: " + msgType);
                // Reports stopped (1) unless the client's player currently holds a media share
                // manager, whatever its play state.
                long isStopped = 1;
                OnePlayerManager player = FourPlayerActivity.getPlayer(clientId);
                if (player != null && player.getCurrentShareManager() instanceof MediaShareManager) {
                    isStopped = 0;
                }
                Log.d("hjy11", "isStopped: " + isStopped);
                return isStopped;
            }
            case "AirPlayVideoSeek":
                try{
                    if(isVideoRunning){
                        // x is in seconds and the player takes milliseconds, so x = 42 seeks to
                        // 42000.
                        int seekPos = x*1000;
                        Log.d("hjy", "seekPos: " + seekPos);
                        OnePlayerManager player = FourPlayerActivity.getPlayer(clientId);
                        if(player != null){
                            BaseShareManager baseShareManager = player.getCurrentShareManager();
                            if( baseShareManager != null){
                                baseShareManager.seekTo(seekPos);
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case "AirPlayVideoGetDuration":
                {
                    // -1 means there is no player, or the current manager is not a media manager.
                    OnePlayerManager player = FourPlayerActivity.getPlayer(clientId);
                    if(player != null){
                        if(player.getCurrentShareManager() instanceof MediaShareManager){
                            MediaShareManager shareManager = (MediaShareManager) player.getCurrentShareManager();
                            if(shareManager != null){
                                return shareManager.getDuration();
                            }
                        }
                    }
                }
                return -1;
            case "AirPlayVideoGetPosition":
                {
                    // The position follows the same rule as the duration: -1 when there is no
                    // player or the current manager is not a media manager.
                    OnePlayerManager player = FourPlayerActivity.getPlayer(clientId);
                    if(player != null){
                        if(player.getCurrentShareManager() instanceof MediaShareManager){
                            MediaShareManager shareManager = (MediaShareManager) player.getCurrentShareManager();
                            if(shareManager != null){
                                return shareManager.getPosition();
                            }
                        }
                    }
                }
                return -1;
            case "AirPlayVideoShowPhoto":
                ConnectedUserManager.getInstance(context).cancelClearSingleAllowUser();
                // Uses the same consent rule as AirPlayVideoOpen. An allowed sender's photo is
                // shown at once and the sender becomes currentIp; otherwise the blocking dialog
                // flow runs for the photo.
                if (path != null && path.length() >= 2) {
                    if (ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) ||
                            ConnectedUserManager.getInstance(context).isSingleAllowUser(ip) ||
                            (ConnectedUserManager.getInstance(context).getUserByClient(clientId) != null
                                    && ConnectedUserManager.getInstance(context).getUserByClient(clientId).isShare())) {
                        try {
                            BaseShareManager shareManager = getPlayerShareManager(clientId, Constant.TYPE_PHOTO);
                            Log.d("hjy", "player: " + shareManager);
                            if(shareManager == null){
                                // Without a photo share manager, nothing is shown and 0 is
                                // returned.
                                return 0;
                            }
                            shareManager.showPhoto(path);
                            currentIp = ip;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (Looper.myLooper() != null) {
                            askOnNewThread(msgType, ip, path, x, y);
                            return 0;
                        }
                        Looper.prepare();
                        if (connectTipDialogManager != null) {
                            connectTipDialogManager.closeDialog(clientId);
                        }
                        if (dialogView != null) {
                            if (dialogView.isShowing()) {
                                dialogView.dismiss();
                            }
                        }
                        dialogView = new ConnectTipDialogView(context);
                        dialogView.setDeviceName(ConnectedUserManager.getInstance(context).getConnectedName(clientId));
                        long finalClientId = clientId;
                        String finalPath = path;
                        dialogView.setListener(new ConnectTipDialogView.OnClickListener() {
                            @Override
                            public void onClick(AgreeResult agreeResult) {
                                switch (agreeResult){
                                    case ALWAYS_AGREE:
                                        ConnectedUserManager.getInstance(context).addAlwaysAllowUser(ip);
                                    case SINGLE_AGREE:
                                        ConnectedUserManager.getInstance(context).setSingleAllowUserIp(ip);
                                        // Quitting here lets Looper.loop return once the photo has
                                        // been handed to the player.
                                        Looper.myLooper().quit();
                                        try {
                                            BaseShareManager shareManager = getPlayerShareManager(finalClientId, Constant.TYPE_PHOTO);
                                            Log.d("hjy", "player: " + shareManager);
                                            if(shareManager != null){
                                                shareManager.showPhoto(finalPath);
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
                        dialogView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (ConnectedUserManager.getInstance(context).isAlwaysAllowUser(ip) &&
                                        ConnectedUserManager.getInstance(context).isSingleAllowUser(ip)) {

                                } else {
                                    Looper.myLooper().quit();
                                }
                            }
                        });
                        dialogView.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialogView.show();
                        // As with the video prompt, the native thread waits here until a choice or
                        // a dismissal quits the Looper.
                        Looper.loop();
                    }
                }
                break;
            case "AirPlayVideoStop":
                Log.d("hjy11", "msgType: " + msgType);
                // Stopping a video rearms isReallyShutdown, so a following channelShutDown really
                // closes the channel. Clearing blockOnlyAudio lets audio-only playback be
                // scheduled again.
                if(isVideoRunning){
                    isVideoRunning = false;
                    Log.d("hjy", "isReallyShutdown1 ");
                    isReallyShutdown = true;
                    FourPlayerActivity.stop(clientId);
                }
                currentIp = "";
                blockOnlyAudio = false;
                isVideoRunning = false;
                break;
        }
        return 0;
    }

    /**
     * Hands the native side the direct video and audio buffers for the sender at ip;
     * AirPlayNewChannel calls it.
     */
    public native int jniBindBuf(String ip, Object buf1, Object buf2);

    @Override
    public int activate(){
        return 0;
    }

    @Override
    public void setUpdateResolution(int resolution){
    }

    @Override
    public void notifyNameChange() {
        restartServer();
    }

    @Override
    public void notifyScreenCode() {

    }

    @Override
    public void setMediaPlayerReady(long client, boolean isReady, IMediaDataReceiver mediaDataReceiver) {
        lockVideoReceiver.writeLock().lock();
        if (mediaDataReceiver != null && isReady) {
            mapVideoReceiver.put(client, mediaDataReceiver);
        } else {
            mapVideoReceiver.delete(client);
        }
        lockVideoReceiver.writeLock().unlock();
        ConnectedUserManager connected = ConnectedUserManager.getInstance(context);
        if (connected != null) {
            ConnectedUser user = connected.getUserByClient(client);
            if (user != null) {
                setMediaReady(user.getIp(), isReady);
            }
        }
    }

    @Override
    public int channelShutDown(ConnectedUser connectedUser) {
        return channelShutDown(connectedUser.getIp());
    }

    @Override
    public int channelShutDown(String ip) {
        Log.d("hjy", "isReallyShutdown: " + isReallyShutdown);
        if(isReallyShutdown){
            return channelShutDownNative(ip);
        }else{
            isReallyShutdown = true;
            return 0;
        }
    }

    /**
     * Like channelShutDown, but it leaves isReallyShutdown unchanged, so a call while the flag is
     * false does nothing and the next public call is still absorbed.
     */
    public int channelShutDownInternal(String ip) {
        Log.d("hjy", "isReallyShutdown: " + isReallyShutdown);
        if(isReallyShutdown){
            return channelShutDownNative(ip);
        }else{
            return 0;
        }
    }

    @Override
    public boolean isActivate() {
        return isActivate;
    }

    public native int channelShutDownNative(String ip);

    /**
     * what codes for mHandler. Mirror resolution and video open cancel all three together.
     */
    private static final int    MSG_START_ONLY_AUDIO = 100;
    private static final int    MSG_FINISH_AUDIO     = 101;
    private static final int    MSG_SHUT_DOWN        = 102;
    /**
     * The last level applied by AirPlayAudioSetVolume, or -1 after a new channel.
     */
    private              int    volume               = -1;
    /**
     * Static so the static updateState can address the sender. It is set when a video, a photo or
     * audio-only playback starts, and cleared on stop and at the end of audio.
     */
    private static       String currentIp;

    /**
     * Runs on the main Looper, so the delayed audio messages open dialogs and activities on the UI
     * thread.
     */
    private Handler mHandler = new XinDawnSingleReceiver.WeakHandler(this);

    /**
     * Holds the receiver weakly, so queued delayed messages do not keep it reachable; a message
     * arriving after it is collected is ignored.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<XinDawnSingleReceiver> cls;

        WeakHandler(XinDawnSingleReceiver xinDawnReceiver) {
            super(Looper.getMainLooper());
            cls = new WeakReference<>(xinDawnReceiver);
        }

        @Override
        public void handleMessage(Message msg) {
            XinDawnSingleReceiver xinDawnReceiver = cls.get();
            if (xinDawnReceiver != null) {
                switch (msg.what) {
                    case MSG_START_ONLY_AUDIO:
                        Log.d("hjy", "MSG_START_ONLY_AUDIO");
                        // Fires 3500 ms after AirPlayAudioInit unless cancelled, with the sender's
                        // ip in msg.obj.
                        String ip = (String) msg.obj;
                        long clientId = 0;
                        if (ip != null && ip.length() > 0) {
                            // As in messageReceiver, a non-numeric ip falls back to the same id.
                            try {
                                clientId = Long.parseLong(ip.replace(".",""));
                            } catch (Exception e) {
                                e.printStackTrace();
                                clientId = 123456789;
                            }
                        }

                        // Uses the same consent rule as for video. Here the dialog is only shown,
                        // with no Looper loop, because this runs on the main thread and no native
                        // thread waits for the answer.
                        if (!ConnectedUserManager.getInstance(xinDawnReceiver.context).isAlwaysAllowUser(ip) &&
                                !ConnectedUserManager.getInstance(xinDawnReceiver.context).isSingleAllowUser(ip) &&
                                (ConnectedUserManager.getInstance(xinDawnReceiver.context).getUserByClient(clientId) == null
                                        || !ConnectedUserManager.getInstance(xinDawnReceiver.context).getUserByClient(clientId).isShare())) {
                            if (xinDawnReceiver.connectTipDialogManager != null) {
                                xinDawnReceiver.connectTipDialogManager.closeDialog(clientId);
                            }
                            if (xinDawnReceiver.dialogView != null) {
                                if (xinDawnReceiver.dialogView.isShowing()) {
                                    xinDawnReceiver.dialogView.dismiss();
                                }
                            }
                            xinDawnReceiver.dialogView = new ConnectTipDialogView(xinDawnReceiver.context);
                            xinDawnReceiver.dialogView.setDeviceName(ConnectedUserManager.getInstance(xinDawnReceiver.context).getConnectedName(clientId));
                            xinDawnReceiver.dialogView.setListener(new ConnectTipDialogView.OnClickListener() {
                                @Override
                                public void onClick(AgreeResult agreeResult) {
                                    switch (agreeResult){
                                        case ALWAYS_AGREE:
                                            ConnectedUserManager.getInstance(xinDawnReceiver.context).addAlwaysAllowUser(ip);
                                        case SINGLE_AGREE:
                                            ConnectedUserManager.getInstance(xinDawnReceiver.context).setSingleAllowUserIp(ip);
                                            // On agreement, audio-only mode starts. The flag
                                            // enables local PCM output and the forwarding of cover
                                            // art and metadata, and the music screen opens with a
                                            // default cover path.
                                            xinDawnReceiver.isOnlyAudioRunning = true;
                                            currentIp = ip;
                                            Log.d("hjy", "ip1: " + ip);
                                            Intent intent = new Intent(xinDawnReceiver.context, MusicActivity.class);
                                            intent.putExtra("ip", ip);
                                            intent.putExtra("path", "/mnt/sdcard/Android/data/airplay_cover.jpg");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            xinDawnReceiver.context.startActivity(intent);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                            xinDawnReceiver.dialogView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (ConnectedUserManager.getInstance(xinDawnReceiver.context).isAlwaysAllowUser(ip) &&
                                            ConnectedUserManager.getInstance(xinDawnReceiver.context).isSingleAllowUser(ip)) {

                                    }
                                }
                            });
                            xinDawnReceiver.dialogView.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            xinDawnReceiver.dialogView.show();
                        } else {
                            try {
                                // An allowed sender goes straight into audio-only mode without a
                                // prompt.
                                xinDawnReceiver.isOnlyAudioRunning = true;
                                currentIp = ip;
                                Intent intent = new Intent(xinDawnReceiver.context, MusicActivity.class);
                                intent.putExtra("ip", ip);
                                intent.putExtra("path", "/mnt/sdcard/Android/data/airplay_cover.jpg");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                xinDawnReceiver.context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Fires 2500 ms after AirPlayAudioDestroy. It leaves audio-only mode and asks
                    // the music screen to finish through the finish_music broadcast.
                    case MSG_FINISH_AUDIO:
                        // 隐藏界面
                        xinDawnReceiver.isOnlyAudioRunning = false;
                        xinDawnReceiver.context.sendBroadcast(new Intent("finish_music"));
                        break;
                    case MSG_SHUT_DOWN:
                        // Uses the internal variant, so an absorbed shutdown that is still pending
                        // stays pending.
                        xinDawnReceiver.channelShutDownInternal((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Native sink for playback state reports, addressed by the sender's IP.
     */
    public static native int updateState(int notifyClass, String macAddress, byte[] playStatus, byte[] playInfo);

    /**
     * Reports player state to the sender at currentIp. Null strings become empty strings, and -1
     * is returned when no sender has been recorded or UTF-8 encoding fails.
     */
    public static int updateState(int notifyClass, String playStatus, String playInfo) {
        if(playStatus == null){
            playStatus = "";
        }
        if(playInfo == null){
            playInfo = "";
        }
        if (XinDawnSingleReceiver.currentIp == null)
            return -1;
        try{
            int result = XinDawnSingleReceiver.updateState(notifyClass, XinDawnSingleReceiver.currentIp, playStatus.getBytes("utf-8"), playInfo.getBytes("utf-8"));
            //通知别人停止
            if(notifyClass == 0x102 && "STOPPED".equals(playStatus)){
                // After a 0x102 report with STOPPED status, the channel to currentIp is closed
                // through whatever receiver AirplayBuilder.build returns; a failure there is only
                // printed.
                if(!TextUtils.isEmpty(currentIp)){
                    try{
                        AirplayBuilder.build(MyApplication.getInstance()).channelShutDown(currentIp);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
        return -1;
    }
}
