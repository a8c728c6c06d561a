/*
 * Bridges a native mirroring receiver to the app's players and connection records. A single
 * instance, built lazily on the application context, owns one direct video buffer and one direct
 * audio buffer, plus a heap buffer for audio copies. airFlyReceiverStart stops any running
 * receiver and starts it again with the device name, MAC address and an optional screen code.
 * messageReverse dispatches by message name and turns each client's id into a player id. Player
 * create binds the buffers and records the client, mirror mode names it and builds its player
 * view, and frames, resolution, volume and teardown go to FourPlayerActivity and
 * ConnectedUserManager.
 */
package com.synenia.castscreen.screenshare.airfly;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.PlayerActivity;
import com.synenia.castscreen.screenshare.PlayerFragment;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.player.IPlayerControlListener;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.nio.ByteBuffer;

@Deprecated
public class AirFlyReceiver {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile AirFlyReceiver instance;
    private static final String MSG_AIRPLAY_MIRROR_VIDEO_FRAME = "AirPlayMirrorVideoFrame";
    private static final String MSG_AIRPLAY_MIRROR_AUDIO_FRAME = "AirPlayMirrorAudioFrame";
    private static final String MSG_AIRPLAY_MIRROR_RESOLUTION = "AirPlayMirrorResolution";

    private static final String MSG_AIRPLAY_PLAYER_CREATE = "AirPlayPlayerCreate";
    private static final String MSG_AIRPLAY_PLAYER_DESTROY = "AirPlayPlayerDestroy";
    private static final String MSG_AIRPLAY_PLAYER_VOLUME = "AirPlayPlayerVolume";

    private static final String MSG_AIRPLAY_VIDEO_GET_INFO_DUR = "AirPlayVideoGetInfoDur";
    private static final String MSG_AIRPLAY_VIDEO_GET_INFO_POS = "AirPlayVideoGetInfoPos";
    private static final String MSG_AIRPLAY_VIDEO_SEEK = "AirPlayVideoSeek";
    private static final String MSG_AIRPLAY_VIDEO_PLAY = "AirPlayVideoPlay";
    private static final String MSG_AIRPLAY_VIDEO_SEND_URL = "AirPlayVideoSendUrl";
    private static final String MSG_AIRPLAY_VIDEO_GET_INFO_PLAYING = "AirPlayVideoGetInfoPlaying";

    private static final String MSG_AIRPLAY_PLAYER_MODE_VIDEO = "AirPlayPlayerModeVideo";
    private static final String MSG_AIRPLAY_PLAYER_MODE_AUDIO = "AirPlayPlayerModeAudio";
    private static final String MSG_AIRPLAY_PLAYER_MODE_MIRROR_V = "AirPlayPlayerModeMirrorV";
    private static final String MSG_AIRPLAY_PLAYER_MODE_NONE = "AirPlayPlayerModeNone";

    private static final String MSG_AIRPLAY_AUDIO_FLUSH = "AirPlayAudioFlush";
    private static final String MSG_AIRPLAY_AUDIO_FRAME = "AirPlayAudioFrame";

    private PreferenceUtils preferenceUtils;
    private Context context;

    private ByteBuffer videoBuffer;
    private ByteBuffer audioBuffer;
    private ByteBuffer audioCopyBuffer;

    private AirFlyReceiver(Context context) {
        this.context = context;
        preferenceUtils = PreferenceUtils.getInstance(context);
        // The video buffer holds 2 MiB and the audio buffer 16 KiB. The copy buffer matches the
        // audio size, so any accepted audio frame fits in both.
        videoBuffer = ByteBuffer.allocateDirect(2048 * 1024);
        audioBuffer = ByteBuffer.allocateDirect(16 * 1024);
        audioCopyBuffer = ByteBuffer.allocate(16 * 1024);
    }

