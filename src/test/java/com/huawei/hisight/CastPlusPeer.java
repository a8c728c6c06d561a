/*
 * Plays the phone against the sink under test at two layers. The outer class pushes JSON control
 * frames into NearFieldManagerImpl as if they arrived over the near-field link, and collects the
 * sink's replies from a static map of per-peer queues that the shadow's send hook fills. A test
 * constructs a peer, calls connect, and then calls handshake, pair and consult in that order. The
 * nested Projection opens loopback servers for RTSP, media, RTCP and remote control, and daemon
 * threads read each connection into queues. Projection needs accept, done inside negotiate, before
 * send or request, and acceptRemote before sendInput.
 */
package com.huawei.hisight;

import com.huawei.connection.implement.NearFieldManagerImpl;
import com.huawei.connection.nearby.SendDataPara;
import com.huawei.hisight.hisight.auth.AesCtrCipher;
import com.huawei.hisight.hisight.auth.CipherAlgorithms;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.castpluskit.ProjectionDevice;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.huawei.ShadowConnectAuthNative;
import stubs.huawei.ShadowNearFieldManagerUtilsNative;

/**
 * Plays a phone's side of the Cast+ connection protocol: frames {"version","operType","data"}
 * reach the sink through NearFieldManagerImpl's native up-calls, and the sink's replies come back
 * through the nearby stand-in.
 */
public class CastPlusPeer {
    /**
     * Passed as the module name on every up-call into NearFieldManagerImpl, both for the
     * connect-state change and for incoming data.
     */
    private static final String MODULE = "com.huawei.phone+CastPlusDiscoveryModule";
    /**
     * Shared by every peer so that the one static deliver hook can route each outgoing frame by
     * its deviceId. Entries are never removed, so a new peer with the same udid replaces the
     * earlier peer's inbox.
     */
    private static final Map<String, BlockingQueue<JSONObject>> inboxes = new ConcurrentHashMap<>();

    public final String udid;
    private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

    public CastPlusPeer(String udid) {
        // The sink addresses replies to this JSON form, not to the raw string; for example
        // "phone-1" becomes {"UDID":"phone-1"}.
        this.udid = new JSONObject(Map.of("UDID", udid)).toString();
        inboxes.put(this.udid, inbox);
        // Each new peer overwrites this static hook. Because deliver is static and routes by
        // deviceId, earlier peers still receive their frames.
        ShadowNearFieldManagerUtilsNative.peer = CastPlusPeer::deliver;
    }

