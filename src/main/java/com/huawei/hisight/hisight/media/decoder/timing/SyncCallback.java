package com.huawei.hisight.hisight.media.decoder.timing;

/**
 * Where a video decoder pushes its sync data for the registered IAvSyncCallbacks.
 */
public interface SyncCallback {
    /**
     * eventType tells the receivers how to read the values in data.
     */
    void sendEvent(int eventType, long[] data);
}
