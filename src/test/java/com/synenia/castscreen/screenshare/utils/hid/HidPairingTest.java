/*
 * Checks pairing of a USB dongle through HidManager and the PairManager overlay, with
 * ShadowHidDongle standing in for the device and recording what it receives. Each test resets the
 * dongle shadow and the PairManager singleton, attaches a device carrying the shadow's vendor and
 * product ids, shows the overlay, calls findInterface and then polls isPreparing while idling the
 * main looper. The outcome is read from the overlay's tip text and progress view, the latest toast
 * and the counts in ShadowHidDongle.received.
 */
package com.synenia.castscreen.screenshare.utils.hid;

import static com.synenia.castscreen.stubs.hid.ShadowHidDongle.PRODUCT_ID;
import static com.synenia.castscreen.stubs.hid.ShadowHidDongle.VENDOR_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.pair.PairManager;
import com.synenia.castscreen.stubs.hid.ShadowHidDongle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HidPairingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private PairManager pairManager;
    private HidManager hidManager;

    @Before
    public void setUp() {
        // Clears the dongle's recorded data and drops the PairManager singleton, so each test gets
        // a new manager and a fresh overlay.
        ShadowHidDongle.reset();
        ReflectionHelpers.setStaticField(PairManager.class, "instance", null);
        pairManager = PairManager.getInstance(app);
        hidManager = new HidManager(app, usbManager);
    }

    @Test
    public void detachedDongleFailsWithTipAndNoProgress() throws Exception {
        UsbDevice dongle = attach("/dev/bus/usb/001/003");
        // The device is removed from the manager before pairing starts; the test expects the
        // failure tip and the progress view hidden.
        shadowOf(usbManager).removeUsbDevice(dongle);
        View overlay = show();
        hidManager.findInterface(dongle);
        awaitEnd();

        assertEquals(app.getString(R.string.dialog_pair_fail), text(overlay, R.id.text_tip));
        assertEquals(View.GONE, overlay.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void dongleWithOneEndpointFailsWithTip() throws Exception {
        UsbDevice dongle = attach("/dev/bus/usb/001/007");
        UsbInterface hid = dongle.getInterface(0);
        // Leaves the HID interface with only its first endpoint.
        hid.setEndpoints(new Parcelable[]{hid.getEndpoint(0)});
        View overlay = show();
        hidManager.findInterface(dongle);
        awaitEnd();

        assertEquals(app.getString(R.string.dialog_pair_fail), text(overlay, R.id.text_tip));
    }

    @Test
    public void secondDongleWhileBusyWaits() throws Exception {
        UsbDevice first = attach("/dev/bus/usb/001/004");
        UsbDevice second = attach("/dev/bus/usb/001/005");
        View overlay = show();
        hidManager.findInterface(first);
        // Called while the first pairing is still running; the second dongle is expected to wait,
        // shown by the waiting toast.
        hidManager.findInterface(second);
        assertTrue(hidManager.isPreparing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.str_toast_waiting), ShadowToast.getTextOfLatestToast());
        awaitEnd();
        assertEquals(app.getString(R.string.dialog_pair_success), text(overlay, R.id.text_tip));
        // Exactly one entry of 0 across both calls is expected.
        assertEquals(1, ShadowHidDongle.received.stream().filter(t -> t == 0).count());
    }

    @Test
    public void pairingWritesTheFilesTheDongleLacksOnce() throws Exception {
        UsbDevice dongle = attach("/dev/bus/usb/001/006");
        // received is not cleared between the two rounds, so a count that stays at 5 means the
        // second round added no entry of 0xca.
        for (int pairing = 0; pairing < 2; pairing++) {
            show();
            hidManager.findInterface(dongle);
            awaitEnd();
            // Five small files, one chunk each; the second pairing finds them all at the version sent.
            assertEquals(5, ShadowHidDongle.received.stream().filter(t -> t == 0xca).count());
        }
    }

    @Test
    public void clientVersionGates() {
        assertTrue(HidPackage.isLastAndroidMobileVersion("33"));
        assertFalse(HidPackage.isLastAndroidMobileVersion("32"));
        assertTrue(HidPackage.isLastPcVersion("1.0.30.0"));
        assertFalse(HidPackage.isLastPcVersion("1.0.28.5"));
    }

    private UsbDevice attach(String name) {
        UsbDevice device = ShadowHidDongle.device(name, VENDOR_ID, PRODUCT_ID);
        // true grants USB permission to the device in the shadow.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private void awaitEnd() throws InterruptedException {
        // Polls for up to 500 rounds of 20 ms, about 10 seconds; the idle after the loop runs UI
        // updates posted when pairing ended.
        for (int i = 0; i < 500 && hidManager.isPreparing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(hidManager.isPreparing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> views() {
        // The views Robolectric recorded as added to the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View show() {
        pairManager.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Always takes the first recorded view, so the pairing overlay must be the first window
        // added in the test.
        return views().get(0);
    }

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }
}
