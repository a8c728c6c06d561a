package com.synenia.castscreen.screenshare.utils;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytes2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
