/*
 * Computes hex digests: a two-round salted SHA-1 of a string as uppercase hex, and an MD5 of a
 * file's contents as lowercase hex. getCurrentSha1 feeds encryptSHA1's output back into it;
 * getFileMD5 stands alone, and no state is shared.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GetFileInfo {
    public static String getCurrentSha1(String current_sha1) {
        String result;
        // Salted SHA-1 applied twice
        String current_sha1_two = current_sha1 + "SALT_PLACEHOLDER";
        // The second round hashes the uppercase hex text of the first round, so the result depends
        // on encryptSHA1's formatting.
        current_sha1_two = encryptSHA1(current_sha1_two);
        current_sha1_two = current_sha1_two + "SALT_PLACEHOLDER";
        result = encryptSHA1(current_sha1_two);
        return result;
    }

    public static String encryptSHA1(String decript) {
        try {

            MessageDigest digest = MessageDigest
                    .getInstance("SHA-1");
            // getBytes uses the platform default charset, so non-ASCII input may hash differently
            // across machines.
            digest.update(decript.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            // 字节数组转换为 十六进制 数
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF maps a negative byte into 0-255; byte 0x0A gives "a", which is
                // padded to "0a" and then uppercased to "0A".
                String shaHex = Integer.toHexString(messageDigest[i] & 0xFF);
                if (shaHex.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(shaHex);
            }
            return hexString.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if SHA-1 is unavailable, so the input comes back unhashed.
        return decript;
    }

    public static String getFileMD5(File file) {
        // Directories and missing paths yield null, just as read failures do.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                // A read may return fewer than 1024 bytes, so only len bytes go into the digest.
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // %032x restores the leading zeros that BigInteger drops, so the result is always 32
        // lowercase hex characters.
        return String.format("%032x", bigInt);
    }
}
