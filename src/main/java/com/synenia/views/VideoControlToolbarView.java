/*
 * Builds a playback control bar from the view_video_control_toolbar layout, with a playback seek
 * bar, a volume seek bar with a floating value label, play and pause buttons, a speed radio group
 * and an exit button. The host drives playback through the getters and setters. It receives user
 * changes through the forwarded seek bar listeners and OnChangeSpeedListener. Volume is kept in
 * step with the system music stream in both directions: user drags write to AudioManager, and a
 * VolumeReceiver registered between attach and detach pulls the system level back into the seek
 * bar. Focus changes swap highlight drawables so the focused control is visible.
 */
package com.synenia.views;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synenia.castplay.dlna.player.base.DLNAGenaEventBrocastFactory;
import com.synenia.castscreen.R;

/**
 * 视频投屏控制栏
 * 包括：退出投屏、播放/暂停、播放进度、音量、变速
 */
public class VideoControlToolbarView extends RelativeLayout implements View.OnFocusChangeListener, View.OnTouchListener {
    private static final String TAG = "VideoControlToolbarView";
    private Context mContext;
    private ImageButton mBtnPlay, mBtnPause;
    private SeekBar mSeekBarPlayback, mSeekBarVolume;
    private TextView mTVTitle, mTVCurTime, mTVTotalTime, mTVVolume;
    private RadioGroup mRGSpeed;
    private OnChangeSpeedListener mOnChangeSpeedListener;
    /**
     * Key step for the playback seek bar, applied in setMax; each key press moves the progress by
     * 15000 units of whatever scale the host passed to setMax.
     */
    private final int playbackKeyProgressIncrement = 15000;

    /**
     * Receives the rate chosen in the speed radio group: 0.75, 1, 1.5, 1.75 or 2, or 1 for any
     * other checked id.
     */
    public interface OnChangeSpeedListener {
        void onChangeSpeed(float speed);
    }

