/*
 * Drives one IjkMediaPlayer through a small state machine. currentState follows what the player
 * has actually reached, while targetState remembers whether the caller wants it playing, paused or
 * stopped, so a start() issued before preparation is applied in onPrepared. setVideoPath releases
 * any previous player and opens a new one. The render callback hands the render view's Surface to
 * whichever player exists when the surface appears and takes it back when the surface goes.
 * Prepared, size, completion and error events flow back into the render view's size, the
 * controller's display and the outside listeners. A seek requested before preparation is stored
 * and applied once the media is prepared.
 */
package com.synenia.castscreen.screenshare.player.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.synenia.castscreen.screenshare.player.IRenderView;
import com.synenia.castscreen.screenshare.player.SurfaceRenderView;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a cast URL (video, or audio for style 3001) with IjkMediaPlayer into a render view fitted
 * to the video, under a MyMediaController. Play/pause toggled by the controller or a remote
 * command (doMediaStart/doMediaPause) is reported to the IMediaViewControlListener, and so are
 * preparation and a stop after an error the error listener left unhandled. Callers may be on any
 * thread: the work runs on the main looper, in call order.
 */
public class IjkVideoView extends FrameLayout {
    /**
     * This style plays sound only: the render view is hidden and no Surface is given to the
     * player.
     */
    private static final int STYLE_AUDIO = 3001;

    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_COMPLETED = 5;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SurfaceRenderView renderView;
    private IRenderView.ISurfaceHolder surfaceHolder;
    private IjkMediaPlayer mediaPlayer;
    private MyMediaController mediaController;
    private IMediaViewControlListener controlListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private String path;
    private int style;
    /**
     * volatile because isInPlaybackState and the public getters may run on any thread and read it
     * without going through the main looper.
     */
    private volatile int currentState = STATE_IDLE;
    /**
     * The caller's wish. Unlike currentState it survives openVideo, so a start() called before or
     * during preparation still plays once the media is prepared.
     */
    private int targetState = STATE_IDLE;
    /**
     * Milliseconds to seek to once prepared. 0 means "none", so a pending seek to position 0 is
     * simply dropped.
     */
    private int seekWhenPrepared;
    /**
     * Kept so that a mute chosen before a player exists is applied when the next player prepares.
     */
    private boolean soundOn = true;

    private final IRenderView.IRenderCallback renderCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceCreated(IRenderView.ISurfaceHolder holder, int width, int height) {
            surfaceHolder = holder;
            // Audio playback never receives the Surface. A player opened before the surface
            // appeared gets it here.
            if (mediaPlayer != null && style != STYLE_AUDIO) {
                mediaPlayer.setSurface(holder.openSurface());
            }
        }

        @Override
        public void onSurfaceChanged(IRenderView.ISurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void onSurfaceDestroyed(IRenderView.ISurfaceHolder holder) {
            // Cleared so that openVideo does not hand a destroyed surface to a new player.
            surfaceHolder = null;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
        }
    };

    public IjkVideoView(Context context) {
        super(context);
        // Black fills whatever the centred render view leaves uncovered.
        setBackgroundColor(0xFF000000);
        renderView = new SurfaceRenderView(context);
        // WRAP_CONTENT with CENTER lets the render view's own measuring decide its size and keeps
        // it in the middle of the frame.
        addView(renderView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        renderView.addRenderCallback(renderCallback);
    }

    public void setMediaController(MyMediaController controller) {
        runOnMain(() -> {
            if (mediaController != null) {
                removeView(mediaController);
            }
            mediaController = controller;
            if (controller != null) {
                // Added after the render view, so the controls are drawn on top of the video and
                // fill the frame.
                addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Gives the controller this view to query and command; setMediaPlayer also
                // refreshes the controller.
                controller.setMediaPlayer(this);
            }
        });
    }

    public void setMediaViewControlListener(IMediaViewControlListener listener) {
        this.controlListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    public void setVideoPath(String path) {
        setVideoPath(path, 3000);
    }

    /**
     * @param style 3000 video, 3001 audio
     */
    public void setVideoPath(String path, int style) {
        runOnMain(() -> {
            this.path = path;
            this.style = style;
            // A seek stored for the previous media must not carry over to the new one.
            seekWhenPrepared = 0;
            openVideo();
        });
    }

    private void openVideo() {
        if (path == null) {
            return;
        }
        // Passing false keeps targetState, so a start() issued before this path was set still
        // plays the new media once it is prepared.
        releasePlayer(false);
        // Audio hides the render view entirely, leaving only the black background and the
        // controller.
        renderView.setVisibility(style == STYLE_AUDIO ? View.GONE : View.VISIBLE);
        IjkMediaPlayer player = new IjkMediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(preparedListener);
        player.setOnVideoSizeChangedListener(sizeChangedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        // Asks the player to land seeks on the requested time rather than on the nearest keyframe.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1);
        // If the surface already exists it is attached now; otherwise onSurfaceCreated attaches it
        // later.
        if (surfaceHolder != null && style != STYLE_AUDIO) {
            player.setSurface(surfaceHolder.openSurface());
        }
        try {
            player.setDataSource(path);
            player.prepareAsync();
            // Set only after prepareAsync returns without throwing; on failure the catch moves the
            // view to ERROR instead.
            currentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            // A failed open goes through the same path as a playback error (what 1, extra 0), so
            // it ends with the same stop or the same outside handling.
            errorListener.onError(player, 1, 0);
        }
    }

    private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            currentState = STATE_PREPARED;
            // Re-applies the stored mute choice to the newly prepared player.
            applyVolume();
            // Sizes the render view from the prepared stream; later changes arrive through
            // sizeChangedListener.
            renderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            if (controlListener != null) {
                controlListener.onPrepared();
            }
            // Applies a seek asked for during preparation, then clears it so it is not repeated.
            // For example, seekTo(5000) during PREPARING stores 5000, and the player seeks there
            // here.
            if (seekWhenPrepared != 0) {
                mediaPlayer.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            // Starts only if start() was requested; otherwise the state stays PREPARED until
            // start() is called.
            if (targetState == STATE_PLAYING) {
                mediaPlayer.start();
                currentState = STATE_PLAYING;
            }
            refreshController();
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            renderView.setVideoSize(width, height);
        }
    };

    private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            currentState = STATE_COMPLETED;
            // targetState also leaves PLAYING, so a later setVideoPath on this view does not
            // auto-start without a fresh start().
            targetState = STATE_COMPLETED;
            refreshController();
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            // An outside listener that returns true takes over entirely: the player is left in
            // place and onStop is not sent.
            if (onErrorListener != null && onErrorListener.onError(mp, what, extra)) {
                return true;
            }
            // Left unhandled: the playback ends here and the sender is told it stopped.
            stopPlayback();
            if (controlListener != null) {
                controlListener.onStop();
            }
            // The error is reported to the player as handled whichever branch ran.
            return true;
        }
    };

