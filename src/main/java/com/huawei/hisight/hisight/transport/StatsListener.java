/*
 * Receives transport statistics: a loss rate, a latency and an offset, the last two given as long
 * millisecond values per their parameter names.
 */
package com.huawei.hisight.hisight.transport;

public interface StatsListener {
    void onLossRate(double rate);

    void onUpdateLatency(long latencyMs);

    void onOffset(long offsetMs);
}
