/*
 * Delivers queued send-response messages on the looper that ConnectionManager supplies. Each
 * message's Bundle goes to ConnectionManager.sendResponseData; a failed send is only logged, and
 * other message codes are ignored.
 */
package com.huawei.hisight.hisight.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hisight.common.Logger;

public class ConnectionHandler extends Handler {
    private static final String TAG = "HiSight-ConnectionHandler";

    /**
     * Must match the code that ConnectionManager uses when it posts these messages.
     */
    private static final int MSG_CONNECTION_SEND_RESPONSE = 1;

    ConnectionHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            Logger.warn(TAG, "handleMessage: msg is null");
            return;
        }
        if (msg.what == MSG_CONNECTION_SEND_RESPONSE) {
            if (!ConnectionManager.getInstance().sendResponseData(msg.getData())) {
                Logger.error(TAG, "handleMessage failed, send response failed");
            }
        }
    }
}
