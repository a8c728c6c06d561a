/*
 * Integer constants for device search: a receive port, search limits, a receive timeout, a packet
 * prefix and request and response type codes.
 */
package com.synenia.castscreen.screenshare.finder;

public class RemoteConst {
    public static final int COMMAND_RECEIVE_PORT = 60001;
    public static final int SEARCH_DEVICE_MAX = 250;
    public static final int SEARCH_DEVICE_TIMES = 3;
    public static final int RECEIVE_TIME_OUT = 1000;
    public static final int PACKET_PREFIX = 36;
    /**
     * The response type is the request type plus one.
     */
    public static final int PACKET_TYPE_SEARCH_DEVICE_REQ = 16;
    public static final int PACKET_TYPE_SEARCH_DEVICE_RSP = 17;
}
