package com.synenia.castscreen.screenshare;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display compositor behind SurfaceView (Robolectric's holder has no surface): a SurfaceView
 * gets a valid Surface when it is attached to a window, and its callbacks hear surfaceCreated then. The size
 * asked for with setFixedSize is kept in fixedWidth/fixedHeight.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurfaceView extends ShadowSurfaceView {
    private volatile Surface surface;
    public int fixedWidth;
    public int fixedHeight;
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        surface = new Surface(new SurfaceTexture(0));
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }
}
