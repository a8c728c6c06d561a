/*
 * Paints a rounded bar with a horizontal gradient behind the text, covering the lower part of the
 * view from a configurable fraction of its height. onSizeChanged computes the gradient and the bar
 * bounds, and onDraw draws the bar before the text so the text stays on top.
 */
package com.synenia.castscreen.screenshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.synenia.castscreen.R;

public class TitleTextView extends AppCompatTextView {

    private Paint paint = new Paint();
    /**
     * The field is static, so every instance shares it, and each new instance's constructor
     * overwrites it with the same two theme colors.
     */
    private static int[] colors;
    private float bgHeight;
    private float left;
    private float top;
    private float right;
    private float bottom;

    public TitleTextView(Context context) {
        this(context, null);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        colors = new int[]{ContextCompat.getColor(context, R.color.colorTitleStart), ContextCompat.getColor(context, R.color.colorTitleEnd)};
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TitleTextView);
        bgHeight = array.getFloat(0, 0.5f);
        array.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LinearGradient shader = new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.REPEAT);
        paint.setShader(shader);
        left = getPaddingLeft();
        // bgHeight is a fraction of the full height: with h = 100, no padding and the default 0.5,
        // the bar runs from y = 50 to 100.
        top = getPaddingTop() + h * bgHeight;
        right = w - getPaddingRight();
        bottom = h - getPaddingBottom();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(left, top, right, bottom, 3, 3, paint);
        super.onDraw(canvas);
    }

}
