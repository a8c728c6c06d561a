/*
 * Plays DLNA casts through the video, music and image player activities and checks what they show
 * and report back to the engine as GENA events. setUp starts the render service and a loopback
 * HTTP server that serves WAV data built by wav(). Each test opens an activity with a
 * cast-and-play intent from open(), then drives it with action(), which sends engine commands as
 * the controller would. It waits, through waitFor and told, for the expected event strings. The
 * shared release latch keeps streaming handlers open until tearDown, which lets them go before the
 * server and the receiver are stopped.
 */
package com.synenia.castplay.dlna.player;

import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_PAUSE;
import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_PLAY;
import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_SEEK;
import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_STOP;
import static com.synenia.castplay.dlna.main.DlnaRenderServiceTest.ALLOWED;
import static com.synenia.castplay.dlna.main.DlnaRenderServiceTest.castAndPlay;
import static com.synenia.castplay.dlna.main.DlnaRenderServiceTest.didl;
import static com.synenia.castplay.dlna.main.DlnaRenderServiceTest.told;
import static com.synenia.castplay.dlna.main.DlnaRenderServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.synenia.castplay.dlna.jni.PlatinumReflection;
import com.synenia.castplay.dlna.main.DlnaRenderService;
import com.synenia.castplay.dlna.player.base.PlayerEngineListener;
import com.synenia.castplay.dlna.player.image.ImageActivity;
import com.synenia.castplay.dlna.player.music.MusicActivity;
import com.synenia.castplay.dlna.player.video.VideoActivity;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.MyApplication;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.views.VideoControlToolbarView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import stubs.dlna.ShadowPlatinumJniProxy;

