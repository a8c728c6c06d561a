package com.synenia.castscreen.screenshare.player;

import android.view.Surface;
import android.view.View;

/**
 * A view that shows decoded video: it sizes itself to fit the video's aspect ratio (with the
 * rotation applied) and reports its surface's life to the registered callbacks.
 */
public interface IRenderView {

    View getView();

    void setVideoSize(int videoWidth, int videoHeight);

    /**
     * Degrees clockwise: 0, 90, 180 or 270. At 90 and 270 the width and height swap.
     */
    void setVideoRotation(int degrees);

    /**
     * A callback added while the surface exists is told onSurfaceCreated and onSurfaceChanged at
     * once.
     */
    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    interface ISurfaceHolder {
        IRenderView getRenderView();

        /**
         * The live surface to decode into.
         */
        Surface openSurface();
    }

    interface IRenderCallback {
        void onSurfaceCreated(ISurfaceHolder holder, int width, int height);

        void onSurfaceChanged(ISurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(ISurfaceHolder holder);
    }
}
