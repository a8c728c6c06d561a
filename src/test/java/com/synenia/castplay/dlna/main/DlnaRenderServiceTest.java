package com.synenia.castplay.dlna.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.dlna.ShadowPlatinumJniProxy;

@RunWith(RobolectricTestRunner.class)
public class DlnaRenderServiceTest {

    @Test
    public void startIntentStartsTheEngineUnderTheDlnaUuidAndName() throws Exception {
        ShadowPlatinumJniProxy.reset();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils prefs = PreferenceUtils.getInstance(app);
        prefs.setDeviceName("Living room TV");
        prefs.setDlnaRunning(false);

        // The intent MainActivity.startServices sends.
        Intent intent = new Intent(app, DlnaRenderService.class)
                .putExtra("com.synenia.dlna.action_name", "com.synenia.dlna.start_engine");
        Robolectric.buildService(DlnaRenderService.class, intent).create().startCommand(0, 1);

        long deadline = System.currentTimeMillis() + 5000;
        while (!prefs.getDlnaRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(prefs.getDlnaRunning());
        assertTrue(ShadowPlatinumJniProxy.isInitialized());
        assertTrue(ShadowPlatinumJniProxy.isRunning());
        assertTrue(ShadowPlatinumJniProxy.getUuid().matches("\\d{12}-dmr"));
        assertEquals(CommonUtils.create12BitUUID(app), ShadowPlatinumJniProxy.getUuid());
        assertEquals("Living room TV", ShadowPlatinumJniProxy.getFriendlyName());
    }
}
