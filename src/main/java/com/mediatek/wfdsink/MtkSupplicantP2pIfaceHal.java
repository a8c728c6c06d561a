/*
 * Wraps the MediaTek supplicant P2P HIDL interface so callers get plain return values instead of
 * status objects and callbacks. initialize must run first to fetch the service, and checkIface
 * stops every later call while the interface is null. Status-returning HIDL methods go through
 * call, which maps the status to a boolean. Value-returning ones go through get, which collects
 * the (status, value) callback into a Reply. Every call, including initialize, holds mLock, so
 * HIDL calls are serialized and never see the interface swapped mid-call.
 */
package com.mediatek.wfdsink;

import android.content.Context;
import android.net.MacAddress;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.os.RemoteException;
import android.util.Log;

import java.util.NoSuchElementException;

import vendor.mediatek.hardware.wifi.supplicant.V1_0.IMtkSupplicantP2pIface;
import vendor.mediatek.hardware.wifi.supplicant.V1_0.MtkSupplicantStatus;

/**
 * Wrapper over the MediaTek supplicant P2P HIDL service: each call becomes one
 * IMtkSupplicantP2pIface call. When the service is unavailable (initialize found none) every call
 * does nothing and returns null, false or "".
 */
public class MtkSupplicantP2pIfaceHal {
    private static final String TAG = "MtkSupplicantP2pIfaceHal";

    /**
     * Guards mISupplicantP2pIface and serializes all HIDL calls; initialize, call and get each
     * take it.
     */
    private final Object mLock = new Object();
    private final Context mContext;
    /**
     * Null until initialize succeeds, and set back to null when a later initialize fails;
     * checkIface tests it before any call.
     */
    private IMtkSupplicantP2pIface mISupplicantP2pIface;

    public MtkSupplicantP2pIfaceHal(Context context) {
        mContext = context;
    }

    /** Looks up the "default" service instance; false when there is none. */
    public boolean initialize() {
        synchronized (mLock) {
            try {
                // getService with no argument asks for the default instance; it may return null or
                // throw, and both cases end in the null check below.
                mISupplicantP2pIface = IMtkSupplicantP2pIface.getService();
            } catch (RemoteException | NoSuchElementException e) {
                Log.e(TAG, "IMtkSupplicantP2pIface.getService failed: " + e);
                mISupplicantP2pIface = null;
            }
            if (mISupplicantP2pIface == null) Log.e(TAG, "MTK supplicant P2P service unavailable");
            // The boolean only reports this lookup; callers that ignore it still hit the
            // checkIface guard on each later call.
            return mISupplicantP2pIface != null;
        }
    }

    public boolean registerCallback(MtkSupplicantP2pIfaceCallback callback) {
        // True only when the service is present, the call does not throw and the returned status
        // code is 0.
        return call("registerCallback", () -> mISupplicantP2pIface.registerCallback(callback));
    }

    public String getWpsPinConnect() {
        // Each getter passes r::onValues as the HIDL callback; the string comes back null on any
        // failure, not as an empty default.
        return get("getWpsPinConnect", r -> mISupplicantP2pIface.getWpsPinConnect(r::onValues));
    }

    public String getWpsPinConnected() {
        return get("getWpsPinConnected", r -> mISupplicantP2pIface.getWpsPinConnected(r::onValues));
    }

    public String getP2pListenChannel() {
        return get("getP2pListenChannel", r -> mISupplicantP2pIface.getP2pListenChannel(r::onValues));
    }

    public String getWpsNfcToken() {
        return get("getWpsNfcToken", r -> mISupplicantP2pIface.getWpsNfcToken(r::onValues));
    }

    public String getACL() {
        return get("getACL", r -> mISupplicantP2pIface.getACL(r::onValues));
    }

    public String getSupportOperationChannel() {
        return get("getSupportOperationChannel",
                r -> mISupplicantP2pIface.getSupportOperationChannel(r::onValues));
    }

    public String getDeviceAddr() {
        return get("getDeviceAddr", r -> mISupplicantP2pIface.getDeviceAddr(r::onValues));
    }

    public String getP2pType(String ifname) {
        return get("getP2pType", r -> mISupplicantP2pIface.getP2pType(ifname, r::onValues));
    }