    /**
     * Decodes the first len bytes as UTF-8 JSON. Frames for a deviceId with no inbox are dropped.
     * Data that is not JSON throws on the sink's sending thread instead of being queued.
     */
    private static void deliver(SendDataPara para) {
        BlockingQueue<JSONObject> target = inboxes.get(para.deviceId);
        if (target != null) {
            try {
                target.add(new JSONObject(new String(para.data, 0, para.len, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void connect() {
        // Reports state 0 for this udid. quote is required because udid itself contains quotes.
        NearFieldManagerImpl.onDeviceConnectStateChanged(MODULE,
                "{\"deviceId\":" + JSONObject.quote(udid) + ",\"state\":0}");
    }

    public void send(int operType, Object data) {
        // data goes through toString, so a JSONObject payload is nested as a serialized string,
        // and next parses it back.
        byte[] bytes = new JSONObject(Map.of("version", "1.0", "operType", operType, "data", data.toString()))
                .toString().getBytes(StandardCharsets.UTF_8);
        NearFieldManagerImpl.onDataReceived(MODULE, udid, "", 1, bytes, bytes.length);
    }

    /** The data of the sink's next frame of this type, or null after 5 s. */
    public JSONObject next(int operType) throws Exception {
        // Frames of any other operType are discarded, not requeued, so a later call for that type
        // cannot see them. Each poll restarts the 5 s wait, so the total wait can exceed 5 s while
        // unrelated frames keep arriving.
        for (JSONObject frame; (frame = inbox.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (frame.getInt("operType") == operType) {
                return new JSONObject(frame.getString("data"));
            }
        }
        return null;
    }

    public JSONObject handshake(int triggerType, boolean trusted) throws Exception {
        // Sends operType 1 with a loopback IP and sets both trust flags from one argument. The
        // reply data is returned, or null if none arrives.
        send(1, new JSONObject().put("deviceName", "Test Phone").put("deviceIp", "127.0.0.1")
                .put("triggerType", triggerType).put("isGenericTrusted", trusted).put("isPwdTrusted", trusted));
        return next(1);
    }

    /** Runs the HiChain exchange with this PIN or password; the session key, or null when refused. */
    public byte[] pair(String secret) throws Exception {
        // Step 1 carries this side's nonce. The sink's operType 2 reply carries its own nonce, and
        // the key is derived from the secret and both nonces. Step 3 sends the proof. The returned
        // key is computed locally, and the sink's verdict arrives later as consultResult on
        // operType 3.
        String nonce = ShadowConnectAuthNative.newNonce();
        send(2, new JSONObject().put("step", 1).put("nonce", nonce));
        byte[] key = ShadowConnectAuthNative.deriveKey(secret, nonce, next(2).getString("nonce"));
        send(2, new JSONObject().put("step", 3).put("proof", ShadowConnectAuthNative.proof(key, "phone")));
        return ShadowConnectAuthNative.sessionKey(key);
    }

    /** Sends the port encrypted with the session key; returns the sink's consult answer. */
    public JSONObject consult(byte[] sessionKey, int port) throws Exception {
        // The port becomes 4 big-endian bytes before encryption; for example 7236 becomes 00 00 1C
        // 44.
        byte[] encrypted = CipherAlgorithms.encrypt(1, ByteBuffer.allocate(4).putInt(port).array(), sessionKey,
                AesCtrCipher.getCipher(1));
        // ISO-8859-1 maps each byte to exactly one char in 0..255, so the ciphertext survives
        // inside a JSON string and the exact bytes come back by encoding with the same charset.
        send(3, new JSONObject().put("port", new String(encrypted, StandardCharsets.ISO_8859_1)));
        return next(3);
    }

    /**
     * The phone's projection side on loopback: the RTSP server the sink connects to (E2.md §1.0),
     * the media server it connects its TCP media socket to, and the RTCP and remote-control ports.
     * Frames are [4-byte big-endian length][payload]; after the ANNOUNCE exchange every RTSP frame
     * is IV || AES-128-CTR with the session key.
     */
    public static class Projection implements Closeable {
        /**
         * Each server binds an ephemeral loopback port with a backlog of 4. The ports reach the
         * sink through device() and the SETUP answer.
         */
        public final ServerSocket rtsp = server();
        public final ServerSocket media = server();
        public final ServerSocket rtcp = server();
        public final ServerSocket remote = server();
        /**
         * The reader thread queues frames that start with "RTSP/" in responses and all other
         * frames here, and adds "CLOSED" once the stream ends.
         */
        public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        private final BlockingQueue<String> responses = new LinkedBlockingQueue<>();
        private final byte[] key;
        /**
         * negotiate sets this on the test thread, and the reader thread checks it for each frame.
         * Once it is true, both directions encrypt.
         */
        private volatile boolean encrypted;
        private Socket controlSocket;
        private DataOutputStream control;
        private DataOutputStream remoteOut;
        /**
         * cseq numbers this side's requests. seq is the RTP sequence counter used by the
         * three-argument sendFrame.
         */
        private int cseq;
        private int seq;

        public Projection(byte[] key) {
            this.key = key;
        }

        /**
         * Field initializers cannot throw checked exceptions, so IOException is wrapped.
         */
        private static ServerSocket server() {
            try {
                return new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A device as the connection side hands it to HiSightSession, for connectDevice. */
        public ProjectionDevice device(int type, byte[] sessionKey) {
            ProjectionDevice device = new ProjectionDevice("Test Phone", "phone-udid", type);
            device.setLocalIpAddress("127.0.0.1");
            device.setRemoteIpAddress("127.0.0.1");
            device.setSocketPort(rtsp.getLocalPort());
            device.setSessionKey(sessionKey);
            return device;
        }

        /** Accepts the sink's RTSP connection and reads its frames from then on. */
        public void accept() throws IOException {
            // With a 10 s timeout, a sink that never connects fails accept with
            // SocketTimeoutException instead of hanging the test.
            rtsp.setSoTimeout(10000);
            Socket socket = rtsp.accept();
            controlSocket = socket;
            control = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reads length-prefixed frames until the stream fails. encrypted is checked when each
            // frame is read. Any IOException, including end of stream after close, queues
            // "CLOSED", which answer and request callers see as a plain request.
            Thread reader = new Thread(() -> {
                try {
                    for (;;) {
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        String text = new String(encrypted ? CipherAlgorithms.decrypt(1, frame, key,
                                AesCtrCipher.getCipher(1)) : frame, StandardCharsets.UTF_8);
                        (text.startsWith("RTSP/") ? responses : requests).add(text);
                    }
                } catch (IOException e) {
                    requests.add("CLOSED");
                }
            }, "PhoneRtsp");
            // As a daemon thread, a blocked reader does not keep the JVM alive after the tests.
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * synchronized, so the length and payload of concurrent sends never interleave. Calling it
         * before accept fails because control is still null.
         */
        public synchronized void send(String message) throws IOException {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            if (encrypted) {
                bytes = CipherAlgorithms.encrypt(1, bytes, key, AesCtrCipher.getCipher(1));
            }
            control.writeInt(bytes.length);
            control.write(bytes);
            control.flush();
        }

        /** Sends a request ("METHOD uri" plus header lines) and returns the sink's response. */
        public String request(String firstLine, String... lines) throws Exception {
            // For example, with cseq at 1, request("OPTIONS *", "Require: hisight1.1") sends
            // "OPTIONS * RTSP/1.0\r\nCSeq: 2\r\nRequire: hisight1.1\r\n\r\n". The next queued
            // response is returned without matching its CSeq, or null after 5 s.
            StringBuilder message = new StringBuilder(firstLine).append(" RTSP/1.0\r\nCSeq: ").append(++cseq);
            for (String line : lines) {
                message.append("\r\n").append(line);
            }
            send(message.append("\r\n\r\n").toString());
            return responses.poll(5, TimeUnit.SECONDS);
        }

        /** The sink's next request starting with this method; answers it 200 with these lines. */
        public String answer(String method, String... lines) throws Exception {
            // Requests for other methods are taken off the queue and dropped while searching.
            for (String request; (request = requests.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (request.startsWith(method)) {
                    // (?s) lets . span lines. The whole request is replaced by the digits after
                    // "CSeq:" or "Cseq:"; for example "SETUP x RTSP/1.0\r\nCSeq: 7\r\n..." gives
                    // "7". Without such a header, the whole request text is echoed.
                    String cseqLine = request.replaceAll("(?s).*\r\nC[Ss]eq: *(\\d+).*", "$1");
                    StringBuilder response = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: ").append(cseqLine);
                    for (String line : lines) {
                        response.append("\r\n").append(line);
                    }
                    send(response.append("\r\n\r\n").toString());
                    return request;
                }
            }
            return null;
        }

        /** The exchange up to the sink's SETUP, answered with this phone's ports; returns SETUP. */
        public String negotiate(String... m4) throws Exception {
            // The sink's ANNOUNCE and this side's ANNOUNCE both go in clear. The flag is set only
            // after request has already taken the clear response, and every frame after that is
            // encrypted.
            accept();
            answer("ANNOUNCE");
            request("ANNOUNCE *", "encrypt_description: encrypt_list=aes128ctr;version=1");
            encrypted = true;
            // If the sink holds a different key, it cannot read this OPTIONS, no response arrives
            // within 5 s, and null is returned.
            if (request("OPTIONS *", "Require: hisight1.1") == null) {
                return null;
            }
            answer("OPTIONS");
            // If this reply is missing, SET_PARAMETER and the SETUP trigger are still sent, but
            // SETUP is not answered and null is returned.
            String capabilities = request("GET_PARAMETER rtsp://localhost/hisight1.1",
                    "his_version", "his_video_formats", "his_feature", "his_media_capability");
            // The two fixed lines come first and the caller's m4 lines follow. A his_video_formats
            // line in m4 therefore comes after the fixed one; for example one m4 line gives 3
            // lines.
            String[] lines = new String[m4.length + 2];
            lines[0] = "his_video_formats: codecs 1;fps 30;width 640;height 360";
            lines[1] = "his_feature: input_feature_set=101, 102, 103;";
            System.arraycopy(m4, 0, lines, 2, m4.length);
            request("SET_PARAMETER rtsp://localhost/hisight1.1", lines);
            // Asks the sink to send SETUP, which is answered with the media, RTCP and
            // remote-control ports in Transport.
            trigger("SETUP");
            return capabilities == null ? null : answer("SETUP", "Session: 1",
                    "Transport: RTP/AVP/TCP;unicast;server_port=" + media.getLocalPort() + ";rtcp_port="
                    + rtcp.getLocalPort() + ";remotectl_port=" + remote.getLocalPort());
        }

        public String trigger(String method) throws Exception {
            // Every trigger is a SET_PARAMETER carrying his_trigger_method, and the sink's
            // response is returned.
            return request("SET_PARAMETER rtsp://localhost/hisight1.1", "his_trigger_method: " + method);
        }

        /** Accepts the sink's media connection. */
        public DataOutputStream acceptMedia() throws IOException {
            // A 10 s timeout, as with accept, bounds the wait for the sink's media connection.
            media.setSoTimeout(10000);
            return new DataOutputStream(media.accept().getOutputStream());
        }

        /**
         * Sends one video frame as framed RTP (PT 96, marker on its only packet): PES header with
         * a 5-byte PTS and the ES (Annex-B, NAL header given) encrypted with the session key.
         */
        public void sendFrame(DataOutputStream out, int nalHeader, long pts) throws IOException {
            // Uses and advances the shared counter, so frames sent this way get consecutive
            // sequence numbers.
            sendFrame(out, nalHeader, pts, seq++);
        }

        public void sendFrame(DataOutputStream out, int nalHeader, long pts, int seq) throws IOException {
            // The ES is 2000 zero bytes except a 4-byte start code 00 00 00 01 and the NAL header
            // at index 4.
            byte[] es = new byte[2000];
            es[3] = 1;
            es[4] = (byte) nalHeader;
            byte[] encryptedEs = CipherAlgorithms.encrypt(1, es, key, AesCtrCipher.getCipher(1));
            // The packet is the 12-byte RTP header, the 14-byte PES header and the encrypted ES.
            // The length prefix is its capacity, 26 plus the ciphertext length.
            ByteBuffer rtp = ByteBuffer.allocate(12 + 14 + encryptedEs.length);
            // The RTP header is version 2, marker bit plus payload type 96, 16-bit seq, the low 32
            // bits of pts as timestamp, and SSRC 7.
            rtp.put((byte) 0x80).put((byte) (0x80 | 96)).putShort((short) seq).putInt((int) pts).putInt(7);
            // This is a PES header for stream 0xE0 with a PTS-only flag and a 5-byte header field.
            // Its 5 bytes carry bits 32..39 of pts, then the low 32 bits on the next line.
            rtp.put(new byte[] {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x84, (byte) 0x80, 5, (byte) (pts >> 32)});
            rtp.putInt((int) pts).put(encryptedEs);
            // Locking on the stream writes each length and packet pair whole, even if frames are
            // sent from more than one thread.
            synchronized (out) {
                out.writeInt(rtp.capacity());
                out.write(rtp.array());
                out.flush();
            }
        }

        /** Accepts the sink's RTCP connection; queues the type of each (decrypted) packet. */
        public BlockingQueue<Integer> acceptRtcp() throws IOException {
            // Queues the second byte of each packet, which is the RTCP packet type. It queues -1
            // once reading, decrypting or indexing fails.
            rtcp.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(rtcp.accept().getInputStream());
            BlockingQueue<Integer> types = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try {
                    for (;;) {
                        byte[] frame = new byte[in.readInt()];
                        in.readFully(frame);
                        // 44 bytes: sent before RtcpController set the algorithm (it does so after connecting)
                        byte[] packet = frame.length == 44 ? frame
                                : CipherAlgorithms.decrypt(1, frame, key, AesCtrCipher.getCipher(1));
                        types.add(packet[1] & 0xFF);
                    }
                } catch (IOException | RuntimeException e) {
                    types.add(-1);
                }
            }, "PhoneRtcp");
            reader.setDaemon(true);
            reader.start();
            return types;
        }

        /**
         * Accepts the sink's remote-control connection; queues each UIBC packet it sends, with
         * bytes 4.. (IV || AES-CTR) decrypted back, as encryptPacket lays them out.
         */
        public BlockingQueue<byte[]> acceptRemote() throws IOException {
            remote.setSoTimeout(10000);
            Socket socket = remote.accept();
            remoteOut = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try {
                    for (;;) {
                        byte[] header = new byte[4];
                        in.readFully(header);
                        // Header bytes 2-3 are a big-endian total length that includes the 4-byte
                        // header; for example 00 02 00 30 gives a 44-byte body. Each queued entry
                        // is the header followed by the plaintext, and an empty array marks the
                        // end of the stream.
                        byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 4];
                        in.readFully(body);
                        byte[] plain = CipherAlgorithms.decrypt(1, body, key, AesCtrCipher.getCipher(1));
                        packets.add(ByteBuffer.allocate(4 + plain.length).put(header).put(plain).array());
                    }
                } catch (IOException e) {
                    packets.add(new byte[0]);
                }
            }, "PhoneRemoteControl");
            reader.setDaemon(true);
            reader.start();
            return packets;
        }

        /** Sends an input packet (HWINPUT, type 2) to the sink: 10-byte header, body, encrypted. */
        public void sendInput(byte[] body) throws IOException {
            sendInput(body, 0);
        }

        /** As sendInput, but the packet's first bytes arrive, and are read, before the rest. */
        public void sendInput(byte[] body, int first) throws IOException {
            // The plaintext is 8 bytes of 0xFF and then the body. Only bytes 2 onward are
            // encrypted, so the first two 0xFF bytes are never sent.
            byte[] plain = ByteBuffer.allocate(8 + body.length).putLong(-1L).put(body, 0, body.length).array();
            byte[] encrypted = CipherAlgorithms.encrypt(1, java.util.Arrays.copyOfRange(plain, 2, plain.length),
                    key, AesCtrCipher.getCipher(1));
            // The total length is written into byte 3 only, so callers keep 4 + ciphertext length
            // at most 255.
            byte[] packet = ByteBuffer.allocate(4 + encrypted.length).put(new byte[] {0, 2, 0,
                    (byte) (4 + encrypted.length)}).put(encrypted).array();
            // With first > 0, the sink receives the first bytes, waits 300 ms, and then receives
            // the rest, which tests its handling of partial reads. With first = 0, the first write
            // is empty and there is no pause.
            remoteOut.write(packet, 0, first);
            remoteOut.flush();
            if (first > 0) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            remoteOut.write(packet, first, packet.length - first);
            remoteOut.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the RTSP connection ends the reader thread, which then queues "CLOSED".
            for (ServerSocket socket : new ServerSocket[] {rtsp, media, rtcp, remote}) {
                socket.close();
            }
            if (controlSocket != null) {
                controlSocket.close();
            }
        }
    }
}
