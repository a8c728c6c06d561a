/*
 * Bridges Android components and a native near-field layer: static tables hold module callbacks,
 * remote package prefixes and the services each module listens for, and requests for registration,
 * discovery, connecting and sending are passed to NearFieldManagerUtilsNative. Native events come
 * back through the static on* methods and are routed to the callback stored under
 * "package+module". A broadcast receiver, registered by setContext, watches Wi-Fi P2P and
 * connectivity broadcasts. It retries address lookups on worker threads, drops repeats arriving
 * within 500 ms, and reports address and subnet-mask changes natively. startListen registers the
 * device, sets one capability bit per service and registers the module, and stopListen clears a
 * bit once its last listener leaves. setContext must run before the receiver or any UDID fallback
 * is used, and sendData2 works only after a connect-state event has recorded the remote prefix for
 * that module.
 */
package com.huawei.connection.implement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.RemoteException;
import android.util.Log;

import com.huawei.connection.nearby.DeviceInfo;
import com.huawei.connection.nearby.SendDataPara;
import com.huawei.connection.nearby.ServiceFilter;
import com.huawei.connection.nearby.ServiceInfo;
import com.huawei.connection.nearby.DiscoveryCallback;
import com.huawei.connection.nearby.NearFieldUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Near Field Manager Impl
 */
