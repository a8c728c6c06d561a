/*
 * Builds its controls from a layout and keeps them in step with the IjkVideoView given through
 * setMediaPlayer. Button clicks and seek-bar releases become commands to that player. A
 * self-repeating task polls the player's position and duration once a second while the view is
 * attached. Every refresh shows the bar and restarts the hide timer, so a video's bar stays up for
 * as long as the user keeps interacting.
 */
package com.synenia.castscreen.screenshare.player.media;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;

/**
 * On-screen controls of a cast video or audio: play/pause, progress with seeking, position,
 * duration and volume. For video the bar hides 3 s after the last change; for audio it stays,
 * under a panel naming the sending client.
 */
public class MyMediaController extends FrameLayout {
    /**
     * Milliseconds the video bar stays visible after the latest refresh.
     */
    private static final int HIDE_DELAY = 3000;
    /**
     * Milliseconds between progress polls.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    private final boolean isAudio;
    private final View controlBar;
    private final Button btnPlay;
    private final SeekBar seekProgress;
    private final TextView textPosition;
    private final TextView textDuration;
    private final TextView textVolume;
    private IjkVideoView player;
    /**
     * True while the thumb is held, so polling does not move it under the finger.
     */
    private boolean dragging;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controlBar.setVisibility(View.GONE);
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Re-posts itself, giving a one-second loop that runs until onDetachedFromWindow
            // removes it.
            postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public MyMediaController(Context context, boolean isAudio, long client) {
        super(context);
        this.isAudio = isAudio;
        LayoutInflater.from(context).inflate(R.layout.layout_my_media_controller, this, true);
        controlBar = findViewById(R.id.mc_control_bar);
        btnPlay = findViewById(R.id.mc_btn_play);
        seekProgress = findViewById(R.id.mc_seek_progress);
        textPosition = findViewById(R.id.mc_text_position);
        textDuration = findViewById(R.id.mc_text_duration);
        textVolume = findViewById(R.id.mc_text_volume);
        if (isAudio) {
            findViewById(R.id.mc_audio_panel).setVisibility(View.VISIBLE);
            TextView textTitle = findViewById(R.id.mc_text_title);
            // The title names the client connected under the given id, as ConnectedUserManager
            // reports it.
            textTitle.setText(context.getString(R.string.str_media_audio_from, ConnectedUserManager.getInstance(context).getConnectedName(client)));
        }

        btnPlay.setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            // The command is chosen from the player's live state, not from the button label.
            if (player.isPlaying()) {
                player.doMediaPause();
            } else {
                player.doMediaStart();
            }
            // Refreshes straight away so the label shows the new state and the hide timer
            // restarts.
            refresh();
        });
        seekProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the time text here; updateProgress writes the text itself
                // when it moves the bar.
                if (fromUser) {
                    textPosition.setText(CommonUtils.formatTimeFromMSInt(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                // Cancels a pending hide so the bar cannot vanish in the middle of a drag.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                dragging = false;
                if (player != null) {
                    // The bar's max is the duration in milliseconds, so its progress is a position
                    // in milliseconds that seekTo takes directly.
                    player.seekTo(seekBar.getProgress());
                }
                refresh();
            }
        });
        refreshVolume();
    }

    void setMediaPlayer(IjkVideoView player) {
        this.player = player;
        refresh();
    }

    /**
     * Shows the bar with the current state; a video's bar hides again after a while.
     */
    void refresh() {
        boolean playing = player != null && player.isPlaying();
        btnPlay.setText(playing ? R.string.str_media_pause : R.string.str_media_play);
        updateProgress();
        controlBar.setVisibility(View.VISIBLE);
        // Removing before posting restarts the timer. Refreshes at 0 s and 2 s hide the bar at 5
        // s, not at 3 s.
        removeCallbacks(hideRunnable);
        if (!isAudio) {
            postDelayed(hideRunnable, HIDE_DELAY);
        }
    }

    void refreshVolume() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A percentage of the music stream's maximum, using integer division: volume 7 of 15 gives
        // 700 / 15 = 46. A maximum of 0 shows 0.
        textVolume.setText(getContext().getString(R.string.str_media_volume, max > 0 ? volume * 100 / max : 0));
    }

    private void updateProgress() {
        // Returns early when there is nothing to show or the user is dragging, leaving the last
        // values on screen.
        if (player == null || dragging || !player.isInPlaybackState()) {
            return;
        }
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        // A negative duration is clamped to 0 for both the bar and the text.
        seekProgress.setMax(Math.max(duration, 0));
        seekProgress.setProgress(position);
        textPosition.setText(CommonUtils.formatTimeFromMSInt(position));
        textDuration.setText(CommonUtils.formatTimeFromMSInt(Math.max(duration, 0)));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the once-a-second poll; the first run is queued rather than done inside
        // attachment.
        post(progressRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both pending tasks are removed so neither runs after the view leaves the window.
        removeCallbacks(progressRunnable);
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
