package com.synenia.castscreen.screenshare.finder;

import android.content.Context;

import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Answers senders searching the network for receivers. It listens on UDP
 * {@link RemoteConst#COMMAND_RECEIVE_PORT}; a request starts with the bytes
 * {@link RemoteConst#PACKET_PREFIX} and {@link RemoteConst#PACKET_TYPE_SEARCH_DEVICE_REQ}. The reply,
 * sent back to the requester, is {@link #RESPONSE_SIZE} bytes:
 * [0] prefix 36, [1] type 17, [2-3] 0, [4-7] TCP port (int32 little-endian, 6666),
 * [8-71] device name (UTF-8, zero-padded), [72-87] the TV's IPv4 address facing the requester
 * (ASCII, zero-padded).
 */
public class DeviceSearchResponser {
    private static final String TAG = DeviceSearchResponser.class.getSimpleName();
    static final int RESPONSE_SIZE = 88;
    private static final int NAME_SIZE = 64;
    private static final int IP_SIZE = 16;
    /** The TCP port senders connect to (AndroidReceiver.DEFAULT_PORT). */
    private static final int TCP_PORT = 6666;

    private static DeviceSearchResponser instance;

    private final Context context;
    private DatagramSocket socket;

    private DeviceSearchResponser(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceSearchResponser getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceSearchResponser(context);
        }
        return instance;
    }

    public synchronized void open() {
        if (socket != null) {
            return;
        }
        try {
            DatagramSocket datagramSocket = new DatagramSocket(null);
            datagramSocket.setReuseAddress(true);
            datagramSocket.setBroadcast(true);
            datagramSocket.bind(new InetSocketAddress(RemoteConst.COMMAND_RECEIVE_PORT));
            socket = datagramSocket;
        } catch (IOException e) {
            LogUtils.e(TAG, "open: " + e);
            return;
        }
        final DatagramSocket listening = socket;
        new Thread(() -> receive(listening), TAG).start();
    }

    public synchronized void close() {
        if (socket == null) {
            return;
        }
        socket.close();
        socket = null;
    }

    private void receive(DatagramSocket listening) {
        byte[] buffer = new byte[1024];
        while (!listening.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                listening.receive(request);
                if (request.getLength() >= 2 && buffer[0] == RemoteConst.PACKET_PREFIX
                        && buffer[1] == RemoteConst.PACKET_TYPE_SEARCH_DEVICE_REQ) {
                    byte[] reply = makeResponse(request.getSocketAddress());
                    listening.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    LogUtils.e(TAG, "receive: " + e);
                }
            }
        }
    }

    private byte[] makeResponse(SocketAddress requester) {
        ByteBuffer reply = ByteBuffer.allocate(RESPONSE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) RemoteConst.PACKET_PREFIX);
        reply.put((byte) RemoteConst.PACKET_TYPE_SEARCH_DEVICE_RSP);
        reply.putShort((short) 0);
        reply.putInt(TCP_PORT);
        putString(reply, PreferenceUtils.getInstance(context).getDeviceName(context), NAME_SIZE);
        putString(reply, localAddressFacing(requester), IP_SIZE);
        return reply.array();
    }

    /**
     * The local address the system routes to the requester through, i.e. the TV's address on the
     * requester's network.
     */
    private static String localAddressFacing(SocketAddress requester) {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(requester);
            return probe.getLocalAddress().getHostAddress();
        } catch (IOException e) {
            return "";
        }
    }

    private static void putString(ByteBuffer buffer, String value, int size) {
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        int start = buffer.position();
        // One byte stays zero so the field always ends in a terminator.
        buffer.put(bytes, 0, Math.min(bytes.length, size - 1));
        buffer.position(start + size);
    }
}
