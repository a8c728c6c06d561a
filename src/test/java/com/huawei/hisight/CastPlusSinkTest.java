/*
 * Robolectric tests that drive the sink side of the projection kit through PlayerClient.
 * CastPlusPeer plays the phone, and shadows stand in for the native near-field layer and for
 * MediaCodec. Discovery tests call startSink and then take the peer through handshake, pair and
 * consult. Projection tests build up step by step: connect hands the sink a ProjectionDevice,
 * project runs the RTSP negotiation, play opens media and sends PLAY, and shows sends frames until
 * a fake decoder counts one. Tests wait on the listener's recorded events and displays by id. The
 * kit is reset and bound before each test, and a phone left connected is closed afterwards.
 */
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
import android.graphics.SurfaceTexture;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.huawei.castpluskit.AuthInfo;
import com.huawei.castpluskit.ConnectRequestChoice;
import com.huawei.castpluskit.DeviceInfo;
import com.huawei.castpluskit.DisplayInfo;
import com.huawei.castpluskit.Event;
import com.huawei.castpluskit.HiSightCapability;
import com.huawei.castpluskit.IAvSyncCallback;
import com.huawei.castpluskit.IEventListener;
import com.huawei.castpluskit.IRemoteCtrlEventProcessor;
import com.huawei.castpluskit.PlayerClient;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.castpluskit.ServiceStatusEvent;
import com.huawei.hisight.hisight.CallbackManager;
import com.huawei.hisight.hisight.device.ConnectionManager;
import com.huawei.hisight.hisight.media.MediaManager;
import com.huawei.hisight.hisight.rtcp.RtcpController;
import com.huawei.hisight.hisight.transport.StatsListener;
import com.huawei.hisight.hisight.transport.net.NetSession;
import com.huawei.hisight.hisight.transport.net.SessionCallback;
import com.huawei.hisight.security.PinCodeProducer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.huawei.ShadowNearFieldManagerUtilsNative;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastPlusSinkTest {
    /**
     * Fetched when the test instance is constructed, which happens before setUp resets the kit, so
     * every test works through this one handle.
     */
    private final PlayerClient client = PlayerClient.getInstance();
    /**
     * Records each event and display callback, so tests can wait for a given id with event(id) or
     * display(id), or read the events and displays queues directly.
     */
    private final CastPlusHost.Listener listener = new CastPlusHost.Listener();
    private Application app;
    /**
     * Sixteen ASCII bytes given to phone.device for every projection test. The same bytes go to
     * the phone's Projection everywhere except wrongSessionKeyFailsTheEncryptedExchange.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * Set only by connect and by rtcpRunsAgainOnTheNextConnection, and null in the discovery
     * tests, which is how tearDown tells which tests left a session to end.
     */
    private CastPlusPeer.Projection phone;
    /**
     * Raised by both fake decoders, avc and hevc. shows reads it before sending and succeeds once
     * it has grown.
     */
    private final AtomicInteger decoded = new AtomicInteger();
    /**
     * Raised only by the video/hevc decoder, so a test can tell that the HEVC path was chosen and
     * not just that some frame was decoded.
     */
    private final AtomicInteger hevcDecoded = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // The reset comes before binding, so this test's services bind against a fresh kit and not
        // the previous test's state.
        CastPlusHost.resetKit();
        app = RuntimeEnvironment.getApplication();
        CastPlusHost.bindServices(app);
    }

    /** Ends this test's session (the phone hangs up) so that it does not outlive the test. */
    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.close();
            // The result is not checked, so teardown still finishes if the 4004 event never comes.
            listener.event(4004);
        }
    }

    /** Job 1 (init, bind, listener) and job 2's advertising, as a caller starts the sink. */
    private void startSink(AuthInfo auth, int triggerType) {
        // Binding must finish before the sink is configured, so the service status 4001 is
        // awaited, up to 5 s, before setAuthMode or setDiscoverable runs.
        assertTrue(client.init(app));
        assertTrue(client.registerCallback(listener));
        assertTrue(await(() -> listener.events.stream().anyMatch(e -> e.getEventId() == 4001), 5000));
        // With no AuthInfo the handshake reports authMode 1, which is the PIN flow; passing one,
        // as in fiveWrongPasswordsBlockForSixtySeconds, switches it.
        if (auth != null) {
            assertTrue(client.setAuthMode(auth));
        }
        DeviceInfo info = new DeviceInfo("Living Room TV", "tv-udid-0001", 0x9C);
        info.setCapability(7);
        // Trigger type 0 makes the sink show a PIN (display 4010). Type 1 makes it ask for a
        // connect choice first (display 4014).
        info.setTriggerType(triggerType);
        // alwaysTrustsThePeerNextTime derives the expected PIN from this same string and the salt
        // the sink sends.
        info.setAuthData("pin-source-42");
        assertTrue(client.setDiscoverable(true, info));
        // Advertising counts as done once ConnectionManager has a non-empty sink id. Peers connect
        // only after this, or the handshake could come too early.
        assertTrue(await(() -> !ConnectionManager.getInstance().getSinkId().isEmpty(), 5000));
    }

    @Test
    public void bindingDeliversServiceStatus4001() throws Exception {
        assertTrue(client.init(app));
        assertTrue(client.registerCallback(listener));
        assertTrue(await(() -> !listener.events.isEmpty(), 5000));
        // peek leaves the event in the queue and checks that the very first event delivered is the
        // ServiceStatusEvent 4001.
        assertTrue(listener.events.peek() instanceof ServiceStatusEvent);
        assertEquals(4001, listener.events.peek().getEventId());
    }

    @Test
    public void discoverableRegistersDeviceCapabilityAndWithdraws() {
        startSink(null, 0);
        // The shadow stores each registered device as a list: the name at index 0 and a JSON
        // object with the UDID at index 1.
        assertEquals("Living Room TV", ShadowNearFieldManagerUtilsNative.devices.get(0).get(0));
        assertEquals("{\"UDID\":\"tv-udid-0001\"}", ShadowNearFieldManagerUtilsNative.devices.get(0).get(1));
        // Capability 7 from startSink shows up as service data "7", while the first bitmap entry
        // reads 8. Withdrawing the device sets that entry back to 0.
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
        // handshake(0, false) sends trigger type 0 without trust. The expected reply is
        // handshakeResult 5 and authMode 1, followed by the PIN display 4010.
        JSONObject hello = phone.handshake(0, false);
        assertEquals(5, hello.getInt("handshakeResult"));
        assertEquals(1, hello.getInt("authMode"));
        DisplayInfo pin = listener.display(4010);
        assertNotNull(pin);
        // Port 0 lets the system pick a free port. This port is offered in consult, and display
        // 4012 must carry the same number back in its ProjectionDevice.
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
        // The sink answers the first two wrong PINs with consultResult 1 and the third with 10.
        int[] expected = {1, 1, 10};
        for (int result : expected) {
            // "000000x" has seven characters including a letter, so it can never match the
            // six-digit PIN the sink shows.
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
        // Four wrong passwords each get consultResult 2, and the fifth gets 11.
        for (int result : new int[] {2, 2, 2, 2, 11}) {
            phone.pair("wrong");
            assertEquals(result, phone.next(3).getInt("consultResult"));
        }
        // During the block a new type-1 message is answered with 11 again and not checked.
        phone.send(1, new JSONObject().put("deviceName", "Test Phone").put("deviceIp", "127.0.0.1"));
        assertEquals(11, phone.next(3).getInt("consultResult"));
        // Moving the shadow clock 61 s ahead ends the block, after which a fresh handshake gets 5
        // and the right password gets consultResult 0.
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
        // phone-1 still holds the sink after its handshake, so phone-2's handshake is answered
        // with handshakeResult 4.
        assertEquals(4, other.handshake(0, false).getInt("handshakeResult"));
    }

    @Test
    public void alwaysTrustsThePeerNextTime() throws Exception {
        startSink(null, 1);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        // The handshake with trigger type 1 is echoed back as triggerType 1, and the sink then
        // waits on the app's choice (display 4014).
        assertEquals(1, phone.handshake(1, false).getInt("triggerType"));
        assertNotNull(listener.display(4014));
        // Choice 2 is answered to the phone as isConfirmed plus a salt. The PIN is then derived
        // from the advertised auth data and that salt.
        assertTrue(client.setConnectRequestChooseResult(new ConnectRequestChoice(2)));
        JSONObject confirmed = phone.next(1);
        assertTrue(confirmed.getBoolean("isConfirmed"));
        String pin = PinCodeProducer.generatePin("pin-source-42", confirmed.getString("salt"));
        assertEquals(0, phone.consult(phone.pair(pin), 7236).getInt("consultResult"));
        // The second handshake says the peer is trusted, and the sink confirms at once, with no
        // new choice from the app.
        JSONObject again = phone.handshake(1, true);
        assertTrue(again.getBoolean("isGenericTrusted"));
        assertTrue(again.getBoolean("isConfirmed"));
    }

    @Test
    public void pinOfASmallValueKeepsSixDigits() {
        // 0x00ffff is 65535, which has five digits, so decodeHEX pads it with a leading zero to
        // "065535".
        assertEquals("065535", PinCodeProducer.decodeHEX("00ffff"));
    }

    @Test
    public void rejectedConfirmDisconnects() throws Exception {
        startSink(null, 1);
        CastPlusPeer phone = new CastPlusPeer("phone-1");
        phone.connect();
        phone.handshake(1, false);
        assertNotNull(listener.display(4014));
        // Choice 0 refuses the connection: the phone gets consultResult 9 and the app gets display
        // 4011.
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
        // Remote control is reported as unsupported and both sends fail until setCapability passes
        // a capability with the flag set.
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
        // With no running process of the expected name, recordLog refuses.
        assertFalse(client.recordLog(true));
        ActivityManager.RunningAppProcessInfo partner = new ActivityManager.RunningAppProcessInfo();
        // The shadow ActivityManager now lists this process's pid under that name, and recordLog
        // then succeeds both for turning logging on and for turning it off.
        partner.pid = Process.myPid();
        partner.processName = "com.huawei.hdpartner";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(partner));
        assertTrue(client.recordLog(true));
        assertTrue(client.recordLog(false));
    }

    /** A phone connected as the connection side hands it on (IPlayerSink.connectDevice). */
    private ProjectionDevice connect(int type, byte[] phoneKey) throws Exception {
        // Fake decoders for avc and hevc, each with 65536-byte (1 << 16) input and output buffers.
        // They copy each input to the output and raise the counters.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> {
                    decoded.incrementAndGet();
                    out.put(in);
                }));
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> {
                    decoded.incrementAndGet();
                    hevcDecoded.incrementAndGet();
                    out.put(in);
                }));
        assertTrue(client.init(app));
        assertTrue(client.registerCallback(listener));
        assertTrue(await(() -> !listener.events.isEmpty(), 5000));
        HiSightCapability capability = new HiSightCapability(1920, 1080, 1920, 1080);
        capability.setIsSupportRemoteCtrl(true);
        // Remote control is enabled here for every projection test, so
        // remoteControlGoesBothWaysEncrypted needs no extra setup.
        assertTrue(client.setCapability(capability));
        // The phone encrypts with phoneKey, while the device it describes carries KEY. A different
        // phoneKey therefore breaks the exchange.
        phone = new CastPlusPeer.Projection(phoneKey);
        ProjectionDevice device = phone.device(type, KEY);
        assertTrue(client.connectDevice(device));
        return device;
    }

    /** Job 1's exchange, up to the sink's SETUP with its media port. */
    private ProjectionDevice project(int type, String... m4) throws Exception {
        ProjectionDevice device = connect(type, KEY);
        // negotiate returns the sink's SETUP transport, which must name the port the sink listens
        // on for media. When the exchange fails it returns null, as
        // wrongSessionKeyFailsTheEncryptedExchange shows.
        assertTrue(phone.negotiate(m4).contains("client_port="));
        return device;
    }

    @Test
    public void rtspExchangeConnectsThenPauses() throws Exception {
        project(1);
        // Once the phone accepts the media connection, the sink is expected to report 4003 and
        // then 4006.
        DataOutputStream media = phone.acceptMedia();
        assertNotNull(listener.event(4003));
        assertNotNull(listener.event(4006));
    }

    /** Job 2 up to playing: media connected, a Surface set, the phone's PLAY trigger (4005). */
    private DataOutputStream play(ProjectionDevice device) throws Exception {
        DataOutputStream media = phone.acceptMedia();
        assertNotNull(listener.event(4006));
        // The Surface must be set before PLAY is sent. The SurfaceTexture name 0 is enough under
        // Robolectric.
        assertTrue(client.setHiSightSurface(new Surface(new SurfaceTexture(0))));
        phone.trigger("PLAY");
        assertNotNull(listener.event(4005));
        return media;
    }

    /**
     * Each try sends one frame whose timestamp is milliseconds times 90, so 1000 ms gives 90000
     * ticks of a 90 kHz clock. A try succeeds once the decoded count passes the value read before
     * the first send. An IOException makes that try return false, and await allows up to 3000 ms
     * in all.
     */
    private boolean shows(DataOutputStream media, int nalHeader) throws Exception {
        int before = decoded.get();
        return await(() -> {
            try {
                phone.sendFrame(media, nalHeader, SystemClock.uptimeMillis() * 90);
            } catch (java.io.IOException e) {
                return false;
            }
            return decoded.get() > before;
        }, 3000);
    }

    @Test
    public void mediaIsDecodedIntoTheSurfaceAndResumesAfterPause() throws Exception {
        ProjectionDevice device = project(1);
        DataOutputStream media = play(device);
        // The header 0x65 has NAL type 5 (0x65 & 0x1F), an H.264 IDR frame, so the first frame
        // decoded is also shown and 4009 follows.
        assertTrue(shows(media, 0x65));
        assertNotNull(listener.event(4009));
        // pause is expected to report 4006 and play to report 4005. The second shows checks that
        // frames are decoded again after resuming.
        assertTrue(client.pause(device));
        assertNotNull(listener.event(4006));
        assertTrue(client.play(device));
        assertNotNull(listener.event(4005));
        assertTrue(shows(media, 0x65));
    }

    @Test
    public void h265NegotiatedGetsAnHevcDecoder() throws Exception {
        // The extra m4 line offers codec 2. Frames still carry the 0x65 header, yet the hevc
        // counter must rise, so the negotiated codec alone selects the decoder.
        DataOutputStream media = play(project(1, "his_video_formats: codecs 2;fps 30;width 640;height 360"));
        assertTrue(shows(media, 0x65));
        assertTrue(hevcDecoded.get() > 0);
    }

    @Test
    public void keepAliveWhenThePhoneAsksAndTeardownEndsTheSession() throws Exception {
        ProjectionDevice device = project(1);
        phone.acceptMedia();
        assertNotNull(listener.event(4006));
        // The clock moves 41 s without traffic. The phone must then find a keep-alive
        // GET_PARAMETER from the sink to answer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(41));
        assertNotNull(phone.answer("GET_PARAMETER rtsp://localhost/hisight"));
        phone.trigger("TEARDOWN");
        assertNotNull(listener.event(4004));
        // Once TEARDOWN has reported 4004, play on the same device fails.
        assertFalse(client.play(device));
    }

    @Test
    public void mediaGapPastTheKeepAliveTimeReports4013() throws Exception {
        DataOutputStream media = play(project(1));
        // After 38 s a frame is shown, and the gap is measured from that frame. Three more seconds
        // (41 in total) produce no quality -1 report, and ten more (13 s since the frame) do.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(38));
        assertTrue(shows(media, 0x65));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertNull(streamError());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertEquals(-1, streamError().getNetworkQuality());
    }

    /** The next 4013 that reports no media (quality -1), not the network-level report (0). */
    private DisplayInfo streamError() throws InterruptedException {
        // Each entry is [id, DisplayInfo]. Entries that do not match are discarded, and null is
        // returned once 2 s pass with nothing new.
        for (Object[] d; (d = listener.displays.poll(2, TimeUnit.SECONDS)) != null; ) {
            if ((Integer) d[0] == 4013 && ((DisplayInfo) d[1]).getNetworkQuality() == -1) {
                return (DisplayInfo) d[1];
            }
        }
        return null;
    }

    @Test
    public void missingKeyFrameDelaysRendering() throws Exception {
        DataOutputStream media = play(project(1));
        // Five frames with header 0x41 (NAL type 1, not a key frame), at timestamps 0 to 12000 in
        // steps of 3000, produce no 4009.
        for (int i = 0; i < 5; i++) {
            phone.sendFrame(media, 0x41, i * 3000);
        }
        assertNull(listener.event(4009));
        assertTrue(shows(media, 0x65));
        assertNotNull(listener.event(4009));
    }

    @Test
    public void rtcpConnectsAndReportsMissedPackets() throws Exception {
        DataOutputStream media = play(project(1));
        BlockingQueue<Integer> reports = phone.acceptRtcp();
        // The first RTCP packet the sink sends has packet type 205.
        assertEquals(205, (int) reports.poll(5, TimeUnit.SECONDS));
        // Sequence numbers 0 to 1000 are sent, except 500, which leaves one gap for the sink to
        // notice.
        for (int seq = 0; seq <= 1000; seq++) {
            if (seq != 500) {
                phone.sendFrame(media, 0x65, seq * 3000L, seq);
            }
        }
        // Packets are drained until one of type 201 arrives. Any 5 s poll that returns null fails
        // the test.
        for (Integer type = 0; type != 201; type = reports.poll(5, TimeUnit.SECONDS)) {
            assertNotNull(type);
        }
    }

    @Test
    public void rtcpRunsAgainOnTheNextConnection() throws Exception {
        phone = new CastPlusPeer.Projection(KEY);
        // The controller runs on its own, outside PlayerClient. The test checks that stop followed
        // by start on the same instance opens RTCP again.
        RtcpController rtcp = new RtcpController(null);
        ProjectionDevice device = phone.device(1, KEY);
        rtcp.start(device, phone.rtcp.getLocalPort(), 1, false);
        assertEquals(205, (int) phone.acceptRtcp().poll(5, TimeUnit.SECONDS));
        rtcp.stop();
        rtcp.start(device, phone.rtcp.getLocalPort(), 1, false);
        assertNotNull(phone.acceptRtcp().poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void frameWhoseLengthArrivesInTwoReadsIsDelivered() throws Exception {
        // Each callback is recorded, so an error, or a frame cut too early, would show up ahead of
        // "PLAY".
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        NetSession session = new NetSession(new SessionCallback() {
            public void onConnected() { }
            public void onLocalReady(int port) { }
            public void onError(String error) { got.add("error"); }
            public void onData(byte[] data) { got.add(new String(data)); }
            public void onClosed() { }
        }, true);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            session.startClient("127.0.0.1", "127.0.0.1", server.getLocalPort(), null);
            // The timeout stops accept from blocking the test forever if the session never
            // connects.
            server.setSoTimeout(5000);
            Socket socket = server.accept();
            OutputStream out = socket.getOutputStream();
            // The four bytes 0, 0, 0, 4 read as the big-endian length 4 of "PLAY". Only two of
            // them arrive at first, and the 300 ms sleep lets the session read that half on its
            // own.
            out.write(new byte[] {0, 0});
            out.flush();
            Thread.sleep(300);
            out.write(new byte[] {0, 4, 'P', 'L', 'A', 'Y'});
            out.flush();
            assertEquals("PLAY", got.poll(5, TimeUnit.SECONDS));
            session.close();
        }
    }

    @Test
    public void mediaSocketsOnAnAddressThisDeviceLacksFailInsteadOfRetryingForever() throws Exception {
        MediaManager media = new MediaManager(RuntimeEnvironment.getApplication(), 1, null, null);
        // The call runs on its own thread so that get(10 s) can fail the test if binding keeps
        // retrying. -1 is the expected result for an address the device lacks.
        FutureTask<Integer> bind = new FutureTask<>(() -> media.bindSockets("192.0.2.1")); // TEST-NET-1
        new Thread(bind).start();
        assertEquals(-1, (int) bind.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void avSyncDataGoesBothWays() throws Exception {
        ProjectionDevice device = project(1);
        BlockingQueue<long[]> pushed = new LinkedBlockingQueue<>();
        assertTrue(client.addAvSyncCallback(new IAvSyncCallback.Stub() {
            @Override
            public void writeData(int type, long[] data) {
                pushed.add(data);
            }
        }));
        DataOutputStream media = play(device);
        // Uptime in milliseconds times 1000 gives microseconds. The first two values get this and
        // the third gets 0.
        long now = SystemClock.uptimeMillis() * 1000;
        assertTrue(client.writeAvSyncData(0, new long[] {now, now, 0}));
        // Three shown frames give the sink media to pair with the written sync data before the
        // callback is expected to push anything.
        for (int i = 0; i < 3; i++) {
            assertTrue(shows(media, 0x65));
        }
        assertNotNull(pushed.poll(5, TimeUnit.SECONDS));
        assertNotNull(client.readAvSyncData(1));
    }

    @Test
    public void wrongSessionKeyFailsTheEncryptedExchange() throws Exception {
        // The phone's key differs from KEY in the device description, so negotiate yields null.
        // After 31 s the sink ends the session with 4004.
        connect(1, "fedcba9876543210".getBytes());
        assertNull(phone.negotiate());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertNotNull(listener.event(4004));
    }

    @Test
    public void remoteControlGoesBothWaysEncrypted() throws Exception {
        // Type 7 and the UIBC capability line turn on the remote-control channel for this session.
        // The phone accepts that channel before PLAY.
        ProjectionDevice device = project(7, "his_uibc_capability: input_category_list=GENERIC;generic_cap_list="
                + "left_point_down, left_point_up, left_move, left_key_down, left_key_up, horizontal_wheel;");
        BlockingQueue<byte[]> sent = phone.acceptRemote();
        BlockingQueue<byte[]> received = processedInput();
        play(device);
        long now = SystemClock.uptimeMillis();
        assertTrue(client.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(client.sendMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(client.sendMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 10, 10, 0)));
        for (int i = 0; i < 3; i++) {
            byte[] packet = sent.poll(5, TimeUnit.SECONDS);
            // Each of the three packets sent (a key, a touch down and a scroll) has byte 4 equal
            // to -1 as a signed Java byte.
            assertEquals(-1, packet[4]);
        }
        phone.sendInput(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // The phone sends 8 bytes, and the processor's packet must have 8 at index 17.
        assertEquals(8, received.poll(5, TimeUnit.SECONDS)[17]);
    }

    /** The input packets that the app's remote-control event processor is handed. */
    private BlockingQueue<byte[]> processedInput() {
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // Registered before play, so no input packet arrives before the processor is in place. The
        // processor always returns 0 and queues each packet.
        client.setRemoteCtrlEventProcessor(new IRemoteCtrlEventProcessor.Stub() {
            @Override
            public int process(int type, int length, byte[] data) {
                received.add(data);
                return 0;
            }
        });
        return received;
    }

    @Test
    public void remoteControlInputSplitAcrossTwoReadsArrives() throws Exception {
        ProjectionDevice device = project(7, "his_uibc_capability: input_category_list=GENERIC;generic_cap_list="
                + "left_point_down;");
        phone.acceptRemote();
        BlockingQueue<byte[]> received = processedInput();
        play(device);
        // The same 8-byte input is sent in two parts, and the processor must still get a single
        // packet with 8 at index 17.
        phone.sendInput(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 4);
        assertEquals(8, received.poll(5, TimeUnit.SECONDS)[17]);
    }

    @Test
    public void listenerThatThrowsDoesNotStopLaterEvents() throws Exception {
        CallbackManager callbacks = new CallbackManager();
        BlockingQueue<Event> got = new LinkedBlockingQueue<>();
        // This listener throws on every event. Both posted events must still reach it, so a
        // failing delivery does not stop the next one.
        callbacks.registerCallback(new IEventListener.Stub() {
            @Override
            public boolean onEvent(Event event) {
                got.add(event);
                throw new IllegalStateException("listener failed");
            }

            @Override
            public boolean onDisplayEvent(int id, DisplayInfo displayInfo) {
                return true;
            }
        });
        callbacks.postEvent(1, new Event(4005));
        callbacks.postEvent(1, new Event(4006));
        assertNotNull(got.poll(5, TimeUnit.SECONDS));
        assertNotNull(got.poll(5, TimeUnit.SECONDS));
    }
}
