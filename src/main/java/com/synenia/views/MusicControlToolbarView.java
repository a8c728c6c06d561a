/*
 * A music control bar that inflates one of two layouts depending on a screen-orientation check,
 * then exposes its song labels, play and pause buttons, playback seek bar and volume seek bar to a
 * host. Playback seek events are only relayed to a listener the host supplies. Volume changes made
 * by the user are applied to the system music stream, broadcast as a volume event and then
 * relayed. While attached to a window, a receiver for system volume changes re-reads the stream
 * volume, so the bar follows changes made elsewhere; detaching unregisters it. Focus changes swap
 * the seek bar thumbs and the exit button's border.
 */
package com.synenia.views;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synenia.castplay.dlna.player.base.DLNAGenaEventBrocastFactory;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;

public class MusicControlToolbarView extends RelativeLayout implements View.OnFocusChangeListener, View.OnTouchListener {
    private Context mContext;
    private ImageView mIVAlbum;
    private TextView mTVSongName, mTVArtist;
    private ImageButton mBtnPlay;
    private ImageButton mBtnPause;
    private SeekBar mSeekBarPlayback;
    private TextView mTVCurTime, mTVTotalTime;
    private SeekBar mSeekBarVolume;
    private TextView mTVVolume;
    //退出投屏
    private Button mBtnExitCast;
    private View mBtnBorder;
    private VoiceView mDynamicEffects;     //音乐动效

    /**
     * Step used by key presses on the playback bar, 15 * 1000 = 15000 progress units; it is only
     * installed in setMax, so it applies once the host has set a max.
     */
    private final int playbackKeyProgressIncrement = 15 * 1000;// 自己设置快进,快退进度

    /**
     * Host callbacks stay null until their setters run, and every relay checks for null first.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarPlaybackChangeListener;
    private SeekBar.OnSeekBarChangeListener mSeekBarVolumeChangeListener;

    private AudioManager mAudioManager;
    /**
     * Maximum index of the music stream, read once in init and also used as the volume bar's max.
     */
    private int maxVolume;
    /**
     * Written both by volume bar changes and by reading the stream in setVolumeProgress.
     */
    private int volume;
    private VolumeReceiver mVolumeReceiver;
    private final static String TAG = MusicControlToolbarView.class.getSimpleName();

    public MusicControlToolbarView(Context context) {
        super(context);
        init(context, null);
    }

