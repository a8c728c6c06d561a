package com.synenia.castscreen.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Runs the app in its host: Robolectric plays the Android system's part and no more. It grants the permissions the
 * app requests (as a user would), launches the manifest's LAUNCHER activity, and for -Dlaunch.seconds seconds runs the
 * main looper with the wall clock's time (Robolectric's clock stands still otherwise), creates each activity and
 * service that the app starts (Robolectric only records those calls), destroys each activity that finishes and each
 * service that is stopped, and writes a PNG of each screen that comes up to target/screens/. Like a device, its
 * package manager holds the app's icon and its media player reads each source it is handed (see mediaInfo). Where a
 * screen shows the button named by -Dlaunch.press (default btn_ok, the consent screen's OK), it presses it once, as
 * the user would; a system prompt that an activity starts for a result (the screen-capture consent) it answers OK to
 * the activity in front, as the user would. Run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppLauncher {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int screens;
    /**
     * Cleared after the first press, so the button is pressed at most once per run.
     */
    private String press = System.getProperty("launch.press", "btn_ok");

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Everything the manifest requests is granted before launch, so no permission prompt
        // blocks the screens.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // Robolectric's package manager has no icon for the app until one is set here.
        shadowOf(pm).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        ShadowMediaPlayer.setMediaInfoProvider(AppLauncher::mediaInfo);
        Intent launcher = pm.getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launch: " + launcher.getComponent().getClassName());
        start(launcher);

        long seconds = Long.getLong("launch.seconds", 10);
        // The deadline is wall-clock time, read from -Dlaunch.seconds (default 10).
        long end = System.currentTimeMillis() + seconds * 1000;
        ShadowApplication host = shadowOf(app);
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // Advances the looper by the real time since the last pass, so delayed messages fire
            // on the wall clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent next;
            // Each queue is drained in full: starts first, then stops, so a service started and
            // stopped in one pass ends destroyed.
            while ((next = host.getNextStartedActivity()) != null) {
                start(next);
            }
            while ((next = host.getNextStartedService()) != null) {
                startService(next);
            }
            while ((next = host.getNextStoppedService()) != null) {
                // An intent without a component removes nothing, since the map keys are class
                // names.
                stopService(next.getComponent() == null ? null : next.getComponent().getClassName());
            }
            // Copied because stopService removes from the map during the loop.
            for (Map.Entry<String, ServiceController<? extends Service>> running : new ArrayList<>(services.entrySet())) {
                if (shadowOf(running.getValue().get()).isStoppedBySelf()) {
                    stopService(running.getKey());
                }
            }
            answerSystemPrompts();
            destroyFinished();
            // Paces the loop; the looper still gets the full elapsed time on the next pass.
            Thread.sleep(100);
        }
        // Reports whether anything listens on these TCP ports and whether the UDP port is bound.
        System.out.println("ports: tcp 6666 " + tcpOpen(6666) + ", tcp 18881 " + tcpOpen(18881)
                + ", udp 60001 " + udpInUse(60001));
    }

    private void start(Intent intent) throws Exception {
        // An implicit intent names no class of this app.
        if (intent.getComponent() == null) {
            System.out.println("intent for another app: " + intent);
            return;
        }
        Class<?> cls;
        try {
            // A class that is not on the test classpath belongs to another app.
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("activity of another app: " + intent.getComponent());
            return;
        }
        System.out.println("activity started: " + cls.getName());
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        activities.add(controller);
        // Runs what setup posted before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        snapshot(activity);
        // getIdentifier returns 0 for an unknown name; an empty press skips the lookup.
        int button = press.isEmpty() ? 0 : activity.getResources().getIdentifier(press, "id", activity.getPackageName());
        View view = button == 0 ? null : activity.findViewById(button);
        if (view != null && !activity.isFinishing()) {
            System.out.println("pressed: " + press);
            // Cleared before the click, so even a click that fails counts as the one press.
            press = "";
            view.performClick();
        }
    }

    /** A prompt of the system (e.g. the screen-capture consent) that the activity in front started for a result: OK. */
    private void answerSystemPrompts() {
        if (activities.isEmpty()) {
            return;
        }
        // Robolectric keeps one list of these for all activities; the one in front is the one that asked.
        Activity front = activities.get(activities.size() - 1).get();
        ShadowActivity.IntentForResult asked = shadowOf(front).getNextStartedActivityForResult();
        // Only intents for another package, or with no component, are answered; this app's own
        // activities started for a result are not.
        if (asked != null && !RuntimeEnvironment.getApplication().getPackageName().equals(
                asked.intent.getComponent() == null ? null : asked.intent.getComponent().getPackageName())) {
            System.out.println("system prompt answered OK: " + asked.intent);
            // OK with an empty result intent.
            shadowOf(front).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        }
    }

    /** As Android does, an activity that finishes is paused, stopped and destroyed. */
    private void destroyFinished() {
        // Copied because finished controllers are removed during the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                System.out.println("activity destroyed: " + controller.get().getClass().getName());
                activities.remove(controller);
                // close() drives pause, stop and destroy in turn.
                controller.close();
            }
        }
    }

    /**
     * What a device's decoder reports for a source: the duration of audio that Java can read (WAV, AIFF, AU); other
     * media get 30 s, as the host has no decoder for them.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        int duration = 30000;
        try {
            // Read by field name from Robolectric's DataSource.
            String url = ReflectionHelpers.getField(source, "dataSource");
            // Throws for sources that are not readable audio or cannot be reached; the 30 s
            // default then stands.
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new URL(url));
            // The frame length is negative when the format does not give one.
            if (format.getFrameLength() > 0) {
                // Frames × 1000 / frame rate, in long. For example, 24000 frames at 8000 frames/s
                // gives 3000 ms.
                duration = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
            }
        } catch (Exception notAudio) {
            // keeps the default
        }
        // The second value is the preparation delay, so sources prepare at once.
        return new ShadowMediaPlayer.MediaInfo(duration, 0);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("service intent for another app: " + intent);
            return;
        }
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A service already running gets the new intent as another start command, not a second
            // instance.
            ServiceController<? extends Service> running = services.get(cls.getName());
            if (running != null) {
                running.withIntent(intent).startCommand(0, 1);
                return;
            }
            System.out.println("service started: " + cls.getName());
            services.put(cls.getName(), Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        } catch (ClassNotFoundException e) {
            System.out.println("service of another app: " + intent.getComponent());
        }
    }

    /** As Android does, a service that is stopped is destroyed. */
    private void stopService(String className) {
        // Null when the service was never started here, and then nothing is destroyed.
        ServiceController<? extends Service> running = services.remove(className);
        if (running != null) {
            System.out.println("service destroyed: " + className);
            running.destroy();
        }
    }

    private void snapshot(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has no size, and no PNG is written for it.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Numbered in the order the screens come up, for example 01-… and 02-….
        File file = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    private static boolean tcpOpen(int port) {
        try (Socket socket = new Socket()) {
            // True only when something accepts the connection within 500 ms.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean udpInUse(int port) {
        // Binding fails if the port is taken; on success the socket is closed at once.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
