/*
 * Abstract base for AirPlay receivers that show several incoming casts at once in player views.
 * Subclasses supply the renderer start and stop, activation, the message callback and channel
 * shutdown. This base adds the shared flow: restart by stop, pause, start, pause; turn a consent
 * dialog result into a resolution update or a channel shutdown; and find or create a client's
 * share manager in FourPlayerActivity, retrying for about three seconds. State shared with
 * subclasses is the static instance slot, fragment buffers keyed by a long id, and a
 * client-to-receiver map with its read-write lock.
 */
package com.synenia.castscreen.screenshare.airplay;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectTipDialogManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.MirrorDataInfo;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.IPlayerControlListener;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.player.mirror.IMediaDataReceiver;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 *
 * description: 支持多路投屏到视频组件
 *
 */
public abstract class AirPlayReceiver {
    /**
     * Shared singleton slot; stopServer clears it to null after stopping the renderer.
     */
    protected static volatile AirPlayReceiver instance;
    /**
     * String keys naming the AirPlay events this receiver deals with: activation and device name,
     * mirroring, audio, video playback control and queries, photo display, and channel open and
     * stop.
     */
    protected static final String MSG_AIRPLAY_ACTIVATED = "AirPlayActivated";
    protected static final String MSG_AIRPLAY_DEVICE_NAME = "AirPlayDeviceName";
    protected static final String MSG_AIRPLAY_MIRROR_PLAY = "AirPlayMirrorPlay";
    protected static final String MSG_AIRPLAY_MIRROR_STOP = "AirPlayMirrorStop";
    protected static final String MSG_AIRPLAY_MIRROR_RESOLUTION = "AirPlayMirrorResolution";
    protected static final String MSG_AIRPLAY_MIRROR_PROCESS = "AirPlayMirrorProcess";
    protected static final String MSG_AIRPLAY_AUDIO_INIT = "AirPlayAudioInit";
    protected static final String MSG_AIRPLAY_AUDIO_DESTROY = "AirPlayAudioDestroy";
    protected static final String MSG_AIRPLAY_AUDIO_FLUSH = "AirPlayAudioFlush";
    protected static final String MSG_AIRPLAY_AUDIO_SET_VOLUME = "AirPlayAudioSetVolume";
    protected static final String MSG_AIRPLAY_AUDIO_SET_COVERART = "AirPlayAudioSetCoverart";
    protected static final String MSG_AIRPLAY_AUDIO_SET_METADATA = "AirPlayAudioSetMetadata";
    protected static final String MSG_AIRPLAY_AUDIO_PROCESS = "AirPlayAudioProcess";
    protected static final String MSG_AIRPLAY_VIDEO_OPEN = "AirPlayVideoOpen";
    protected static final String MSG_AIRPLAY_VIDEO_PLAY = "AirPlayVideoPlay";
    protected static final String MSG_AIRPLAY_VIDEO_PAUSE = "AirPlayVideoPause";
    protected static final String MSG_AIRPLAY_VIDEO_STOP = "AirPlayVideoStop";
    protected static final String MSG_AIRPLAY_VIDEO_SEEK = "AirPlayVideoSeek";
    protected static final String MSG_AIRPLAY_VIDEO_GET_POSITION = "AirPlayVideoGetPosition";
    protected static final String MSG_AIRPLAY_VIDEO_GET_DURATION = "AirPlayVideoGetDuration";
    protected static final String MSG_AIRPLAY_VIDEO_GET_IS_PLAYING = "AirPlayVideoIsPlaying";
    protected static final String MSG_AIRPLAY_VIDEO_GET_IS_PAUSED = "AirPlayVideoIsPaused";
    protected static final String MSG_AIRPLAY_VIDEO_GET_IS_STOPPED = "AirPlayVideoIsStopped";
    protected static final String MSG_AIRPLAY_VIDEO_SHOW_PHOTO = "AirPlayVideoShowPhoto";
    protected static final String MSG_AIRPLAY_VIDEO_SET_VOLUME = "AirPlayVideoSetVolume";
    protected static final String MSG_AIRPLAY_NEW_CHANNEL = "AirPlayNewChannel";
    protected static final String MSG_AIRPLAY_STOP_CHANNEL = "AirPlayStopChannel";

    protected Context context;
    /**
     * Fallback of 100 is kept only when the AudioManager lookup returns null; otherwise it becomes
     * the STREAM_MUSIC maximum index, which the constructor reads once.
     */
    protected int maxVolume = 100;
    protected ConnectTipDialogManager connectTipDialogManager;

    protected Map<Long, ByteBuffer> bufferVs = new HashMap<>();//暂存视频分包碎片
    protected Map<Long, ByteBuffer> bufferAs = new HashMap<>();//暂存音频碎片区别于视频碎片
    protected Map<Long, ByteBuffer> bufferA2s = new HashMap<>();//暂存音频碎片区别于视频碎片
    /**
     * LongSparseArray is not thread-safe, so this map of client id to media receiver is paired
     * with the read-write lock declared below it.
     */
    protected final LongSparseArray<IMediaDataReceiver> mapVideoReceiver = new LongSparseArray<>();
    protected final ReentrantReadWriteLock lockVideoReceiver = new ReentrantReadWriteLock();

