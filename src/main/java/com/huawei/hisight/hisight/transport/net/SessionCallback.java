/*
 * Callbacks for a session's connection, local port readiness, errors, incoming bytes and closing.
 */
package com.huawei.hisight.hisight.transport.net;

public interface SessionCallback {
    void onConnected();

    void onLocalReady(int port);

    void onError(String error);

    void onData(byte[] data);

    void onClosed();
}