public class NearFieldManagerImpl {
    private static final String LOG_TAG = "NearFieldManagerImpl";
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    /**
     * Callbacks keyed by the local package name, a '+', and the module name; registerModule2 adds
     * entries, unregisterModule2 removes them, and connect, disconnect and the native event
     * methods look them up.
     */
    private static HashMap<String, DiscoveryCallback> callbacks = new HashMap<String, DiscoveryCallback>();
    /**
     * Maps a sub-module name to the package prefix a remote peer used; onDeviceConnectStateChanged
     * writes it and sendData2 reads it to address outgoing data.
     */
    private static HashMap<String, String> packagePrefixes = new HashMap<String, String>();
    /**
     * Module name to the capability bit index startListen set for it (3 or 5); stopListen checks
     * the remaining values to decide whether a bit shared by several modules can be cleared.
     */
    private static HashMap<String, Integer> serviceTypes = new HashMap<>();
    /**
     * Module name to the service name given to startListen, which stopListen uses to pick the bit
     * to consider.
     */
    private static HashMap<String, String> serviceNames = new HashMap<>();
    /**
     * Created lazily by getInstance.
     */
    private static volatile NearFieldManagerImpl instance;
    /**
     * One 32-bit word of capability flags. startListen sets bits in it and stopListen clears them
     * back, and the whole array is re-registered natively after each change.
     */
    private static int[] capabilityBitmap = new int[1];
    /**
     * Local package name that prefixes every key in callbacks and every native module name; the
     * register, unregister, connect and find methods return -1 if it is empty.
     */
    private static String packageName = "com.huawei.connection";
    /**
     * Device type passed to every registerDevice2 call; setDeviceInfo replaces it.
     */
    private static int deviceType = 0x00;
    private static String placeholder = "";
    /**
     * Device name from setDeviceInfo, read through getDeviceName; the receiver handlers stop
     * without registering while it is empty.
     */
    private static String deviceName = "";
    /**
     * Device id from setDeviceId; while it is empty, getDeviceIdJson and getDeviceId fall back to
     * NearFieldUtils.
     */
    private static String deviceId = "";
    /**
     * Comma-separated list built by setServiceData and registered natively by startListen.
     */
    private static String serviceData = "";
    /**
     * Context stored by setContext and used for receiver registration, the connectivity service
     * and UDID lookups; it stays null until setContext runs.
     */
    private static Context context = null;
    /**
     * Connection flags written by the receiver handlers; handleConnectivityChange and the P2P
     * handlers pass them to nativeNotifyNetworkStateChanged.
     */
    private static boolean wlanConnected = false;
    private static boolean ethernetConnected = false;
    private static boolean p2pConnected = false;
    private DiscoveryCallback moduleCallback = null;
    /**
     * BroadcastReceiver for connection changed and save connection states.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Last reported Wi-Fi or ethernet address and the time of the last broadcast for it, used
        // to drop repeats arriving within 500 ms.
        private String lastWlanIp = "";

        private long lastWlanTime = 0;

        // Last P2P address and broadcast time; both change only after a successful device
        // registration or a dropped repeat.
        private String lastP2pIp = "";

        private long lastP2pTime = 0;

        // Runs on a worker thread: polls for a p2p-p2p0- IPv4 address up to 15 times, one second
        // apart, so it can block for about 15 seconds, then re-registers the device on that
        // interface and notifies the native layer with connection type 1.
        private void handleP2pBroadcast() {
            String[] ipAddressPair = null;
            String message = "BroadcastReceiver, ipAddress is null at the ";
            final int repeatCount = 15;
            int index = 0;
            while (index < repeatCount) {
                ipAddressPair = getP2pIpAddress();
                // getP2pIpAddress never returns null and always fills both slots, so index 0 is
                // safe to read; an empty string means no address yet.
                if (ipAddressPair[0].isEmpty()) {
                    Log.e(LOG_TAG, message + index + "th time.");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Thread getP2pIpAddressNotifyInThread interrupted.");
                    }
                } else {
                    break;
                }
                index++;
            }
            // Still empty after the last attempt: nothing is registered or reported and the P2P
            // flag stays as it was.
            if (ipAddressPair[0].isEmpty()) {
                message = "Retry " + repeatCount + " times and still get p2pIpAddress failed.";
                Log.e(LOG_TAG, message);
                return;
            }

            String deviceName = getDeviceName();
            if ("".equals(deviceName)) {
                Log.e(LOG_TAG, "BroadcastReceiver, deviceName empty.");
                return;
            }
            String deviceIdJson = getDeviceIdJson();
            if ("".equals(deviceIdJson)) {
                Log.e(LOG_TAG, "BroadcastReceiver, deviceId is empty.");
                return;
            }

            // Set before the repeat check, so a dropped repeat still marks P2P as connected.
            p2pConnected = true;
            long p2pTime = System.currentTimeMillis();
            // The same address within 500 ms of the previous broadcast counts as a repeat, and the
            // timestamp moves forward, so a burst of repeats under 500 ms apart keeps being
            // dropped. Example: one address at 0, 400 and 800 ms: only the first registers, since
            // each later gap is 400 ms.
            if (lastP2pIp.equals(ipAddressPair[0])
                    && (p2pTime - lastP2pTime) < 500) {
                Log.d(LOG_TAG, "Duplicate p2p broacast received.");
                lastP2pTime = p2pTime;
                return;
            }
            // Index 1 is the interface name and index 0 the address, matching registerDevice2's
            // interfaceName-then-ipAddress order.
            int ret = registerDevice2(
                    deviceName,
                    deviceIdJson,
                    ipAddressPair[1],
                    ipAddressPair[0],
                    getDeviceType());
            if (ret == 0) {
                lastP2pTime = p2pTime;
                lastP2pIp = ipAddressPair[0];
                // Reads the P2P address again and sends the subnet mask of a p2p-p2p0- interface,
                // which getNicIpAddress matches by prefix.
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged(getP2pIpAddress()[0],
                        1, p2pConnected, getNicIpAddress("p2p-p2p0-"));
                return;
            }
            Log.e(LOG_TAG, "BroadcastReceiver, Register device failed.");
        }

        // Ethernet is checked first, so when both ethernet and Wi-Fi report connected only
        // ethernet is reported; the connectivity service comes from the stored context field.
        private void handleConnectivityChange(Context tmpContext) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Log.e(LOG_TAG, "BroadcastReceiver, connectionManager is null.");
                return;
            }
            // Either result may be null on a device without that network type; null is treated as
            // not connected.
            NetworkInfo ethernetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            String localIpAddress = "";
            if (ethernetInfo != null && ethernetInfo.isConnected()) {
                ethernetConnected = true;
                Log.i(LOG_TAG, "ethernet Connected");

                localIpAddress = NearFieldUtils.getInstance().getLocalIpAddress();
                // Each connected case first reports an empty, disconnected type-0 state, then the
                // current address with that interface's subnet mask.
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged("", 0, false, "");
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged(localIpAddress, 0,
                        ethernetConnected, getNicIpAddress("eth0"));
            } else if (wifiInfo != null && wifiInfo.isConnected()) {
                // Wi-Fi can report connected before wlan0 has an address; then a worker thread
                // polls through handleWlanOrEthBroadcast instead of reporting now, and the flag is
                // set there.
                localIpAddress = NearFieldUtils.getInstance().getInterfaceIp("wlan0");
                if ("".equals(localIpAddress)) {
                    Log.d(LOG_TAG, "wlan Connected, get IP failed, start NotifyInThread");
                    new Thread(this::runWlanNotifyInThread).start();
                    return;
                }
                wlanConnected = true;
                Log.i(LOG_TAG, "wlan Connected");
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged("", 0, false, "");
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged(localIpAddress, 0,
                        wlanConnected, getNicIpAddress("wlan0"));
            } else {
                // Neither connected: both flags are cleared and a single type-0 notification with
                // connected false is sent, carrying whatever local address NearFieldUtils still
                // returns.
                localIpAddress = NearFieldUtils.getInstance().getLocalIpAddress();

                wlanConnected = false;
                ethernetConnected = false;

                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged(localIpAddress, 0, false, "");
                Log.i(LOG_TAG, "both wlan and ethernet disconnected");
                return;
            }
        }

        // A missing or not-connected NetworkInfo extra reports P2P down at once with the current
        // P2P address, which may be empty; a connected one goes to a worker thread because the
        // group address may not be assigned yet.
        private void handleP2pConnectionChange(Intent intent, String action) {
            NetworkInfo networkInfo = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_NETWORK_INFO);
            Log.i(LOG_TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION with action: " + action);
            if (networkInfo == null || !networkInfo.isConnected()) {
                p2pConnected = false;
                Log.i(LOG_TAG, "P2p disconnected.");
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged(getP2pIpAddress()[0],
                        1, p2pConnected, "");
                return;
            }
            new Thread(this::runP2pNotifyInThread).start();
        }

        // Re-registers the device with the current name, UDID JSON, the last interface name from
        // NearFieldUtils and the given address; returns true only when native registration returns
        // 0, and onReceive ignores the result.
        private boolean handleThisDeviceChanged(String ipAddress) {
            String deviceName = getDeviceName();
            if ("".equals(deviceName)) {
                Log.e(LOG_TAG, "BroadcastReceiver, deviceName empty.");
                return false;
            }
            Log.i(LOG_TAG, "BroadcastReceiver, deviceName changes");
            String deviceIdJson = getDeviceIdJson();
            if (deviceIdJson == null) {
                Log.e(LOG_TAG, "BroadcastReceiver, deviceId null.");
                return false;
            }
            if (ipAddress == null) {
                Log.e(LOG_TAG, "BroadcastReceiver, ipAddress null.");
                return false;
            }
            // An empty address is only logged; registration still goes ahead with it.
            if ("".equals(ipAddress)) {
                Log.e(LOG_TAG, "BroadcastReceiver, ipAddress empty.");
            }
            String interfaceName = NearFieldUtils.getLastInterfaceName();
            if (interfaceName == null) {
                Log.e(LOG_TAG, "BroadcastReceiver, deviceId null.");
                return false;
            }
            int ret = registerDevice2(
                    deviceName,
                    deviceIdJson,
                    interfaceName,
                    ipAddress,
                    getDeviceType());
            if (ret == 0) {
                return true;
            }
            Log.e(LOG_TAG, "BroadcastReceiver, Register device failed.");
            return false;
        }

        // Worker-thread path for Wi-Fi and ethernet: polls NearFieldUtils.getLocalIpAddress, not a
        // specific interface, up to 15 times a second apart, sets the flag chosen by whether
        // nicName contains "wlan" or "eth", and reports type 0 unless the broadcast is a repeat.
        private void handleWlanOrEthBroadcast(String nicName) {
            String localIpAddress = "";
            String message = "BroadcastReceiver, ipAddress is null at the ";
            final int repeatCount = 15;
            int index = 0;
            while (index < repeatCount) {
                localIpAddress = NearFieldUtils.getInstance().getLocalIpAddress();
                if (!"".equals(localIpAddress)) {
                    Log.d(LOG_TAG, "get wifi IP succeed and address");
                    break;
                } else {
                    Log.e(LOG_TAG, message + index + "th time.");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "Thread getP2pIpAddressNotifyInThread interrupted.");
                    }
                }
                index++;
            }
            if ("".equals(localIpAddress)) {
                message = "Retry " + repeatCount + " times and still get WlanOrEthIpAddress failed.";
                Log.e(LOG_TAG, message);
                return;
            }
            // nicName only picks the flag; the notification below is still sent for an unknown
            // name.
            if (nicName.contains("wlan")) {
                wlanConnected = true;
            } else if (nicName.contains("eth")) {
                ethernetConnected = true;
            } else {
                Log.e(LOG_TAG, "unknown nicName");
            }
            long wlanTime = System.currentTimeMillis();
            // Reported when the address changed or at least 500 ms passed. Example: one address at
            // 0, 300 and 700 ms: the first is reported (the stored address starts empty), 300 is
            // dropped and moves the time to 300, and 700 is dropped since only 400 ms passed.
            if (!lastWlanIp.equals(localIpAddress)
                    || (wlanTime - lastWlanTime) >= 500) {
                lastWlanTime = wlanTime;
                lastWlanIp = localIpAddress;
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged("", 0, false, "");
                // The mask comes from eth0 when it has an IPv4 address, otherwise from wlan0,
                // whatever nicName was given.
                String ipAddress = getNicIpAddress("eth0");
                if ("".equals(ipAddress)) {
                    ipAddress = getNicIpAddress("wlan0");
                }
                NearFieldManagerUtilsNative.nativeNotifyNetworkStateChanged(
                        localIpAddress,
                        0,
                        true, ipAddress);
            } else {
                lastWlanTime = wlanTime;
                Log.d(LOG_TAG, "Duplicate WlanOrEth broacast received.");
            }
        }

        /**
         * Get the p2p-p2p0-xx ip address.
         *
         * @return ipAddress, interfaceName
         */
        private String[] getP2pIpAddress() {
            String ipAddress = "";
            String interfaceName = "";
            // Both slots start empty and are filled together only when a non-null host address is
            // found, so callers get either a full pair or two empty strings.
            String[] interfaceNameIp = {ipAddress, interfaceName};
            try {
                Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
                if (enumeration == null) {
                    Log.e(LOG_TAG, "enumeration is null.");
                    return interfaceNameIp;
                }
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    String name = networkInterface.getDisplayName();
                    // A null display name ends the whole scan, not just this interface.
                    if (name == null) {
                        Log.e(LOG_TAG, "network interfaceName is null.");
                        return interfaceNameIp;
                    }
                    // The name is lowercased with an English locale before the prefix test, so
                    // case does not matter.
                    if (name.toLowerCase(Locale.ENGLISH).startsWith("p2p-p2p0-")) {
                        Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                        if (enumIpAddr == null) {
                            Log.e(LOG_TAG, "enumIpAddr is null.");
                            return interfaceNameIp;
                        }
                        while (enumIpAddr.hasMoreElements()) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // The first non-loopback IPv4 address ends the search; a matching
                            // interface with none is passed over and the scan goes on to later
                            // interfaces.
                            if (!inetAddress.isLoopbackAddress()
                                    && inetAddress instanceof Inet4Address) {
                                Log.d(LOG_TAG, "get " + name + " IP succeed.");
                                ipAddress = inetAddress.getHostAddress();
                                if (ipAddress != null) {
                                    interfaceNameIp[0] = ipAddress;
                                    interfaceName = name;
                                    interfaceNameIp[1] = interfaceName;
                                }
                                return interfaceNameIp;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                Log.e(LOG_TAG, "SocketException getP2pIpAddress failed.");
            }
            return interfaceNameIp;
        }

        // Thread body started from handleConnectivityChange when wlan0 has no address yet.
        private void runWlanNotifyInThread() {
            handleWlanOrEthBroadcast("wlan0");
        }

        private void runP2pNotifyInThread() {
            handleP2pBroadcast();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches the three actions registered in registerConnectivityReceiver; only the
            // device-changed case is given an address, the current one from NearFieldUtils.
            if (intent == null) {
                Log.e(LOG_TAG, "onReceive, intent is null");
                return;
            }
            String action = intent.getAction();
            Log.d(LOG_TAG, "onReceive action get:" + action);
            if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                handleThisDeviceChanged(NearFieldUtils.getInstance().getLocalIpAddress());
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                handleP2pConnectionChange(intent, action);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleConnectivityChange(context);
            } else {
                Log.d(LOG_TAG, "Unhandled action:" + action);
            }
        }
    };

