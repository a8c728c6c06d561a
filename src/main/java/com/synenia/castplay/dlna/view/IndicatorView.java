package com.synenia.castplay.dlna.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Row of dots under a Banner, one per page; the selected dot has the selected radius, the others
 * that radius divided by the selected ratio. Radii are in dp.
 */
public class IndicatorView extends View implements Indicator {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mCount;
    private int mSelected;
    private float mSelectedRatio = 1.5f;
    private float mSelectedRadius = 4f;
    private float mSpacing = 8f;

    public IndicatorView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public IndicatorView setIndicatorSelectedRatio(float ratio) {
        mSelectedRatio = ratio;
        requestLayout();
        return this;
    }

    public IndicatorView setIndicatorSelectedRadius(float radius) {
        mSelectedRadius = radius;
        requestLayout();
        return this;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public RelativeLayout.LayoutParams getParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.bottomMargin = (int) (10 * mDensity);
        return params;
    }

    @Override
    public void initIndicatorCount(int indicatorCount, int index) {
        mCount = indicatorCount;
        mSelected = index;
        setVisibility(indicatorCount > 1 ? VISIBLE : GONE);
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        mSelected = position;
        invalidate();
    }

    private float selectedRadiusPx() {
        return mSelectedRadius * mDensity;
    }

    private float radiusPx() {
        return mSelectedRadius / mSelectedRatio * mDensity;
    }

    private float stepPx() {
        return 2 * selectedRadiusPx() + mSpacing * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(mCount > 0 ? stepPx() * mCount - mSpacing * mDensity : 0);
        int height = (int) Math.ceil(2 * selectedRadiusPx());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            float cx = selectedRadiusPx() + i * stepPx();
            boolean selected = i == mSelected;
            mPaint.setColor(selected ? Color.WHITE : 0x80FFFFFF);
            canvas.drawCircle(cx, cy, selected ? selectedRadiusPx() : radiusPx(), mPaint);
        }
    }
}