    public String getP2pFreq(String ifname) {
        return get("getP2pFreq", r -> mISupplicantP2pIface.getP2pFreq(ifname, r::onValues));
    }

    public String getP2pRelatedInfo() {
        return get("getP2pRelatedInfo", r -> mISupplicantP2pIface.getP2pRelatedInfo(r::onValues));
    }

    public String getWfdDeviceInfo() {
        return get("getWfdDeviceInfo", r -> mISupplicantP2pIface.getWfdDeviceInfo(r::onValues));
    }

    public String getTdlsStatus() {
        return get("getTdlsStatus", r -> mISupplicantP2pIface.getTdlsStatus(r::onValues));
    }

    public String getTdlsScanResult() {
        return get("getTdlsScanResult", r -> mISupplicantP2pIface.getTdlsScanResult(r::onValues));
    }

    public void setP2pPerStaPsk(boolean enable) {
        // The boolean from call is dropped here, so a failure of these setters shows only in the
        // log.
        call("setP2pPerStaPsk", () -> mISupplicantP2pIface.setP2pPerStaPsk(enable));
    }

    public void removePerStation(String macaddr) {
        call("removePerStation", () -> mISupplicantP2pIface.removePerStation(macaddr));
    }

    public void setWpsNfc(String token) {
        call("setWpsNfc", () -> mISupplicantP2pIface.setWpsNfc(token));
    }

    public void setEnableACL(boolean enable) {
        call("setEnableACL", () -> mISupplicantP2pIface.setEnableACL(enable));
    }

    public void addACL(String addr) {
        call("addACL", () -> mISupplicantP2pIface.addACL(addr));
    }

    public void removeACL(String addr) {
        call("removeACL", () -> mISupplicantP2pIface.removeACL(addr));
    }

    public void clearACL() {
        call("clearACL", () -> mISupplicantP2pIface.clearACL());
    }

    public void setOperationChannel(int channel) {
        call("setOperationChannel", () -> mISupplicantP2pIface.setOperationChannel(channel));
    }

    /** MtkP2pManager passes the group interface name first; it goes in the HIDL's first slot. */
    public void setPassphrase(String ifname, String passphrase) {
        call("setPassphrase", () -> mISupplicantP2pIface.setPassphrase(ifname, passphrase));
    }

    public void setPassphrasenetid(int netId, String passphrase) {
        call("setPassphrasenetid", () -> mISupplicantP2pIface.setPassphrasenetid(netId, passphrase));
    }

    public void setNetWorkName(int netId, String ssid) {
        call("setNetWorkName", () -> mISupplicantP2pIface.setNetWorkName(netId, ssid));
    }

    public void setTdlsEnabled(boolean enable) {
        call("setTdlsEnabled", () -> mISupplicantP2pIface.setTdlsEnabled(enable));
    }

    public void startTdlsScan(String addr) {
        call("startTdlsScan", () -> mISupplicantP2pIface.startTdlsScan(addr));
    }

    public void setAllowScansWithTraffic(int value) {
        call("setAllowScansWithTraffic", () -> mISupplicantP2pIface.setAllowScansWithTraffic(value));
    }

    public void setP2pListen() {
        call("setP2pListen", () -> mISupplicantP2pIface.setP2pListen());
    }

    public boolean disConnentP2p(String ifname, String addr) {
        // Unlike the void setters, these return call's result so the caller can act on a refused
        // status.
        return call("disConnentP2p", () -> mISupplicantP2pIface.disConnentP2p(ifname, addr));
    }

    public boolean setScanModeEX(boolean mode) {
        return call("setScanModeEX", () -> mISupplicantP2pIface.setScanModeEX(mode));
    }

    public boolean setP2pNoGroupIface(boolean enable) {
        return call("setP2pNoGroupIface", () -> mISupplicantP2pIface.setP2pNoGroupIface(enable));
    }

    public boolean setPersistentReconnect(boolean enable) {
        return call("setPersistentReconnect", () -> mISupplicantP2pIface.setPersistentReconnect(enable));
    }

