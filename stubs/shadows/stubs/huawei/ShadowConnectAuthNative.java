package stubs.huawei;

import com.huawei.hisight.security.ConnectAuthCallBack;
import com.huawei.hisight.security.ConnectAuthNative;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for libConnectAuthNative (HiChain PIN / password pairing behind ConnectAuthNative).
 * Both ends derive a key from the PIN or password and two nonces; a peer proves it knows the
 * secret before the sink hands the session key to ConnectAuthCallBack. Exchange, each message the
 * "data" of an operType 2 frame:
 * phone {"step":1,"nonce":A} -> sink {"step":2,"nonce":B} -> phone {"step":3,"proof":P} ->
 * sink {"step":4,"proof":Q} + saveSessionKey + saveServiceResult(0), or saveServiceResult(1) when
 * P is wrong. K = SHA-256(secret:A:B), P = HMAC(K,"phone"), Q = HMAC(K,"sink"), session key =
 * first 16 bytes of HMAC(K,"key"). A paired peer is kept in the trusted-peer list with its secret,
 * which stands in once the PIN was cleared for a trusted handshake.
 */
@Implements(ConnectAuthNative.class)
public class ShadowConnectAuthNative {
    private static final Map<String, String> trustedPeers = new LinkedHashMap<>();
    private static String peerId;
    private static String secret;
    private static String sinkNonce;
    private static String phoneNonce;
    private static boolean pinCleared;

    @Resetter
    public static synchronized void reset() {
        trustedPeers.clear();
        nativeDestroy();
    }

    @Implementation
    protected static synchronized void nativeSetup() {
        nativeDestroy();
    }

    @Implementation
    protected static synchronized void nativeDestroy() {
        peerId = null;
        secret = null;
        sinkNonce = null;
        phoneNonce = null;
        pinCleared = false;
    }

    @Implementation
    protected static void nativeGetHiChainInstance(int sessionId, String authLabel) {
    }

    @Implementation
    protected static void nativeTransmitDeviceId(String networkId) {
    }

    /** HiChainAuthControl passes (sink id, peer id, PIN or password). */
    @Implementation
    protected static synchronized void nativeTransmitHiChainParams(String sinkId, String peer, String staticStore) {
        peerId = peer;
        secret = pinCleared && trustedPeers.containsKey(peer) ? trustedPeers.get(peer) : staticStore;
    }

    @Implementation
    protected static void nativeHandleReceivedData(byte[] data) {
        String reply = null;
        byte[] sessionKey = null;
        int result = -1;
        synchronized (ShadowConnectAuthNative.class) {
            try {
                JSONObject message = new JSONObject(new String(data, StandardCharsets.UTF_8));
                if (message.optInt("step") == 1) {
                    phoneNonce = message.getString("nonce");
                    sinkNonce = newNonce();
                    reply = new JSONObject().put("step", 2).put("nonce", sinkNonce).toString();
                } else if (message.optInt("step") == 3 && sinkNonce != null) {
                    byte[] key = deriveKey(secret, phoneNonce, sinkNonce);
                    if (secret != null && message.getString("proof").equals(proof(key, "phone"))) {
                        reply = new JSONObject().put("step", 4).put("proof", proof(key, "sink")).toString();
                        sessionKey = sessionKey(key);
                        trustedPeers.put(peerId, secret);
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
            } catch (JSONException e) {
                result = 1;
            }
        }
        if (reply != null) {
            ConnectAuthCallBack.onDataTransmit(reply);
        }
        if (sessionKey != null) {
            ConnectAuthCallBack.saveSessionKey(sessionKey);
        }
        if (result >= 0) {
            ConnectAuthCallBack.saveServiceResult(result);
        }
    }

    @Implementation
    protected static synchronized int nativeDeleteTrustPeer(String peer) {
        return trustedPeers.remove(peer) != null ? 0 : -1;
    }

    @Implementation
    protected static synchronized int nativeIsTrustPeer(String peer) {
        return trustedPeers.containsKey(peer) ? 1 : 0;
    }

    @Implementation
    protected static synchronized List<String> nativeListTrustPeers() {
        return new ArrayList<>(trustedPeers.keySet());
    }

    @Implementation
    protected static synchronized void nativeClearPin() {
        pinCleared = true;
    }

    /** The derivation both ends share; the test peer uses it for the phone's side. */
    public static byte[] deriveKey(String secret, String phoneNonce, String sinkNonce) {
        try {
            return MessageDigest.getInstance("SHA-256")
                    .digest((secret + ":" + phoneNonce + ":" + sinkNonce).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String proof(byte[] key, String role) {
        StringBuilder hex = new StringBuilder();
        for (byte b : hmac(key, role)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] sessionKey(byte[] key) {
        return Arrays.copyOf(hmac(key, "key"), 16);
    }

    public static String newNonce() {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        StringBuilder hex = new StringBuilder();
        for (byte b : nonce) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] hmac(byte[] key, String label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(label.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
