/*
 * Stand-in for the native library synergy-lib behind Injection (uinput keyboard, mouse and touch). A plain
 * stand-in: start reports ready, and every event it is sent is recorded in EVENTS (one line each) for tests to read.
 */
package com.synenia.castscreen.stubs;

import com.synenia.castscreen.screenshare.androidreceiver.uinput.Injection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Injection.class)
public class ShadowInjection {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Implementation
    protected static int start(int width, int height) {
        EVENTS.add("start " + width + " " + height);
        return 1;
    }

    @Implementation
    protected static void stop() {
        EVENTS.add("stop");
    }

    @Implementation
    protected static void keyDown(int key, int mask) {
        EVENTS.add("keyDown " + key + " " + mask);
    }

    @Implementation
    protected static void keyUp(int key, int mask) {
        EVENTS.add("keyUp " + key + " " + mask);
    }

    @Implementation
    protected static void mouseDown(int button) {
        EVENTS.add("mouseDown " + button);
    }

    @Implementation
    protected static void mouseUp(int button) {
        EVENTS.add("mouseUp " + button);
    }

    @Implementation
    protected static void mouseMove(int x, int y) {
        EVENTS.add("mouseMove " + x + " " + y);
    }

    @Implementation
    protected static void mouseWheel(int xDelta, int yDelta) {
        EVENTS.add("mouseWheel " + xDelta + " " + yDelta);
    }

    @Implementation
    protected static void touchDown(int x, int y, int slot, int id) {
        EVENTS.add("touchDown " + x + " " + y + " " + slot + " " + id);
    }

    @Implementation
    protected static void touchMove(int x, int y, int slot) {
        EVENTS.add("touchMove " + x + " " + y + " " + slot);
    }

    @Implementation
    protected static void touchUp(int slot) {
        EVENTS.add("touchUp " + slot);
    }
}
