/*
 * Keeps one process-wide connection to a near-field service and forwards calls to it through
 * INearFieldManager. init stores the Context and starts an asynchronous bind. The
 * ServiceConnection callbacks and a death recipient then update the shared service reference and
 * bindState under one lock. They also report connection changes to the single registered
 * EventListener as ServiceStatusEvent codes. Public operations take a snapshot of the service
 * through getService. When the service is absent or the remote call throws, they log the reason
 * and fall back to a default result.
 */
package com.huawei.connection.nearby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.connection.service.NearFieldManagerService;

import java.util.List;

/**
 * Nearfield service wrapper class.
 *
 */
public final class NearFieldManager {

    private static final String TAG = "NearFieldManager";

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static NearFieldManager instance;

    private final Object lock = new Object();

    private Context context;

    /**
     * Stays null until onServiceConnected runs, and is cleared again on disconnect, binder death
     * and unbind.
     */
    private INearFieldManager service;

    /**
     * Holds at most one listener, and registerCallback replaces any previous one.
     */
    private EventListener listener;

    /**
     * Goes from UNBOUND to BINDING when a bind is issued and from BINDING to BOUND in
     * onServiceConnected. It returns to UNBOUND on bind failure, disconnect, death or unbind, and
     * is read and written only under lock.
     */
    private int bindState = UNBOUND;

    private static final int UNBOUND = 0;

    private static final int BINDING = 1;

    private static final int BOUND = 2;

    /**
     * 获取单例。
     *
     * @return NearFieldManager实例
     */
    public static synchronized NearFieldManager getInstance() {
        if (instance == null) {
            instance = new NearFieldManager();
        }
        return instance;
    }

    /**
     * 判断是否存在dmsdp包名的APP。
     *
     * @return 当且仅当存在时，返回true
     */
    private boolean isDmsdpPackageInstalled() {
        // Uses the context stored by init, because the only caller is bindNearFieldService.
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            Log.e(TAG, "pm get installed packages failed");
            return false;
        }

