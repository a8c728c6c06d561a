/*
 * Advertises this device for cast discovery through NearFieldManager. initNearby binds the
 * manager, starts an event thread and registers a listener that turns each near-field event into a
 * message for EventHandler, which marks the manager ready on bind success, rebinds when the
 * binding dies and resets on failure. startAdvertise walks the state field: it defers while
 * binding, reinitialises from zero, and otherwise restarts listening with the current DeviceInfo.
 * The advertising flag lets a request made before binding finished be replayed once bound, and
 * listen callbacks for connection changes and data go to ConnectionManager.
 */
package com.huawei.hisight.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.castpluskit.DeviceInfo;
import com.huawei.connection.nearby.DiscoveryCallback;
import com.huawei.connection.nearby.Event;
import com.huawei.connection.nearby.EventListener;
import com.huawei.connection.nearby.NearFieldManager;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.device.ConnectionManager;

import java.util.List;

/**
 * Discovery controller.
 *
 */
public class DiscoveryController {
    private Context context;

    private NearFieldManager nearbyManager;

    private DeviceInfo deviceInfo;

    private EventHandler eventHandler;

    private int state = 0; // 0 not initialized, 1 initialized, 2 bound and ready, 3 listening.

    private HandlerThread handlerThread = null;

    /**
     * Volatile because the event thread reads it while callers of startAdvertise and stopAdvertise
     * write it.
     */
    private volatile boolean advertising = false;

    private EventListener eventListener = new EventListener.EventListenerStub() {
        @Override
        public boolean onEvent(Event e) {
            if (e == null) {
                return false;
            }
            Logger.debug("HiSight-Discovery", "eventId: " + e.getEventId());
            // eventHandler is created before registerCallback in initNearby, so events arriving
            // after registration find a handler.
            Message msg = eventHandler.obtainMessage();
            msg.what = e.getEventId();
            msg.obj = e;
            msg.sendToTarget();
            return true;
        }
    };

    /**
     * Only connection-state changes and received data are acted on; other callbacks do nothing and
     * onCommonCallback answers with an empty string.
     */
    private DiscoveryCallback scanCallback = new DiscoveryCallback.Stub() {

        @Override
        public void onDeviceListChanged(List<com.huawei.connection.nearby.DeviceInfo> nearbyDeviceInfos) {

        }

        @Override
        public String onCommonCallback(String query) {
            return "";
        }

        @Override
        public void onSendStateUpdated(String deviceId) {

        }

        @Override
        public void onDeviceConnectStateChanged(String deviceId) {
            ConnectionManager.getInstance().handleStateChange(deviceId);
        }

        @Override
        public void onDataReceived(String deviceId, int type, byte[] data, int size, String extra) {
            ConnectionManager.getInstance().onReceiveData(deviceId, data);

        }
    };

    private class EventHandler extends Handler {

        EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            Logger.debug("HiSight-Discovery", "msg " + msg.what);