    public static AirFlyReceiver getInstance(Context context) {
        if (null == instance) {
            synchronized (AirFlyReceiver.class) {
                if (null == instance) {
                    // The application context is stored so the long-lived singleton keeps no
                    // activity alive.
                    instance = new AirFlyReceiver(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public String airFlyReceiverStart() {
        String mac = DeviceUtils.getMacFromHardware();
        // Without a MAC address the receiver is not started, and the str_turn_on_wifi text is
        // returned instead.
        if (mac == null) {
            return context.getString(R.string.str_turn_on_wifi);
        }
        // Stopping first means each call starts the receiver from a stopped state.
        airFlyReceiverJniStop();

        String deviceName = preferenceUtils.getDeviceName(context);
        String macAddress = mac;
        String key = preferenceUtils.getScreenCodeSwitch() ? preferenceUtils.getScreenCode() : "";
        String port = "900";
        String netName = "";
        return airFlyReceiverJniStart(deviceName, macAddress, key, port, netName);
    }

    public String destroy() {
        return airFlyReceiverJniStop();
    }

    private PlayerFragment attachNewActivity() {
        PlayerFragment playerFragment = PlayerFragment.getInstance();
        if (playerFragment == null) {
            // FLAG_ACTIVITY_NEW_TASK is required because the stored context is the application
            // context, not an activity.
            Intent intent = new Intent(context, PlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // 由于启动activity数据不会立刻到达，所以阻塞获取一下
            while (true) {
                playerFragment = PlayerFragment.getInstance();
                if (playerFragment == null) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
        return playerFragment;
    }

    /**
     * Shared by every mirror player. Close stops that player through FourPlayerActivity, maximize
     * calls closeOtherPlayers with its id when the activity exists, and reset does nothing.
     */
    private IPlayerControlListener mPlayerControlListener = new IPlayerControlListener() {
        @Override
        public void reSetCommonPlayer(long playerId) {

        }

        @Override
        public void closePlayer(long playerId) {
            FourPlayerActivity.stop(playerId);
        }

        @Override
        public void maxPlayer(long playerId) {
            FourPlayerActivity fourPlayerActivity = FourPlayerActivity.getInstance(null);
            if (fourPlayerActivity != null)
                fourPlayerActivity.closeOtherPlayers(playerId);
        }
    };

    /**
     * The player id is uniqueId with its dots removed, parsed as a long; for example, "1.23.4"
     * gives 1234. A null id gives 0, and any other non-digit character throws
     * NumberFormatException. The method returns 0 for every message.
     */
    public long messageReverse(String msg, String uniqueId, String userName, int par0, int par1) {
        long playerId = uniqueId != null ? Long.parseLong(uniqueId.replace(".", "")) : 0;
        // Message names with no case here, such as the video-info and mode names, have no effect.
        switch (msg){

            //镜像VIDEO
            case MSG_AIRPLAY_MIRROR_VIDEO_FRAME:
                // This is the buffer bound on player create. Clearing resets position to 0 and
                // limit to capacity before the frame is handed on, and again afterwards for the
                // next frame.
                videoBuffer.clear();
                FourPlayerActivity.sendMirrorVideoFrame(playerId,videoBuffer,par0,par1);
                videoBuffer.clear();
                break;

            //镜像分辨率
            case MSG_AIRPLAY_MIRROR_RESOLUTION:
                // If no player exists yet for this id, the resolution change is dropped.
                OnePlayerManager teacherPlayer = FourPlayerActivity.getPlayer(playerId);
                if (teacherPlayer != null)
                    teacherPlayer.getCurrentShareManager().updateVideoResolution(par0,par1,0,false,playerId);
                break;

            case MSG_AIRPLAY_AUDIO_FLUSH:

                break;

            //镜像AUDIO
            case MSG_AIRPLAY_MIRROR_AUDIO_FRAME:
                // par1 is the frame length. A value below 0 or above 16384 drops the frame,
                // because limit would otherwise throw for a length past capacity.
                if (par1 < 0 || par1 > audioBuffer.capacity() || par1 > audioCopyBuffer.capacity()) {
                    break;
                }
                audioBuffer.clear();
                // With par1 = 4096, the limit bounds the read to bytes 0 through 4095 of the bound
                // audio buffer.
                audioBuffer.limit(par1);
                audioCopyBuffer.clear();
                // Copies exactly par1 bytes, leaving audioCopyBuffer's position at par1.
                audioCopyBuffer.put(audioBuffer);
                FourPlayerActivity.sendMirrorAudioFrame(playerId,audioCopyBuffer,par1);
                break;

            case MSG_AIRPLAY_PLAYER_CREATE:
                // Every client is bound to the same two buffer objects, keyed by its uniqueId.
                airFlyReceiverJniBindBuf(uniqueId, videoBuffer, audioBuffer);
                //创建成功后被投屏者记录
                ConnectedUserManager.getInstance(context).addConnected(uniqueId, playerId, ClientMode.AirPlay);
                break;
            //镜像模式MirrorV
            case MSG_AIRPLAY_PLAYER_MODE_MIRROR_V:
                if (TextUtils.isEmpty(userName)) {
                    //如果名称为空，先显示此名称
                    userName = context.getString(R.string.str_user_null_name);
                }
                //创建成功后被投屏者记录
                ConnectedUserManager.getInstance(context).setConnectedName(playerId, userName);

                FourPlayerActivity fourPlayerActivity = FourPlayerActivity.getInstance(context);
                if (fourPlayerActivity != null) {
                    // setCurrentShareManager must come before
                    // getCurrentShareManager().createView(), which acts on the manager just
                    // selected.
                    OnePlayerManager onePlayerManager = fourPlayerActivity.newPlayerView(playerId);
                    if (onePlayerManager != null) {
                        onePlayerManager.setCurrentShareManager(Constant.TYPE_MIRROR);
                        onePlayerManager.setPlayerControlListener(mPlayerControlListener);
                        onePlayerManager.getCurrentShareManager().createView();
                    }
                }



                break;

            case MSG_AIRPLAY_PLAYER_DESTROY:
                FourPlayerActivity.stop(playerId);
                //移除被投屏者记录
                ConnectedUserManager.getInstance(context).removeConnected(playerId);
                break;

            case MSG_AIRPLAY_PLAYER_VOLUME:
                FourPlayerActivity fourP = FourPlayerActivity.getInstance(null);
                if (fourP != null){
                    // par0 is divided by 1000, so 500 becomes a volume of 0.5f.
                    fourP.setVolume(playerId,par0 / 1000.0f);
                }
                break;

        }

        return 0;
    }
    /**
     * Each native call returns a String result, and start takes the port as text.
     */
    public native String airFlyReceiverJniStart(String name, String mac, String key, String port, String net);

    public native String airFlyReceiverJniStop();

    public native String airFlyReceiverJniVersion();

    public native String airFlyReceiverJniBindBuf(String uniqueId, Object bufV, Object bufA);
}