/**
 * The players that RenderListener opens, playing through ExoPlayer (a PCM WAV decodes without
 * MediaCodec under Robolectric) and following the engine's actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class DlnaPlayersTest {
    /**
     * Started fresh in every setUp on an ephemeral loopback port, and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * Count of one: every handler blocked in awaitRelease waits here until tearDown counts it
     * down, so a held stream stays open for the whole test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private String base;

    /** A 16-bit mono 8 kHz WAV header announcing the given length, followed by the first seconds of silence. */
    private static byte[] wav(int declaredSeconds, int seconds) {
        // Data bytes the header announces: 16000 bytes per second (8000 samples of 2 bytes). For
        // 30 s this is 480000.
        int n = 16000 * declaredSeconds;
        // Only 44 + 16000 * seconds bytes are allocated. wav(30, 3) is 48044 bytes that announce
        // 30 s but carry 3 s, so a player reading a held stream expects more to come. The
        // zero-filled body is the silence.
        ByteBuffer b = ByteBuffer.allocate(44 + 16000 * seconds).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + n, the file length minus the 8-byte RIFF header. The fmt chunk is 16
        // bytes: PCM format 1, 1 channel, 8000 Hz, 16000 bytes/s, block align 2, 16 bits per
        // sample.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        // The header fields are written little-endian, as the buffer's order set them.
        return b.array();
    }

    @Before
    public void setUp() throws Exception {
        // Clears the GENA events recorded by the previous test, so told() only sees this test's
        // reports.
        ShadowPlatinumJniProxy.reset();
        // Registers ALLOWED as always allowed before any cast arrives from it.
        ConnectedUserManager.getInstance(RuntimeEnvironment.getApplication()).addAlwaysAllowUser(ALLOWED);
        // Creates the render service that the cast intents and engine actions go through.
        Robolectric.buildService(DlnaRenderService.class).create();
        // Loopback media server: /stream.wav sends 3 s of a 30 s track and then holds the
        // connection (playback goes on), /hang.wav never answers.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each held exchange blocks its thread in awaitRelease, so handlers need a pool that
        // grows, not a single thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/stream.wav", exchange -> {
            // A response length of 0 means a chunked body with no declared length, so the player
            // cannot tell where the stream ends.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav(30, 3));
            // Flushes so the 3 s of data reach the player now, while the connection stays open.
            out.flush();
            awaitRelease();
            exchange.close();
        });
        // Never sends headers, so a player opening this URL waits and never gets a duration.
        server.createContext("/hang.wav", exchange -> awaitRelease());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void awaitRelease() {
        try {
            // An interrupt ends the wait early and is swallowed, so the handler simply closes.
            release.await();
        } catch (InterruptedException ignored) {
        }
    }

    @After
    public void tearDown() {
        // Must come before stop so the blocked handlers return and stop(0) does not leave them
        // hanging.
        release.countDown();
        server.stop(0);
        stopReceiver();
    }

    /** RenderListener's ConnectedUserManager builds the app's AndroidReceiver; its servers go with the test. */
    public static void stopReceiver() {
        AndroidReceiver receiver = AndroidReceiver.getInstance(null);
        // Null when no receiver was built during the test.
        if (receiver != null) receiver.destroyServer();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, String url, String upnpClass)
            throws Exception {
        // setup() runs create, start and resume, so playback begins before the controller is
        // returned.
        return Robolectric.buildActivity(type, castAndPlay(url, didl(upnpClass), ALLOWED)).setup();
    }

    private static void action(int cmd, String value) {
        // The value goes in as a REL_TIME target with ALLOWED as the sender, the same path a
        // remote control command takes.
        PlatinumReflection.onActionReflection(cmd, value, "REL_TIME", ALLOWED);
    }

    @Test
    public void videoPlaysReportsAndFollowsPauseSeekAndStop() throws Exception {
        VideoActivity video = open(VideoActivity.class, base + "/stream.wav", "object.item.videoItem").get();
        VideoControlToolbarView toolbar = video.findViewById(R.id.view_control_toolbar);
        assertEquals("Clip", ((TextView) toolbar.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.prepare_panel).getVisibility());

        // A 30 s duration comes from the declared header length, even though only 3 s have
        // arrived.
        waitFor(() -> told("258:TRANSITIONING, 256:00:00:30, 258:PLAYING"));
        assertEquals(View.GONE, video.findViewById(R.id.prepare_panel).getVisibility());
        // The toolbar range is in milliseconds: 30 s gives 30000.
        assertEquals(30000, toolbar.getMax());
        waitFor(() -> told("257:00:00:0"));    // the position, once a second

        // In the first 4 s of playback a seek below 4 s is ignored; a later target is taken.
        action(MEDIA_RENDER_CTL_MSG_SEEK, "00:00:01");
        // Runs anything the ignored seek posted, so a wrong jump to 1000 would show before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(1000, toolbar.getProgress());
        action(MEDIA_RENDER_CTL_MSG_SEEK, "00:00:12");
        waitFor(() -> toolbar.getProgress() == 12000);

        action(MEDIA_RENDER_CTL_MSG_PAUSE, "");
        waitFor(() -> told("258:PAUSED_PLAYBACK") && toolbar.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, toolbar.getBtnPlay().getVisibility());
        action(MEDIA_RENDER_CTL_MSG_PLAY, "1");
        waitFor(() -> {
            String events = ShadowPlatinumJniProxy.getGenaEvents().toString();
            // Only events after the pause are searched, so the PLAYING reported before the pause
            // does not count.
            return events.substring(events.indexOf("PAUSED_PLAYBACK")).contains("258:PLAYING");
        });

        action(MEDIA_RENDER_CTL_MSG_STOP, "");
        // Stop both reports a zeroed position and finishes the activity.
        waitFor(() -> told("258:STOPPED, 257:00:00:00") && video.isFinishing());
    }

    @Test
    public void centreKeyOnHiddenToolbarOnlyShowsIt() throws Exception {
        VideoActivity video = open(VideoActivity.class, base + "/stream.wav", "object.item.videoItem").get();
        VideoControlToolbarView toolbar = video.findViewById(R.id.view_control_toolbar);
        // Waits for the toolbar to hide while playing, so the key press finds it hidden.
        waitFor(() -> told("258:PLAYING") && toolbar.getVisibility() != View.VISIBLE);
        video.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // The same centre key did not toggle playback.
        assertTrue("still playing", ReflectionHelpers.<Boolean>getField(video, "isPlaying"));
    }

    @Test
    public void liveStreamWithoutDurationHidesSeeking() throws Exception {
        ActivityController<VideoActivity> controller =
                open(VideoActivity.class, base + "/hang.wav", "object.item.videoItem");
        VideoActivity video = controller.get();
        // hang.wav never answers, so the player stays in TRANSITIONING and the test prepares it by
        // hand.
        waitFor(() -> told("258:TRANSITIONING"));
        // Prepared as the player reports it: a stream that has no duration is live.
        PlayerEngineListener player = ReflectionHelpers.getField(video, "mPlayEngineListener");
        // A null argument here stands for a stream that has no duration.
        player.onTrackPrepareComplete(null);
        assertEquals(View.GONE, video.findViewById(R.id.rg_speed).getVisibility());
        VideoControlToolbarView toolbar = video.findViewById(R.id.view_control_toolbar);
        action(MEDIA_RENDER_CTL_MSG_SEEK, "00:00:12");
        shadowOf(Looper.getMainLooper()).idle();
        // The duration is reported as zero, and the seek leaves progress at 0.
        assertTrue(told("256:00:00:00"));
        assertEquals(0, toolbar.getProgress());
    }

    @Test
    public void musicPlaysWithItsToolbarAndClosesWhenTheTrackEnds() throws Exception {
        // A real 3 s file whose declared length matches its data, so playback reaches the end.
        File file = File.createTempFile("song", ".wav");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav(3, 3));
        }
        MusicActivity music = open(MusicActivity.class, Uri.fromFile(file).toString(), "object.item.audioItem").get();
        assertEquals("Clip", ((TextView) music.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Band", ((TextView) music.findViewById(R.id.tv_artist)).getText().toString());
        waitFor(() -> told("258:TRANSITIONING, 256:00:00:03, 258:PLAYING"));
        // The track ending on its own, with no STOP action, both reports STOPPED and finishes the
        // activity.
        waitFor(() -> told("258:STOPPED, 257:00:00:00") && music.isFinishing());
    }

    @Test
    public void musicBarsThreadEndsWithTheActivity() throws Exception {
        ActivityController<MusicActivity> controller =
                open(MusicActivity.class, base + "/stream.wav", "object.item.audioItem");
        waitFor(() -> told("258:PLAYING"));
        // The bars view's worker thread, read before destroy so the test can join it afterwards.
        Thread bars = ReflectionHelpers.getField(controller.get().findViewById(R.id.dynamic_effects), "myThread");
        controller.pause().stop().destroy();
        // Gives the thread up to 2 s to end after destroy.
        bars.join(2000);
        assertFalse(bars.isAlive());
    }

    @Test
    public void imageIsShownAndClosesOnStop() throws Exception {
        ActivityController<ImageActivity> controller =
                open(ImageActivity.class, base + "/pic.png", "object.item.imageItem");
        // Only the PLAYING report is awaited; no image data is checked.
        waitFor(() -> told("258:PLAYING"));
        action(MEDIA_RENDER_CTL_MSG_STOP, "");
        waitFor(() -> controller.get().isFinishing());
        // STOPPED is awaited only after pause and stop run, once the activity is finishing.
        controller.pause().stop();
        waitFor(() -> told("258:STOPPED"));
    }

    @Test
    public void videoOnTopIsTheTopActivity() throws Exception {
        MyApplication app = MyApplication.getInstance();
        // A plain activity registered first, so VideoActivity has something beneath it on the
        // stack.
        app.addActivity(Robolectric.buildActivity(Activity.class).get());
        ActivityController<VideoActivity> video = open(VideoActivity.class, base + "/hang.wav", "object.item.videoItem");
        assertTrue(app.isTopActivity("VideoActivity"));
        video.pause().stop();
        // Once paused and stopped, the video no longer counts as the top activity.
        assertFalse(app.isTopActivity("VideoActivity"));
    }
}
