package com.huawei.hisight.hisight.media.ping;

/**
 * What PingTool concludes from a ping of the source device.
 */
public interface NetworkStateListener {
    /**
     * "Destination Host Unreachable".
     */
    void onHostNetworkUnreachable();

    /**
     * "Destination Net Unreachable".
     */
    void onLocalNetworkUnreachable();

    /**
     * "Network is unreachable".
     */
    void onNetworkUnreachable();

    /**
     * Average round trip below 10 ms.
     */
    void onNetworkGood();

    /**
     * Average round trip of 50 ms or more.
     */
    void onNetworkBad();
}
