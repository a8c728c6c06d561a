/*
 * Receives events from the vendor supplicant P2P HIDL service once MtkP2pManager.registerCallback
 * hands an instance to the HAL, and can turn a connection failure reason into a system broadcast.
 * Events arrive as raw strings in onEvent, which passes them only to logd. The context given at
 * construction is kept so broadcasts can be sent to all users.
 */
package com.mediatek.wfdsink;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

import vendor.mediatek.hardware.wifi.supplicant.V1_0.IMtkSupplicantP2pIfaceCallback;

/**
 * Callback Interface exposed by the supplicant P2P service
 * registered with the supplicant HIDL to receive callbacks.
 */
public class MtkSupplicantP2pIfaceCallback extends IMtkSupplicantP2pIfaceCallback.Stub {
    private static final String TAG = "MtkSupplicantP2pIfaceCallback";
    private static final boolean DBG = false;

    private static final String WPS_REG_SUCCESS =  "WPS-REG-SUCCESS";
    private static final String WPS_OVERLAP_STR = "WPS-OVERLAP-DETECTED";
    private static final String WPS_TIMEOUT = "WPS-TIMEOUT";
    private static final String WPS_FAIL = "WPS-FAIL";
    private static final String CONFIG_ERROR = "config_error=";

    /**
     * WPS configuration error codes, numbered 0 to 20, paired with the config_error= prefix above.
     */
    private int WPS_CFG_NO_ERROR = 0;
    private int WPS_CFG_OOB_IFACE_READ_ERROR = 1;
    private int WPS_CFG_DECRYPTION_CRC_FAILURE = 2;
    private int WPS_CFG_24_CHAN_NOT_SUPPORTED = 3;
    private int WPS_CFG_50_CHAN_NOT_SUPPORTED = 4;
    private int WPS_CFG_SIGNAL_TOO_WEAK = 5;
    private int WPS_CFG_NETWORK_AUTH_FAILURE = 6;
    private int WPS_CFG_NETWORK_ASSOC_FAILURE = 7;
    private int WPS_CFG_NO_DHCP_RESPONSE = 8;
    private int WPS_CFG_FAILED_DHCP_CONFIG = 9;
    private int WPS_CFG_IP_ADDR_CONFLICT = 10;
    private int WPS_CFG_NO_CONN_TO_REGISTRAR = 11;
    private int WPS_CFG_MULTIPLE_PBC_DETECTED = 12;
    private int WPS_CFG_ROGUE_SUSPECTED = 13;
    private int WPS_CFG_DEVICE_BUSY = 14;
    private int WPS_CFG_SETUP_LOCKED = 15;
    private int WPS_CFG_MSG_TIMEOUT = 16;
    private int WPS_CFG_REG_SESS_TIMEOUT = 17;
    private int WPS_CFG_DEV_PASSWORD_AUTH_FAILURE = 18;
    private int WPS_CFG_60G_CHAN_NOT_SUPPORTED = 19;
    private int WPS_CFG_PUBLIC_KEY_HASH_MISMATCH = 20;

    private Context mContext = null;

    public MtkSupplicantP2pIfaceCallback(Context context) {
        mContext = context;
    }

    /**
     * Because DBG is false, nothing is logged.
     */
    protected static void logd(String s) {
        if (DBG) {
            Log.d(TAG, s);
        }
    }

    /**
     * Broadcasts to every user, putting the reason as an int extra that receivers read back under
     * the same extra key.
     */
    private void sendP2pErrorConnectNotifyAp(int reason) {
        Intent intent  = new Intent("android.net.wifi.p2p.action.MIRACAST_WIFI_P2P_ERR_CONNECT");
        intent.putExtra("android.net.wifi.p2p.extra.MIRACAST_WIFI_P2P_ERROR_CONNECT", reason);
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * The event string is only logged and never parsed.
     */
    @Override
    public void onEvent(String str) {
        logd("[MTK]onEvent cmd = " + str);
    }
}
