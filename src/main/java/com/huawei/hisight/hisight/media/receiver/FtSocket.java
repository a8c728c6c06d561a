/*
 * Loads the native VTP socket library once and exposes its calls as static methods that work on
 * integer socket descriptors; isSupported reports whether the load succeeded.
 */
package com.huawei.hisight.hisight.media.receiver;

import com.huawei.hisight.common.Logger;

/**
 * JNI bindings to the native VTP socket library.
 */
public class FtSocket {
    private static final String TAG = "HiSight-M-FtSocket";

    /**
     * Declared before the static block, so its false initializer runs first and the block's result
     * is the value that remains.
     */
    private static boolean IS_SUPPORTVTP = false;

    public static boolean isSupported() {
        Logger.debug(TAG, "IS_SUPPORTVTP = " + IS_SUPPORTVTP);
        return IS_SUPPORTVTP;
    }

    static {
        // UnsatisfiedLinkError is caught so the class still loads; in that case the native methods
        // cannot be called and isSupported returns false.
        try {
            System.loadLibrary("jniFtSocketSink");
            IS_SUPPORTVTP = true;
        } catch (UnsatisfiedLinkError ule) {
            Logger.debug(TAG, "load jniFtSocket error  " + ule.getMessage());
            IS_SUPPORTVTP = false;
        }
    }


    public static native int startVtp();

    public static native void stopVtp();

    public static native int getRttFromFillp(int to);
    public static native int getRecvLossRateFromFillp(int to);

    public static native int ftSocket();

    public static native int bind(int fd, String ipaddr, int windcontrol);

    public static native int listen(int fd, int backlog);

    public static native int accept(int fd);

    public static native int close(int fd);

    public static native int getLocalPort(int fd);

    public static native byte[] recv(int to, int size, int flag);

    public static native void setIpTos(int fd, int value);
}