    /**
     * Connects to config.deviceAddress with the config's WPS method and PIN and group owner
     * intent; joinexist != 0 joins the peer's existing group; when persistent, groupop is the
     * persistent network id (else -1). Returns the supplicant's reply (the PIN it generated for
     * DISPLAY without a PIN), or "" when unavailable or refused.
     */
    public String connect(WifiP2pConfig config, int joinexist, boolean persistent, int groupop) {
        byte[] peer;
        try {
            // MacAddress parses "aa:bb:cc:dd:ee:ff" into the 6 bytes the HIDL connect takes; a
            // null or malformed deviceAddress ends connect here, before the service is touched.
            peer = MacAddress.fromString(config.deviceAddress).toByteArray();
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.e(TAG, "connect: bad peer address " + config.deviceAddress);
            return "";
        }
        // DISPLAY and PBC map directly to the HIDL provision method; every other setup value,
        // KEYPAD included, becomes KEYPAD.
        int pinMode = config.wps.setup == WpsInfo.DISPLAY ? IMtkSupplicantP2pIface.WpsProvisionMethod.DISPLAY
                : config.wps.setup == WpsInfo.PBC ? IMtkSupplicantP2pIface.WpsProvisionMethod.PBC
                : IMtkSupplicantP2pIface.WpsProvisionMethod.KEYPAD;
        // A null PIN becomes an empty string, so a non-null string always reaches the HIDL call.
        String pin = config.wps.pin == null ? "" : config.wps.pin;
        // The fourth argument is fixed to false; groupop is forwarded only when persistent, so
        // persistent false with groupop 5 sends -1.
        String reply = get("connect", r -> mISupplicantP2pIface.connect(peer, pinMode, pin, false,
                joinexist != 0, config.groupOwnerIntent, persistent ? groupop : -1, r::onValues));
        // get gives null both for a missing interface and for a failed status; both collapse to
        // the same empty result here.
        return reply == null ? "" : reply;
    }

    /**
     * Shape of a HIDL method that returns its status directly; call runs it under the lock.
     */
    private interface StatusCall {
        MtkSupplicantStatus run() throws RemoteException;
    }

    /**
     * Shape of a HIDL getter that reports (status, value) through a callback; get passes it a
     * fresh Reply.
     */
    private interface ValueCall {
        void run(Reply reply) throws RemoteException;
    }

    /** Receives a getter's (status, value); keeps the value only when the status is success. */
    private static class Reply {
        /**
         * Used only to label the log lines written by checkStatus.
         */
        final String method;
        /**
         * Stays null unless onValues runs with a success status.
         */
        String value;

        Reply(String method) {
            this.method = method;
        }

        void onValues(MtkSupplicantStatus status, String v) {
            if (checkStatus(method, status)) value = v;
        }
    }

    private boolean call(String method, StatusCall c) {
        synchronized (mLock) {
            // A missing interface returns false before the lambda runs, so the lambda never
            // dereferences a null field.
            if (!checkIface(method)) return false;
            try {
                // checkStatus logs a non-zero code with its debug message and turns it into false.
                return checkStatus(method, c.run());
            } catch (RemoteException e) {
                Log.e(TAG, method + " failed: " + e);
                return false;
            }
        }
    }

    private String get(String method, ValueCall c) {
        synchronized (mLock) {
            if (!checkIface(method)) return null;
            // A new Reply per call, so a value from an earlier call cannot carry over into this
            // one.
            Reply reply = new Reply(method);
            try {
                // HIDL Java getters deliver their callback before returning, so reply.value is
                // filled by the time run ends.
                c.run(reply);
            } catch (RemoteException e) {
                // The RemoteException is logged but not rethrown; the method still returns
                // reply.value, which is null unless the callback had already stored a value.
                Log.e(TAG, method + " failed: " + e);
            }
            return reply.value;
        }
    }

    /**
     * Called only with mLock held, from call and get.
     */
    private boolean checkIface(String method) {
        if (mISupplicantP2pIface == null) {
            Log.e(TAG, method + ": MTK supplicant P2P service unavailable");
            return false;
        }
        return true;
    }

    private static boolean checkStatus(String method, MtkSupplicantStatus status) {
        // A null status counts as failure just like a non-zero code; 0 is the only code accepted
        // as success.
        if (status == null || status.code != 0) {
            Log.e(TAG, method + " failed: " + (status == null ? "no status" : status.code + " " + status.debugMessage));
            return false;
        }
        return true;
    }
}
