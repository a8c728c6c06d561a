package com.mediatek.wfdsink;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Facade over MtkSupplicantP2pIfaceHal and WifiP2pManager; every public call is a no-op or returns
 * a default (null, 0, false or "") when the HAL field is null.
 */
public class MtkP2pManager {
    private static final String TAG = "MtkP2pManager";
    /**
     * Static, and overwritten only when the first instance is built, so later getInstance calls
     * with another Context keep the first one.
     */
    private static Context mContext = null;
    private static final boolean DBG = true;
    private static final long GROUP_INFO_TIMEOUT_MS = 2000;

    private MtkSupplicantP2pIfaceHal mMtkSupplicantP2pIfaceHal;

    private static MtkP2pManager mInstance = null;
    private MtkSupplicantP2pIfaceCallback mCallback = null;

    private WifiP2pManager mWifiP2pManager;
    private WifiP2pManager.Channel mChannel;
    /**
     * Last interface name reported by requestGroupInfo; starts empty and keeps the previous value
     * when no group exists.
     */
    private String groupifname = "";

    private MtkP2pManager(Context context) {
        mContext = context;
        mMtkSupplicantP2pIfaceHal = new MtkSupplicantP2pIfaceHal(mContext);
        mMtkSupplicantP2pIfaceHal.initialize();
    }

    /**
     * Not synchronized: two threads calling this at once before mInstance is set can each build an
     * instance and initialize the HAL twice.
     */
    public static MtkP2pManager getInstance(Context context) {
        if (DBG) Log.d(TAG, "MtkP2pManager getInstance");
        if (mInstance == null) {
            mInstance = new MtkP2pManager(context);
        }

        return mInstance;
    }