    /**
     * Returns an int with only bit power set: 0 to 30 via Math.pow, 31 as Integer.MIN_VALUE since
     * 2^31 does not fit a positive int, and 0 otherwise, which leaves the bitmap unchanged under
     * both OR and AND-NOT. Example: 3 gives 8, 5 gives 32.
     */
    private int powerOfTwo(int power) {
        if (power >= 0 && power < 31) {
            return (int) Math.pow(2, power);
        } else if (power == 31) {
            return Integer.MIN_VALUE;
        } else {
            Log.e(LOG_TAG, "getPowerOf2Value increment exceed 31");
            return 0;
        }
    }

    /**
     * A later entry for the same sub-module replaces the earlier one, so sendData2 uses the prefix
     * from the most recent connect-state event.
     */
    private static void savePackagePrefix(String moduleName, String packageName) {
        packagePrefixes.put(moduleName, packageName);
    }

    /**
     * Auth Key Agreement
     *
     * @param remoteServiceInfo remote ServiceInfo
     * @param localServiceInfo  local ServiceInfo
     * @param keyLength         key Length
     * @return error code
     */
    public static int authKeyAgree(String remoteServiceInfo, String localServiceInfo,
                                   int keyLength) {
        return 0;
    }

    /**
     * The native result is only logged and not returned, so startListen and stopListen carry on
     * whatever it is.
     */
    private void logRegisterCapability(int capabilityBitmapNum, int[] bitmap) {
        int ret = registerCapability2(capabilityBitmapNum, bitmap);
        if (ret == 0) {
            Log.d(LOG_TAG, "Register capability succeed with capabilityBitmapNum = " + capabilityBitmapNum
                    + ", capabilityBitmap = " + Arrays.toString(bitmap));
        } else {
            Log.e(LOG_TAG, "Register capability failed with capabilityBitmapNum = " + capabilityBitmapNum
                    + ", capabilityBitmap = " + Arrays.toString(bitmap));
        }
    }

