/*
 * Stand-in for the XinDawn multi-channel AirPlay SDK (libmdnsserver, libShairplay, libAirPlay, libxindawn,
 * libmediaserver) behind the native methods of
 * com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnReceiver. A Robolectric shadow: the SDK is a licensed
 * library that this machine does not have, so the stand-in refuses to start (startMediaRender answers -1 whatever
 * activation code it is given; only 0 or 20 would count as started) and serves no AirPlay sender. Every other
 * call is recorded in `calls` as "name(arg, ...)" and answered 0 (responseGenaEvent: true). It never calls
 * messageReceiver on its own: a test does that, as the SDK's threads would. reset() empties the record.
 */
package com.synenia.castscreen.stubs.airplay;

import android.content.Context;
import android.view.Surface;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnReceiver", isInAndroidSdk = false)
public class ShadowXinDawnReceiver {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        calls.clear();
    }

    static String text(byte[] bytes) {
        return bytes == null ? "null" : new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static int updateState(int level, String ip, byte[] value, byte[] value1) {
        calls.add("updateState(" + level + ", " + ip + ", " + text(value) + ", " + text(value1) + ")");
        return 0;
    }

    /** Refused: the licensed SDK is absent, so no activation code starts it. */
    @Implementation
    protected int startMediaRender(String mac, String device, String aPlayAddr, String screenCode, String code,
                                   int v, int a, Context context) {
        calls.add("startMediaRender(" + device + ", " + screenCode + ", " + v + "x" + a + ") refused");
        return -1;
    }

    @Implementation
    protected int stopMediaRender() {
        calls.add("stopMediaRender()");
        return 0;
    }

    @Implementation
    protected int changePassword(String pin) {
        calls.add("changePassword(" + pin + ")");
        return 0;
    }

    @Implementation
    protected int changeFriendName(String friendName) {
        calls.add("changeFriendName(" + friendName + ")");
        return 0;
    }

    @Implementation
    protected boolean responseGenaEvent(int eventType, byte[] friendName, byte[] uuid) {
        calls.add("responseGenaEvent(" + eventType + ", " + text(friendName) + ", " + text(uuid) + ")");
        return true;
    }

    @Implementation
    protected int setResolutions(int width, int height) {
        calls.add("setResolutions(" + width + ", " + height + ")");
        return 0;
    }

    @Implementation
    protected int setFps(int fps) {
        calls.add("setFps(" + fps + ")");
        return 0;
    }

    @Implementation
    protected int setVolumes(float volume) {
        calls.add("setVolumes(" + volume + ")");
        return 0;
    }

    @Implementation
    protected int jniBindBuf(String ip, Object vBuf, Object aBuf) {
        calls.add("jniBindBuf(" + ip + ")");
        return 0;
    }

    @Implementation
    protected int channelShutDownNative(String ip) {
        calls.add("channelShutDownNative(" + ip + ")");
        return 0;
    }

    @Implementation
    protected int setMediaReady(String ip, boolean isReady) {
        calls.add("setMediaReady(" + ip + ", " + isReady + ")");
        return 0;
    }

    @Implementation
    protected int setSurfaceView(int flag, Surface surface) {
        calls.add("setSurfaceView(" + flag + ")");
        return 0;
    }
}
