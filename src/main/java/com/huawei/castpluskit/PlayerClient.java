/*
 * Keeps a single process-wide client that binds to the player sink service and forwards calls to
 * it over Binder. init stores the Context and starts binding. The ServiceConnection then stores
 * the service interface, links a death recipient and registers any pending event listener, and
 * deinit unbinds. Each forwarding method checks mPlayerSinkService for null and turns a missing
 * service or a RemoteException into a default result: false in most cases, null for readAvSyncData
 * and true for getIsSupportRemoteCtrl. mBindLock guards the binding state and the listener
 * registration. The listener is told about status changes through ServiceStatusEvent codes: 4001
 * on connect or registration, 4002 on disconnect and 3200 on binder death.
 */
package com.huawei.castpluskit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.huawei.hisight.service.PlayerSinkService;

public class PlayerClient {

    /**
     * Set by init and used for both bindService and unbindService, so init must run before any
     * binding.
     */
    private Context mContext;
    /**
     * Last callback passed to addAvSyncCallback, stored even when no service was present;
     * removeAvSyncCallback only acts on this same instance.
     */
    private IAvSyncCallback mAvSyncCallback;
    /**
     * Holds a single listener. registerCallback replaces it, and the connection and death
     * callbacks use it to report status and to re-register after a reconnect.
     */
    private IEventListener mEventListener;
    /**
     * Shared by client calls and by the connection and death callbacks, which can run on other
     * threads.
     */
    private final Object mBindLock = new Object();
    private IPlayerSink mPlayerSinkService;
    /**
     * Moves from DISCONNECTED to CONNECTING in bindPlayerSinkService, then to CONNECTED in
     * onServiceConnected. It goes back to DISCONNECTED on a bind failure, an unbind, a disconnect
     * or binder death.
     */
    private int mServiceConnectStatus = STATUS_DISCONNECTED;
    /**
     * Set when a listener is stored while no service is present, or after binder death, so that
     * onServiceConnected registers that listener with the new service.
     */
    private boolean mIsNeedRegister = false;
    /**
     * True from a successful bindService until unbindService, including after binder death or a
     * disconnect, which leave the binding registered.
     */
    private boolean mIsBound = false;

    private static final String TAG = "PlayerClient";
    private static final String SINK_PACKAGE_NAME = "com.huawei.castpluskit";
    private static final int STATUS_DISCONNECTED = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTED = 2;

    private PlayerClient() {
    }

    /**
     * Class initialization creates INSTANCE the first time getInstance touches this holder, and
     * only once.
     */
    private static class SingletonInstance {
        private static final PlayerClient INSTANCE = new PlayerClient();
    }

    public static PlayerClient getInstance() {
        return SingletonInstance.INSTANCE;
    }

    /**
     * Returns true when a bind is already under way or connected, and otherwise the bindService
     * result. True does not mean the service is connected yet, because that arrives later through
     * onServiceConnected. Each call replaces mContext even when binding is skipped, and deinit
     * unbinds through the newest one.
     */
    public boolean init(Context context) {
        Log.d(TAG, "init.");
        synchronized (mBindLock) {
            mContext = context;
            return bindPlayerSinkService();
        }
    }

