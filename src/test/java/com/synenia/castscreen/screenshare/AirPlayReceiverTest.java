/*
 * Drives the AirPlay receiver the way the SDK does, one message at a time, and checks the users,
 * tiles, dialogs and shadowed SDK calls that follow. activated() opens the gate and builds the
 * receiver. sdk() runs one messageReceiver call on its own thread, while pumpUntil() idles the
 * main looper and builds the FourPlayerActivity instances the app asks to start. Consent prompts
 * run on the SDK thread's looper, so answer() and confirmedVideoReplacesTheMirror post clicks to
 * that looper. tearDown quits such a looper before anything else, then closes the gate, stops the
 * receiver and clears the singletons, so each test begins from a fresh state.
 */
package com.synenia.castscreen.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.airplay.xindawn.MusicActivity;
import com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnReceiver;
import com.synenia.castscreen.screenshare.airplay.xindawn.XinDawnSingleReceiver;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectTipDialogManager;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUser;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.connectedmanager.enums.AgreeResult;
import com.synenia.castscreen.screenshare.player.ClientMode;
import com.synenia.castscreen.screenshare.player.OnePlayerManager;
import com.synenia.castscreen.screenshare.player.media.MediaShareManager;
import com.synenia.castscreen.screenshare.player.mirror.MirrorShareManager;
import com.synenia.castscreen.screenshare.player.photo.PhotoShareManager;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.stubs.airplay.ShadowXinDawnReceiver;
import com.synenia.castscreen.stubs.airplay.ShadowXinDawnSingleReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * AirPlay jobs driven as the SDK drives them. Each test begins behind the activation gate: a supplier and a code
 * stored as ActivateUtils stores them on success, the receiver built through AirplayBuilder as ScreenShareService
 * builds it, and the receiver's own messageReceiver called on an SDK thread while the test plays the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class AirPlayReceiverTest {
    /**
     * The default sender, which newChannel(true) adds to the always-allow list.
     */
    static final String IP = "10.0.0.7";
    static final long ID = 10007L;
    // a sender never allowed before (the allow lists live as long as the app)
    static final String IP2 = "10.0.0.9";
    static final long ID2 = 10009L;
    /**
     * The sender the next sdk() call and tile() use; newChannel(false) and some tests switch it to
     * IP2/ID2.
     */
    String ip = IP;
    long id = ID;
    /**
     * Registered with ShadowMediaPlayer in setUp as a 60 s clip, which is where the duration
     * answer comes from.
     */
    static final String URL = "http://127.0.0.1:7000/movie.mp4";

    Application app;
    PreferenceUtils prefs;
    AirPlayReceiver receiver;
    /**
     * Every activity built by the test. tearDown destroys any that is still alive.
     */
    final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Every start request the app made, in order. Robolectric only records them, so they are
     * collected here.
     */
    final List<Intent> started = new ArrayList<>();
    /**
     * Written on the codec's callback thread and read by the test thread, hence a copy-on-write
     * list.
     */
    final List<Integer> decoded = new CopyOnWriteArrayList<>();
    /**
     * The last SDK thread started, so tearDown can quit its looper if it is still waiting on a
     * prompt.
     */
    Thread sdkThread;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceUtils.getInstance(app);
        ShadowXinDawnReceiver.reset();
        ShadowXinDawnSingleReceiver.reset();
        // A fake AVC decoder with 64 KB buffers that records how many bytes each input buffer
        // holds. Frames of 100 and 200 bytes give [100, 200].
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> decoded.add(in.remaining())));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // an SDK thread still waiting in the consent prompt's looper would hold FourPlayerActivity.getInstance
        if (sdkThread != null && sdkThread.isAlive()) {
            // Null if the thread never prepared a looper, in which case the join alone waits for
            // it.
            Looper l = sdkLooper(sdkThread);
            if (l != null) l.quit();
            sdkThread.join(8000);
        }
        // Activities that were already destroyed, for example by pumpUntil, are skipped.
        for (ActivityController<?> c : activities) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        // the gate closes before the receiver goes: a late tile refresh (refreshPlayerLayout) would rebuild it
        prefs.setAirPlaySupplier("ktc");
        prefs.setAirPlayActivateCode(null);
        if (receiver != null) receiver.stopServer();
        // Iterates over a copy because removeConnected changes the connected list.
        for (ConnectedUser u : new ArrayList<>(ConnectedUserManager.getInstance(app).getConnectedList())) {
            ConnectedUserManager.getInstance(app).removeConnected(u.getClient());
        }
        // a fresh process per test: the file-share server (18881) and the singletons bound to the receiver go
        AndroidReceiver android = ReflectionHelpers.getStaticField(AndroidReceiver.class, "instance");
        if (android != null) android.destroyServer();
        ReflectionHelpers.setStaticField(ConnectTipDialogManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ConnectedUserManager.class, "instance", null);
        // Drops the AVC decoder added in setUp, so the next test registers it afresh.
        ShadowMediaCodec.clearCodecs();
        ShadowLooper.idleMainLooper();
    }

    /** Behind the gate: what ActivateUtils stores when the activation server answers code 0. */
    AirPlayReceiver activated(String supplier) {
        // Supplier and code must both be stored before build; with the default "ktc" supplier
        // build returns null.
        prefs.setAirPlaySupplier(supplier);
        prefs.setAirPlayActivateCode("ACODE-1");
        receiver = AirplayBuilder.build(app);
        // the app makes these on its main thread long before an AirPlay sender comes
        ConnectedUserManager.getInstance(app).setSingleAllowUserIp("0.0.0.0");
        ConnectTipDialogManager.getInstance(app);
        return receiver;
    }

    /** One SDK callback on an SDK thread. */
    long sdk(String msg, String value, int x, int y) throws Exception {
        AtomicLong result = new AtomicLong();
        // The cast is chosen by the receiver's type: the "xindawn" supplier gives XinDawnReceiver,
        // and "xindawn_single" gives XinDawnSingleReceiver.
        Thread t = sdkThread = new Thread(() -> result.set(receiver instanceof XinDawnReceiver
                ? ((XinDawnReceiver) receiver).messageReceiver(msg, ip, value, x, y)
                : ((XinDawnSingleReceiver) receiver).messageReceiver(msg, ip, value, x, y)), "sdk");
        t.start();
        // The main thread is pumped while the SDK thread runs, because the receiver posts work
        // there and may wait for it. Gives up after 15 s.
        pumpUntil(() -> !t.isAlive(), 15000);
        // If the thread is still running at the timeout, this returns whatever has been set so
        // far, 0 by default.
        return result.get();
    }

    /** Plays the main thread: idles its looper and creates the activities the app starts (Robolectric only records them). */
    boolean pumpUntil(BooleanSupplier done, long ms) {
        // The deadline is checked after each round, so at least one round always runs even with ms
        // of 0.
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(i);
                if (FourPlayerActivity.class.getName().equals(i.getComponent().getClassName())) {
                    // Only FourPlayerActivity is built here. Other activities, such as the music
                    // screen, stay as recorded intents for the test to build.
                    activities.add(Robolectric.buildActivity(FourPlayerActivity.class, i).setup());
                }
            }
            // and ends the ones that finish (the last tile closed), as the system would
            for (ActivityController<?> c : activities) {
                // A finishing activity is destroyed here, as the system would, so tile() sees its
                // players go.
                if (c.get().isFinishing() && !c.get().isDestroyed()) c.pause().stop().destroy();
            }
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
            // A 5 ms pause between rounds lets the SDK and codec threads make progress. An
            // interrupt ends the wait with false.
            try { Thread.sleep(5); } catch (InterruptedException e) { return false; }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    void newChannel(boolean allowed) throws Exception {
        if (allowed) {
            ConnectedUserManager.getInstance(app).addAlwaysAllowUser(IP);
        } else {
            // The second sender has never been allowed, so its consent is asked for.
            ip = IP2;
            id = ID2;
        }
        sdk("AirPlayNewChannel", null, 0, 0);
        sdk("AirPlayDeviceName", "Phone", 0, 0);
        if (!allowed) {
            // a sender refused before (a new user starts as ALWAYS_AGREE) has to be asked again
            ConnectedUserManager.getInstance(app).getUserByClient(id).setAgreeResult(AgreeResult.CANCEL);
        }
    }

    Object tile() {
        // Null once the tile for this sender is closed or was never opened.
        OnePlayerManager p = FourPlayerActivity.getPlayer(id);
        return p == null ? null : p.getCurrentShareManager();
    }

    Intent lastStarted(Class<?> cls) {
        // Searches from the newest start request back, so a repeated start of the same class
        // returns the latest one.
        for (int i = started.size() - 1; i >= 0; i--) {
            if (cls.getName().equals(started.get(i).getComponent().getClassName())) return started.get(i);
        }
        return null;
    }

    // job 8
    @Test
    public void gateHoldsWithDefaultSupplierAndFailedStart() {
        assertEquals("ktc", prefs.getAirPlaySupplier());
        assertNull(AirplayBuilder.build(app));
        AirPlayReceiver r = activated("xindawn");
        // A negative return means the render failed to start. The asserts that follow show the
        // stored code and supplier stay as they were.
        assertTrue(r.startMediaRender() < 0);
        assertFalse(r.isActivate());
        assertFalse(prefs.getAirplayRunning());
        assertEquals("ACODE-1", prefs.getAirPlayActivateCode());
        assertEquals("xindawn", prefs.getAirPlaySupplier());
    }

    // job 1
    @Test
    public void channelLifeListsAndRemovesTheSender() throws Exception {
        activated("xindawn");
        sdk("AirPlayNewChannel", null, 0, 0);
        // An empty device name falls back to the app's placeholder name.
        sdk("AirPlayDeviceName", "", 0, 0);
        ConnectedUser user = ConnectedUserManager.getInstance(app).getUserByClient(ID);
        assertEquals(ClientMode.AirPlay, user.getClientMode());
        assertEquals(app.getString(R.string.str_user_null_name), user.getName());
        // Binding the channel's buffer is recorded as an SDK call that names the sender's IP.
        assertTrue(ShadowXinDawnReceiver.calls.contains("jniBindBuf(" + IP + ")"));
        sdk("AirPlayStopChannel", null, 0, 0);
        assertNull(ConnectedUserManager.getInstance(app).getUserByClient(ID));
    }

    // two senders leave one after the other: the second is removed too
    @Test
    public void bothSendersAreRemovedWhenTheyLeave() throws Exception {
        activated("xindawn");
        sdk("AirPlayNewChannel", null, 0, 0);
        ip = IP2;
        // The second channel is opened and then stopped first. The check is that the first sender
        // is still removed afterwards.
        sdk("AirPlayNewChannel", null, 0, 0);
        sdk("AirPlayStopChannel", null, 0, 0);
        ip = IP;
        sdk("AirPlayStopChannel", null, 0, 0);
        assertNull(ConnectedUserManager.getInstance(app).getUserByClient(ID));
    }

    // job 2: an allowed sender's mirror plays in a tile fed by the SDK's frames
    @Test
    public void mirrorOpensATileAndFramesReachTheDecoder() throws Exception {
        activated("xindawn");
        newChannel(true);
        sdk("AirPlayMirrorResolution", null, 1280, 720);
        // The receiver tells the SDK the media is ready only after the tile exists, so waiting for
        // this call means the tile can be checked next.
        assertTrue(pumpUntil(() -> ShadowXinDawnReceiver.calls.contains("setMediaReady(" + IP + ", true)"), 5000));
        assertTrue(tile() instanceof MirrorShareManager);
        sdk("AirPlayMirrorPlay", null, 100, 0);
        sdk("AirPlayMirrorProcess", null, 200, 0);
        // Each x value becomes one input buffer of that many bytes, in the order the messages
        // came.
        assertEquals(List.of(100, 200), decoded);
        sdk("AirPlayMirrorStop", null, 0, 0);
        assertTrue(pumpUntil(() -> tile() == null, 2000));
        // Ending the mirror closes the tile but leaves the sender's channel open.
        assertFalse(ShadowXinDawnReceiver.calls.contains("channelShutDownNative(" + IP + ")"));
    }

    // job 2: a sender not allowed yet is asked; cancel shuts the channel, allow always opens the tile
    @Test
    public void mirrorConsentDecidesThroughDealDialogResult() throws Exception {
        activated("xindawn");
        newChannel(false);
        sdk("AirPlayMirrorResolution", null, 1280, 720);
        // The refuse button. It is clicked while sdk() has already returned, so the shutdown call
        // is awaited by pumping.
        ShadowDialog.getLatestDialog().findViewById(R.id.connect_tip_button_3).performClick();
        assertTrue(pumpUntil(() -> ShadowXinDawnReceiver.calls.contains("channelShutDownNative(" + ip + ")"), 3000));
        assertNull(tile());

        // A refused sender asks again on its next request, so a second prompt comes up.
        sdk("AirPlayMirrorResolution", null, 1280, 720);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.connect_tip_button_2).performClick();
        assertTrue(pumpUntil(() -> tile() instanceof MirrorShareManager, 5000));
        // Allow always adds the sender's IP to the always-allow list.
        assertTrue(ConnectedUserManager.getInstance(app).isAlwaysAllowUser(ip));
    }

    // job 3
    @Test
    public void urlVideoPlaysInATileAndAnswersTheSender() throws Exception {
        activated("xindawn");
        newChannel(true);
        // Same URL with an extra prefix; the ShadowMediaPlayer entry matches the URL without it.
        sdk("AirPlayVideoOpen", "RTDATA://" + URL, 0, 0);
        assertTrue(pumpUntil(() -> tile() instanceof MediaShareManager && ((MediaShareManager) tile()).isPlaying(), 3000));
        assertEquals(60000, sdk("AirPlayVideoGetDuration", null, 0, 0));
        assertEquals(1, sdk("AirPlayVideoIsPlaying", null, 0, 0));
        // The seek value is in seconds, while the answers are in milliseconds: 12 gives a position
        // of 12000.
        sdk("AirPlayVideoSeek", null, 12, 0);
        assertEquals(12000, sdk("AirPlayVideoGetPosition", null, 0, 0));
        sdk("AirPlayVideoPause", null, 0, 0);
        assertEquals(0, sdk("AirPlayVideoIsPlaying", null, 0, 0));
        // State changes are also pushed to the SDK.
        assertTrue(ShadowXinDawnReceiver.calls.toString().contains("updateState("));
        sdk("AirPlayVideoStop", null, 0, 0);
        assertTrue(pumpUntil(() -> tile() == null, 2000));
    }

    // Through either receiver a paused video answers IsPaused 1, playing again 0
    @Test
    public void pausedVideoAnswersIsPausedUntilPlayedAgain() throws Exception {
        for (String supplier : new String[]{"xindawn", "xindawn_single"}) {
            activated(supplier);
            newChannel(true);
            sdk("AirPlayVideoOpen", URL, 0, 0);
            assertTrue(pumpUntil(() -> tile() instanceof MediaShareManager && ((MediaShareManager) tile()).isPlaying(), 3000));
            sdk("AirPlayVideoPause", null, 0, 0);
            // The supplier name is the failure message, so a failure shows which receiver broke.
            assertEquals(supplier, 1, sdk("AirPlayVideoIsPaused", null, 0, 0));
            sdk("AirPlayVideoPlay", null, 0, 0);
            assertEquals(supplier, 0, sdk("AirPlayVideoIsPaused", null, 0, 0));
            sdk("AirPlayVideoStop", null, 0, 0);
            assertTrue(pumpUntil(() -> tile() == null, 2000));
            receiver.stopServer(); // the receivers share one instance: the next supplier builds its own
        }
    }

    // job 4
    @Test
    public void photoShowsInAPhotoTile() throws Exception {
        activated("xindawn");
        newChannel(true);
        sdk("AirPlayVideoShowPhoto", "/sdcard/photo.jpg", 0, 0);
        // No pumping is needed: the photo tile is in place when the message returns.
        assertTrue(tile() instanceof PhotoShareManager);
    }

    // job 5: the music screen after its delay, fed with metadata, cover art and PCM, closed by AudioDestroy
    @Test
    public void musicScreenFollowsTheAudioSession() throws Exception {
        ActivityController<MusicActivity> controller = musicScreen();
        MusicActivity screen = controller.get();
        sdk("AirPlayAudioSetMetadata", "<dc:title>Song</dc:title><upnp:artist>Band</upnp:artist>", 0, 0);
        sdk("AirPlayAudioSetCoverart", cover(), 0, 0);
        // Later starts for the screen carry the metadata and cover. They are delivered as new
        // intents to the running instance.
        for (Intent i : started.subList(1, started.size())) controller.newIntent(i); // SINGLE_TOP
        // The artist is shown between dashes, built from the upnp:artist element.
        assertEquals("- Band -", ((TextView) screen.findViewById(R.id.tv_artist)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.iv_album)).getDrawable());
        List<Integer> pcm = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.add(data.length));
        sdk("AirPlayAudioProcess", null, 4096, 0);
        // One AudioProcess message of x = 4096 becomes one 4096-byte write to the AudioTrack.
        assertEquals(List.of(4096), pcm);
        sdk("AirPlayAudioDestroy", null, 0, 0);
        // Finishing comes after a delay, so 2.5 s of main-looper time are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(screen.isFinishing());
    }

    // job 5 and the EXTRA_IP slip: the music screen knows its sender, so Exit and leaving shut the channel down
    @Test
    public void musicScreenExitAndLeavingShutTheChannel() throws Exception {
        ActivityController<MusicActivity> screen = musicScreen();
        screen.get().findViewById(R.id.btn_exit_cast).performClick();
        assertTrue(screen.get().isFinishing());
        // remove both checks the call was made and drops it, so the check after leaving proves a
        // second call.
        assertTrue(ShadowXinDawnReceiver.calls.remove("channelShutDownNative(" + IP + ")"));
        // A second screen is built from the same start intent, so it knows the same sender.
        screen = Robolectric.buildActivity(MusicActivity.class, started.get(0)).setup();
        activities.add(screen);
        // Leaving through pause and stop, with no button click, also shuts the channel.
        screen.pause().stop();
        assertTrue(ShadowXinDawnReceiver.calls.contains("channelShutDownNative(" + IP + ")"));
    }

    ActivityController<MusicActivity> musicScreen() throws Exception {
        activated("xindawn");
        newChannel(true);
        sdk("AirPlayAudioInit", null, 0, 0);
        // The music screen is not started at once.
        assertNull(lastStarted(MusicActivity.class));
        // Runs 3.5 s of main-looper time to pass the start delay. pumpUntil then collects the
        // start request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        pumpUntil(() -> lastStarted(MusicActivity.class) != null, 1000);
        // Drops the earlier start requests, so started holds only music-screen intents and index 0
        // is this one.
        started.removeIf(i -> !MusicActivity.class.getName().equals(i.getComponent().getClassName()));
        assertEquals(1, started.size());
        // The sender's IP travels in the "ip" extra; the Exit and leaving test relies on it.
        assertEquals(IP, started.get(0).getStringExtra("ip"));
        ActivityController<MusicActivity> c = Robolectric.buildActivity(MusicActivity.class, started.get(0)).setup();
        activities.add(c);
        return c;
    }

    String cover() throws Exception {
        File file = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 blank PNG; only that the cover gets decoded and shown matters.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    // job 6
    @Test
    public void volumeFollowsTheSettingOrToasts() throws Exception {
        activated("xindawn");
        newChannel(true);
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        sdk("AirPlayAudioSetVolume", null, 5, 0);
        // The x value is applied as the music stream volume: 5 gives 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        prefs.setVolume(false);
        sdk("AirPlayAudioSetVolume", null, 9, 0);
        // With the volume setting off, the volume stays put and a toast is shown.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(app.getString(R.string.str_toast_unable_volume), ShadowToast.getTextOfLatestToast());
        // Restores the setting, since the preferences object outlives this test.
        prefs.setVolume(true);
    }

    // job 7
    @Test
    public void nameScreenCodeAndResolutionReachTheSdk() {
        activated("xindawn");
        prefs.setDeviceName("Living room");
        prefs.setScreenCodeSwitch(true);
        prefs.setScreenCode("4321");
        receiver.notifyNameChange();
        receiver.notifyScreenCode();
        // With 0, the asserts expect 1920x1080 at 30 fps to be sent.
        receiver.setUpdateResolution(0);
        assertTrue(ShadowXinDawnReceiver.calls.contains("changeFriendName(Living room)"));
        assertTrue(ShadowXinDawnReceiver.calls.contains("changePassword(4321)"));
        assertTrue(ShadowXinDawnReceiver.calls.contains("setResolutions(1920, 1080)"));
        assertTrue(ShadowXinDawnReceiver.calls.contains("setFps(30)"));
        // Turns the screen code back off after the test.
        prefs.setScreenCodeSwitch(false);
    }

    // slip (3003): a video the sender confirms while its mirror tile is up stops the mirror and plays at once
    @Test
    public void confirmedVideoReplacesTheMirror() throws Exception {
        activated("xindawn");
        newChannel(false);
        sdk("AirPlayMirrorResolution", null, 1280, 720);
        Dialog asked = ShadowDialog.getLatestDialog();
        // Allow once.
        asked.findViewById(R.id.connect_tip_button_1).performClick(); // allow once
        assertTrue(pumpUntil(() -> tile() instanceof MirrorShareManager, 5000));
        // the video is asked for only when the sender is neither allowed nor sharing: the single grant is
        // gone (as the 5 s clear leaves it) and the share flag is off (ConnectedUserManager.stopMirror)
        ConnectedUserManager.getInstance(app).setSingleAllowUserIp("");
        ConnectedUserManager.getInstance(app).stopMirror(id);
        // Run by hand instead of through sdk(), which would block until the thread ends while the
        // prompt is waiting for an answer.
        Thread t = sdkThread = new Thread(() -> ((XinDawnReceiver) receiver).messageReceiver("AirPlayVideoOpen", ip, URL, 0, 0), "sdk");
        t.start();
        // The prompt waits on a looper of the SDK thread's own, so the test waits both for that
        // looper and for a new dialog that is showing.
        assertTrue(pumpUntil(() -> sdkLooper(t) != null && ShadowDialog.getLatestDialog() != asked
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        // allow once, clicked on the SDK thread whose looper runs the prompt
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The click must run on the looper that owns the prompt; clicking from the test thread
        // would not be handled there.
        new Handler(sdkLooper(t)).post(() -> prompt.findViewById(R.id.connect_tip_button_1).performClick());
        long begin = System.currentTimeMillis();
        assertTrue(pumpUntil(() -> !t.isAlive(), 10000));
        assertTrue(tile() instanceof MediaShareManager);
        // Playback must start within 3 s of the answer.
        assertTrue(System.currentTimeMillis() - begin < 3000);
    }

    // a sender refused once asks again on the same SDK thread, whose Looper the first prompt quit: the second
    // prompt still waits for the answer, and allow once shows the photo
    @Test
    public void promptAskedAgainOnTheSameSdkThreadWaitsForTheAnswer() throws Exception {
        activated("xindawn");
        newChannel(false);
        Thread t = sdkThread = new Thread(() -> {
            // Both requests run on one thread. The second prompt runs after the first prompt has
            // quit this thread's looper.
            for (int i = 0; i < 2; i++) {
                ((XinDawnReceiver) receiver).messageReceiver("AirPlayVideoShowPhoto", ip, "/sdcard/photo.jpg", 0, 0);
            }
        }, "sdk");
        t.start();
        // The first prompt is refused; the second is then allowed once.
        Dialog refused = answer(null, R.id.connect_tip_button_3);
        answer(refused, R.id.connect_tip_button_1);
        assertTrue(pumpUntil(() -> !t.isAlive() && tile() instanceof PhotoShareManager, 5000));
    }

    /** Waits for a prompt other than `before` and clicks `button` on the thread whose Looper runs it. */
    Dialog answer(Dialog before, int button) {
        // Waits up to 3 s for a prompt that is not `before` and is showing. This avoids clicking a
        // dialog the previous answer already closed.
        assertTrue(pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing(), 3000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The dialog's own handler gives the looper of the thread that created it, which may be an
        // SDK thread rather than the main one.
        Handler own = ReflectionHelpers.getField(prompt, "mHandler");
        new Handler(own.getLooper()).post(() -> prompt.findViewById(button).performClick());
        return prompt;
    }

    static Looper sdkLooper(Thread t) {
        // Null if the thread has not prepared a looper yet or its looper is gone.
        for (Looper l : ShadowLooper.getAllLoopers()) if (l.getThread() == t) return l;
        return null;
    }
}
