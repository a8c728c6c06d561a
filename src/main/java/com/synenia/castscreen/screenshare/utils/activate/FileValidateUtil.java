package com.synenia.castscreen.screenshare.utils.activate;

import com.synenia.castscreen.screenshare.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Digest of a file, to check a downloaded update against the server's value.
 */
public class FileValidateUtil {

    public enum TypeEnum {
        SHA1("SHA-1"),
        MD5("MD5");

        private final String algorithm;

        TypeEnum(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /**
     * Lower-case hex digest of the file, or null when it cannot be read.
     */
    public static String getFileSignature(File file, TypeEnum type) {
        try (InputStream in = new FileInputStream(file)) {
            // An unknown algorithm name throws here. That, a missing file and a read error all end
            // in the null return.
            MessageDigest digest = MessageDigest.getInstance(type.algorithm);
            byte[] buffer = new byte[8192];
            int len;
            // The file is hashed in 8 KiB chunks, so a large update is never held in memory whole.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            // The digest is 20 bytes for SHA-1 and 16 bytes for MD5.
            return StringUtil.bytes2Hex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
