/*
 * Stand-in for the host's MediaProjection (a screen-capture session of system_server), which Robolectric does not
 * provide. createVirtualDisplay creates the virtual display through Robolectric's DisplayManager and, where the surface
 * is an encoder's input surface (ShadowScreenCodec), feeds it, until the display is released, what the screen shows: the app's own windows, drawn on
 * the main looper at the encoder's frame rate, scaled to the display's size. stop() ends the feed. Like the platform
 * for an app that targets SDK 33, it asks for no MediaProjection.Callback and lets a projection create a second
 * virtual display.
 */
package com.synenia.castscreen.stubs.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private Context context;
    private final List<Runnable> feeds = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * impl is dropped here, where the platform keeps it to reach the capture session; both
     * constructors keep only the context.
     */
    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl) {
        this.context = context;
    }

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.context = context;
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                  Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags,
                callback, handler);
        ShadowScreenCodec codec = ShadowScreenCodec.forSurface(surface);
        if (codec != null) {
            int displayId = display.getDisplay().getDisplayId();
            int fps = codec.getConfiguredFormat().getInteger(MediaFormat.KEY_FRAME_RATE, 15);
            Runnable feed = new Runnable() {
                @Override
                public void run() {
                    synchronized (feeds) {
                        if (!feeds.contains(this) || displayManager.getDisplay(displayId) == null
                                || !codec.queueFrame(drawScreen(width, height))) {
                            feeds.remove(this);
                            return;
                        }
                    }
                    main.postDelayed(this, 1000 / fps);
                }
            };
            synchronized (feeds) {
                feeds.add(feed);
            }
            main.post(feed);
        }
        return display;
    }

    /**
     * The platform's stop ends the capture session in system_server; this one only cancels the
     * frame feeds and leaves the virtual displays as they are.
     */
    @Implementation
    protected void stop() {
        synchronized (feeds) {
            for (Runnable feed : feeds) {
                main.removeCallbacks(feed);
            }
            feeds.clear();
        }
    }

    /** What the default display shows (the app's windows, bottom first), scaled to width x height, as JPEG. */
    private byte[] drawScreen(int width, int height) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        canvas.scale(width / (float) metrics.widthPixels, height / (float) metrics.heightPixels);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String root : windows.getViewRootNames()) {
            View view = windows.getRootView(root);
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                continue;
            }
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            canvas.save();
            canvas.translate(location[0], location[1]);
            view.draw(canvas);
            canvas.restore();
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        screen.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
        screen.recycle();
        return jpeg.toByteArray();
    }
}
