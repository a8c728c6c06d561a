/*
 * Stand-in for the XinDawn single-channel AirPlay SDK (the same five libraries) behind the native methods of
 * com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnSingleReceiver. A Robolectric shadow: the licensed SDK
 * is absent, so startMediaRender answers -1 whatever activation code it is given (only 0 or 20 would count as
 * started). Every other call is recorded in `calls` as "name(arg, ...)" and answered 0 (responseGenaEvent: true).
 * It never calls messageReceiver on its own: a test does that, as the SDK's threads would. reset() empties it.
 */
package com.synenia.castscreen.stubs.airplay;

import android.content.Context;
import android.view.Surface;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnSingleReceiver", isInAndroidSdk = false)
public class ShadowXinDawnSingleReceiver {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        calls.clear();
    }

    @Implementation
    protected static int updateState(int notifyClass, String ip, byte[] playStatus, byte[] playInfo) {
        calls.add("updateState(" + notifyClass + ", " + ip + ", " + ShadowXinDawnReceiver.text(playStatus) + ", "
                + ShadowXinDawnReceiver.text(playInfo) + ")");
        return 0;
    }

    /** Refused: the licensed SDK is absent, so no activation code starts it. */
    @Implementation
    protected int startMediaRender(String mac, String name, String libPath, String screenCode, String activateCode,
                                   int maxWidth, int maxHeight, int maxFps, Context appContext) {
        calls.add("startMediaRender(" + name + ", " + screenCode + ", " + maxWidth + "x" + maxHeight + "@" + maxFps
                + ") refused");
        return -1;
    }

    @Implementation
    protected int stopMediaRenderNative() {
        calls.add("stopMediaRenderNative()");
        return 0;
    }

    @Implementation
    protected int setSurfaceView(int flag, Surface surface) {
        calls.add("setSurfaceView(" + flag + ")");
        return 0;
    }

    @Implementation
    protected int setMediaReady(String ip, boolean ready) {
        calls.add("setMediaReady(" + ip + ", " + ready + ")");
        return 0;
    }

    @Implementation
    protected boolean responseGenaEvent(int type, byte[] key, byte[] msg) {
        calls.add("responseGenaEvent(" + type + ", " + ShadowXinDawnReceiver.text(key) + ", "
                + ShadowXinDawnReceiver.text(msg) + ")");
        return true;
    }

    @Implementation
    protected int jniBindBuf(String ip, Object buf1, Object buf2) {
        calls.add("jniBindBuf(" + ip + ")");
        return 0;
    }

    @Implementation
    protected int channelShutDownNative(String ip) {
        calls.add("channelShutDownNative(" + ip + ")");
        return 0;
    }
}
