package stubs.huawei;

import com.huawei.connection.implement.NearFieldManagerUtilsNative;
import com.huawei.connection.nearby.SendDataPara;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stands in for the nearby (CoAP discovery and device session) native library behind
 * NearFieldManagerUtilsNative. It records what the sink registers (device, capability bitmap,
 * service data, modules) and hands each nativeSendData frame to the peer set in {@link #peer}.
 * The peer's connect state and data reach the sink through NearFieldManagerImpl's own static
 * up-calls (onDeviceConnectStateChanged, onDataReceived), as the native side would call them.
 */
@Implements(NearFieldManagerUtilsNative.class)
public class ShadowNearFieldManagerUtilsNative {
    /** Each registered device: name, UDID JSON, interface, IP, type. */
    public static final List<List<Object>> devices = new ArrayList<>();
    public static final Set<String> modules = new LinkedHashSet<>();
    public static volatile int[] capabilityBitmap = new int[0];
    public static volatile String serviceData;
    public static volatile Consumer<SendDataPara> peer;

    @Resetter
    public static synchronized void reset() {
        devices.clear();
        modules.clear();
        capabilityBitmap = new int[0];
        serviceData = null;
        peer = null;
    }

    @Implementation
    protected static void nativeNotifyNetworkStateChanged(String ip, int kind, boolean connected, String netmask) {
    }

    @Implementation
    protected static int nativeRegisterCapability(int bitmapNum, int[] bitmap) {
        capabilityBitmap = Arrays.copyOf(bitmap, bitmapNum);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRegisterModule(String packageModuleName) {
        modules.add(packageModuleName);
        return 0;
    }

    @Implementation
    protected static synchronized int nativeUnregisterModule(String packageModuleName) {
        return modules.remove(packageModuleName) ? 0 : -2;
    }

    @Implementation
    protected static int nativeSendData(SendDataPara para) {
        Consumer<SendDataPara> target = peer;
        if (target == null) {
            return -1;
        }
        target.accept(para);
        return 0;
    }

    @Implementation
    protected static int nativeConnectDevice(String remoteUdid, String packageModuleName, int type, String extInfo) {
        return 0;
    }

    @Implementation
    protected static int nativeDisconnectDevice(String remoteUdid, String packageModuleName, int type,
            String extInfo) {
        return 0;
    }

    @Implementation
    protected static synchronized int nativeRegisterDevice(String deviceName, String deviceIdJson,
            String interfaceName, String ipAddress, int deviceType) {
        devices.add(Arrays.asList(deviceName, deviceIdJson, interfaceName, ipAddress, deviceType));
        return 0;
    }

    @Implementation
    protected static int nativeStartDeviceFind(String packageModuleName, boolean trusted) {
        return 0;
    }

    @Implementation
    protected static int nativeRegisterServiceData(String data) {
        serviceData = data;
        return 0;
    }
}
