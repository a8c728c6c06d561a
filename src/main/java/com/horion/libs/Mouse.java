package com.horion.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.synenia.castscreen.R;

/**
 * Software mouse pointer: an overlay window above all apps (not touchable) showing the pointer
 * icon with its hotspot at an absolute screen position. It shows on first use. Safe to call from
 * any thread; the window work runs on the main looper.
 */
public class Mouse {
    private final Context context;
    private final WindowManager windowManager;
    /**
     * Every field write happens inside runnables posted here, so all state and window calls stay
     * on the main thread without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private ImageView cursorView;
    private int x;
    private int y;
    private int hotX;
    private int hotY;

    public Mouse(Context context) {
        // The overlay window is tied to the application context, not to the caller's activity.
        this.context = context.getApplicationContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY is required for app overlays from Android O; older versions use
        // TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not touchable and not focusable, so input goes to the windows underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.format = PixelFormat.TRANSLUCENT;
        // With top-left gravity, params.x and params.y are the window's offset from the screen's
        // top-left corner.
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Moves the pointer's hotspot to (x, y) in screen pixels.
     */
    public void setCursorPos(int x, int y) {
        handler.post(() -> {
            this.x = x;
            this.y = y;
            update();
        });
    }

    /**
     * Replaces the pointer icon; (hotX, hotY) is the pixel of the icon that points.
     */
    public void setCursorIcon(Bitmap icon, int hotX, int hotY) {
        handler.post(() -> {
            this.hotX = hotX;
            this.hotY = hotY;
            if (ensureView()) {
                cursorView.setImageBitmap(icon);
            }
            update();
        });
    }

    /**
     * Adds the window on first need. Returns false, adding nothing, while overlay permission is
     * missing on Android M and later; the next call checks again.
     */
    private boolean ensureView() {
        if (cursorView != null) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return false;
        }
        cursorView = new ImageView(context);
        cursorView.setImageResource(R.drawable.mouse_cursor);
        // Places the window's corner so the hotspot lands on (x, y): pointer at (100, 200) with
        // hotspot (4, 2) puts the window at (96, 198).
        params.x = x - hotX;
        params.y = y - hotY;
        windowManager.addView(cursorView, params);
        return true;
    }

    private void update() {
        if (!ensureView()) {
            return;
        }
        params.x = x - hotX;
        params.y = y - hotY;
        windowManager.updateViewLayout(cursorView, params);
    }
}
