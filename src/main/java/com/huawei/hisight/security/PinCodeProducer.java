/*
 * Produces six-digit PIN codes in two ways. generatePin derives a PIN deterministically from a key
 * and an app name: it hashes both with SHA-256, hashes the two hex digests again, and turns a
 * six-hex-digit slice of the result into decimal digits. produceAuthCode instead draws six
 * independent random digits from SecureRandom.
 */
package com.huawei.hisight.security;

import com.huawei.hisight.common.Logger;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * pin码产生器，按照关键字来产生pin码和校验码
 */
public class PinCodeProducer {
    private static final String TAG = "Hisight-PinCodeProducer";

    private static final String SHA = "SHA-256";

    private static final int PIN_HEAD = 10;

    private static final int PIN_TAIL = 16;

    private static final int DEFAULT_PIN_SIZE = 6;

    private static final int MOTHER_NUM_FACTOR = 10;

    private static final int HEX = 16;

    private PinCodeProducer() {
    }

    /**
     * 拼接hex字符串,字节转换成hex格式字符串表示
     *
     * @param bytes 字节数组
     * @return hex格式字符串
     */
    public static String byte2Hex(final byte[] bytes) {
        StringBuffer stringBuffer = new StringBuffer();
        String temp;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so (byte) -1 becomes "ff". A
            // value such as 0x0A gives "a", which is padded to "0a" so every byte takes exactly
            // two characters.
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length() == 1) {
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    /**
     * hex字段转换成6位的pin码
     *
     * @param hex hex字符串
     * @return 转换过的string
     */
    public static String decodeHEX(final String hex) {
        // A 6-hex-digit input is at most 16777215, which is 8 decimal digits. Values below 100000
        // have fewer than 6 digits and are padded with leading zeros.
        BigInteger bigInteger = new BigInteger(hex, HEX);
        // The decimal value is zero-padded to at least six digits and its first six digits are
        // kept. For example, "0f4240" is 1000000, which gives "100000", and "0001ff" is 511, which
        // gives "000511".
        return String.format("%0" + DEFAULT_PIN_SIZE + "d", bigInteger).substring(0, DEFAULT_PIN_SIZE);
    }

    /**
     * 利用关键字产生授权码
     *
     * @param keyCode 设备id
     * @param appName App名称
     * @return 产生的授权码
     */
    public static String generatePin(final String keyCode, final String appName) {
        // Each SHA-256 digest is 64 lowercase hex characters, so the inner concatenation is 128
        // characters and the outer digest is 64 again.
        String combineStr = getSHA256(getSHA256(keyCode) + getSHA256(appName));
        // Characters 10 to 15 of the digest give the six hex digits that decodeHEX turns into the
        // PIN.
        return decodeHEX(combineStr.substring(PIN_HEAD, PIN_TAIL));
    }

    /**
     * 利用SHA-256算法加密关键字
     *
     * @param needSHA256Str 需要进行加密的string
     * @return 加密后的值
     */
    public static String getSHA256(final String needSHA256Str) {
        // Stays empty if SHA-256 is unavailable, so callers get "" instead of an exception.
        String shaResult = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(SHA);
            // The input is hashed as UTF-8, so the same text gives the same hash on every
            // platform.
            digest.update(needSHA256Str.getBytes(StandardCharsets.UTF_8));
            shaResult = byte2Hex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            Logger.error(TAG, "Exception: " + exception.toString());
        }
        return shaResult;
    }

    /**
     * 六位纯数字授权码，随机产生入网认证pin码
     *
     * @return 六位纯数字的pin码
     */
    public static String produceAuthCode() {
        SecureRandom secureRandom = new SecureRandom();
        // Each digit is drawn independently from 0 to 9, which gives 10^6 possible codes.
        int code1 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int code2 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int code3 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int code4 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int code5 = secureRandom.nextInt(MOTHER_NUM_FACTOR);
        int code6 = secureRandom.nextInt(MOTHER_NUM_FACTOR);

        StringBuilder pinProducer = new StringBuilder(DEFAULT_PIN_SIZE);
        pinProducer.append(code1).append(code2).append(code3).append(code4).append(code5)
            .append(code6);
        // Building a string keeps leading zeros, so digits 0,4,7,1,9,3 give "047193".
        return pinProducer.toString();
    }
}