        // No flags are passed to getInstalledPackages, so only installed packages are listed; only
        // packageName is read from each entry.
        List<PackageInfo> allpackages = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : allpackages) {
            // Whether com.huawei.dmsdpdevice is installed decides which component
            // bindNearFieldService targets.
            if ("com.huawei.dmsdpdevice".equals(packageInfo.packageName)) {
                Log.d(TAG, "package exist");
                return true;
            }
        }
        Log.d(TAG, "package not exist");
        return false;
    }

    /**
     * bind nearfield manager service.
     *
     * @return true for bind service successfully
     */
    private boolean bindNearFieldService() {
        boolean result = false;

        synchronized (lock) {
            // A BINDING or BOUND state counts as success, so repeated init calls do not issue a
            // second bind.
            if (bindState != UNBOUND) {
                Log.d(TAG, "nearfield service status is " + bindState);
                return true;
            }
            // Marked before bindService is called. onServiceDisconnected treats a state still at
            // BINDING as a connection lost before it ever became BOUND.
            bindState = BINDING;

            Intent intent = new Intent();

            intent.setPackage("com.huawei.connection");

            // With the dmsdp package installed, the explicit component in that package is bound.
            // Otherwise the local NearFieldManagerService class is bound.
            if (isDmsdpPackageInstalled()) {
                intent.setComponent(new ComponentName("com.huawei.dmsdpdevice",
                        "com.huawei.connection.service.NearFieldManagerService"));
            } else {
                intent.setClass(context, NearFieldManagerService.class);
            }

            try {
                // BIND_AUTO_CREATE starts the service if it is not running. A true result only
                // means the request was accepted; the binder arrives later in onServiceConnected.
                result = context.bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            } catch (SecurityException e) {
                Log.e(TAG, "bind player service error." + e.toString());
            }

            // Resetting to UNBOUND lets a later init or rebind retry after a refused or throwing
            // bind.
            if (!result) {
                bindState = UNBOUND;
            }
        }

        Log.d(TAG, "bind nearfield service " + result);
        return result;
    }

    /**
     * unbind nearfield manager service.
     */
    private void unbindNearFieldService() {
        synchronized (lock) {
            Log.d(TAG, "unbind nearfield service ." + bindState);
            // unbindService runs only when a bind was issued, since Android throws
            // IllegalArgumentException for a connection that was never registered.
            if (bindState != UNBOUND) {
                context.unbindService(serviceConnection);
                service = null;
                bindState = UNBOUND;
            }
        }
    }

    /**
     * Invoked on a binder thread when the remote service process dies, once linkToDeath in
     * onServiceConnected has succeeded.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {

        public void binderDied() {
            Log.d(TAG, "binder died");
            synchronized (lock) {
                // The null check ignores a death reported after unbind or disconnect has already
                // cleared the reference.
                if (service != null) {

                    service.asBinder().unlinkToDeath(deathRecipient, 0);

                    bindState = UNBOUND;
                    service = null;

                    if (listener != null) {
                        try {
                            // Code 3200 tells the listener the service died, before the rebind
                            // attempt below.
                            listener.onEvent(
                                    new ServiceStatusEvent(3200, "binder died"));
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException : " + e.toString());
                        }
                    }

                    Log.d(TAG, "try to rebind.");
                    // The rebind can proceed because bindState was reset to UNBOUND above.
                    // bindNearFieldService re-enters lock, which Java monitors allow on the same
                    // thread.
                    bindNearFieldService();
                }
            }
        }
    };

    /**
     * ServiceConnection for NearfieldManager.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {

            Log.d(TAG, "service connected.");
            synchronized (lock) {
                bindState = BOUND;
                service = INearFieldManager.Stub.asInterface(binder);

                try {
                    // Linking lets deathRecipient clear the state and rebind if the service dies.
                    // If linking fails, the service reference is kept anyway.
                    binder.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    Log.e(TAG, "linkToDeath register error.");
                }

                if (listener != null) {
                    try {
                        // Code 4001 reports that the connection is complete.
                        listener.onEvent(new ServiceStatusEvent(4001, "bounded"));
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException " + e.toString());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {

            Log.d(TAG, "service disconnected.");
            synchronized (lock) {

                service = null;
                // Code 4002 is sent only if the state was still BINDING at disconnect. After a
                // normal connection the state is BOUND, so no event is sent.
                if (bindState == BINDING) {
                    if (listener != null) {
                        try {
                            listener.onEvent(
                                    new ServiceStatusEvent(4002, "bound"));
                        } catch (RemoteException e) {
                            Log.e(TAG, "RemoteException " + e.toString());
                        }
                    }
                }
                bindState = UNBOUND;
            }
        }
    };

    /**
     * Callers keep the returned snapshot in a local, so a concurrent disconnect cannot null it
     * between their check and their call. The remote call itself may still throw RemoteException.
     */
    private INearFieldManager getService() {
        synchronized (lock) {
            return service;
        }
    }

    /**
     *
     * @param context context
     * @return result
     */
    public boolean init(Context context) {
        Log.d(TAG, "init.");
        synchronized (lock) {
            // Replaces any earlier context. If a bind is already BINDING or BOUND, no new bind is
            // made and the result is true.
            this.context = context;
            return bindNearFieldService();
        }
    }

    public void deinit() {
        Log.d(TAG, "deinit.");
        // The listener stays registered, so after a later init it receives events again.
        unbindNearFieldService();
    }

    /**
     *
     * @param callback EventListener
     * @return result
     */
    public boolean registerCallback(EventListener callback) {
        boolean result = false;
        synchronized (lock) {
            if (callback != null) {
                // A null callback leaves the current listener in place and returns false.
                listener = callback;
                result = true;
            }
        }
        Log.d(TAG, "registerCallback " + result);
        return result;
    }

    /**
     *
     * @param callback EventListener
     * @return result
     */
    public boolean unregisterCallback(EventListener callback) {
        boolean result = false;
        synchronized (lock) {
            // Uses a reference comparison, so only the currently registered object clears the
            // listener.
            if (callback != null && listener == callback) {
                listener = null;
                result = true;
            }
        }
        Log.d(TAG, "unregisterCallback " + result);
        return result;
    }

    /**
     * 获取设备ID。
     *
     * @return 返回设备ID。
     */
    public String getLocalDeviceId() {
        // An empty string is the result when the service is absent or the call throws.
        String result = "";
        INearFieldManager serv = getService();
        if (serv != null) {
            try {
                // The device ID is the value returned by the remote getName call.
                result = serv.getName();
            } catch (RemoteException e) {
                Log.e(TAG, "getLocalDeviceId, RemoteException");
            }
        } else {
            Log.e(TAG, "getLocalDeviceId, getService is null");
        }
        return result;
    }

    /**
     * 设置设备ID。
     *
     * @param deviceId 要设置的设备ID。
     */
    public void setDeviceId(String deviceId) {
        String errInfo = "";
        // Null or empty IDs are rejected locally without contacting the service.
        if (deviceId == null || "".equals(deviceId)) {
            errInfo = "setDeviceId, input deviceId is null or empty";
            Log.e(TAG, errInfo);
            return;
        }
        INearFieldManager serv = getService();
        if (serv != null) {
            try {
                // Failures are only logged, so the caller gets no indication that the ID was not
                // set.
                serv.reset(deviceId);
            } catch (RemoteException e) {
                errInfo = "setDeviceId, RemoteException";
                Log.e(TAG, errInfo);
            }
        } else {
            errInfo = "setDeviceId, getService is null";
            Log.e(TAG, errInfo);
        }
    }

    /**
     * 停止发现。
     *
     * @param moduleID 要停止监听的模组ID。
     * @return 当且仅当成功停止，返回true
     */
    public boolean stopListen(String moduleID) {
        String errInfo = "";
        // Null is rejected, while an empty moduleID is passed through to the service.
        if (moduleID == null) {
            errInfo = "stopListen, null moduleId";
            Log.e(TAG, errInfo);
            return false;
        }
        Log.d(TAG, "StopListen moduleId: " + moduleID);

        INearFieldManager serv = getService();
        if (serv != null) {
            try {
                // The remote enable result is returned as the stop result.
                return serv.enable(moduleID);
            } catch (RemoteException e) {
                errInfo = "StopListen, RemoteException. moduleId: " + moduleID;
                Log.e(TAG, errInfo);
            }
        } else {
            errInfo = "StopListen, getService is null. moduleId: " + moduleID;
            Log.e(TAG, errInfo);
        }
        return false;
    }

    /**
     * 开始发现。
     *
     * @param moduleID           模组ID。
     * @param filter             ServiceFilter。
     * @param params             ScanOption。
     * @param discoveryCallback  DiscoveryCallback。
     * @return 当且仅当成功，返回true
     */
    public boolean startListen(String moduleID, ServiceFilter filter, ScanOption params,
            DiscoveryCallback discoveryCallback) {
        String errInfo = "";
        if (moduleID == null || filter == null || params == null || discoveryCallback == null) {
            errInfo = "startListen, illegal input parameter";
            Log.e(TAG, errInfo);
            return false;
        }

        Log.d(TAG, "StartListen moduleId: " + moduleID);

        // only scan mode 2 is supported
        if (params == null || params.scanMode != 2) {
            return false;
        }

        INearFieldManager serv = getService();
        if (serv == null) {
            errInfo = "StartListen, getService is null. moduleId: " + moduleID;
            Log.e(TAG, errInfo);
            return false;
        }

        try {
            // filter and discoveryCallback are forwarded. params is used only for the scanMode
            // check above.
            return serv.startDiscovery(moduleID, filter, discoveryCallback);
        } catch (RemoteException e) {
            errInfo = "StartListen, RemoteException. moduleId: " + moduleID;
            Log.e(TAG, errInfo);
            return false;
        }

    }

    /**
     *
     * @param param SendDataPara
     * @return result
     */
    public int sendData(SendDataPara param) {
        String errInfo = "";
        // -1 is returned when the service is absent or the call throws. param is forwarded without
        // a null check.
        int ret = -1;
        INearFieldManager serv = getService();
        if (serv != null) {
            try {
                ret = serv.sendData(param);
            } catch (RemoteException e) {
                errInfo = "sendData, RemoteException";
                Log.e(TAG, errInfo);
            }
        } else {
            errInfo = "sendData, getService is null";
            Log.e(TAG, errInfo);
        }
        return ret;
    }

    /**
     *
     * @param deviceName deviceName
     * @param deviceType deviceType
     */
    public void setDeviceInfo(String deviceName, int deviceType) {
        String errInfo = "";
        if (deviceName == null) {
            errInfo = "setDeviceInfo, deviceName is null";
            Log.e(TAG, errInfo);
            return;
        }

        INearFieldManager serv = getService();
        if (serv != null) {
            try {
                // Forwarded to the remote setOption call, with failures only logged.
                serv.setOption(deviceName, deviceType);
            } catch (RemoteException e) {
                errInfo = "setDeviceInfo, RemoteException";
                Log.e(TAG, errInfo);
            }
        } else {
            errInfo = "setDeviceInfo, getService is null";
            Log.e(TAG, errInfo);
        }
    }

    /**
     *
     * @param serviceData serviceData
     */
    public void setServiceData(String serviceData) {
        String errInfo = "";
        if (serviceData == null) {
            errInfo = "setServiceData, serviceData is null";
            Log.e(TAG, errInfo);
            return;
        }

        INearFieldManager serv = getService();
        if (serv != null) {
            try {
                // The service data is passed to the remote close call.
                serv.close(serviceData);
            } catch (RemoteException e) {
                errInfo = "setServiceData, RemoteException";
                Log.e(TAG, errInfo);
            }
        } else {
            errInfo = "setServiceData, getService is null";
            Log.e(TAG, errInfo);
        }
    }
}
