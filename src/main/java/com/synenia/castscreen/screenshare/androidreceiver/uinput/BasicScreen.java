/*
 * Turns remote mouse, keyboard, touch and text input into calls on Injection, for a screen whose
 * size comes from setShape. Mouse input arrives as absolute points but is sent as deltas from a
 * cached position, which is re-anchored at the top-left whenever it is unknown. Touch points are
 * scaled from the touch-surface size given to setTouchScreen up to the screen size, then turned by
 * the angle from setRotation. startInjection passes the size stored at that moment, so setShape
 * should come first.
 */
package com.synenia.castscreen.screenshare.androidreceiver.uinput;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import com.synenia.castscreen.screenshare.utils.DeviceUtils;

public class BasicScreen {
    /**
     * Last absolute pointer position sent; -1 in either coordinate means unknown, so the next
     * mouseMove re-anchors from the top-left.
     */
    private int mouseX = -1, mouseY = -1;
    private int width, height;
    /**
     * Size of the sender's touch surface; zero until setTouchScreen is called, and touchDown and
     * touchMove drop input while either value is zero.
     */
    private int touchWidth = 0, touchHeight = 0;
    private int rotation;
    private ClipboardManager clipboard;

    public BasicScreen(Context context) {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void setShape(int width, int height) {
        Log.d("fangr", "setShape --- width == " + width + ", height == " + height);
        this.width = width;
        this.height = height;
    }

    public Rect getShape() { // mouse range
        return new Rect(0, 0, width, height);
    }

    public void setTouchScreen(int width, int height) {
        this.touchWidth = width;
        this.touchHeight = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int startInjection() {
        return Injection.start(width, height);
    }

    public void stopInjection() {
        Injection.stop();
    }

    /**
     * Holds the key down for 300 ms on the calling thread; if that sleep is interrupted, the
     * key-up is still sent.
     */
    public void keyClick(int key, int mask) {
        Injection.keyDown(key, mask);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Injection.keyUp(key, mask);
    }

    public void mouseClick() {
        Injection.mouseDown(0);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Injection.mouseUp(0);
    }

    public void mouseDown() {
        Injection.mouseDown(0);
    }

    public void mouseUp() {
        Injection.mouseUp(0);
    }

    public final void mouseMove(int x, int y) {
        // A move to exactly (width, height) is treated as leaving the screen: the cached position
        // is dropped and the pointer is pushed toward the far corner.
        if (x == width && y == height)
            clearMousePosition(true);
        else if ((mouseX < 0) || (mouseY < 0)) {
            Injection.mouseMove(-width, -height); // force move to top-left
            Injection.mouseMove(x, y);
            mouseX = x;
            mouseY = y;
        } else {
            // Example: cached (100, 50) and target (130, 40) send a delta of (30, -10).
            int dx = x - mouseX;
            int dy = y - mouseY;
            Injection.mouseMove(dx, dy);
            mouseX += dx;
            mouseY += dy;
        }
    }

    public void mouseRelativeMove(int dx, int dy) {
        Injection.mouseMove(dx, dy);
    }

    public void mouseWheel(final int x, final int y) {
        Injection.mouseWheel(x, y);
    }

    private void clearMousePosition(boolean moveFar) {
        mouseX = -1;
        mouseY = -1;
        if (moveFar)
            Injection.mouseMove(width, height);
    }

    public void inputText(String text) {
        //剪贴板
        if (clipboard != null) {
            // The text goes on the clipboard first so the Ctrl+V fallback below has it to paste;
            // below Android N only the clipboard is set.
            ClipData clipData = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clipData);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                DeviceUtils.sendTextToFocusView(text);
            } catch (Exception e) {
                // fall back to pasting the clipboard with Ctrl+V
                DeviceUtils.sendKeyEventCombination(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
                e.printStackTrace();
            }
        }
    }

    public void touchDown(int x,int y, int slot, int id){
        if(touchWidth==0||touchHeight==0)
            return;

        // Scales touch units to screen units. Example: x 540 on a 1080-wide surface with width
        // 1920 gives 960.
        int currentX = x * width / touchWidth;
        int currentY = y * height / touchHeight;

        int[] point = adjustCoordinate(currentX, currentY, width, height, rotation);

        Log.d("fangr", "touchDown --- " +
                "\nx == " + x + ", y == " + y + ", slot == " + slot + ", id == " + id +
                "\ntouchWidth == " + touchWidth + ", touchHeight == " + touchHeight +
                "\nwidth == " + width + ", height == " + height +
                "\ncurrentX == " + currentX + ", currentY == " + currentY +
                "\npoint[0] == " + point[0] + ", point[1] == " + point[1] +
                ", rotation == " + rotation);

        Injection.touchDown(point[0], point[1], slot, id);
    }

    public void touchMove(int x,int y,int slot){
        if(touchWidth==0||touchHeight==0)
            return;
        x = x * width / touchWidth;
        y = y * height / touchHeight;

        int[] point = adjustCoordinate(x, y, width, height, rotation);
        Injection.touchMove(point[0], point[1], slot);
    }

    public void touchUp(int slot){
        Injection.touchUp(slot);
    }

    /**
     * 根据旋转角度调整坐标
     */
    private int[] adjustCoordinate(int currentX, int currentY, int width, int height, int rotation) {
        // Any rotation other than 0, 90, 180 or 270 leaves the point at (0, 0).
        int[] point = {0, 0};
        switch (rotation) {
            case 0:
                point[0] = currentX;
                point[1] = currentY;
                break;
            case 90:

                // At 90 degrees, y is flipped into x and x into y, each rescaled by the aspect
                // ratio. With 1920x1080, the centre (960, 540) stays at (960, 540) and (0, 0) maps
                // to (1920, 0).
                point[0] = (int) ((width * 1.00 / height) * (height - currentY));
                point[1] = (int) ((height * 1.00 / width) * currentX);
                break;

            case 180:
                point[0] = width - currentX;
                point[1] = height - currentY;
                break;
            case 270:

                // Mirrors the 90-degree case: with 1920x1080, (0, 0) maps to (0, 1080).
                point[0] = (int) ((width * 1.00 / height) * currentY);
                point[1] = (int) ((height * 1.00 / width) * (width - currentX));
                break;
        }
        return point;
    }
}
