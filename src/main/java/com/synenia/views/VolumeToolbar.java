/*
 * Wraps a volume seek bar and a text label inflated from view_volume_toolbar. It slides the label
 * along the bar to show the current value and forwards every seek bar event to one optional
 * listener.
 */
package com.synenia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.synenia.castscreen.R;

public class VolumeToolbar extends RelativeLayout {
    private SeekBar mSeekBar;
    private TextView mTVVolume;
    private int seekBarWidth;
    private int progressMax;
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;

    public VolumeToolbar(Context context) {
        super(context);
        init(context, null);
    }


    public VolumeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * 初始化
     */
    private void init(Context context, AttributeSet attrs) {
        bindView(context);
        // The width is known only after layout, so it is read in a posted task; until then
        // seekBarWidth is 0 and the label stays at its start.
        mSeekBar.post(() -> seekBarWidth = mSeekBar.getWidth());
        // The max is read once here, so later changes to the seek bar's max do not change the
        // label position.
        progressMax = mSeekBar.getMax();
        setListener();
    }

    private void bindView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_volume_toolbar, this, true);
        mSeekBar = (SeekBar) findViewById(R.id.volume_control_seeker);
        mTVVolume = (TextView) findViewById(R.id.tv_volume);
    }

    private void setListener() {
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float ratio = progress * 1f / progressMax;
                // Shifts the label by the thumb's share of the full bar width; for example,
                // progress 25 of 100 on a 400 px bar gives 100 px. Unlike VideoControlToolbarView,
                // padding and label width are not subtracted.
                float translationX = seekBarWidth * ratio;
                mTVVolume.setTranslationX(translationX);
                mTVVolume.setText(String.valueOf(progress));
                if (mOnSeekBarChangeListener!= null) {
                    // Both user and programmatic changes are forwarded, so the listener must check
                    // fromUser itself.
                    mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mOnSeekBarChangeListener!= null) {
                    mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mOnSeekBarChangeListener!= null) {
                    mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mOnSeekBarChangeListener = listener;
    }

}