    public boolean setSinkPlayerParameters(int winWidth, int winHeight, int winX, int winY) {
        // Size must be positive and position non-negative. For example, (1920, 1080, 0, 0) passes,
        // while a zero width or an x of -1 is rejected before any IPC.
        if (winWidth <= 0 || winHeight <= 0 || winX < 0 || winY < 0) {
            Log.e(TAG, "setSinkPlayerParameters error, winWidth " + winWidth + ", winHeight " + winHeight
                    + ", winX " + winX + ", winY " + winY);
            return false;
        }

        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.setSinkPlayerParameters(winWidth, winHeight, winX, winY);
            } catch (RemoteException e) {
                Log.e(TAG, "send motion event remote exception.");
            }
        }

        return false;
    }

    /**
     * unbindService does not trigger onServiceDisconnected, so the listener gets no 4002 event
     * from this path; with nothing bound this does nothing.
     */
    public void deinit() {
        Log.d(TAG, "deinit.");
        unbindPlayerSinkService();
    }

    /**
     * Returns true when the service accepts the listener, which then gets a 4001 event. It also
     * returns true when no service is present, and registration then waits for onServiceConnected
     * through mIsNeedRegister. A null listener returns false. The listener is stored even if the
     * service rejects it or throws.
     */
    public boolean registerCallback(IEventListener listener) {
        Log.e(TAG, "registerCallback " + listener);

        boolean result = false;
        if (listener != null) {
            synchronized (mBindLock) {
                mEventListener = listener;
                if (mPlayerSinkService != null) {
                    try {
                        if (mPlayerSinkService.registerCallback(listener)) {
                            // A RemoteException from this notification lands in the same handler,
                            // so result stays false even though the service already registered the
                            // listener.
                            mEventListener.onEvent(new ServiceStatusEvent(4001, "bound"));
                            result = true;
                        }
                    } catch (RemoteException e1) {
                        Log.e(TAG, "registerCallback remote exception.");
                    }
                } else {
                    mIsNeedRegister = true;
                    result = true;
                }
            }
        }
        Log.d(TAG, "registerCallback " + result);
        return result;
    }

    /**
     * Only the stored listener can be removed, and any other instance returns false. With no
     * service present nothing changes: the listener stays stored and a deferred registration stays
     * pending.
     */
    public boolean unregisterCallback(IEventListener listener) {
        boolean result = false;
        synchronized (mBindLock) {
            if ((listener != null) && (mEventListener == listener)) {
                if (mPlayerSinkService != null) {
                    try {
                        result = mPlayerSinkService.unregisterCallback(listener);
                        // Cleared only when the remote call did not throw. After a RemoteException
                        // the listener stays stored, while mIsNeedRegister is still reset below.
                        mEventListener = null;
                    } catch (RemoteException e) {
                        Log.e(TAG, "unregisterCallback remote exception.");
                    }
                    mIsNeedRegister = false;
                }
            } else {
                Log.d(TAG, "unregisterCallback listener not same with before.");
            }
        }

        Log.d(TAG, "unregisterCallback " + result);
        return result;
    }

    public boolean connectDevice(ProjectionDevice device) {
        if (mPlayerSinkService != null && device != null) {
            try {
                return mPlayerSinkService.connectDevice(device);
            } catch (RemoteException e) {
                Log.e(TAG, "connect device remote exception.");
            }
        }

        return false;
    }

    public boolean disconnectDevice(ProjectionDevice device) {
        if (mPlayerSinkService != null && device != null) {
            try {
                // Only the device id is sent, whereas connectDevice passes the whole device
                // object.
                return mPlayerSinkService.disconnectDevice(device.getDeviceId());
            } catch (RemoteException e) {
                Log.e(TAG, "stop remote exception.");
            }
        }

        Log.d(TAG, "disconnect error.");
        return false;
    }
    

    public boolean sendRemoteCtrlEvent(RemoteCtrlEvent event){
        if (mPlayerSinkService != null && event != null) {
            try {
                Log.d(TAG, "sendRemoteCtrlEvent");
                return mPlayerSinkService.sendRemoteCtrlEvent(event);
            } catch (RemoteException e) {
                Log.e(TAG, "send remote ctrl event remote exception.");
            }
        }
        Log.d(TAG, "send remote ctrl event event error.");
        return false;
    }


    public boolean getIsSupportRemoteCtrl(){
        if(mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.getIsSupportRemoteCtrl();
            } catch (RemoteException e) {
                Log.e(TAG,"get device isSupportRemoteCtrl remote exception");
            }
        }
        // return true when the service is not connected or the query fails
        return true;
    }

    public boolean sendKeyEvent(KeyEvent event) {
        if (mPlayerSinkService != null && event != null) {
            try {
                return mPlayerSinkService.sendKeyEvent(event);
            } catch (RemoteException e) {
                Log.e(TAG, "send key event remote exception.");
            }
        }

        Log.d(TAG, "send key event error.");
        return false;
    }

    /**
     * Unlike sendKeyEvent, there is no null check on event, so a null value is forwarded to the
     * service.
     */
    public boolean sendMotionEvent(MotionEvent event) {
        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.sendMotionEvent(event);
            } catch (RemoteException e) {
                Log.e(TAG, "send motion event remote exception.");
            }
        }

        Log.d(TAG, "send motion event error.");
        return false;
    }

    public boolean setHiSightSurface(Surface surface) {
        if (mPlayerSinkService != null && surface != null) {
            try {
                return mPlayerSinkService.setHiSightSurface(surface);
            } catch (RemoteException e) {
                Log.e(TAG, "setHiSightSurface remote exception.");
            }
        }

        Log.d(TAG, "set surface error.");
        return false;
    }

    public boolean recordLog(boolean enable) {
        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.recordLog(enable);
            } catch (RemoteException e) {
                Log.e(TAG, "recordLog error.");
            }
        }

        return false;
    }

    public boolean setAuthMode(AuthInfo authInfo) {
        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.setAuthMode(authInfo);
            } catch (RemoteException e) {
                Log.e(TAG, "set discoverable error.");
                return false;
            }
        }

        return false;
    }

    public boolean setConnectRequestChooseResult(ConnectRequestChoice choiceResult) {
        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.setConnectRequestChooseResult(choiceResult);
            } catch (RemoteException e) {
                Log.e(TAG, "setConnectRequestChooseResult error.");
            }
        }

        return false;
    }

    public boolean setDiscoverable(boolean discoverable, DeviceInfo deviceInfo) {
        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.setDiscoverable(discoverable, deviceInfo);
            } catch (RemoteException e) {
                Log.e(TAG, "set discoverable error.");
                return false;
            }
        }

        return false;
    }

    /**
     * The callback is stored before the service call and whether or not it succeeds, so
     * removeAvSyncCallback can match it later. Without a service this returns false rather than
     * deferring as registerCallback does.
     */
    public boolean addAvSyncCallback(IAvSyncCallback cb) {
        boolean result = false;
        if ((cb != null)) {
            mAvSyncCallback = cb;
            if (mPlayerSinkService != null) {
                try {
                    result = mPlayerSinkService.addAvSyncCallback(cb);
                } catch (RemoteException e) {
                    Log.e(TAG, "addAvSyncCallback remote exception.");
                }
            }
        }
        Log.d(TAG, "addAvSyncCallback " + result);
        return result;
    }

    /**
     * The stored callback is cleared whenever it matches, even with no service or after a
     * RemoteException; the result is true only if the service reported success.
     */
    public boolean removeAvSyncCallback(IAvSyncCallback cb) {
        boolean result = false;
        if ((cb != null) && (mAvSyncCallback == cb)) {
            if (mPlayerSinkService != null) {
                try {
                    result = mPlayerSinkService.removeAvSyncCallback(cb);
                } catch (RemoteException e) {
                    Log.e(TAG, "removeAvSyncCallback remote exception.");
                }
            }
            mAvSyncCallback = null;
        } else {
            Log.d(TAG, "removeAvSyncCallback cb not same with before. " + cb);
        }
        Log.d(TAG, "removeAvSyncCallback " + result);
        return result;
    }

    /**
     * Returns null when no service is connected or the call throws, so callers must check the
     * array before use.
     */
    public long[] readAvSyncData(int playerId) {
        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.readAvSyncData(playerId);
            } catch (RemoteException e) {
                Log.e(TAG, "readAvSyncData remote exception.");
            }
        }
        return null;
    }

    public boolean writeAvSyncData(int playerId, long[] data) {
        if (mPlayerSinkService != null) {
            try {
                return mPlayerSinkService.writeAvSyncData(playerId, data);
            } catch (RemoteException e) {
                Log.e(TAG, "writeAvSyncData remote exception.");
            }
        }
        return false;
    }

    /**
     * Builds a TrackControl from the device id, which gives the same call as play(TrackControl)
     * with that object.
     */
    public boolean play(ProjectionDevice device) {
        if (mPlayerSinkService != null && device != null) {
            try {
                TrackControl trackControl = new TrackControl(device.getDeviceId());
                return mPlayerSinkService.play(trackControl);
            } catch (RemoteException e) {
                Log.e(TAG, "play remote exception.");
            }
        }

        Log.e(TAG, "play error");
        return false;
    }

    public boolean pause(ProjectionDevice device) {
        if (mPlayerSinkService != null && device != null) {
            try {
                TrackControl trackControl = new TrackControl(device.getDeviceId());
                return mPlayerSinkService.pause(trackControl);
            } catch (RemoteException e) {
                Log.e(TAG, "pause remote exception.");
            }
        }

        Log.e(TAG, "pause error.");
        return false;
    }

    /**
     * Failures are only logged, since nothing is returned, and the early return skips the error
     * log on success.
     */
    public void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) {
        if (mPlayerSinkService != null) {
            try {
                mPlayerSinkService.setRemoteCtrlEventProcessor(processor);
                return;
            } catch (RemoteException e) {
                Log.e(TAG, "set remote ctrl event processor remote exception.");
            }
        }

        Log.d(TAG, "set remote ctrl event processor error.");
    }

    public boolean setCapability(HiSightCapability cap) {
        if (mPlayerSinkService != null && cap != null) {
            try {
                return mPlayerSinkService.setCapability(cap);
            } catch (RemoteException e) {
                Log.e(TAG, "set capability remote exception");
            }
        }

        return false;
    }

    public boolean play(TrackControl tc) {
        if (mPlayerSinkService != null && tc != null) {
            try {
                return mPlayerSinkService.play(tc);
            } catch (RemoteException e) {
                Log.e(TAG, "play remote exception.");
            }
        }

        Log.e(TAG, "play error");
        return false;
    }

    public boolean pause(TrackControl tc) {
        if (mPlayerSinkService != null && tc != null) {
            try {
                return mPlayerSinkService.pause(tc);
            } catch (RemoteException e) {
                Log.e(TAG, "pause remote exception.");
            }
        }
        Log.e(TAG, "pause error");
        return false;
    }

    /**
     * Does nothing while a bind is in progress or connected. Status moves to CONNECTING before
     * bindService and returns to DISCONNECTED on failure or SecurityException, so a later init can
     * try again. Java monitors are reentrant, so taking mBindLock again while init holds it is
     * allowed.
     */
    private boolean bindPlayerSinkService() {
        boolean result;
        synchronized (mBindLock) {
            if (mServiceConnectStatus != STATUS_DISCONNECTED) {
                Log.d(TAG, "player sink service status is " + mServiceConnectStatus);
                return true;
            }
            mServiceConnectStatus = STATUS_CONNECTING;
            Intent intent = new Intent();
            intent.setClass(mContext, PlayerSinkService.class);
            intent.setPackage(SINK_PACKAGE_NAME);
            try {
                // BIND_AUTO_CREATE starts the service if it is not running, and BIND_IMPORTANT
                // asks the system to treat the service as being as important as this client.
                int flags = Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE;
                result = mContext.bindService(intent, mPlayerServiceConnection, flags);
            } catch (SecurityException e) {
                Log.e(TAG, "bind player service error." + e.toString());
                result = false;
            }
            if (!result) {
                mServiceConnectStatus = STATUS_DISCONNECTED;
            } else {
                // Recording a successful bind lets unbindPlayerSinkService call unbindService only
                // for a registered connection, since unbindService throws IllegalArgumentException
                // for an unknown one.
                mIsBound = true;
            }
        }
        Log.d(TAG, "bind player sink service " + result);

        return result;
    }

    /**
     * When nothing is bound, status and service reference are left untouched.
     */
    private void unbindPlayerSinkService() {
        synchronized (mBindLock) {
            Log.d(TAG, "unbind player sink service ." + mServiceConnectStatus);
            if (mIsBound) {
                mContext.unbindService(mPlayerServiceConnection);
                mIsBound = false;
                mPlayerSinkService = null;
                mServiceConnectStatus = STATUS_DISCONNECTED;
            }
        }
    }

    /**
     * Called when the service's process dies. It drops the dead reference, marks the listener for
     * re-registration so that a later onServiceConnected on the same binding registers it again,
     * and reports 3200.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        public void binderDied() {
            Log.d(TAG, "binder died");

            synchronized (mBindLock) {
                if (mPlayerSinkService != null) {
                    mPlayerSinkService.asBinder().unlinkToDeath(mDeathRecipient, 0);
                    mPlayerSinkService = null;
                }
                mServiceConnectStatus = STATUS_DISCONNECTED;
                if (mEventListener != null) {
                    mIsNeedRegister = true;
                    try {
                        mEventListener.onEvent(new ServiceStatusEvent(3200, "binder died"));
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException : " + e.toString());
                    }
                }
            }
        }
    };

    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        // The system calls this after binding succeeds, and again if the service comes back while
        // still bound. Linking to death below is what makes binderDied fire.
        public void onServiceConnected(ComponentName component, IBinder service) {
            Log.d(TAG, "service connected.");
            synchronized (mBindLock) {
                mServiceConnectStatus = STATUS_CONNECTED;
                mPlayerSinkService = IPlayerSink.Stub.asInterface(service);
                try {
                    // If linking fails, only a log entry is written and the service reference
                    // stays stored.
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e(TAG, "linkToDeath register error.");
                }

                if (mEventListener != null) {
                    // Registration happens here only when it was deferred or lost to binder death;
                    // a listener already accepted through registerCallback is not registered
                    // again.
                    if (mIsNeedRegister) {
                        try {
                            boolean result = mPlayerSinkService.registerCallback(mEventListener);
                            if (!result) {
                                Log.e(TAG, "register callback failed.");
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote Exception " + e.toString());
                        }
                    }
                    try {
                        // The listener gets 4001 on every connection, whether or not the
                        // registration above succeeded.
                        mEventListener.onEvent(new ServiceStatusEvent(4001, "bounded"));
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException " + e.toString());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            Log.d(TAG, "service disconnected.");
            synchronized (mBindLock) {
                mPlayerSinkService = null;
                mServiceConnectStatus = STATUS_DISCONNECTED;

                if (mEventListener != null) {
                    try {
                        mEventListener.onEvent(new ServiceStatusEvent(4002, "bound"));
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException " + e.toString());
                    }
                }
            }
        }
    };
}
