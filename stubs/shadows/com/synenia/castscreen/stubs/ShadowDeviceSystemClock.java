/*
 * Stand-in for the device clock's SystemClock.sleep. Robolectric's sleep only moves its clock on, at once; on a
 * device the calling thread waits. Off the main thread this one waits that long in real time too (and moves the
 * clock on as Robolectric does), so the app's polling loops on worker threads (waiting for the player window, for a
 * surface) give the main thread its time. On the main thread it behaves as Robolectric's.
 */
package com.synenia.castscreen.stubs;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowDeviceSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(ms);
    }
}
