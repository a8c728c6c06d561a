/*
 * Declares the calls a transport makes to drive a session: binding sockets, allocating ports,
 * reporting events, detection and errors, passing RTSP setup capabilities, and requesting play,
 * pause and teardown.
 */
package com.huawei.hisight.hisight.transport;

import com.huawei.hisight.hisight.rtsp.RtspCapability;

public interface SessionControl {
    int bindSockets();

    int allocatePort(int vtpMode);

    void notifyEventChange(int module, int event, String info);

    void notifyDetection(long interval);

    void notifyCustomParams(String playerCtlCap, String mediaCap);

    boolean notifySetup(RtspCapability rtspCap, int mediaPort, int remoteCtrlPort);

    boolean requestPlay();

    boolean requestPause();

    void notifyTeardown();

    void notifyError();
}
