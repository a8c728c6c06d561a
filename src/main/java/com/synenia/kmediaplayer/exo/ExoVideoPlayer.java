/*
 * Adapts an ExoPlayer SimpleExoPlayer to the AbstractVideoPlayer contract. Control calls are
 * forwarded straight to the engine, and the engine's listener callbacks are translated into the
 * base-class listeners. setDataSource must come before prepareAsync, which hands the stored
 * MediaSource to the engine. While mIsPreparing is set, state changes are only checked for READY,
 * and onPrepared fires once, on READY or the first rendered frame. After that, state changes are
 * compared against the last recorded (state, playWhenReady) pair, so completion is reported once
 * per transition into ENDED.
 */
package com.synenia.kmediaplayer.exo;

import android.content.Context;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.synenia.kmediaplayer.AbstractVideoPlayer;

import java.io.IOException;
import java.util.Map;

public class ExoVideoPlayer extends AbstractVideoPlayer implements
        Player.EventListener, VideoListener {

    /**
     * Created in initPlayer, which the base constructor calls before this class's constructor body
     * runs.
     */
    protected SimpleExoPlayer mMediaPlayer;
    protected MediaSource mMediaSource;
    protected ExoMediaSourceHelper mMediaSourceHelper;

    private boolean mIsPreparing;
    /**
     * Set on BUFFERING and cleared on READY. It is only read inside onPlayerStateChanged.
     */
    private boolean mIsBuffering;

    /**
     * The last pair acted on by onPlayerStateChanged. These initializers run after the super
     * constructor, and so after initPlayer.
     */
    private int mLastReportedPlaybackState = Player.STATE_IDLE;
    private boolean mLastReportedPlayWhenReady = false;
    /**
     * Zero until the engine reports a size, and zeroed again by reset.
     */
    private int videoWidth;
    private int videoHeight;

    public ExoVideoPlayer(Context context) {
        super(context);
        // Replaces the application context chosen by the base constructor with the given one.
        // initPlayer has already run with the application context by this point.
        this.context = context;
    }

    @Override
    public void initPlayer() {
        mMediaPlayer = new SimpleExoPlayer.Builder(context).build();
        // With playWhenReady on, playback begins as soon as preparation finishes, without a
        // start() call.
        mMediaPlayer.setPlayWhenReady(true);
        mMediaSourceHelper = ExoMediaSourceHelper.getInstance(context);
        // Registering this object routes state, error, size and first-frame callbacks to the
        // overrides below.
        mMediaPlayer.addListener(this);
        mMediaPlayer.addVideoListener(this);
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        // A null or empty path leaves any earlier media source in place.
        if (!(path == null || path.length() == 0)) {
            Log.d("playerdbg","exoplayer --- path : "+path);
            mMediaSource = mMediaSourceHelper.getMediaSource(path, headers);
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        setDataSource(path, null);
    }

    @Override
    public void setSurface(Surface surface) {
        mMediaPlayer.setVideoSurface(surface);
    }

    @Override
    public void prepareAsync() {
        // While this is set, state changes are neither handled nor recorded. Only READY, the
        // first rendered frame or reset() clears it.
        mIsPreparing = true;
        // Uses whatever source the last non-empty setDataSource built. reset does not clear
        // mMediaSource.
        mMediaPlayer.prepare(mMediaSource);
    }

    @Override
    public void start() {
        mMediaPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        mMediaPlayer.setPlayWhenReady(false);
    }

    @Override
    public void stop() {
        mMediaPlayer.stop();
    }

    @Override
    public void reset() {
        // stop(true) returns the engine to IDLE and drops its media. The bookkeeping below is
        // cleared to match, so a later prepareAsync starts a fresh prepare cycle.
        mMediaPlayer.stop(true);
        mMediaPlayer.setVideoSurface(null);
        mIsPreparing = false;
        mIsBuffering = false;
        mLastReportedPlaybackState = Player.STATE_IDLE;
        mLastReportedPlayWhenReady = false;
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public boolean isPlaying() {
        // Buffering counts as playing when playWhenReady is set, so a stall mid-playback still
        // reads as playing. A paused player reads false in every state.
        int state = mMediaPlayer.getPlaybackState();
        switch (state) {
            case Player.STATE_BUFFERING:
            case Player.STATE_READY:
                return mMediaPlayer.getPlayWhenReady();
            case Player.STATE_IDLE:
            case Player.STATE_ENDED:
            default:
                return false;
        }
    }

    @Override
    public void seekTo(long time) {
        mMediaPlayer.seekTo(time);
    }

    @Override
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // A null holder detaches the video surface.
        setSurface(holder == null ? null : holder.getSurface());
    }

    @Override
    public void setSpeed(float speed) {
        // Only the speed is given, so pitch is left at this constructor's default.
        PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlaybackParameters(playbackParameters);
        }
    }

    @Override
    public void setAudioStreamType(int audioStreamType) {
        // Converts a legacy stream type into an audio usage and content type. false tells the
        // engine not to manage audio focus.
        mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(Util.getAudioUsageForStreamType(audioStreamType)).setContentType(Util.getAudioContentTypeForStreamType(audioStreamType)).build(), false);
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }


    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }


    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("playerdbg","onPlayerStateChanged --- "+playbackState);
        if (mIsPreparing) {
            // Audio-only media renders no frame, so READY also ends preparation.
            if (playbackState == Player.STATE_READY) {
                onRenderedFirstFrame();
            }
            // Returning here means the READY that ended preparation is never recorded. The next
            // callback is therefore compared against the pair from before prepareAsync.
            return;
        }
        // Callbacks with an unchanged pair are dropped. Example: after (true, ENDED) is handled, a
        // repeated (true, ENDED) does nothing, so completion fires once. A pause at READY, (false,
        // READY), passes this check but only updates the pair.
        if (mLastReportedPlayWhenReady != playWhenReady ||
                mLastReportedPlaybackState != playbackState) {
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    mIsBuffering = true;
                    break;
                case Player.STATE_READY:
                    if (mIsBuffering) {
                        mIsBuffering = false;
                    }
                    break;
                case Player.STATE_ENDED:
                    if (onCompletionListener!=null) {
                        onCompletionListener.onCompletion(this);
                    }
                    break;
            }
            mLastReportedPlaybackState = playbackState;
            mLastReportedPlayWhenReady = playWhenReady;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if(onErrorListener != null){
            // The exception's type and message are not passed on. Listeners get 0 for both codes.
            onErrorListener.onError(this,0,0);
        }

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Stored before notifying, so getVideoWidth and getVideoHeight already return the new size
        // inside the listener.
        this.videoWidth = width;
        this.videoHeight = height;
        if (onVideoSizeChangedListener != null) {
            // The rotation and pixel ratio from the engine are not forwarded.
            onVideoSizeChangedListener.onVideoSizeChanged(this, width, height, -1, -1);
        }
    }

    // The first rendered frame (or READY, see onPlayerStateChanged) is reported as the end of
    // preparation.
    @Override
    public void onRenderedFirstFrame() {
        // onPrepared fires only once after prepareAsync.
        if(onPreparedListener != null && mIsPreparing){
            onPreparedListener.onPrepared(this);
        }
        // Cleared even when no listener is set, so later state changes are handled normally.
        mIsPreparing = false;
    }
}
