/*
 * A playback progress bar with current and total time labels, inflated from its own layout. Time
 * setters ignore null or empty text, and the progress and max accessors pass straight through to
 * the SeekBar. A touch drag takes focus for the bar and relays start and stop to a stored
 * listener. onGlobalFocusChanged swaps the thumb image as focus enters or leaves the bar.
 */
package com.synenia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synenia.castscreen.R;

public class ProgressToolbar extends RelativeLayout implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public TextView mTVCurTime, mTVTotalTime;
    private SeekBar mSeekBar;
    private Context mContext;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    public ProgressToolbar(Context context) {
        super(context);
        init(context, null);
    }

    public ProgressToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        bindView(context);
        if(attrs != null) {
            getAttributes(context, attrs);
        }
        setListener();
    }

    private void getAttributes(Context context, AttributeSet attrs) {
        //No custom attributes are handled
    }

    private void bindView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_progress_toolbar, this, true);
        mSeekBar = (SeekBar) findViewById(R.id.playback_seeker);
        mTVCurTime = (TextView) findViewById(R.id.tv_curTime);
        mTVTotalTime = (TextView) findViewById(R.id.tv_totalTime);

        // Being focusable in touch mode lets requestFocus in onStartTrackingTouch succeed while
        // the user is touching the bar.
        mSeekBar.setFocusable(true);
        mSeekBar.setFocusableInTouchMode(true);
    }

    private void setListener() {
        // onProgressChanged does nothing here; only drag start and stop are relayed.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
           @Override
           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

           }

           @Override
           public void onStartTrackingTouch(SeekBar seekBar) {
               mSeekBar.requestFocus();
                if(mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }
           }

           @Override
           public void onStopTrackingTouch(SeekBar seekBar) {
                if(mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
           }
        });
    }

    public void setCurrentTime(String str) {
        if(str != null && !str.equals("")) {
            mTVCurTime.setText(str);
        }
    }

    public void setTotalTime(String str) {
        if(str != null && !str.equals("")) {
            mTVTotalTime.setText(str);
        }
    }

    /** @see SeekBar#getProgress() */
    public int getProgress() {
        return mSeekBar.getProgress();
    }

    /** @see SeekBar#setProgress(int) */
    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    /** @see SeekBar#getMax() */
    public int getMax() {
        return mSeekBar.getMax();
    }

    /** @see SeekBar#setMax(int) */
    public void setMax(int max) {
        mSeekBar.setMax(max);
    }

    /**
     * Installs the listener on the bar directly, replacing the one from setListener, so the focus
     * request on drag start no longer runs and mOnSeekBarChangeListener is not consulted.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        mSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Only the playback bar's id is checked, so focus moving between other views leaves the
        // thumb unchanged.
        if (oldFocus.getId() == R.id.playback_seeker) {
            mSeekBar.setThumb(mContext.getDrawable(R.drawable.seek_thumb_normal));
        }
        if (newFocus.getId() == R.id.playback_seeker) {
            mSeekBar.setThumb(mContext.getDrawable(R.drawable.seek_thumb_pressed));
        }

    }
}