    private Button mBtnExitCast;
    private View mBtnBorder;
    /**
     * Optional host listeners. The seek bars keep their own internal listeners and forward events
     * to these, so setting them never replaces the built-in behaviour.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarPlaybackChangeListener;
    private SeekBar.OnSeekBarChangeListener mSeekBarVolumeChangeListener;

    public VideoControlToolbarView(Context context) {
        super(context);
        init(context, null);
    }

    public VideoControlToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 初始化
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // Inflates into this view itself with attachToRoot true, so bindView can then find the
        // children with findViewById; bindView must run before setListener.
        LayoutInflater.from(context).inflate(R.layout.view_video_control_toolbar, this, true);
        bindView();
        setListener();
        if (null == mAudioManager) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        // The volume bar's max is set to the stream's maximum index, so a progress value is
        // directly a volume index.
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSeekBarVolume.setMax(maxVolume);
        // Starts at zero; the real level is filled in after attach by setVolumProgress.
        mSeekBarVolume.setProgress(0);
    }


    private void bindView() {
        mTVTitle = (TextView) findViewById(R.id.tv_title);
        mBtnPlay = (ImageButton) findViewById(R.id.btn_play);
        mBtnPause = (ImageButton) findViewById(R.id.btn_pause);
        mSeekBarPlayback = (SeekBar) findViewById(R.id.playback_seeker);
        mTVCurTime = (TextView) findViewById(R.id.tv_curTime);
        mTVTotalTime = (TextView) findViewById(R.id.tv_totalTime);
        mSeekBarVolume = (SeekBar) findViewById(R.id.volume_control_seeker);
        mTVVolume = (TextView) findViewById(R.id.tv_volume);
        mBtnExitCast = (Button) findViewById(R.id.btn_exit_cast);
        mBtnBorder = (View) findViewById(R.id.btn_border_exit_cast);
        // Pointing left and right focus at the bar itself keeps D-pad left and right on the volume
        // bar, where those keys change the value instead of moving focus away.
        mSeekBarVolume.setNextFocusLeftId(R.id.volume_control_seeker);
        mSeekBarVolume.setNextFocusRightId(R.id.volume_control_seeker);
        mRGSpeed = (RadioGroup) findViewById(R.id.rg_speed);
    }

    private void setListener() {
        mSeekBarPlayback.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress changes from any source, including the host's setProgress, are
                // forwarded; fromUser lets the listener tell them apart.
                if (mSeekBarPlaybackChangeListener != null) {
                    mSeekBarPlaybackChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("devlog", "mSeekBarPlayback  onStartTrackingTouch");
                if (mSeekBarPlaybackChangeListener != null) {
                    mSeekBarPlaybackChangeListener.onStartTrackingTouch(seekBar);
                }
                // requestFocusFromTouch also takes focus in touch mode, so touching the bar moves
                // focus here and onFocusChange swaps in the pressed thumb.
                mSeekBarPlayback.requestFocus();
                mSeekBarPlayback.requestFocusFromTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("devlog", "mSeekBarPlayback  onStopTrackingTouch");
                if (mSeekBarPlaybackChangeListener != null) {
                    mSeekBarPlaybackChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });

        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("devlog", "mSeekBarVolume  onProgressChanged -- progress == " + progress + ", is fromUser == " + fromUser);
                // The label and the volume field follow every change, whether the user or
                // setVolumProgress moved the bar.
                mTVVolume.setText(String.valueOf(progress));
                volume = progress;
                // Only user changes write to the system stream, send the volume event and notify
                // the host listener. Updates from setVolumProgress arrive with fromUser false, so
                // a system volume change does not loop back into another setStreamVolume call.
                if (fromUser) {
                    if (null == mAudioManager) {
                        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    }

                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
                    DLNAGenaEventBrocastFactory.sendVolumeEvent(mContext, volume);

                    if (mSeekBarVolumeChangeListener != null) {
                        mSeekBarVolumeChangeListener.onProgressChanged(seekBar, progress, fromUser);
                    }
                }

                // Runs for every change, so the label tracks the thumb no matter who moved it.
                moveVolumeTextDependOnSeekBarProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("devlog", "mSeekBarVolume  onStartTrackingTouch");
                if (mSeekBarVolumeChangeListener != null) {
                    mSeekBarVolumeChangeListener.onStartTrackingTouch(seekBar);
                }
                mSeekBarVolume.requestFocus();
                mSeekBarVolume.requestFocusFromTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("devlog", "mSeekBarVolume  onStopTrackingTouch");
                if (mSeekBarVolumeChangeListener != null) {
                    mSeekBarVolumeChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });

        // onTouch returns false, so these touch listeners consume nothing and normal click and
        // press handling still runs.
        mBtnPlay.setOnTouchListener(this);
        mBtnPause.setOnTouchListener(this);
        mBtnExitCast.setOnTouchListener(this);
        mBtnExitCast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnExitCast.requestFocus();
                mBtnExitCast.requestFocusFromTouch();
                // Closes the screen only when the view was inflated with an Activity context; with
                // any other context the click just moves focus.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });

        mSeekBarPlayback.setOnFocusChangeListener(this);
        mSeekBarVolume.setOnFocusChangeListener(this);
        mBtnExitCast.setOnFocusChangeListener(this);
        mRGSpeed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The default of 1 also covers ids not listed, such as -1 after the group is
                // cleared.
                float speed = 1f;
                switch (checkedId) {
                    case R.id.rb_speed0:
                        speed = 0.75f;
                        break;
                    case R.id.rb_speed1:
                        speed = 1f;
                        break;
                    case R.id.rb_speed2:
                        speed = 1.5f;
                        break;
                    case R.id.rb_speed3:
                        speed = 1.75f;
                        break;
                    case R.id.rb_speed4:
                        speed = 2f;
                        break;
                }
                if (mOnChangeSpeedListener != null) {
                    mOnChangeSpeedListener.onChangeSpeed(speed);
                }
            }
        });
    }


    /**
     * 系统音量
     */
    private int maxVolume, volume;
    private AudioManager mAudioManager;
    private VolumeReceiver mVolumeReceiver;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Defers the first sync of the volume bar through the main message queue, queued twice, so
        // it runs after this attach callback has returned rather than inside it. setVolumProgress
        // then places the label through onProgressChanged.
        mSeekBarVolume.post(() -> mTVVolume.post(() -> {
            Log.d("devlog", "mTVVolume post");
            setVolumProgress();
        }));

