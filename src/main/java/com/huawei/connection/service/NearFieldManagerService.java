/*
 * Android service that hands out a binder over the near-field manager. Each bind gives the
 * NearFieldManagerImpl singleton a Context and returns a new NearFieldBinder, whose methods each
 * forward one call to that singleton and return its result. onCreate stores the application
 * context, which startNearField passes to setContext, falling back to the service itself if none
 * is set. Destroying the service ends the whole process.
 */
package com.huawei.connection.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.huawei.connection.implement.NearFieldManagerImpl;
import com.huawei.connection.nearby.DiscoveryCallback;
import com.huawei.connection.nearby.INearFieldManager;
import com.huawei.connection.nearby.SendDataPara;
import com.huawei.connection.nearby.ServiceFilter;
import com.huawei.connection.nearby.ServiceInfo;

/**
 * Service that exposes the near-field manager through a binder.
 */
public class NearFieldManagerService extends Service {

    /**
     * Context handed to the singleton and read by getName; onCreate sets it to the application
     * context.
     */
    private Context context;

    /**
     * Holds the singleton once a bind has happened; the binder methods look the singleton up again
     * on each call instead of reading this field.
     */
    private NearFieldManagerImpl nearFieldManager;

    public NearFieldManagerService() {
        Log.d("NearFieldManagerService", "NearFieldManagerService.");
    }

    private void initService() {
        Log.d("NearFieldManagerService", "initService");
        startNearField();
    }

    private void startNearField() {
        Log.d("NearFieldManagerService", "NearField starting...");
        nearFieldManager = NearFieldManagerImpl.getInstance();
        // Falls back to the service, itself a Context, so setContext is never given null.
        if (context == null) {
            Log.d("NearFieldManagerService", "NearField mContext is null");
            context = this;
        }
        nearFieldManager.setContext(context);
    }

    private void killCurrentProcess() {
        Log.i("NearFieldManagerService", "killCurrentProcess.");
        // Killing its own pid stops every component running in this process, not just this
        // service.
        Process.killProcess(Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("NearFieldManagerService", "onBind, enter.");
        // Runs on every bind, so setContext is applied again each time a client binds.
        initService();
        return new NearFieldBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Log.d("NearFieldManagerService", "onCreate, enter.");
    }

    @Override
    public void onDestroy() {
        Log.d("NearFieldManagerService", "onDestroy, enter.");
        super.onDestroy();
        // The process is killed only after super.onDestroy has run.
        killCurrentProcess();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, if the process dies after a start, the system does not recreate
        // the service just to redeliver that start.
        return Service.START_NOT_STICKY;
    }

    /**
     * Binder that forwards every call to NearFieldManagerImpl.
     */
    public final class NearFieldBinder extends INearFieldManager.Stub {

        @Override
        public int sendData(SendDataPara sendDataPara) {
            return NearFieldManagerImpl.getInstance().sendData2(sendDataPara);
        }

        @Override
        public int startSession(String deviceType, String deviceId, int sessionId, String url) {
            return NearFieldManagerImpl.getInstance().connectDevice2(deviceType, deviceId, sessionId, url);
        }

        @Override
        public String getVersion() {
            return NearFieldManagerImpl.getInstance().getDeviceName();
        }

        @Override
        public void setOption(String name, int type) {
            NearFieldManagerImpl.getInstance().setDeviceInfo(name, type);
        }

        @Override
        public boolean enable(String moduleName) {
            // Forwards the module name to stopListen and returns its result as this call's answer.
            return NearFieldManagerImpl.getInstance().stopListen(moduleName);
        }

        @Override
        public boolean startDiscovery(String moduleName, ServiceFilter filter, DiscoveryCallback callback) {
            return NearFieldManagerImpl.getInstance().startListen(moduleName, filter, callback);
        }

        @Override
        public boolean startAdvertising(String moduleName, ServiceInfo serviceInfo, DiscoveryCallback callback) {
            return NearFieldManagerImpl.getInstance().startBiBroadcast(moduleName, serviceInfo, callback);
        }

        @Override
        public int getState() {
            return NearFieldManagerImpl.getInstance().getDeviceType();
        }

        @Override
        public int stopSession(String deviceType, String deviceId, int sessionId, String url) {
            return NearFieldManagerImpl.getInstance().disconnectDevice(deviceType, deviceId, sessionId, url);
        }

        @Override
        public boolean disable(String uniqueId) {
            // Returns whatever isModuleUnregistered reports for the given id.
            return NearFieldManagerImpl.getInstance().isModuleUnregistered(uniqueId);
        }

        @Override
        public String getName() {
            // Passes the outer service's context field, which onCreate sets.
            return NearFieldManagerImpl.getInstance().getDeviceId(context);
        }

        @Override
        public void close(String uniqueId) {
            NearFieldManagerImpl.getInstance().setServiceData(uniqueId);
        }

        @Override
        public void reset(String uniqueId) {
            NearFieldManagerImpl.getInstance().setDeviceId(uniqueId);
        }
    }
}
