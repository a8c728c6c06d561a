/*
 * Keeps the DLNA renderer engine alive as a foreground service and turns start-command extras into
 * an engine start, restart or stop. onCreate installs a RenderListener as the receiver of native
 * engine actions through PlatinumReflection. All engine work runs on one single-thread executor,
 * so the isEngineInit and isEngineStarted flags and the multicast lock are touched only on that
 * thread, and a restart's stop and start never interleave with another command. The running state
 * is mirrored into PreferenceUtils after each start or stop.
 */
package com.synenia.castplay.dlna.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.synenia.castplay.dlna.jni.PlatinumJniProxy;
import com.synenia.castplay.dlna.jni.PlatinumReflection;
import com.synenia.castplay.dlna.utils.CommonUtils;
import com.synenia.castplay.dlna.utils.LogUtils;
import com.synenia.castplay.dlna.utils.NetworkUtils;
import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that runs the DLNA media renderer (the native engine behind
 * PlatinumJniProxy) under the device's DLNA uuid and friendly name, and routes the engine's
 * actions to a RenderListener. The extra ACTION_NAME selects: START_ENGINE (MainActivity),
 * RESTART_ENGINE (new name or network) or STOP_ENGINE. Engine calls run one at a time on a worker
 * thread; destroying the service stops the engine.
 */
public class DlnaRenderService extends Service {
    /**
     * Intent extra key read in onStartCommand; its value must be one of the three action strings
     * below, or the command is ignored.
     */
    public static final String ACTION_NAME = "com.synenia.dlna.action_name";
    public static final String START_ENGINE = "com.synenia.dlna.start_engine";
    public static final String RESTART_ENGINE = "com.synenia.dlna.restart_engine";
    public static final String STOP_ENGINE = "com.synenia.dlna.stop_engine";

    /**
     * Foreground notification id; startForeground requires it to be non-zero.
     */
    private static final int FOREGROUND_ID = 1235;
    private static final String CHANNEL_ID = "dlna_render_channel";

    private final LogUtils log = LogUtils.getInstance();
    /**
     * One worker thread, so queued engine commands run in the order they arrive.
     */
    private final ExecutorService mEngineExecutor = Executors.newSingleThreadExecutor();
    private RenderListener mRenderListener;
    private WifiManager.MulticastLock mMulticastLock;
    /**
     * Set once after initMediaRenderProxy and kept true across stops, so the native init runs at
     * most once per service instance.
     */
    private boolean isEngineInit = false;
    /**
     * True only after startMediaRenderProxy returned 0; startEngine and stopEngine use it to skip
     * duplicate work.
     */
    private boolean isEngineStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called first in onCreate so the service is in the foreground before any engine work is
        // queued.
        startForeground(FOREGROUND_ID, createNotification());
        // Built on the main thread: its Handler delays the player starts on the main Looper.
        mRenderListener = new RenderListener(this);
        // From here the native engine's actions reach this listener; onDestroy clears it again.
        PlatinumReflection.setActionInvokeListener(mRenderListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent: the engine is started again.
        String action = intent != null ? intent.getStringExtra(ACTION_NAME) : START_ENGINE;
        log.d("DlnaRenderService action = " + action);
        if (START_ENGINE.equals(action)) {
            // Queued rather than run here, so the native calls stay off the main thread.
            mEngineExecutor.execute(this::startEngine);
        } else if (RESTART_ENGINE.equals(action)) {
            mEngineExecutor.execute(this::restartEngine);
        } else if (STOP_ENGINE.equals(action)) {
            mEngineExecutor.execute(this::stopEngine);
        }
        // START_STICKY makes the system recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before stopping, so actions arriving during teardown are dropped by
        // PlatinumReflection instead of reaching a destroyed service.
        PlatinumReflection.setActionInvokeListener(null);
        mEngineExecutor.execute(this::stopEngine);
        // shutdown still runs the stopEngine just queued, then lets the worker thread end.
        mEngineExecutor.shutdown();
        stopForeground(true);
        super.onDestroy();
    }

    private void startEngine() {
        // A second START_ENGINE while running does nothing, so the uuid and name are re-read only
        // through RESTART_ENGINE.
        if (isEngineStarted) {
            return;
        }
        // SSDP discovery needs multicast packets on Wi-Fi.
        if (mMulticastLock == null) {
            mMulticastLock = NetworkUtils.getWifiMulticastLock(this);
        }
        // If an earlier start failed, init is not repeated; only startMediaRenderProxy is retried.
        if (!isEngineInit) {
            PlatinumJniProxy.initMediaRenderProxy();
            isEngineInit = true;
        }
        String uuid = CommonUtils.create12BitUUID(this);
        String friendlyName = CommonUtils.getDeviceName(this);
        // A return of 0 is taken as success; any other value leaves the engine marked stopped.
        int ret = PlatinumJniProxy.startMediaRenderProxy(uuid, friendlyName);
        log.d("startMediaRender uuid = " + uuid + ", name = " + friendlyName + ", ret = " + ret);
        isEngineStarted = ret == 0;
        // Written on success and failure alike, so the preference reflects the last start attempt.
        PreferenceUtils.getInstance(this).setDlnaRunning(isEngineStarted);
        if (!isEngineStarted) {
            // A failed start gives the multicast lock back rather than holding it with no engine
            // running.
            releaseMulticastLock();
        }
    }

    private void stopEngine() {
        // Only a started engine is stopped natively; the rest runs every time, so STOP_ENGINE on a
        // stopped engine just resets the preference and the lock.
        if (isEngineStarted) {
            int ret = PlatinumJniProxy.stopMediaRenderProxy();
            log.d("stopMediaRender ret = " + ret);
            isEngineStarted = false;
        }
        PreferenceUtils.getInstance(this).setDlnaRunning(false);
        releaseMulticastLock();
    }

    private void restartEngine() {
        // Runs on the worker thread as one task, so no other command slips between the stop and
        // the start; startEngine then reads the uuid and device name afresh.
        stopEngine();
        startEngine();
    }

    private void releaseMulticastLock() {
        if (mMulticastLock != null) {
            // Releases only a held lock; either way the field is cleared, so the next start
            // fetches a new one.
            if (mMulticastLock.isHeld()) {
                mMulticastLock.release();
            }
            mMulticastLock = null;
        }
    }

    private Notification createNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; below that the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the ongoing notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.dlna_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.dlna_notification_title))
                .setContentText(getString(R.string.dlna_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setShowWhen(false)
                .setOngoing(true)
                .build();
    }
}
