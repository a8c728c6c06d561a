/*
 * Stand-in for the display compositor behind SurfaceView. Robolectric's SurfaceView never gets a surface; on a device
 * each SurfaceView gets one when it is attached to a window. Here the holder hands out a valid Surface (an ImageReader's:
 * a SurfaceTexture's is not valid under native graphics, in which the start draws its screens), and its
 * callbacks hear surfaceCreated on attach, surfaceChanged with the view's size on each layout, surfaceDestroyed on
 * detach.
 */
package com.synenia.castscreen.stubs;

import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private volatile Surface surface;
    private ImageReader display;
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        display = ImageReader.newInstance(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), PixelFormat.RGBA_8888, 2);
        surface = display.getSurface();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (surface != null && (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)) {
                holder.emitSurfaceChanged(PixelFormat.RGBX_8888, right - left, bottom - top);
            }
        });
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        surface = null;
        display.close();
    }
}
