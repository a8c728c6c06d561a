/*
 * Runs one length-framed TCP channel, either dialing a peer or accepting a single connection from
 * an expected peer IP, and can encrypt each frame with a cipher chosen by algorithmId. Every frame
 * on the wire is a 4-byte big-endian length followed by that many payload bytes. A worker thread
 * connects or accepts, then blocks in receiveLoop reading frames. Decoded frames, connect events
 * and the bound local port are posted to a private HandlerThread, so SessionCallback sees them in
 * order on one thread. Callers send with sendData and tear down with close, which unblocks the
 * reader.
 */
package com.huawei.hisight.hisight.transport.net;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.auth.AesCtrCipher;
import com.huawei.hisight.hisight.auth.CipherAlgorithms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class NetSession {

    private static final String TAG = "HiSight-RTSP-Net";
    /**
     * Upper bound on a frame payload in bytes; it is checked against both the declared length and
     * each read request, and the receive buffer is allocated at this size once per loop.
     */
    private static final int MAX_PKT_LEN = 65000;

    private static final int MSG_CONNECT = 1;
    private static final int MSG_DATA = 2;

    private static final int MSG_LOCAL_READY = 4;

    /**
     * Set by connect or by the server accept thread, then read by receiveLoop and written by
     * sendData; null until a connection exists, which sendData checks for.
     */
    private InputStream inputStream;
    private BufferedOutputStream outputStream;

    private final Object lock = new Object();

    private SessionCallback callback = null;

    /**
     * Private copy of the caller's key; the close helpers overwrite it in place.
     */
    private byte[] key;
    /**
     * Stays -1 until bindServer obtains a port from the system.
     */
    private int localPort = -1;

    /**
     * serverSocket and clientSocket belong to server mode, connSocket to client mode; each close
     * helper tolerates the ones that were never created.
     */
    private ServerSocket serverSocket = null;
    private Socket clientSocket = null;
    private Socket connSocket = null;

    private HandlerThread msgThread;
    private Handler handler;

    /**
     * Volatile because close clears it from another thread while the worker thread tests it
     * between frames.
     */
    private volatile boolean receiving = false;

    /**
     * Frames are encrypted or decrypted only when this is above zero and a key is set.
     */
    private volatile int algorithmId = 0;

    /**
     * Consulted only by sendData: outgoing frames skip encryption while incoming ones are still
     * decrypted under algorithmId and key.
     */
    private volatile boolean plainMode = false;

    /**
     * Created lazily and then reused for the life of the session; see getEncryptCipher.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    private String tag = "";

    /**
     * Starts the message thread at once, so every instance owns a running HandlerThread until
     * close quits it; forRtsp only changes the log prefix.
     */
    public NetSession(SessionCallback callback, boolean forRtsp) {
        Logger.debug(TAG, "NetSessionImpl construct isRtsp " + forRtsp);
        this.tag = (forRtsp ? "rtsp" : "rtcp") + ":";
        msgThread = new HandlerThread("NetSessionImpl");
        msgThread.start();
        handler = new MessageHandler(msgThread.getLooper());
        this.callback = callback;
    }

    /**
     * Runs on msgThread, so onConnected, onData and onLocalReady are delivered one at a time in
     * posting order, never on the socket thread.
     */
    private class MessageHandler extends Handler {
        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_CONNECT:
                    Logger.debug(TAG, tag + "socket connected");
                    callback.onConnected();
                    break;

                case MSG_DATA:
                    if (message.obj instanceof byte[]) { // data from streams
                        byte[] rest = (byte[]) message.obj;
                        callback.onData(rest);
                    }
                    break;

                case MSG_LOCAL_READY:
                    Logger.debug(TAG, tag + "Rtsp socket MSG_LOCAL_READY");
                    // Reads the field rather than message.obj; both hold the port bound in
                    // bindServer.
                    callback.onLocalReady(localPort);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Performs one read of up to expect - pos bytes into data at pos and returns the count, or -1
     * on end of stream, an empty request or any I/O error. A closed socket shows up here as a
     * SocketException, which is how close stops a blocked reader. Callers loop because a single
     * read may return fewer bytes than asked.
     */
    private int readStream(byte[] data, int pos, int expect) {
        try {
            if (pos >= expect) {
                Logger.error(TAG, tag + "readStream pos is invalid.");
                return -1;
            }
            int length = expect - pos;
            // Keeps the read inside the fixed MAX_PKT_LEN receive buffer.
            if (length > MAX_PKT_LEN) {
                Logger.error(TAG, tag + "ReadFail: invalid frame length " + length);
                return -1;
            }
            int readCount = inputStream.read(data, pos, length);
            return readCount;
        } catch (SocketException e) {
            Logger.error(TAG, tag + "receive data error, socket closed, SocketException: " + e.toString());
        } catch (IOException e) {
            Logger.error(TAG, tag + "IOException: " + e.toString());
        }
        return -1;
    }

    private void sendMessage(int what, Object o) {
        handler.obtainMessage(what, o).sendToTarget();
    }

    /**
     * Binds to port 0 so the system picks a free port, then posts it through MSG_LOCAL_READY
     * before any peer connects. On failure it closes and calls onClosed directly from the calling
     * thread.
     */
    private boolean bindServer(String localIp) {
        try {
            if (!isValidIp(localIp)) {
                Logger.error(TAG, tag + "ServerSocket bind with invalid localIp.");
                return false;
            }
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(localIp, 0));
            localPort = serverSocket.getLocalPort();
            sendMessage(MSG_LOCAL_READY, localPort);
            return true;
        } catch (IOException e) {
            Logger.error(TAG, tag + "ServerSocket bind fail.");
            closeServer();
            callback.onClosed();
            return false;
        }
    }

    /**
     * Runs on the client worker thread, and the connect call blocks for up to 60000 ms. Every
     * failure closes the socket, wipes the key and calls onClosed, so the thread only has to
     * return on false.
     */
    private boolean connect(String localIp, String peerIp, int port) {
        Logger.debug(TAG, tag + "Start connect.");
        try {
            connSocket = new Socket();
            connSocket.setTrafficClass(0xB8);
            connSocket.setTcpNoDelay(true);
            connSocket.setKeepAlive(true);
            SocketAddress bindPoint = new InetSocketAddress(localIp, 0);
            connSocket.bind(bindPoint);
            SocketAddress connectPoint = new InetSocketAddress(peerIp, port);
            Logger.debug(TAG, tag + "Connect socket, begin connect.");
            connSocket.connect(connectPoint, 60000);
            if (connSocket == null || !connSocket.isConnected()) {
                Logger.error(TAG, tag + "On socket connect fail.");
                closeConnSocket();
                callback.onClosed();
                return false;
            }
            // Unlike server mode the input stream is unbuffered here; readStream copes with short
            // reads either way.
            inputStream = connSocket.getInputStream();
            outputStream = new BufferedOutputStream(connSocket.getOutputStream());
            return true;
        } catch (IOException e) {
            Logger.error(TAG, tag + "Connect fail.");
            closeConnSocket();
            callback.onClosed();
            return false;
        }
    }

    /**
     * Reads frames until an error, end of stream, an unreadable or oversized length, or a failed
     * decrypt. It always ends by calling onError and closing the streams, even after a deliberate
     * close.
     */
    private void receiveLoop() {
        Logger.debug(TAG, tag + "Begin receiving data: ");
        receiving = true;
        // Header phase: keeps reading until all 4 length bytes arrive or a read fails; a stream
        // that ends after 2 bytes leaves readCount at 2 and ends the loop below.
        int sizeLen = 4;
        byte[] sizeBytes = new byte[sizeLen];
        byte[] rest = new byte[MAX_PKT_LEN];
        while (receiving && (inputStream != null)) {
            int readCount = 0;
            int got = 0;
            while (got != -1 && readCount < sizeLen) {
                got = readStream(sizeBytes, readCount, sizeLen);
                readCount += (got == -1) ? 0 : got;
            }
            Logger.debug(TAG, "readStream read PktLen len " + readCount);
            if (readCount != sizeLen) {
                Logger.error(TAG, tag + "ReadFail: read expect " + sizeLen + ", but read is " + readCount);
                break;
            }
            // Example: header bytes 00 00 01 2C give dataSize 300. A header with the top bit set
            // gives a negative size; the body loop then never runs, and the readCount check ends
            // the loop.
            int dataSize = bytesToInt(sizeBytes);
            if (dataSize > MAX_PKT_LEN) {
                Logger.error(TAG, tag + "ReadFail: invalid frame length " + dataSize);
                break;
            }
            readCount = 0;
            int size;
            // Body phase: gathers short reads into rest until dataSize bytes are in; a failed read
            // also clears receiving so the outer loop stops.
            while (readCount < dataSize) {
                size = readStream(rest, readCount, dataSize);
                Logger.debug(TAG, "readStream read PktValue len " + size);
                if (size == -1) {
                    receiving = false;
                    break;
                }
                readCount += size;
            }

            if (readCount != dataSize) {
                Logger.error(TAG, tag + "IOException: read is " + readCount + "expect is " + dataSize);
                break;
            }
            // Copies out of the shared buffer because rest is reused for the next frame while this
            // one still waits in the handler queue.
            byte[] data = new byte[dataSize];
            System.arraycopy(rest, 0, data, 0, dataSize);
            // An empty result means decryption failed and decrypt has already called onError. With
            // no cipher configured, a zero-length frame also ends the loop here.
            byte[] newData = decrypt(data); // decrypt after receive data
            if (newData.length == 0) {
                break;
            }
            sendMessage(MSG_DATA, newData);
        }
        // call onerror for receiving failure
        callback.onError("Receive data Fail.");
        closeStreams();
    }

    /**
     * Returns 0 at once; success shows up later as onConnected on the message thread, failure as
     * onClosed from the worker. The key is cloned, so wiping this.key never touches the caller's
     * array.
     */
    public int startClient(final String localIp, final String peerIp, final int port, byte[] key) {
        Logger.debug(TAG, tag + "Start client.");
        if (key != null) {
            this.key = key.clone();
            Logger.debug(TAG, "Clone.");
        }
        new Thread("ControllerClient") {
            public void run() {
                if (!connect(localIp, peerIp, port)) {
                    return;
                }
                Logger.debug(TAG, tag + "Connect success.");
                // Posted before receiveLoop starts, so onConnected is queued ahead of any onData.
                sendMessage(MSG_CONNECT, connSocket);
                receiveLoop();
                Logger.error(TAG, tag + "Thread finished.");
            }
        }.start();
        return 0;
    }

    /**
     * Binds synchronously so the returned port can be given to the peer before the accept thread
     * runs; returns -1 if binding fails. Only one connection is ever accepted.
     */
    public int startServer(final String localIp, final String peerIp, byte[] key) {
        Logger.debug(TAG, tag + "startServer.");
        if (key != null) {
            this.key = key.clone();
            Logger.debug(TAG, "clone");
        }
        if (!bindServer(localIp)) {
            Logger.error(TAG, tag + "Socket bind server fail.");
            return -1;
        }
        new Thread("ControllerServer") {
            public void run() {
                if (serverSocket == null) {
                    Logger.error(TAG, tag + "Sever socket is null.");
                    callback.onClosed();
                    return;
                }
                try {
                    // Blocks until a peer connects; close unblocks it by closing serverSocket,
                    // which lands in the IOException branch.
                    clientSocket = serverSocket.accept();
                    String address = clientSocket.getInetAddress().getHostAddress();
                    // Rejects a connection whose host address text differs from peerIp, so peerIp
                    // must be written in the same form that getHostAddress returns.
                    boolean equal = address.equalsIgnoreCase(peerIp);
                    if (!equal) {
                        Logger.error(TAG, tag + "accept result is not expected remote peer.");
                        closeServer();
                        callback.onClosed();
                        return;
                    }
                    clientSocket.setTrafficClass(0xB8);
                    clientSocket.setTcpNoDelay(true);
                    clientSocket.setKeepAlive(true);
                    outputStream = new BufferedOutputStream(clientSocket.getOutputStream());
                    inputStream = new BufferedInputStream(clientSocket.getInputStream());
                } catch (IOException e) {
                    Logger.error(TAG, tag + "ServerSocket accept is -1.");
                    closeServer();
                    callback.onClosed();
                    return;
                }
                sendMessage(MSG_CONNECT, clientSocket);
                receiveLoop();
            }
        }.start();
        return localPort;
    }

    /**
     * Reads the first four bytes big-endian, e.g. {0x00, 0x00, 0x01, 0x2C} gives 300; the array
     * must hold at least four bytes.
     */
    public static int bytesToInt(byte[] data) {
        int i = 0;
        return ((data[i++] & 0xFF) << 24) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 8) | (data[i] & 0xFF);
    }

    /**
     * Inverse of bytesToInt: 300 becomes {0x00, 0x00, 0x01, 0x2C}, the frame header that sendData
     * writes.
     */
    public static byte[] intToBytes(int num) {
        byte[] byteNum = new byte[4];
        int index = 0;
        byteNum[index++] = (byte) (num >> 24 & 0xFF);
        byteNum[index++] = (byte) (num >> 16 & 0xFF);
        byteNum[index++] = (byte) (num >> 8 & 0xFF);
        byteNum[index] = (byte) (num & 0xFF);
        return byteNum;
    }

    /**
     * Clearing receiving and closing the sockets makes a blocked read fail, so the worker leaves
     * through receiveLoop's onError path. quitSafely still delivers messages already due, and
     * onClosed is then called on the caller's thread.
     */
    public void close() {
        Logger.debug(TAG, tag + "Closing socket.");
        receiving = false;
        closeServer();
        closeConnSocket();
        if (msgThread != null) {
            Logger.debug(TAG, "MsgThread quit returns : " + msgThread.quitSafely());
            callback.onClosed();
        }
    }

    /**
     * Changing this after a cipher has been cached does not replace that cipher; the getters keep
     * returning the first one.
     */
    public void setAlgorithmId(int algorithmId) {
        this.algorithmId = algorithmId;
    }

    public void setPlainMode(boolean enable) {
        this.plainMode = enable;
    }

    /**
     * Shares the instance monitor with decrypt, so sending and decrypting never overlap and
     * concurrent senders cannot interleave frames. Returns false on null input, failed encryption,
     * no output stream yet, or a write error.
     */
    public synchronized boolean sendData(byte[] data) {
        if (data == null) {
            Logger.error(TAG, tag + "sendData, Invalid input.");
            return false;
        }
        byte[] encrypted = data;
        if (!this.plainMode) {
            if ((this.algorithmId > 0) && (this.key != null)) {
                long startTime = System.currentTimeMillis();
                encrypted = CipherAlgorithms
                        .encrypt(this.algorithmId, data, this.key, getEncryptCipher(this.algorithmId));
                if (encrypted == null || (encrypted.length == 0)) {
                    Logger.error(TAG, tag + "Encrypt fail, result " + (encrypted == null));
                    return false;
                }
                long time = System.currentTimeMillis() - startTime;
                if (time > 2) {
                    Logger.debug(TAG, tag + "encrypt time cost:" + time + ",before len:" + data.length
                            + ",after len:" + encrypted.length);
                }
            }
        }
        try {
            if (outputStream == null) {
                Logger.error(TAG, tag + "mOutputStream is null, can't send data");
                return false;
            }
            // The header carries the length of the bytes actually sent, the ciphertext when
            // encrypting, which is what receiveLoop's dataSize has to match.
            byte[] sizeBytes = intToBytes(encrypted.length);
            outputStream.write(sizeBytes);
            outputStream.flush();
            outputStream.write(encrypted);
            outputStream.flush();
            return true;
        } catch (SocketException e) {
            Logger.error(TAG, tag + "send date error, socket closed, SocketException: " + e.toString());
            return false;
        } catch (IOException e) {
            Logger.error(TAG, tag + "sendData fail" + e.toString());
            return false;
        }
    }

    /**
     * Returns the plaintext, the input unchanged when no algorithm or key is set, or an empty
     * array after calling onError on failure; receiveLoop treats empty as fatal.
     */
    private synchronized byte[] decrypt(byte[] data) {
        if ((this.algorithmId > 0) && (this.key != null)) {
            long startTime = System.currentTimeMillis();
            byte[] decrypted =
                    CipherAlgorithms.decrypt(this.algorithmId, data, this.key, getDecryptCipher(this.algorithmId));
            long time = System.currentTimeMillis() - startTime;
            final long acceptTime = 2;
            if (decrypted.length == 0) {
                Logger.error(TAG, tag + "decrypt fail, length  " + decrypted.length
                        + ",mAlgorithmId " + this.algorithmId);
                callback.onError("decrypt fail");
                return new byte[0];
            }
            if (time > acceptTime) {
                Logger.debug(TAG, tag + "decrypt time cost:" + time + ",before len:" + data.length + ",after len:"
                        + decrypted.length);
            }
            return decrypted;
        }
        return data;
    }

    /**
     * Called when receiveLoop ends; the sockets themselves are closed by close and the close
     * helpers.
     */
    private void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            Logger.debug(TAG, tag + "close inputStream, close outputStream");
        } catch (IOException e) {
            Logger.error(TAG, tag + "disconnect:" + e.toString());
        }
    }

    /**
     * Closes the listener and the accepted socket, then wipes the key.
     */
    private void closeServer() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            if (clientSocket != null) {
                clientSocket.close();
            }
            Logger.debug(TAG, tag + "close serverSocket, close client socket.");
        } catch (IOException e) {
            Logger.error(TAG, tag + "closeServerSocket:" + e.toString());
        }

        // Copies a fresh zero-filled buffer over the key, setting every key byte to zero in place.
        if ((key != null) && (key.length > 0)) {
            byte[] tmpKey = new byte[key.length];
            System.arraycopy(tmpKey, 0, key, 0, key.length);
        }
    }

    /**
     * Client-mode counterpart of closeServer, with the same key wipe.
     */
    private void closeConnSocket() {
        try {
            if (connSocket != null) {
                connSocket.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, tag + "closeConnSocket:" + e.toString());
        }
        if ((key != null) && (key.length > 0)) {
            byte[] tmpKey = new byte[key.length];
            System.arraycopy(tmpKey, 0, key, 0, key.length);
        }
    }

    private static boolean isValidIp(String ip) {
        if (ip == null || TextUtils.isEmpty(ip)) {
            return false;
        }
        final String regex =
                "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." + "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                        + "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\."
                        + "(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        return Pattern.compile(regex).matcher(ip).find();
    }

    /**
     * Creates the cipher on first use and caches it; later calls return the cached one whatever
     * algorithmId they pass. Synchronized so two threads cannot each create one.
     */
    public synchronized Cipher getEncryptCipher(int algorithmId) {
        if (this.encryptCipher == null) {
            this.encryptCipher = AesCtrCipher.getCipher(algorithmId);
        }
        return this.encryptCipher;
    }

    /**
     * Kept separate from the encrypt cipher, with the same lazy caching, so each direction has its
     * own Cipher instance.
     */
    public synchronized Cipher getDecryptCipher(int algorithmId) {
        if (this.decryptCipher == null) {
            this.decryptCipher = AesCtrCipher.getCipher(algorithmId);
        }
        return this.decryptCipher;
    }

    /**
     * Big-endian conversion of exactly eight bytes, e.g. seven zero bytes then 0x01 give 1. Null
     * or any other length logs and returns 0, which a caller cannot tell apart from a real zero.
     */
    public static long bytesToLong(byte[] byteArray) {
        if (byteArray == null || byteArray.length != Long.BYTES) {
            Logger.error(TAG, "input array is invalid");
            return 0L;
        }
        ByteBuffer buffer = ByteBuffer.wrap(byteArray, 0, Long.BYTES);
        buffer.order(ByteOrder.BIG_ENDIAN);
        return buffer.getLong();
    }

}
