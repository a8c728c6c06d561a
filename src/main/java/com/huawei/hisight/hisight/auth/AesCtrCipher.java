/*
 * Encrypts and decrypts byte arrays with AES in CTR mode under a 16-byte key, using a Cipher the
 * caller gets from getCipher. encrypt draws a fresh random 16-byte IV for every call and returns
 * it in front of the ciphertext. decrypt splits that layout back into IV and ciphertext before
 * running the cipher. Every failure is logged and reported as the shared empty array rather than
 * thrown, so callers must check the result length.
 */
package com.huawei.hisight.hisight.auth;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCtrCipher {
    /**
     * NoPadding works because CTR is a stream mode, where the ciphertext is always as long as the
     * plaintext.
     */
    private static final String ALGORITHM_NAME = "AES/CTR/NoPadding";

    /**
     * Serves as both the IV length and the required key length, so only 16-byte keys are accepted.
     */
    private static final int AESCBC128_IV_SIZE = 16;

    /* Returned when encryption or decryption fails. */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final String TAG = "AesCtrAlgorithm";

    /**
     * The result is the IV followed by the ciphertext. A 5-byte input yields 16 + 5 = 21 bytes,
     * and an empty input yields just the 16-byte IV.
     */
    public static byte[] encrypt(byte[] input, byte[] secureKey, Cipher cipher) {
    	if (input == null) {
            Log.e(TAG, "encrypt data is null");
            return EMPTY_BYTES;
        }

        if (secureKey == null) {
            Log.e(TAG, "encrypt secureKey is null");
            return EMPTY_BYTES;
        }

        if (secureKey.length != AESCBC128_IV_SIZE) {
            Log.e(TAG, "encrypt secureKey length is not 16byte, secureKey: " + secureKey.length);
            return EMPTY_BYTES;
        }
        if (cipher != null) {
            try {
                byte[] encryptData = null;
                // A new random IV per call keeps two encryptions under the same key from reusing a
                // CTR keystream.
                byte[] iv = generateRandomBytes(AESCBC128_IV_SIZE);

                // init runs on every call, so one Cipher can be reused across calls. Cipher
                // instances are not thread-safe, so a shared one needs outside locking.
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secureKey, "AES"), new IvParameterSpec(iv));
                encryptData = cipher.doFinal(input);

                byte[] encryptDataWithIV = new byte[encryptData.length + AESCBC128_IV_SIZE];
                System.arraycopy(iv, 0, encryptDataWithIV, 0, AESCBC128_IV_SIZE);
                System.arraycopy(encryptData, 0, encryptDataWithIV, AESCBC128_IV_SIZE, encryptData.length);
                return encryptDataWithIV;

            } catch (InvalidKeyException e) {
                Log.e(TAG, "encrypt security key is invalid, error: " + e.getLocalizedMessage());
            } catch (InvalidAlgorithmParameterException e) {
                Log.e(TAG, "encrypt algorithm parameter is invalid, error: " + e.getLocalizedMessage());
            } catch (BadPaddingException e) {
                Log.e(TAG, "encrypt bad padding, error: " + e.getLocalizedMessage());
            } catch (IllegalBlockSizeException e) {
                Log.e(TAG, "encrypt illegal block size, error: " + e.getLocalizedMessage());
            }
        } else {
            Log.e(TAG, "[encrypt] get Cipher instance failed!");
        }
        return EMPTY_BYTES;
    }

    /**
     * A new SecureRandom is created on each call, and a negative size makes the array creation
     * throw.
     */
    public static byte[] generateRandomBytes(int size) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] iv = new byte[size];
        secureRandom.nextBytes(iv);
        return iv;
    }

    /**
     * Expects the layout written by encrypt. Input of exactly 16 bytes decrypts to an empty array,
     * which looks the same as the failure result.
     */
    public static byte[] decrypt(byte[] encryptData, byte[] secureKey, Cipher cipher) {
		if (encryptData == null) {
            Log.e(TAG, "decrypt encryptData is null");
            return EMPTY_BYTES;
        }

        if (secureKey == null) {
            Log.e(TAG, "decrypt secureKey is null");
            return EMPTY_BYTES;
        }

        if (secureKey.length != AESCBC128_IV_SIZE) {
            Log.e(TAG, "decrypt secureKey length is not 16byte secureKey: " + secureKey.length);
            return EMPTY_BYTES;
        }

        if (encryptData.length < AESCBC128_IV_SIZE) {
            Log.e(TAG, "decrypt ciperText's length < 16");
            return EMPTY_BYTES;
        }

        if (cipher != null) {
            try {
                byte[] iv = new byte[AESCBC128_IV_SIZE];
                // For a 21-byte input this gives a 5-byte ciphertext buffer.
                byte[] input = new byte[encryptData.length - AESCBC128_IV_SIZE];
                System.arraycopy(encryptData, 0, iv, 0, AESCBC128_IV_SIZE);

                System.arraycopy(encryptData, AESCBC128_IV_SIZE, input, 0, input.length);
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secureKey, "AES"), new IvParameterSpec(iv));

                // CTR performs no integrity check, so a wrong key produces garbled bytes rather
                // than an exception.
                return cipher.doFinal(input);

            } catch (InvalidKeyException e) {
                Log.e(TAG, "decrypt security key is invalid, error: " + e.getLocalizedMessage());
            } catch (InvalidAlgorithmParameterException e) {
                Log.e(TAG, "decrypt algorithm parameter is invalid, error: " + e.getLocalizedMessage());
            } catch (BadPaddingException e) {
                Log.e(TAG, "decrypt bad padding, error: " + e.getLocalizedMessage());
            } catch (IllegalBlockSizeException e) {
                Log.e(TAG, "decrypt illegal block size, error: " + e.getLocalizedMessage());
            }
        } else {
            Log.e(TAG, "[encrypt] get Cipher instance failed!");
        }

        return EMPTY_BYTES;
    }

    /**
     * Returns null if the platform lacks this transformation, and encrypt and decrypt treat a null
     * Cipher as failure.
     */
    public static Cipher getCipher(int algorithmId) {
        try {
            return Cipher.getInstance(ALGORITHM_NAME);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getCipherInstance with NoSuchAlgorithmException:" + e);
        } catch (NoSuchPaddingException e) {
            Log.e(TAG, "getCipherInstance with NoSuchPaddingException:" + e);
        }
        return null;
    }
}
