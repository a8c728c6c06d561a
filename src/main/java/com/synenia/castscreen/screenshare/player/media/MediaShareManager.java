/*
 * Plays a cast picture, audio clip or video in an IjkVideoView placed in the shared root layout,
 * and reports playback state back to the sender over that client's protocol. createView builds the
 * view on the UI thread. startPlay and resume poll until the view exists, so createView must run
 * first. Playback events from the view reach the control listener, the completion listener and the
 * error listener. Each of these branches on mClientMode: Android/iOS senders get 4-byte TCP
 * messages, DLNA gets GENA events through the JNI proxy, and other modes go to the AirPlay
 * receivers. release removes the view and, for DLNA, drops the client's connection record.
 */
package com.synenia.castscreen.screenshare.player.media;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.synenia.castplay.dlna.jni.PlatinumJniProxy;
import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnReceiver;
import com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnSingleReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.socket.MessageType;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.BaseShareManager;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.utils.Constant;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 投放图片/音频/视频时的播放器实现类
 *
 */
public class MediaShareManager extends BaseShareManager {
    //播放类型
    private int Style = 3000;
    //媒体播放器
    private IjkVideoView mVideoView;
    //是否支持音频的投放播放
    private boolean isAudio;

    /**
     * Turns the view's prepare, play, pause and stop events into sender-side state updates. Code
     * 256 carries the duration, formatted from the view's millisecond value. Code 258 carries a
     * transport state string such as "PLAYING".
     */
    private IMediaViewControlListener mMediaViewControlListener = new IMediaViewControlListener() {
        @Override
        public void onPrepared() {
            // Applies the sound setting stored by setOutputSound, so a value chosen before the
            // view existed still takes effect once media is ready.
            if (mVideoView != null) {
                mVideoView.switchVolume(needOutputSound);
            }
            if (mClientMode == ClientMode.Dlna) {
                PlatinumJniProxy.responseGenaEventProxy(256, CommonUtils.formatTimeFromMSInt(mVideoView.getDuration()), null);
            } else {
                XinDawnReceiver.updateState(256, CommonUtils.formatTimeFromMSInt(mVideoView.getDuration()), null);
            }
        }


        //控制btn或者Controller来控制 播放器的播放
        @Override
        public void onResume() {
            if (Constant.isAndroidOrIos(mClientMode)) {
                // Sends from a pool thread, so the socket write does not block whichever thread
                // delivered the view event.
                ThreadPoolManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The payload is one int, and play and pause share
                        // MSG_PLAY_PAUSE_PLAYFILE, so this value (0 here, 1 in onPause) is the
                        // only thing that tells the sender which one happened.
                        byte[] data= new byte[4];
                        TypeUtil.intToByteArray(0,data,0);
                        AndroidReceiver androidReceiver=AndroidReceiver.getInstance(null);
                        // With no receiver instance the event is dropped without error.
                        if(androidReceiver!=null){
                            androidReceiver.getTcpModule().sendData(client, MessageType.MSG_PLAY_PAUSE_PLAYFILE,data,0,data.length);
                        }
                    }
                });
            } else if (mClientMode == ClientMode.Dlna) {
                PlatinumJniProxy.responseGenaEventProxy(258, "PLAYING", null);
            } else {
                XinDawnReceiver.updateState(258, "PLAYING", null);
            }
        }

        @Override
        public void onPause() {
            if (Constant.isAndroidOrIos(mClientMode)) {
                ThreadPoolManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data= new byte[4];
                        TypeUtil.intToByteArray(1,data,0);
                        AndroidReceiver androidReceiver=AndroidReceiver.getInstance(null);
                        if(androidReceiver!=null){
                            androidReceiver.getTcpModule().sendData(client, MessageType.MSG_PLAY_PAUSE_PLAYFILE,data,0,data.length);
                        }

                    }
                });
            } else if (mClientMode == ClientMode.Dlna) {
                PlatinumJniProxy.responseGenaEventProxy(258, "PAUSED_PLAYBACK", null);
            } else {
                XinDawnReceiver.updateState(258, "PAUSED_PLAYBACK", null);
            }
        }

        @Override
        public void onStop() {
            if (Constant.isAndroidOrIos(mClientMode)) {
                ThreadPoolManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data= new byte[4];
                        TypeUtil.intToByteArray(0,data,0);
                        AndroidReceiver androidReceiver=AndroidReceiver.getInstance(null);
                        if(androidReceiver!=null){
                            androidReceiver.getTcpModule().sendData(client, MessageType.MSG_STOP_PLAYFILE,data,0,data.length);
                        }
                    }
                });

            } else if (mClientMode == ClientMode.Dlna) {
                // A stop from DLNA or AirPlay closes this client's display and mirror session
                // before STOPPED is reported.
                CloseDisplayer(client);
                PlatinumJniProxy.responseGenaEventProxy(258, "STOPPED", null);
            } else {
                CloseDisplayer(client);
                String airPlaySupplier = PreferenceUtils.getInstance(context).getAirPlaySupplier();
                // Only the two listed suppliers get a STOPPED update; with any other supplier
                // string the display is still closed but nothing is reported.
                switch (airPlaySupplier) {
                    case "xindawn":
                        XinDawnReceiver.updateState(258, "STOPPED", null);
                        break;
                    case "xindawn_single":
                        XinDawnSingleReceiver.updateState(258, "STOPPED", null);
                        break;
                }
            }
        }
    };

    public boolean isAudio() {
        return isAudio;
    }

    @Override
    public void setOutputSound(boolean needOutputSound) {
        super.setOutputSound(needOutputSound);
        if (mVideoView != null) {
            mVideoView.switchVolume(needOutputSound);
        }
    }

    public MediaShareManager(FrameLayout rootView, Context context, long client, boolean isAudio) {
        super(rootView, context, client);
        this.isAudio = isAudio;
    }

    public MediaShareManager(FrameLayout rootView, Context context, long client, boolean isAudio, boolean needOutputSound) {
        super(rootView, context, client, needOutputSound);
        mClientMode = ConnectedUserManager.getInstance(context).getConnectedMode(client);
        this.isAudio = isAudio;
    }


    /**
     * 初始化该播放器:初始化一些播放器的组建
     */
    @Override
    public void createView() {
        // Loads the ijkplayer native libraries before any player is built; the profiling begun
        // here is ended in stop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        // The view is built only once. The context is cast to Activity, so any other Context type
        // throws here. mVideoView is assigned later on the UI thread, which is why other methods
        // poll for it.
        if (mVideoView == null && context != null) {
            ((Activity) context).runOnUiThread(() -> {
                mVideoView = new IjkVideoView(context);
                FrameLayout.LayoutParams layoutParams1 =
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER);
                mVideoView.setLayoutParams(layoutParams1);
                rootView.addView(mVideoView);
                //可以设置媒体控制器
                mVideoView.setMediaController(new MyMediaController(context, isAudio, client));
                // Routes the view's play, pause and stop events to the listener above, which turns
                // them into protocol updates.
                mVideoView.setMediaViewControlListener(mMediaViewControlListener);
                // listen for end-of-file (EOF)
                mVideoView.setOnCompletionListener(mOnCompletionListener);
                // error listener
                mVideoView.setOnErrorListener(mOnErrorListener);
            });
        }
    }

    @Override
    public void stop() {
        if (mVideoView != null) {
            mVideoView.pause();
            mMediaViewControlListener.onPause();
            IjkMediaPlayer.native_profileEnd();
        }
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        if (mVideoView != null) {
            // Playback is stopped and the player released before the view leaves the layout. After
            // this, startPlay and resume wait until createView runs again.
            stopPlay();
            rootView.removeView(mVideoView);
            mVideoView = null;
        }
        // For DLNA the connection is removed and STOPPED is sent even if no view was ever created.
        if (mClientMode == ClientMode.Dlna) {
            ConnectedUserManager.getInstance(context).removeConnected(client);
            PlatinumJniProxy.responseGenaEventProxy(258, "STOPPED", null);
        }
    }


    /**
     * 关闭播放
     */
    private void stopPlay() {
        mVideoView.stopPlayback();
        mVideoView.release(true);
    }




    /**
     * 开始播放
     *
     * @param path  播放的资源路径
     * @param style 媒体类型
     */
    @Override
    public void startPlay(String path, int style) {
        // Polls every 10 ms with no timeout until createView's UI-thread task sets the view.
        // Calling this on the UI thread would block that task and never return.
        while (mVideoView == null) {
            SystemClock.sleep(10);
        }
        // Remembered so reStartPlay reuses the same media type; it stays 3000 until a typed
        // startPlay call.
        Style = style;
        mVideoView.setVideoPath(path, style);
        mVideoView.start();

    }


    @Override
    public void startPlay(String path) {
        while (mVideoView == null) {
            SystemClock.sleep(10);
        }
        // This overload passes no type and leaves Style unchanged.
        mVideoView.setVideoPath(path);
        mVideoView.start();

    }

    @Override
    public void reStartPlay(String path) {
        // stopPlay uses the view without a null check, so a restart needs the view to exist
        // already.
        stopPlay();

        startPlay(path, Style);
    }

    /**
     * 暂停播放
     */
    @Override
    public void pause() {
        if (mVideoView != null) {
            // Outside a playback state (for example before prepare finishes) the call does
            // nothing.
            if (mVideoView.isInPlaybackState()) {
                mVideoView.doMediaPause();
                mVideoView.refreshController();
            }
        }
    }

    /**
     * 恢复播放
     */
    @Override
    public void resume() {
        while (mVideoView == null) {
            SystemClock.sleep(10);
        }
        Log.d("player","mVideoView: "+mVideoView);
        if (mVideoView != null) {
            // Resumes the player and redraws the controller so its play/pause state matches.
            mVideoView.doMediaStart();
            mVideoView.refreshController();
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mVideoView != null) {
            // pos is passed to the view unchanged, then the controller is refreshed so its
            // progress matches the new position.
            mVideoView.seekTo(pos);
            mVideoView.refreshController();
        }
    }

    @Override
    public void onVolumeChanged() {
        if (mVideoView != null) {
            mVideoView.onVolumeChanged();
        }
    }

    //投屏结束
    private void CloseDisplayer(long client) {
        // Closes the player window for this client and then ends its mirror session in the
        // connection manager.
        FourPlayerActivity.stop(client);
        // 结束投屏
        ConnectedUserManager.getInstance(context).stopMirror(client);
    }

    /**
     * 媒体播放完成监听
     */
    private IMediaPlayer.OnCompletionListener mOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Runs on the thread that delivers the callback, not the pool. Android/iOS senders get
            // a completion message with payload 0. DLNA closes the display and reports STOPPED.
            // AirPlay gets nothing here.
            if (Constant.isAndroidOrIos(mClientMode)) {
                byte[] data = new byte[4];
                TypeUtil.intToByteArray(0, data, 0);
                AndroidReceiver androidReceiver = AndroidReceiver.getInstance(null);
                if (androidReceiver != null) {
                    androidReceiver.getTcpModule().sendData(client, MessageType.MSG_PLAY_COMPLETION_PLAYFILE, data, 0, data.length);
                }
            } else if (mClientMode == ClientMode.Dlna) {
                CloseDisplayer(client);
                PlatinumJniProxy.responseGenaEventProxy(258, "STOPPED", null);
            }
        }
    };
    /**
     * 媒体播放错误监听
     */
    private IMediaPlayer.OnErrorListener mOnErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            // Only AirPlay errors are handled here: both players are closed, a toast is shown, and
            // true marks the error as consumed. Other modes return false, which leaves the error
            // unhandled here.
            if (mClientMode == ClientMode.AirPlay) {
                //关闭客户端的播放器
                AirplayBuilder.build(context).closePlayerByClientId(client);
                //关闭服务端的播放器
                CloseDisplayer(client);
                ToastUtils.showShortToast(context, context.getString(R.string.toast_video_play_fail));
                return true;
            }
            return false;
        }
    };


    /**
     * 监听媒体播放状态
     */
    public boolean isPlaying() {
        // Returns false when no view exists, so callers can poll it before createView or after
        // release.
        if (mVideoView != null) {
            return mVideoView.isPlaying();
        }
        return false;
    }

    public boolean isInPlaybackState() {
        if (mVideoView != null) {
            return mVideoView.isInPlaybackState();
        }
        return false;
    }

    /**
     * Position and duration are in the view's milliseconds and are 0 when no view exists, so a
     * ratio of the two would divide by zero.
     */
    public long getPosition() {
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (mVideoView != null) {
            return mVideoView.getDuration();
        }
        return 0;
    }

}