    public void start() {
        runOnMain(() -> {
            // Before preparation only the wish is recorded, and onPrepared starts the player.
            if (isInPlaybackState()) {
                mediaPlayer.start();
                currentState = STATE_PLAYING;
            }
            targetState = STATE_PLAYING;
        });
    }

    public void pause() {
        runOnMain(() -> {
            // The isPlaying check skips pausing a player that is prepared but not running.
            // targetState still becomes PAUSED, so a later prepare will not auto-start.
            if (isInPlaybackState() && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                currentState = STATE_PAUSED;
            }
            targetState = STATE_PAUSED;
        });
    }

    /**
     * Play asked for by the controller or the sender; reported to the listener.
     */
    public void doMediaStart() {
        start();
        // Posted from the same thread after start(), so the listener hears of the resume only
        // after the start request has run.
        runOnMain(() -> {
            if (controlListener != null) {
                controlListener.onResume();
            }
        });
    }

    /**
     * Pause asked for by the controller or the sender; reported to the listener.
     */
    public void doMediaPause() {
        pause();
        // Same ordering as doMediaStart: the pause runs before the listener is told.
        runOnMain(() -> {
            if (controlListener != null) {
                controlListener.onPause();
            }
        });
    }

    public void refreshController() {
        runOnMain(() -> {
            if (mediaController != null) {
                mediaController.refresh();
            }
        });
    }

    public void seekTo(int msec) {
        runOnMain(() -> {
            if (isInPlaybackState()) {
                mediaPlayer.seekTo(msec);
                seekWhenPrepared = 0;
            } else {
                seekWhenPrepared = msec;
            }
        });
    }

    public void stopPlayback() {
        runOnMain(() -> {
            if (mediaPlayer != null) {
                try {
                    // stop can throw IllegalStateException in states where the player does not
                    // allow it; the release below still runs.
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // true also clears targetState, so a later open starts idle rather than playing.
            releasePlayer(true);
        });
    }

    public void release(boolean clearTargetState) {
        runOnMain(() -> releasePlayer(clearTargetState));
    }

    private void releasePlayer(boolean clearTargetState) {
        if (mediaPlayer != null) {
            // reset runs before release, and the field is then nulled so every later call sees no
            // player.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Each release returns to IDLE, whatever state the player had reached.
        currentState = STATE_IDLE;
        if (clearTargetState) {
            targetState = STATE_IDLE;
        }
    }

    public boolean isPlaying() {
        // A local copy, so the null check and the isPlaying call use the same player even if the
        // main thread releases the field meanwhile.
        IjkMediaPlayer player = mediaPlayer;
        return player != null && isInPlaybackState() && player.isPlaying();
    }

    public boolean isInPlaybackState() {
        int state = currentState;
        // True in PREPARED, PLAYING, PAUSED and COMPLETED. The volatile state is read once so all
        // three comparisons see the same value.
        return mediaPlayer != null && state != STATE_ERROR && state != STATE_IDLE && state != STATE_PREPARING;
    }

    /**
     * In milliseconds; 0 until the media is prepared.
     */
    public int getDuration() {
        IjkMediaPlayer player = mediaPlayer;
        return player != null && isInPlaybackState() ? (int) player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        IjkMediaPlayer player = mediaPlayer;
        return player != null && isInPlaybackState() ? (int) player.getCurrentPosition() : 0;
    }

    /**
     * Mutes (false) or unmutes (true) this player only.
     */
    public void switchVolume(boolean on) {
        runOnMain(() -> {
            soundOn = on;
            applyVolume();
        });
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Both channels get the same gain: 1 when sound is on, 0 when muted.
            float volume = soundOn ? 1f : 0f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * The system volume changed: the controller shows the new level.
     */
    public void onVolumeChanged() {
        runOnMain(() -> {
            if (mediaController != null) {
                mediaController.refreshVolume();
                mediaController.refresh();
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // On the main thread the work runs at once. From any other thread it is queued on the main
        // looper, which runs posted tasks first-in, first-out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