    /**
     * Returns the dotted-decimal subnet mask, not the address, of the first non-loopback IPv4
     * address on the matching interface, built from its prefix length; "" when nothing matches, a
     * name is null or the scan throws. "p2p-p2p0-" matches any interface starting with it; other
     * names must match exactly.
     */
    private String getNicIpAddress(String networkInterfaceName) {
        try {
            Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            if (interfaceEnumeration == null) {
                Log.e(LOG_TAG, "enumerationNi is null");
                return "";
            }
            while (interfaceEnumeration.hasMoreElements()) {
                NetworkInterface networkInterface = interfaceEnumeration.nextElement();
                String nicName = networkInterface.getDisplayName();
                if (nicName == null) {
                    Log.e(LOG_TAG, "network interfaceName is null");
                    return "";
                }
                if ("p2p-p2p0-".equals(networkInterfaceName)) {
                    if (!nicName.toLowerCase(Locale.ENGLISH).startsWith("p2p-p2p0-")) {
                        continue;
                    }
                } else if (!networkInterfaceName.equals(nicName)) {
                    continue;
                }
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                for (int i = 0; i < interfaceAddresses.size(); i++) {
                    InetAddress inetAddress = interfaceAddresses.get(i).getAddress();
                    if (inetAddress == null || inetAddress.isLoopbackAddress()
                            || !(inetAddress instanceof Inet4Address)) {
                        continue;
                    }

                    int netMask = 0;
                    // Counter of mask length.
                    int maskLength = interfaceAddresses.get(i).getNetworkPrefixLength();
                    final int segmentLength = 8;
                    // Number of segments in an IPv4 address.
                    final int segmentNum = 4;
                    // Counter of loop.
                    final int loopNum = 4;
                    StringBuilder ipSb = new StringBuilder();
                    int[] netPart = new int[segmentNum];
                    for (int j = 0; j < loopNum; j++) {
                        if (maskLength >= segmentLength) {
                            netMask = 255;
                        } else if (maskLength > 0) {
                            netMask = 255 - (255 >> maskLength);
                        } else {
                            netMask = 0;
                        }

                        netPart[j] = netMask;
                        maskLength -= segmentLength;
                        ipSb.append(netPart[j]);
                        if (j < 3) {
                            ipSb.append(".");
                        }
                    }
                    return ipSb.toString();
                }
            }
        } catch (SocketException ex) {
            Log.e(LOG_TAG, "get nic IP failed");
        }
        return "";
    }

    private static String getPackagePrefix(String moduleName) {
        return packagePrefixes.get(moduleName);
    }

