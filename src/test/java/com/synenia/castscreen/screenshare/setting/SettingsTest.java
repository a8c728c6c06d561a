package com.synenia.castscreen.screenshare.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.setting.adapter.SettingAdapter;
import com.synenia.castscreen.screenshare.setting.adapter.bean.SettingItem;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.StringUtil;
import com.synenia.castscreen.screenshare.utils.activate.UpdateInfo;
import com.synenia.castscreen.screenshare.utils.preference.IPreferenceCallback;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every test runs on a 1280x720 landscape configuration, so the settings screen always inflates
 * the same resource variant.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class SettingsTest {
    /**
     * The body the loopback server returns. Only a stored SHA-1 of exactly these bytes lets the
     * download pass verification.
     */
    private static final byte[] APK = "a new build of the app".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceUtils prefs = PreferenceUtils.getInstance(app);
    private HttpServer server;

    @Before
    public void serveUpdate() throws Exception {
        // Port 0 lets the OS pick a free port, and storeUpdate() reads the real one back. A
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/castscreen.apk", exchange -> {
            // The length is declared exactly, so the client reads APK.length bytes and then sees
            // the end of the body.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once; the next test's @Before binds a new one.
        server.stop(0);
    }

    /** The test's own setting: a stored update newer than the installed build, served on loopback. */
    private void storeUpdate(String sha1) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/castscreen.apk";
        // The version is one above the installed code, so the stored update counts as newer
        // (installed 12 gives "13"). The JSON is built by concatenation, so sha1 and url must
        // contain no quotes. download() uses the "9.9" name for the file name.
        prefs.setLastVersionInfo(new Gson().fromJson("{\"code\":0,\"version\":\"" + (DeviceUtils.getVerCode(app) + 1)
                + "\",\"version_name\":\"9.9\",\"sha1\":\"" + sha1 + "\",\"url\":\"" + url + "\"}", UpdateInfo.class));
    }

    private static String sha1(byte[] data) throws Exception {
        // SHA-1 gives 20 bytes, which StringUtil turns into hex.
        return StringUtil.bytes2Hex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    private static void idle() {
        // Runs every task already queued on the main looper, such as list binding posted during
        // activity setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(SettingActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.ry_setting_list);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and this
        // line would then throw. That is why callers idle() after setup.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String info(View row) {
        return ((TextView) row.findViewById(R.id.text_info)).getText().toString();
    }

    @Test
    public void settingsListShowsInfoRowsAndFullScreenSwitch() {
        // No download happens here, so the digest is never checked. The stored update only makes
        // row 0 show the new-version text and its arrow.
        storeUpdate("x");
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.ry_setting_list)).getAdapter().getItemCount());
        assertEquals(app.getString(R.string.new_version), info(row(activity, 0)));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.image_right).getVisibility());
        assertEquals(app.getString(R.string.inactive), info(row(activity, 1)));
        assertEquals(DeviceUtils.getMacFromHardware(), info(row(activity, 3)));

        // The test compares against the value read before the click, so it passes whatever an
        // earlier test left in the shared preferences.
        boolean fullScreen = prefs.getFullScreen();
        row(activity, 4).performClick();
        assertEquals(!fullScreen, prefs.getFullScreen());
    }

    @Test
    public void versionRowWithNoUpdateShowsNoArrowAndItsClickStartsNothing() {
        // With no stored update, row 0 falls back to the installed version name and its click must
        // start nothing.
        prefs.setLastVersionInfo(null);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.image_right).getVisibility());
        row(activity, 0).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(DeviceUtils.getVerName(app), info(row(activity, 0)));
    }

    @Test
    public void adapterDialogsStoreDeviceNameAndDisplayMode() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        // Only onDeviceNameChange is overridden, so the other IPreferenceCallback methods must
        // have default bodies.
        IPreferenceCallback callback = new IPreferenceCallback() {
            @Override public void onDeviceNameChange() { events.add("name"); }
        };
        prefs.addPreferenceChangeListener(callback);
        // The clicks below show which dialog each code opens: 2002 opens the text-entry dialog and
        // 2004 the display-mode dialog. 1000 is the view type passed to onCreateViewHolder.
        SettingAdapter adapter = new SettingAdapter(activity, java.util.Arrays.asList(
                new SettingItem("name", 2002, 1000), new SettingItem("mode", 2004, 1000)));
        // This RecyclerView only serves as the inflation parent and is never attached to a window.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));

        RecyclerView.ViewHolder name = adapter.onCreateViewHolder(parent, 1000);
        adapter.onBindViewHolder(name, 0);
        name.itemView.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_input)).setText("Meeting Room");
        edit.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals("Meeting Room", prefs.getDeviceName(app));
        assertEquals("Meeting Room", info(name.itemView));
        // One save gives exactly one name event.
        assertEquals(Collections.singletonList("name"), events);
        // The listener is removed before the display-mode dialog, so only the name change is
        // counted.
        prefs.removePreferenceChangeListener(callback);

        RecyclerView.ViewHolder mode = adapter.onCreateViewHolder(parent, 1000);
        adapter.onBindViewHolder(mode, 1);
        mode.itemView.performClick();
        Dialog display = ShadowDialog.getLatestDialog();
        display.findViewById(R.id.radio_display_mode_four).performClick();
        display.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(4, prefs.getDisplayMode());
    }

    @Test
    public void versionRowDownloadsVerifiesAndInstallsUpdate() throws Exception {
        // As on a device, the public Download folder lies in external storage (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(download().getParentFile().getParentFile().toPath());
        storeUpdate(sha1(APK));
        // Robolectric does not create a service on bind. This instance is created by hand and its
        // binder is mapped to the component, so the activity's bind and the started command reach
        // the same service.
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UpdateService.class), controller.get().onBind(null));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        row(activity, 0).performClick();
        // The click only records the start intent. The test replays it through the controller
        // below.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        idle();

        controller.withIntent(start).startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // The install activity is started from the download thread, so the test polls for it.
        Intent install = awaitActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI's authority is the package name, which shows the file is shared through
        // the FileProvider.
        assertEquals(app.getPackageName(), install.getData().getAuthority());
        assertTrue(download().exists());
        idle();
        // Once the install starts, row 0 still offers the new version.
        assertEquals(app.getString(R.string.new_version), info(row(activity, 0)));
    }

    @Test
    public void sha1MismatchFailsTheUpdate() throws Exception {
        // The digest belongs to other bytes, so the served body must fail verification.
        storeUpdate(sha1("another build".getBytes()));
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        // The list is synchronized because the listener fires on the download thread while the
        // test thread reads the list.
        List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        service.setOnUpdateDownloadStateListener((state, process) -> states.add(state));
        service.onStartCommand(new Intent(), 0, 1);
        // Polls for at most 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && !states.contains(UpdateService.UPDATE_STATE_FAILED); i++) {
            Thread.sleep(20);
        }
        assertEquals(UpdateService.UPDATE_STATE_DOWNLOADING, (int) states.get(0));
        assertEquals(UpdateService.UPDATE_STATE_FAILED, (int) states.get(states.size() - 1));
        // After a mismatch the file is gone and no install activity is started.
        assertFalse(download().exists());
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
    }

    private File download() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                app.getString(R.string.str_downloadFileName, "9.9"));
    }

    private Intent awaitActivity() throws InterruptedException {
        Intent next = null;
        // getNextStartedActivity consumes the intent it returns. The method gives null after about
        // 5 s with nothing started.
        for (int i = 0; i < 250 && (next = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
        }
        return next;
    }
}
