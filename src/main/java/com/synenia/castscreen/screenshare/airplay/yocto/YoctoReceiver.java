/*
 * Connects a native AirPlay receiver library to the app. The native methods start and stop
 * rendering, activate the library and shut down channels, and the library reports events back
 * through messageReceiver as an op string plus ip, ext and two integers. Each sender is keyed by a
 * client id built from its IPv4 address. Per-client direct buffers, created on "AirPlayNewChannel"
 * and bound into native code, let later frame messages carry only a byte count. Frames go to
 * players registered through setMediaPlayerReady under a read-write lock, while resolution and
 * audio-init messages check lock state and user consent first.
 */
package com.synenia.castscreen.screenshare.airplay.yocto;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectTipDialogManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.MirrorDataInfo;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.player.mirror.IMediaDataReceiver;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YoctoReceiver extends AirPlayReceiver {

    private YoctoReceiver(Context context) {
        super(context);
    }

    /**
     * Creates the singleton lazily with double-checked locking on the class and keeps the
     * application context rather than the caller's. Whenever the shared instance field is already
     * non-null, it is returned as it is.
     */
    public static AirPlayReceiver getInstance(Context context){
        if ( null == instance ){
            synchronized (YoctoReceiver.class) {
                if ( null == instance ){
                    instance = new YoctoReceiver(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Tells native code whether a player is ready for the client at ip; setMediaPlayerReady calls
     * it after updating the receiver map.
     */
    private native int setMediaReady(String ip,boolean ready);

    /**
     * activate() calls it with empty userdata and startMediaRender with the stored userdata;
     * startMediaRender treats a negative result as failure.
     */
    private native int activate(String devicename,String userpath,String serialno,String userdata);

    public native int startMediaRenderNative();

    public native int stopMediaRenderNative();

    @Override
    public native int channelShutDown(String  ip);

    /**
     * Binds the channel's video and audio buffers to native code; the frame cases in
     * messageReceiver read exactly y bytes back out of these same buffers.
     */
    private native int jniBindBuf(String ip, Object bufVideo, Object bufAudio);

    /**
     * Rendering starts only when both the activation code and the userdata saved by
     * "AirPlayActivated" exist; otherwise it returns 0 without any native call. A negative
     * activate result is returned unchanged and the native render is not started.
     */
    @Override
    public int startMediaRender() {
        Log.d("yocto","startMediaRender");
        String code = PreferenceUtils.getInstance(context).getAirPlayActivateCode();
        String userdata = PreferenceUtils.getInstance(context).getYoctoActivateUserdata();
        Log.d("yocto","airPlayActivateCode: " + code + ", yoctoActivateUserdata: " + userdata);
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(userdata)) {
            String path = "/sdcard";
            int ret = activate(preferenceUtils.getDeviceName(context),path,code,userdata);
            Log.d("yocto","ret = " + ret);
            if (ret >= 0) {
                ret = startMediaRenderNative();
            }
            return ret;
        }
        return 0;
    }

    @Override
    public int stopMediaRender() {
        int result;
        // The running flag is cleared before the native stop, so it reads false even if the stop
        // call fails.
        preferenceUtils.setAirplayRunning(false);
        result = stopMediaRenderNative();
        return result;
    }

    /**
     * op selects the event. For frame messages y is a byte count, for resolution messages x and y
     * are width and height, and for volume x is the level. Every path returns 0.
     */
    @Override
    public long messageReceiver(String op, String ip, String ext, int x, int y) {
        Log.d("yocto","msg: " + op + ", ip: " + ip + ", ext: " + ext + ", len: " + y);
        long clientid = 0;
        if (null != ip && ip.length() > 0) {
            try {
                String ipv4 = ip.replace(".", "");
                clientid = Long.parseLong(ipv4);
            } catch (Exception e) {
                e.printStackTrace();
                clientid = 0;
            }
        }
        switch (op) {
            case "AirPlayActivated":
                if (!TextUtils.isEmpty(ext)) {
                    // The ext of this event is the userdata that startMediaRender needs and that
                    // isActivate checks; an empty ext is ignored.
                    PreferenceUtils.getInstance(context).setYoctoActivateUserdata(ext);
                    preferenceUtils.setAirplayRunning(true);
                }
                break;
            case "AirPlayMirrorPlay":
            case "AirPlayMirrorProcess":
                ByteBuffer buf = bufferVs.get(clientid);
                // y is the frame length in the bound video buffer; a negative length or one above
                // the 2 MiB capacity drops the frame.
                if (null != buf && y >= 0 && y <= buf.capacity()) {
                    buf.clear();
                    buf.position(0);
                    // Setting the limit to y exposes exactly the frame bytes, positions 0 to y, to
                    // the receiver.
                    buf.limit(y);
                    // The read lock covers only the lookup, so a slow onVideoData call never holds
                    // up the write lock in setMediaPlayerReady.
                    lockVideoReceiver.readLock().lock();
                    IMediaDataReceiver mediaDataReceiver = mapVideoReceiver.get(clientid);
                    lockVideoReceiver.readLock().unlock();
                    if (null != mediaDataReceiver) {
                        mediaDataReceiver.onVideoData(clientid, buf, y);
                    }
                    // The same buffer takes the next frame, so the receiver has to finish with its
                    // contents before onVideoData returns.
                    buf.clear();
                }
                break;
            case "AirPlayMirrorResolution":
                Log.d("hjy","msg: " + op + ", ip: " + ip + ", ext: " + ext + ", len: " + y);
                ConnectedUser playingUser = ConnectedUserManager.getInstance(context).getUserByClient(clientid);
                // A client unknown to ConnectedUserManager is ignored. For a locked player the
                // channel is ended. A shared or always-agreed user gets the mirror player resized,
                // and any other user triggers the consent dialog with the reported size.
                if (playingUser != null) {
                    if (isPlayerLocked(clientid)) {
                        channelShutDown(ip);
                    } else if (playingUser.isShare() || playingUser.getAgreeResult() == AgreeResult.ALWAYS_AGREE){
                        // Non-positive dimensions skip the resize; this break leaves the whole
                        // switch.
                        if (x <= 0 || y <= 0) {
                            break;
                        }
                        BaseShareManager playerShareManager = getPlayerShareManager(clientid, Constant.TYPE_MIRROR);
                        if (playerShareManager != null) {
                            playerShareManager.updateVideoResolution(x,y,0,false, clientid);
                        } else {
                            // With no mirror player for this client, the channel is closed instead
                            // of being left streaming.
                            channelShutDown(ip);
                        }
                    } else {
                        if (connectTipDialogManager == null) {
                            connectTipDialogManager = ConnectTipDialogManager.getInstance(context);
                        }
                        MirrorDataInfo mirrorDataInfo = new MirrorDataInfo(clientid, ip, x, y, Constant.TYPE_MIRROR);
                        connectTipDialogManager.openDialog(mirrorDataInfo);
                    }
                }

                break;
            // Drops the client's three buffers, stops its player, closes any consent dialog and
            // removes the user. "AirPlayStopChannel" below does the same except for the buffers.
            case "AirPlayMirrorStop":
                Log.d("hjy","msg: " + op + ", ip: " + ip + ", ext: " + ext + ", len: " + y);
                bufferVs.remove(clientid);
                bufferAs.remove(clientid);
                bufferA2s.remove(clientid);
                FourPlayerActivity.stop(clientid);
                if (null != connectTipDialogManager) {
                    connectTipDialogManager.closeDialog(clientid);
                }
                ConnectedUserManager.getInstance(context).removeConnected(clientid);
                break;
            case "AirPlayAudioInit":
                Log.d("hjy","msg: " + op + ", ip: " + ip + ", ext: " + ext + ", len: " + y);
                // Same gating as "AirPlayMirrorResolution", except that non-positive sizes simply
                // skip the resize.
                ConnectedUser user = ConnectedUserManager.getInstance(context).getUserByClient(clientid);
                if (user != null) {
                    if (isPlayerLocked(clientid)) {
                        channelShutDown(ip);
                    } else{
                        if (user.isShare() || user.getAgreeResult() == AgreeResult.ALWAYS_AGREE){
                            if (x > 0 && y > 0) {
                                BaseShareManager playerShareManager = getPlayerShareManager(clientid, Constant.TYPE_MIRROR);
                                if (playerShareManager != null) {
                                    playerShareManager.updateVideoResolution(x,y,0,false, clientid);
                                } else {
                                    channelShutDown(ip);
                                }
                            }
                        } else{
                            if (null == connectTipDialogManager) {
                                connectTipDialogManager = ConnectTipDialogManager.getInstance(context);
                            }
                            MirrorDataInfo mirrorDataInfo = new MirrorDataInfo(clientid, ip, x, y, Constant.TYPE_MIRROR);
                            connectTipDialogManager.openDialog(mirrorDataInfo);
                        }
                    }
                }

                break;
            case "AirPlayAudioProcess":
                ByteBuffer buf1 = bufferAs.get(clientid);
                ByteBuffer buf2 = bufferA2s.get(clientid);
                // Both audio buffers are 16 KiB (16,384 bytes) from "AirPlayNewChannel", so a y
                // above that or below 0 drops the packet.
                if (null != buf1 && null != buf2 && y >= 0
                        && y <= buf1.capacity() && y <= buf2.capacity()) {
                    // The direct buffer is exposed from 0 to y and copied into the heap buffer.
                    // After put, buf2 holds the y bytes at indexes 0 to y-1 with its position at
                    // y, and buf1's position also ends at y.
                    buf1.clear();
                    buf1.limit(y);
                    buf2.clear();
                    buf2.put(buf1);
                    lockVideoReceiver.readLock().lock();
                    IMediaDataReceiver mediaDataReceiver = mapVideoReceiver.get(clientid);
                    lockVideoReceiver.readLock().unlock();
                    if (null != mediaDataReceiver) {
                        mediaDataReceiver.onAudioData(clientid, buf2, y);
                    }
                }
                break;
            case "AirPlayDeviceName":
                String nickname = ext;
                // An empty ext falls back to the localized placeholder name.
                if (TextUtils.isEmpty(nickname)) {
                    nickname = context.getString(R.string.str_user_null_name);
                }
                ConnectedUserManager manager = ConnectedUserManager.getInstance(context);
                manager.setConnectedName(clientid, nickname);
                break;
            case "AirPlayAudioSetVolume":
                // Runs only when volume sync is enabled in preferences; otherwise the user gets a
                // toast.
                if (preferenceUtils.getVolume()) {
                    AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    float currentVolume = 100;
                    if (audioManager != null) {
                        currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    }
                    // x is scaled against the music stream maximum: x = 9 with a maximum of 15
                    // gives 0.6. Without an AudioManager the divisor stays 100, so x = 50 gives
                    // 0.5.
                    float volumeProgress = x / currentVolume;
                    LogUtils.d("YoctoReceiver","getCurrentVolume:" + volumeProgress);
                    FourPlayerActivity fourPlayerActivity = FourPlayerActivity.getInstance(null);
                    // If a FourPlayerActivity instance exists, the fraction is applied to this
                    // client; otherwise the raw x goes to setCommonVolume.
                    if (fourPlayerActivity != null) {
                        fourPlayerActivity.setVolume(clientid, volumeProgress);
                    } else {
                        setCommonVolume(x);
                    }
                } else {
                    ToastUtils.showToast(context, context.getResources().getString(R.string.str_toast_unable_volume));
                }
                break;
            case "AirPlayStopChannel":
                Log.d("hjy","msg: " + op + ", ip: " + ip + ", ext: " + ext + ", len: " + y);
                FourPlayerActivity.stop(clientid);
                if (null != connectTipDialogManager) {
                    connectTipDialogManager.closeDialog(clientid);
                }
                ConnectedUserManager.getInstance(context).removeConnected(clientid);
                break;
            case "AirPlayNewChannel":
                // Without an ip no buffers are created and the channel is never registered.
                if (TextUtils.isEmpty(ip)) {
                    return 0;
                }
                // The two buffers handed to native code are direct, because JNI can address direct
                // buffer memory. The heap buffer holds the audio copies given to receivers. Video
                // gets 2048 * 1024 = 2,097,152 bytes and each audio buffer 16 * 1024 = 16,384.
                ByteBuffer bufVideo = ByteBuffer.allocateDirect(2048 * 1024);
                ByteBuffer bufAudio = ByteBuffer.allocateDirect(16 * 1024);
                ByteBuffer bufAudio2 = ByteBuffer.allocate(16 * 1024);
                // A repeated id replaces that client's earlier buffers.
                bufferVs.put(clientid, bufVideo);
                bufferAs.put(clientid, bufAudio);
                bufferA2s.put(clientid, bufAudio2);
                jniBindBuf(ip, bufVideo, bufAudio);
                // A locked player still has its buffers bound. "AirPlayMirrorStop" removes them,
                // or a later new channel with the same id replaces them.
                if (isPlayerLocked(clientid)) {
                    channelShutDown(ip);
                } else {
                    ConnectedUserManager.getInstance(context).addConnected(ip, clientid, ClientMode.AirPlay);
                }
                break;
        }
        return 0;
    }

    @Override
    public void notifyNameChange() {
    }

    @Override
    public void notifyScreenCode() {
    }

    @Override
    public void setUpdateResolution(int nUpdate) {
    }

    /**
     * Under the write lock, a non-null receiver with ready true is registered for frame delivery;
     * any other call removes the client's entry. The native side then gets the ready state via the
     * known user's ip, and the native call is skipped for an unknown client.
     */
    @Override
    public void setMediaPlayerReady(long clientid, boolean ready, IMediaDataReceiver mediaDataReceiver) {
        lockVideoReceiver.writeLock().lock();
        if (mediaDataReceiver != null && ready) {
            mapVideoReceiver.put(clientid, mediaDataReceiver);
        } else {
            mapVideoReceiver.delete(clientid);
        }
        lockVideoReceiver.writeLock().unlock();
        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
        if (null != connectedUserManager) {
            ConnectedUser user = connectedUserManager.getUserByClient(clientid);
            if (null != user) {
                setMediaReady(user.getIp(), ready);
            }
        }

    }

    /**
     * A null user gives -1 with no native call; otherwise the channel is closed by the user's ip.
     */
    @Override
    public int channelShutDown(ConnectedUser user) {
        if (null != user) {
            return channelShutDown(user.ip);
        } else {
            return -1;
        }
    }

    /**
     * Sends the stored code with empty userdata and returns the native result, or 0 when no code
     * is stored. Once an "AirPlayActivated" event saves userdata, isActivate becomes true and
     * startMediaRender can proceed.
     */
    @Override
    public int activate() {
        String code = PreferenceUtils.getInstance(context).getAirPlayActivateCode();
        if (!TextUtils.isEmpty(code)){
            String path = "/sdcard";
            return activate(preferenceUtils.getDeviceName(context),path,code,"");
        }
        return 0;
    }

    @Override
    public boolean isActivate() {
        String userdata = PreferenceUtils.getInstance(context).getYoctoActivateUserdata();
        return !TextUtils.isEmpty(userdata);
    }

    static {
        // Runs at class initialization, before any native method here can be called; if either
        // library fails to load, initializing the class fails.
        System.loadLibrary("YoctoSDK");
        System.loadLibrary("yocto");
    }
}
