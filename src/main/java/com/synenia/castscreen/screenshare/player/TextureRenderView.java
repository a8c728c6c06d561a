/*
 * Displays decoded video on a TextureView and hands its drawing Surface to registered render
 * callbacks. When the SurfaceTexture becomes available, a Surface is wrapped around it and every
 * callback gets "created" followed by "changed". A size change sends only "changed". Destruction
 * notifies the callbacks before the Surface is released and cleared. A callback added while a
 * Surface exists gets the same created/changed pair at once, so it makes no difference whether a
 * callback registers before or after the surface appears. Video size and rotation go into
 * RenderMeasure, which onMeasure asks for the view's dimensions.
 */
package com.synenia.castscreen.screenshare.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Render view on a TextureView: it can be turned (rotation) and mirrored (setScaleX(-1)), which
 * the wireless camera needs.
 */
public class TextureRenderView extends TextureView implements IRenderView, TextureView.SurfaceTextureListener {
    private final RenderMeasure measure = new RenderMeasure();
    /**
     * Copy-on-write, so a callback can add or remove callbacks while the list is being iterated
     * during a surface event.
     */
    private final List<IRenderCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ISurfaceHolder surfaceHolder = new ISurfaceHolder() {
        @Override
        public IRenderView getRenderView() {
            return TextureRenderView.this;
        }

        @Override
        public Surface openSurface() {
            return surface;
        }
    };
    /**
     * Null until the SurfaceTexture is available, and null again after it is destroyed; volatile
     * so that a read through openSurface from another thread sees the latest value.
     */
    private volatile Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;

    public TextureRenderView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        measure.setVideoSize(videoWidth, videoHeight);
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degrees) {
        measure.setVideoRotation(degrees);
        // The view itself is rotated, and RenderMeasure gets the same angle before relayout so
        // that onMeasure works with it.
        setRotation(degrees);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measure.measure(widthMeasureSpec, heightMeasureSpec, true);
        setMeasuredDimension(measure.getMeasuredWidth(), measure.getMeasuredHeight());
    }

    @Override
    public void addRenderCallback(IRenderCallback callback) {
        callbacks.add(callback);
        if (surface != null) {
            // Replays the events this callback missed, so it receives the existing Surface right
            // away.
            callback.onSurfaceCreated(surfaceHolder, surfaceWidth, surfaceHeight);
            callback.onSurfaceChanged(surfaceHolder, 0, surfaceWidth, surfaceHeight);
        }
    }

    @Override
    public void removeRenderCallback(IRenderCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        surfaceWidth = width;
        surfaceHeight = height;
        for (IRenderCallback callback : callbacks) {
            callback.onSurfaceCreated(surfaceHolder, width, height);
            callback.onSurfaceChanged(surfaceHolder, 0, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        for (IRenderCallback callback : callbacks) {
            callback.onSurfaceChanged(surfaceHolder, 0, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        for (IRenderCallback callback : callbacks) {
            callback.onSurfaceDestroyed(surfaceHolder);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