    /**
     * Registers the receiver at high priority for exactly the three actions onReceive handles; the
     * context must already be set, which setContext does just before calling this.
     */
    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(receiver, filter);
    }

    /**
     * getInstance.
     *
     * @return NearFieldManagerImpl
     */
    public static synchronized NearFieldManagerImpl getInstance() {
        // Synchronized lazy creation; almost all state is static and shared by every caller, while
        // the receiver belongs to this instance.
        if (instance == null) {
            instance = new NearFieldManagerImpl();
        }
        return instance;
    }

    private static String getPackageName() {
        return packageName;
    }

    /**
     * Hichain GetInstance
     */
    public static void hichainGetInstance() {
        Log.d(LOG_TAG, "hichainGetInstance");
    }

    /**
     * Hichain Para Init
     *
     * @param pkgName      pkg name
     * @param requestID    request id
     * @param reqJson      req Json
     * @param authType     auth type
     * @param osAccountId  os account id
     * @param retDeviceUId return device uid
     * @return error code
     */
    public static int hichainParaInit(String pkgName, String requestID, String reqJson,
                                      int authType,
                                      int osAccountId, String retDeviceUId) {
        return 0;
    }

    /**
     * With a device id set, wraps it as a JSON object with the single key UDID, so id abc becomes
     * {"UDID":"abc"}; if building the JSON throws, the bare id is returned. Without an id,
     * NearFieldUtils builds the JSON from the stored context.
     */
    private String getDeviceIdJson() {
        if (!"".equals(deviceId)) {
            String jsonId = deviceId;
            JSONObject udidObject = new JSONObject();
            try {
                udidObject.put("UDID", jsonId);
                jsonId = udidObject.toString();
            } catch (JSONException e) {
                Log.e(LOG_TAG, "JSONException, get deviceIdJson failed.");
            }
            return jsonId;
        }
        return NearFieldUtils.getInstance().getUdidJson(context);
    }

    /**
     * Is Service Running
     *
     * @param name name
     * @return right or wrong
     */
    public static boolean isServiceRunning(String name) {
        Log.d(LOG_TAG, "service running " + name);
        return true;
    }

    /**
     * On Common Callback
     *
     * @param packageModuleName      packageModuleName
     * @param para                   para
     * @return result
     */
    public static String onCommonCallback(String packageModuleName, String para) {
        // Looks up the callback by the name exactly as given, with no prefix rewriting, and
        // returns its string result; every failure path logs and returns "".
        String message;
        String result = "";
        if (packageModuleName == null) {
            message = "onCommonCallback, packageModuleName null";
        } else if (para == null) {
            message = "onCommonCallback, para null";
        } else {
            Log.d(LOG_TAG, "onCommonCallback called with: packageModuleName = " + packageModuleName);
            DiscoveryCallback callback = callbacks.get(packageModuleName);
            if (callback != null) {
                try {
                    return callback.onCommonCallback(para);
                } catch (RemoteException e) {
                    message = "onCommonCallback, RemoteException";
                }
            } else {
                message = "onCommonCallback, callback is not found.";
            }
        }
        Log.e(LOG_TAG, message);
        return result;
    }

    /**
     * On Data Received
     *
     * @param packageModuleName      packageModuleName
     * @param remoteUDID             remoteUDID
     * @param remoteServiceInfo      remoteServiceInfo
     * @param type                   type
     * @param data                   data
     * @param length                 length
     */
    public static void onDataReceived(String packageModuleName, String remoteUDID,
                                      String remoteServiceInfo, int type, byte[] data, int length) {
        String message;
        if (packageModuleName == null) {
            message = "onDataReceived, packageModuleName null";
        } else {
            Log.d(LOG_TAG, "onDataReceived called with: packageModuleName = " + packageModuleName
                    + " len = " + length);
            // Replaces everything up to the first '+' with the local package name, since callbacks
            // are keyed locally. Example: "peer.app+chat" becomes the local name plus "+chat";
            // with no '+', indexOf gives -1 and the whole name becomes the module part.
            int i = packageModuleName.indexOf('+');
            String subModuleName = packageModuleName.substring(i + 1);
            String localPackageModuleName = NearFieldManagerImpl.getPackageName() + '+' + subModuleName;
            DiscoveryCallback callback = callbacks.get(localPackageModuleName);
            if (callback != null) {
                try {
                    callback.onDataReceived(remoteUDID, type, data, length, remoteServiceInfo);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "onDataReceived, RemoteException");
                }
                return;
            }
            message = "onDataReceived, callback is not found.";
        }
        Log.e(LOG_TAG, message);
    }

    /**
     * On Device Connect State Changed
     *
     * @param packageModuleName      packageModuleName
     * @param para                   para
     */
    public static void onDeviceConnectStateChanged(String packageModuleName, String para) {
        if (packageModuleName == null) {
            Log.e(LOG_TAG, "onDeviceConnectStateChanged, packageModuleName null");
        } else if (para == null) {
            Log.e(LOG_TAG, "onDeviceConnectStateChanged, para null");
        } else {
            Log.d(LOG_TAG, "onDeviceConnectStateChanged remote called with: packageModuleName = "
                    + packageModuleName);
            // Same rewrite to the local package name as onDataReceived before the lookup.
            int i = packageModuleName.indexOf('+');
            String subModuleName = packageModuleName.substring(i + 1);
            String localPackageModuleName = NearFieldManagerImpl.getPackageName() + '+' + subModuleName;
            Log.d(LOG_TAG, "onDeviceConnectStateChanged local " +
                    "called with: packageModuleName = " + localPackageModuleName);
            if (callbacks.containsKey(localPackageModuleName)) {
                Log.d(LOG_TAG, "localPackageModuleName is contained");
                DiscoveryCallback callback = callbacks.get(localPackageModuleName);
                if (callback == null) {
                    Log.e(LOG_TAG, "onDeviceConnectStateChanged, callback is not found: "
                            + localPackageModuleName);
                } else {
                    try {
                        callback.onDeviceConnectStateChanged(para);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "onDeviceConnectStateChanged, RemoteException");
                    }
                    // The remote part before '+' is saved under the sub-module name for sendData2;
                    // this runs after the catch, so it happens even when the callback threw
                    // RemoteException.
                    String originalPackageName = packageModuleName.substring(0, i);
                    savePackagePrefix(subModuleName, originalPackageName);
                }
            } else {
                Log.e(LOG_TAG, "localPackageModuleName is not contained");
            }
        }
    }

    /**
     * On Device List Changed
     *
     * @param packageModuleName      packageModuleName
     * @param deviceList             deviceList
     */
    public static void onDeviceListChanged(String packageModuleName, List<DeviceInfo> deviceList) {
        String message;
        if (packageModuleName == null) {
            message = "onDeviceListChanged, moduleName null";
        } else if (deviceList == null) {
            message = "onDeviceListChanged, DeviceInfo list null";
        } else {
            Log.d(LOG_TAG, "onDeviceListChanged called with: packageModuleName = " + packageModuleName);
            // Uses the given name as the key unchanged, unlike the data, state and send-state
            // callbacks.
            DiscoveryCallback callback = callbacks.get(packageModuleName);
            if (callback != null) {
                try {
                    Log.d(LOG_TAG, "onDeviceListChanged callback with: packageModuleName = " + packageModuleName);
                    callback.onDeviceListChanged(deviceList);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "onDeviceListChanged, RemoteException");
                }
                return;
            }
            message = "onDeviceListChanged() packageModuleName = " + packageModuleName + " callback is not found.";
        }
        Log.e(LOG_TAG, message);
    }

    /**
     * On Send State Updated
     *
     * @param packageModuleName      packageModuleName
     * @param para                   para
     */
    public static void onSendStateUpdated(String packageModuleName, String para) {
        String message;
        if (packageModuleName == null) {
            message = "onSendStateUpdated, moduleName null";
        } else if (para == null) {
            message = "onSendStateUpdated, para null";
        } else {
            Log.d(LOG_TAG, "onSendStateUpdated called with: packageModuleName = " + packageModuleName);
            // Rewrites the prefix to the local package name the same way as onDataReceived before
            // the lookup.
            int i = packageModuleName.indexOf('+');
            String subModuleName = packageModuleName.substring(i + 1);
            String localPackageModuleName = NearFieldManagerImpl.getPackageName() + '+' + subModuleName;
            DiscoveryCallback callback = callbacks.get(localPackageModuleName);
            if (callback != null) {
                try {
                    callback.onSendStateUpdated(para);
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "onSendStateUpdated, RemoteException");
                }
                return;
            }
            message = "onSendStateUpdated, callback is not found.";
        }
        Log.e(LOG_TAG, message);
    }

    /**
     * Onehop Bind Service
     *
     * @param serviceName service name
     * @return right or wrong
     */
    public static boolean onehopBindService(String serviceName) {
        Log.d(LOG_TAG, "bind service " + serviceName);
        return true;
    }

    /**
     * Onehop Unbind Service
     *
     * @param serviceName service name
     */
    public static void onehopUnbindService(String serviceName) {
        Log.d(LOG_TAG, "unbind Service " + serviceName);
    }

    /**
     * Set Service Data
     *
     * @param data data
     */
    public static void setServiceData(String data) {
        if (data == null) {
            Log.e(LOG_TAG, "setServiceData, serviceData is null");
            return;
        }
        Log.d(LOG_TAG, "setServiceData, sServiceData=[" + serviceData
                + "], serviceData=[" + data + "]");
        // The duplicate test is a substring test on the whole list, so data that appears inside an
        // existing entry is also refused. Example: with "abc" stored, "bc" is rejected.
        if (serviceData.contains(data)) {
            Log.e(LOG_TAG, "setServiceData, serviceData exists");
            return;
        }
        // The limit sums the two lengths without the separating comma: 60 stored plus 3 new is 63
        // and passes, leaving a 64-character list.
        if ((serviceData.length() + data.length()) >= 64) {
            Log.e(LOG_TAG, "setServiceData, serviceData is too long");
            return;
        }
        // Entries are joined with commas; the first has none before it.
        if ("".equals(serviceData)) {
            serviceData += data;
        } else {
            serviceData += ",";
            serviceData += data;
        }
    }

    /**
     * Get Device Type
     *
     * @return device type
     */
    public int getDeviceType() {
        Log.d(LOG_TAG, "sDeviceType: " + deviceType);
        return deviceType;
    }

    /**
     * Register Capability
     *
     * @param capabilityBitmapNum   capability bitmap num
     * @param bitmap                capability bitmap
     * @return error code
     */
    public int registerCapability2(int capabilityBitmapNum, int[] bitmap) {
        Log.d(LOG_TAG, "registerCapability() called with: capabilityBitmapNum = "
                + capabilityBitmapNum + ", capabilityBitmap = " + Arrays.toString(bitmap));
        // Passes the native return code through unchanged; callers treat 0 as success.
        return NearFieldManagerUtilsNative.nativeRegisterCapability(capabilityBitmapNum, bitmap);
    }

    /**
     * Send Data
     *
     * @param para para
     * @return error code
     */
    public int sendData2(SendDataPara para) {
        int ret;
        if (para == null) {
            Log.e(LOG_TAG, "sendData, sendDataPara null");
            return -4;
        }
        Log.d(LOG_TAG, "sendData() called");
        // A prefix exists only after onDeviceConnectStateChanged recorded one for this module
        // name; otherwise -1 is returned and nothing is sent.
        String packagePrefix = getPackagePrefix(para.moduleName);
        if (packagePrefix == null || "".equals(packagePrefix)) {
            ret = -1;
        } else {
            // The caller's object is changed in place to "prefix+module", so the native send sees
            // the full name.
            para.moduleName = packagePrefix + '+' + para.moduleName;
            // The full name is registered natively before each send; a non-zero result stops the
            // send and is returned as is.
            ret = NearFieldManagerUtilsNative.nativeRegisterModule(para.moduleName);
            if (ret != 0) {
                return ret;
            }
            ret = NearFieldManagerUtilsNative.nativeSendData(para);
        }
        return ret;
    }

    /**
     * Unregister Module
     *
     * @param moduleName module name
     * @return error code
     */
    public int unregisterModule2(String moduleName) {
        String message;
        // Codes: -4 for a null or empty name, -1 for an empty package name, 0xfffffffe (-2 as an
        // int) when the name was never registered, otherwise the native result.
        if (moduleName == null) {
            message = "unregisterModule, moduleName null";
        } else if ("".equals(moduleName)) {
            message = "unregisterModule, moduleName empty";
        } else {
            String packageName = getPackageName();
            if ("".equals(packageName)) {
                return -1;
            }
            String packageModuleName = packageName + '+' + moduleName;
            Log.d(LOG_TAG, "unregisterModule() called with: packageModuleName = " + packageModuleName);
            int ret;
            if (callbacks.containsKey(packageModuleName)) {
                // The callback is removed before the native call, so it is gone even if native
                // unregistration fails.
                callbacks.remove(packageModuleName);
                ret = NearFieldManagerUtilsNative.nativeUnregisterModule(packageModuleName);
            } else {
                Log.e(LOG_TAG, "unregisterModule() packageModuleName = " + packageModuleName
                        + " is not found.");
                ret = 0xfffffffe;
            }
            return ret;
        }
        Log.e(LOG_TAG, message);
        return -4;
    }

    /**
     * Register Module
     *
     * @param moduleName            module name
     * @param discoveryCallback     discovery callback
     * @return error code
     */
    public int registerModule2(String moduleName, DiscoveryCallback discoveryCallback) {
        String message;
        // Returns -4 for a null or empty name or a null callback and -1 for an empty package name;
        // a repeat registration replaces the stored callback and calls native registration again.
        if (moduleName == null) {
            message = "registerModule, moduleName null";
        } else if ("".equals(moduleName)) {
            message = "registerModule, moduleName empty";
        } else if (discoveryCallback == null) {
            message = "registerModule, callback null";
        } else {
            String packageName = getPackageName();
            if ("".equals(packageName)) {
                return -1;
            }
            String packageModuleName = packageName + '+' + moduleName;
            Log.d(LOG_TAG, "registerModule() called with: packageModuleName = " + packageModuleName);
            if (callbacks.containsKey(packageModuleName)) {
                Log.d(LOG_TAG, "registerModule, registered before");
            }
            callbacks.put(packageModuleName, discoveryCallback);
            return NearFieldManagerUtilsNative.nativeRegisterModule(packageModuleName);
        }
        Log.e(LOG_TAG, message);
        return -4;
    }

    /**
     * Connect Device
     *
     * @param remoteUDID       remote UDID
     * @param moduleName       module name
     * @param type             connection type, 1 or 2
     * @param extInfo          extra info
     * @return error code
     */
    public int connectDevice2(String remoteUDID, String moduleName,
                               int type, String extInfo) {
        String message;
        // Checks in this order: module name, UDID non-null and at most 96 characters, type 1 or 2,
        // extInfo non-null and at most 1024 characters; the first failure logs and returns -4.
        if (moduleName == null) {
            message = "connectDevice, moduleName null";
        } else if (remoteUDID == null) {
            message = "connectDevice, deviceId null";
        } else if (remoteUDID.length() > 96) {
            message = "connectDevice, deviceId overlength";
        } else if (type != 1
                && type != 2) {
            message = "connectDevice, type wrong";
        } else if (extInfo == null) {
            message = "connectDevice, extInfo null";
        } else if (extInfo.length() > 1024) {
            message = "connectDevice, extInfo overlength";
        } else {
            String packageName = getPackageName();
            if ("".equals(packageName)) {
                return -1;
            }
            String packageModuleName = packageName + '+' + moduleName;
            int ret;
            // The combined "package+module" key may be at most 64 characters; a longer one falls
            // through to the -4 return.
            if (packageModuleName.length() > 64) {
                message = "connectDevice, packageModuleName overlength";
            } else {
                Log.d(LOG_TAG, "connectDevice() called with: packageModuleName = " + packageModuleName);
                // Only modules registered through registerModule2 may connect; others get
                // 0xfffffffe.
                if (callbacks.containsKey(packageModuleName)) {
                    ret = NearFieldManagerUtilsNative.nativeConnectDevice(remoteUDID, packageModuleName,
                            type, extInfo);
                } else {
                    Log.e(LOG_TAG, "connectDevice() packageModuleName = " + packageModuleName
                            + " is not found.");
                    ret = 0xfffffffe;
                }
                return ret;
            }
        }
        Log.e(LOG_TAG, message);
        return -4;
    }

    /**
     * Register Device
     *
     * @param deviceName        device name
     * @param deviceIdJson      device Id Json
     * @param interfaceName     interface name
     * @param ipAddress         ip address
     * @param deviceType        device type
     * @return error code
     */
    public int registerDevice2(String deviceName, String deviceIdJson,
                                String interfaceName,
                                String ipAddress, int deviceType) {
        // Passes all five values to native registration unchanged; the receiver handlers and
        // startListen treat 0 as success.
        Log.d(LOG_TAG, "registerDevice() is called.");
        return NearFieldManagerUtilsNative.nativeRegisterDevice(
                deviceName,
                deviceIdJson,
                interfaceName,
                ipAddress,
                deviceType);
    }

    /**
     * Start Device Find
     *
     * @param moduleName    module name
     * @param trusted       trust flag
     * @return error code
     */
    public int startDeviceFind2(String moduleName, boolean trusted) {
        // Only null is rejected; an empty module name still yields "package+" for the native call.
        if (moduleName == null) {
            Log.e(LOG_TAG, "startDeviceFind, moduleName null");
            return -4;
        } else {
            String packageName = getPackageName();
            if ("".equals(packageName)) {
                return -1;
            }
            String packageModuleName = packageName + '+' + moduleName;
            Log.d(LOG_TAG, "startDeviceFind() called with: packageModuleName = " + packageModuleName
                    + ", trust = " + trusted);
            return NearFieldManagerUtilsNative.nativeStartDeviceFind(packageModuleName, trusted);
        }
    }

    /**
     * Set Context
     *
     * @param contextImpl        contextImpl
     */
    public void setContext(Context contextImpl) {
        // Must run before the receiver can work or any UDID fallback is used; each call registers
        // the receiver on the given context.
        context = contextImpl;
        registerConnectivityReceiver();
    }

    /**
     * Set Device Name and Type
     *
     * @param name        name
     * @param type        type
     */
    public void setDeviceInfo(String name, int type) {
        // A null name leaves both name and type unchanged; otherwise both are replaced.
        if (name == null) {
            Log.e(LOG_TAG, "setDeviceInfo, deviceName is null");
            return;
        }
        if (!deviceName.equals(name)) {
            Log.i(LOG_TAG, "setDeviceInfo, sDeviceName changes");
        }
        deviceName = name;
        deviceType = type;
    }

    /**
     * Set Device Id
     *
     * @param id        id
     */
    public void setDeviceId(String id) {
        // Ids that are null, empty or longer than 64 characters are ignored and the previous id
        // stays.
        boolean invalid = id == null || "".equals(id) || id.length() > 64;
        if (invalid) {
            Log.e(LOG_TAG, "setDeviceInfo, deviceId is invalid");
        } else {
            if (!deviceId.equals(id)) {
                Log.i(LOG_TAG, "setDeviceInfo, sDeviceId changes");
            }
            deviceId = id;
        }
    }

    /**
     * Start Listen
     *
     * @param moduleName Module name.
     * @param filter filter.
     * @param callback callback
     * @return true or false.
     */
    public boolean startListen(String moduleName, ServiceFilter filter, DiscoveryCallback callback) {
        Log.d(LOG_TAG, "startListen: moduleId: " + moduleName);
        // Steps in order: register the device, set the service's capability bit and record the
        // module, push the whole bitmap, register the accumulated service data, then register the
        // module with its callback; the first failing step returns false.
        String deviceName = getDeviceName();
        String deviceIdJson = getDeviceIdJson();
        String ipAddress = NearFieldUtils.getInstance().getLocalIpAddress();
        String interfaceName = NearFieldUtils.getLastInterfaceName();
        // Uses the current local address and the last interface name NearFieldUtils reports.
        int ret = registerDevice2(deviceName, deviceIdJson, interfaceName, ipAddress, getDeviceType());
        if (ret != 0) {
            Log.d(LOG_TAG, "Register device failed.");
            return false;
        }
        Log.d(LOG_TAG, "Register device success.");

        String serviceName = filter.getServiceName();
        Log.i(LOG_TAG, "serviceName is " + serviceName);
        // Each supported service owns one bit: the first case bit 3 (value 8), the second bit 5
        // (value 32), so listening for both gives 40. Any other name returns false before the maps
        // or the bitmap change.
        switch (serviceName) {
            case "castPlus":
                serviceTypes.put(moduleName, 3);
                capabilityBitmap[0] = capabilityBitmap[0] | powerOfTwo(3);
                break;
            case "dvKit":
                serviceTypes.put(moduleName, 5);
                capabilityBitmap[0] = capabilityBitmap[0] | powerOfTwo(5);
                break;
            default :
                Log.e(LOG_TAG, "startListen, service:" + serviceName + " not supported");
                return false;
        }
        serviceNames.put(moduleName, serviceName);
        // The capability result is only logged and does not affect the return value.
        logRegisterCapability(capabilityBitmap.length, capabilityBitmap);
        // A failure here or in registerModule2 returns false with the bit and map entries already
        // set, so a later stopListen for this module still finds and clears them.
        ret = registerServiceData2(serviceData);
        if (ret != 0) {
            Log.e(LOG_TAG, "startListen:registerServiceData failed.");
            return false;
        }

        ret = registerModule2(moduleName, callback);
        if (ret != 0) {
            Log.e(LOG_TAG, "startListen:registerModule failed.");
            return false;
        }
        return true;
    }

    /**
     * Start Bi-Broadcast
     *
     * @param moduleName Module name.
     * @param info serviceInfo.
     * @param callback callback
     * @return true or false.
     */
    public boolean startBiBroadcast(String moduleName, ServiceInfo info, DiscoveryCallback callback) {
        Log.d(LOG_TAG, "StartBiBroadcast: moduleId: " + moduleName);
        // The ServiceInfo argument is not read; the module is registered, then device finding
        // starts with trusted false, and true is returned only if both return 0.
        int ret = registerModule2(moduleName, callback);
        if (ret != 0) {
            return false;
        }
        ret = startDeviceFind2(moduleName, false);
        if (ret != 0) {
            return false;
        }
        return true;
    }

    /**
     * Register Service Data
     *
     * @param serviceData service data
     * @return error code
     */
    public int registerServiceData2(String serviceData) {
        Log.d(LOG_TAG, "registerServiceData() called with: serviceData = " + serviceData);
        return NearFieldManagerUtilsNative.nativeRegisterServiceData(serviceData);
    }

    /**
     * Disconnect Device
     *
     * @param remoteUDID        remote UDID
     * @param moduleName        module name
     * @param type              connection type, 1 or 2
     * @param extInfo           extra info
     * @return error code
     */
    public int disconnectDevice(String remoteUDID, String moduleName,
                                       int type, String extInfo) {
        String message;
        // Same checks, limits and return codes as connectDevice2, ending in the native disconnect
        // call.
        if (moduleName == null) {
            message = "disConnectDevice, moduleName null";
        } else if (remoteUDID == null) {
            message = "disConnectDevice, deviceId null";
        } else if (remoteUDID.length() > 96) {
            message = "disConnectDevice, deviceId overlength";
        } else if (type != 1
                && type != 2) {
            message = "disConnectDevice, type wrong";
        } else if (extInfo == null) {
            message = "disConnectDevice, extInfo null";
        } else if (extInfo.length() > 1024) {
            message = "disConnectDevice, extInfo overlength";
        } else {
            String packageName = getPackageName();
            if ("".equals(packageName)) {
                return -1;
            }
            String packageModuleName = packageName + '+' + moduleName;
            int ret;
            if (packageModuleName.length() > 64) {
                message = "disConnectDevice, packageModuleName overlength";
            } else {
                Log.d(LOG_TAG, "disConnectDevice() called with: packageModuleName = " + packageModuleName);
                if (callbacks.containsKey(packageModuleName)) {
                    ret = NearFieldManagerUtilsNative.nativeDisconnectDevice(remoteUDID, packageModuleName,
                            type, extInfo);
                } else {
                    Log.e(LOG_TAG, "disConnectDevice() packageModuleName = " + packageModuleName
                            + " is not found.");
                    ret = 0xfffffffe;
                }
                return ret;
            }
        }
        Log.e(LOG_TAG, message);
        return -4;
    }

    /**
     * Get Device Name
     * @return device name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Get encrypted UDID.
     * @param context context.
     * @return device id
     */
    public String getDeviceId(Context context) {
        // Returns the raw id, not JSON; without one, asks NearFieldUtils for an encrypted UDID
        // using the stored context, not the parameter.
        if (!"".equals(deviceId)) {
            return deviceId;
        }
        return NearFieldUtils.getInstance().getEncryptedUdid(NearFieldManagerImpl.context);
    }

    /**
     * Stop Listen
     *
     * @param moduleName Module name.
     * @return true or false.
     */
    public boolean stopListen(String moduleName) {
        Log.d(LOG_TAG, "stopListen: moduleId: " + moduleName);
        // A module that never started listening counts as already stopped and returns true.
        if (!serviceTypes.containsKey(moduleName)) {
            Log.d(LOG_TAG, "stopListen: moduleId(" + moduleName + ") did not call startListen");
            return true;
        }

        // Removed before the checks below so that containsValue sees only the other modules.
        // Example: two modules on bit 3; stopping the first leaves 8 set, stopping the second
        // clears it to 0.
        serviceTypes.remove(moduleName);
        String serviceName = serviceNames.get(moduleName);
        // The bit that startListen set is cleared once no other module listens for the same
        // service, since modules sharing one service share one bit.
        switch (serviceName) {
            case "castPlus":
                if (!serviceTypes.containsValue(3)) {
                    capabilityBitmap[0] = capabilityBitmap[0] & ~powerOfTwo(3);
                }
                break;
            case "dvKit":
                if (!serviceTypes.containsValue(5)) {
                    capabilityBitmap[0] = capabilityBitmap[0] & ~powerOfTwo(5);
                }
                break;
            default :
                Log.e(LOG_TAG, "stopListen, service:" + serviceName + " did not call startListen");
                return false;
        }
        serviceNames.remove(moduleName);
        // The bitmap is pushed natively even when no bit changed.
        logRegisterCapability(capabilityBitmap.length, capabilityBitmap);
        return true;
    }

    /**
     * Unregister Module interface
     *
     * @param moduleName    module name
     * @return true or false
     */
    public boolean isModuleUnregistered(String moduleName) {
        // True only when unregisterModule2 returns 0; argument errors, an empty package name and
        // unknown modules all give false.
        int ret = unregisterModule2(moduleName);
        if (ret != 0) {
            return false;
        }
        return true;
    }
}
