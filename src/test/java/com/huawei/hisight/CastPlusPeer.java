package com.huawei.hisight;

import com.huawei.connection.implement.NearFieldManagerImpl;
import com.huawei.connection.nearby.SendDataPara;
import com.huawei.hisight.hisight.auth.AesCtrCipher;
import com.huawei.hisight.hisight.auth.CipherAlgorithms;

import org.json.JSONException;
import org.json.JSONObject;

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
    private static final String MODULE = "com.huawei.phone+CastPlusDiscoveryModule";
    private static final Map<String, BlockingQueue<JSONObject>> inboxes = new ConcurrentHashMap<>();

    public final String udid;
    private final BlockingQueue<JSONObject> inbox = new LinkedBlockingQueue<>();

    public CastPlusPeer(String udid) {
        this.udid = new JSONObject(Map.of("UDID", udid)).toString();
        inboxes.put(this.udid, inbox);
        ShadowNearFieldManagerUtilsNative.peer = CastPlusPeer::deliver;
    }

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
        NearFieldManagerImpl.onDeviceConnectStateChanged(MODULE,
                "{\"deviceId\":" + JSONObject.quote(udid) + ",\"state\":0}");
    }

    public void send(int operType, Object data) {
        byte[] bytes = new JSONObject(Map.of("version", "1.0", "operType", operType, "data", data.toString()))
                .toString().getBytes(StandardCharsets.UTF_8);
        NearFieldManagerImpl.onDataReceived(MODULE, udid, "", 1, bytes, bytes.length);
    }

    /** The data of the sink's next frame of this type, or null after 5 s. */
    public JSONObject next(int operType) throws Exception {
        for (JSONObject frame; (frame = inbox.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (frame.getInt("operType") == operType) {
                return new JSONObject(frame.getString("data"));
            }
        }
        return null;
    }

    public JSONObject handshake(int triggerType, boolean trusted) throws Exception {
        send(1, new JSONObject().put("deviceName", "Test Phone").put("deviceIp", "127.0.0.1")
                .put("triggerType", triggerType).put("isGenericTrusted", trusted).put("isPwdTrusted", trusted));
        return next(1);
    }

    /** Runs the HiChain exchange with this PIN or password; the session key, or null when refused. */
    public byte[] pair(String secret) throws Exception {
        String nonce = ShadowConnectAuthNative.newNonce();
        send(2, new JSONObject().put("step", 1).put("nonce", nonce));
        byte[] key = ShadowConnectAuthNative.deriveKey(secret, nonce, next(2).getString("nonce"));
        send(2, new JSONObject().put("step", 3).put("proof", ShadowConnectAuthNative.proof(key, "phone")));
        return ShadowConnectAuthNative.sessionKey(key);
    }

    /** Sends the port encrypted with the session key; returns the sink's consult answer. */
    public JSONObject consult(byte[] sessionKey, int port) throws Exception {
        byte[] encrypted = CipherAlgorithms.encrypt(1, ByteBuffer.allocate(4).putInt(port).array(), sessionKey,
                AesCtrCipher.getCipher(1));
        send(3, new JSONObject().put("port", new String(encrypted, StandardCharsets.ISO_8859_1)));
        return next(3);
    }
}
