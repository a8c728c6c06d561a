/*
 * Receives frames over the native VTP sockets of FtSocket as the listening side of the connection.
 * Static methods manage process-wide state: startVtp and stopVtp bracket the VTP stack, and
 * startVtpServer and stopVtpServer open and close a listening socket in one of two slots chosen by
 * the isEighteenSixtyFour flag. Each instance's setupInSink accepts one connection on the chosen
 * slot's server from a background thread, then reads frames made of a 4-byte length and a payload
 * and passes them to the depacketizer. A generation counter and the current descriptor, both
 * guarded by the instance monitor, let stopReceiver or a newer setup discard a late accept and
 * keep a failing loop from reporting on a connection that was already closed.
 */
package com.huawei.hisight.hisight.media.receiver;

import android.os.Handler;

import com.huawei.hisight.common.ByteConverter;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.MediaCallback;
import com.huawei.hisight.hisight.media.queue.FrameQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * HiSightReceiver for VTP communication.
 */
public class VtpReceiver extends Receiver {
    private static final String TAG = "HiSight-M-RecvVTP";
    /**
     * Listening descriptor per slot, index 0 by default and index 1 when isEighteenSixtyFour is
     * true; -1 means no server is open. Shared by every instance.
     */
    private static final int[] FT_SOCKET_SERVER = new int[] {-1, -1};
    /**
     * Local port of each slot's server, or -1 when the slot is closed.
     */
    private static final int[] FT_SOCKET_PORT = new int[] {-1, -1};
    /**
     * True only between a successful startVtp and the next stopVtp, so stopVtp calls
     * FtSocket.stopVtp only after a start succeeded.
     */
    private static boolean IS_VTP_START = false;

    /**
     * Connection accepted by this instance, or -1 when there is none; written under the instance
     * monitor.
     */
    private int socketFd = -1;
    /**
     * Slot used by the next accept; the four-argument setupInSink sets it and the three-argument
     * one leaves it unchanged.
     */
    private int serverIndex = 0;
    /**
     * Increased by each setupInSink and each stopReceiver; an accept thread keeps its result only
     * if the counter still equals the value it was started with.
     */
    private int acceptGeneration = 0;

    /**
     * constructor for creating instance.
     *
     * @param listener  MediaCallback;
     * @param hisightRecvQueue FrameQueue to store received media data.
     */
    public VtpReceiver(FrameQueue hisightRecvQueue, MediaCallback listener, int devType, byte[] spsAndPpsData,
                       Handler handler, boolean isV3) {
        super(hisightRecvQueue, listener, devType, spsAndPpsData, handler, isV3);

        Logger.debug(TAG, "HiSightVtpReceiver Constructor out");
    }