    protected PreferenceUtils preferenceUtils;

    protected AirPlayReceiver(Context context) {
        this.context = context;
        preferenceUtils = PreferenceUtils.getInstance(context);
        /*记录音乐流的最大音量*/
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // The application context's AudioManager is used here, so the value does not depend on
            // which context was passed in.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    public void stopServer() {
        // The renderer is stopped before the slot is cleared.
        stopMediaRender();
        instance = null;
    }

    /**
     * 重启airplay服务
     */
    public int restartServer() {
        Log.d("airplay", "restartServer");
        // The renderer is stopped, then given one second before it is started again, and one more
        // second after that, so the caller blocks for about two seconds and should not be the UI
        // thread. It returns startMediaRender's result unchanged.
        stopMediaRender();
        SystemClock.sleep(1000);
        int result = startMediaRender();
        SystemClock.sleep(1000);
        return result;
    }

    public int activateServer() {
        Log.d("airplay", "activateServer");
        // Same stop, one-second pause, start, one-second pause sequence as restartServer,
        // returning startMediaRender's result.
        stopMediaRender();
        SystemClock.sleep(1000);
        int ret = startMediaRender();
        SystemClock.sleep(1000);
        return ret;
    }

    public abstract int activate();

    public abstract boolean isActivate();

    public abstract void notifyNameChange();

    public abstract void notifyScreenCode();

    /**
     * Event callback taking a method name, two string parameters and two int parameters, and
     * returning a long.
     */
    protected abstract long messageReceiver(String method, String param1, String param2, int param3, int param4);

