/*
 * Ignores every argument: isSupported answers false, each int call answers -1, recv answers null,
 * and stopVtp and setIpTos do nothing.
 */
package stubs.huawei;

import com.huawei.hisight.hisight.media.receiver.FtSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libjniFtSocketSink (Huawei VTP / FillP socket): reports VTP unsupported, as a
 * failed library load does, and fails every socket call.
 */
@Implements(FtSocket.class)
public class ShadowFtSocket {
    @Implementation
    protected static boolean isSupported() {
        return false;
    }

    @Implementation
    protected static int startVtp() {
        return -1;
    }

    @Implementation
    protected static void stopVtp() {
    }

    @Implementation
    protected static int getRttFromFillp(int fd) {
        return -1;
    }

    @Implementation
    protected static int getRecvLossRateFromFillp(int fd) {
        return -1;
    }

    @Implementation
    protected static int ftSocket() {
        return -1;
    }

    @Implementation
    protected static int bind(int fd, String ip, int windControl) {
        return -1;
    }

    @Implementation
    protected static int listen(int fd, int backlog) {
        return -1;
    }

    @Implementation
    protected static int accept(int fd) {
        return -1;
    }

    @Implementation
    protected static int close(int fd) {
        return -1;
    }

    @Implementation
    protected static int getLocalPort(int fd) {
        return -1;
    }

    @Implementation
    protected static byte[] recv(int fd, int size, int flag) {
        return null;
    }

    @Implementation
    protected static void setIpTos(int fd, int value) {
    }
}
