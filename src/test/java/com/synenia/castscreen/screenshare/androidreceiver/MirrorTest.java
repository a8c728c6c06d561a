/*
 * Drives FourPlayerActivity tiles from SenderClient connections made through SenderTestBase. Each
 * test connects senders, and mirror() sends message 8193 with a 1280 by 720 size and an audio
 * flag. It then checks the tile that FourPlayerActivity.getPlayer returns for that sender's client
 * id. Video is seen through a ShadowMediaCodec decoder, registered before each test, that records
 * input sizes in decoded. Audio is seen through ShadowAudioTrack listeners, which are removed in
 * finally so none outlives its test. Further tests cover tile buttons, a locked speaker session, a
 * second activity launch, and getInstance while an old screen backs out.
 */
package com.synenia.castscreen.screenshare.androidreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.FourPlayerActivity;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.player.mirror.MirrorShareManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 2: senders mirroring into the tiles of FourPlayerActivity, and the rules around it. */
public class MirrorTest extends SenderTestBase {
    /**
     * Sent as the payload of message 8194. Since the decoder only records input lengths, the test
     * waits for this array's length, 8, to show up in decoded.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};
    /**
     * Written in the codec callback and read in until conditions, so a CopyOnWriteArrayList keeps
     * both sides consistent. Each entry is the remaining byte count of one queued input buffer.
     */
    private final List<Integer> decoded = new CopyOnWriteArrayList<>();

    @Before
    public void decoder() {
        // Registers a video/avc decoder with 64 KiB input and output buffers. Its callback only
        // counts input bytes, so a test can see that data reached the codec without anything being
        // decoded.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> decoded.add(in.remaining())));
    }

    /**
     * Uses audio flag 1; phoneWithPcmAudioIsHeard passes 0 and then plays raw bytes.
     */
    private OnePlayerManager mirror(SenderClient sender, String name) throws Exception {
        return mirror(sender, name, 1);
    }

    /**
     * Reads the named user's client id before sending, then packs 1280, 720, 0, 0 and the audio
     * flag with SenderClient.be. It returns only after message 16391 arrives and the tile runs a
     * MirrorShareManager, so callers get a tile that is already mirroring.
     */
    private OnePlayerManager mirror(SenderClient sender, String name, int aacAudio) throws Exception {
        long id = user(name).getClient();
        sender.send(8193, SenderClient.be(1280, 720, 0, 0, aacAudio));
        assertTrue("the tile's surface size comes back", sender.await(16391).intLE(0) > 0);
        // getPlayer is keyed by the client id read before message 8193 went out.
        OnePlayerManager tile = FourPlayerActivity.getPlayer(id);
        assertTrue(tile.getCurrentShareManager() instanceof MirrorShareManager);
        return tile;
    }

    /**
     * Walks one mirror through video, audio, touch back, the side group, a cursor window, two size
     * swaps and the end of the session, in that order.
     */
    @Test
    public void mirrorPlaysInATileAndTouchesGoBack() throws Exception {
        SenderClient phone = connect("phone", 5);
        OnePlayerManager tile = mirror(phone, "phone");

        phone.send(8194, SPS);
        // Because the callback records input sizes, SPS.length appearing means the 8194 payload
        // reached the codec as one buffer.
        until(() -> decoded.contains(SPS.length));

        AtomicInteger played = new AtomicInteger();
        // Counts bytes written to any AudioTrack; the listener is static in the shadow, so it is
        // removed in finally.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0, 0x1F, (byte) 0xFC, 1, 2, 3};
            // The same frame goes out three times before the wait, which only needs some bytes to
            // be written, not a given count.
            phone.send(8195, adts).send(8195, adts).send(8195, adts);
            until(() -> played.get() > 0);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }

        // The render view is the first child of view_content_window. A down event at (0,0) on it
        // must come back to the phone as a 16-byte message 16392 whose first little-endian int is
        // 0.
        View render = ((ViewGroup) tile.getRootView().findViewById(R.id.view_content_window)).getChildAt(0);
        render.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        SenderClient.Msg touch = phone.await(16392);
        assertEquals(0, touch.intLE(0));
        assertEquals(16, touch.data.length);

        // After message 8459 carrying 1, the test waits for group_left of this tile to become
        // visible.
        phone.send(8459, SenderClient.le(1));
        until(() -> tile.getRootView().findViewById(R.id.group_left).getVisibility() == View.VISIBLE);

