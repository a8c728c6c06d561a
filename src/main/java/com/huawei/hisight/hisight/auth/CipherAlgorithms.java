/*
 * Maps an algorithm name to a numeric id and dispatches encryption and decryption by that id. Only
 * id 1, which "aes128ctr" matches case-insensitively, reaches AesCtrCipher.
 */
package com.huawei.hisight.hisight.auth;

import javax.crypto.Cipher;

public class CipherAlgorithms {

    public static int getDefaultAlgorithmId() {
        return 1;
    }

    /**
     * A null or unrecognised name yields 0, an id that encrypt and decrypt treat as unsupported.
     */
    public static int getAlgorithmId(String algorithm) {
        if (algorithm == null) {
            return 0;
        }

        if (algorithm.compareToIgnoreCase("aes128ctr") == 0) {
            return 1;
        }

        return 0;
    }

    public static String getAlgorithmName() {
        return "aes128ctr";
    }

    /**
     * For any id other than 1 this returns an empty array instead of throwing, so callers must
     * check the length to detect an unsupported algorithm.
     */
    public static byte[] encrypt(int aesWay, byte[] data, byte[] key, Cipher cipher) {
        switch (aesWay) {
            case 1:
                return AesCtrCipher.encrypt(data, key, cipher);
            default:
                return new byte[0];
        }
    }

    public static byte[] decrypt(int aesWay, byte[] encryptData, byte[] key, Cipher cipher) {
        switch (aesWay) {
            case 1:
                return AesCtrCipher.decrypt(encryptData, key, cipher);
            default:
                return new byte[0];
        }
    }
}
