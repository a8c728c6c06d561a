/*
 * Runs as a foreground service that keeps airPlayReceiver, the Android receiver and a DLNA render
 * service running in step with the "switch_screencast" system setting, the network and the device
 * name. Lifecycle callbacks, broadcasts, a settings observer, preference callbacks and a network
 * callback all lead into small start/stop/restart methods. These queue lock-guarded runnables on
 * the shared thread pool, so each receiver's operations run one at a time. Name and screen-code
 * changes are debounced through ShareHandler, and network changes through a delayed main-thread
 * check. The receivers are built and first started in onStartCommand, and isInit stays false until
 * then, so network events before it are ignored.
 */
package com.synenia.castscreen.screenshare;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.airplay.AirPlayReceiver;
import com.synenia.castscreen.screenshare.airplay.AirplayBuilder;
import com.synenia.castscreen.screenshare.androidreceiver.AndroidReceiver;
import com.synenia.castscreen.screenshare.connectedmanager.ConnectedUserManager;
import com.synenia.castscreen.screenshare.setting.floating.FloatingService;
import com.synenia.castscreen.screenshare.utils.AddressBean;
import com.synenia.castscreen.screenshare.utils.DeviceUtils;
import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.StorageManagerUtil;
import com.synenia.castscreen.screenshare.utils.ThreadPoolManager;
import com.synenia.castscreen.screenshare.utils.ToastUtils;
import com.synenia.castscreen.screenshare.utils.WifiTools;
import com.synenia.castscreen.screenshare.utils.activate.ActivateUtils;
import com.synenia.castscreen.screenshare.utils.hid.HidManager;
import com.synenia.castscreen.screenshare.utils.pair.PairManager;
import com.synenia.castscreen.screenshare.utils.preference.IPreferenceCallback;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ScreenShareService extends Service {
    public static final String ACTION_KSHARE_ACTIVITY_FINISHED = "com.synenia.castscreen.screenshare.activity_finished";
    /**
     * Static locks, one per receiver kind, shared by every runnable that touches that receiver, so
     * start, stop, restart, activate and destroy for one receiver never overlap.
     */
    private static final Lock XIN_DAWN_LOCK = new ReentrantLock();
    private static final Lock ANDROID_LOCK = new ReentrantLock();
    private static final Lock DLNA_LOCK = new ReentrantLock();
    private static final Lock MIRACAST_LOCK = new ReentrantLock();
    private static final String TAG = "ScreenShareService";
    /**
     * The same id is used for manager.notify in showNotification and for startForeground, so the
     * foreground service reuses the notification already posted.
     */
    private static final int FOREGROUND_ID = 1234;
    private static final String ACTION_FORCE_STOP_KSHARE = "com.android.action.forceStopKShare";
    private static final String ACTION_USB_PERMISSION = "com.synenia.castscreen.screenshare.USB_PERMISSION";
    private static final String ACTION_KSHARE_ACTIVATE_SUCCESS = "com.android.action.kshare.activate_success";
    // Signature permission that a sender of the receiver's actions must hold; the system's own
    // broadcasts pass, as the system holds every permission.
    private static final String PERMISSION_BROADCAST = "com.synenia.castscreen.permission.BROADCAST";
    /**
     * Message codes for ShareHandler; the preference callback and mDeviceNameReceiver post them
     * with a 2000 ms delay.
     */
    public static final int MSG_CHANGE_SCREEN_CODE = 1000;
    public static final int MSG_CHANGE_DEVICE_NAME = 1001;
    /**
     * Addresses recorded after the last successful airPlayReceiver call; checkAndRestartAirPlay
     * compares them with the addresses now in use to decide whether a restart is needed.
     */
    private List<String> currentIp = new ArrayList<>();
    private AirPlayReceiver airPlayReceiver;
    private AndroidReceiver mAndroidReceiver;
    private Receiver receiver;
    private PairManager pairManager;
    private Notification notification;
    private UsbManager usbManager;
    private ThreadPoolManager threadPoolManager;
    private HidManager hidManager;
    private Handler handler;
    private ShareHandler shareHandler;
    /**
     * Set by startReceiver and cleared in onDestroy; the network callback restarts receivers only
     * while it is true. It is volatile because the network callback may read it off the main
     * thread.
     */
    private volatile boolean isInit = false;
    private Context context = this;
    /**
     * Held in a field so handler.removeCallbacks can find the same instance and cancel a pending
     * check before posting a new one.
     */
    private Runnable checkAndRestartAirPlayRunnable = this::checkAndRestartAirPlay;

    /**
     * Starts airPlayReceiver only while the switch setting is 1 (missing counts as 1). With a
     * network up and no activated receiver or no stored activate code, it runs activation and
     * returns without starting; onAirPlayActivate then finishes the work. With no network it skips
     * activation and starts any existing receiver directly.
     */
    private Runnable startAirPlayRunnable = () -> {
        XIN_DAWN_LOCK.lock();
        try {
            int defaultSwVale = 1;
            if (android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", defaultSwVale) == defaultSwVale) {
                if (DeviceUtils.isNetworkConnected(this)) {
                    if (airPlayReceiver == null || !airPlayReceiver.isActivate() ||
                            PreferenceUtils.getInstance(this).getAirPlayActivateCode() == null) {
                        new ActivateUtils(this, null).activate();
                        return;
                    }
                }
                // The result code goes to checkAirPlayResult, which records the current addresses
                // on success or clears them and stops rendering on a negative code.
                if (airPlayReceiver != null) {
                    checkAirPlayResult(airPlayReceiver.startMediaRender());
                }
            }
        } finally {
            XIN_DAWN_LOCK.unlock();
        }
    };

    /**
     * Acts only when the setting is 0, so a stop that runs after the switch was turned back on
     * does nothing.
     */
    private Runnable stopAirPlayRunnable = () -> {
        XIN_DAWN_LOCK.lock();
        try {
            if (airPlayReceiver != null &&
                    android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", 1) == 0) {
                checkAirPlayResult(airPlayReceiver.stopMediaRender());
            }
        } finally {
            XIN_DAWN_LOCK.unlock();
        }
    };

    /**
     * The Android runnables follow the same rule: start and restart act only when the setting is
     * 1, stop only when it is 0, so a task queued before the switch flipped has no effect.
     */
    private Runnable startAndroidRunnable = () -> {
        ANDROID_LOCK.lock();
        try {
            if (mAndroidReceiver != null &&
                    android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", 1) == 1) {
                mAndroidReceiver.startServer();
            }
        } finally {
            ANDROID_LOCK.unlock();
        }
    };

    private Runnable stopAndroidRunnable = () -> {
        ANDROID_LOCK.lock();
        try {
            if (mAndroidReceiver != null &&
                    android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", 1) == 0) {
                mAndroidReceiver.stopServer();
            }
        } finally {
            ANDROID_LOCK.unlock();
        }
    };

    private Runnable restartAndroidRunnable = () -> {
        ANDROID_LOCK.lock();
        try {
            if (mAndroidReceiver != null &&
                    android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", 1) == 1) {
                mAndroidReceiver.restartServer();
            }
        } finally {
            ANDROID_LOCK.unlock();
        }
    };

    /**
     * Same activation check as startAirPlayRunnable, but restarts the server instead of starting
     * the media renderer.
     */
    private Runnable restartAirPlayRunnable = () -> {
        XIN_DAWN_LOCK.lock();
        try {
            if (android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", 1) == 1) {
                if (DeviceUtils.isNetworkConnected(this)) {
                    if (airPlayReceiver == null || !airPlayReceiver.isActivate() ||
                            PreferenceUtils.getInstance(this).getAirPlayActivateCode() == null) {
                        new ActivateUtils(this, null).activate();
                        return;
                    }
                }
                if (airPlayReceiver != null) {
                    checkAirPlayResult(airPlayReceiver.restartServer());
                }
            }
        } finally {
            XIN_DAWN_LOCK.unlock();
        }
    };

    /**
     * Registered in onCreate after shareHandler is created, because the name and screen-code
     * callbacks post to it.
     */
    private IPreferenceCallback callback = new IPreferenceCallback() {
        @Override
        public void onScreenCodeChange() {
            // Dropping any pending message before posting a new one debounces bursts. For example,
            // changes at 0 s and 1.5 s produce a single notifyScreenCode at 3.5 s.
            if (shareHandler.hasMessages(MSG_CHANGE_SCREEN_CODE)) {
                shareHandler.removeMessages(MSG_CHANGE_SCREEN_CODE);
            }
            shareHandler.sendEmptyMessageDelayed(MSG_CHANGE_SCREEN_CODE, 2000);
        }

        @Override
        public void onDeviceNameChange() {
            if (shareHandler.hasMessages(MSG_CHANGE_DEVICE_NAME)) {
                shareHandler.removeMessages(MSG_CHANGE_DEVICE_NAME);
            }
            shareHandler.sendEmptyMessageDelayed(MSG_CHANGE_DEVICE_NAME, 2000);
        }

        @Override
        public void onAirPlayActivate() {
            // Runs on the pool under XIN_DAWN_LOCK so activation cannot interleave with a start,
            // stop or restart of the same receiver.
            threadPoolManager.execute(() -> {
                XIN_DAWN_LOCK.lock();
                try {
                    if (airPlayReceiver != null) {
                        checkAirPlayResult(airPlayReceiver.activateServer());
                    }
                } finally {
                    XIN_DAWN_LOCK.unlock();
                }
            });
        }

        // Rebuilds airPlayReceiver under the lock, so no queued runnable sees the field change
        // partway through its work.
        @Override
        public void onAirPlaySupplierChanged() {
            XIN_DAWN_LOCK.lock();
            try {
                airPlayReceiver = AirplayBuilder.build(context);
            } finally {
                XIN_DAWN_LOCK.unlock();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds and posts the notification before anything else, so it exists when onStartCommand
     * calls startForeground.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (notification == null) {
            showNotification();
        }
        // Main-thread handler used for the delayed airPlayReceiver address check.
        handler = new Handler(Looper.getMainLooper());
        registerReceiver();
        PreferenceUtils preferenceUtils = PreferenceUtils.getInstance(this);
        // Starts FloatingService with the current screen code only when both the screen-code
        // switch and its floating option are on.
        if (preferenceUtils.getScreenCodeSwitch() && preferenceUtils.getScreenCodeFloating()) {
            Intent intent = new Intent(ScreenShareService.this, FloatingService.class);
            intent.putExtra("floatingOpen", true);
            intent.putExtra("screenCode", preferenceUtils.getScreenCode());
            startService(intent);
        }
        pairManager = PairManager.getInstance(this);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        hidManager = new HidManager(this, usbManager);
        // ShareHandler's no-argument super() binds it to the looper of the thread running
        // onCreate.
        shareHandler = new ShareHandler(this);
        threadPoolManager = ThreadPoolManager.getInstance();
        PreferenceUtils.getInstance(this).addPreferenceChangeListener(callback);
        initNetWorkChangeListener();
    }

    /**
     * May run many times. Each call rebuilds airPlayReceiver and fetches the Android receiver, but
     * isInit limits the first startReceiver to one call while the setting is 1.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("fangr",getClass().getName()+" ----  onStartCommand");
        startForeground(FOREGROUND_ID, notification);
        // Built here rather than in onCreate, and replaced on every start command; the runnables
        // only read the field under XIN_DAWN_LOCK.
        airPlayReceiver = AirplayBuilder.build(this);
        mAndroidReceiver = AndroidReceiver.getInstance(this);
        ConnectedUserManager.getInstance(this);

        if (!isInit && android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", 1) == 1) {
            startReceiver();
        }
        // Returns the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Holds the service weakly so queued delayed messages do not keep it alive; a message that
     * arrives after the service is gone is ignored.
     */
    private static final class ShareHandler extends Handler {
        private final WeakReference<ScreenShareService> serviceWeakReference;

        ShareHandler(ScreenShareService service) {
            super();
            this.serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ScreenShareService service = serviceWeakReference.get();
            switch (msg.what) {
                case MSG_CHANGE_SCREEN_CODE:
                    if (service != null) {
                        service.notifyScreenCode();
                    }
                    break;
                case MSG_CHANGE_DEVICE_NAME:
                    if (service != null) {
                        service.changeDeviceName();
                    }
                    break;
            }
        }
    }

    /**
     * Queues the receiver shutdown first, then unregisters both broadcast receivers, the
     * preference listener and the settings observer added in onCreate and registerReceiver.
     */
    @Override
    public void onDestroy() {
        destroyReceiver();
        isInit = false;
        unregisterReceiver(receiver);
        PreferenceUtils.getInstance(this).removePreferenceChangeListener(callback);
        unregisterReceiver(mDeviceNameReceiver);
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    /**
     * Ongoing, non-cancelable notification whose tap opens MainActivity. On API 26+ the
     * "my_channel_01" channel is created before notify, since the notification names that channel.
     */
    private void showNotification() {
        LogUtils.d(TAG, "update notification");
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code 1
        // instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_01")
                .setContentTitle(getString(R.string.str_notification_title))
                .setContentText(getString(R.string.str_notification_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setChannelId("my_channel_01")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false);
        notification = builder.build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01",
                    "my_channel_name", NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        manager.notify(FOREGROUND_ID, notification);
    }

    /**
     * isInit becomes true once the tasks are queued, not when they finish.
     */
    private void startReceiver() {
        startAirPlay();
        startAndroid();
        isInit = true;
    }

    /**
     * Leaves isInit set, so network changes still queue restarts; the airPlayReceiver and Android
     * restart runnables then do nothing while the setting is 0.
     */
    private void stopReceiver() {
        stopAirPlay();
        stopAndroid();
    }

    /**
     * Clears the recorded addresses and queues teardown on the pool. Each task rechecks its field
     * under the lock because the field may have changed before the task runs.
     */
    private void destroyReceiver() {
        currentIp.clear();
        if (airPlayReceiver != null) {
            threadPoolManager.execute(() -> {
                XIN_DAWN_LOCK.lock();
                try {
                    if (airPlayReceiver != null) {
                        airPlayReceiver.stopServer();
                    }
                } finally {
                    XIN_DAWN_LOCK.unlock();
                }
            });
        }
        if (mAndroidReceiver != null) {
            threadPoolManager.execute(() -> {
                ANDROID_LOCK.lock();
                try {
                    if (mAndroidReceiver != null) {
                        mAndroidReceiver.destroyServer();
                    }
                } finally {
                    ANDROID_LOCK.unlock();
                }
            });
        }
    }


    /**
     * The airPlayReceiver check waits 2000 ms on the main handler, and a new network event cancels
     * a pending one, so bursts collapse into one check. Android and DLNA restarts are queued at
     * once.
     */
    private void restartReceiverForNetChange() {
        handler.removeCallbacks(checkAndRestartAirPlayRunnable);
        handler.postDelayed(checkAndRestartAirPlayRunnable, 2000);
        restartAndroid();
        restartDlna();
    }

    /**
     * Restarts airPlayReceiver only when ConnectedUserManager counts zero sessions and
     * DeviceUtils.checkIpListInUse reports the recorded addresses as not in use. Otherwise it only
     * logs.
     */
    private void checkAndRestartAirPlay() {
        if (ConnectedUserManager.getInstance(context).checkAirplaySize() == 0) {
            // Works on a copy so pool tasks calling reCheckCurrentIp or checkAirPlayResult can
            // change currentIp during the check.
            List<String> tempIpList = new ArrayList<>(currentIp);
            if (!DeviceUtils.checkIpListInUse(tempIpList)) {
                restartAirPlay();
            } else {
                LogUtils.d(TAG, "ip unchanged");
            }
            tempIpList.clear();
        } else {
            LogUtils.d(TAG, "Airplay Playing");
        }
    }

    /**
     * Android and DLNA are restarted so they pick up the new name. airPlayReceiver is told of the
     * change in place, or restarted if none exists yet, which may trigger activation.
     */
    private void changeDeviceName() {
        restartAndroid();
        restartDlna();
        if (airPlayReceiver != null) {
            airPlayReceiver.notifyNameChange();
        } else {
            restartAirPlay();
        }
    }

    /**
     * Drops any queued start or stop before queuing a new start, so the latest request wins.
     * stopAirPlay, startAndroid and stopAndroid follow the same pattern.
     */
    private void startAirPlay() {
        threadPoolManager.remove(stopAirPlayRunnable);
        threadPoolManager.remove(startAirPlayRunnable);
        threadPoolManager.execute(startAirPlayRunnable);
    }

    private void stopAirPlay() {
        threadPoolManager.remove(stopAirPlayRunnable);
        threadPoolManager.remove(startAirPlayRunnable);
        threadPoolManager.execute(stopAirPlayRunnable);
    }

    private void startAndroid() {
        threadPoolManager.remove(stopAndroidRunnable);
        threadPoolManager.remove(startAndroidRunnable);
        threadPoolManager.execute(startAndroidRunnable);
    }

    /**
     * Removes queued stop and restart tasks but leaves a queued start in place.
     */
    private void restartAndroid() {
        threadPoolManager.remove(stopAndroidRunnable);
        threadPoolManager.remove(restartAndroidRunnable);
        threadPoolManager.execute(restartAndroidRunnable);
    }

    private void stopAndroid() {
        threadPoolManager.remove(stopAndroidRunnable);
        threadPoolManager.remove(startAndroidRunnable);
        threadPoolManager.execute(stopAndroidRunnable);
    }

    private void restartDlna() {
        // Restarts the DLNA renderer under the current device name; DLNA_LOCK keeps restarts in order.
        threadPoolManager.execute(() -> {
            DLNA_LOCK.lock();
            try {
                startService(new Intent(context, com.synenia.castplay.dlna.main.DlnaRenderService.class)
                        .putExtra("com.synenia.dlna.action_name", "com.synenia.dlna.restart_engine"));
            } finally {
                DLNA_LOCK.unlock();
            }
        });
    }

    /**
     * Only an earlier queued restart is dropped; queued start and stop tasks stay.
     */
    private void restartAirPlay() {
        LogUtils.d(TAG, "restartAirPlay");
        threadPoolManager.remove(restartAirPlayRunnable);
        threadPoolManager.execute(restartAirPlayRunnable);
    }

    /**
     * Both receivers get the new screen code. With no airPlayReceiver, a restart is queued
     * instead.
     */
    private void notifyScreenCode() {

        if (mAndroidReceiver != null) {
            mAndroidReceiver.notifyScreenCode();
        }

        if (airPlayReceiver != null) {
            airPlayReceiver.notifyScreenCode();
        } else {
            restartAirPlay();
        }


    }

    /**
     * Uses an empty NetworkRequest, so any network becoming available triggers onAvailable. Losses
     * are only logged.
     */
    private void initNetWorkChangeListener() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.requestNetwork(new NetworkRequest.Builder().build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        LogUtils.i(TAG, "Network onLost");
                    }

                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        LogUtils.i(TAG, "Network onAvailable");
                        // Before the first startReceiver, isInit is false and a network that comes
                        // up restarts nothing.
                        if(isInit) {
                            restartReceiverForNetChange();
                        }
                    }
                });
    }

    /**
     * Public only so onCreate can call it; it is unrelated to Context.registerReceiver, which it
     * calls with an added permission argument.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FORCE_STOP_KSHARE);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(ACTION_KSHARE_ACTIVATE_SUCCESS);
        filter.addAction(ACTION_KSHARE_ACTIVITY_FINISHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        receiver = new Receiver();
        // Only senders holding PERMISSION_BROADCAST can reach Receiver. mDeviceNameReceiver below
        // is registered without a permission.
        registerReceiver(receiver, filter, PERMISSION_BROADCAST, null);

        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("kgzn.intent.action.DEVICE_NAME_CHANGE");
        registerReceiver(mDeviceNameReceiver,filter1);

        // notifyForDescendants is false, so only this exact setting URI fires mObserver.
        getContentResolver().registerContentObserver(
                android.provider.Settings.System.getUriFor("switch_screencast"),
                false, mObserver);
    }

    /**
     * Debounces name-change broadcasts through the same message code as the preference callback,
     * so both sources collapse into one changeDeviceName.
     */
    BroadcastReceiver mDeviceNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("kgzn.intent.action.DEVICE_NAME_CHANGE")) {
                if (shareHandler.hasMessages(MSG_CHANGE_DEVICE_NAME)) {
                    shareHandler.removeMessages(MSG_CHANGE_DEVICE_NAME);
                }
                shareHandler.sendEmptyMessageDelayed(MSG_CHANGE_DEVICE_NAME, 2000);
            }
        }
    };

    /**
     * Its Handler is created while the service is constructed, so onChange runs on that thread's
     * looper. Setting values other than 0 and 1 are ignored.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            int sw = android.provider.Settings.System.getInt(getContentResolver(), "switch_screencast", 1);
            // 0 queues stops and 1 queues starts; because each runnable rechecks the setting,
            // quick toggles end in the state of the last value.
            if (sw == 0) {
                stopReceiver();
            } else if (sw == 1) {
                startReceiver();
            }
        }
    };

    /**
     * Handles the protected broadcasts from registerReceiver. USB actions drive the pairing
     * dialog, and Wi-Fi network changes restart receivers.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the switch; it is null for non-USB actions, and only the USB cases use
            // it.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            switch (Objects.requireNonNull(intent.getAction())) {
                case ACTION_FORCE_STOP_KSHARE:
                    // Kills the whole process at once; nothing after this call runs.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    break;
                case ACTION_USB_PERMISSION:
                    // Answer to usbManager.requestPermission from the attach case; pairing starts
                    // only if the user granted it and no dialog is already showing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (!pairManager.isShow()) {
                            showPairDialog();
                            hidManager.findInterface(device);
                        }
                    }
                    break;
                case ACTION_KSHARE_ACTIVATE_SUCCESS:
                    // Starts the Android server under ANDROID_LOCK without checking the switch
                    // setting, unlike startAndroidRunnable.
                    threadPoolManager.execute(() -> {
                        ANDROID_LOCK.lock();
                        try {
                            if (mAndroidReceiver != null) {
                                mAndroidReceiver.startServer();
                            }
                        } finally {
                            ANDROID_LOCK.unlock();
                        }
                    });
                    break;
                // Replaces any pending 2000 ms network check with one that runs after 200 ms.
                case ACTION_KSHARE_ACTIVITY_FINISHED:
                    handler.removeCallbacks(checkAndRestartAirPlayRunnable);
                    handler.postDelayed(checkAndRestartAirPlayRunnable, 200);
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Only this one vendor and product ID pair starts pairing; other devices are
                    // ignored.
                    if (device.getVendorId() == 0x022B && device.getProductId() == 0x3001) {
                        // With a HID device already connected, it shows a waiting toast and
                        // returns from onReceive.
                        if (StorageManagerUtil.isHidConnected(context)) {
                            ToastUtils.showThreadShortToast(context, context.getResources().getString(R.string.str_toast_waiting));
                            return;
                        }
                        // Pairing needs Wi-Fi on; otherwise it shows a toast and stops here.
                        if (!WifiTools.getInstance(context).isWifiEnable()) {
                            ToastUtils.showThreadShortToast(context, context.getString(R.string.dialog_open_ap));
                            break;
                        }
                        // Broadcast PendingIntent carrying ACTION_USB_PERMISSION, which Receiver
                        // also handles, so the user's answer returns to the case above.
                        PendingIntent permissionIntent = PendingIntent.getBroadcast(ScreenShareService.this, 0,
                                new Intent(ACTION_USB_PERMISSION), 0);
                        if (!pairManager.isShow()) {
                            // With permission already held, the dialog and interface lookup start
                            // at once; otherwise they wait for the permission broadcast.
                            if (usbManager.hasPermission(device)) {
                                showPairDialog();
                                hidManager.findInterface(device);
                            } else {
                                usbManager.requestPermission(device, permissionIntent);
                            }
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // The dialog stays open while any HID device remains connected.
                    if (!StorageManagerUtil.isHidConnected(context)) {
                        pairManager.dismiss();
                    }
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Any Wi-Fi state change that carries NetworkInfo restarts receivers, whether
                    // the network connected or dropped.
                    if (netInfo != null) {
                        LogUtils.d(TAG, "Network state changed");
                        restartReceiverForNetChange();
                    }
                    break;
            }
        }
    }

    public void showPairDialog() {
        if (!pairManager.isShow()) {
            pairManager.show();
        }
    }

    /**
     * Called under XIN_DAWN_LOCK with the code from an airPlayReceiver call.
     */
    public void checkAirPlayResult(int code) {
        // A negative code is a failure: the address list is emptied and rendering stops. Zero or
        // above counts as success and records the current addresses.
        if (code < 0) {
            currentIp.clear();
            if (airPlayReceiver != null) {
                airPlayReceiver.stopMediaRender();
            }
        } else {
            reCheckCurrentIp();
        }
    }

    /**
     * Builds the full new list before touching currentIp, then swaps its contents, so the field is
     * never left half-filled by a failing address lookup.
     */
    public void reCheckCurrentIp () {
        List<AddressBean> addressList = DeviceUtils.getAllAddress();
        List<String> tempIpList = new ArrayList<>();
        for (AddressBean address : addressList) {
            tempIpList.add(address.getIp());
        }
        currentIp.clear();
        currentIp.addAll(tempIpList);
        tempIpList.clear();
    }

}
