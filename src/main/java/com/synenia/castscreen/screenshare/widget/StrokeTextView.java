/*
 * Draws text through the view's own paint with a configurable style and stroke width, so by
 * default the glyphs are outlined instead of filled. The constructor reads the color and width
 * from XML, onDraw applies the style and width to the paint on every draw, and setStrokeStyle
 * switches between outline and fill.
 */
package com.synenia.castscreen.screenshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.synenia.castscreen.R;

/**
 * A stroke textview class
 */
public class StrokeTextView extends AppCompatTextView {

    private int mStrokeColor = Color.WHITE;
    private float mStrokeWidth = 0;
    private Paint.Style StrokeStyle = Paint.Style.STROKE;

    public StrokeTextView(Context context) {
        this(context, null);
    }

    public StrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
            // Attributes are read by index, 0 for color and 1 for width, so their order in the
            // styleable matters; missing ones fall back to black and the px1 dimension.
            mStrokeColor = array.getColor(0, context.getResources().getColor(R.color.colorBlack));
            mStrokeWidth = array.getDimension(1, context.getResources().getDimension(R.dimen.px1));
            array.recycle();
        }
        setTextColor(mStrokeColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setStyle(StrokeStyle);
        paint.setStrokeWidth(mStrokeWidth);
        super.onDraw(canvas);
    }

    /**
     * @param enable true to setStyle STROKE false to FILL
     */
    public void setStrokeStyle(boolean enable) {
        // The new style takes effect only at the next onDraw, because this method does not request
        // a redraw.
        if (enable) {
            StrokeStyle = Paint.Style.STROKE;
        } else {
            StrokeStyle = Paint.Style.FILL;
        }
    }
}