        // The cursor payload is 36 bytes: little-endian ints at offsets 4 to 20 and one at 32,
        // with the first four bytes left zero. The test only waits for a view to be added to the
        // app's window manager afterwards.
        phone.send(16640, SenderClient.le(640, 360, 1280, 720));
        byte[] cursor = new byte[32 + 4];
        ByteBuffer.wrap(cursor).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, 0).putInt(8, 0).putInt(12, 1)
                .putInt(16, 1).putInt(20, 4).putInt(32, 0xFF00FF00);
        phone.send(16641, cursor);
        // The shadow of the app's window service lists views added through it, which is how the
        // cursor window is seen.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        until(() -> !windows.getViews().isEmpty());

        View surface = ((ViewGroup) tile.getRootView().findViewById(R.id.view_content_window)).getChildAt(0);
        // Starting wider than tall for the 1280 by 720 mirror, message 8202 with 270 must make the
        // surface taller than wide, and 0 must turn it back. Each step is awaited before the next,
        // so the order is checked.
        until(() -> surface.getWidth() > surface.getHeight());
        phone.send(8202, SenderClient.be(270));
        until(() -> surface.getWidth() < surface.getHeight());
        phone.send(8202, SenderClient.be(0));
        until(() -> surface.getWidth() > surface.getHeight());

        // After message 8199 the tile must report no attached client.
        phone.send(8199);
        until(() -> !tile.isClientAttached());
    }

    /**
     * Uses audio flag 0. Exactly 640 written bytes for a 640-byte message 8195 shows the bytes
     * reach the track with nothing added or dropped.
     */
    @Test
    public void phoneWithPcmAudioIsHeard() throws Exception {
        SenderClient phone = connect("phone", 5);
        mirror(phone, "phone", 0);
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            phone.send(8195, new byte[640]);
            until(() -> played.get() == 640);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** A tap on a tile button; the host's turn after it lets ButterKnife's debounce take the next tap. */
    private View click(OnePlayerManager tile, int id) {
        View button = tile.getRootView().findViewById(id);
        button.performClick();
        host();
        // Returned so callers can check the button's own visibility after the tap, as with iv_max
        // and iv_min.
        return button;
    }

    /**
     * Display mode 4 is set before connecting, as in the other two-sender test, so each sender
     * gets its own tile.
     */
    @Test
    public void tileButtonsVolumeHideMaxAndMin() throws Exception {
        prefs.setDisplayMode(4);
        SenderClient first = connect("first", 5);
        SenderClient second = connect("second", 1);
        OnePlayerManager firstTile = mirror(first, "first");
        OnePlayerManager secondTile = mirror(second, "second");
        // At first only the first tile outputs sound.
        until(() -> firstTile.isNeedOutputSound() && !secondTile.isNeedOutputSound());

        click(secondTile, R.id.iv_volume);
        assertTrue("one tile sounds at a time", secondTile.isNeedOutputSound() && !firstTile.isNeedOutputSound());
        // A second tap on the same iv_volume turns that tile off again; whether the first tile
        // regains sound is not checked.
        click(secondTile, R.id.iv_volume);
        assertFalse(secondTile.isNeedOutputSound());

        View title = firstTile.getRootView().findViewById(R.id.view_connected_title);
        int shown = title.getVisibility();
        // Only checks that btn_hide flips the title's visibility, whichever state it started in.
        click(firstTile, R.id.btn_hide);
        assertTrue(title.getVisibility() != shown);

        // iv_max hides itself and sends message 8201 to the other sender, whose tile then
        // detaches. iv_min then hides itself, and the detached sender receives message 8200
        // carrying 20.
        assertEquals(View.GONE, click(firstTile, R.id.iv_max).getVisibility());
        second.await(8201);
        until(() -> !secondTile.isClientAttached());
        assertEquals(View.GONE, click(firstTile, R.id.iv_min).getVisibility());
        assertEquals("the sender closed by max is asked to mirror again", 20, second.await(8200).intLE(0));
    }

    /**
     * Message 8459 with 1 brings up group_right before the side buttons are tapped; keys come back
     * as message 16385 with a little-endian int.
     */
    @Test
    public void pptButtonsSendKeysOfTheActiveSide() throws Exception {
        SenderClient phone = connect("phone", 5);
        OnePlayerManager tile = mirror(phone, "phone");
        phone.send(8459, SenderClient.le(1));
        until(() -> tile.getRootView().findViewById(R.id.group_right).getVisibility() == View.VISIBLE);

        // btn_left_next sends 0xEF5C. Then btn_right_previous is tapped twice and only one 0xEF5B
        // is expected for both taps.
        click(tile, R.id.btn_left_next);
        assertEquals(0xEF5C, phone.await(16385).intLE(0));
        click(tile, R.id.btn_right_previous);
        click(tile, R.id.btn_right_previous);
        assertEquals("the first tap on the other side only moves the bar", 0xEF5B, phone.await(16385).intLE(0));
        click(tile, R.id.btn_right_esc);
        assertEquals(0xEF5E, phone.await(16385).intLE(0));
        // After settling, no further 16385 may be pending, which catches an extra key from any
        // tap.
        settle(100);
        assertFalse(phone.has(16385));
    }

    /**
     * The two tiles are distinct, and iv_close is pressed only once the second tile is shown.
     */
    @Test
    public void sendersShareTilesAndTheCloseButtonInterrupts() throws Exception {
        prefs.setDisplayMode(4);
        SenderClient first = connect("first", 5);
        SenderClient second = connect("second", 1);
        OnePlayerManager firstTile = mirror(first, "first");
        OnePlayerManager secondTile = mirror(second, "second");
        assertTrue(firstTile != secondTile);
        until(() -> secondTile.getRootView().getVisibility() == View.VISIBLE);

        // Closing one tile sends 8201 to its own sender only; the first tile must stay attached.
        secondTile.getRootView().findViewById(R.id.iv_close).performClick();
        second.await(8201);
        until(() -> !secondTile.isClientAttached());
        assertTrue(firstTile.isClientAttached());
    }

    /**
     * Waits until the session's speak client is the speaker before it sends message 4113.
     */
    @Test
    public void lockedSessionRefusesOtherSenders() throws Exception {
        SenderClient locked = connect("locked", 1);
        SenderClient other = connect("other", 1);
        SenderClient speaker = connect("speaker", 5);
        until(() -> ConnectedUserManager.getInstance(app).getSpeakClient() == user("speaker").getClient());
        // A 12-byte payload in ByteBuffer's default big-endian order: the locked sender's 8-byte
        // client id followed by the int 1. The locked sender then receives 8200.
        speaker.send(4113, ByteBuffer.allocate(12).putLong(user("locked").getClient()).putInt(1).array());
        locked.await(8200);
        // Another sender's 8193 is answered with 14 and then 8201, and no tile is made for its
        // client id.
        other.send(8193, SenderClient.be(1280, 720));
        other.await(14);
        other.await(8201);
        assertNull(FourPlayerActivity.getPlayer(user("other").getClient()));
    }

    /**
     * getInstance(null) gives the screen that was created for the mirror.
     */
    @Test
    public void aForeignSecondLaunchLeavesTheLivePlayerScreen() throws Exception {
        SenderClient phone = connect("phone", 5);
        mirror(phone, "phone");
        FourPlayerActivity live = FourPlayerActivity.getInstance(null);

        // A second FourPlayerActivity built directly is finishing after create. Destroying it must
        // leave the live screen as the instance.
        ActivityController<FourPlayerActivity> foreign = Robolectric.buildActivity(FourPlayerActivity.class).create();
        assertTrue(foreign.get().isFinishing());
        foreign.destroy();
        assertSame(live, FourPlayerActivity.getInstance(null));
    }

    /**
     * Once the backing screen has been finished and destroyed, the getInstance call that was
     * waiting on another thread must give null within 5 s.
     */
    @Test
    public void aScreenStillBackingOutAfterTwoSecondsIsFinishedAndDestroyedOnce() throws Exception {
        mirror(connect("phone", 5), "phone");
        ActivityController<FourPlayerActivity> live = players.get(players.size() - 1);
        live.get().backActivity(); // its 500 ms finish stays queued: the host's clock does not move
        // getInstance runs on its own thread so the test thread stays free to sleep, idle the
        // looper and destroy the old screen.
        FutureTask<FourPlayerActivity> next = new FutureTask<>(() -> FourPlayerActivity.getInstance(null));
        new Thread(next).start();
        // Sleeps 2.5 s of real time without moving the looper clock, so the queued 500 ms finish
        // cannot be what makes the screen finish; the idle then runs only work that is due now.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(live.get().isFinishing());
        live.pause().stop().destroy();
        assertNull(next.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void theUiThreadGetsNoScreenWhileTheOldOneBacksOut() throws Exception {
        mirror(connect("phone", 5), "phone");
        FourPlayerActivity old = players.get(players.size() - 1).get();
        old.backActivity();
        Thread watchdog = new Thread(() -> { // ends after 5 s a wait on the UI thread that nothing else could end
            SystemClock.sleep(5000);
            // Clearing the private isBacking field is the only way the wait ends here; getInstance
            // on the main thread must then still give null.
            ReflectionHelpers.setField(old, "isBacking", false);
        });
        watchdog.start();
        assertNull(FourPlayerActivity.getInstance(null));
    }

    @Test
    public void aPlayerScreenThatNeverComesUpGivesNoScreenInsteadOfAHang() throws Exception {
        // The host does not run here, so the started screen never reaches onPostResume.
        FutureTask<FourPlayerActivity> open = new FutureTask<>(() -> FourPlayerActivity.getInstance(app));
        // getInstance(app) runs on a separate thread and must give null within 10 s, so a screen
        // that never resumes cannot hang the caller.
        new Thread(open).start();
        assertNull(open.get(10, TimeUnit.SECONDS));
    }
}
