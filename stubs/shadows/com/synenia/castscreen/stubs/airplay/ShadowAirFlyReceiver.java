/*
 * Stand-in for the AirFly AirPlay SDK behind the native methods of
 * com.synenia.castscreen.screenshare.airfly.AirFlyReceiver (deprecated; nothing in the app starts it). A Robolectric
 * shadow: the licensed SDK is absent, so airFlyReceiverJniStart starts nothing and answers "-1". Every other call is
 * recorded in `calls` as "name(arg, ...)" and answered "0" (version: "stand-in"). It never calls messageReverse on
 * its own. reset() empties the record.
 */
package com.synenia.castscreen.stubs.airplay;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(className = "com.synenia.castscreen.screenshare.airfly.AirFlyReceiver", isInAndroidSdk = false)
public class ShadowAirFlyReceiver {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reset() {
        calls.clear();
    }

    /** Refused: the licensed SDK is absent. */
    @Implementation
    protected String airFlyReceiverJniStart(String name, String mac, String key, String port, String net) {
        calls.add("airFlyReceiverJniStart(" + name + ", " + key + ", " + port + ") refused");
        return "-1";
    }

    @Implementation
    protected String airFlyReceiverJniStop() {
        calls.add("airFlyReceiverJniStop()");
        return "0";
    }

    @Implementation
    protected String airFlyReceiverJniVersion() {
        calls.add("airFlyReceiverJniVersion()");
        return "stand-in";
    }

    @Implementation
    protected String airFlyReceiverJniBindBuf(String uniqueId, Object bufV, Object bufA) {
        calls.add("airFlyReceiverJniBindBuf(" + uniqueId + ")");
        return "0";
    }
}
