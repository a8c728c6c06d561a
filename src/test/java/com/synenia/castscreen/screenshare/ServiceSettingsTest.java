/*
 * Robolectric tests of ScreenShareService, built with Robolectric.buildService. The fake HID
 * dongle in ShadowHidDongle records the command bytes it receives and counts keep-alives. Each USB
 * or permission event is sent as a broadcast, and the main looper is then idled so the service's
 * receivers run before any check. Overlays are read as the views held by the shadow window
 * manager. The preferences singleton is shared across the process, while the PairManager singleton
 * is cleared before each test and every created service is destroyed after it. One test starts
 * FloatingService from the intent the service sends.
 */
package com.synenia.castscreen.screenshare;

import static com.synenia.castscreen.stubs.hid.ShadowHidDongle.PRODUCT_ID;
import static com.synenia.castscreen.stubs.hid.ShadowHidDongle.VENDOR_ID;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.setting.dialog.ScreenCodeDialog;
import com.synenia.castscreen.screenshare.setting.floating.FloatingService;
import com.synenia.castscreen.screenshare.utils.preference.IPreferenceCallback;
import com.synenia.castscreen.screenshare.utils.pair.PairManager;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.stubs.hid.ShadowHidDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What ScreenShareService does for this area: the activation gate and the USB dongle events. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One process-wide instance, so preference values and listeners set in one test stay set for
     * the tests after it.
     */
    private final PreferenceUtils prefs = PreferenceUtils.getInstance(app);
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final List<ServiceController<ScreenShareService>> services = new ArrayList<>();
    private ScreenShareService service;

    @Before
    public void setUp() {
        ShadowHidDongle.reset();
        // Clearing the static instance gives each test a PairManager that is not showing and not
        // pairing.
        ReflectionHelpers.setStaticField(PairManager.class, "instance", null);
        service = createService();
    }

    /** Destroyed after the test: a live service stays a listener of the process-wide preferences. */
    private ScreenShareService createService() {
        // The controller is added to the list before get, so tearDown also destroys services
        // created later in a test.
        services.add(Robolectric.buildService(ScreenShareService.class).create());
        return services.get(services.size() - 1).get();
    }

    @After
    public void tearDown() {
        services.forEach(ServiceController::destroy);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including broadcasts and posts from the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activationServerRefusesSoAirPlayStaysOff() {
        String supplier = prefs.getAirPlaySupplier();
        // The private start runnable is run directly. The test expects the stored supplier to stay
        // as it was, no activation code, a null builder and no activation-success broadcast.
        ReflectionHelpers.<Runnable>getField(service, "startAirPlayRunnable").run();
        idle();
        assertEquals(supplier, prefs.getAirPlaySupplier());
        assertTrue(prefs.getAirPlayActivateCode() == null || prefs.getAirPlayActivateCode().isEmpty());
        assertNull(AirplayBuilder.build(app));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.android.action.kshare.activate_success".equals(i.getAction())));
    }

    @Test
    public void attachedDongleAsksPermissionPairsAndDetachDismisses() throws Exception {
        UsbDevice dongle = ShadowHidDongle.device("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID);
        // The device is registered without permission, so the attach event alone must not open the
        // pairing overlay.
        shadowOf(usbManager).addOrUpdateUsbDevice(dongle, false);
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, dongle);
        assertTrue(views().isEmpty());

        shadowOf(usbManager).addOrUpdateUsbDevice(dongle, true);
        // Once permission is granted, the app's own permission broadcast opens the overlay that
        // the rest of the test watches.
        usbEvent("com.synenia.castscreen.screenshare.USB_PERMISSION", dongle);
        View overlay = views().get(0);
        UsbDevice second = ShadowHidDongle.device("/dev/bus/usb/001/003", VENDOR_ID, PRODUCT_ID);
        shadowOf(usbManager).addOrUpdateUsbDevice(second, true);
        // A second dongle arriving during a pairing only gets the waiting toast. The received list
        // below shows the pairing still runs once.
        usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, second);
        assertEquals(app.getString(R.string.str_toast_waiting), ShadowToast.getTextOfLatestToast());
        shadowOf(usbManager).removeUsbDevice(second);

        // The dongle exchange runs off the main thread. The loop waits up to 500 × 20 ms = 10 s
        // for command 4 and then idles the looper to deliver the UI updates.
        for (int i = 0; i < 500 && !ShadowHidDongle.received.contains(4); i++) {
            Thread.sleep(20);
        }
        idle();
        assertEquals(app.getString(R.string.dialog_pair_success),
                ((TextView) overlay.findViewById(R.id.text_tip)).getText().toString());
        assertEquals(100, ((ProgressBar) overlay.findViewById(R.id.progress)).getProgress());
        // handshake, five file-version queries each followed by its file (one chunk), config, exit; one pairing only
        assertEquals(asList(0, 0xcb, 0xca, 0xcb, 0xca, 0xcb, 0xca, 0xcb, 0xca, 0xcb, 0xca, 2, 4),
                ShadowHidDongle.received);
        assertTrue(ShadowHidDongle.keepAlives.get() > 0);

        shadowOf(usbManager).removeUsbDevice(dongle);
        usbEvent(UsbManager.ACTION_USB_DEVICE_DETACHED, dongle);
        // The overlay is removed only after the detach broadcast and a 2 s idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(views().isEmpty());
    }

    @Test
    public void usbDeviceOfAnotherVendorOrProductIsIgnored() {
        // One device differs only in vendor id and one only in product id. Neither may open an
        // overlay, show PairManager or send a byte to the dongle.
        for (int[] id : new int[][]{{0x1234, PRODUCT_ID}, {VENDOR_ID, 0x3002}}) {
            // The path ends in the product id modulo 10, so 0x3002 (12290) gives
            // "/dev/bus/usb/002/000".
            UsbDevice other = ShadowHidDongle.device("/dev/bus/usb/002/00" + id[1] % 10, id[0], id[1]);
            shadowOf(usbManager).addOrUpdateUsbDevice(other, true);
            usbEvent(UsbManager.ACTION_USB_DEVICE_ATTACHED, other);
        }
        assertTrue(views().isEmpty());
        assertFalse(PairManager.getInstance(app).isShow());
        assertTrue(ShadowHidDongle.received.isEmpty());
    }

    @Test
    public void usbPermissionBroadcastFromAnotherAppIsIgnored() throws Exception {
        UsbDevice dongle = ShadowHidDongle.device("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID);
        shadowOf(usbManager).addOrUpdateUsbDevice(dongle, true);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The broadcast comes from another installed package and reports permission as granted,
        // yet no overlay may appear and PairManager must not show.
        app.createPackageContext("com.example.other", 0).sendBroadcast(
                new Intent("com.synenia.castscreen.screenshare.USB_PERMISSION")
                        .putExtra(UsbManager.EXTRA_DEVICE, dongle).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertTrue(views().isEmpty());
        assertFalse(PairManager.getInstance(app).isShow());
    }

    @Test
    public void screenCodeOverlayShowsTheCodeMovesSidewaysAndItsDialogEditsTheCode() {
        // The preferences are set before a second service is created, so that service starts
        // FloatingService, whose intent is picked up next.
        prefs.setScreenCode("123456");
        prefs.setScreenCodeSwitch(true);
        prefs.setScreenCodeFloating(true);
        createService();
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FloatingService.class, start).create().startCommand(0, 1);
        View overlay = views().get(0);
        assertEquals("123456", text(overlay, R.id.text_screen_code));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int x = params.x;
        // Dragging from (500, 10) to (530, 40) moves params.x by -30 (x - 30), while params.y
        // stays 0.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 530, 40, 0));
        assertEquals(x - 30, params.x);
        assertEquals(0, params.y);

        List<String> events = new ArrayList<>();
        // Records the code at each change, so the list below also shows changes that keep the same
        // value.
        IPreferenceCallback callback = new IPreferenceCallback() {
            @Override public void onScreenCodeChange() { events.add(prefs.getScreenCode()); }
        };
        prefs.addPreferenceChangeListener(callback);
        overlay.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScreenCodeDialog && dialog.isShowing());
        click(dialog, R.id.btn_edit);
        EditText edit = dialog.findViewById(R.id.edit_input);
        // "12345" is too short and "12a456" holds a letter. Both get the length-error toast and
        // leave the code unchanged.
        for (String wrong : new String[]{"12345", "12a456"}) {
            edit.setText(wrong);
            click(dialog, R.id.btn_change);
            assertEquals(app.getString(R.string.toast_screen_code_length_error), ShadowToast.getTextOfLatestToast());
        }
        edit.setText("654321");
        click(dialog, R.id.btn_change);
        assertEquals("654321", text(overlay, R.id.text_screen_code));
        click(dialog, R.id.btn_refresh);
        String random = prefs.getScreenCode();
        // The refreshed code has six digits and does not start with zero.
        assertTrue(random.matches("[1-9][0-9]{5}"));
        assertEquals(random, text(overlay, R.id.text_screen_code));
        click(dialog, R.id.btn_switch);
        prefs.removePreferenceChangeListener(callback);

        // Three changes are recorded: the edited code, the refreshed one, and the same refreshed
        // code again when the switch is turned off.
        assertEquals(asList("654321", random, random), events);
        assertFalse(prefs.getScreenCodeSwitch());
        assertFalse(prefs.getScreenCodeFloating());
        // Turning the switch off clears both preferences and removes this overlay from the window
        // manager.
        assertTrue(views().stream().noneMatch(v -> v == overlay));
    }

    /**
     * The idle after the click lets posted work, such as the overlay's text update, finish before
     * the test checks it.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void usbEvent(String action, UsbDevice device) {
        // Every broadcast, even attach and detach, carries a granted-permission extra. Only the
        // permission action and the device's own permission state should decide the outcome.
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
    }

    private List<View> views() {
        // The shadow window manager's views stand for the overlays the services have added and not
        // yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }
}
