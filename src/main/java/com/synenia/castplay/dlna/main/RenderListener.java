/*
 * Handles DLNA renderer commands (set URL, play, pause, stop, seek, mute, volume) by starting the
 * matching player activity, sending control broadcasts, and reporting volume and state events. Set
 * URL stores a media model, and a later play call turns it into a launch of the music, video or
 * image activity, queued on a handler with a 200 ms delay. When the sender's IP is not yet
 * allowed, set URL shows a consent dialog and blocks its thread in a Looper until the user answers
 * or the dialog closes. An accepted prompt builds the model and calls play itself. The pending
 * model field is shared between set URL and play, so they must be called in that order.
 */
package com.synenia.castplay.dlna.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.synenia.castplay.dlna.jni.ActionReflectionListener;
import com.synenia.castplay.dlna.model.DlnaMediaModel;
import com.synenia.castplay.dlna.model.DlnaMediaModelFactory;
import com.synenia.castplay.dlna.player.base.DLNAGenaEventBrocastFactory;
import com.synenia.castplay.dlna.player.base.MediaControlBrocastFactory;
import com.synenia.castplay.dlna.player.image.ImageActivity;
import com.synenia.castplay.dlna.player.music.MusicActivity;
import com.synenia.castplay.dlna.player.video.VideoActivity;
import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castplay.dlna.utils.LogUtils;
import com.synenia.castscreen.screenshare.MyApplication;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.view.commonview.ConnectTipDialogView;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class RenderListener implements ActionReflectionListener {
    private LogUtils log = LogUtils.getInstance();
    private Context mContext;
    /**
     * Media from the latest accepted set-URL call, waiting for onRenderSetPlay to launch it; null
     * means play should resume the player that is already running.
     */
    private DlnaMediaModel mModel;

    private static final int MSG_START_MUSICPLAY = 1;
    private static final int MSG_START_PICPLAY = 2;
    private static final int MSG_START_VIDOPLAY = 3;
    private static final int MSG_SEND_STOPCMD = 4;
    /**
     * Milliseconds each queued play or stop message waits, so a newer command within this window
     * replaces it.
     */
    private static final int DELAY_TIME = 200;
    /**
     * Created by the no-argument Handler constructor, so it runs on the Looper of the thread that
     * builds this listener, and that thread must have one.
     */
    private Handler mHandler = new WeakHandler(this);
    /**
     * Holds the current consent prompt so a new prompt can dismiss an older one that is still
     * showing.
     */
    private ConnectTipDialogView dialogView;

    public RenderListener(Context context) {
        mContext = context;
    }

    @Override
    public void onRenderSetUrl(String url, String metaData, String ip) {
        ConnectedUserManager.getInstance(mContext).cancelClearSingleAllowUser();
        log.d("set url");

        if (null == metaData) {
            log.e("data = null!!!");
            return;
        }

        // 检查是否有效uri
        if (null == url || url.length() < 2) {
            log.e("url = " + url + ", it's invalid...");
            return;
        }

        Log.d("devlog", "ConnectedUserManager.getInstance(mContext).isSingleAllowUser(ip) == " + ConnectedUserManager.getInstance(mContext).isSingleAllowUser(ip));

        // For an allowed IP only the model is stored here; nothing plays until onRenderSetPlay
        // arrives.
        if (ConnectedUserManager.getInstance(mContext).isAlwaysAllowUser(ip)||ConnectedUserManager.getInstance(mContext).isSingleAllowUser(ip)) {
            mModel = DlnaMediaModelFactory.createFromMetaData(metaData);
            mModel.setUrl(url);
        } else {
            // Tells the controller playback is paused while the user has not yet answered the
            // prompt.
            DLNAGenaEventBrocastFactory.sendPauseStateEvent(mContext);

            // Starts a Looper on the calling thread so the dialog can run here, and Looper.loop()
            // below blocks this call until a listener quits the loop. A Looper that an earlier
            // prompt on this thread quit cannot loop again, so then the call runs again on a
            // fresh thread and this one waits for it.
            if (Looper.myLooper() != null) {
                Thread prompt = new Thread(() -> onRenderSetUrl(url, metaData, ip));
                prompt.start();
                try {
                    prompt.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            Looper.prepare();
            // Only one consent prompt is on screen at a time; an older prompt is closed before the
            // new one is built.
            if (null != dialogView&&dialogView.isShowing()) {
                dialogView.dismiss();
            }
            dialogView = new ConnectTipDialogView(mContext);
            dialogView.setListener(new ConnectTipDialogView.OnClickListener() {
                @Override
                public void onClick(AgreeResult result) {
                    switch (result) {
                        // ALWAYS_AGREE has no break and falls into SINGLE_AGREE, so an
                        // always-allowed IP is also stored as the single allowed IP and follows
                        // the same launch path. Other results do nothing here.
                        case ALWAYS_AGREE:
                            ConnectedUserManager.getInstance(mContext).addAlwaysAllowUser(ip);
                        case SINGLE_AGREE:
                            ConnectedUserManager.getInstance(mContext).setSingleAllowUserIp(ip);
                            // Quitting the Looper ends the blocking Looper.loop() call below once
                            // this handler returns, releasing the thread that called
                            // onRenderSetUrl.
                            Looper.myLooper().quit();
                            mModel = DlnaMediaModelFactory.createFromMetaData(metaData);
                            mModel.setUrl(url);
                            // Play is started here directly because the controller's own play
                            // command may already have arrived while this prompt was open.
                            onRenderSetPlay(null,null,ip);
                            mModel=null;
                            break;
                    }
                }
            });
            dialogView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // For an IP that is not always allowed, closing the prompt ends the wait and
                    // reports a stopped state to the controller.
                    if (!ConnectedUserManager.getInstance(mContext).isAlwaysAllowUser(ip)){
                        Looper.myLooper().quit();
                        DLNAGenaEventBrocastFactory.sendStopStateEvent(mContext);
                    }
                }
            });
            // The system-alert window type lets the dialog show from a non-activity context over
            // other apps; it needs the system-alert-window permission.
            dialogView.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialogView.show();
            // Blocks here, handling the dialog's events, until one of the listeners above quits
            // this Looper.
            Looper.loop();
        }
    }

    @Override
    public void onRenderSetPlay(String speed, String seed, String ip) {
        log.d("play");

        // A stored model means a new item: the activity launch is queued and the model is cleared
        // so a second play only resumes. With no stored model the play broadcast goes to the
        // player that is already open.
        if (null != mModel) {
            delayToPlay(mModel);
            mModel = null;
        } else {
            MediaControlBrocastFactory.sendPlayBrocast(mContext);
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Reports the device's music-stream volume index, not a 0-100 value, after every play.
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        DLNAGenaEventBrocastFactory.sendVolumeEvent(mContext, vol);
    }

    @Override
    public void onRenderSetPause(String seed, String pause) {
        log.d("pause");
        MediaControlBrocastFactory.sendPauseBrocast(mContext);
    }

    @Override
    public void onRenderSetStop(String seed, String stop) {
        log.d("stop");
        delayToStop();
        MediaControlBrocastFactory.sendStopBorocast(mContext);
    }

    @Override
    public void onRenderSetSeek(String speed, String seed) {
        int msec;

        // The first argument carries the seek target; if the conversion or broadcast throws, the
        // error is printed and the seek is dropped.
        try {
            msec = CommonUtils.convertSeekRelTimeToMs(speed);
            MediaControlBrocastFactory.sendSeekBrocast(mContext, msec);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRenderSetMute(String mute, String channel) {
        log.d("mute");

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Only "1" mutes and "0" unmutes; any other value leaves the stream unchanged.
        if ("1".equals(mute)) {
            // ADJUST_MUTE and ADJUST_UNMUTE exist from API 23, so older devices use setStreamMute
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_SHOW_UI);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        } else if ("0".equals(mute)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
    }

    @Override
    public void onRenderSetVolume(String volume, String channel) {
        log.d("set volume");

        try {
            int dataVolume = Integer.valueOf(volume);
            Log.d("devlog", "onRenderSetVolume --- dataVolume == " + dataVolume);
            // Only 0 to 100 is accepted; other values return without change, and non-numeric text
            // throws into the catch below.
            if (dataVolume >= 101 || dataVolume <= -1) return;
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales the 0-100 value to the stream's range, e.g. 50 with a maximum of 15 gives
            // round(7.5) = 8.
            int curVolume = Math.round(1.f * dataVolume / 100 * maxVolume);

            Log.d("devlog", "onRenderSetVolume --- maxVolume == " + maxVolume + ", volume == " + curVolume);
            Log.d("devlog", "leftActivity == " + MyApplication.getInstance().isTopActivity("VideoActivity"));
            // The volume panel is shown only while the video player is on top; otherwise the
            // change is silent apart from the vibrate flag.
            if (MyApplication.getInstance().isTopActivity("VideoActivity")) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
            } else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, AudioManager.FLAG_VIBRATE);
            }
            DLNAGenaEventBrocastFactory.sendVolumeEvent(mContext, curVolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRenderGetVolume(String channel, String instanceId) {
        log.d("get volume");
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // 20 is reported only if the audio service lookup returns null.
        int vol = 20;
        if (null != audioManager) {
            vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        Log.d("devlog", "onRenderGetVolume --- vol = " + vol);
        DLNAGenaEventBrocastFactory.sendVolumeEvent(mContext, vol);
    }

    /**
     * Holds the listener weakly so delayed messages still in the queue do not keep it alive;
     * messages arriving after it is collected are ignored.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<RenderListener> mListener;

        WeakHandler(RenderListener listener) {
            mListener = new WeakReference<RenderListener>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            RenderListener listener = mListener.get();
            if (null == listener) {
                return;
            }

            //做前置判断，避免因为空指针异常崩溃。
            try {
                // Each play message carries its model in obj, set by delayToPlay.
                DlnaMediaModel model = (DlnaMediaModel) msg.obj;
                switch (msg.what) {
                    case MSG_START_MUSICPLAY:
                        listener.startPlayMusic(model);
                        break;
                    case MSG_START_PICPLAY:
                        listener.startPlayPicture(model);
                        break;
                    case MSG_START_VIDOPLAY:
                        listener.startPlayVideo(model);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues an activity launch for the model's media type after DELAY_TIME. Clearing pending
     * messages first means that of several calls within 200 ms, only the last one launches.
     */
    private void delayToPlay(DlnaMediaModel model) {
        clearDelayMsg();

        Message msg = new Message();
        msg.obj = model;
        switch (model.getObjectClass()) {
            case DlnaMediaModel.TYPE_MUSIC:
                msg.what = MSG_START_MUSICPLAY;
                break;
            case DlnaMediaModel.TYPE_VEDIO:
                msg.what = MSG_START_VIDOPLAY;
                break;
            case DlnaMediaModel.TYPE_IMAGE:
                msg.what = MSG_START_PICPLAY;
                break;
            // An unknown type is not queued; pending messages were still cleared above, so an
            // unknown item also cancels an earlier queued launch.
            case DlnaMediaModel.TYPE_UNKNOWN:
                return;
        }
        mHandler.sendMessageDelayed(msg, DELAY_TIME);
    }

    private void startPlayMusic(DlnaMediaModel model) {
        log.d("startPlayMusic");
        // The three start methods differ only in the target activity. NEW_TASK is needed to start
        // an activity from a non-activity context, and SINGLE_TOP reuses an instance already on
        // top so it receives the new intent instead of being stacked again.
        Intent intent = new Intent();
        intent.setClass(mContext, MusicActivity.class);
        DlnaMediaModelFactory.pushMediaModelToIntent(intent, model);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }

    private void startPlayVideo(DlnaMediaModel model) {
        log.d("startPlayVideo");
        Intent intent = new Intent();
        intent.setClass(mContext, VideoActivity.class);
        DlnaMediaModelFactory.pushMediaModelToIntent(intent, model);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }

    private void startPlayPicture(DlnaMediaModel model) {
        log.d("startPlayPicture");
        Intent intent = new Intent();
        intent.setClass(mContext, ImageActivity.class);
        DlnaMediaModelFactory.pushMediaModelToIntent(intent, model);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }

    /**
     * Removes every message type this class queues, including the stop message.
     */
    private void clearDelayMsg() {
        clearDelayMsg(MSG_START_MUSICPLAY);
        clearDelayMsg(MSG_START_PICPLAY);
        clearDelayMsg(MSG_START_VIDOPLAY);
        clearDelayMsg(MSG_SEND_STOPCMD);
    }

    private void clearDelayMsg(int what) {
        mHandler.removeMessages(what);
    }

    /**
     * Expects "TYPE=value"; e.g. "REL_TIME=00:01:00" gives 60000. Any other shape gives 0, and a
     * type other than REL_TIME is logged and gives 0.
     */
    private int parseSeekTime(String str) throws Exception {
        String[] time = str.split("=");
        int msec = 0;

        if (2 != time.length) {
            return 0;
        }

        String timeType = time[0];
        String position = time[1];
        if ("REL_TIME".equals(timeType)) {
            msec = convertSeekRelTimeToMs(position);
        } else {
            log.e("timeType = " + timeType + ", position = " + position);
        }

        return msec;
    }


    /**
     * Turns "H:M:S" or "H:M:S.F" into milliseconds; e.g. "01:02:03.5" gives 3600000 + 120000 +
     * 3000 + 5 = 3723005, as the fraction is read as a whole number of milliseconds. Wrong part
     * counts or non-digit parts give 0.
     */
    private int convertSeekRelTimeToMs(String str) {
        String[] times = str.split(":");
        int hour;
        int miute;
        int sec;
        int msec;

        if (3 != times.length) {
            return 0;
        }

        if (!isNumeric(times[0])) {
            return 0;
        }
        hour = Integer.parseInt(times[0]);

        if (!isNumeric(times[1])) {
            return 0;
        }
        miute = Integer.parseInt(times[1]);

        String[] secs = times[2].split("\\.");
        if (2 == secs.length) {
            if (!isNumeric(secs[0])) {
                return 0;
            }
            sec = Integer.parseInt(secs[0]);

            if (!isNumeric(secs[1])) {
                return 0;
            }
            msec = Integer.parseInt(secs[1]);
        } else if (1 == secs.length) {
            if (!isNumeric(secs[0])) {
                return 0;
            }
            sec = Integer.parseInt(secs[0]);
            msec = 0;
        } else {
            sec = 0;
            msec = 0;
        }

        return hour * 60 * 60 * 1000 + miute * 60 * 1000 + sec * 1000 + msec;
    }

    private boolean isNumeric(String str) {
        // An empty part is not numeric; otherwise only the digits 0-9 are allowed, so signs and
        // spaces fail.
        if ("".equals(str)) {
            return false;
        }

        Pattern pattern = Pattern.compile("[0-9]*");
        if (!pattern.matcher(str).matches()) {
            return false;
        }

        return true;
    }

    /**
     * Clearing first cancels any launch still waiting, so a stop that arrives within 200 ms of a
     * play stops the activity from opening.
     */
    private void delayToStop() {
        clearDelayMsg();

        Message msg = mHandler.obtainMessage(MSG_SEND_STOPCMD);
        mHandler.sendMessageDelayed(msg, DELAY_TIME);
    }
}
