/*
 * Declares the static native calls that BasicScreen drives with the values it computes; start
 * takes the screen size.
 */
package com.synenia.castscreen.screenshare.androidreceiver.uinput;

public class Injection {
    public static native int start(int width, int height);

    static {
        // Runs on first use of the class, so the library is loaded before any native method is
        // called.
        System.loadLibrary("synergy-lib");
    }

    public static native void stop();

    public static native void keyDown(int key, int mask);

    public static native void keyUp(int key, int mask);

    public static native void mouseDown(int button);

    public static native void mouseUp(int button);

    public static native void mouseMove(int x, int y);

    public static native void mouseWheel(int xDelta, int yDelta);

    public static native void touchDown(int x, int y, int slot, int id);

    public static native void touchMove(int x, int y, int slot);

    public static native void touchUp(int slot);
}