    public MusicControlToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Inflation must come before bindView, because every findViewById there searches the inflated
     * children. Setting the volume bar max to the stream's max index makes one bar step equal one
     * volume index. Progress starts at 0 until setVolumeProgress runs after attach.
     */
    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        if (DeviceUtils.isScreenLandscapeFlag(context)) {
            LayoutInflater.from(context).inflate(R.layout.view_music_control_toolbar_portrait, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_music_control_toolbar_land, this, true);
        }
        bindView();
        setListener();

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSeekBarVolume.setMax(maxVolume);
        mSeekBarVolume.setProgress(0);
    }

    private void bindView() {
        mTVSongName = findViewById(R.id.tv_name);
        mTVArtist = findViewById(R.id.tv_artist);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnPause = findViewById(R.id.btn_pause);
        mSeekBarPlayback = findViewById(R.id.playback_seeker);
        mTVCurTime = findViewById(R.id.tv_curTime);
        mTVTotalTime = findViewById(R.id.tv_totalTime);
        mSeekBarVolume = findViewById(R.id.volume_control_seeker);
        mTVVolume = findViewById(R.id.tv_volume);
        mBtnExitCast = findViewById(R.id.btn_exit_cast);
        mBtnBorder = findViewById(R.id.btn_border);
        mIVAlbum = findViewById(R.id.iv_album);

        // Left or right from either play button leads to the playback bar, so horizontal key
        // navigation from the buttons lands on it.
        mBtnPlay.setNextFocusLeftId(R.id.playback_seeker);
        mBtnPlay.setNextFocusRightId(R.id.playback_seeker);
        mBtnPause.setNextFocusLeftId(R.id.playback_seeker);
        mBtnPause.setNextFocusRightId(R.id.playback_seeker);

        mDynamicEffects = (VoiceView) findViewById(R.id.dynamic_effects);
    }

    private void setListener() {
        // The internal listener stays installed and relays to mSeekBarPlaybackChangeListener, so
        // the host can swap its listener through the setter at any time without touching the bar.
        mSeekBarPlayback.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mSeekBarPlaybackChangeListener != null) {
                    mSeekBarPlaybackChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mSeekBarPlaybackChangeListener != null) {
                    mSeekBarPlaybackChangeListener.onStartTrackingTouch(seekBar);
                }
                // Taking focus when a drag starts makes onFocusChange show the pressed thumb;
                // requestFocusFromTouch also grants focus while the device is in touch mode.
                mSeekBarPlayback.requestFocus();
                mSeekBarPlayback.requestFocusFromTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekBarPlaybackChangeListener != null) {
                    mSeekBarPlaybackChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });

        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and field update on every change, including those caused by
                // setVolumeProgress. Only user drags reach the audio service, the DLNA broadcast
                // and the host listener, which keeps a system-driven refresh from being written
                // back to the stream.
                mTVVolume.setText(String.valueOf(progress));
                volume = progress;
                if (fromUser) {
                    if (mAudioManager == null) {
                        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    }
                    // Only FLAG_VIBRATE is passed, so no system volume panel is requested.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_VIBRATE);
                    DLNAGenaEventBrocastFactory.sendVolumeEvent(mContext, volume);
                    if (mSeekBarVolumeChangeListener != null) {
                        mSeekBarVolumeChangeListener.onProgressChanged(seekBar, progress, fromUser);
                    }
                }
                Log.d("fangr","onProgressChange");
                // Runs for user and programmatic changes alike, so the label follows the thumb in
                // both cases.
                moveVolumeTextDependOnSeekBarProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mSeekBarVolumeChangeListener != null) {
                    mSeekBarVolumeChangeListener.onStartTrackingTouch(seekBar);
                }
                mSeekBarVolume.requestFocus();
                mSeekBarVolume.requestFocusFromTouch();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekBarVolumeChangeListener != null) {
                    mSeekBarVolumeChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });

        mBtnPlay.setOnTouchListener(this);
        mBtnPause.setOnTouchListener(this);

        /*
         * 退出投屏按鈕逻辑
         * */
        mBtnExitCast.setOnTouchListener(this);
        // The activity is finished only when the view's context is an Activity; with any other
        // context a click just moves focus.
        mBtnExitCast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnExitCast.requestFocus();
                mBtnExitCast.requestFocusFromTouch();
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }
        });

        mSeekBarPlayback.setOnFocusChangeListener(this);
        mSeekBarVolume.setOnFocusChangeListener(this);
        mBtnExitCast.setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The two bars swap thumb drawables. Focus on the exit button is shown on the separate
        // mBtnBorder view, whose background is cleared again on focus loss.
        switch (v.getId()) {
            case R.id.playback_seeker : {
                Log.d("fangr_"+TAG, "onFocusChange mSeekBarPlayback --- " + hasFocus);
                mSeekBarPlayback.setThumb(mContext.getDrawable(hasFocus ? R.drawable.seek_thumb_pressed : R.drawable.seek_thumb_normal));
                break;
            }
            case R.id.volume_control_seeker : {
                Log.d("fangr_"+TAG, "onFocusChange mSeekBarVolume --- " + hasFocus);
                mSeekBarVolume.setThumb(mContext.getDrawable(hasFocus ? R.drawable.seek_thumb_pressed : R.drawable.seek_thumb_normal));
                break;
            }
            case R.id.btn_exit_cast : {
                Log.d("fangr_"+TAG, "onFocusChange mBtnBorder --- " + hasFocus);
                mBtnBorder.setBackground(hasFocus ? mContext.getDrawable(R.drawable.border_rectangle) : null);
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The nested posts defer the volume read until the bar and label have been laid out. When
        // setProgress then changes the value, moveVolumeTextDependOnSeekBarProgress sees real
        // measured widths rather than zero.
        mSeekBarVolume.post(() -> mTVVolume.post(() -> setVolumeProgress()));
        // Only logs the bar's width on attach; detach does nothing.
        mSeekBarVolume.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.d("fangr", "onViewAttachedToWindow  width == " + mSeekBarVolume.getWidth()  + ", measureWidth == " + mSeekBarVolume.getMeasuredWidth());
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });

        // A new receiver is created on each attach and unregistered in onDetachedFromWindow, so
        // registration follows the attach state; its callback re-reads the stream volume into the
        // bar.
        mVolumeReceiver = new VolumeReceiver();
        mVolumeReceiver.setVolumeChangeCallback(new VolumeReceiver.VolumeChangeCallback() {
            @Override
            public void onVolumeChange() {
                setVolumeProgress();
            }
        });
        mContext.registerReceiver(mVolumeReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    /**
     * Returning false leaves touch events unconsumed, so the buttons keep their normal press and
     * click handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the album drawable means the detached view no longer holds the image.
        mContext.unregisterReceiver(mVolumeReceiver);
        mIVAlbum.setImageDrawable(null);
    }

    /**
     * Scales the stream index to the bar's range. Because init sets the bar max to maxVolume, the
     * ratio is 1: volume 7 of 15 gives round(7/15*15) = 7. With a bar max of 100, the same volume
     * would give round(46.67) = 47.
     */
    private void setVolumeProgress() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        }
        volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("fangr", "setVolumProgress() --- volum == " + volume);
        int progress = Math.round(volume * 1.0f / maxVolume * mSeekBarVolume.getMax());
        mSeekBarVolume.setProgress(progress);
    }

    /**
     * Moves the label by the thumb's share of the track, which excludes padding, minus half the
     * label width (integer division). For example, a 300 px track, progress 5 of 15 and a 41 px
     * label give 300*0.333 - 20 = 80 px of translation.
     */
    private void moveVolumeTextDependOnSeekBarProgress(int progress) {
        int volumeTextWidth = mTVVolume.getMeasuredWidth();
        int seekBarWidth = mSeekBarVolume.getMeasuredWidth() - mSeekBarVolume.getPaddingLeft() - mSeekBarVolume.getPaddingRight();
        float move = seekBarWidth * (progress * 1.0f / mSeekBarVolume.getMax()) - volumeTextWidth/2;
        Log.d("fangr", "tvVolumeWidth == " + volumeTextWidth + ", seekBarVolumeWith == " + seekBarWidth + ", move == " + move);
        mTVVolume.setTranslationX(move);
    }


    public ImageButton getBtnPlay() {
        return mBtnPlay;
    }

    public ImageButton getBtnPause() {
        return mBtnPause;
    }

    public TextView getTVSongName() {
        return mTVSongName;
    }

    public TextView getTVArtist() {
        return mTVArtist;
    }

    public ImageView getIVAlbum() {
        return mIVAlbum;
    }

    /**
     * getProgress, getMax, setMax and setProgress all act on the playback bar, not the volume bar.
     */
    public int getProgress() {
        return mSeekBarPlayback.getProgress();
    }

    public int getMax() {
        return mSeekBarPlayback.getMax();
    }

    public void setMax(int max) {
        mSeekBarPlayback.setMax(max);
        // Set after setMax because SeekBar may recompute its key increment from a new max, which
        // would replace the 15000 step.
        mSeekBarPlayback.setKeyProgressIncrement(playbackKeyProgressIncrement);//针对该进度条设置快进快退的值
    }

    public void setProgress(int progress) {
        mSeekBarPlayback.setProgress(progress);
    }

    public TextView getTVVolume() {
        return mTVVolume;
    }

    public SeekBar getSeekBarVolume() {
        return mSeekBarVolume;
    }

    /**
     * Null or empty strings are ignored and the previous text stays.
     */
    public void setCurrentTime(String str) {
        if (str != null && !str.equals("")) {
            mTVCurTime.setText(str);
        }
    }

    public String getCurrentTime() {
        return (String) mTVCurTime.getText();
    }

    public void setTotalTime(String str) {
        if (str != null && !str.equals("")) {
            mTVTotalTime.setText(str);
        }
    }

    public String getTotalTime() {
        return (String) mTVTotalTime.getText();
    }

    public void setOnSeekBarPlaybackChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.mSeekBarPlaybackChangeListener = onSeekBarChangeListener;
    }

    public void setOnSeekBarVolumeChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.mSeekBarVolumeChangeListener = onSeekBarChangeListener;
    }

    /**
     * The null check covers a layout without a dynamic_effects view, where findViewById returned
     * null.
     */
    public void startMusicDynamicEffects() {
        if(mDynamicEffects != null) {
            mDynamicEffects.start();
        }
    }

    public void stopMusicDynamicEffects() {
        if(mDynamicEffects != null) {
            mDynamicEffects.stop();
        }
    }

    /**
     * Crops to a circle anchored at the top-left corner. An anti-aliased filled circle is drawn on
     * a min x min ARGB canvas, then SRC_IN draws the source only where the circle is. For a
     * 200x120 bitmap, min is 120, the circle has radius 60 centred at (60,60), and the right 80
     * columns are dropped. A drawable that is not a BitmapDrawable makes the cast throw
     * ClassCastException.
     */
    public static Drawable createCircleImage(Drawable originDrawable) {
        Bitmap sourceBitmap =((BitmapDrawable) originDrawable).getBitmap();
        int min;
        if (sourceBitmap.getWidth() < sourceBitmap.getHeight()) {
            min = sourceBitmap.getWidth();
        } else {
            min = sourceBitmap.getHeight();
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap target = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawCircle(min/2, min/2, min/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        Drawable drawable = new BitmapDrawable(target);
        return drawable;
    }
}
