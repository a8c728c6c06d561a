/*
 * Stand-in for the MediaTek supplicant P2P HIDL device service
 * (vendor.mediatek.hardware.wifi.supplicant@1.0::IMtkSupplicantP2pIface/default), which exists only
 * on MediaTek devices. A Robolectric shadow of android.os.HwBinder: HwBinder.getService answers the
 * MTK interface name with one in-process service object (P2pIface) and every other name with null,
 * as a device without that service does. P2pIface records each call as "name(arg, ...)", answers
 * every call with a success status, answers getters with the reply text it was set (reply(...)),
 * keeps the ACL entries added, and keeps the registered callback so a test can send it events.
 * setAvailable(false) makes getService find nothing; reset() starts over.
 */
package vendor.mediatek.hardware.wifi.supplicant.V1_0;

import android.os.HwBinder;
import android.os.IHwBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = HwBinder.class, isInAndroidSdk = false)
public class ShadowMtkSupplicantService {
    private static boolean sAvailable = true;
    private static P2pIface sService;

    public static void setAvailable(boolean available) {
        sAvailable = available;
    }

    /** The in-process service getService hands out. */
    public static P2pIface service() {
        if (sService == null) sService = new P2pIface();
        return sService;
    }

    /**
     * Ignores retry, and for any other interface or instance name (or after setAvailable(false))
     * returns null, whereas the platform's HwBinder.getService throws NoSuchElementException when
     * it finds no such service.
     */
    @Implementation
    protected static IHwBinder getService(String iface, String serviceName, boolean retry) {
        if (sAvailable && IMtkSupplicantP2pIface.kInterfaceName.equals(iface) && "default".equals(serviceName)) {
            return service();
        }
        return null;
    }

    /** Fresh service, available again; Robolectric does not reset a shadow listed in robolectric.properties. */
    public static void reset() {
        sAvailable = true;
        sService = null;
    }

    public static class P2pIface extends IMtkSupplicantP2pIface.Stub {
        public final List<String> calls = new ArrayList<>();
        public final List<String> acl = new ArrayList<>();
        private final Map<String, String> replies = new HashMap<>();
        public IMtkSupplicantP2pIfaceCallback callback;

        /** Sets the text the getter of that name answers (default ""). */
        public void reply(String getter, String text) {
            replies.put(getter, text);
        }

        private MtkSupplicantStatus ok(String name, Object... args) {
            StringBuilder sb = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) sb.append(i == 0 ? "" : ", ").append(args[i]);
            calls.add(sb.append(')').toString());
            return new MtkSupplicantStatus();
        }

        private interface Values {
            void onValues(MtkSupplicantStatus status, String value);
        }

        private void value(String name, Values cb, Object... args) {
            cb.onValues(ok(name, args), replies.getOrDefault(name, ""));
        }

        @Override
        public MtkSupplicantStatus registerCallback(IMtkSupplicantP2pIfaceCallback cb) {
            callback = cb;
            return ok("registerCallback");
        }

        @Override public void getWpsPinConnect(getWpsPinConnectCallback cb) { value("getWpsPinConnect", cb::onValues); }
        @Override public void getWpsPinConnected(getWpsPinConnectedCallback cb) { value("getWpsPinConnected", cb::onValues); }
        @Override public void getP2pListenChannel(getP2pListenChannelCallback cb) { value("getP2pListenChannel", cb::onValues); }
        @Override public MtkSupplicantStatus setP2pPerStaPsk(boolean enable) { return ok("setP2pPerStaPsk", enable); }
        @Override public MtkSupplicantStatus removePerStation(String mac) { return ok("removePerStation", mac); }
        @Override public MtkSupplicantStatus setOperationChannel(int channel) { return ok("setOperationChannel", channel); }
        @Override public void getSupportOperationChannel(getSupportOperationChannelCallback cb) { value("getSupportOperationChannel", cb::onValues); }
        @Override public MtkSupplicantStatus setPassphrase(String a, String b) { return ok("setPassphrase", a, b); }
        @Override public MtkSupplicantStatus setPassphrasenetid(int netId, String p) { return ok("setPassphrasenetid", netId, p); }
        @Override public MtkSupplicantStatus setNetWorkName(int netId, String ssid) { return ok("setNetWorkName", netId, ssid); }
        @Override public void getDeviceAddr(getDeviceAddrCallback cb) { value("getDeviceAddr", cb::onValues); }
        @Override public void getP2pType(String ifname, getP2pTypeCallback cb) { value("getP2pType", cb::onValues, ifname); }
        @Override public void getP2pFreq(String ifname, getP2pFreqCallback cb) { value("getP2pFreq", cb::onValues, ifname); }
        @Override public void getP2pRelatedInfo(getP2pRelatedInfoCallback cb) { value("getP2pRelatedInfo", cb::onValues); }
        @Override public MtkSupplicantStatus disConnentP2p(String ifname, String addr) { return ok("disConnentP2p", ifname, addr); }
        @Override public MtkSupplicantStatus setScanModeEX(boolean mode) { return ok("setScanModeEX", mode); }
        @Override public void getWfdDeviceInfo(getWfdDeviceInfoCallback cb) { value("getWfdDeviceInfo", cb::onValues); }
        @Override public MtkSupplicantStatus setP2pNoGroupIface(boolean enable) { return ok("setP2pNoGroupIface", enable); }
        @Override public MtkSupplicantStatus setPersistentReconnect(boolean enable) { return ok("setPersistentReconnect", enable); }
        @Override public MtkSupplicantStatus setAllowScansWithTraffic(int value) { return ok("setAllowScansWithTraffic", value); }
        @Override public MtkSupplicantStatus setP2pListen() { return ok("setP2pListen"); }
        @Override public void getWpsNfcToken(getWpsNfcTokenCallback cb) { value("getWpsNfcToken", cb::onValues); }
        @Override public MtkSupplicantStatus setWpsNfc(String hex) { return ok("setWpsNfc", hex); }
        @Override public MtkSupplicantStatus setTdlsEnabled(boolean enable) { return ok("setTdlsEnabled", enable); }
        @Override public void getTdlsStatus(getTdlsStatusCallback cb) { value("getTdlsStatus", cb::onValues); }
        @Override public MtkSupplicantStatus startTdlsScan(String mac) { return ok("startTdlsScan", mac); }
        @Override public void getTdlsScanResult(getTdlsScanResultCallback cb) { value("getTdlsScanResult", cb::onValues); }
        @Override public MtkSupplicantStatus setEnableACL(boolean enable) { return ok("setEnableACL", enable); }

        @Override
        public void getACL(getACLCallback cb) {
            cb.onValues(ok("getACL"), String.join("\n", acl));
        }

        @Override
        public MtkSupplicantStatus clearACL() {
            acl.clear();
            return ok("clearACL");
        }

        @Override
        public MtkSupplicantStatus addACL(String address) {
            acl.add(address);
            return ok("addACL", address);
        }

        @Override
        public MtkSupplicantStatus removeACL(String address) {
            acl.remove(address);
            return ok("removeACL", address);
        }

        @Override
        public void connect(byte[] mac, int pinMode, String pin, boolean provisionOnly, boolean join, int goIntent,
                int netId, connectCallback cb) {
            value("connect", cb::onValues, android.net.MacAddress.fromBytes(mac), pinMode, pin, provisionOnly, join,
                    goIntent, netId);
        }
    }
}
