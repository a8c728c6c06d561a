/*
 * Static callbacks for HiChain: file storage in the security directory that ConnectionManager
 * supplies, holding the session key, and reporting the authentication result. The file methods
 * resolve names through getSecurityFile and signal failure by returning null, false or 0 instead
 * of throwing. saveSessionKey has to run before saveServiceResult(SUCCESS) so that
 * ConnectionManager receives the key. A success or failure result is passed on and the native
 * HiChain instance is then torn down through HiChainAuthControl.destroyAuth.
 */
package com.huawei.hisight.security;

import android.text.TextUtils;

import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.device.ConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 本类只对HiChain提供回调，禁止在其它位置调用
 */
@SuppressWarnings("normalclass")
public class ConnectAuthCallBack {
    private static final String TAG = "Hisight-ConnectAuthCallBack";

    private static final int INVALID_VALUE = -1;

    /**
     * Result codes matched in saveServiceResult; any other value is ignored there.
     */
    private static final int SUCCESS = 0;

    private static final int FAILED = 1;

    /**
     * Holds the reference to the last non-null key given to saveSessionKey, without copying it.
     * saveServiceResult does not reset it, so it stays until the next key overwrites it.
     */
    private static byte[] sSessionKey;

    /**
     * 读取本client端的内网文件
     * @param fileName String
     * @return byte []
     */
    public static byte[] readSecureFile(final String fileName) {
        File file = getSecurityFile(fileName);
        if (file == null) {
            Logger.error(TAG, "readSecureFile failed, invalid file");
            return null;
        }
        InputStream inputStream = null;
        byte[] data = null;
        try {
            inputStream = new FileInputStream(file);
            // The file is read in 1024-byte chunks and the array is regrown for each chunk, so a
            // 2500-byte file gives arrays of 1024, 2048 and then 2500 bytes.
            byte[] tmp = new byte[1024];
            int readLength;
            // read returns -1 at end of stream, which ends the loop; an empty file never enters
            // it, so null comes back just as it does on failure.
            while ((readLength = inputStream.read(tmp)) > 0) {
                if (data == null) {
                    data = new byte[readLength];
                    System.arraycopy(tmp, 0, data, 0, readLength);
                } else {
                    byte[] newData = new byte[data.length + readLength];
                    System.arraycopy(data, 0, newData, 0, data.length);
                    System.arraycopy(tmp, 0, newData, data.length, readLength);
                    data = newData;
                }
            }
        } catch (SecurityException security) {
            Logger.error(TAG, "readSecureFile failed, permission denied");
            // On any error partial data is discarded and the caller gets null.
            data = null;
        } catch (FileNotFoundException fileNotFound) {
            Logger.error(TAG, "readSecureFile failed, no such file");
            data = null;
        } catch (IOException ioException) {
            Logger.error(TAG, "readSecureFile failed, IOException");
            data = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    Logger.error(TAG, "readSecureFile, close stream failed");
                }
            }
        }
        return data;
    }

    /**
     * 写文件到本端内网目录
     *
     * @param fileName String
     * @param data byte[]
     * @return boolean
     */
    public static boolean writeSecureFile(final String fileName, final byte[] data) {
        File file = getSecurityFile(fileName);
        if (file == null || data == null) {
            Logger.error(TAG, "writeSecureFile failed, empty fileName or data");
            return false;
        }
        OutputStream outputStream = null;
        try {
            // FileOutputStream without the append flag truncates an existing file, so the whole
            // content is replaced.
            outputStream = new FileOutputStream(file);
            outputStream.write(data);
            // The finally block still closes the stream after this return; a failed close is only
            // logged and true is still returned.
            return true;
        } catch (SecurityException security) {
            Logger.error(TAG, "writeSecureFile failed, permission denied");
            return false;
        } catch (FileNotFoundException fileNotFound) {
            Logger.error(TAG, "writeSecureFile failed, no such file");
            return false;
        } catch (IOException ioException) {
            Logger.error(TAG, "writeSecureFile failed, IOException");
            return false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioException) {
                    Logger.error(TAG, "writeSecureFile, close stream failed");
                }
            }
        }
    }

    /**
     * 删除内网文件
     *
     * @param fileName String
     * @return boolean
     */
    public static boolean removeSecureFile(final String fileName) {
        File file = getSecurityFile(fileName);
        // False when the name is empty, the security directory is unavailable, or the delete
        // fails, for example because the file does not exist.
        return file != null && file.delete();
    }

    /**
     * 获取本端指定的内网文件大小
     *
     * @param fileName String
     * @return long
     */
    public static long getSecureFileSize(final String fileName) {
        // Stays 0 for an invalid name, a missing directory or a permission error; File.length also
        // gives 0 for a missing file, so these cases look the same as an empty file.
        long length = 0L;
        File file = getSecurityFile(fileName);
        if (file != null) {
            try {
                length = file.length();
            } catch (SecurityException security) {
                Logger.error(TAG, "getSecureFileSize failed, permission denied");
            }
        }
        return length;
    }

    /**
     * 保存服务结果，hichain组网到这步就结束了，保存结果回调给其它模块
     *
     * @param result int
     */
    public static void saveServiceResult(final int result) {
        Logger.debug(TAG, "saveServiceResult = " + result);
        switch (result) {
            case SUCCESS:
                // Passes whatever sSessionKey currently holds, which is null if no non-null key
                // has been saved.
                if (!ConnectionManager.getInstance().onSessionKeyReady(sSessionKey)) {
                    Logger.error(TAG, "reportAuthSuccess failed");
                }
                break;
            case FAILED:
                ConnectionManager.getInstance().reportAuthFail();
                break;
            default:
                // Unknown codes return before destroyAuth, so the native instance stays set up.
                return;
        }
        // Tearing down here clears the initialized flag, so the next authentication builds a new
        // native instance.
        HiChainAuthControl.getInstance().destroyAuth();
    }

    /**
     * 保存session key
     *
     * @param sessionKey byte[]
     */
    public static void saveSessionKey(final byte[] sessionKey) {
        if (sessionKey == null) {
            Logger.warn(TAG, "session key is null.");
            return;
        }
        Logger.debug(TAG, "saveSessionKey length = " + sessionKey.length);
        sSessionKey = sessionKey;
    }

    /**
     * 传输ServiceId后的回调接收数据
     *
     * @param data String
     */
    public static void onDataTransmit(final String data) {
        // The string is forwarded unchanged to ConnectionManager.
        ConnectionManager.getInstance().passthroughData(data);
    }

    private static File getSecurityFile(final String fileName) {
        // A null or empty name makes every file operation fail through its null check.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File securityDir = ConnectionManager.getInstance().getSecurityDir();
        if (securityDir == null) {
            return null;
        }
        // The name is resolved relative to the security directory.
        return new File(securityDir, fileName);
    }
}
