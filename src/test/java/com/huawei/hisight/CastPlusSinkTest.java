package com.huawei.hisight;

import static com.huawei.hisight.CastPlusHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.huawei.castpluskit.AuthInfo;
import com.huawei.castpluskit.ConnectRequestChoice;
import com.huawei.castpluskit.DeviceInfo;
import com.huawei.castpluskit.DisplayInfo;
import com.huawei.castpluskit.HiSightCapability;
import com.huawei.castpluskit.PlayerClient;
import com.huawei.castpluskit.ServiceStatusEvent;
import com.huawei.hisight.hisight.device.ConnectionManager;
import com.huawei.hisight.security.PinCodeProducer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import stubs.huawei.ShadowNearFieldManagerUtilsNative;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastPlusSinkTest {
    private final PlayerClient client = PlayerClient.getInstance();
    private final CastPlusHost.Listener listener = new CastPlusHost.Listener();
    private Application app;

    @Before
    public void setUp() throws Exception {
        CastPlusHost.resetKit();
        app = RuntimeEnvironment.getApplication();
        CastPlusHost.bindServices(app);
    }

    /** Job 1 (init, bind, listener) and job 2's advertising, as a caller starts the sink. */
    private void startSink(AuthInfo auth, int triggerType) {
        assertTrue(client.init(app));
        assertTrue(client.registerCallback(listener));
        assertTrue(await(() -> listener.events.stream().anyMatch(e -> e.getEventId() == 4001), 5000));
        if (auth != null) {
            assertTrue(client.setAuthMode(auth));
        }
        DeviceInfo info = new DeviceInfo("Living Room TV", "tv-udid-0001", 0x9C);
        info.setCapability(7);
        info.setTriggerType(triggerType);
        info.setAuthData("pin-source-42");
        assertTrue(client.setDiscoverable(true, info));
        assertTrue(await(() -> !ConnectionManager.getInstance().getSinkId().isEmpty(), 5000));
    }

    @Test
    public void bindingDeliversServiceStatus4001() throws Exception {
        assertTrue(client.init(app));
        assertTrue(client.registerCallback(listener));
        assertTrue(await(() -> !listener.events.isEmpty(), 5000));
        assertTrue(listener.events.peek() instanceof ServiceStatusEvent);
        assertEquals(4001, listener.events.peek().getEventId());
    }

    @Test
    public void discoverableRegistersDeviceCapabilityAndWithdraws() {
        startSink(null, 0);
        assertEquals("Living Room TV", ShadowNearFieldManagerUtilsNative.devices.get(0).get(0));
        assertEquals("{\"UDID\":\"tv-udid-0001\"}", ShadowNearFieldManagerUtilsNative.devices.get(0).get(1));
        assertEquals(8, ShadowNearFieldManagerUtilsNative.capabilityBitmap[0]);
        assertEquals("7", ShadowNearFieldManagerUtilsNative.serviceData);
        assertTrue(client.setDiscoverable(false, null));
        assertEquals(0, ShadowNearFieldManagerUtilsNative.capabilityBitmap[0]);
    }

    @Test
    public void phoneConnectsWithPinAndSessionStarts() throws Exception {
        startSink(null, 0);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        JSONObject hello = phone.handshake(0, false);
        assertEquals(5, hello.getInt("handshakeResult"));
        assertEquals(1, hello.getInt("authMode"));
        DisplayInfo pin = listener.display(4010);
        assertNotNull(pin);
        try (ServerSocket rtsp = new ServerSocket(0)) {
            JSONObject result = phone.consult(phone.pair(pin.getPinCode()), rtsp.getLocalPort());
            assertEquals(0, result.getInt("consultResult"));
            DisplayInfo establishing = listener.display(4012);
            assertNotNull(establishing);
            assertEquals(rtsp.getLocalPort(), establishing.getProjectionDevice().getSocketPort());
        }
    }

    @Test
    public void threeWrongPinsEndTheAttempt() throws Exception {
        startSink(null, 0);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        phone.handshake(0, false);
        assertNotNull(listener.display(4010));
        int[] expected = {1, 1, 10};
        for (int result : expected) {
            phone.pair("000000x");
            assertEquals(result, phone.next(3).getInt("consultResult"));
        }
    }

    @Test
    public void fiveWrongPasswordsBlockForSixtySeconds() throws Exception {
        startSink(new AuthInfo(2, "correct horse", false), 0);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        assertEquals(2, phone.handshake(0, false).getInt("authMode"));
        for (int result : new int[] {2, 2, 2, 2, 11}) {
            phone.pair("wrong");
            assertEquals(result, phone.next(3).getInt("consultResult"));
        }
        phone.send(1, new JSONObject().put("deviceName", "Test Phone").put("deviceIp", "127.0.0.1"));
        assertEquals(11, phone.next(3).getInt("consultResult"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertEquals(5, phone.handshake(0, false).getInt("handshakeResult"));
        assertEquals(0, phone.consult(phone.pair("correct horse"), 7236).getInt("consultResult"));
    }

    @Test
    public void secondPhoneIsRefusedAsBusy() throws Exception {
        startSink(null, 0);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        phone.handshake(0, false);
        CastPlusPeer other = new CastPlusPeer("phone-2");
        other.connect();
        assertEquals(4, other.handshake(0, false).getInt("handshakeResult"));
    }

    @Test
    public void alwaysTrustsThePeerNextTime() throws Exception {
        startSink(null, 1);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        assertEquals(1, phone.handshake(1, false).getInt("triggerType"));
        assertNotNull(listener.display(4014));
        assertTrue(client.setConnectRequestChooseResult(new ConnectRequestChoice(2)));
        JSONObject confirmed = phone.next(1);
        assertTrue(confirmed.getBoolean("isConfirmed"));
        String pin = PinCodeProducer.generatePin("pin-source-42", confirmed.getString("salt"));
        assertEquals(0, phone.consult(phone.pair(pin), 7236).getInt("consultResult"));
        JSONObject again = phone.handshake(1, true);
        assertTrue(again.getBoolean("isGenericTrusted"));
        assertTrue(again.getBoolean("isConfirmed"));
    }

    @Test
    public void rejectedConfirmDisconnects() throws Exception {
        startSink(null, 1);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        phone.handshake(1, false);
        assertNotNull(listener.display(4014));
        assertTrue(client.setConnectRequestChooseResult(new ConnectRequestChoice(0)));
        assertEquals(9, phone.next(3).getInt("consultResult"));
        assertNotNull(listener.display(4011));
    }

    @Test
    public void remoteControlNeedsTheSessionsSupport() throws Exception {
        startSink(null, 0);
        long now = SystemClock.uptimeMillis();
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        MotionEvent scroll = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 10, 10, 0);
        assertFalse(client.getIsSupportRemoteCtrl());
        assertFalse(client.sendKeyEvent(key));
        assertFalse(client.sendMotionEvent(scroll));
        HiSightCapability capability = new HiSightCapability(1920, 1080, 1920, 1080);
        capability.setIsSupportRemoteCtrl(true);
        assertTrue(client.setCapability(capability));
        assertTrue(client.getIsSupportRemoteCtrl());
    }

    @Test
    public void logRecordingOnlyForHdPartner() {
        assertTrue(client.init(app));
        assertTrue(client.registerCallback(listener));
        assertTrue(await(() -> !listener.events.isEmpty(), 5000));
        assertFalse(client.recordLog(true));
        ActivityManager.RunningAppProcessInfo partner = new ActivityManager.RunningAppProcessInfo();
        partner.pid = Process.myPid();
        partner.processName = "com.huawei.hdpartner";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(partner));
        assertTrue(client.recordLog(true));
        assertTrue(client.recordLog(false));
    }
}
