package com.huawei.connection.implement;

import com.huawei.connection.nearby.SendDataPara;

/**
 * JNI bridge to the nearby (CoAP discovery and device session) native library. The native side
 * calls back NearFieldManagerImpl's static methods (onDeviceConnectStateChanged, onDataReceived,
 * onCommonCallback, onDeviceListChanged, onSendStateUpdated, ...). The library is not part of
 * this tree: under Robolectric a shadow in stubs/shadows stands in for it.
 */
public class NearFieldManagerUtilsNative {
    private static final String NATIVE_LIB = "nearby_jni";

    static {
        // Runs once when the class is first initialised. If the library cannot be loaded, the
        // error surfaces there and every call through this class fails.
        System.loadLibrary(NATIVE_LIB);
    }

    /**
     * A holder of static native entry points; never instantiated.
     */
    private NearFieldManagerUtilsNative() {
    }

    /**
     * @param ip local address, "" when disconnected
     * @param kind 0 wlan or ethernet, 1 p2p
     * @param connected link state
     * @param netmask dotted mask
     */
    public static native void nativeNotifyNetworkStateChanged(String ip, int kind, boolean connected, String netmask);

    /**
     * The int results come straight from the native side and are not interpreted in this class.
     */
    public static native int nativeRegisterCapability(int bitmapNum, int[] bitmap);

    public static native int nativeRegisterModule(String packageModuleName);

    public static native int nativeUnregisterModule(String packageModuleName);

    public static native int nativeSendData(SendDataPara para);

    public static native int nativeConnectDevice(String remoteUdid, String packageModuleName, int type, String extInfo);

    public static native int nativeDisconnectDevice(String remoteUdid, String packageModuleName, int type,
            String extInfo);

    public static native int nativeRegisterDevice(String deviceName, String deviceIdJson, String interfaceName,
            String ipAddress, int deviceType);

    public static native int nativeStartDeviceFind(String packageModuleName, boolean trusted);

    public static native int nativeRegisterServiceData(String serviceData);
}
