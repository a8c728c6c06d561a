package com.huawei.hisight.hisight.transport;

import com.huawei.hisight.hisight.rtsp.RtspCapability;

/**
 * Only the method shapes are shown; startSession takes peerIp as an int, unlike setPeerAddress.
 */
public interface SessionControl {
    int getStatus();

    int queryCipher(int type);

    void reportError(int code, int type, String message);

    void setTimeout(long timeout);

    void setPeerAddress(String candidateAddress, String selectedAddress);

    boolean startSession(RtspCapability rtspCap, int peerIp, int peerPort);

    boolean isConnected();

    boolean isRunning();

    void start();

    void stop();
}
