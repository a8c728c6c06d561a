/*
 * Adapts an IjkMediaPlayer to the AbstractVideoPlayer contract so callers only deal with the
 * abstract type. initPlayer creates the inner player and installs one bridge listener per event
 * kind. Each bridge forwards to the matching listener field of the base class and passes this
 * wrapper instead of the inner player. Most other methods delegate straight to mMediaPlayer, so
 * initPlayer has to run first; before that the field is null and those calls throw
 * NullPointerException. prepareAsync sets player options on the inner player just before it starts
 * preparing.
 */
package com.synenia.kmediaplayer.ijk;

import android.view.Surface;
import android.view.SurfaceHolder;

import com.synenia.kmediaplayer.AbstractVideoPlayer;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Ijk播放器
 */

public class IjkVideoPlayer extends AbstractVideoPlayer {

    /**
     * Created only by initPlayer and reused until release; every delegating method reads it
     * without a null check.
     */
    protected IjkMediaPlayer mMediaPlayer;

    public IjkVideoPlayer() {
        super(null);
    }

    @Override
    public void initPlayer() {
        mMediaPlayer = new IjkMediaPlayer();
        // Each bridge checks its base-class listener for null, so events that arrive while no
        // listener is set are dropped rather than queued.
        mMediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                if (onCompletionListener != null) {
                    // IjkVideoPlayer.this is passed, not iMediaPlayer, so listener code sees the
                    // wrapper and never touches the inner player directly.
                    onCompletionListener.onCompletion(IjkVideoPlayer.this);
                }
            }
        });

        mMediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(IjkVideoPlayer.this);
                }
            }
        });

        mMediaPlayer.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sar_num, int sar_den) {
                if (onVideoSizeChangedListener != null) {
                    // The four size values from the inner player are handed on unchanged.
                    onVideoSizeChangedListener.onVideoSizeChanged(IjkVideoPlayer.this, width, height, sar_num, sar_den);
                }
            }
        });

        mMediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                if (onErrorListener != null) {
                    onErrorListener.onError(IjkVideoPlayer.this, what, extra);
                }
                // Returning false reports the error to the inner player as not handled, whether or
                // not a listener was called.
                return false;
            }
        });

        mMediaPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
                if (onBufferingUpdateListener != null) {
                    // The percentage is forwarded as reported by the inner player, with no
                    // clamping or conversion.
                    onBufferingUpdateListener.onBufferingUpdate(IjkVideoPlayer.this, percent);
                }
            }
        });

        mMediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(IjkVideoPlayer.this);
                }
            }
        });
    }

    @Override
    public void setDataSource(String path, Map<String, String> headers) {

    }

    @Override
    public void setDataSource(String path) throws IOException {
        mMediaPlayer.setDataSource(path);
    }

    @Override
    public void setSurface(Surface surface) {

    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void prepareAsync() {
        // 设置丢帧
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 10);
        // These options go through setOption before prepareAsync is called below, because the
        // inner player reads its options when preparation starts.
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);

        // SOUNDTOUCH标签
        mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "soundtouch", 1);

        // Preparation runs in the background; its end is signalled through the onPrepared bridge
        // installed in initPlayer, not by this call returning.
        mMediaPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mMediaPlayer.start();
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void stop() {

    }

    @Override
    public void reset() {
        // The surface is cleared after reset, so the reset player no longer renders to the
        // previous surface.
        mMediaPlayer.reset();
        mMediaPlayer.setSurface(null);
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void seekTo(long time) {
        // The time is passed unchanged to the inner player; when the seek finishes, the
        // onSeekComplete bridge fires.
        mMediaPlayer.seekTo(time);
    }

    @Override
    public void release() {
        // After release the same mMediaPlayer reference stays in the field, so only a fresh
        // initPlayer call gives a usable player again.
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
    public int getAudioSessionId() {
        return mMediaPlayer.getAudioSessionId();
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer.getVideoHeight();
    }

    @Override
    public void setSpeed(float speed) {
        mMediaPlayer.setSpeed(speed);
    }

    @Override
    public void setAudioStreamType(int type) {
        mMediaPlayer.setAudioStreamType(type);
    }
}
