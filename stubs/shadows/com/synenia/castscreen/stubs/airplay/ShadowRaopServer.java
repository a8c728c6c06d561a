/*
 * Stand-in for the native RAOP (AirPlay) server behind com.synenia.castscreen.screenshare.airplay.RaopServer
 * (deprecated; nothing in the app constructs it). A Robolectric shadow: the server library is absent, so start(...)
 * starts nothing and answers server id 0 ("not running"). stop and getPort are recorded in `calls` as
 * "name(arg, ...)"; getPort answers 0. It never calls onRecvVideoData/onRecvAudioData on its own. reset() empties it.
 */
package com.synenia.castscreen.stubs.airplay;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.synenia.castscreen.screenshare.airplay.RaopServer", isInAndroidSdk = false)
public class ShadowRaopServer {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        calls.clear();
    }

    /** Refused: no server runs here. */
    @Implementation
    protected long start(String deviceName, byte[] hwAddr, int bitRate) {
        calls.add("start(" + deviceName + ", " + bitRate + ") refused");
        return 0;
    }

    @Implementation
    protected void stop(long serverId) {
        calls.add("stop(" + serverId + ")");
    }

    @Implementation
    protected int getPort(long serverId) {
        calls.add("getPort(" + serverId + ")");
        return 0;
    }
}
