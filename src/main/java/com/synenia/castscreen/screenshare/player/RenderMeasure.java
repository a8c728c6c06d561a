package com.synenia.castscreen.screenshare.player;

import android.view.View;

/**
 * Aspect-fit measuring shared by the render views.
 */
final class RenderMeasure {
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private int measuredWidth;
    private int measuredHeight;

    void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    void setVideoRotation(int degrees) {
        this.rotation = degrees;
    }

    boolean isRotated() {
        return rotation == 90 || rotation == 270;
    }

    /**
     * Fits the (rotated) video into the space the parent offers. When the view itself is turned by
     * the rotation (rotatedView), the result is its unturned size, which after the turn covers the
     * fitted area.
     */
    void measure(int widthMeasureSpec, int heightMeasureSpec, boolean rotatedView) {
        int width = isRotated() ? videoHeight : videoWidth;
        int height = isRotated() ? videoWidth : videoHeight;
        if (width <= 0 || height <= 0) {
            measuredWidth = View.getDefaultSize(0, widthMeasureSpec);
            measuredHeight = View.getDefaultSize(0, heightMeasureSpec);
            return;
        }
        int maxWidth = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? width : View.MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED ? height : View.MeasureSpec.getSize(heightMeasureSpec);
        if ((long) width * maxHeight > (long) height * maxWidth) {
            measuredWidth = maxWidth;
            measuredHeight = (int) ((long) maxWidth * height / width);
        } else {
            measuredHeight = maxHeight;
            measuredWidth = (int) ((long) maxHeight * width / height);
        }
        if (rotatedView && isRotated()) {
            int swap = measuredWidth;
            measuredWidth = measuredHeight;
            measuredHeight = swap;
        }
    }

    int getMeasuredWidth() {
        return measuredWidth;
    }

    int getMeasuredHeight() {
        return measuredHeight;
    }
}
