/*
 * Callbacks reporting connection success, connection failure, disconnection and data errors.
 */
package com.huawei.hisight.hisight.callback;

public interface StateListener {
    void onConnectedSuccess();

    void onConnectedFail();

    void onDisconnected();

    void onDataError();
}
