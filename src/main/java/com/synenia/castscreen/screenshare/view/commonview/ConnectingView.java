/*
 * A looping dot indicator. A ValueAnimator steps an integer across the container's children, and
 * on each update the child at that position gets the current-dot image while all others get the
 * normal one. It animates only while the view is attached to a window.
 */
package com.synenia.castscreen.screenshare.view.commonview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synenia.castscreen.R;

import java.util.List;

public class ConnectingView extends LinearLayout {
    private View mRoot;
    private ValueAnimator valueAnimator;
    private List<ImageView> mCircle;
    private int mIndex;

    public ConnectingView(Context context) {
        super(context);
        init(context, null);
    }

    public ConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ConnectingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mRoot = LayoutInflater.from(context).inflate(R.layout.view_connecting, this, true);
        final LinearLayout llContainer = mRoot.findViewById(R.id.ll_container);
         /*为了方便，使用整数的ValueAnimator，也可以使用float类型*/
        valueAnimator = ValueAnimator.ofInt(0, llContainer.getChildCount());
        valueAnimator.setDuration(600);//一轮600毫秒
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);//无限循环ValueAnimator
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);//重新设置为开始状态

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int current = (int) animation.getAnimatedValue();
                //根据当前状态，判断第几个ImageView要改为选中状态
                for (int i = 0; i < llContainer.getChildCount(); i++) {
                    // Every child of the container is cast to ImageView, so the layout must hold
                    // only ImageViews there.
                    ImageView imageView = (ImageView) llContainer.getChildAt(i);
                    if (i == current) {
                        imageView.setImageResource(R.drawable.circle_current);
                    } else {
                        imageView.setImageResource(R.drawable.circle_normal);
                    }
                }
            }
        });
    }


    /**
     * Starting on attach and cancelling on detach keeps the endless animator from updating the
     * dots while the view is off screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (valueAnimator != null) {
            valueAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
    }
}
