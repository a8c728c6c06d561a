/*
 * Connects out to the sender over TCP on a background thread, then reads a stream of frames, each
 * a 4-byte length followed by that many bytes. Every payload goes to the depacketizer together
 * with the time spent reading it. setupInSink starts the thread and returns at once; connection
 * success, failure and data errors reach the caller through MediaCallback. stopReceiver clears the
 * running flag and closes the stream and the socket, which makes a pending blocking read throw and
 * ends the loop.
 */
package com.huawei.hisight.hisight.media.receiver;

import android.os.Handler;
import android.text.TextUtils;

import com.huawei.hisight.common.ByteConverter;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.media.MediaCallback;
import com.huawei.hisight.hisight.media.queue.FrameQueue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.IllegalBlockingModeException;
import java.security.SecureRandom;

/**
 * HiSightReceiver for tcp communication.
 */
public class TcpReceiver extends Receiver {
    private static final String TAG = "HiSight-M-RecvTCP";

    /**
     * Set by setupInSink and read by the connect thread.
     */
    private String localIp = null;
    private InputStream inputStream = null;
    /**
     * Either the socket passed to setupInSink or one the connect thread creates; closeSocket
     * clears it only when the close succeeds.
     */
    private Socket socket = null;

    /**
     * constructor for creating instance.
     *
     * @param listener  MediaCallback;
     * @param hisightRecvQueue FrameQueue to store received data.
     */
    public TcpReceiver(FrameQueue hisightRecvQueue, MediaCallback listener, int devType,
                       byte[] spsAndPpsData, Handler handler, boolean isV3) {
        super(hisightRecvQueue, listener, devType, spsAndPpsData, handler, isV3);

        Logger.debug(TAG, "HiSightTCPController Constructor out");
    }

    /**
     * read readSize bytes, stopping early at end of stream
     *
     * @param in       a inputStream of Socket
     * @param readSize readSize
     * @return buffer of readSize bytes
     * @throws IOException if an I/O error occurs.
     */
    private byte[] readFully(InputStream in, int readSize) throws IOException {
        // Fills one array, asking each time for the bytes still missing at the current offset;
        // e.g. for readSize 4, a first read of 3 leaves readSize 1 and readTotal 3, and the next
        // read fills bytes[3].
        byte[] bytes = new byte[readSize];
        int readTotal = 0;
        while (true) {
            int readLen = in.read(bytes, readTotal, readSize);
            // At end of stream the loop stops early and the unread tail of the array stays zero;
            // no exception is raised here.
            if (readLen == -1) {
                break;
            }
            readSize -= readLen;
            if (readSize == 0) {
                break;
            }
            readTotal = readTotal + readLen;
        }
        return bytes;
    }

    /**
     * select a local port by random
     */
    public static int randomPort() {
        SecureRandom random = new SecureRandom();
        // nextInt(65534) gives 0..65533, and the modulo folds 64511..65533 back onto 0..1022, so
        // the result spans 1024..65534; e.g. 64600 % 64511 = 89, which gives 1113.
        return (random.nextInt(65534) % 64511) + 1024;
    }

    /**
     * Close current socket.
     */
    private void closeSocket() {
        Logger.debug(TAG, "closeSocket in");
        if (socket != null) {
            try {
                socket.close();
                // Cleared only after a successful close; on IOException the field keeps the
                // socket.
                socket = null;
            } catch (IOException ex) {
                Logger.error(TAG, "ERROR : closeSocket IOException : " + ex.toString());
            }
        } else {
            Logger.error(TAG, "ERROR : closeSocket, mSocket is null");
        }
    }

