/*
 * Exercises the app's AndroidReceiver over real sockets. A loopback Sender sends share requests
 * whose JSON points at a local HttpServer, and the receiver downloads from it and answers with
 * numbered messages. setUp grants permissions, starts the HTTP server on a free port, starts the
 * receiver, connects a sender and registers it by name, then waits until ConnectedUserManager
 * lists it. Robolectric does not run activities by itself, so until() and Sender.await() both call
 * host(), which advances the main looper and builds each FourPlayerActivity the app starts.
 * tearDown closes the socket first and waits for the user to drop, then destroys the built tiles
 * and stops both servers.
 */
package com.synenia.castscreen.screenshare.androidreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.sun.net.httpserver.HttpServer;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.player.media.MediaShareManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Shared URLs, photos and files (msg 8449) from a loopback sender on TCP 6666, whose files a small HTTP server on this
 * machine serves, against the app's own AndroidReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class FileShareJobsTest {
    /**
     * Served as the body of every photo; the tests check only which paths were requested.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    /**
     * Body of file id 7; the download test compares the saved file with it byte for byte.
     */
    private static final byte[] REPORT = "quarterly report".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private HttpServer files;
    private String url;
    private AndroidReceiver receiver;
    private Sender sender;
    /**
     * A CopyOnWriteArrayList, because the HttpServer handler thread appends to it while the test
     * thread reads it inside until().
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Each FourPlayerActivity controller that host() builds, kept so that tearDown can pause, stop
     * and destroy it.
     */
    private final List<ActivityController<FourPlayerActivity>> tiles = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Creates the public Downloads directory, where the download test expects the saved file.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();

        // Port 0 lets the OS choose a free port; url is built from the port that was actually
        // bound.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Map<String, byte[]> served = new ConcurrentHashMap<>();
        // The list names photos 0 to 2. Id 7 has a body but is not listed, and id 9 has no body at
        // all.
        served.put("/files", "{\"version\":1,\"files\":[{\"id\":0,\"name\":\"a.jpg\"},{\"id\":1,\"name\":\"b.jpg\"},{\"id\":2,\"name\":\"c.jpg\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        served.put("/files/0", PNG);
        served.put("/files/1", PNG);
        served.put("/files/2", PNG);
        served.put("/files/7", REPORT);
        // Records every path before answering, so tests can see what the receiver fetched and in
        // what order.
        files.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().equals("/files")) {
                sleep(500); // a phone's answer takes a while; the TV has made its tile by then
            }
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A path with no body is answered 404 with length -1, which tells HttpServer that no
            // body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        // url is the list's address, and single files sit below it, as in url + "/0".
        url = "http://127.0.0.1:" + files.getAddress().getPort() + "/files";

        // as ScreenShareService does, on the main thread
        receiver = AndroidReceiver.getInstance(app);
        ConnectedUserManager.getInstance(app);
        receiver.startServer();
        sender = new Sender();
        // Message 3 with a name registers the session; setUp then waits for ConnectedUserManager
        // to list the user.
        sender.send(3, "phone".getBytes(StandardCharsets.UTF_8));
        until(() -> !ConnectedUserManager.getInstance(app).getConnectedList().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        // The socket is closed first so the receiver sees the disconnect and drops the user before
        // the tiles and servers are taken down.
        sender.socket.close();
        until(() -> ConnectedUserManager.getInstance(app).getConnectedList().isEmpty());
        for (ActivityController<FourPlayerActivity> tile : tiles) {
            tile.pause().stop().destroy();
        }
        receiver.destroyServer();
        files.stop(0);
    }

    @Test
    public void sharedFileIsDownloadedOpenedAndAnswered() throws Exception {
        // File type 3004, id 7, name notes.pdf: the body of /files/7 must land in Downloads as
        // notes.pdf, and the receiver answers 8457.
        sender.send(8449, request(3004, 7, "notes.pdf", url));
        sender.await(8457);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.pdf");
        assertArrayEquals(REPORT, Files.readAllBytes(saved.toPath()));
        // The saved file is then opened with an ACTION_VIEW intent of type application/pdf whose
        // data path is the saved file.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals(saved.getAbsolutePath(), open.getData().getPath());
    }

    @Test
    public void refusedNameFailedDownloadAndUnreachableSender() throws Exception {
        // A name containing ../ is answered with 8458, and nothing is written into the parent of
        // Downloads.
        sender.send(8449, request(3004, 7, "../escape.pdf", url));
        sender.await(8458);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile(),
                "escape.pdf").exists());

        // No server listens on port 1 on loopback, so the download fails and is also answered with
        // 8458.
        sender.send(8449, request(3004, 7, "notes.pdf", "http://127.0.0.1:1/files")); // nothing listens there
        sender.await(8458);

        // An unknown file type gets 8201 instead of either download outcome.
        sender.send(8449, request(3999, 0, "x", url)); // no such file type
        sender.await(8201);

        // as if the sender were on a network the TV cannot reach
        ConnectedUser user = ConnectedUserManager.getInstance(app).getConnectedList().get(0);
        String ip = user.ip;
        // Gives the registered user an address the receiver cannot reach, which is expected to end
        // in 8201, and then puts the old value back.
        user.ip = "203.0.113.5:40000";
        sender.send(8449, request(3004, 7, "notes.pdf", url));
        sender.await(8201);
        user.ip = ip;
    }

    @Test
    public void sharedFileTheSenderLacksIsAnsweredAsFailed() throws Exception {
        // Id 9 has no body on the server, so the fetch gets 404 and the receiver answers 8458.
        sender.send(8449, request(3004, 9, "gone.pdf", url)); // the sender answers 404
        sender.await(8458);
    }

    @Test
    public void sharedVideoPlaysInATileAndFollowsTheSender() throws Exception {
        // Registers a 60000 ms clip with no preparation delay for url/0, so ShadowMediaPlayer can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "/0"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        sender.send(8449, request(3000, 0, "a.mp4", url));
        until(() -> media() != null && media().isPlaying());

        // Message 8453 with 1 pauses and the TV echoes 1; with 0 it resumes and echoes 0. These
        // payloads are big-endian, unlike the little-endian frame header.
        sender.send(8453, intBE(1));
        assertArrayEquals(intBE(1), sender.await(8453)); // paused
        sender.send(8453, intBE(0));
        assertArrayEquals(intBE(0), sender.await(8453)); // playing again
        // After a seek to 50000 ms, 10000 ms of the 60000 ms clip remain, so 11 s of looper time
        // runs it to the end and yields 8455.
        sender.send(8452, intBE(50000));
        until(() -> media().getPosition() >= 50000); // sought
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        sender.await(8455); // completed

        // 8450 ends the share; the test waits until no player is registered for this client.
        sender.send(8450, intBE(0));
        until(() -> FourPlayerActivity.getPlayer(client()) == null);
    }

    @Test
    public void sharedPhotosPageWithTheSender() throws Exception {
        // Type 3002 with id 1 opens the photo list at id 1. The TV reports page 1 with 8451 and
        // then fetches /files/1.
        sender.send(8449, request(3002, 1, "", url));
        assertArrayEquals(intBE(1), sender.await(8451)); // the TV shows page 1 and says so
        until(() -> requested.contains("/files/1"));

        // 8451 with 2 from the sender turns the pager to page 2, which fetches /files/2.
        sender.send(8451, intBE(2));
        until(() -> pager() != null && pager().getCurrentItem() == 2);
        until(() -> requested.contains("/files/2"));

        // 8456 with 90 must fetch the photo again; the check passes only once /files/2 is logged
        // twice, because lastIndexOf then exceeds indexOf.
        sender.send(8456, intBE(90));
        until(() -> requested.lastIndexOf("/files/2") > requested.indexOf("/files/2")); // loaded again, turned
    }

    @Test
    public void photoTurnedBeforeTheListArrives() throws Exception {
        sender.send(8449, request(3002, 1, "", url));
        // Waits only until the list request has arrived. The server holds it for 500 ms, so the
        // turn comes before the list, and the page report of 1 must still be sent.
        until(() -> requested.contains("/files")); // the list is still on its way
        sender.send(8456, intBE(90));
        assertArrayEquals(intBE(1), sender.await(8451));
    }

    /**
     * The first connected user is the sender registered in setUp.
     */
    private long client() {
        return ConnectedUserManager.getInstance(app).getConnectedList().get(0).getClient();
    }

    private MediaShareManager media() {
        OnePlayerManager player = FourPlayerActivity.getPlayer(client());
        // Returns null until a tile exists, so until() conditions can call it before playback
        // begins.
        return player == null ? null : (MediaShareManager) player.getCurrentShareManager();
    }

    private ViewPager pager() {
        // A null instance is treated as no tile screen yet.
        FourPlayerActivity tiles = FourPlayerActivity.getInstance(null);
        return tiles == null ? null : find(tiles.getWindow().getDecorView(), ViewPager.class);
    }

    /**
     * Depth-first search that returns the first view of the given type, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Plays the host's part (main looper, the activities the app starts) until the condition holds. */
    private void until(BooleanSupplier condition) throws Exception {
        // Real-time limit of 10 s; each round advances the looper clock by 20 ms and sleeps 20 ms
        // of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            host();
            Thread.sleep(20);
        }
    }

    private void host() {
        // Moves the looper clock forward by 20 ms and runs the delayed tasks and frame callbacks
        // that fall due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // with its frames
        // Peeks first, so any other started activity, such as the ACTION_VIEW in the download
        // test, stays queued for the test to read.
        Intent started = shadowOf(app).peekNextStartedActivity();
        if (started != null && started.getComponent() != null
                && FourPlayerActivity.class.getName().equals(started.getComponent().getClassName())) {
            // Builds the tile from the app's own intent and takes that intent off the queue.
            tiles.add(Robolectric.buildActivity(FourPlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup());
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Values are inserted without escaping, so they must not contain quotes or backslashes. For
     * example, request(3004, 7, "notes.pdf", url) gives
     * {"url":"<url>","fileId":7,"fileType":3004,"fileName":"notes.pdf"}.
     */
    private static byte[] request(int fileType, int fileId, String fileName, String url) {
        return ("{\"url\":\"" + url + "\",\"fileId\":" + fileId + ",\"fileType\":" + fileType
                + ",\"fileName\":\"" + fileName + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses ByteBuffer's default big-endian order, so 90 becomes 00 00 00 5A.
     */
    private static byte[] intBE(int v) {
        return ByteBuffer.allocate(4).putInt(v).array();
    }

    /** A sender on TCP 6666: [int32 msgId][int32 length][payload], little-endian. */
    private class Sender {
        final Socket socket;
        /**
         * Each entry is {Integer id, byte[] payload}, added by the reader thread.
         */
        final BlockingQueue<Object[]> inbox = new LinkedBlockingQueue<>();

        Sender() throws Exception {
            // Connects to the receiver on port 6666, so startServer must have run first.
            socket = new Socket("127.0.0.1", 6666);
            Thread reader = new Thread(() -> {
                try {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The 8-byte header holds the id and then the payload length, both
                    // little-endian.
                    byte[] header = new byte[8];
                    while (true) {
                        // readFully throws once the socket closes, and the catch then ends the
                        // thread.
                        in.readFully(header);
                        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                        int id = h.getInt();
                        byte[] payload = new byte[h.getInt()];
                        in.readFully(payload);
                        inbox.add(new Object[]{id, payload});
                    }
                } catch (Exception closed) {
                    // the session ended
                }
            });
            // A daemon thread, so a reader blocked on an open socket does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        void send(int id, byte[] payload) throws Exception {
            OutputStream out = socket.getOutputStream();
            // For example, id 8449 with a 120-byte payload is sent as the header bytes 01 21 00 00
            // 78 00 00 00, followed by the payload.
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(payload.length).array());
            out.write(payload);
            out.flush();
        }

        /** Waits for msg id while playing the host's part: runs the main looper and the activities the app starts. */
        byte[] await(int id) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                host();
                Object[] msg = inbox.poll(20, TimeUnit.MILLISECONDS);
                // Messages with any other id are dropped rather than put back, so waiting for one
                // id discards everything that arrived before it.
                if (msg != null && (int) msg[0] == id) {
                    return (byte[]) msg[1];
                }
            }
            throw new AssertionError("no msg " + id);
        }
    }
}
