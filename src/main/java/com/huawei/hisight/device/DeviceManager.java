/*
 * Keeps known projection devices in a map keyed by device id; every method synchronises on the
 * instance, so each check and update happens as one step.
 */
package com.huawei.hisight.device;

import com.huawei.castpluskit.ProjectionDevice;
import com.huawei.hisight.common.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Device manager.
 *
 */
public class DeviceManager {

    private ConcurrentHashMap<String, ProjectionDevice> devices = new ConcurrentHashMap<>();

    public synchronized ProjectionDevice getDevice(String deviceId) {
        if (deviceId == null || !devices.containsKey(deviceId)) {
            return null;
        }
        return devices.get(deviceId);

    }

    public synchronized void clear() {
        devices.clear();

    }

    public synchronized boolean addDevice(ProjectionDevice device) {
        if (device == null || device.getDeviceId() == null) {
            Logger.error("DeviceManager", "device is null!!");
            return false;
        }

        // The first device stored under an id stays; a second add with the same id returns false
        // without replacing it.
        if (devices.containsKey(device.getDeviceId())) {
            return false;
        }
        devices.put(device.getDeviceId(), device);
        return true;

    }

    public synchronized void removeDevice(ProjectionDevice device) {
        if (device == null || device.getDeviceId() == null) {
            Logger.error("DeviceManager", "device is null!");
            return;
        }
        // Removes whatever is stored under this id, even a different instance.
        devices.remove(device.getDeviceId());

    }

}