    /**
     * Runs this callback again on a fresh thread and waits for it. A consent prompt needs a Looper
     * that can loop, and the one an earlier prompt on this thread quit cannot loop again.
     */
    protected void askOnNewThread(String method, String param1, String param2, int param3, int param4) {
        Thread prompt = new Thread(() -> messageReceiver(method, param1, param2, param3, param4));
        prompt.start();
        try {
            // The caller waits until the prompt thread ends; if that wait is interrupted, the
            // stack trace is printed and this method returns while the prompt thread keeps
            // running.
            prompt.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public abstract int startMediaRender();

    public abstract int stopMediaRender();

    public abstract void setMediaPlayerReady(long clientId, boolean isReady, IMediaDataReceiver mediaDataReceiver);

    public abstract void setUpdateResolution(int value);

    public int channelShutDown(String deviceName) {
        // Default overload that takes a device name does nothing and returns 0; the ConnectedUser
        // overload is the one subclasses must implement.
        return 0;
    }

    public abstract int channelShutDown(ConnectedUser connectedUser);

    /**
     * 是否是点播客户端
     *
     * @param client
     * @return
     */
    protected boolean isSlideClient(long client) {
        return ConnectedUserManager.getInstance(context).isSlideClient(client);
    }

    /**
     * 处理弹框用户选择
     *
     * @param mirrorDataInfo
     */
    public void dealDialogResult(MirrorDataInfo mirrorDataInfo) {
        // Null info, or a client with no ConnectedUser, leaves everything unchanged. Only
        // SINGLE_AGREE or ALWAYS_AGREE keeps the channel open.
        if (mirrorDataInfo != null) {
            long client = mirrorDataInfo.getClient();
            ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
            ConnectedUser connectedUser = connectedUserManager.getUserByClient(client);
            String ip = mirrorDataInfo.getIp();
            int width = mirrorDataInfo.getWidth();
            int height = mirrorDataInfo.getHeight();
            if (connectedUser != null) {
                AgreeResult uiResult = connectedUser.getAgreeResult();
                if (uiResult == AgreeResult.SINGLE_AGREE || uiResult == AgreeResult.ALWAYS_AGREE) {//是否已经点击过允许
                    if (uiResult != AgreeResult.ALWAYS_AGREE) {
                        // A single-use consent is used up here, so the next request from this user
                        // is treated as not agreed; ALWAYS_AGREE is kept.
                        connectedUser.setAgreeResult(AgreeResult.CANCEL);//完成当前工作就恢复为未同意
                    }
                    // Another client holding the player lock wins: this channel is closed even
                    // though the user agreed.
                    if (isPlayerLocked(client)) {//之前是不是已经加锁了或者此次连接客户端不是之前加锁的
                        channelShutDown(connectedUser);
                        return;
                    }
                    // A zero or negative width or height skips the resolution update, but the
                    // channel stays open.
                    if (width > 0 && height > 0) {
                        BaseShareManager playerManager = getPlayerShareManager(client, Constant.TYPE_MIRROR);
                        if (playerManager != null) {
                            playerManager.updateVideoResolution(width, height, 0, false, client);
                        } else {
                            // No mirror share manager could be found or created within the retry
                            // window, so the channel is closed rather than left without a view.
                            channelShutDown(connectedUser);
                            return;
                        }
                    }
                } else {
                    connectedUser.setAgreeResult(AgreeResult.CANCEL);//结束通道
                    channelShutDown(connectedUser);
                }
            }
        }
    }

    /**
     * 此方法只锁定播放管理者
     *
     * @param clientId
     * @param shareType
     * @return
     */
    protected BaseShareManager checkForPlayerWhenCommon(long clientId, int shareType) {
        // Polls up to 30 times with a 100 ms sleep per failed try, about 3 s. A positive shareType
        // asks the activity to create or return a view for the client. A zero or negative
        // shareType only looks up an existing player. Example: the player exists but keeps a
        // different share type for all 30 tries, so about 3 s pass and null is returned.
        OnePlayerManager playerManager;
        int count = 0;
        // 最多加载3s
        while (count < 30) {
            playerManager = null;
            if (shareType > 0) {
                FourPlayerActivity playerActivity = FourPlayerActivity.getInstance(context);
                if (playerActivity != null) {
                    playerManager = playerActivity.newPlayerView(clientId);
                }
            } else {
                playerManager = FourPlayerActivity.getPlayer(clientId);
            }
            if (playerManager != null) {
                // 判断视频view
                Log.d("hjy11", "playerManager.getShareType(): " + playerManager.getShareType());
                BaseShareManager shareManager = playerManager.getCurrentShareManager();
                if (shareManager == null) {
                    if (shareType > 0) {
                        // An empty player gets the requested manager type and the shared control
                        // listener, and its view is created before it is returned.
                        playerManager.setCurrentShareManager(shareType);
                        playerManager.setPlayerControlListener(mPlayerControlListener);
                        shareManager = playerManager.getCurrentShareManager();
                        if (shareManager != null) {
                            shareManager.createView();
                        }
                    }
                    // With a zero or negative shareType nothing is installed, so this returns null
                    // at once instead of retrying.
                    return shareManager;
                } else if (playerManager.getShareType() == shareType) {//必须是当前同类型
                    // 视频view存在，正常播放视频
                    return shareManager;
                } else {
                    // 类型不一致，等待100ms
                    try {
                        // A player that is still busy with another share type is waited on; the
                        // sleep counts toward the 30 tries.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            count++;
        }
        return null;
    }

    /**
     * Attached to every share manager this class installs. Close goes through
     * closePlayerByClientId; maximize and reset are passed to the activity and are ignored when it
     * is not running.
     */
    protected IPlayerControlListener mPlayerControlListener = new IPlayerControlListener() {
        @Override
        public void closePlayer(long clientId) {
            closePlayerByClientId(clientId);
        }

        @Override
        public void maxPlayer(long clientId) {
            FourPlayerActivity playerActivity = FourPlayerActivity.getInstance(null);
            if (playerActivity != null) {
                playerActivity.setMaxPlayer(clientId);
            }
        }

        @Override
        public void reSetCommonPlayer(long clientId) {
            FourPlayerActivity playerActivity = FourPlayerActivity.getInstance(null);
            if (playerActivity != null) {
                playerActivity.resetPlayer(clientId);
            }
        }
    };

    /**
     * 关闭播放器通道和当前连接client
     *
     * @param clientId
     */
    public void closePlayerByClientId(long clientId) {
        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
        if (connectedUserManager != null) {
            ConnectedUser connectedUser = connectedUserManager.getUserByClient(clientId);
            if (connectedUser != null) {
                // The channel is shut down before the user record is removed. An unknown client id
                // does nothing.
                channelShutDown(connectedUser);
                connectedUserManager.removeConnected(clientId);
            }
        }
    }

    /**
     * Protected hook that subclasses may override; by default it runs the polling lookup.
     */
    protected BaseShareManager getPlayerShareManager(long client, int shareType) {
        return checkForPlayerWhenCommon(client, shareType);
    }

    /**
     * 是否有锁屏
     *
     * @param client
     * @return
     */
    protected boolean isPlayerLocked(long client) {
        ConnectedUserManager connectedUserManager = ConnectedUserManager.getInstance(context);
        // A negative lock client means no lock, and the client holding the lock is never locked
        // out. Example: lock 5 gives false for client 5 and true for client 7; lock -1 gives false
        // for any client.
        return connectedUserManager.getLockClient() >= 0 && connectedUserManager.getLockClient() != client;
    }

    protected void setCommonVolume(float volume) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The float is truncated to a stream index, so 7.9 becomes 7, and callers must already
            // scale it to the range 0 to maxVolume. FLAG_SHOW_UI shows the system volume bar. Any
            // exception is printed and ignored.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, AudioManager.FLAG_SHOW_UI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