        // A new receiver is made and registered on every attach and unregistered in
        // onDetachedFromWindow, so each registration is paired with one removal.
        mVolumeReceiver = new VolumeReceiver();
        mVolumeReceiver.setVolumeChangeCallback(new VolumeReceiver.VolumeChangeCallback() {
            @Override
            public void onVolumeChange() {
                // Re-reads the stream level; setProgress then fires onProgressChanged with
                // fromUser false, which updates only the label.
                setVolumProgress();
            }
        });
        mContext.registerReceiver(mVolumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mVolumeReceiver);
    }

    private void setVolumProgress() {
        if (null == mAudioManager) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("devlog", "setVolumProgress() --- volum == " + volume);
        // Scales the stream index to the bar range. Because init set the bar max to maxVolume,
        // this is normally the identity: for example, volume 9 with maxVolume 15 gives round(9 /
        // 15 * 15) = 9.
        int volumeProgress = Math.round(volume * 1f / maxVolume * mSeekBarVolume.getMax());
        mSeekBarVolume.setProgress(volumeProgress);
    }

    private void moveVolumeTextDependOnSeekBarProgress(int progress) {
        int tvVolumWidth = mTVVolume.getMeasuredWidth();
        float ratio = progress * 1f / mSeekBarVolume.getMax();
        int seekBarWidth = mSeekBarVolume.getMeasuredWidth()
                - mSeekBarVolume.getPaddingLeft()
                - mSeekBarVolume.getPaddingRight();
        // Centres the label over the thumb's spot on the track width without padding. For example,
        // progress 5 of 15 on a 300 px track with a 40 px label gives 300 * 0.333 - 20 = 80 px.
        // Before the first measure both widths are 0, so the label stays put. tvVolumWidth / 2
        // uses integer division.
        float translationX = seekBarWidth * ratio - tvVolumWidth / 2;
        mTVVolume.setTranslationX(translationX);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only the exit button and the two seek bars are registered with this listener. Each case
        // marks focus by swapping a drawable: the border around the exit button, or the thumb of
        // the bar.
        switch (v.getId()) {
            case R.id.btn_exit_cast:
                Log.d("devlog_" + TAG, "onFocusChange mBtnBorder --- " + hasFocus);
                mBtnBorder.setBackground(hasFocus ? mContext.getDrawable(R.drawable.border_rectangle)
                        : null);
                break;

            case R.id.playback_seeker:
                Log.d("devlog_" + TAG, "onFocusChange mSeekBarPlayback --- " + hasFocus);
                mSeekBarPlayback.setThumb(mContext.getDrawable(hasFocus ? R.drawable.seek_thumb_pressed : R.drawable.seek_thumb_normal));
                break;

            case R.id.volume_control_seeker:
                Log.d("devlog_" + TAG, "onFocusChange mSeekBarVolume --- " + hasFocus);
                mSeekBarVolume.setThumb(mContext.getDrawable(hasFocus ? R.drawable.seek_thumb_pressed : R.drawable.seek_thumb_normal));
                break;
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    public ImageButton getBtnPlay() {
        return mBtnPlay;
    }

    public ImageButton getBtnPause() {
        return mBtnPause;
    }

    public TextView getTVTitle() {
        return mTVTitle;
    }

    public int getProgress() {
        return mSeekBarPlayback.getProgress();
    }

    public int getMax() {
        return mSeekBarPlayback.getMax();
    }

    public void setMax(int max) {
        mSeekBarPlayback.setMax(max);
        // The key step is set again after every setMax, because SeekBar.setMax can reset the key
        // increment when the new max spans more than 20 of its steps.
        mSeekBarPlayback.setKeyProgressIncrement(playbackKeyProgressIncrement);
    }

    public void setProgress(int progress) {
        mSeekBarPlayback.setProgress(progress);
    }

    public void setCurrentTime(String time) {
        // Null or empty text is ignored, leaving the previous time shown.
        if (time != null && !time.equals("")) {
            mTVCurTime.setText(time);
        }
    }

    public void setTotalTime(String time) {
        if (time != null && !time.equals("")) {
            mTVTotalTime.setText(time);
        }
    }

    public SeekBar getSeekBarPlayback() {
        return mSeekBarPlayback;
    }

    public void setOnSeekBarPlaybackChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBarPlaybackChangeListener = listener;
    }

    public void setOnSeekBarVolumeChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBarVolumeChangeListener = listener;
    }

    public void setOnChangeSpeedListener(OnChangeSpeedListener listener) {
        mOnChangeSpeedListener = listener;
    }

    /**
     * A speed of zero or less hides the speed choice. Only the five exact float values select a
     * button; any other positive value keeps the current selection. check() notifies the group's
     * listener when the selection changes, so this also reaches mOnChangeSpeedListener; checking
     * the button already selected does not.
     */
    public void setSpeed(float speed) {
        if (speed <= 0.0f) {
            mRGSpeed.setVisibility(GONE);
        } else {
            mRGSpeed.setVisibility(VISIBLE);
            if (speed == 0.75f) {
                mRGSpeed.check(R.id.rb_speed0);
            } else if (speed == 1.0f) {
                mRGSpeed.check(R.id.rb_speed1);
            } else if (speed == 1.5f) {
                mRGSpeed.check(R.id.rb_speed2);
            } else if (speed == 1.75f) {
                mRGSpeed.check(R.id.rb_speed3);
            } else if (speed == 2.0f) {
                mRGSpeed.check(R.id.rb_speed4);
            }
        }
    }

    /**
     * Uses the same focus pair as a touch, so the playback bar gets the pressed thumb even in
     * touch mode.
     */
    public void giveFocusToPlaybackSeekbar() {
        mSeekBarPlayback.requestFocus();
        mSeekBarPlayback.requestFocusFromTouch();
    }
}
