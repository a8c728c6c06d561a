package com.synenia.castscreen.screenshare.androidreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManagerGlobal;
import android.provider.Settings;
import android.view.KeyEvent;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.stubs.ShadowInjection;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** Jobs 1 and 3-7 of the sender protocol and the rules they rest on, each from a loopback sender. */
public class SendersTest extends SenderTestBase {

    @Test
    public void sessionGreetsAnswersHelloAndListsTheSender() throws Exception {
        SenderClient client = open();
        assertEquals(0, client.await(4).data.length);
        assertEquals(11, client.await(5).intBE(0));
        assertEquals(1, client.await(6).intBE(0));
        assertTrue(client.await(28679).text().contains("\"isSupportHEIC\""));

        byte[] hello = new byte[176];
        System.arraycopy(SenderClient.le(1, 5), 0, hello, 0, 8);
        SenderClient.Msg info = client.send(16, hello).await(17);
        assertEquals(128, info.data.length);
        assertEquals(11, info.intLE(104));
        assertEquals(39, info.intLE(124));

        String noName = app.getString(R.string.str_user_null_name);
        client.send(3, "").send(28677, "5");
        until(() -> user(noName) != null);
        SenderClient twin = connect(noName, 5);
        assertNotNull(user(noName + "#1"));

        twin.close();
        until(() -> users().size() == 1);
        client.close();
        until(() -> users().isEmpty());
    }

    @Test
    public void tvModeRefusesASecondSender() throws Exception {
        prefs.setTvMode(true);
        connect("first", 5);
        SenderClient second = open();
        until(() -> second.closedByTv);
        assertEquals(1, users().size());
    }

    @Test
    public void screenCastSwitchOffRefusesEverySender() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "switch_screencast", 0);
        SenderClient client = open();
        until(() -> client.closedByTv);
        assertFalse(client.has(4));
    }

    @Test
    public void unknownMessageIsIgnored() throws Exception {
        SenderClient client = connect("pc", 1);
        client.send(9999, new byte[]{1, 2, 3}).send(12);
        assertEquals(0, client.await(12).intBE(0));
        assertEquals(1, users().size());
    }

    @Test
    public void remoteInputReachesUinputAndClipboard() throws Exception {
        SenderClient client = connect("pc", 1);
        client.send(16385, SenderClient.be(0x41)).send(16386).send(16387, SenderClient.be(5, -3))
                .send(16388).send(16389).send(16390, "hello");
        until(() -> ShadowInjection.EVENTS.contains("mouseUp 0") && ShadowInjection.EVENTS.contains("keyUp 65 0")
                && ShadowInjection.EVENTS.contains("mouseMove 5 -3"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        until(() -> clipboard.hasPrimaryClip());
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        int before = ShadowInjection.EVENTS.size();
        client.send(16385, SenderClient.be(61197)).send(12);
        client.await(12);
        assertEquals("Enter goes to the system, not to uinput", before, ShadowInjection.EVENTS.size());
    }

    @Test
    public void listedKeysGoToTheSystemAsKeyEvents() throws Exception {
        int[] listed = {61197, 63236, 63238, 61265, 61266, 61267, 61268, 61269, 61270, 61275, 61276, 61277};
        List<Integer> expected = Arrays.asList(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN,
                KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_DEL);
        List<Integer> injected = new CopyOnWriteArrayList<>();
        // Instrumentation.sendKeyDownUpSync injects through InputManagerGlobal; its test session records each event.
        IInputManager input = (IInputManager) Proxy.newProxyInstance(IInputManager.class.getClassLoader(),
                new Class<?>[]{IInputManager.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("injectInputEvent") && ((KeyEvent) args[0]).getAction() == KeyEvent.ACTION_UP) {
                        injected.add(((KeyEvent) args[0]).getKeyCode());
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        try (InputManagerGlobal.TestSession session = InputManagerGlobal.createTestSession(input)) {
            SenderClient client = connect("pc", 1);
            for (int key : listed) client.send(16385, SenderClient.be(key));
            until(() -> injected.size() == listed.length);
        }
        assertEquals(expected, injected);
    }

    @Test
    public void volumeAppsScreenshotAndTalkAreAnswered() throws Exception {
        SenderClient client = connect("phone", 5);
        android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC), client.send(16395).await(16396).intBE(0));
        client.send(16397, SenderClient.be(100));
        int max = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
        until(() -> audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == max);

        assertTrue(client.send(16398).await(16398).text().startsWith("{\"apps\":"));
        client.send(16399, app.getPackageName());
        until(() -> !otherStarts.isEmpty());
        assertEquals(app.getPackageName(), otherStarts.get(0).getComponent().getPackageName());

        client.send(20480).await(20482);
        client.send(24576).await(24579);
    }

    @Test
    public void speakerControlsSettingsAndRoles() throws Exception {
        SenderClient first = connect("first", 5);
        assertEquals(1, first.send(12).await(12).intBE(0));
        SenderClient second = connect("second", 5);
        first.await(13);
        assertEquals(0, first.send(12).await(12).intBE(0));

        first.send(4103, SenderClient.be(1));
        second.send(4104, SenderClient.be(1)).send(12).await(12);
        assertTrue(prefs.getWirelessTalk());
        assertFalse("only the speaker changes settings", prefs.getWirelessPhotograph());

        long firstId = user("first").getClient();
        second.send(4112, ByteBuffer.allocate(8).putLong(firstId).array());
        first.await(8200);
        prefs.setBall(true);
        second.send(4114, ByteBuffer.allocate(12).putLong(firstId).putInt(1).array());
        first.await(4101);
        assertTrue(first.await(4102).text().contains("\"second\""));
        second.await(13);
        until(() -> ConnectedUserManager.getInstance(app).getSpeakClient() == firstId);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        until(() -> !windows.getViews().isEmpty());
    }

    @Test
    public void screenCodeChangeReachesEverySender() throws Exception {
        SenderClient first = connect("first", 5);
        SenderClient second = connect("second", 1);
        prefs.setScreenCodeSwitch(true);
        prefs.setScreenCode("482913");
        receiver.notifyScreenCode();
        assertEquals("482913", first.await(4).text());
        assertEquals("482913", second.await(4).text());
    }

    @Test
    public void tooOldClientIsToldToUpdate() throws Exception {
        SenderClient client = connect("phone", 5);
        assertArrayEquals(new byte[]{33, 0, 0, 0}, client.send(28678, "30").await(5).data);
        until(() -> app.getString(R.string.toast_update_version_android).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void wirelessTalkAudioPlays() throws Exception {
        prefs.setWirelessTalk(true);
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            SenderClient client = connect("phone", 5);
            client.send(24576).send(8195, new byte[4096]);
            until(() -> written.get() == 4096);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
