package com.huawei.hisight.hisight.device;

import com.huawei.castpluskit.ProjectionDevice;

/**
 * Observer to receive connection status
 */
public interface ConnectionListener {
    /**
     * Callback result information when the connection status is changed
     *
     * @param result Result for the interface invoker
     * @param device ProjectionDevice of the current connection
     * @param passwd Pin code to show for the pin code results, otherwise null
     */
    void notifyResult(int result, ProjectionDevice device, String passwd);
}