            switch (msg.what) {
                case 4001: // bound
                    Logger.debug("HiSight-Discovery", "bind success, status Ready");
                    state = 2;
                    // A request made while state was 1 only set the flag; it is carried out here
                    // now that state is 2.
                    if (advertising) { // advertising was requested before binding finished
                        startAdvertise();
                    }
                    if (deviceInfo != null) {
                        // Runs on every successful bind, so a rebind sends the sink parameters
                        // again.
                        ConnectionManager.getInstance().setSinkParams(nearbyManager.getLocalDeviceId(),
                                deviceInfo.getAuthData(), deviceInfo.getTriggerType(), deviceInfo.getProductId());
                    }
                    break;
                case 3200: // binding died, initialize again
                    Logger.debug("HiSight-Discovery", "bind died.");
                    // Gets the manager again, starts a new event thread and registers the listener
                    // again; state becomes 1 until the next bind result.
                    initNearby();
                    break;
                case 4002:
                    Logger.debug("HiSight-Discovery", "bind failed.");
                    // With state 0 the next startAdvertise releases and initialises from scratch.
                    state = 0;
                    break;
                default:
                    break;
            }
        }
    }

    public DiscoveryController(Context context) {

        this.context = context;
    }

    private boolean startListen(String deviceName, int type, int capability) {
        Logger.debug("HiSight-Discovery", "nearFieldStartListen deviceType " + type);
        com.huawei.connection.nearby.ServiceFilter sf = new com.huawei.connection.nearby.ServiceFilter(null,
                "castPlus");
        com.huawei.connection.nearby.ScanOption so = new com.huawei.connection.nearby.ScanOption(2, "CoAP");
        // Identity, name, type and capability (as a decimal string, so 3 becomes "3") are set
        // before listening starts; deviceInfo must be non-null, which startAdvertise checks.
        nearbyManager.setDeviceId(deviceInfo.getDeviceId());
        nearbyManager.setDeviceInfo(deviceName, type);
        nearbyManager.setServiceData("" + capability);
        if (nearbyManager.startListen("CastPlusDiscoveryModule", sf, so, scanCallback)) {
            state = 3;
            return true;
        } else {
            Logger.error("HiSight-Discovery", "start listen failed.");
            return false;
        }
    }

    private void refreshState() {
        // Maps a successful stopListen to 2 and a failed one to 0.
        state = nearbyManager.stopListen("CastPlusDiscoveryModule") ? 2 : 0;
    }

    /**
     * Set device info.
     *
     * @param deviceInfo deviceInfo
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        // The argument must not be null: its type is read for this log line before any check.
        Logger.debug("HiSight-Discovery", "set deviceInfo type:" + deviceInfo.getDeviceType());
        // An equal DeviceInfo is ignored, so listening restarts only when the info changes while
        // already running.
        if (this.deviceInfo == null || !this.deviceInfo.equals(deviceInfo)) {
            this.deviceInfo = deviceInfo;
            if (state == 3) { // already listening: restart with the new info
                startAdvertise();
            }
        }
    }

    /**
     * Start device advertise.
     *
     * @return boolean
     */
    public synchronized boolean startAdvertise() {
        Logger.debug("HiSight-Discovery", "startAdvertise " + state);
        // Set before the state checks so a bind that completes later replays this request.
        advertising = true;
        if (state == 1) { // initialized; listening starts once bound
            return true;
        }

        // not initialized
        if (state == 0) {
            // Drops any previous manager registration and event thread before binding again.
            release();
            initNearby();
            return true;
        }

        // stopAdvertise clears the flag, so it is set again for the restart.
        stopAdvertise();
        advertising = true;

        if (deviceInfo == null) {
            // Returns false without listening; the flag stays set.
            return false;
        }

        return startListen(deviceInfo.getDeviceName(), deviceInfo.getDeviceType(), deviceInfo.getCapability());
    }

    /**
     * Stop device advertise.
     */
    public synchronized void stopAdvertise() {
        Logger.debug("HiSight-Discovery", "stopAdvertise.");
        if (state == 3) { // currently listening
            refreshState();
            state = 2;
        }
        advertising = false;
    }

    /**
     * Release the near-field manager and the event thread.
     */
    public void release() {
        if (nearbyManager != null) {
            // 重置资源
            nearbyManager.unregisterCallback(eventListener);
            nearbyManager.deinit();
            state = 0;
        }
        if (handlerThread != null) { // 关闭线程。
            // quit drops any events still queued; the field itself is kept, and initNearby
            // replaces it.
            handlerThread.quit();
        }
    }

    /**
     * Init DiscoveryController
     */
    public void initNearby() {
        nearbyManager = NearFieldManager.getInstance();
        // Binding completes later; the outcome arrives as event 4001 or 4002 on the event thread.
        nearbyManager.init(context); // 需要绑定资源
        state = 1; // 1代表已经 init.
        handlerThread = new HandlerThread("HiSight-Discovery");
        handlerThread.start();
        eventHandler = new EventHandler(handlerThread.getLooper());
        nearbyManager.registerCallback(eventListener); // 事件回调.
    }
}
