/*
 * Runs an audio-only player screen: each intent becomes a media model that fills the song info and
 * is handed to the engine. The engine's track callbacks then drive the play and pause buttons, the
 * position timer and the state broadcasts. Remote commands and the toolbar buttons call the same
 * engine methods, so local and remote control share one path. A stop from any source (remote
 * command, end of track, stream error) posts EXIT_ACTIVITY, and the handler finishes the activity
 * on a later looper turn unless a new intent cancels it first.
 */
package com.synenia.castplay.dlna.player.music;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.synenia.castplay.dlna.model.DlnaMediaModel;
import com.synenia.castplay.dlna.model.DlnaMediaModelFactory;
import com.synenia.castplay.dlna.player.base.AbstractTimer;
import com.synenia.castplay.dlna.player.base.BaseActivity;
import com.synenia.castplay.dlna.player.base.DLNAGenaEventBrocastFactory;
import com.synenia.castplay.dlna.player.base.MediaControlBrocastFactory;
import com.synenia.castplay.dlna.player.base.PlayerEngineListener;
import com.synenia.castplay.dlna.player.base.SingleSecondTimer;
import com.synenia.castplay.dlna.player.base.VideoPlayEngineImpl;
import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castplay.dlna.utils.LogUtils;
import com.synenia.castscreen.R;
import com.synenia.views.MusicControlToolbarView;

import java.lang.ref.WeakReference;

/**
 * Player for a DLNA-pushed audio track: song name, artist and album art on MusicControlToolbarView,
 * playback through VideoPlayEngineImpl without a surface. It follows the remote commands
 * (MediaControlBrocastFactory), reports state, duration and the position every second
 * (DLNAGenaEventBrocastFactory) and closes when the track stops or ends, or when it is left.
 */
public class MusicActivity extends BaseActivity implements MediaControlBrocastFactory.IMediaControlListener {
    private static final LogUtils log = LogUtils.getInstance();

    /**
     * Message codes on mHandler: REFRESH_CURPOS is handed to the timer, and EXIT_ACTIVITY is
     * posted by onTrackStop.
     */
    private static final int REFRESH_CURPOS = 1;
    private static final int EXIT_ACTIVITY = 2;

    private MusicControlToolbarView mToolbarView;
    private VideoPlayEngineImpl mPlayerEngineImpl;
    private MediaControlBrocastFactory mMediaControlBorcastFactory;
    private AbstractTimer mPlayPosTimer;
    private Handler mHandler;
    /**
     * Starts as an empty model, so refreshIntent with a null intent still has a model to show and
     * play.
     */
    private DlnaMediaModel mMediaInfo = new DlnaMediaModel();
    /**
     * True while the user drags the seek bar; timer ticks then leave the bar alone so the thumb
     * does not jump under the finger.
     */
    private boolean isSeekbarTouch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.e("music onCreate");
        setContentView(R.layout.dlna_music_player_layout);
        mToolbarView = findViewById(R.id.music_control_toolbar);
        mHandler = new WeakHandler(this);
        mPlayPosTimer = new SingleSecondTimer(this);
        // Gives the timer the handler and the REFRESH_CURPOS code, which the handler maps to
        // refreshCurPos.
        mPlayPosTimer.setHandler(mHandler, REFRESH_CURPOS);

