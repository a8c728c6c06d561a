/*
 * Test support for the Cast+ kit: it registers the kit's two bound services with the Robolectric
 * application, pumps the main looper until a condition holds, and wipes the kit's static state
 * between tests. bindServices is called before the kit binds, as the example test does, and await
 * then runs the queued connection callbacks. resetKit reaches private statics by field name
 * through the reflection helpers, so a renamed field in a kit class makes it throw. Listener hands
 * sink callbacks to the test thread through two blocking queues.
 */
package com.huawei.hisight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.huawei.castpluskit.DisplayInfo;
import com.huawei.castpluskit.Event;
import com.huawei.castpluskit.IEventListener;
import com.huawei.castpluskit.PlayerClient;
import com.huawei.connection.implement.NearFieldManagerImpl;
import com.huawei.connection.nearby.NearFieldManager;
import com.huawei.connection.service.NearFieldManagerService;
import com.huawei.hisight.hisight.device.ConnectionManager;
import com.huawei.hisight.hisight.device.DeviceListManager;
import com.huawei.hisight.security.HiChainAuthControl;
import com.huawei.hisight.service.PlayerSinkService;

import org.robolectric.Robolectric;

import stubs.huawei.ShadowConnectAuthNative;
import stubs.huawei.ShadowNearFieldManagerUtilsNative;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric lacks: bindService only records the call, so the two kit
 * services are created here and their binders handed to the intents the kit binds with. Also a
 * listener that queues what the sink reports, and (for tests) a reset of the kit's singletons.
 */
public final class CastPlusHost {
    private CastPlusHost() {
    }

    public static void bindServices(Application app) {
        Intent sink = new Intent().setClass(app, PlayerSinkService.class).setPackage("com.huawei.castpluskit");
        // Building through the controller runs onCreate before onBind, so the binder comes from a
        // created service; the one binder registered here is what every bind to this intent
        // receives.
        IBinder sinkBinder = Robolectric.buildService(PlayerSinkService.class, sink).create().get().onBind(sink);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(sink,
                new ComponentName(app, PlayerSinkService.class), sinkBinder);
        // setClass sets only the component and setPackage only the package, so the order of the
        // two calls differs from the sink intent without changing the result.
        Intent nearby = new Intent().setPackage("com.huawei.connection").setClass(app, NearFieldManagerService.class);
        IBinder nearbyBinder = Robolectric.buildService(NearFieldManagerService.class, nearby).create().get()
                .onBind(nearby);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(nearby,
                new ComponentName(app, NearFieldManagerService.class), nearbyBinder);
    }

    /** Runs the main looper (service connections) until the condition holds. */
    public static boolean await(BooleanSupplier condition, long millis) {
        // The deadline is measured in nanoTime, which is monotonic. The condition is tested before
        // the deadline, so one that already holds returns true even with millis 0, while await(()
        // -> false, 1000) works as a fixed pump that returns false after about one second.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // idle runs every task already due on the main looper, which is where service
            // connections are delivered; without it, a condition waiting on a bind could not
            // change.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and is reported the same way as a timeout.
                return false;
            }
        }
        return true;
    }

    /** Clears the kit's process-wide singletons so that each test starts from a new sink. */
    static void resetKit() throws ReflectiveOperationException {
        ShadowNearFieldManagerUtilsNative.reset();
        ShadowConnectAuthNative.reset();
        setStatic(ConnectionManager.class, "sInstance", null);
        setStatic(HiChainAuthControl.class, "sInstance", null);
        setStatic(NearFieldManager.class, "instance", null);
        setStatic(DeviceListManager.class, "instance", null);
        setStatic(NearFieldManagerImpl.class, "instance", null);
        // The maps are emptied in place rather than replaced, so the same map objects stay
        // referenced by the class.
        for (String map : new String[] {"callbacks", "packagePrefixes", "serviceTypes", "serviceNames"}) {
            ((Map<?, ?>) getStatic(NearFieldManagerImpl.class, map)).clear();
        }
        ((int[]) getStatic(NearFieldManagerImpl.class, "capabilityBitmap"))[0] = 0;
        setStatic(NearFieldManagerImpl.class, "serviceData", "");
        setStatic(NearFieldManagerImpl.class, "deviceId", "");
        // The singleton client is kept, and its connection fields are cleared so that it starts
        // unbound.
        PlayerClient client = PlayerClient.getInstance();
        for (String name : new String[] {"mPlayerSinkService", "mEventListener", "mAvSyncCallback"}) {
            field(PlayerClient.class, name).set(client, null);
        }
        field(PlayerClient.class, "mServiceConnectStatus").setInt(client, 0);
        field(PlayerClient.class, "mIsNeedRegister").setBoolean(client, false);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones;
        // setAccessible opens private fields for reading and writing.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object getStatic(Class<?> type, String name) throws ReflectiveOperationException {
        // A null receiver is valid only because every field read this way is static.
        return field(type, name).get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }

    /** Queues every event and display event the sink sends to the client. */
    public static class Listener extends IEventListener.Stub {
        /**
         * The queues are unbounded, so add never blocks the sink's callback.
         */
        public final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        public final BlockingQueue<Object[]> displays = new LinkedBlockingQueue<>();

        @Override
        public boolean onEvent(Event event) {
            events.add(event);
            return true;
        }

        @Override
        public boolean onDisplayEvent(int id, DisplayInfo info) {
            // id and info travel together as one element; display unpacks index 0 as Integer and
            // index 1 as DisplayInfo.
            displays.add(new Object[] {id, info});
            return true;
        }

        public Event event(int id) throws InterruptedException {
            // Each non-matching event polled is discarded. With queue [4001, 4003], event(4003)
            // drops 4001 and returns 4003, so a later event(4001) waits 5 s and returns null. Each
            // poll waits up to 5 s afresh, so unrelated events can stretch the total wait.
            for (Event e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (e.getEventId() == id) {
                    return e;
                }
            }
            return null;
        }

        public DisplayInfo display(int id) throws InterruptedException {
            for (Object[] d; (d = displays.poll(5, TimeUnit.SECONDS)) != null; ) {
                if ((Integer) d[0] == id) {
                    return (DisplayInfo) d[1];
                }
            }
            return null;
        }
    }
}
