/*
 * Plays a sender connected over loopback to the receiver's TCP port. A daemon reader thread splits
 * the incoming bytes into frames, each an 8-byte little-endian header of id and length followed by
 * the payload, and appends them to received in order. send writes frames in the same format. await
 * removes and returns the first message with an id, calling host.until so the main looper keeps
 * running while it waits; has only looks. closedByTv turns true once reading fails, including when
 * close shuts the socket.
 */
package com.synenia.castscreen.screenshare.androidreceiver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A sender on loopback speaking the TCP 6666 framing: [int32 msgId][int32 length][payload], little-endian. Messages
 * from the TV are kept in arrival order; await takes the first one with a given id, running the host's part while it
 * waits.
 */
class SenderClient implements Closeable {
    static final class Msg {
        final int id;
        final byte[] data;

        Msg(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }

        /**
         * Payload integers come in either byte order, so both readers exist; offset is in bytes.
         */
        int intBE(int offset) {
            return ByteBuffer.wrap(data).getInt(offset);
        }

        int intLE(int offset) {
            return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(offset);
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private final Socket socket;
    private final SenderTestBase host;
    final List<Msg> received = new CopyOnWriteArrayList<>();
    /**
     * volatile so the test thread sees the value the reader thread writes.
     */
    volatile boolean closedByTv;

    SenderClient(SenderTestBase host) throws IOException {
        this.host = host;
        socket = new Socket("127.0.0.1", AndroidReceiver.DEFAULT_PORT);
        Thread reader = new Thread(this::read, "sender-client");
        // A daemon thread, so a read blocked on the socket does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int id = h.getInt();
                // Length comes from the header; for example, bytes 04 00 00 00 03 00 00 00 give id
                // 4 with a 3-byte payload.
                byte[] data = new byte[h.getInt()];
                in.readFully(data);
                received.add(new Msg(id, data));
            }
        } catch (IOException e) {
            // Stream end also lands here, because readFully throws EOFException.
            closedByTv = true;
        }
    }

    SenderClient send(int msgId, byte[] payload) throws IOException {
        // Header and payload go into one array; a 5-byte payload gives a 13-byte frame.
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(msgId).putInt(payload.length).put(payload);
        OutputStream out = socket.getOutputStream();
        // A single synchronized write keeps frames from concurrent senders from interleaving.
        synchronized (this) {
            out.write(frame.array());
            out.flush();
        }
        return this;
    }

    SenderClient send(int msgId) throws IOException {
        return send(msgId, new byte[0]);
    }

    SenderClient send(int msgId, String text) throws IOException {
        return send(msgId, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * be(1, 2) gives 00 00 00 01 00 00 00 02.
     */
    static byte[] be(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    static byte[] le(int... values) {
        ByteBuffer b = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    /** The first message with this id not taken yet; fails after 10 s. */
    Msg await(int msgId) {
        // A one-slot array lets the lambda hand out the message it found.
        Msg[] found = new Msg[1];
        host.until(() -> {
            for (Msg m : received) {
                // remove returns false if another caller took the same message first, and the
                // search then continues.
                if (m.id == msgId && received.remove(m)) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        // until throws after its timeout, so a return here means a message was found.
        return found[0];
    }

    boolean has(int msgId) {
        for (Msg m : received) if (m.id == msgId) return true;
        return false;
    }

    @Override
    public void close() throws IOException {
        // Closing also makes the reader's blocked read fail, which sets closedByTv.
        socket.close();
    }
}
