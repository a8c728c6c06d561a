package com.synenia.castscreen.screenshare.androidreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectTipDialogManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedViewManager;
import com.synenia.castscreen.screenshare.finder.DeviceSearchResponser;
import com.synenia.castscreen.screenshare.player.mirror.AacDecoderManager;
import com.synenia.castscreen.screenshare.player.mirror.AudioManager;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.stubs.ShadowInjection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app's AndroidReceiver on TCP 6666 as ScreenShareService does (getInstance, ConnectedUserManager,
 * startServer), and plays the host's part while a test waits: idles the main looper and creates the
 * FourPlayerActivity that the app starts (Robolectric only records startActivity).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SenderTestBase {
    protected Application app;
    protected AndroidReceiver receiver;
    protected PreferenceUtils prefs;
    protected final List<ActivityController<FourPlayerActivity>> players = new ArrayList<>();
    protected final List<Intent> otherStarts = new ArrayList<>();
    private final List<SenderClient> clients = new ArrayList<>();

    @Before
    public void startReceiver() throws Exception {
        // A receiver left by an earlier test class (e.g. one that started ScreenShareService) holds the ports and
        // the old Application, whose started FourPlayerActivity this host never sees.
        AndroidReceiver stale = AndroidReceiver.getInstance(null);
        if (stale != null) stale.destroyServer();
        waitForFreePorts();
        clearSingletons();
        app = RuntimeEnvironment.getApplication();
        ShadowInjection.EVENTS.clear();
        prefs = PreferenceUtils.getInstance(app);
        receiver = AndroidReceiver.getInstance(app);
        ConnectedUserManager.getInstance(app);
        receiver.startServer();
    }

    @After
    public void stopReceiver() throws Exception {
        for (SenderClient client : clients) client.close();
        until(() -> users().isEmpty());
        settle(200);
        receiver.destroyServer();
        settle(200);
        clearSingletons();
    }

    /** The app's singletons outlive a test in Robolectric's shared sandbox: each test starts and ends without them. */
    private static void clearSingletons() throws IllegalAccessException {
        for (Class<?> c : new Class<?>[]{ConnectedUserManager.class, ConnectedViewManager.class,
                ConnectTipDialogManager.class, PreferenceUtils.class, DeviceSearchResponser.class,
                AudioManager.class, AacDecoderManager.class, FourPlayerActivity.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    protected SenderClient open() throws Exception {
        SenderClient client = new SenderClient(this);
        clients.add(client);
        return client;
    }

    /** Another run on this machine may hold the app's fixed ports (TCP 6666, HTTP 18881) for a while. */
    private static void waitForFreePorts() throws InterruptedException {
        for (int tries = 0; tries < 200; tries++) {
            try (ServerSocket tcp = new ServerSocket(AndroidReceiver.DEFAULT_PORT); ServerSocket http = new ServerSocket(18881)) {
                return;
            } catch (IOException busy) {
                Thread.sleep(100);
            }
        }
    }

    /** Connects a sender and waits for the TV's greeting (4, 5, 6, 28679). */
    protected SenderClient connect() throws Exception {
        SenderClient client = open();
        for (int greeting : new int[]{4, 5, 6, 28679}) client.await(greeting);
        return client;
    }

    /** Connects a sender that names itself and gives its mode, and waits until it is listed. */
    protected SenderClient connect(String name, int mode) throws Exception {
        SenderClient client = connect();
        int listed = users().size();
        client.send(3, name).send(28677, String.valueOf(mode));
        until(() -> users().size() > listed);
        return client;
    }

    protected List<ConnectedUser> users() {
        return ConnectedUserManager.getInstance(app).getConnectedList();
    }

    protected ConnectedUser user(String name) {
        for (ConnectedUser u : users()) if (name.equals(u.getName())) return u;
        return null;
    }

    /** One step of the host: run what is due on the main looper, create the player screen the app started. */
    protected void host() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null
                    && FourPlayerActivity.class.getName().equals(next.getComponent().getClassName())) {
                players.add(Robolectric.buildActivity(FourPlayerActivity.class, next).setup());
            } else {
                otherStarts.add(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds; fails after 10 s. */
    protected void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            host();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the host for a while, for checks that something did not happen. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