    /**
     * Receive length-prefixed frames over TCP.
     */
    private void receiveFrames() {
        while (running) {
            try {
                Logger.logPerformance(TAG, "TCP readByte start.");
                // Start time in microseconds, taken before the length prefix, so the delay covers
                // both the prefix read and the payload read.
                long before = System.nanoTime() / 1000L;
                byte[] lengthBytes = readFully(inputStream, 4);
                int frameLength = ByteConverter.bytesToInt(lengthBytes);
                // Lengths from 1 to 10485760 bytes (10 MiB) are accepted; anything else ends
                // reception and calls onDataError.
                if (frameLength > 0 && frameLength <= 10485760) {
                    byte[] buffer = readFully(inputStream, frameLength);
                    long after = System.nanoTime() / 1000L;
                    long delay = after - before;
                    Logger.logPerformance(TAG, "TCP readByte done, frameLength: " + frameLength);
                    // delay is the time in microseconds spent waiting for this frame's bytes.
                    depacketizer.depacketize(buffer, delay);
                } else {
                    Logger.error(TAG, "ERROR : startRecv illegal frameLength " + frameLength);
                    listener.onDataError();
                    break;
                }
            } catch (IOException ioe) {
                // Any read failure, including the one thrown when stopReceiver closes the stream
                // under a blocked read, reports onDataError and ends the loop.
                Logger.error(TAG, "ERROR : startRecv IOException : " + ioe.toString());
                listener.onDataError();
                break;
            }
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
    public boolean setupInSink(String localIp, String remoteIp, int port) {
        // A null socket makes the connect thread create and bind its own.
        return setupInSink(localIp, remoteIp, port, null);
    }

    @Override
    public boolean setupInSink(final String localIp, final String remoteIp, final int port, final Socket socket) {
        Logger.debug(TAG, "setupInSink in");
        this.localIp = localIp;
        this.socket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // setThreadPriority can throw IllegalArgumentException or SecurityException;
                    // both are caught below, so they end in onConnectedFail.
                    android.os.Process.setThreadPriority(-15);
                    if (TcpReceiver.this.socket == null) {
                        TcpReceiver.this.socket = new Socket();
                        // An empty local IP ends the thread here with no listener callback.
                        if (TextUtils.isEmpty(TcpReceiver.this.localIp)) {
                            Logger.error(TAG, "ERROR : mLocalIp isEmpty");
                            return;
                        }
                        // Port 0 binds to an ephemeral local port on the given address.
                        TcpReceiver.this.socket.bind(new InetSocketAddress(TcpReceiver.this.localIp, 0));
                    }

                    // Buffers are sized before connect, since a receive buffer over 64 KiB must be
                    // set before connecting to take full effect; the 10485760-byte receive buffer
                    // equals the largest frame receiveFrames accepts.
                    TcpReceiver.this.socket.setSendBufferSize(1048576);
                    TcpReceiver.this.socket.setReceiveBufferSize(10485760);

                    InetSocketAddress inetSocketAddress = new InetSocketAddress(remoteIp, port);
                    // Waits up to 60000 ms; a timeout or a refusal throws IOException, which the
                    // catch below handles.
                    TcpReceiver.this.socket.connect(inetSocketAddress, 60000);

                    if (!TcpReceiver.this.socket.isConnected()) {
                        Logger.error(TAG, "ERROR : onSocketConnectFail");
                        listener.onConnectedFail();
                        closeSocket();
                        return;
                    }
                    TcpReceiver.this.socket.setKeepAlive(true);
                    TcpReceiver.this.socket.setTcpNoDelay(true);
                    // 188 is the same value that VtpReceiver sets through FtSocket.setIpTos.
                    TcpReceiver.this.socket.setTrafficClass(188);

                    // Set before the stream is opened so that receiveFrames, called on this same
                    // thread right after the callback, enters its loop.
                    running = true;
                    inputStream = TcpReceiver.this.socket.getInputStream();
                    Logger.debug(TAG, "connect success");
                    // The callback runs on this connect thread, before any frame is read.
                    listener.onConnectedSuccess();
                    if (inputStream != null) {
                        receiveFrames();
                    }
                    Logger.debug(TAG, "HiSightTcpReceiver stop recv");
                } catch (IOException | SecurityException | IllegalArgumentException | IllegalBlockingModeException e) {
                    // Setup failures close the socket and then report onConnectedFail;
                    // IOExceptions thrown inside receiveFrames are handled there and never reach
                    // this catch.
                    Logger.error(TAG, "ERROR : connect fail : " + e.toString());
                    closeSocket();
                    listener.onConnectedFail();
                }
            }
        }, "HiSightTcpReceiver").start();
        Logger.debug(TAG, "setupInSink end");
        // Always returns true: the connect result arrives later through onConnectedSuccess or onConnectedFail.
        return true;
    }

    /**
     * Stop receiving frames.
     */
    @Override
    public void stopReceiver() {
        // Clearing running first means the loop starts no new read once the current one ends.
        super.stopReceiver();
        try {
            if(inputStream != null) {
                inputStream.close();
            } else {
                Logger.error(TAG, "ERROR : stopReceiver, inputStream is null");
            }
            // The stream is closed before the socket; if that close throws, closeSocket is
            // skipped, but onDisconnected still runs.
            closeSocket();
        } catch (IOException ex) {
            Logger.error(TAG, "ERROR : stopReceiver IOException : " + ex.toString());
        }
        // Sent on the caller's thread, so it can come next to an onDataError from the receive
        // thread for the read that the close interrupted.
        listener.onDisconnected();
    }
}
