package com.huawei.hisight.hisight.transport;

/**
 * Callback for transport statistics; this interface fixes no units for rate, timestamp or delay.
 */
public interface StatsListener {
    void reportRate(double rate);

    void reportTimestamp(long timestamp);

    void reportDelay(long delay);
}
