/*
 * Drives the app's launch path under Robolectric on a landscape 1280x720 screen. StartActivity
 * hands off to AgreementActivity, accepting there leads to MainActivity, and MainActivity starts
 * the screen-share and DLNA services. Every test starts with all manifest permissions granted and
 * may then revoke some or change settings before building activities. Started activities and
 * services are read back from the shadow application's queues, and reading an entry removes it.
 * The main looper is idled after clicks, after MainActivity setup and after each test, so work
 * that has been posted runs before anything is checked.
 */
package com.synenia.castscreen.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.synenia.castplay.dlna.main.DlnaRenderService;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.InfoDialog;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;
import com.synenia.castscreen.screenshare.view.StartActivity;
import com.synenia.castscreen.screenshare.view.commonview.OpenCastTipDialogView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/** The start chain: splash, consent gate, home screen, and the services it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class StartTest {
    /**
     * Robolectric application shared by every helper; its shadow collects the intents that the
     * code under test starts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reads the permissions the manifest requests so all of them can be granted; tests that
        // need a denial revoke single ones afterwards.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Polls every 50 ms until an intent is queued or waitMs has passed. With waitMs 0, end equals
     * the start time, so the queue is checked exactly once and the result may be null.
     */
    private Intent nextActivity(long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        Intent next;
        // The queue is read before the deadline is checked, so an intent that is already queued is
        // always returned.
        while ((next = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return next;
    }

    /** Class name -> the DLNA action extra (or "") of each service the app asked to start. */
    private Map<String, String> startedServices() {
        Map<String, String> started = new HashMap<>();
        Intent next;
        // Drains the queue completely, so a second call returns an empty map unless more services
        // were started in between.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String action = next.getStringExtra("com.synenia.dlna.action_name");
            // A later intent for the same class overwrites an earlier one, so the map keeps only
            // the last action for each service.
            started.put(next.getComponent().getClassName(), action == null ? "" : action);
        }
        return started;
    }

    /** Clicks, then idles the main looper: ButterKnife's click debouncer re-enables clicks from a posted task. */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs whatever is still posted on the main looper when a test ends.
     */
    @After
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's posted start-up work, such as the service starts and the tip dialog these
        // tests look for, runs here before startMain returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launcherLeadsThroughConsentToHomeAndServices() throws Exception {
        // Launching StartActivity only queues the next intent; the test builds AgreementActivity
        // from that intent itself.
        Robolectric.buildActivity(StartActivity.class).setup();
        // Allows up to 5 s of real time for the handoff to be queued.
        Intent gate = nextActivity(5000);
        assertEquals(AgreementActivity.class.getName(), gate.getComponent().getClassName());

        Activity agreement = Robolectric.buildActivity(AgreementActivity.class, gate).setup().get();
        click(agreement, R.id.btn_ok);
        // A zero wait is enough here because click() has already idled the looper.
        assertEquals(MainActivity.class.getName(), nextActivity(0).getComponent().getClassName());

        MainActivity main = startMain();
        // Home opens on page index 2, which in the tab order used further down is the btn_app tab.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
        Map<String, String> services = startedServices();
        assertTrue(services.containsKey(ScreenShareService.class.getName()));
        // DlnaRenderService must carry this action extra, while ScreenShareService only has to
        // appear in the map.
        assertEquals("com.synenia.dlna.start_engine", services.get(DlnaRenderService.class.getName()));
    }

    @Test
    public void aDeniedPermissionStartsNoService() {
        // Revoking only RECORD_AUDIO, after setUp granted everything, is enough to stop every
        // service from starting.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        startMain();
        assertTrue(startedServices().isEmpty());
    }

    /** A runtime request never grants these two (they are granted in system settings), so they must not gate the start. */
    @Test
    public void servicesStartWithoutOverlayAndWriteSettingsPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_SETTINGS);
        startMain();
        assertTrue(startedServices().containsKey(ScreenShareService.class.getName()));
    }

    @Test
    public void consentGate() throws Exception {
        Activity agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        // The link buttons open their pages without closing the consent screen, so the same
        // instance is clicked again.
        click(agreement, R.id.btn_private);
        assertEquals(PrivateStatementActivity.class.getName(), nextActivity(0).getComponent().getClassName());
        click(agreement, R.id.btn_User);
        assertEquals(UserProtocolActivity.class.getName(), nextActivity(0).getComponent().getClassName());
        // Cancel finishes the screen, starts nothing and leaves the stored privacy flag false.
        click(agreement, R.id.btn_cancel);
        assertTrue(agreement.isFinishing());
        assertNull(nextActivity(0));
        assertFalse(PreferenceUtils.getInstance(app).getAllowPrivacy());

        // A fresh instance accepts, and the flag is read back through PreferenceUtils.
        Activity second = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        click(second, R.id.btn_ok);
        assertTrue(PreferenceUtils.getInstance(app).getAllowPrivacy());
        // Discards the MainActivity intent from the acceptance, so the next check sees only what
        // the third instance starts.
        nextActivity(0);
        // Once consent is stored, AgreementActivity finishes at once and forwards to MainActivity.
        Activity later = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        assertTrue(later.isFinishing());
        assertEquals(MainActivity.class.getName(), nextActivity(0).getComponent().getClassName());
    }

    @Test
    public void homeTabsFollowFocusAndSixClicksOpenInfo() {
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.vp);
        int[] tabs = {R.id.btn_phone, R.id.btn_pc, R.id.btn_app, R.id.btn_vide};
        // Focus visits the pages out of order (0, 3, 1, 2), so each move has a different step;
        // ending on 2 leaves the start page.
        for (int page : new int[]{0, 3, 1, 2}) {
            main.findViewById(tabs[page]).requestFocus();
            assertEquals(page, pager.getCurrentItem());
        }
        // Five taps show no InfoDialog, and the sixth shows one. getLatestDialog may return null,
        // and instanceof is then false, which still satisfies the first check.
        for (int i = 0; i < 5; i++) main.findViewById(R.id.btn_phone).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof InfoDialog);
        main.findViewById(R.id.btn_phone).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
    }

    @Test
    public void homePagesTextIsLightOnTheDarkPage() {
        assertLightText(startMain().findViewById(R.id.vp));
    }

    /**
     * Walks the view tree depth first and requires every TextView's current text colour to have a
     * luminance above 0.5. A view that is not a ViewGroup stops the recursion through the loop
     * condition.
     */
    private static void assertLightText(View view) {
        if (view instanceof TextView) assertTrue(Color.luminance(((TextView) view).getCurrentTextColor()) > 0.5f);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            assertLightText(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void openCastTipShowsWhileCastingIsOffAndItsOkTurnsItOn() {
        // Stores 0 under the switch_screencast system setting before MainActivity starts, so the
        // open-cast tip is expected to show.
        Settings.System.putInt(app.getContentResolver(), "switch_screencast", 0);
        startMain();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof OpenCastTipDialogView && tip.isShowing());
        tip.findViewById(R.id.btn_open_cast).performClick();
        // Runs the click's posted work before the setting and the dialog state are read.
        shadowOf(Looper.getMainLooper()).idle();
        // With a default of 0, a missing value fails the same way as a value that is still off.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "switch_screencast", 0));
        assertFalse(tip.isShowing());
    }
}
