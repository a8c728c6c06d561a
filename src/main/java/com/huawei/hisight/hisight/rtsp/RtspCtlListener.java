package com.huawei.hisight.hisight.rtsp;

/**
 * Callbacks from RtspNetManager. Keep-alive ticks and timeout errors arrive on its sender thread;
 * the other callbacks arrive on whatever thread the NetSession uses.
 */
public interface RtspCtlListener {
    /**
     * Called when the rtsp session opened.
     */
    void onSessionOpened();

    /**
     * Called when rtsp channel ready.
     *
     * @param listeningPort the port is local listened.
     */
    void onLocalReady(int listeningPort);

    /**
     * Called when rtsp keep-alive tick.
     *
     * @param interval the interval value passed with the tick.
     */
    void onKeepAliveTick(long interval);

    /**
     * Called when rtsp request received.
     *
     * @param request the request.
     * @return the handling result.
     */
    boolean onRequest(RtspMessage request);

    /**
     * Called when rtsp response received.
     *
     * @param response the response.
     * @return the handling result.
     */
    boolean onResponse(RtspMessage response);

    /**
     * Called on error
     */
    void onError();
}
