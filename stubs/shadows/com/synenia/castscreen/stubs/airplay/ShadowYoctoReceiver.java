/*
 * Stand-in for the Yocto AirPlay SDK (libYoctoSDK, libyocto) behind the native methods of
 * com.synenia.castscreen.screenshare.airplay.yocto.YoctoReceiver. A Robolectric shadow: the licensed SDK is absent,
 * so activate(...) answers -1 whatever serial number (activation code) it is given and never sends the
 * AirPlayActivated callback with user data, and startMediaRenderNative (which needs that activation) answers -1.
 * Every other call is recorded in `calls` as "name(arg, ...)" and answered 0. It never calls messageReceiver on its
 * own: a test does that, as the SDK's threads would. reset() empties the record.
 */
package com.synenia.castscreen.stubs.airplay;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.synenia.castscreen.screenshare.airplay.yocto.YoctoReceiver", isInAndroidSdk = false)
public class ShadowYoctoReceiver {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        calls.clear();
    }

    /** Refused: the licensed SDK is absent, so no serial number activates it. */
    @Implementation
    protected int activate(String deviceName, String userPath, String serialNo, String userData) {
        calls.add("activate(" + deviceName + ", " + userPath + ") refused");
        return -1;
    }

    /** Refused: the renderer runs only on an activated SDK. */
    @Implementation
    protected int startMediaRenderNative() {
        calls.add("startMediaRenderNative() refused");
        return -1;
    }

    @Implementation
    protected int stopMediaRenderNative() {
        calls.add("stopMediaRenderNative()");
        return 0;
    }

    @Implementation
    protected int setMediaReady(String ip, boolean ready) {
        calls.add("setMediaReady(" + ip + ", " + ready + ")");
        return 0;
    }

    @Implementation
    protected int channelShutDown(String ip) {
        calls.add("channelShutDown(" + ip + ")");
        return 0;
    }

    @Implementation
    protected int jniBindBuf(String ip, Object bufVideo, Object bufAudio) {
        calls.add("jniBindBuf(" + ip + ")");
        return 0;
    }
}
