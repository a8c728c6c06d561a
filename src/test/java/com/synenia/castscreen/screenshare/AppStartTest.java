/*
 * Tests what happens when the app starts under Robolectric. A boot broadcast resets the stored
 * DLNA and AirPlay running flags, and the application's onCreate deletes a downloaded package
 * named after the installed version. The update-check callback stores version info only when the
 * reported version is numeric and higher than the installed one. No request is sent:
 * answerUpdateCheck gets the private getCallback by reflection and hands it a Gson-built response.
 */
package com.synenia.castscreen.screenshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.Gson;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.activate.UpdateInfo;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;

import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final PreferenceUtils prefs = PreferenceUtils.getInstance(app);

    @Test
    public void bootClearsDlnaAndAirPlayRunningFlags() {
        prefs.setDlnaRunning(true);
        prefs.setAirplayRunning(true);
        // Robolectric queues the broadcast on the main looper, so the idle below is what runs the
        // receiver before the flags are read.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getDlnaRunning());
        assertFalse(prefs.getAirplayRunning());
    }

    @Test
    public void startDeletesInstalledPackageAndStoresNewerNumericVersion() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The name comes from the download-file string resource formatted with the current version
        // name, so it matches the package of the version now installed.
        File apk = new File(dir, app.getString(R.string.str_downloadFileName, DeviceUtils.getVerName(app)));
        dir.mkdirs();
        assertTrue(apk.createNewFile());
        // Makes any AsyncTask run inline on the calling thread, so background work started by
        // onCreate is finished before the existence check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric already called onCreate before the file existed, so it is called again here.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(apk.exists());

        // The version is the installed code plus one; for example, code 12 sends "13", which is
        // both numeric and newer.
        answerUpdateCheck("{\"code\":0,\"version\":\"" + (DeviceUtils.getVerCode(app) + 1) + "\",\"url\":\"u\"}");
        assertEquals("u", prefs.getLastVersionInfo().getUrl());
    }

    @Test
    public void newerButNonNumericVersionStoresNothing() throws Exception {
        answerUpdateCheck("{\"code\":0,\"version\":\"99a\",\"url\":\"u\"}");
        assertNull(prefs.getLastVersionInfo());
    }

    @SuppressWarnings("unchecked")
    private void answerUpdateCheck(String json) throws Exception {
        Method getCallback = MyApplication.class.getDeclaredMethod("getCallback");
        // getCallback is private, so it is reached by reflection; the Call argument is null
        // because no request exists.
        getCallback.setAccessible(true);
        ((Callback<UpdateInfo>) getCallback.invoke(app))
                .onResponse(null, Response.success(new Gson().fromJson(json, UpdateInfo.class)));
    }
}
