/*
 * Draws a row of vertical bars that rise and fall in a sine wave, sized to fit the view width.
 * Layout fixes the bar count, spacing, baseline and random starting heights. A background thread
 * recomputes the heights in a loop. While playing, it also advances the phase and asks a Handler
 * to redraw. The pointers and basePointYList lists are shared between threads; the worker's writes
 * and the layout rebuild are guarded by locking on pointers.
 */
package com.synenia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DestinyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 跳动的音柱
 *
 */
public class VoiceView extends View {

    private int pointerNum;
    private Thread myThread;
    private float pointerWidth, pointerPadding;
    private int mPointerRadius;
    private int pointerSpeed;
    private Paint paint;
    private Random mRandom;

    private List<Float> pointers;
    private int pointerColor = Color.WHITE;
    private boolean isPlaying = false;
    private float basePointX, basePointY;
    private List<Float> basePointYList;

    public VoiceView(Context context) {
        super(context);
        init(context, null);
    }

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.VoiceView);
        pointerColor = typedArray.getColor(
                R.styleable.VoiceView_pointerColor, Color.WHITE);
        // This count is only a starting value; onSizeChanged replaces it from the view width
        // before layout builds the bars.
        pointerNum = typedArray.getInt(
                R.styleable.VoiceView_pointerNum, 100);
        // The width attribute goes through DestinyUtil.dp2px, while mPointerRadius below is used
        // as read, with no conversion.
        pointerWidth = DestinyUtil.dp2px(context, typedArray.getFloat(R.styleable.VoiceView_pointerWidth, 5));
        pointerSpeed = typedArray.getInt(
                R.styleable.VoiceView_pointerSpeed, 40);
        mPointerRadius = typedArray.getInt(
                R.styleable.VoiceView_pointerRadius, 3);
        typedArray.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(pointerColor);
        pointers = new ArrayList<>();
        basePointYList = new ArrayList<>();
        mRandom = new Random();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //根据宽度计算音柱数量
        pointerNum = (int) (w / (pointerWidth * 1.6));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        basePointY = getHeight() - getPaddingBottom();
        synchronized (pointers) {
        if (pointers != null) {
            pointers.clear();
        }
        basePointYList.clear();
        for (int i = 0; i < pointerNum; i++) {
            // Random start height in tenths, from 10% to 100% of the content height. With 200 px
            // of content, nextInt(10) + 1 gives 1 to 10, so heights run from 20 to 200 px.
            float value = (float) (0.1 * (mRandom.nextInt(10) + 1) * (getHeight() - getPaddingBottom() - getPaddingTop()));
            pointers.add(value);
            basePointYList.add(basePointY);
        }
        }
        //计算单个播放条之间的间距

        pointerPadding = (getWidth() - getPaddingLeft() - getPaddingRight() - pointerNum * pointerWidth)
                / (pointerNum - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars are drawn left to right from the left padding, each rising from the shared baseline
        // by its height and separated by pointerPadding.
        basePointX = 0 + getPaddingLeft();
        for (int i = 0; i < pointers.size(); i++) {

            float pointValue = pointers.get(i);
            // A radius of 0 selects plain rectangles; any other value rounds the corners with that
            // radius on both axes.
            if (mPointerRadius == 0) {
                canvas.drawRect(basePointX, (basePointY - pointValue),
                        (basePointX + pointerWidth), basePointY,
                        paint
                );
            } else {
                canvas.drawRoundRect(basePointX,
                        (basePointY - pointValue), (basePointX + pointerWidth),
                        basePointY, mPointerRadius,
                        mPointerRadius, paint
                );
            }

            basePointX += pointerPadding + pointerWidth;
        }
    }

    public void start() {
        if (!isPlaying) {
            // The thread is created only once and keeps running across stop and start. stop only
            // clears isPlaying, so a later start resumes the same thread.
            if (myThread == null) {

                myThread = new Thread(new MyRunnable());
                myThread.start();
            }
            isPlaying = true;
        }
    }

    public void stop() {

        isPlaying = false;
        invalidate();
        if (mHandler != null) {

            // Drops any queued redraw messages, so no further frame is drawn after stopping except
            // the one invalidate above.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
        if (myThread != null) {
            // Interrupting ends the worker through the InterruptedException from sleep; clearing
            // the field lets a later start create a fresh thread.
            myThread.interrupt();
            myThread = null;
        }
    }

    public class MyRunnable implements Runnable {

        @Override
        public void run() {
            float rate = 0;
            while (rate < Integer.MAX_VALUE) {
                try {
                    synchronized (pointers) {
                    for (int i = 0; i < pointers.size(); i++) {
                        // Each bar's height is the content height times |sin(i + rate)|, so
                        // neighbouring bars are one radian apart in phase and the wave shifts as
                        // rate grows.
                        float value = (float)Math.abs(Math.sin(i + rate));
                        float base = basePointYList.get(i);
                        pointers.set(i, (base - getPaddingTop()) * value);
                    }
                    }
                    // pointerSpeed is the frame delay in milliseconds; the default of 40 gives
                    // about 25 frames per second. The phase advances by 0.1 per frame only while
                    // playing.
                    Thread.sleep(pointerSpeed);
                    if (isPlaying) {
                        mHandler.sendEmptyMessage(0);
                        rate += 0.1;
                    }
                } catch (InterruptedException e) {
                    return;
                }

            }
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the view, so invalidate runs there rather
     * than on the worker thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            invalidate();
        }
    };

}
