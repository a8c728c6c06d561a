/*
 * Runs a bound Android service that lets other processes drive a screen-projection sink through a
 * Binder stub. onCreate builds the device registry and a session manager that is handed that
 * registry. It also initialises ByteConverter. onDestroy releases the manager, clears the registry
 * and flushes recorded logs. Each incoming transaction first passes the permission check in
 * onTransact. Most stub methods then read the caller's process id and forward it with their
 * arguments to the shared session manager. Calls that name a device by id resolve it through the
 * registry first, and every rejected call returns false after logging.
 */
package com.huawei.hisight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.huawei.castpluskit.AuthInfo;
import com.huawei.castpluskit.ConnectRequestChoice;
import com.huawei.castpluskit.DeviceInfo;
import com.huawei.castpluskit.HiSightCapability;
import com.huawei.castpluskit.IAvSyncCallback;
import com.huawei.castpluskit.IEventListener;
import com.huawei.castpluskit.IPlayerSink;
import com.huawei.castpluskit.IRemoteCtrlEventProcessor;
import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.castpluskit.RemoteCtrlEvent;
import com.huawei.castpluskit.TrackControl;
import com.huawei.hisight.common.ByteConverter;
import com.huawei.hisight.common.LogRecorder;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.device.DeviceManager;
import com.huawei.hisight.hisight.HiSightManager;

public class PlayerSinkService extends Service {
    private static final String TAG = "HiSight-SinkService";

    /**
     * Shared with sessionManager, which receives it in onCreate; disconnectDevice, play and pause
     * look devices up here by their string id.
     */
    private DeviceManager deviceRegistry;

    /**
     * Created in onCreate with the application context and the registry, and released in onDestroy
     * before the registry is cleared.
     */
    private HiSightManager sessionManager;

    private Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind.");
        // A fresh stub is returned per bind, but stubs hold no state of their own: each call
        // reaches the same manager fields and passes the caller pid along.
        return new PlayerSinkBinder();
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate.");
        super.onCreate();

        appContext = getApplicationContext();

        deviceRegistry = new DeviceManager();
        sessionManager = new HiSightManager(appContext, deviceRegistry);

