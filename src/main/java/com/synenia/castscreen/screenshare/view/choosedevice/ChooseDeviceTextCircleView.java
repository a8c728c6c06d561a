/*
 * A TextView that draws a ring in its own text color on top of its normal text rendering. Clicks
 * go to one optional item listener set through setOnItemClickListener.
 */
package com.synenia.castscreen.screenshare.view.choosedevice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ChooseDeviceTextCircleView extends TextView {
    private OnItemClickListener mOnItemClickListener;
    private Paint mPaint;

    public ChooseDeviceTextCircleView(Context context) {
        super(context);
        init(context);
    }

    public ChooseDeviceTextCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChooseDeviceTextCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so the click handling and the paint exist before the first
     * draw; onDraw depends on mPaint being non-null.
     */
    public void init(final Context context) {
        addListener(context);
        mPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF oval2 = new RectF();
        // The ring color is read from the text paint on each draw, so changing the text color also
        // recolors the ring the next time the view is drawn.
        mPaint.setColor(getPaint().getColor());
        mPaint.setStrokeWidth(2.5f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);// 设置画笔的锯齿效果
        int measuredWidth;
        // The larger side is used for both edges of the bounding square. For example, a 120x80
        // view with padding 4 gives the rect 4,4 to 116,116, whose bottom lies below the 80-pixel
        // height.
        if (getMeasuredWidth() > getMeasuredHeight()) {
            measuredWidth = getMeasuredWidth();
        } else {
            measuredWidth = getMeasuredHeight();
        }
        oval2.set(getPaddingLeft() , getPaddingTop() ,  measuredWidth - getPaddingRight(), measuredWidth - getPaddingBottom());

        // 画圆。参数1：外接矩形；参数2：开始角度；参数3：扫过角度；参数4：是否中心。
        canvas.drawArc(oval2, 0, 360, false, mPaint); // 绘制圆圈

    }

    /**
     * Makes the view clickable and sends each click to mOnItemClickListener. While no listener is
     * set, a click does nothing.
     */
    private void addListener(Context context) {
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view);
                }
            }
        });
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one, and passing null
     * removes it.
     */
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }
}
