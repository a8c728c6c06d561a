package stubs.dlna;

import com.synenia.castplay.dlna.jni.PlatinumJniProxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native DLNA media renderer library "platinum-jni" (Platinum UPnP) behind
 * com.synenia.castplay.dlna.jni.PlatinumJniProxy. init, start and stop of the renderer succeed
 * (start under the uuid and friendly name given, which it keeps); every responseGenaEvent is
 * recorded so a test can read what the controllers would be told. It opens no socket and never
 * calls back by itself: tests hand actions to PlatinumReflection.onActionReflection as the engine
 * would. Robolectric does not reset a shadow registered in robolectric.properties between tests:
 * a test calls reset() first.
 */
@Implements(PlatinumJniProxy.class)
public class ShadowPlatinumJniProxy {

    /** One GENA event as the engine would send it to the subscribed controllers. */
    public static final class GenaEvent {
        public final int service;
        public final String action;
        public final String des;

        GenaEvent(int service, String action, String des) {
            this.service = service;
            this.action = action;
            this.des = des;
        }

        @Override
        public String toString() {
            return service + ":" + action + (des.isEmpty() ? "" : ":" + des);
        }
    }

    private static boolean initialized;
    private static boolean running;
    private static String uuid;
    private static String friendlyName;
    private static int startCount;
    private static final List<GenaEvent> genaEvents = new ArrayList<>();

    @Implementation
    protected static synchronized long init() {
        initialized = true;
        return 1;
    }

    @Implementation
    protected static synchronized int startMediaRender(String uuid, String friendlyName) {
        ShadowPlatinumJniProxy.uuid = uuid;
        ShadowPlatinumJniProxy.friendlyName = friendlyName;
        running = true;
        startCount++;
        return 0;
    }

    @Implementation
    protected static synchronized int stopMediaRender() {
        running = false;
        return 0;
    }

    @Implementation
    protected static synchronized boolean responseGenaEvent(int service, String action, String des) {
        genaEvents.add(new GenaEvent(service, action, des));
        return true;
    }

    @Implementation
    protected static boolean enableLogPrint(boolean enable) {
        return true;
    }

    @Implementation
    public static synchronized void destroy() {
        running = false;
        initialized = false;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    /** The uuid of the last start. */
    public static synchronized String getUuid() {
        return uuid;
    }

    /** The friendly name of the last start. */
    public static synchronized String getFriendlyName() {
        return friendlyName;
    }

    public static synchronized int getStartCount() {
        return startCount;
    }

    public static synchronized List<GenaEvent> getGenaEvents() {
        return new ArrayList<>(genaEvents);
    }

    @Resetter
    public static synchronized void reset() {
        initialized = false;
        running = false;
        uuid = null;
        friendlyName = null;
        startCount = 0;
        genaEvents.clear();
    }
}
