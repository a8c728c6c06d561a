package com.huawei.hisight;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.huawei.castpluskit.AuthInfo;
import com.huawei.castpluskit.ConnectionStatusEvent;
import com.huawei.castpluskit.DeviceInfo;
import com.huawei.castpluskit.DisplayInfo;
import com.huawei.castpluskit.Event;
import com.huawei.castpluskit.HiSightCapability;
import com.huawei.castpluskit.IEventListener;
import com.huawei.castpluskit.PlayerClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.DataOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The caller's part of the Cast+ sink kit, as the app that binds PlayerSinkService would do it:
 * init, listen, set capability and auth mode, become discoverable under a name, show the PIN on
 * 4010, and on 4003 (connected) set a Surface and call play; 4009 tells the first frame is shown. Only the host's part Robolectric
 * lacks (handing the services' binders to bindService) is done by CastPlusHost. To show the flow,
 * a simulated phone (the tests' CastPlusPeer) finds the TV, types the PIN and connects, then serves
 * RTSP and sends video; Robolectric's codec is given buffers large enough for its frames.
 * Run: mvn -o test -Dtest=CastPlusSinkExample -Dsurefire.failIfNoSpecifiedTests=false
 * (-Dexample.seconds=N waits N seconds for the connection, default 10).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CastPlusSinkExample {
    @Test
    public void runSink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CastPlusHost.bindServices(app);
        PlayerClient client = PlayerClient.getInstance();
        // Each future is completed once by the listener; a repeated event id leaves it unchanged,
        // and get with a timeout throws TimeoutException if the event never came.
        CompletableFuture<String> pin = new CompletableFuture<>();
        CompletableFuture<Event> bound = new CompletableFuture<>();
        CompletableFuture<Event> connected = new CompletableFuture<>();
        CompletableFuture<Event> playing = new CompletableFuture<>();
        CompletableFuture<Event> firstFrame = new CompletableFuture<>();

        client.init(app);
        // 4001 arrives only after init and this registration, and the capability, auth and
        // discoverable calls below wait for it.
        client.registerCallback(new IEventListener.Stub() {
            @Override
            public boolean onEvent(Event event) {
                System.out.println("event " + event);
                if (event.getEventId() == 4001) {
                    bound.complete(event);
                }
                if (event.getEventId() == 4003) {
                    connected.complete(event);
                }
                if (event.getEventId() == 4005) {
                    playing.complete(event);
                }
                if (event.getEventId() == 4009) {
                    firstFrame.complete(event);
                }
                return true;
            }

            @Override
            public boolean onDisplayEvent(int id, DisplayInfo info) {
                System.out.println("display event " + id + " " + info);
                if (id == 4010) {
                    System.out.println("PIN for the phone: " + info.getPinCode());
                    pin.complete(info.getPinCode());
                }
                return true;
            }
        });
        // await gives up after 5000 ms even without 4001; its result is ignored here, so a failed
        // bind only shows later as failing calls.
        CastPlusHost.await(bound::isDone, 5000);

        HiSightCapability capability = new HiSightCapability(1920, 1080, 1920, 1080);
        capability.setIsSupportRemoteCtrl(true);
        System.out.println("setCapability " + client.setCapability(capability));
        System.out.println("setAuthMode " + client.setAuthMode(new AuthInfo(1)));
        DeviceInfo tv = new DeviceInfo("Living Room TV", "tv-example-0001", 0x9C);
        System.out.println("setDiscoverable " + client.setDiscoverable(true, tv));
        // Lets the kit's own bind to NearFieldManagerService complete (it runs on the main looper).
        CastPlusHost.await(() -> false, 1000);

        // The phone's side (simulated): connect, hello, type the PIN shown, send the RTSP port,
        // then serve RTSP and media as the phone does.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                (in, out) -> out.put(in)));
        CastPlusPeer phone = new CastPlusPeer("example-phone");
        phone.connect();
        System.out.println("phone hello answer " + phone.handshake(0, false));
        // Blocks until the listener has seen 4010 (at most 5 s); pair returns the key the
        // Projection below must share with the sink.
        byte[] key = phone.pair(pin.get(5, TimeUnit.SECONDS));
        try (CastPlusPeer.Projection projection = new CastPlusPeer.Projection(key)) {
            // The phone sends the port its RTSP server listens on; the sink then connects there
            // and sends SETUP, whose first line is printed next.
            System.out.println("phone consult answer " + phone.consult(key, projection.rtsp.getLocalPort()));
            System.out.println("phone got SETUP " + projection.negotiate().split("\r\n")[0]);
            DataOutputStream media = projection.acceptMedia();

            long seconds = Long.getLong("example.seconds", 10);
            // 4003 is the event that carries the ConnectionStatusEvent whose projection device
            // play needs; it must come within example.seconds.
            Event event = connected.get(seconds, TimeUnit.SECONDS);
            Surface surface = new Surface(new SurfaceTexture(0));
            System.out.println("setHiSightSurface " + client.setHiSightSurface(surface));
            System.out.println("play " + client.play(((ConnectionStatusEvent) event).getProjectionDevice()));
            playing.get(seconds, TimeUnit.SECONDS);
            // pts counts 90 kHz RTP ticks: 3000 ticks with a 33 ms sleep is about 30 frames a
            // second, and with the default 10 seconds the loop stops at 900000 ticks (300 frames)
            // unless 4009 comes first.
            for (long pts = 0; !firstFrame.isDone() && pts < 90000L * seconds; pts += 3000) {
                // 0x65 is an H.264 IDR (key frame) NAL header, so any of these frames can start
                // decoding.
                projection.sendFrame(media, 0x65, pts);
                Thread.sleep(33);
            }
            // Throws if no first frame was reported within one more second.
            System.out.println("first frame " + firstFrame.get(1, TimeUnit.SECONDS));
        }
        // Runs after the projection is closed; advertising is withdrawn before deinit.
        client.setDiscoverable(false, null);
        client.deinit();
    }
}
