package com.synenia.castplay.dlna.player.base;

import android.content.Context;
import android.view.SurfaceHolder;

import com.synenia.castplay.dlna.model.DlnaMediaModel;
import com.synenia.castplay.dlna.utils.LogUtils;
import com.synenia.kmediaplayer.AbstractVideoPlayer;
import com.synenia.kmediaplayer.exo.ExoVideoPlayer;

/**
 * Plays one DlnaMediaModel through ExoVideoPlayer into a SurfaceHolder (null for audio) and reports
 * the track's life through PlayerEngineListener. Build it on a Looper thread (the main thread).
 * The back end keeps one listener per kind, so its prepared, completion and error events are
 * taken here and the player's own error listener is called on from here.
 */
public class VideoPlayEngineImpl {
    /**
     * Every call into mPlayer is guarded by mState, so a command in the wrong state is ignored.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSED = 3;
    private static final int STATE_STOPPED = 4;

    private final LogUtils log = LogUtils.getInstance();
    private final AbstractVideoPlayer mPlayer;
    private SurfaceHolder mHolder;
    private DlnaMediaModel mMediaModel;
    private PlayerEngineListener mPlayerEngineListener;
    private AbstractVideoPlayer.OnErrorListener mOnErrorListener;
    private int mState = STATE_IDLE;

    public VideoPlayEngineImpl(Context context, SurfaceHolder holder) {
        mHolder = holder;
        mPlayer = new ExoVideoPlayer(context);
        mPlayer.setOnPreparedListener(new AbstractVideoPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(AbstractVideoPlayer player) {
                onMediaPrepared();
            }
        });
        mPlayer.setOnCompletionListener(new AbstractVideoPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AbstractVideoPlayer player) {
                log.d("play complete");
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackPlayComplete(mMediaModel);
                }
            }
        });
        mPlayer.setOnErrorListener(new AbstractVideoPlayer.OnErrorListener() {
            @Override
            public boolean onError(AbstractVideoPlayer player, int what, int extra) {
                log.e("play error what = " + what + ", extra = " + extra);
                // The outer listener decides the return value; the engine listener is told of the
                // error either way.
                boolean handled = mOnErrorListener != null && mOnErrorListener.onError(player, what, extra);
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackStreamError(mMediaModel);
                }
                return handled;
            }
        });
    }

    public void setOnBuffUpdateListener(AbstractVideoPlayer.OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener);
    }

    public void setOnSeekCompleteListener(AbstractVideoPlayer.OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(listener);
    }

    public void setOnVideoSizeChangedListener(AbstractVideoPlayer.OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener);
    }

    public void setOnErrorListener(AbstractVideoPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setPlayerListener(PlayerEngineListener listener) {
        mPlayerEngineListener = listener;
    }

    /**
     * A new holder (rebuilt surface) is attached at once if a track is loaded.
     */
    public void setHolder(SurfaceHolder holder) {
        mHolder = holder;
        // With no track loaded, the holder is only kept, and playMedia attaches it.
        if (mState != STATE_IDLE && mState != STATE_STOPPED) {
            mPlayer.setDisplay(holder);
        }
    }

    /**
     * Drops the current track and prepares the new one; playback starts once it is prepared.
     */
    public void playMedia(DlnaMediaModel model) {
        if (model == null) {
            return;
        }
        mMediaModel = model;
        // reset returns the player to idle so it takes the new source even while another track
        // plays.
        mPlayer.reset();
        mPlayer.setDataSource(model.getUrl(), null);
        mPlayer.setDisplay(mHolder);
        // The state is set before prepareAsync so the prepared callback is accepted.
        mState = STATE_PREPARING;
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackPrepareSync(model);
        }
        mPlayer.prepareAsync();
    }

    private void onMediaPrepared() {
        log.d("prepared");
        // A prepared callback arriving after stop() is dropped, so a stopped track does not start.
        if (mState != STATE_PREPARING) {
            return;
        }
        // Prepare-complete comes before start so listeners can read getDuration before the play
        // event.
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackPrepareComplete(mMediaModel);
        }
        mPlayer.start();
        mState = STATE_PLAYING;
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackPlay(mMediaModel);
        }
    }

    /**
     * Resumes a paused track; after a stop the same track is prepared again.
     */
    public void play() {
        if (mState == STATE_PAUSED) {
            mPlayer.start();
            mState = STATE_PLAYING;
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackPlay(mMediaModel);
            }
        } else if (mState == STATE_STOPPED && mMediaModel != null) {
            // A stopped player must be prepared again, so the track restarts from its beginning.
            playMedia(mMediaModel);
        }
    }

    public void pause() {
        if (mState == STATE_PLAYING) {
            mPlayer.pause();
            mState = STATE_PAUSED;
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackPause(mMediaModel);
            }
        }
    }

    public void stop() {
        // A second stop sends no further onTrackStop.
        if (mState == STATE_IDLE || mState == STATE_STOPPED) {
            return;
        }
        mPlayer.stop();
        mState = STATE_STOPPED;
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackStop(mMediaModel);
        }
    }

    /**
     * Stops the track (listeners are told) and releases the player; the engine is not used after.
     */
    public void exit() {
        // stop() runs first so listeners hear onTrackStop before the player is released.
        stop();
        mPlayer.release();
        mState = STATE_IDLE;
    }

    public void skipTo(int time) {
        // Seeking is allowed while preparing too.
        if (mState == STATE_PLAYING || mState == STATE_PAUSED || mState == STATE_PREPARING) {
            mPlayer.seekTo(time);
        }
    }

    public int getCurPosition() {
        if (mState == STATE_IDLE) {
            return 0;
        }
        // Negative positions are reported as 0.
        return (int) Math.max(0, mPlayer.getCurrentPosition());
    }

    /**
     * The duration in ms; 0 while unknown, which also means a live stream.
     */
    public int getDuration() {
        if (mState == STATE_IDLE) {
            return 0;
        }
        long duration = mPlayer.getDuration();
        // A duration of 0 or less is unknown and is reported as 0. The int cast holds up to about
        // 24.8 days of milliseconds.
        return duration > 0 ? (int) duration : 0;
    }

    public boolean isPause() {
        return mState == STATE_PAUSED;
    }

    public void setSpeed(float speed) {
        // A speed of zero or below is ignored.
        if (speed > 0) {
            mPlayer.setSpeed(speed);
        }
    }
}
