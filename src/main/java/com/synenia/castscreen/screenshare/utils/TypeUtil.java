package com.synenia.castscreen.screenshare.utils;

/**
 * Byte codec for the wire formats. Plain methods are big-endian, the ...LE ones little-endian;
 * ints are 4 bytes, longs 8.
 */
public class TypeUtil {

    public static boolean isNumerix(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static int byteArrayToInt(byte[] bytes) {
        return byteArrayToInt(bytes, 0);
    }

    public static int byteArrayToInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    public static int byteArrayToIntLE(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8)
                | ((bytes[offset + 2] & 0xFF) << 16) | ((bytes[offset + 3] & 0xFF) << 24);
    }

    public static long byteArrayToLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * "a.b.c.d" to 4 bytes, one per part in order; missing parts stay 0 ("33" gives 33,0,0,0).
     */
    public static byte[] getVersionBytes(String version) {
        byte[] bytes = new byte[4];
        if (version != null) {
            String[] parts = version.split("\\.");
            for (int i = 0; i < parts.length && i < 4; i++) {
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
        }
        return bytes;
    }

    public static byte[] intArrayToByteArrayLE(int... values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            intToByteArrayLE(values[i], bytes, i * 4);
        }
        return bytes;
    }

    public static void intToByteArray(int value, byte[] dst, int offset) {
        dst[offset] = (byte) (value >>> 24);
        dst[offset + 1] = (byte) (value >>> 16);
        dst[offset + 2] = (byte) (value >>> 8);
        dst[offset + 3] = (byte) value;
    }

    public static void intToByteArrayLE(int value, byte[] dst, int offset) {
        dst[offset] = (byte) value;
        dst[offset + 1] = (byte) (value >>> 8);
        dst[offset + 2] = (byte) (value >>> 16);
        dst[offset + 3] = (byte) (value >>> 24);
    }
}