        // Done during creation, so ByteConverter.getProcessName in recordLog runs only after init.
        ByteConverter.init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
        // Shutdown order is manager release, then emptying the registry it was built with, then
        // flushing the log recorder.
        sessionManager.release();
        deviceRegistry.clear();
        LogRecorder.flush();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnbind. ");
        // The framework calls this once all clients have unbound, so the service stops itself
        // then; returning false means later binds go through onBind again rather than onRebind.
        stopSelf();
        return false;
    }

    /**
     * Implements the remote interface; its methods run on binder threads, so Binder.getCallingPid
     * inside them identifies the client process of the current call.
     */
    private class PlayerSinkBinder extends IPlayerSink.Stub {

        @Override
        public boolean connectDevice(ProjectionDevice requestDevice) {
            // A device that fails its own validity check is refused before anything is logged or
            // forwarded.
            if (!requestDevice.isValidDevice()) {
                Logger.error(TAG, "connect device failed caused by invalid parameter ");
                return false;
            }

            // Both ids are only meaningful during this transaction; the uid is only logged, while
            // the pid is passed to the manager.
            int tgid = Binder.getCallingPid();
            int tuid = Binder.getCallingUid();

            Logger.debug(TAG, "connectDevice " + requestDevice.getDeviceName()
                    + ", pid " + tgid + ", uid " + tuid);

            return sessionManager.connectDevice(tgid, requestDevice);
        }

        @Override
        public boolean setAuthMode(AuthInfo authInfo) {
            int tgid = Binder.getCallingPid();
            Log.d(TAG, "setAuthMode");
            return sessionManager.setAuthMode(tgid, authInfo);
        }

        @Override
        public boolean disconnectDevice(String deviceID) {
            Logger.debug(TAG, "disconnectDevice .");
            // A null or empty id is refused before the registry lookup; an id the registry does
            // not know also ends in false.
            if (TextUtils.isEmpty(deviceID)) {
                Logger.debug(TAG, "id is empty. ");
                return false;
            }
            int tgid = Binder.getCallingPid();

            ProjectionDevice castDevice = deviceRegistry.getDevice(deviceID);
            if (null != castDevice) {
                return sessionManager.disconnectDevice(tgid, castDevice);
            }
            Logger.error(TAG, "did not find the device");
            return false;
        }

        @Override
        public boolean setDiscoverable(boolean discoverable, DeviceInfo localDevInfo) {
            int tgid = Binder.getCallingPid();
            Log.d(TAG, "setDiscoverable " + discoverable);
            return sessionManager.setDiscoverable(tgid, discoverable, localDevInfo);
        }

        @Override
        public boolean registerCallback(IEventListener listener) {
            Log.d(TAG, "ITaskBinder registerCallback: " + (listener != null));
            // A null listener is refused here, so the manager never receives one.
            if (listener == null) {
                return false;
            }

            int tgid = Binder.getCallingPid();
            return sessionManager.registerCallback(tgid, listener);
        }

        @Override
        public boolean unregisterCallback(IEventListener listener) {
            Log.d(TAG, "ITaskBinder unregisterCallback: " + (listener != null));
            if (listener == null) {
                return false;
            }

            int tgid = Binder.getCallingPid();
            return sessionManager.unregisterCallback(tgid, listener);
        }

        @Override
        public boolean addAvSyncCallback(IAvSyncCallback callback) {
            Log.d(TAG, "ITaskBinder IAvSyncCallback: " + (callback != null));
            if (callback == null) {
                return false;
            }

            int tgid = Binder.getCallingPid();
            return sessionManager.addAvSyncCallback(tgid, callback);
        }

        @Override
        public boolean removeAvSyncCallback(IAvSyncCallback callback) {
            Log.d(TAG, "ITaskBinder removeAvSyncCallback: " + (callback != null));
            if (callback == null) {
                return false;
            }

            int tgid = Binder.getCallingPid();
            return sessionManager.removeAvSyncCallback(tgid, callback);
        }

        @Override
        public boolean setConnectRequestChooseResult(ConnectRequestChoice choice) {
            // Unlike most forwarding methods, no caller pid is passed, so the choice is not tied
            // to a client process here.
            return sessionManager.setConnectRequestChooseResult(choice);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            String eventError = null;

            int tgid = Binder.getCallingPid();
            // The checks run in order and the first failure sets eventError: remote-control
            // support for this pid is tested before the event, so a null event from an unsupported
            // caller logs the support message. Only the success branch returns early, so the
            // trailing error log runs just on failure.
            if (!sessionManager.isSupportRemoteCtrl(tgid)) {
                eventError = "device not support remote control.";
            } else if (null == event) {
                eventError = "event is null.";
            } else {
                Logger.logPerformance(TAG, "sendKeyEvent, timestamp: " + event.getEventTime()
                        + " action: " + event.getAction());
                return sessionManager.sendKeyEvent(tgid, event);
            }

            Logger.error(TAG, eventError);
            return false;
        }

        @Override
        public boolean sendMotionEvent(MotionEvent event) {
            String eventError = null;

            int tgid = Binder.getCallingPid();
            // Same check order as sendKeyEvent; the logged X and Y are the event's first-pointer
            // coordinates.
            if (!sessionManager.isSupportRemoteCtrl(tgid)) {
                eventError = "device not support remote control.";
            } else if (null == event) {
                eventError = "event is null.";
            } else {
                Logger.logPerformance(TAG, "sendMotionEvent, timestamp: " + event.getEventTime()
                        + " action: " + event.getAction() + " X: " + event.getX() + " Y: " + event.getY());
                return sessionManager.sendMotionEvent(tgid, event);
            }

            Logger.error(TAG, eventError);
            return false;
        }

        @Override
        public boolean setSinkPlayerParameters(int winWidth,
                                               int winHeight, int winX,
                                               int winY) {
            int tgid = Binder.getCallingPid();
            // Window size and position are passed through as given, with no range check in this
            // method.
            return sessionManager.setSinkPlayerParameters(tgid, winWidth,
                    winHeight, winX, winY);
        }

        @Override
        public boolean play(TrackControl trackControl) {
            String eventError = null;
            // Three failure cases each set a message: null control, empty target id, and an id
            // missing from the registry; only a found device reaches the manager.
            if (null == trackControl) {
                eventError = "play error.";
            } else {
                Logger.debug(TAG, "play " + trackControl.getTrackFlag());
                if (TextUtils.isEmpty(trackControl.getTargetDeviceId())) {
                    eventError = "id is empty！";
                } else {
                    int tgid = Binder.getCallingPid();
                    ProjectionDevice castDevice = deviceRegistry.getDevice(trackControl.getTargetDeviceId());
                    if (null != castDevice) {
                        return sessionManager.play(tgid, castDevice);
                    }
                    eventError = "not find this device";
                }
            }

            Logger.error(TAG, eventError);
            return false;
        }

        @Override
        public boolean pause(TrackControl trackControl) {
            String eventError = null;
            if (null == trackControl) {
                eventError = "pause error.";
            } else {
                Logger.debug(TAG, "pause " + trackControl.getTrackFlag());
                if (TextUtils.isEmpty(trackControl.getTargetDeviceId())) {
                    // An empty id here returns at once with a debug log, so it skips the error log
                    // used by play.
                    Logger.debug(TAG, "pause device is empty. ");
                    return false;
                } else {
                    int tgid = Binder.getCallingPid();
                    ProjectionDevice castDevice = deviceRegistry.getDevice(trackControl.getTargetDeviceId());
                    if (null != castDevice) {
                        return sessionManager.pause(tgid, castDevice);
                    }
                    eventError = "did not find the device";
                }
            }

            Logger.error(TAG, eventError);
            return false;
        }

        @Override
        public boolean setHiSightSurface(Surface surface) {
            Logger.debug(TAG, "setHiSightSurface " + surface);
            // A null surface, or one whose isValid is false (for example already released), is
            // rejected before the manager sees it.
            if (null == surface || !surface.isValid()) {
                Logger.error(TAG, "surface invalid.");
                return false;
            }

            int tgid = Binder.getCallingPid();
            return sessionManager.setHiSightSurface(tgid, surface);
        }

        @Override
        public boolean setCapability(HiSightCapability localCapability) {
            int tgid = Binder.getCallingPid();
            return sessionManager.setCapability(tgid, localCapability);
        }

        @Override
        public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event) {
            String eventError = null;

            int tgid = Binder.getCallingPid();
            // Same ordering as the key and motion paths: support for the caller pid first, then
            // the null check.
            if (!sessionManager.isSupportRemoteCtrl(tgid)) {
                eventError = "device not support remote control.";
            } else if (null == event) {
                eventError = "sendInputMethodEvent event is null";
            } else {
                Logger.debug(TAG, "sendRemoteCtrlEvent");
                return sessionManager.sendRemoteCtrlEvent(tgid, event);
            }

            Logger.error(TAG, eventError);
            return false;
        }

        @Override
        public boolean getIsSupportRemoteCtrl() {
            int tgid = Binder.getCallingPid();
            return sessionManager.isSupportRemoteCtrl(tgid);
        }

        @Override
        public void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) {
            // A null processor is not rejected but forwarded, and the log line records which case
            // occurred.
            Log.d(TAG, "setRemoteCtrlEventProcessor processor is null:" + (processor == null));
            int tgid = Binder.getCallingPid();
            sessionManager.setRemoteCtrlEventProcessor(tgid, processor);
        }

        @Override
        public boolean recordLog(boolean enable) {
            // The caller's pid is mapped to a process name, and only one exact package name may
            // toggle log recording; any other name, including an unresolved one, gets false.
            String processName = ByteConverter.getProcessName(appContext, Binder.getCallingPid());
            if (!"com.huawei.hdpartner".equals(processName)) {
                Logger.info(TAG, "record log: permission denied");
                return false;
            }
            return Logger.setRecordEnabled(enable);
        }

        @Override
        public long[] readAvSyncData(int playerId) {
            int callingPid = Binder.getCallingPid();
            // Both AV-sync calls pass the caller pid with the player id, so the manager can tell
            // which client's player is meant.
            return sessionManager.readAvSyncData(callingPid, playerId);
        }

        @Override
        public boolean writeAvSyncData(int playerId, long[] arr) {
            int callingPid = Binder.getCallingPid();
            return sessionManager.writeAvSyncData(callingPid, playerId, arr);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // checkCallingPermission tests the process on the other side of the current binder
            // call; a denied caller gets false and no stub method runs. Allowed calls go to super,
            // which unmarshals the transaction code and dispatches to the matching method above.
            int result = checkCallingPermission("com.huawei.permission.HISIGHT_ACCESS");
            if (result == PackageManager.PERMISSION_DENIED) {
                Logger.debug(TAG, "permission denied.");
                return false;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
