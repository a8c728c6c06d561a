/*
 * Runs the app's AndroidReceiver and talks to it over a real loopback socket on port 6666 through
 * Phone. setUp waits for the ports to be free, starts the server, greets as "phone" and idles
 * until a speak client is set. tearDown closes the socket, waits for the connected list to empty,
 * stops the server and clears ConnectedUserManager's static instance. Robolectric only records
 * started activities and services, so tests build ScreenActivity and ScreenService by hand from
 * the recorded intents. They move the main looper with idle() between socket reads.
 */
package com.synenia.castscreen.screenshare.tvscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.stubs.ShadowInjection;
import com.synenia.library.MessageBean;
import com.synenia.library.TvVoiceServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The TV screen pushed to a phone on TCP 6666, touch back, annotation and voice, through the app's classes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvScreenPushTest {
    private Application app;
    private AndroidReceiver receiver;
    private Phone phone;
    private ActivityController<ScreenActivity> screenActivity;
    /**
     * Set by startPush. tearDown destroys it if a test left it running;
     * stopFromThePhoneEndsCaptureAndAnswers9 destroys it itself and sets it to null so it is not
     * destroyed twice.
     */
    private ServiceController<ScreenService> screenService;

    @Before
    public void setUp() throws Exception {
        // Both ports are checked before startServer, although the test itself connects only to
        // 6666.
        awaitFree(6666);
        awaitFree(18881);
        app = RuntimeEnvironment.getApplication();
        // Creates the ConnectedUserManager singleton with this test's application before the
        // receiver starts; tearDown clears the static field, so each test gets a fresh one.
        ConnectedUserManager.getInstance(app);
        receiver = AndroidReceiver.getInstance(app);
        receiver.startServer();
        phone = new Phone();
        // The phone waits for message 28679 before sending message 3 with its name, so it greets
        // only after the server has spoken.
        phone.await(28679);
        phone.send(3, "phone".getBytes());
        // Each new Android sender becomes speaker, after the greetings.
        for (int i = 0; i < 100 && ConnectedUserManager.getInstance(app).getSpeakClient() == -1; i++) idle();
    }

    @After
    public void tearDown() throws Exception {
        if (screenService != null) screenService.destroy();
        // phone is null only when setUp failed before connecting, and then nothing else is
        // cleaned.
        if (phone == null) return;
        phone.close();
        // Gives the server up to 100 idle rounds to drop the closed phone from the connected list
        // before it is destroyed.
        for (int i = 0; i < 100 && !ConnectedUserManager.getInstance(app).getConnectedList().isEmpty(); i++) idle();
        receiver.destroyServer();
        // Reset by reflection so the next getInstance builds a new manager, not one holding this
        // test's state.
        ReflectionHelpers.setStaticField(ConnectedUserManager.class, "instance", null);
    }

    @Test
    public void pushSendsTheScreenAndRestartsOnRotation() throws Exception {
        startPush(phone);
        // The first 8193 payload must be 1600 by 900 in landscape and 900 by 1600 otherwise, as
        // big-endian ints from ints().
        boolean land = app.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        assertArrayEquals(land ? ints(1600, 900) : ints(900, 1600), phone.await(8193));
        assertTrue(phone.await(8194).length > 0);
        Configuration rotated = new Configuration(app.getResources().getConfiguration());
        rotated.orientation = land ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The flipped configuration is handed to the service directly. A second 8193 with the
        // swapped size and a non-empty 8194 must follow.
        screenService.get().onConfigurationChanged(rotated);
        assertArrayEquals(land ? ints(900, 1600) : ints(1600, 900), phone.await(8193));
        assertTrue(phone.await(8194).length > 0);
    }

    @Test
    public void stopFromThePhoneEndsCaptureAndAnswers9() throws Exception {
        startPush(phone);
        phone.await(8194);
        phone.send(9, new byte[0]);
        Intent stopped = null;
        // Idles until the app stops a service, up to 100 rounds; the recorded intent must name
        // ScreenService.
        for (int i = 0; i < 100 && stopped == null; i++) {
            idle();
            stopped = shadowOf(app).getNextStoppedService();
        }
        assertEquals(ScreenService.class.getName(), stopped.getComponent().getClassName());
        // Destroyed here because Robolectric only records the stop.
        screenService.destroy();
        screenService = null;
        phone.await(9);
        // After the reply, more idling lets anything still queued go out, and the queue is
        // emptied. Nothing new may then arrive within 200 ms, which shows capture stopped sending.
        for (int i = 0; i < 10; i++) idle();
        phone.received.clear();
        for (int i = 0; i < 10; i++) idle();
        assertNull(phone.received.poll(200, TimeUnit.MILLISECONDS));
    }

    /**
     * Only checks that one non-empty 8195 follows a started push.
     */
    @Test
    public void pushAudioGoesToThePhone() throws Exception {
        startPush(phone);
        assertTrue(phone.await(8195).length > 0);
    }

    /**
     * Cancelling the capture request must answer message 9, start no service and finish
     * ScreenActivity.
     */
    @Test
    public void refusedCaptureAnswers9() throws Exception {
        ShadowActivity screen = openScreenActivity(phone);
        ShadowActivity.IntentForResult capture = screen.getNextStartedActivityForResult();
        screen.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        phone.await(9);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(screenActivity.get().isFinishing());
    }

    /**
     * Once a second sender joins, the phone receives message 13, and its own 8 is answered with 10
     * carrying 0. The new sender starts a push, asks again with 8 and gets 10 carrying 1.
     */
    @Test
    public void secondPushAnswers10Busy_unfitClientAnswers10Other() throws Exception {
        Phone speaker = new Phone();
        try {
            speaker.await(28679);
            speaker.send(3, "speaker".getBytes());
            phone.await(13);
            phone.send(8, new byte[0]);
            assertEquals(0, ByteBuffer.wrap(phone.await(10)).getInt());
            startPush(speaker);
            speaker.send(8, new byte[0]);
            assertEquals(1, ByteBuffer.wrap(speaker.await(10)).getInt());
        } finally {
            // Closed in finally, since tearDown closes only phone.
            speaker.close();
        }
    }

    /**
     * With 1000 by 500 set through 16391, phone coordinates are scaled to the display. For a
     * display of width w and height h, the touch at 500,250 is expected at w/2, h/2 with 0 and 7,
     * and the move to 1000,500 is expected at w, h.
     */
    @Test
    public void touchFromThePhoneReachesUinputScaled() throws Exception {
        // Cleared first because EVENTS is a static collection shared by every test in the JVM.
        ShadowInjection.EVENTS.clear();
        phone.send(16391, ints(1000, 500));
        phone.send(16392, ints(500, 250, 0, 7));
        phone.send(16393, ints(1000, 500, 0, 0));
        phone.send(16394, ints(0, 0, 0, 0));
        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        // The up event is sent last, so once it is recorded the earlier two are checked directly.
        awaitEvent("touchUp 0");
        assertTrue(ShadowInjection.EVENTS.contains("touchDown " + w / 2 + " " + h / 2 + " 0 7"));
        assertTrue(ShadowInjection.EVENTS.contains("touchMove " + w + " " + h + " 0"));
    }

    @Test
    public void annotationShowsDrawsClearsAndHides() throws Exception {
        // A 100 by 100 phone size makes the stroke from (10,50) to (90,50) cross the middle row of
        // the overlay's bitmap.
        phone.send(16391, ints(100, 100));
        phone.send(28672, ints(1));
        View overlay = awaitOverlay(true);
        phone.send(28674, ints(10, 50, 0, 0));
        phone.send(28675, ints(90, 50, 0, 0));
        phone.send(28676, ints(0, 0, 0, 0));
        // Reads the annotation view's private bitmap. The pixel at (width/2, height/2) lies on the
        // stroke: it must become colorAnnotationPaint, and after message 28673 it must return to
        // 0.
        Bitmap strokes = ReflectionHelpers.getField(overlay.findViewById(R.id.annotation), "bitmap");
        int y = strokes.getHeight() / 2;
        for (int i = 0; i < 100 && strokes.getPixel(strokes.getWidth() / 2, y) == 0; i++) idle();
        assertEquals(app.getColor(R.color.colorAnnotationPaint), strokes.getPixel(strokes.getWidth() / 2, y));
        phone.send(28673, new byte[0]);
        for (int i = 0; i < 100 && strokes.getPixel(strokes.getWidth() / 2, y) != 0; i++) idle();
        assertEquals(0, strokes.getPixel(strokes.getWidth() / 2, y));
        phone.send(28672, ints(0));
        awaitOverlay(false);
    }

    /**
     * While the overlay is shown, a touch message 16392 removes it, and 28672 with 1 must bring it
     * back.
     */
    @Test
    public void annotationShowsAgainAfterATouchClosedIt() throws Exception {
        phone.send(16391, ints(100, 100));
        phone.send(28672, ints(1));
        awaitOverlay(true);
        phone.send(16392, ints(10, 10, 0, 0));
        awaitOverlay(false);
        phone.send(28672, ints(1));
        awaitOverlay(true);
    }

    @Test
    public void voiceCloseDisplayStopsThePush() throws Exception {
        // The voice service is registered under action android.intent.action.CONTROL.VOICE. Any
        // bindService to it is answered with this TvVoiceServiceManager's messenger binder, so the
        // app's binding reaches it in-process.
        TvVoiceServiceManager voiceService = new TvVoiceServiceManager();
        ComponentName voiceApp = new ComponentName("com.example.voice", "com.example.voice.VoiceService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(voiceApp);
        shadowOf(app.getPackageManager()).addIntentFilterForService(voiceApp,
                new IntentFilter("android.intent.action.CONTROL.VOICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(voiceApp, voiceService.getMessenger().getBinder());
        openScreenActivity(phone);
        // Five idle rounds let the binding complete before the command is sent.
        for (int i = 0; i < 5; i++) idle();
        String command = app.getString(R.string.str_close_display);
        // The close-display string is sent with its first five characters and the rest as the two
        // MessageBean values. The phone must then receive 9 and the screen must be finishing.
        voiceService.setMessage(command, new MessageBean(command.substring(0, 5), command.substring(5)));
        phone.await(9);
        assertTrue(screenActivity.get().isFinishing());
        screenActivity.destroy();
        // Destroying the activity must unbind at least one connection.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
        idle();
        // The unbound screen has left the service's clients, so no answer is awaited from it.
        List<Boolean> deals = new ArrayList<>();
        voiceService.setDealMessageListener((isDeal, bean) -> deals.add(isDeal));
        voiceService.setMessage(command, new MessageBean(command.substring(0, 5), command.substring(5)));
        assertEquals(Collections.singletonList(false), deals);
    }

    /**
     * Sends message 8 and idles until the app starts an activity, which must be ScreenActivity. It
     * is built from that intent through setup, and the looper is then moved 600 ms forward so
     * main-looper work delayed up to that long has run.
     */
    private ShadowActivity openScreenActivity(Phone sender) throws Exception {
        sender.send(8, new byte[0]);
        Intent start = null;
        for (int i = 0; i < 100 && start == null; i++) {
            idle();
            start = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ScreenActivity.class.getName(), start.getComponent().getClassName());
        screenActivity = Robolectric.buildActivity(ScreenActivity.class, start).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(screenActivity.get());
    }

    /** Msg 8, the capture request 5001 answered with consent, and the foreground service that the app starts. */
    private void startPush(Phone sender) throws Exception {
        ShadowActivity screen = openScreenActivity(sender);
        ShadowActivity.IntentForResult capture = screen.getNextStartedActivityForResult();
        // startCommand(0, 1) delivers the recorded intent to onStartCommand with flags 0 and start
        // id 1.
        assertEquals(5001, capture.requestCode);
        screen.receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenService.class.getName(), service.getComponent().getClassName());
        screenService = Robolectric.buildService(ScreenService.class, service).create().startCommand(0, 1);
    }

    /**
     * Scans every window root for one holding R.id.annotation. When shown is true it also needs a
     * laid-out width above zero; when false it needs no such root and returns null. It fails after
     * 100 idle rounds.
     */
    private View awaitOverlay(boolean shown) {
        for (int i = 0; i < 100; i++) {
            idle();
            View overlay = null;
            for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
                View root = WindowManagerGlobal.getInstance().getRootView(name);
                if (root != null && root.findViewById(R.id.annotation) != null) overlay = root;
            }
            if ((overlay != null) == shown && (!shown || overlay.getWidth() > 0)) return overlay;
        }
        throw new AssertionError("overlay shown should be " + shown);
    }

    /**
     * On failure the assertion message lists every recorded event.
     */
    private void awaitEvent(String event) {
        for (int i = 0; i < 100 && !ShadowInjection.EVENTS.contains(event); i++) idle();
        assertTrue(ShadowInjection.EVENTS.toString(), ShadowInjection.EVENTS.contains(event));
    }

    /** Waits for the servers of an earlier test to close (services stop them on pool threads). */
    private static void awaitFree(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try (ServerSocket probe = new ServerSocket()) {
                // setReuseAddress lets the probe bind while an old socket lingers in TIME_WAIT, so
                // only a listener still bound counts as busy; try-with-resources closes the probe
                // at once.
                probe.setReuseAddress(true);
                probe.bind(new InetSocketAddress(port));
                return;
            } catch (IOException busy) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("port " + port + " is held (by an AndroidReceiver that an earlier test left?)");
    }

    /**
     * Moves the main looper's clock 20 ms and also sleeps 20 ms of real time, so posted
     * main-thread work and background threads such as Phone's reader both get a turn each round.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Big-endian, ByteBuffer's default, unlike the little-endian frame header; ints(1000, 500)
     * gives 8 bytes.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values) buffer.putInt(v);
        return buffer.array();
    }

    /** A loopback sender speaking the 6666 framing: [int32 msgId][int32 length][payload], little-endian. */
    private static class Phone {
        /**
         * Connecting in the field initializer makes construction throw when nothing listens on
         * 6666.
         */
        final Socket socket = new Socket("127.0.0.1", 6666);
        /**
         * Each entry is {Integer msgId, byte[] payload} in arrival order.
         */
        final LinkedBlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        Phone() throws IOException {
            // Reads an 8-byte header, then exactly the announced number of payload bytes, and
            // queues them. Any IOException, including the one close() causes, ends the loop
            // quietly, and as a daemon the thread never keeps the JVM alive.
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] header = new byte[8];
                    while (true) {
                        in.readFully(header);
                        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                        int msgId = h.getInt();
                        byte[] payload = new byte[h.getInt()];
                        in.readFully(payload);
                        received.add(new Object[]{msgId, payload});
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * Writes header and payload in one write; an empty payload sends just the 8-byte header.
         */
        void send(int msgId, byte[] payload) throws IOException {
            ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(msgId).putInt(payload.length).put(payload);
            OutputStream out = socket.getOutputStream();
            out.write(frame.array());
            out.flush();
        }

        /** Idles the main looper until msgId arrives (earlier other messages are dropped); its payload. */
        byte[] await(int msgId) throws InterruptedException {
            // The 10 s deadline is in real time, not looper time.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                Object[] message = received.poll(20, TimeUnit.MILLISECONDS);
                if (message != null && (int) message[0] == msgId) return (byte[]) message[1];
                // The looper is moved only when nothing arrived, so queued messages are drained
                // without delay; a message with another id is discarded.
                if (message == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            throw new AssertionError("no message " + msgId);
        }

        void close() throws IOException {
            socket.close();
        }
    }
}
