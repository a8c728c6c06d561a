/*
 * Draw surface for annotation strokes: finished strokes are painted onto an offscreen bitmap the
 * size of the view, and the stroke in progress is kept in a path that is drawn over the bitmap on
 * each frame. Strokes come only from touchStart, touchMove and touchUp, called in that order,
 * because the view's own touch handling ignores input.
 */
package com.synenia.castscreen.screenshare.tvscreen.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synenia.castscreen.R;

/**
 * @class describe 涂鸦画板
 */
public class AnnotationView extends View {
    private Bitmap bitmap;//定义一个位图对象
    private Canvas canvas;//定义画布对象
    private Paint paint = new Paint();//定义画笔对象
    private Paint bitmapPaint;//定义位图画笔
    private Path path;//定义画笔路径
    private float mX, mY;//定义手指的位置坐标
    private static final float TOUCH_TOLERANCE = 4;//定义坐标偏移量

    public AnnotationView(Context context) {
        this(context, null);
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);//设置画笔样式为描边绘制
        paint.setAntiAlias(true);//设置画笔为抗锯齿
        paint.setDither(true);//设置画笔防抖动
        paint.setColor(ContextCompat.getColor(context, R.color.colorAnnotationPaint));//设置画笔颜色
        paint.setStrokeJoin(Paint.Join.ROUND);//设置结合处样式为圆角
        paint.setStrokeCap(Paint.Cap.ROUND);//设置线头的样式为圆
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.px10));//设置画笔宽度
        path = new Path();//创建画笔路径
        bitmapPaint = new Paint(Paint.DITHER_FLAG);//设置位图画笔
    }

    /**
     * Each size change creates a fresh blank bitmap, so strokes committed before a resize are
     * lost.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//创建一个与该视图大小相同的位图
        canvas = new Canvas(bitmap);//创建一个新的画布
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Relies on onSizeChanged having created the bitmap before the first draw.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);//绘制已保存的位图
        canvas.drawPath(path, paint);//根据路径和画笔绘制
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves local touches unhandled; the view draws only what its public
        // methods tell it to.
        return false;
    }

    /**
     * 开始绘制
     *
     * @param x 坐标x
     * @param y 坐标y
     */
    public void touchStart(float x, float y) {
        path.moveTo(x, y);//移动到指定点
        mX = x;
        mY = y;
        invalidate();
    }

    /**
     * 绘制线段
     *
     * @param x 坐标x
     * @param y 坐标y
     */
    public void touchMove(float x, float y) {
        // Example: with the last point at 10,10, a new point at 20,10 gives dx 10, which passes
        // the tolerance of 4, so a curve is added with control point 10,10 that ends at 15,10; a
        // move to 12,11 would be skipped.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Each curve ends at the midpoint and uses the previous point as its control, which
            // smooths the line through the sampled points.
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);//根据贝塞尔曲线设置路径
            mX = x;
            mY = y;
        }
        // Redraws even when the point was skipped.
        invalidate();
    }

    /**
     * 绘制结束
     */
    public void touchUp() {
        // Extends the path to the last accepted point, because the curves stop at midpoints.
        path.lineTo(mX, mY);//连接到最后一点
        if (canvas != null) {
            // Commits the stroke onto the bitmap so it survives the path reset below; if there is
            // no bitmap yet, the stroke is dropped.
            canvas.drawPath(path, paint);//绘制
        }
        path.reset();//重置path
        invalidate();
    }

    /**
     * 清除线段
     */
    public void clear() {
        path.reset();
        if (canvas != null) {
            // CLEAR mode sets every pixel to transparent, which erases the committed strokes.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        invalidate();
    }
}
