/*
 * Drives the DLNA renderer service under Robolectric against a shadowed Platinum engine. A test
 * starts the service, feeds actions through PlatinumReflection.onActionReflection as the engine
 * would, and then checks what the app did (player activity started, volume or mute changed,
 * consent dialog shown) and which GENA events the shadow recorded. setUp resets the shadow and
 * makes ALLOWED an always-allowed sender, so its actions open players directly, while other
 * addresses first get the consent dialog. Most checks poll with waitFor because broadcasts and
 * delayed starts are posted to the main looper.
 */
package com.synenia.castplay.dlna.main;

import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_GET_VOLUME;
import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_PLAY;
import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_SET_AV_URL;
import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_SET_MUTE;
import static com.synenia.castplay.dlna.jni.PlatinumReflection.MEDIA_RENDER_CTL_MSG_SET_VOLUME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.synenia.castplay.dlna.jni.PlatinumReflection;
import com.synenia.castplay.dlna.model.DlnaMediaModelFactory;
import com.synenia.castplay.dlna.player.base.DLNAGenaEventBrocastFactory;
import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.ScreenShareService;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.dlna.ShadowPlatinumJniProxy;

/**
 * The renderer service, the engine's actions as RenderListener takes them, and the state sent back.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaRenderServiceTest {
    public static final String ALLOWED = "127.0.0.20";
    private Application app;
    private PreferenceUtils prefs;

    /**
     * Runs after every test, even a failing one.
     */
    @After
    public void tearDown() {
        com.synenia.castplay.dlna.player.DlnaPlayersTest.stopReceiver();
    }

    @Before
    public void setUp() {
        // Clears run state, start count and recorded events, so
        // newDeviceNameRestartsTheEngineUnderIt can expect a start count of exactly 2.
        ShadowPlatinumJniProxy.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceUtils.getInstance(app);
        ConnectedUserManager.getInstance(app).addAlwaysAllowUser(ALLOWED);
    }

    /** DIDL-Lite metadata as a controller sends it with SetAVTransportURI. */
    public static String didl(String upnpClass) {
        // The dc:title value is what the player tests read back as the title; upnpClass decides
        // which player opens.
        return "<DIDL-Lite><item id=\"1\"><dc:title>Clip</dc:title><upnp:artist>Band</upnp:artist>"
                + "<upnp:class>" + upnpClass + "</upnp:class></item></DIDL-Lite>";
    }

    /** Idles the main looper (where broadcasts and delayed starts run) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once more in assertTrue after the loop, so one that becomes
        // true on the last round passes, and a 5 s timeout fails the test instead of returning
        // quietly.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // idleFor moves the looper clock ahead by 20 ms each round, so delayed posts come due
            // quickly; the 5 ms sleep gives other threads, such as the engine thread in consent,
            // real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static boolean told(String event) {
        // This is a substring match on the list's text, so "258:STOPPED, 257:00:00:00" matches
        // only when those events are adjacent and in that order. A short value such as "259:3"
        // would also match "259:30".
        return ShadowPlatinumJniProxy.getGenaEvents().toString().contains(event);
    }

    private ServiceController<DlnaRenderService> startService() throws InterruptedException {
        // The intent MainActivity.startServices sends.
        Intent intent = new Intent(app, DlnaRenderService.class)
                .putExtra("com.synenia.dlna.action_name", "com.synenia.dlna.start_engine");
        // create then startCommand with start id 1 matches a first start delivered by the system.
        ServiceController<DlnaRenderService> service =
                Robolectric.buildService(DlnaRenderService.class, intent).create().startCommand(0, 1);
        // Both the engine shadow and the preference flag must report running before the service
        // counts as started.
        waitFor(() -> ShadowPlatinumJniProxy.isRunning() && prefs.getDlnaRunning());
        return service;
    }

    /** SetAVTransportURI then Play, as the engine hands them on; returns the player it opened. */
    public static Intent castAndPlay(String url, String meta, String ip) throws InterruptedException {
        PlatinumReflection.onActionReflection(MEDIA_RENDER_CTL_MSG_SET_AV_URL, url, meta, ip);
        PlatinumReflection.onActionReflection(MEDIA_RENDER_CTL_MSG_PLAY, "1", null, ip);
        // 300 ms of looper time lets the posted activity start run. getNextStartedActivity
        // consumes the intent and returns null when nothing started, so each call sees only the
        // newest player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void startIntentStartsTheEngineUnderTheDlnaUuidAndNameAndStopEndsIt() throws Exception {
        prefs.setDeviceName("Living room TV");
        ServiceController<DlnaRenderService> service = startService();
        assertTrue(ShadowPlatinumJniProxy.isRunning());
        // The name must be twelve digits followed by "-dmr" and equal create12BitUUID, so the
        // identity depends only on the app.
        assertTrue(ShadowPlatinumJniProxy.getUuid().matches("\\d{12}-dmr"));
        assertEquals(CommonUtils.create12BitUUID(app), ShadowPlatinumJniProxy.getUuid());
        assertEquals("Living room TV", ShadowPlatinumJniProxy.getFriendlyName());
        WifiManager.MulticastLock lock = ReflectionHelpers.getField(service.get(), "mMulticastLock");
        assertTrue(lock.isHeld());

        service.destroy();
        // Stopping is checked on all three parts: lock released, preference cleared and engine
        // stopped.
        waitFor(() -> !lock.isHeld() && !prefs.getDlnaRunning() && !ShadowPlatinumJniProxy.isRunning());
    }

    @Test
    public void newDeviceNameRestartsTheEngineUnderIt() throws Exception {
        ServiceController<DlnaRenderService> dlna = startService();
        // Only the DLNA part: the other receivers stay off.
        Settings.System.putInt(app.getContentResolver(), "switch_screencast", 0);
        // Held: its handler keeps the service only weakly.
        ServiceController<ScreenShareService> share = Robolectric.buildService(ScreenShareService.class).create();
        // Renaming triggers the restart path; two seconds of looper time let the delayed restart
        // come due.
        prefs.setDeviceName("Kitchen TV");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        waitFor(() -> !shadowOf(app).getAllStartedServices().isEmpty());
        // The shadow only records the restart intent, so the test delivers it to the existing
        // controller with start id 2; a start count of 2 shows that the engine really started
        // again.
        Intent restart = shadowOf(app).getAllStartedServices().get(0);
        assertEquals(DlnaRenderService.class.getName(), restart.getComponent().getClassName());
        dlna.withIntent(restart).startCommand(0, 2);
        waitFor(() -> ShadowPlatinumJniProxy.getStartCount() == 2);
        assertEquals("Kitchen TV", ShadowPlatinumJniProxy.getFriendlyName());
        assertTrue(ShadowPlatinumJniProxy.isRunning() && prefs.getDlnaRunning());
        share.destroy();
    }

    @Test
    public void setUrlAndPlayFromAnAllowedSenderOpensThePlayerOfTheMediaType() throws Exception {
        startService();
        // Each pair maps a upnp class to the player activity it must open, under
        // com.synenia.castplay.dlna.player.
        String[][] cases = {{"object.item.videoItem", "video.VideoActivity"},
                {"object.item.audioItem", "music.MusicActivity"}, {"object.item.imageItem", "image.ImageActivity"}};
        for (String[] c : cases) {
            Intent player = castAndPlay("http://127.0.0.1/m", didl(c[0]), ALLOWED);
            assertEquals("com.synenia.castplay.dlna.player." + c[1], player.getComponent().getClassName());
            // URL and title survive the trip through the intent extras.
            assertEquals("http://127.0.0.1/m", DlnaMediaModelFactory.createFromIntent(player).getUrl());
            assertEquals("Clip", DlnaMediaModelFactory.createFromIntent(player).getTitle());
        }
    }

    @Test
    public void unknownMediaTypeOpensNothing() throws Exception {
        startService();
        // Empty DIDL carries no upnp:class, so no activity starts and the next started activity is
        // null.
        assertNull(castAndPlay("http://127.0.0.1/m", "<DIDL-Lite/>", ALLOWED));
    }

    /** Runs SetAVTransportURI from an unknown sender and presses a button of the consent dialog. */
    private Thread consent(String ip, int button) throws Exception {
        // The call runs on its own thread because, for an unknown sender, it does not return until
        // a dialog button is pressed; on the test thread it would never reach the press.
        Thread engine = new Thread(() -> PlatinumReflection.onActionReflection(
                MEDIA_RENDER_CTL_MSG_SET_AV_URL, "http://127.0.0.1/v.mp4", didl("object.item.videoItem"), ip));
        engine.start();
        // The engine reports PAUSED_PLAYBACK (258) while the dialog waits, so both signals mark
        // the dialog as ready.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && told("258:PAUSED_PLAYBACK"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog runs on the engine thread's Looper: the press goes there.
        Handler dialogThread = ReflectionHelpers.getField(dialog, "mHandler");
        dialogThread.post(() -> dialog.findViewById(button).performClick());
        // If the press did not release the engine, the thread is still alive after 5 s and the
        // assert fails.
        engine.join(5000);
        assertFalse(engine.isAlive());
        return engine;
    }

    @Test
    public void unknownSenderAllowedOnceGetsItsMediaPlayed() throws Exception {
        startService();
        // button_1 allows this one sender, which is then recorded as a single-allow user.
        consent("127.0.0.7", R.id.connect_tip_button_1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals("com.synenia.castplay.dlna.player.video.VideoActivity", player.getComponent().getClassName());
        assertTrue(ConnectedUserManager.getInstance(app).isSingleAllowUser("127.0.0.7"));
    }

    @Test
    public void unknownSendersCancelSendsStopped() throws Exception {
        startService();
        // button_3 cancels: the controller is told STOPPED with position 00:00:00, and no player
        // opens.
        consent("127.0.0.8", R.id.connect_tip_button_3);
        waitFor(() -> told("258:STOPPED, 257:00:00:00"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setAndGetVolumeReachTheSystemVolumeAndAreReported() throws Exception {
        startService();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        PlatinumReflection.onActionReflection(MEDIA_RENDER_CTL_MSG_SET_VOLUME, "50", "Master", ALLOWED);
        // SetVolume takes a percentage and scales it to the stream's steps: with max 15, "50"
        // gives round(7.5) = 8, reported as 259:8.
        assertEquals(Math.round(max / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitFor(() -> told("259:" + Math.round(max / 2f)));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        PlatinumReflection.onActionReflection(MEDIA_RENDER_CTL_MSG_GET_VOLUME, "Master", "0", ALLOWED);
        // GetVolume reports the current stream step, so a volume set directly to 3 comes back as
        // 259:3.
        waitFor(() -> told("259:3"));
    }

    @Test
    public void setMuteMutesThenUnmutesTheMusicStream() throws Exception {
        startService();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // "1" mutes the music stream and "0" unmutes it.
        PlatinumReflection.onActionReflection(MEDIA_RENDER_CTL_MSG_SET_MUTE, "1", "Master", ALLOWED);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        PlatinumReflection.onActionReflection(MEDIA_RENDER_CTL_MSG_SET_MUTE, "0", "Master", ALLOWED);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playersStateReachesTheControllers() throws Exception {
        DLNAGenaEventBrocastFactory.sendDurationEvent(app, 83000);
        DLNAGenaEventBrocastFactory.sendSeekEvent(app, 61000);
        DLNAGenaEventBrocastFactory.sendPlayStateEvent(app);
        DLNAGenaEventBrocastFactory.sendVolumeEvent(app, 7);
        DLNAGenaEventBrocastFactory.sendStopStateEvent(app);
        // The exact bracketed list checks both content and order. 83000 ms becomes 256:00:01:23,
        // 61000 ms becomes 257:00:01:01, and the stop also resets the position to 00:00:00.
        waitFor(() -> told("[256:00:01:23, 257:00:01:01, 258:PLAYING, 259:7, 258:STOPPED, 257:00:00:00]"));
    }
}
