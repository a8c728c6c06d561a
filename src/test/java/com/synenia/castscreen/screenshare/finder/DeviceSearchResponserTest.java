package com.synenia.castscreen.screenshare.finder;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.synenia.castscreen.screenshare.utils.preference.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchResponserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DeviceSearchResponser.getInstance(context).close();
    }

    @Test
    public void searchFromLoopbackGetsDeviceReply() throws Exception {
        PreferenceUtils.getInstance(context).setDeviceName("Cast1234");
        DeviceSearchResponser.getInstance(context).close(); // as AndroidReceiver does before open
        DeviceSearchResponser.getInstance(context).open();

        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(3000);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            // A packet of another type is ignored; the search request after it is answered.
            byte[] other = {RemoteConst.PACKET_PREFIX, 5};
            client.send(new DatagramPacket(other, other.length, loopback, RemoteConst.COMMAND_RECEIVE_PORT));
            byte[] request = {RemoteConst.PACKET_PREFIX, RemoteConst.PACKET_TYPE_SEARCH_DEVICE_REQ};
            client.send(new DatagramPacket(request, request.length, loopback, RemoteConst.COMMAND_RECEIVE_PORT));

            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            client.receive(reply);
            ByteBuffer body = ByteBuffer.wrap(reply.getData(), 0, reply.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(88, reply.getLength());
            assertEquals(RemoteConst.PACKET_PREFIX, body.get(0));
            assertEquals(RemoteConst.PACKET_TYPE_SEARCH_DEVICE_RSP, body.get(1));
            assertEquals(6666, body.getInt(4));
            assertEquals("Cast1234", text(reply.getData(), 8, 64));
            assertEquals("127.0.0.1", text(reply.getData(), 72, 16));
        }
    }

    private static String text(byte[] data, int offset, int size) {
        int end = offset;
        while (end < offset + size && data[end] != 0) end++;
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
}