    public void registerCallback() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mCallback = new MtkSupplicantP2pIfaceCallback(mContext);
            mMtkSupplicantP2pIfaceHal.registerCallback(mCallback);
        }
    }

    /**
     * @brief Get wps pin for connect; a local pin is generated when wifi is disabled.
     * @Param None.
     * @Return String: The wps pin.
     */
    public String getWpsPinConnect() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            if (DBG) Log.d(TAG, "getWpsPinConnect wifiEnabled : " + wifiEnabled);
            if (wifiEnabled) {
                return mMtkSupplicantP2pIfaceHal.getWpsPinConnect();
            } else {
                // Local fallback when wifi is off: a 7-digit number plus a check digit, giving an
                // 8-digit WPS PIN.
                Random random = new SecureRandom();
                Date now = new Date();
                // Seed mixes the seconds field with the low 32 bits of the epoch millis; it is
                // XORed into the SecureRandom draw below.
                int seed = now.getSeconds() ^ new Long(now.getTime()).intValue();
                // Math.abs keeps the remainder non-negative even when the XOR result is negative;
                // the modulo bounds number to 0..9999999.
                int number = Math.abs((seed ^ Math.abs(random.nextInt())) % 10000000);
                // Appends the check digit; e.g. number 1234567 gives 12345670 because
                // checksum(1234567) is 0.
                String pinString = String.valueOf((number * 10) + checksum(number));
                int length = pinString.length();
                // Left-pads with zeros to 8 digits when number is small, e.g. number 42 gives
                // "00000424".
                for (int i = 0; i < (8 - length); i++) {
                    pinString = "0" + pinString;
                }
                if (DBG) Log.d(TAG, "getWpsPinConnect pinString : " + pinString);
                return pinString;
            }
        }
        return null;
    }

    /**
     * @brief Get wps pin connected device info
     * @Param None.
     * @Return String: The current connected device pin.
     */
    public String getWpsPinConnected() {
        String pin = null;
        if (mMtkSupplicantP2pIfaceHal != null) {
            String str = mMtkSupplicantP2pIfaceHal.getWpsPinConnected();
            if (!TextUtils.isEmpty(str)) {
                // Expects a "key=value" reply; any other shape, including extra '=' signs, leaves
                // the result null.
                String[] tokens = str.split("=");
                if (tokens.length == 2) {
                    pin = tokens[1];
                }
            }
        }
        return pin;
    }

    /**
     * @brief Get p2p listen channel
     * @Param None.
     * @return Integer Listen channel.
     */
    public int getP2pListenChannel() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            String str = mMtkSupplicantP2pIfaceHal.getP2pListenChannel();
            String[] tokens = null;
            String[] subTokens = null;
            // Logs unconditionally, unlike the DBG-gated logs elsewhere.
            Log.i(TAG, "listenfreq=" + str);
            if (!TextUtils.isEmpty(str)) {
                tokens = str.split("\n");
                if (tokens.length >= 1) {
                    subTokens = tokens[0].split("=");
                    if (subTokens.length == 2) {
                        // Returns the number after '=' on the first line as is; a non-numeric
                        // value throws NumberFormatException to the caller.
                        return Integer.parseInt(subTokens[1]);
                    }
                }
            }
        }
        // 0 is returned when the reply is empty or not in "key=value" form.
        return 0;
    }

    /**
     * @brief Set whether use per station psk in p2p group.
     * @Param enable: true  Use p2p per station psk.
     *                 false not use.
     * @Return NONE
     */
    public void setP2pPerStaPsk(boolean enable) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setP2pPerStaPsk(enable);
        }
    }

    /**
     * @brief Remove per station psk for p2p.
     * @Param String: macaddr
     */
    public void removePerStation(String macaddr) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.removePerStation(macaddr);
        }
    }

    /**
     * @brief Get WPS NFC tocken.
     * @Param None.
     * @Return String: token
     */
    public String getWpsNfcToken() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.getWpsNfcToken();
        }
        return null;
    }

    /**
     * @brief Set WPS NFC
     * @Param String: token
     * @Return None.
     */
    public void setWpsNfc(String token) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setWpsNfc(token);
        }
    }

    /**
     * @brief Use ACL function for allow or deny connect for Mac address.
     * @Param boolean enable:
     *             true Use ALC function.
     *             false Cancel use ALC function.
     * @Return None.
     */
    public void setEnableACL(boolean enable) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setEnableACL(enable);
        }
    }

    /**
     * @brief Add device to ACL table.
     * @Param String: macaddr
     * @Return None.
     */
    public void addACL(String addr) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.addACL(addr);
        }
    }

    /**
     * @brief Remove device frome ACL table.
     * @Param String: macaddr
     * @Return None.
     */
    public void removeACL(String addr) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.removeACL(addr);
        }
    }

    /**
     * @brief Clear ACL table.
     * @Param None.
     * @Return None.
     */
    public void clearACL() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.clearACL();
        }
    }

    /**
     * @brief Get acl table.
     * @Param None.
     * @Return String acl table.
     */
    public String getACL() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.getACL();
        }
        return null;
    }

    /**
     * @brief Set operation channel
     * @Param int channel.
     * @Return None.
     */
    public void setOperationChannel(int channel) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setOperationChannel(channel);
        }
    }

    /**
     * @brief Get support operation channel
     * @Param None.
     * @Return String supportchannel
     */
    public String getSupportOperationChannel() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.getSupportOperationChannel();
        }
        return null;
    }

    /**
     * @brief Set mtk-passphrase for p2p persistent group mode.
     * @Param String passpharse.
     * @Return None.
     */
    public void setPassphrase(String passpharse) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            initWifiP2p();
            CountDownLatch groupInfo = new CountDownLatch(1);
            mWifiP2pManager.requestGroupInfo(mChannel,
                    new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            if (group != null) {
                                groupifname = group.getInterface();
                            }
                            groupInfo.countDown();
                        }
                    });
            awaitGroupInfo(groupInfo);
            mMtkSupplicantP2pIfaceHal.setPassphrase(groupifname, passpharse);
        }
    }

    /**
     * @brief Set passphrase for a p2p network id.
     * @Param int netId.
     * @Param String passpharse.
     * @Return None.
     */
    public void setPassphraseEx(int netId, String passpharse) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setPassphrasenetid(netId, passpharse);
        }
    }

    /**
     * @brief Set network name for p2p.
     * @Param int netId.
     * @Param String ssid.
     * @Return None.
     */
    public void setNetWorkName(int netId, String ssid) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setNetWorkName(netId, ssid);
        }
    }

    /**
     * @brief Get device address for p2p device.
     * @Param None.
     * @Return String mac addr.
     */
    public String getDeviceAddr() {
        String deviceAddress = null;
        String[] tokens = null;
        if (mMtkSupplicantP2pIfaceHal != null) {
            String str = mMtkSupplicantP2pIfaceHal.getDeviceAddr();
            // When the reply is not a single "key=value" pair the raw reply string is returned
            // unchanged.
            deviceAddress = str;
            if (!TextUtils.isEmpty(str)) {
                tokens = str.split("=");
                if (tokens.length == 2) {
                    deviceAddress = tokens[1];
                    return deviceAddress;
                }
            }
        }
        return deviceAddress;
    }

    /**
     * @brief Get work P2P type.
     * @Param None.
     * @Return int type, 0 if unknown.
     */
    public int getP2pType() {
        // 0 stands for unknown: empty reply, wrong format, or a null HAL.
        int type = 0;
        String[] tokens = null;
        String[] subTokens = null;
        if (mMtkSupplicantP2pIfaceHal != null) {
            initWifiP2p();
            CountDownLatch groupInfo = new CountDownLatch(1);
            mWifiP2pManager.requestGroupInfo(mChannel,
                    new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            if (group != null) {
                                groupifname = group.getInterface();
                            }
                            groupInfo.countDown();
                        }
                    });
            awaitGroupInfo(groupInfo);
            String str = mMtkSupplicantP2pIfaceHal.getP2pType(groupifname);
            if (!TextUtils.isEmpty(str)) {
                tokens = str.split("\n");
                if (tokens.length >= 1) {
                    subTokens = tokens[0].split("=");
                    if (subTokens.length == 2) {
                        // Parses the value on the first reply line; a non-numeric value throws
                        // NumberFormatException.
                        type = Integer.parseInt(subTokens[1]);
                    }
                }
            }
        }
        return type;
    }

    /**
     * @brief Get P2P frequency.
     * @Param None.
     * @Return Int freq.
     */
    public int getP2pFreq() {
        String[] tokens = null;
        String[] subTokens = null;
        if (mMtkSupplicantP2pIfaceHal != null) {
            initWifiP2p();
            CountDownLatch groupInfo = new CountDownLatch(1);
            mWifiP2pManager.requestGroupInfo(mChannel,
                    new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            if (group != null) {
                                groupifname = group.getInterface();
                            }
                            groupInfo.countDown();
                        }
                    });
            awaitGroupInfo(groupInfo);
            String str = mMtkSupplicantP2pIfaceHal.getP2pFreq(groupifname);
            if (DBG) Log.d(TAG, "getP2pFreq workmode = " + str);
            if (!TextUtils.isEmpty(str)) {
                tokens = str.split("\n");
                // The frequency is taken from the second reply line, so a one-line reply falls
                // through to 0.
                if (tokens.length >= 2) {
                    subTokens = tokens[1].split("=");
                    if (subTokens.length == 2) {
                        return Integer.parseInt(subTokens[1]);
                    }
                }
            }
        }
        return 0;
    }
    /**
     * @brief Get p2p related info
     * @Param None.
     * @Return String: The p2p related info.
     */
    public String getP2pRelatedInfo() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.getP2pRelatedInfo();
        }
        return null;
    }

    /**
     * @brief WFD disconnent p2p with inputed device.
     * @Param String deviceAddress : need disconnent device address
     * @Return boolean:
     *         true  Disconnent p2p success.
     *         false Disconnent p2p fail.
     */
    public boolean disConnentP2p(String deviceAddress) {
        boolean result = false;
        if (mMtkSupplicantP2pIfaceHal != null) {
            initWifiP2p();
            CountDownLatch groupInfo = new CountDownLatch(1);
            mWifiP2pManager.requestGroupInfo(mChannel,
                    new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            if (group != null) {
                                groupifname = group.getInterface();
                            }
                            groupInfo.countDown();
                        }
                    });
            awaitGroupInfo(groupInfo);
            result = mMtkSupplicantP2pIfaceHal.disConnentP2p(groupifname, deviceAddress);
        }
        return result;
    }

    /**
     * Set scan mode in supplicant.
     */
    public boolean setScanModeEX(boolean mode) {
        boolean result = false;
        if (mMtkSupplicantP2pIfaceHal != null) {
            result = mMtkSupplicantP2pIfaceHal.setScanModeEX(mode);
        }
        return result;
    }

    /**
     * @brief Get WFD wpa_supplicant internal device info
     * @Param None.
     * @Return String: The current WFD device info.
     */
    public String getWfdDeviceInfo() {
        if (mMtkSupplicantP2pIfaceHal != null)
            return mMtkSupplicantP2pIfaceHal.getWfdDeviceInfo();
        return null;
    }

    /**
     * @brief set TDLS Enable status
     * @Param boolean enable
     */
    public void setTdlsEnabled(boolean enable) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setTdlsEnabled(enable);
        }
    }

    /**
     * @brief Get Tdls connection status
     * @Param None
     * @Return String status
     */
    public String getTdlsStatus() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.getTdlsStatus();
        }
        return null;
    }

    /**
     * @brief Start TDLS scan function
     * @Param String addr
     */
    public void startTdlsScan(String addr) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.startTdlsScan(addr);
        }
    }

    /**
     * @brief Get Tdls scan result
     * @Param None
     * @Return String scanresult
     */
    public String getTdlsScanResult() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.getTdlsScanResult();
        }
        return null;
    }

    /**
     * @brief Set whether scans are allowed with traffic
     * @Param int value
     */
    public void setAllowScansWithTraffic(int value) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setAllowScansWithTraffic(value);
        }
    }

    /**
     * @brief enter p2p listen
     * @Param None
     */
    public void setP2pListen() {
        if (mMtkSupplicantP2pIfaceHal != null) {
            mMtkSupplicantP2pIfaceHal.setP2pListen();
        }
    }

    /**
     * @brief Calls into supplicant to enable/disable p2p_no_group_iface
     * @Param boolean enable
     * true: enable the p2p_no_group_iface node
     * false: disable the p2p_no_group_iface node
     * @Return true: success,false: failed
     */
    public boolean setP2pNoGroupIface(boolean enable) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.setP2pNoGroupIface(enable);
        }
        return false;
    }

    /**
     * @brief Calls into supplicant to enable/disable persistent reconnect
     * @Param boolean enable
     * @Return true: success,false: failed
     */
    public boolean setPersistentReconnect(boolean enable) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.setPersistentReconnect(enable);
        }
        return false;
    }

    /**
     * @brief Initiate a p2p connection using a Config.
     * @Param Wifip2pConfig.
     * @return String
     */

    public String p2pConnect(WifiP2pConfig config, int joinexist,
            boolean persistent, int groupop) {
        if (mMtkSupplicantP2pIfaceHal != null) {
            return mMtkSupplicantP2pIfaceHal.connect(config, joinexist,
                    persistent, groupop);
        }
        // Returns an empty string, not null, when the HAL is missing, unlike the other getters.
        return "";
    }

    /**
     * WPS PIN check digit: digits from the right are weighted 3,1,3,1...; the result brings the
     * weighted sum up to a multiple of 10.
     */
    private int checksum(int number) {
        int accum = 0;
        while (number > 0) {
            accum += 3 * (number % 10);
            number /= 10;
            accum += number % 10;
            number /= 10;
        }
        // Outer % 10 maps a sum already divisible by 10 to 0 instead of 10; e.g. 1234567 weighs to
        // 70, giving 0.
        return (10 - accum % 10) % 10;
    }

    /**
     * Binds the P2P service and channel once, lazily, on a looper of its own, so that a caller on
     * any thread can wait for the group info; if the service is absent both stay null and the
     * requestGroupInfo callers would throw.
     */
    private void initWifiP2p() {
        if (mWifiP2pManager == null) {
            mWifiP2pManager = (WifiP2pManager)mContext
                    .getSystemService(Context.WIFI_P2P_SERVICE);
            if (mWifiP2pManager != null) {
                HandlerThread p2pThread = new HandlerThread(TAG);
                p2pThread.start();
                mChannel = mWifiP2pManager.initialize(mContext,
                        p2pThread.getLooper(), null);
            }
        }
    }

    /**
     * Waits for the group-info answer, so the supplicant call that follows uses the interface of
     * the current group; after GROUP_INFO_TIMEOUT_MS it goes on with the last known one.
     */
    private void awaitGroupInfo(CountDownLatch groupInfo) {
        try {
            groupInfo.await(GROUP_INFO_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
