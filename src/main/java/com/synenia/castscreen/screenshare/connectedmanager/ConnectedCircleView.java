/*
 * Draws a filled circle showing the number of connected users, read from ConnectedUserManager at
 * each draw; with no users nothing is drawn.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synenia.castscreen.R;

public class ConnectedCircleView extends View {
    private Context context;

    public ConnectedCircleView(Context context) {
        super(context);
        this.context = context;
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private Paint mPaint;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int num=ConnectedUserManager.getInstance(getContext()).getConnectedList().size();
        if(num>0) {
            // The Paint is created once and reused; its colour and text size are set again on
            // every draw.
            if(mPaint==null) {
                mPaint = new Paint();
            }
            mPaint.setAntiAlias(true);
            canvas.drawColor(ContextCompat.getColor(getContext(), R.color.transparent));
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorConnectedCircle));
            // The canvas is in the view's own coordinates, so the centre is half the width and
            // half the height.
            canvas.drawCircle(getWidth()*0.5f, getHeight()*0.5f, getWidth()*0.5f, mPaint);
            mPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorWhite));
            mPaint.setTextSize(context.getResources().getDimension(R.dimen.px30));
            String text=String.valueOf(num);
            // Horizontal centre: half the space left over after the text's width.
            float tx = (getMeasuredWidth() - mPaint.measureText(text)) / 2F;
            // Centres the text vertically. Ascent is negative, so for height 60, ascent -22 and
            // descent 6, the baseline is (60 - 28) / 2 + 22 = 38.
            float ty = (getMeasuredHeight() - (mPaint.descent() - mPaint.ascent())) / 2F - mPaint.ascent();
            canvas.drawText(text, tx, ty, mPaint);
        }
    }
}