    /**
     * Start vtp server.
     * @param localIp The local ip address.
     * @return Value of the port used for vtp, -1 indicate fail.
     */
    public static int startVtpServer(String localIp, boolean isEighteenSixtyFour) {
        Logger.debug(TAG, "startVtpServer");
        // The server goes into the slot chosen by the flag; each failing step below closes it and
        // resets the slot to -1 before returning -1.
        FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0] = FtSocket.ftSocket();
        if (FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0] == -1) {
            Logger.error(TAG, "ERROR : ft socket error");
            return -1;
        }

        FtSocket.setIpTos(FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0], 188);
        if (FtSocket.bind(FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0], localIp, 0) == -1) {
            Logger.error(TAG, "ERROR : ft socket bind error");
            FtSocket.close(FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0]);
            FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0] = -1;
            return -1;
        }

        // Backlog of 10; listen reports success as 0, while bind is checked only against -1.
        if (FtSocket.listen(FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0], 10) != 0) {
            Logger.error(TAG, "ERROR : ft socket listen error");
            FtSocket.close(FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0]);
            FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0] = -1;
            return -1;
        }

        // The port is stored in the slot and also returned to the caller.
        FT_SOCKET_PORT[isEighteenSixtyFour == true ? 1 : 0] = FtSocket.getLocalPort(FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0]);
        return FT_SOCKET_PORT[isEighteenSixtyFour == true ? 1 : 0];
    }

    /**
     * Stop the vtp server. Must be matching to startVtpServer.
     */
    public static void stopVtpServer(boolean isEighteenSixtyFour) {
        Logger.debug(TAG, "stopVtpServer");
        // Does nothing when the slot already holds -1.
        if (FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0] != -1) {
            FtSocket.close(FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0]);
            FT_SOCKET_SERVER[isEighteenSixtyFour == true ? 1 : 0] = -1;
            FT_SOCKET_PORT[isEighteenSixtyFour == true ? 1 : 0] = -1;
        }
    }

    /**
     * read exactly readSize bytes.
     *
     * @param fd   fd of the socket.
     * @param readSize readSize
     * @return data have read, must equal to readSize
     * @throws IOException if an I/O error occurs.
     */
    private byte[] recvFully(int fd, int readSize) throws IOException {
        int readTotal = 0;
        byte[] buffer = null;
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        // Each pass asks for the remaining count and appends whatever comes back, e.g. 600 and
        // then 400 bytes for readSize 1000; a null result aborts with IOException.
        while (readTotal < readSize) {
            int length = readSize - readTotal;
            buffer = FtSocket.recv(fd, length, 0);
            if (buffer == null) {
                byteOutStream.close();
                throw new IOException();
            }
            byteOutStream.write(buffer, 0, buffer.length);
            readTotal = readTotal + buffer.length;
        }
        buffer = byteOutStream.toByteArray();
        byteOutStream.close();
        return buffer;
    }

    /**
     * used for start vtp.
     *
     * @return indicate if setup success.
     */
    public static boolean startVtp() {
        Logger.debug(TAG, "startVtp");
        // A nonzero result from the native start means failure and leaves IS_VTP_START false.
        if (FtSocket.startVtp() != 0) {
            IS_VTP_START = false;
            Logger.error(TAG, "ERROR : startVtpServer in, startVtp error");
            return false;
        }
        IS_VTP_START = true;
        Logger.debug(TAG, "startVtpServer in, startVTP success");
        return true;
    }

    /**
     * used for stop vtp.
     */
    public static void stopVtp() {
        Logger.debug(TAG, "stopVtp");
        // Servers still open in either slot are closed here, before the stack is stopped.
        for (int i = 0; i < 2; i++) {
            if (FT_SOCKET_SERVER[i] != -1) {
                Logger.error(TAG, "ERROR: server fd("+ FT_SOCKET_SERVER[i] + ") has not been closed!");
                FtSocket.close(FT_SOCKET_SERVER[i]);
                FT_SOCKET_SERVER[i] = -1;
                FT_SOCKET_PORT[i] = -1;
            }
        }
        if (IS_VTP_START) {
            FtSocket.stopVtp();
        }
        IS_VTP_START = false;
    }

    /**
     * Receive frames.
     */
    private void receiveFrames() {
        // The descriptor is captured once, so the loop keeps reading its own connection even after
        // socketFd is cleared or replaced, and stopOnError can tell whether that happened.
        final int fd = socketFd;
        while (running) {
            Logger.logPerformance(TAG, "VTP readByte start.");
            // Start time in microseconds, taken before the header, so the delay passed on covers
            // the header read and the payload read.
            long before = System.nanoTime() / 1000L;
            // The header is read in full with recvFully; a failed read ends reception.
            byte[] head;
            try {
                head = recvFully(fd, 4);
            } catch (IOException ioe) {
                head = null;
            }
            String errorMsg = null;
            if (head != null && head.length == 4) {
                int frameLength = ByteConverter.bytesToInt(head);
                // Valid lengths run from 1 to 10485760 bytes; this exit closes the connection and
                // calls the listener.
                if (frameLength <= 0 || frameLength > 10485760) {
                    Logger.error(TAG, "ERROR : startRecv illegal frameLength " + frameLength);
                    stopOnError(fd);
                    break;
                }
                try {
                    byte[] buffer = recvFully(fd, frameLength);
                    long after = System.nanoTime() / 1000L;
                    long delay = after - before;
                    Logger.logPerformance(TAG, "VTP readByte done, frameLength: " + frameLength);
                    depacketizer.depacketize(buffer, delay);
                } catch (IOException ioe) {
                    errorMsg = "ERROR : startRecv frame IOException : " + ioe.toString();
                }
            } else {
                errorMsg = "ERROR : startRecv head length is error";
            }
            if (errorMsg != null) {
                Logger.error(TAG, errorMsg);
                stopOnError(fd);
                break;
            }
        }
    }

    /**
     * Close the connection that ended with an error and notify the listener, unless it was
     * already closed by stopReceiver or setupInSink.
     */
    private void stopOnError(int fd) {
        synchronized (this) {
            // Only the path that still owns this fd closes it and notifies the listener; after
            // stopReceiver or a newer setupInSink, socketFd is -1 or another value and nothing is
            // reported.
            if (fd == -1 || socketFd != fd) {
                return;
            }
            FtSocket.close(fd);
            socketFd = -1;
        }
        // The listener is called after leaving the monitor, so its code never runs while holding
        // the lock that setupInSink and stopReceiver take.
        if (listener != null) {
            listener.onDataError();
        }
    }

    /**
     * get vtp transmission device rx level
     *
     * @return device rx_level, default max
     */
    @Override
    public int getNetworkLevel() {
        // With no connection the top level, 4, is returned.
        if (socketFd == -1) {
            return 4;
        }
        // Only rtt picks the level; the loss rate is just logged, and only when rtt is 100 or
        // more.
        int rtt = FtSocket.getRttFromFillp(socketFd);
        int rateInt = FtSocket.getRecvLossRateFromFillp(socketFd);
        if (rtt >= 100) {
            Logger.debug(TAG, "rtt: " + rtt + ", lost rate: " + rateInt);
        }
        // Bands: below 100 gives 4, 100 to 159 gives 3, 160 to 299 gives 2, and anything higher
        // gives 1; e.g. rtt 150 gives 3, and rtt 300 gives 1.
        if (rtt < 100) {
            return 4;
        } else if (rtt < 160) {
            return 3;
        } else if (rtt < 300) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Pass the RTCP clock offset to the depacketizer.
     *
     * @param offsetMs RTCP clock offset in milliseconds.
     */
    @Override
    public void setRtcpOffset(long offsetMs) {
        super.setRtcpOffset(offsetMs);
    }

    @Override
    public boolean setupInSink(String localIp, final String remoteIp, int port) {
        final int generation;
        // Closing any earlier connection and taking a new generation under the monitor makes any
        // older accept thread drop its result.
        synchronized (this) {
            if (socketFd != -1) {
                FtSocket.close(socketFd);
                socketFd = -1;
            }
            generation = ++acceptGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.os.Process.setThreadPriority(-15);
                } catch (IllegalArgumentException | SecurityException e) {
                    Logger.error(TAG, "ERROR : setThreadPriority Exception : " + e.toString());
                }
                // serverIndex is read when the thread runs, and any value other than 1 selects
                // slot 0.
                final int serIndex = serverIndex == 1 ? 1 : 0;
                // Blocks on the slot's server descriptor, which is -1 when startVtpServer has not
                // opened that slot; a failed accept returns -1.
                int fd = FtSocket.accept(FT_SOCKET_SERVER[serIndex]);
                synchronized (VtpReceiver.this) {
                    // A stop or a newer setup since this accept began discards the connection.
                    if (generation != acceptGeneration) {
                        if (fd != -1) {
                            FtSocket.close(fd);
                        }
                        return;
                    }
                    // A failed accept stores -1 here too, which matches the failure path below.
                    socketFd = fd;
                }
                if (fd == -1) {
                    if (listener != null) {
                        listener.onConnectedFail();
                    }
                    Logger.error(TAG, "ERROR : ft socket accept error");
                    return;
                }
                // Same IP TOS value that startVtpServer gives the server socket.
                FtSocket.setIpTos(fd, 188);
                // Reception starts only when a listener is set.
                if (listener != null) {
                    listener.onConnectedSuccess();
                    // Set after onConnectedSuccess returns and just before the loop starts on this
                    // thread.
                    running = true;
                    Logger.debug(TAG, "ft socket accept success!");
                    receiveFrames();
                    Logger.debug(TAG, "HiSightVtpReceiver stop recv");
                }
            }
        }, "HiSightVtpReceiver").start();
        // Always returns true; the accept result arrives later through onConnectedSuccess or onConnectedFail.
        return true;
    }

    @Override
    public boolean setupInSink(String localIp, final String remoteIp, int port, boolean isEighteenSixtyFour) {
        // Stored before the three-argument setupInSink runs, so its accept thread reads the chosen
        // slot.
        serverIndex = isEighteenSixtyFour == true ? 1 : 0;
        return setupInSink(localIp, remoteIp, port);
    }

    /**
     * Stop receiving frames.
     */
    @Override
    public void stopReceiver() {
        super.stopReceiver();
        synchronized (this) {
            // The new generation makes a pending accept close its connection instead of using it.
            // Clearing socketFd makes a running loop's stopOnError return without calling
            // onDataError.
            acceptGeneration++;
            if (socketFd != -1) {
                FtSocket.close(socketFd);
                socketFd = -1;
            }
        }
    }
}