        // A null holder gives the engine no display surface, which suits audio.
        mPlayerEngineImpl = new VideoPlayEngineImpl(this, null);
        mPlayerEngineImpl.setPlayerListener(new MusicPlayEngineListener());
        mMediaControlBorcastFactory = new MediaControlBrocastFactory(this);
        mMediaControlBorcastFactory.register(this);
        setListener();
        refreshIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        refreshIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Like the video player: leaving the screen ends playback.
        mPlayPosTimer.stopTimer();
        mMediaControlBorcastFactory.unregister();
        // exit stops a loaded track first, so onTrackStop still broadcasts the stopped state
        // before the player is released.
        mPlayerEngineImpl.exit();
        finish();
    }

    private void setListener() {
        // The buttons call the engine directly; which button is visible changes only when the
        // engine reports play or pause back through MusicPlayEngineListener.
        mToolbarView.getBtnPlay().setOnClickListener(v -> mPlayerEngineImpl.play());
        mToolbarView.getBtnPause().setOnClickListener(v -> mPlayerEngineImpl.pause());
        mToolbarView.setOnSeekBarPlaybackChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // D-pad changes seek at once; a touch drag seeks on release.
                if (fromUser && !isSeekbarTouch) {
                    seek(progress);
                }
                // The time label follows the bar on every change, including a drag that has not
                // seeked yet.
                mToolbarView.setCurrentTime(CommonUtils.formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekbarTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekbarTouch = false;
                // A drag seeks once, to where the thumb is released.
                seek(seekBar.getProgress());
            }
        });
    }

    private void refreshIntent(Intent intent) {
        // Seen from the new track's side: an exit still queued from the previous track's stop is
        // dropped before loading.
        mHandler.removeMessages(EXIT_ACTIVITY);
        if (intent != null) {
            mMediaInfo = DlnaMediaModelFactory.createFromIntent(intent);
        }
        updateMediaInfoView(mMediaInfo);
        mPlayerEngineImpl.playMedia(mMediaInfo);
    }

    private void updateMediaInfoView(DlnaMediaModel info) {
        mToolbarView.getTVSongName().setText(info.getName());
        mToolbarView.getTVArtist().setText(info.getArtist());
        // Until the duration is known the bar spans 0 to 100 at 0; onTrackPrepareComplete then
        // sets the max to the duration in ms.
        mToolbarView.setMax(100);
        mToolbarView.setProgress(0);
        mToolbarView.setCurrentTime(CommonUtils.formatTime(0));
        mToolbarView.setTotalTime(CommonUtils.formatTime(0));
        showPlay(true);
        // Without an album URI the previous album art stays in place.
        if (!TextUtils.isEmpty(info.getAlbumUri())) {
            Glide.with(this).asBitmap().load(info.getAlbumUri()).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    mToolbarView.getIVAlbum().setImageDrawable(
                            MusicControlToolbarView.createCircleImage(new BitmapDrawable(getResources(), resource)));
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }
    }

    private void showPlay(boolean play) {
        mToolbarView.getBtnPlay().setVisibility(play ? View.VISIBLE : View.GONE);
        mToolbarView.getBtnPause().setVisibility(play ? View.GONE : View.VISIBLE);
    }

    /**
     * Bar values and engine positions are both in ms, because the bar's max is set to the
     * duration, so a value passes through unchanged: releasing at 90000 seeks 90 s in. The bar
     * moves even when the engine ignores the seek in its current state.
     */
    private void seek(int time) {
        mPlayerEngineImpl.skipTo(time);
        mToolbarView.setProgress(time);
    }

    /**
     * Runs on each timer tick: it reads the engine position, moves the bar unless a drag is in
     * progress, updates the label and reports the position to the controller.
     */
    private void refreshCurPos() {
        int pos = mPlayerEngineImpl.getCurPosition();
        if (!isSeekbarTouch) {
            mToolbarView.setProgress(pos);
        }
        mToolbarView.setCurrentTime(CommonUtils.formatTime(pos));
        DLNAGenaEventBrocastFactory.sendSeekEvent(this, pos);
    }

    @Override
    public void onPlayCommand() {
        mPlayerEngineImpl.play();
    }

    @Override
    public void onPauseCommand() {
        mPlayerEngineImpl.pause();
    }

    @Override
    public void onStopCommand() {
        // The engine's stop calls onTrackStop, which posts the exit.
        mPlayerEngineImpl.stop();
    }

    @Override
    public void onSeekCommand(int time) {
        seek(time);
    }

    /**
     * Translates engine track events into timer, button, animation and state-broadcast changes.
     */
    private class MusicPlayEngineListener implements PlayerEngineListener {
        @Override
        public void onTrackPlay(DlnaMediaModel data) {
            // The timer runs only from play until the next pause, stop or prepare, so position
            // reports are sent only while audio plays.
            mPlayPosTimer.startTimer();
            DLNAGenaEventBrocastFactory.sendPlayStateEvent(MusicActivity.this);
            showPlay(false);
            mToolbarView.startMusicDynamicEffects();
        }

        @Override
        public void onTrackStop(DlnaMediaModel data) {
            mPlayPosTimer.stopTimer();
            DLNAGenaEventBrocastFactory.sendStopStateEvent(MusicActivity.this);
            showPlay(true);
            mToolbarView.stopMusicDynamicEffects();
            // A new track arriving in the same looper turn cancels this exit (refreshIntent).
            mHandler.removeMessages(EXIT_ACTIVITY);
            mHandler.sendEmptyMessage(EXIT_ACTIVITY);
        }

        @Override
        public void onTrackPause(DlnaMediaModel data) {
            mPlayPosTimer.stopTimer();
            DLNAGenaEventBrocastFactory.sendPauseStateEvent(MusicActivity.this);
            showPlay(true);
            mToolbarView.stopMusicDynamicEffects();
        }

        @Override
        public void onTrackPrepareSync(DlnaMediaModel data) {
            mPlayPosTimer.stopTimer();
            // Reports a transitioning state while a track loads, and stops position reports left
            // over from the old track.
            DLNAGenaEventBrocastFactory.sendTranstionEvent(MusicActivity.this);
        }

        @Override
        public void onTrackPrepareComplete(DlnaMediaModel data) {
            // Read here because the engine returns 0 before preparation; a stream with no known
            // duration stays 0, leaving the bar with max 0.
            int duration = mPlayerEngineImpl.getDuration();
            DLNAGenaEventBrocastFactory.sendDurationEvent(MusicActivity.this, duration);
            mToolbarView.setMax(duration);
            mToolbarView.setTotalTime(CommonUtils.formatTime(duration));
        }

        @Override
        public void onTrackStreamError(DlnaMediaModel data) {
            log.e("music onTrackStreamError");
            Toast.makeText(MusicActivity.this, R.string.dlna_music_play_fail, Toast.LENGTH_LONG).show();
            // Stopping after an error goes through onTrackStop, so an error also closes the
            // screen.
            mPlayerEngineImpl.stop();
        }

        @Override
        public void onTrackPlayComplete(DlnaMediaModel data) {
            // The end of the track is handled as a stop, which closes the screen.
            mPlayerEngineImpl.stop();
        }
    }

    /**
     * Holding the activity weakly means a queued message does not keep a finished activity in
     * memory; once the activity is gone, such messages are dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<MusicActivity> mActivity;

        WeakHandler(MusicActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case REFRESH_CURPOS:
                    activity.refreshCurPos();
                    break;
                case EXIT_ACTIVITY:
                    activity.finish();
                    break;
            }
        }
    }
}
