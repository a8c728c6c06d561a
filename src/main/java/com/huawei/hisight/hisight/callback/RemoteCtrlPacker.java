/*
 * Converts Android touch, key, virtual key, wheel and input-method events into binary UIBC
 * packets, encrypts them and writes them to a stream. It also reads incoming packets from a
 * stream, splits them by their length fields, decrypts them and passes type-2 packets to a
 * registered processor. Each write method clears the shared uibcBuffer, builds the body from
 * offset 10, pads it to even length, then writes the 10-byte header last, because the header
 * length depends on the body. Positions are divided by the surface size and multiplied by the
 * video size, so the dimension setters and setKey should run before events are sent.
 * encryptEnabled starts true and nothing here changes it.
 */
package com.huawei.hisight.hisight.callback;

import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.huawei.castpluskit.IRemoteCtrlEventProcessor;
import com.huawei.castpluskit.RemoteCtrlInputMethodEvent;
import com.huawei.castpluskit.RemoteCtrlVirtualKeyEvent;
import com.huawei.castpluskit.RemoteCtrlWheelEvent;
import com.huawei.hisight.common.ByteConverter;
import com.huawei.hisight.common.Logger;
import com.huawei.hisight.hisight.auth.AesCtrCipher;
import com.huawei.hisight.hisight.auth.CipherAlgorithms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * One shared instance holds uibcBuffer, readBuffer and pendingLen without locking, so callers must
 * not run two writes, or two readPacket calls, at the same time.
 */
public class RemoteCtrlPacker {
    private static final String TAG = "HiSight-RemoteCtrlPack";

    /**
     * Starting value of surfaceWidth until setSurfaceWinDimensions is called.
     */
    private static final int DEFAULT_SURFACE_PORTRAIT_HEIGHT = 1920;

    /**
     * Starting value of surfaceHeight until setSurfaceWinDimensions is called.
     */
    private static final int DEFAULT_SURFACE_LANDSCAPE_HEIGHT = 720;

    /**
     * Bytes per pointer in a touch body: one id byte, then two bytes each for x and y.
     */
    private static final int POINT_SIZE = 5;

    /**
     * Input-method events are sent only when their input type equals this value.
     */
    private static final int GENERIC_INPUT_TYPE = 0;

    /**
     * Incoming packets whose header input type equals this value are forwarded to eventProcessor.
     * All other types are ignored.
     */
    private static final int HWINPUT_INPUT_TYPE = 2;

    /**
     * Event type that writeWheelEvent passes to constructUibcHeader. It gets the same category
     * bits as touch and key events.
     */
    private static final int WHEEL_EVENT_TYPE = 9;

    /**
     * Created on first use and reused after that, so the mode passed on later calls has no effect.
     */
    private static Cipher encryptCipher;

    private static Cipher decryptCipher;
    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built object.
     */
    private static volatile RemoteCtrlPacker instance = null;

    private static final Object instanceLock = new Object();

    /**
     * Both flags are 1, so the metaState debug log in writeKeyEvent runs.
     */
    private final int flagForNotification = 1;

    private int flagForLogging = 1;

    /**
     * Outgoing packet buffer: bytes 0..9 hold the header and the body starts at 10. Its size
     * matches the largest packet encryptPacket accepts.
     */
    private final byte[] uibcBuffer = new byte[490];

    /**
     * 506 is 490 plus the 16 bytes encryptPacket adds. One read can hold packets back to back plus
     * bytes kept from the previous read.
     */
    private final byte[] readBuffer = new byte[506];

    /**
     * Bytes of an unfinished packet kept at the start of readBuffer between readPacket calls. The
     * next read appends after them.
     */
    private int pendingLen = 0;

    private volatile int surfaceWinX = 0;

    private volatile int surfaceWinY = 0;

    /**
     * Surface size in the coordinate space of incoming events. Positions are divided by these
     * values, so only positive values are stored.
     */
    private volatile int surfaceWidth = DEFAULT_SURFACE_PORTRAIT_HEIGHT;

    private volatile int surfaceHeight = DEFAULT_SURFACE_LANDSCAPE_HEIGHT;

    /**
     * Video size used on the wire. Positions are scaled from 0..1 of the surface to 0..width and
     * 0..height of the video.
     */
    private volatile int videoWidth = 1920;

    private volatile int videoHeight = 720;

    /**
     * Passed to CipherAlgorithms for every encrypt and decrypt, and to the cipher getters on their
     * first call.
     */
    private int cryptoType = 0;

    private boolean encryptEnabled = true;

    private IRemoteCtrlEventProcessor eventProcessor;

    /**
     * Holds the key in place: setKey overwrites it, clearKey zeroes it, and getKey returns this
     * same array.
     */
    private byte[] aesKey = new byte[16];

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * second check stops two threads from both creating one.
     */
    public static RemoteCtrlPacker getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new RemoteCtrlPacker();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the 10-byte header into uibcBuffer[0..9] and returns the full packet length. Every
     * caller here passes 65535, so no extension is added. Example: a 12-byte key body gives
     * headLen 22, and bytes 2..3 become 0x00 0x16.
     */
    private int constructUibcHeader(int size, int eventType, int screenOrientation) {

        int extensionLen = 0;
        uibcBuffer[0] |= 0x00;
        if (screenOrientation != 0xFFFF) {
            uibcBuffer[0] |= 0x10;
            extensionLen = 2;
            uibcBuffer[4] = (byte) (screenOrientation >> 8);
            uibcBuffer[5] = (byte) (screenOrientation & 0x00FF);
        }

        // The low bits of byte 1 give the category: types 1, 2, 3 and 9 leave it 0, 6 sets 1, 7
        // sets 2 and 8 sets 3. UibcHeader reads these bits back as the input type.
        if (eventType == 1 || eventType == 2 || eventType == 3
            || eventType == WHEEL_EVENT_TYPE) {
            uibcBuffer[1] |= 0x00;
        } else if (eventType == 6) {
            uibcBuffer[1] |= 0x01;
        } else if (eventType == 8) {
            uibcBuffer[1] |= 0x03;
        } else if (eventType == 7) {
            uibcBuffer[1] |= 0x02;
        } else {
            Logger.warn(TAG, "constructUibcHeader unexpect type " + eventType);
        }

        // The 8 + 2 count the 10 header bytes that come before the body.
        int headLen = size + 8 + 2;

        if (screenOrientation != 65535) {

            headLen += extensionLen;
        }

        // The length is big-endian in bytes 2..3. readPacket uses it to split packets.
        uibcBuffer[2] = (byte) (headLen >> 8);
        uibcBuffer[3] = (byte) (headLen & 0x00FF);
        // bytes 4..9 of the header are filled with 0xFF
        for (int i = 4; i < 10; i++) {
            uibcBuffer[i] = (byte) 0xFF;
        }
        return headLen;
    }

    /**
     * Body layout at index: action code, two-byte length, pointer count, then POINT_SIZE bytes per
     * pointer. Example: one pointer gives totalLen 6 and returns 9. With maxLen 57, at most 10
     * pointers fit, since 1 + 5*10 + 3 = 54.
     */
    public int constructMotionEventUibcBody(MotionEvent event, int index, int maxLen) {

        if (event == null) {

            return 0;
        }
        int totalLen = 1 + POINT_SIZE * event.getPointerCount();
        // A positive restLen means the body would overrun maxLen, so nothing is built.
        int restLen = totalLen + 3 - (maxLen);
        if (restLen > 0) {
            Logger.warn(TAG, "constructMotionEventUibcBody insufficient size: " + maxLen + ": " + (totalLen + 3));

            return 0;
        }
        // Only down, move and up are sent. Any other action, such as cancel or a pointer-down
        // value, returns 0 and the write sends nothing.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                uibcBuffer[index] = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                uibcBuffer[index] = 2;
                break;
            case MotionEvent.ACTION_UP:
                uibcBuffer[index] = 1;
                break;
            default:
                Logger.warn(TAG, "constructMotionEventUibcBody unknow action: " + event.getAction());
                return 0;
        }
        // The length field already counts the zero byte padToEven will add when totalLen + 3 is
        // odd. Example: totalLen 6 gives 6 + 9 % 2 = 7.
        int paddedLen = totalLen + (totalLen + 3) % 2;
        uibcBuffer[index + 1] = (byte) (paddedLen >> 8);
        uibcBuffer[index + 2] = (byte) (paddedLen & 0xFF);

        // On failure the body bytes already written stay in uibcBuffer, but returning 0 means the
        // packet is never sent.
        if (!fillPointers(event, index)) {
            Logger.warn(TAG, "constructMotionEventUibcBody, pointX or pointY not valid.");
            return 0;
        }

        return totalLen + 3;
    }

    /**
     * Builds a 7-byte body: action code, length 5, then x and y as big-endian 16-bit values.
     * padToEven makes it 8 and the header makes it 18. KeyEvent and MotionEvent constants share a
     * switch because they are compared as plain ints.
     */
    private int constructVritualKeyEventUibcBody(RemoteCtrlVirtualKeyEvent event, int index, int maxLen) {
        if (event == null || maxLen < 7) {
            Logger.debug(TAG, "constructVritualKeyEventUibcBody parameters wrong");
            return 0;
        }

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                uibcBuffer[index] = 2;
                break;

            case KeyEvent.ACTION_UP:
                uibcBuffer[index] = 3;
                break;

            case MotionEvent.ACTION_MOVE:
                uibcBuffer[index] = 4;
                break;

            case MotionEvent.ACTION_CANCEL:
                uibcBuffer[index] = 5;
                break;

            default:
                Logger.debug(TAG, "constructVritualKeyEventUibcBody getAction error:" + event.getAction());
                return 0;
        }

        uibcBuffer[index + 1] = 0;
        uibcBuffer[index + 2] = 5;

        double pointX = event.getX() / surfaceWidth;
        double pointY = event.getY() / surfaceHeight;

        // A position outside the surface, or a NaN, fails this check, and nothing is sent.
        if (!(pointX >= 0 && pointX <= 1 && pointY >= 0 && pointY <= 1)) {
            Logger.error(TAG, " constructMotionEventUibcBody wrong dim parameter" + " Nego: " + videoWidth + "," + videoHeight + " video: " + surfaceWidth + "," + surfaceHeight);
            return 0;
        }

        // Scales to video coordinates, then truncates to int for the byte split.
        pointX *= videoWidth;
        pointY *= videoHeight;
        uibcBuffer[index + 3] = (byte) (((int) pointX) >> 8);
        uibcBuffer[index + 4] = (byte) (((int) pointX) & 0xFF);

        uibcBuffer[index + 5] = (byte) (((int) pointY) >> 8);
        uibcBuffer[index + 6] = (byte) (((int) pointY) & 0xFF);

        return 7;
    }

    /**
     * Builds a 10-byte body: type code (wheel type 2 gives 7, 1 gives 12), length 4, direction
     * byte, 16-bit distance, then x and y. The length is already even, so no padding is added and
     * the packet is 20 bytes.
     */
    private int constructWheelEventUibcBody(RemoteCtrlWheelEvent event, int index, int maxLen) {
        if (event == null || maxLen < 10) {
            Logger.debug(TAG, "constructWheelEventUibcBody parameters wrong");
            return 0;
        }

        switch (event.getWheelType()) {
            case 2:
                uibcBuffer[index] = 7;
                break;

            case 1:
                uibcBuffer[index] = 12;
                break;

            default:
                Logger.debug(TAG, "constructWheelEventUibcBody getWheelType error:" + event.getWheelType());
                return 0;
        }
        uibcBuffer[index + 1] = 0;
        uibcBuffer[index + 2] = 4;

        // Only the lowest bit of the direction survives, in bit 7: 1 gives 0x80 and 2 gives 0.
        uibcBuffer[index + 3] = (byte) (event.getWheelDirection() << 7);
        uibcBuffer[index + 4] = (byte) ((event.getWheelDistance()) >> 8);
        uibcBuffer[index + 5] = (byte) ((event.getWheelDistance()) & 0xFF);

        double pointX = event.getCoordinateX() / surfaceWidth;
        double pointY = event.getCoordinateY() / surfaceHeight;
        if (!(pointX >= 0 && pointX <= 1 && pointY >= 0 && pointY <= 1)) {
            Logger.error(TAG, " constructWheelEventUibcBody wrong dim parameter" + " Nego: " + videoWidth + "," + videoHeight + " video: " + surfaceWidth + "," + surfaceHeight);
            return 0;
        }

        pointX *= videoWidth;
        pointY *= videoHeight;
        uibcBuffer[index + 6] = (byte) (((int) pointX) >> 8);
        uibcBuffer[index + 7] = (byte) (((int) pointX) & 0xFF);

        uibcBuffer[index + 8] = (byte) (((int) pointY) >> 8);
        uibcBuffer[index + 9] = (byte) (((int) pointY) & 0xFF);
        return 10;
    }

    /**
     * Body: code 0, two-byte padded length, two-byte content length, then the raw content.
     * Example: 472 bytes gives bodyLen 474 and returns 477, then padding gives 478 and the header
     * gives 488, which still fits uibcBuffer and encryptPacket's 490 limit.
     */
    private int constructVirtualInputEventUibcBody(RemoteCtrlInputMethodEvent event, int index, int maxLen) {
        if (event == null) {
            Logger.error(TAG, "constructVritualInputEventUibcBody event null");
            return 0;
        }

        int inputContentLen = event.getInputContent().length;
        if (inputContentLen > 472) {
            Logger.error(TAG, "constructVritualInputEventUibcBody inputContentLen error");
            return 0;
        }

        int bodyLen = inputContentLen + 2;
        // The check is strict, so bodyLen + 3 must be below maxLen, which leaves room for a
        // padding byte.
        if (maxLen <= bodyLen + 3) {
            Logger.error(TAG, "constructVritualInputEventUibcBody total length error");
            return 0;
        }
        uibcBuffer[index] = 0;

        // Counts the padding byte when bodyLen + 3 is odd. Example: 5 content bytes give bodyLen 7
        // and a total of 10, which is even, so the field stays 7.
        int paddedLen = bodyLen + (bodyLen + 3) % 2;
        uibcBuffer[index + 1] = (byte) (paddedLen >> 8);
        uibcBuffer[index + 2] = (byte) (paddedLen & 0xFF);

        uibcBuffer[index + 3] = (byte) (inputContentLen >> 8);
        uibcBuffer[index + 4] = (byte) (inputContentLen & 0xFF);

        System.arraycopy(event.getInputContent(), 0, uibcBuffer, index + 5, inputContentLen);

        return bodyLen + 3;
    }

    /**
     * Builds a 12-byte body: action code, length 9, then a zero byte, 16-bit keyCode, 16-bit flags
     * and 32-bit metaState. The 9 counts the bytes from index+3 to index+11. The body is even, so
     * the header makes a 22-byte packet.
     */
    private int constructKeyEventUibcBody(KeyEventInfo event, int index, int maxLen) {

        if (event == null || maxLen < 12) {

            Logger.debug(TAG, "constructKeyEventUibcBody parameters wrong");
            return 0;
        }

        int keyInfoLength = 8;
        switch (event.actionType) {
            case KeyEvent.ACTION_DOWN:
                uibcBuffer[index] = 3;
                break;
            case KeyEvent.ACTION_UP:
                uibcBuffer[index] = 4;
                break;
            case KeyEvent.ACTION_MULTIPLE:
                uibcBuffer[index] = 3;
                break;
            // An unknown action is only logged: the code byte keeps the 0 from the caller's
            // Arrays.fill, and the packet is still built.
            default:
                Logger.debug(TAG, "constructKeyEventUibcBody unexpect type" + event.actionType);
                break;
        }
        uibcBuffer[index + 1] = 0x00;
        uibcBuffer[index + 2] = 0x09;
        uibcBuffer[index + 3] = 0x00;
        uibcBuffer[index + 4] = (byte) (event.keyCode >> 8);
        uibcBuffer[index + 5] = (byte) (event.keyCode & 0x00FF);
        uibcBuffer[index + 6] = (byte) (event.flags >> 8);
        uibcBuffer[index + 7] = (byte) (event.flags & 0x00FF);
        uibcBuffer[index + 8] = (byte) (event.metaState >> 24);
        uibcBuffer[index + 9] = (byte) (event.metaState >> 16);
        uibcBuffer[index + 10] = (byte) (event.metaState >> 8);
        uibcBuffer[index + 11] = (byte) (event.metaState & 0x00FF);

        return keyInfoLength + 4;
    }

    /**
     * Adds one zero byte after an odd-length body at uibcBuffer[start + offset + len], unless len
     * already reaches maxLen, in which case it returns 0 so the caller sends nothing. Example: len
     * 9 at start 10 writes byte 19 and returns 10. An input of 0 stays 0.
     */
    private int padToEven(int len, int maxLen, int start, int offset) {
        if (len % 2 != 0) {
            if (len < maxLen) {
                uibcBuffer[start + len + offset] = 0;
                len += 1;
            } else {
                Logger.debug(TAG, "convertMotionEvent2UibcFormat insufficient size: " + len);
                len = 0;
                return len;
            }
        }
        return len;
    }

    /**
     * Returns -1 when decryption gives nothing and 0 otherwise. readPacket ignores the result. A
     * forwarded packet is passed whole, header included, with its decrypted length.
     */
    private int parseData(byte[] buffer) {
        if (encryptEnabled) {
            buffer = decryptPacket(buffer, getKey());
        }

        if (buffer.length == 0) {
            return -1;
        }
        UibcHeader uibcHeader = new UibcHeader();
        uibcHeader.parseHeader(buffer, 0);
        if (uibcHeader.getInputType() == HWINPUT_INPUT_TYPE) {
            Logger.debug(TAG, "parseData hwInput len = " + buffer.length);
            try {
                IRemoteCtrlEventProcessor processor = eventProcessor;
                if (processor == null) {
                    Logger.error(TAG, "remoteCtrlEventProcessor is null");
                } else {
                    processor.process(HWINPUT_INPUT_TYPE, buffer.length, buffer);
                }
            } catch (RemoteException e) {
                Logger.error(TAG, "remoteCtrlEventProcessor remote exception");
            }
        }

        return 0;
    }

    /**
     * Synchronized so two threads cannot both create the shared cipher. Only the first mode passed
     * decides it.
     */
    public synchronized static Cipher getEncryptCipher(int mode) {
        if(encryptCipher == null) {
            encryptCipher = AesCtrCipher.getCipher(mode);
        }
        return encryptCipher;
    }

    /**
     * Works like getEncryptCipher, with its own cached cipher for decryption.
     */
    public synchronized static Cipher getDecryptCipher(int mode) {
        if(decryptCipher == null) {
            decryptCipher = AesCtrCipher.getCipher(mode);
        }
        return decryptCipher;
    }

    /**
     * Synchronized on the instance because the shared static cipher holds state while it runs. An
     * empty result means failure.
     */
    private synchronized byte[] encrypt(int type, byte[] source, byte[] key) {
        long encryptStartTime = System.currentTimeMillis();
        byte[] res = CipherAlgorithms.encrypt(type, source, key, getEncryptCipher(type));
        if (res.length == 0) {
            Logger.error(TAG, "encrypt fail.");
            return new byte[0];
        }
        long encryptTimeUse = System.currentTimeMillis() - encryptStartTime;
        Logger.debug(TAG, "encrypt, timecost:" + encryptTimeUse + ",before len:" + source.length + ",after len:" + res.length);
        return res;
    }

    /**
     * Leaves the first 4 header bytes in the clear, encrypts the rest and sets a new length 16
     * bytes larger. The copy expects CipherAlgorithms.encrypt to return exactly 16 bytes more than
     * its input. Example: a 22-byte packet encrypts 18 bytes into 34, giving 38.
     */
    private byte[] encryptPacket(byte[] buffer, int bodyLen, byte[] key) {
        if (buffer == null || key == null) {
            Logger.error(TAG, "encryptPacket, param invalid, buffer of key null");
            return new byte[0];
        }
        // The body must be longer than the 10-byte header and no bigger than uibcBuffer.
        if (bodyLen <= 10 || bodyLen > 490) {
            String reason = "encryptPacket, param invalid, len " + bodyLen;
            Logger.error(TAG, reason);
            return new byte[0];
        }
        byte[] cipherData = new byte[bodyLen + 16];
        System.arraycopy(buffer, 0, cipherData, 0, bodyLen);
        byte[] data = new byte[bodyLen - 4];
        System.arraycopy(cipherData, 4, data, 0, bodyLen - 4);
        byte[] encryptData = encrypt(cryptoType, data, key);
        if (encryptData.length == 0) {
            Logger.error(TAG, "encryptPacket, encrypt fail");
            return new byte[0];
        }
        // The length field is rewritten to the encrypted size so the receiver can split packets by
        // it, as readPacket does.
        cipherData[2] = (byte) ((bodyLen + 16) >> 8);
        cipherData[3] = (byte) (bodyLen + 16);
        System.arraycopy(encryptData, 0, cipherData, 4, bodyLen + 16 - 4);
        return cipherData;
    }

    /**
     * Synchronized for the same reason as encrypt. Returns an empty array on failure.
     */
    private synchronized byte[] decrypt(int type, byte[] cipherData, byte[] key) {
        long decryptStartTime = System.currentTimeMillis();
        byte[] res = CipherAlgorithms.decrypt(type, cipherData, key, getDecryptCipher(type));
        if (res.length == 0) {
            Logger.error(TAG, "decrypt fail ");
            return new byte[0];
        }
        long decryptTimeUse = System.currentTimeMillis() - decryptStartTime;
        Logger.debug(TAG, "decrypt, timecost:" + decryptTimeUse + ",before len:" + cipherData.length + ",after len:"
            + res.length);
        return res;
    }

    private byte[] decryptPacket(byte[] buffer, byte[] key) {
        // Only packets of 11 to 67 bytes are decrypted. Any other size gives an empty array, which
        // parseData reports as -1.
        if (buffer.length <= 10 || buffer.length > 67) {
            String reason = "decryptPacket, bodyLen invalid, len: " + buffer.length;
            Logger.error(TAG, reason);
            return new byte[0];
        }
        byte[] decryptData = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, decryptData, 0, buffer.length - 4);
        byte[] plainData = decrypt(cryptoType, decryptData, key);
        if (plainData.length == 0) {
            Logger.error(TAG, "decryptPacket, decrypt fail");
            return new byte[0];
        }
        Logger.debug(TAG, "decryptBuffers length=" + plainData.length);
        // Drops the 16 bytes encryption added. Example: a 38-byte packet decrypts 34 bytes, and
        // the first 18 plaintext bytes follow the 4 plain header bytes, giving 22 bytes with
        // length field 22.
        byte[] backPacket = new byte[buffer.length - 16];
        System.arraycopy(buffer, 0, backPacket, 0, 4);
        System.arraycopy(plainData, 0, backPacket, 4, buffer.length - 4 - 16);
        backPacket[2] = (byte) ((buffer.length - 16) >> 8);
        backPacket[3] = (byte) (buffer.length - 16);
        return backPacket;
    }

    /**
     * Used when keyBoardTailor is 4. Only call, media and volume keys pass, and only with down or
     * up actions. flags is set to 0 and metaState stays 0, so the modifier state is not sent on
     * this path.
     */
    private boolean fillKeyInfo(KeyEvent keyEvent, KeyEventInfo keyInfo) {
        if (keyEvent == null) {
            Logger.error(TAG, "event is null!");
            return false;
        }
        int keyAction = keyEvent.getKeyCode();
        switch (keyAction) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                break;
            default:
                Logger.debug(TAG, "Unknown Key Action");
                return false;
        }
        keyInfo.keyCode = keyAction;
        keyInfo.flags = 0;
        int actionType = keyEvent.getAction();
        switch (actionType) {
            case KeyEvent.ACTION_DOWN:
                // 0 and 1 equal KeyEvent.ACTION_DOWN and ACTION_UP, which
                // constructKeyEventUibcBody maps to codes 3 and 4.
                keyInfo.actionType = 0;
                break;
            case KeyEvent.ACTION_UP:
                keyInfo.actionType = 1;
                break;
            default:
                Logger.debug(TAG, "Unknown Key Action");
                return false;
        }
        return true;
    }

    /**
     * Writes the pointer count at index+3, then one 5-byte entry per pointer from index+4.
     * Example: x 960 on surfaceWidth 1920 gives 0.5, which times videoWidth 1280 is 640, written
     * as 0x02 0x80. Pointer ids and the count are cut to one byte.
     */
    private boolean fillPointers(MotionEvent event, int index) {
        uibcBuffer[index + 3] = (byte) event.getPointerCount();

        for (int i = 0; i < event.getPointerCount(); i++) {
            double pointX = (double) event.getX(i) / surfaceWidth;
            double pointY = (double) event.getY(i) / surfaceHeight;
            int pointId = event.getPointerId(i);

            // The first pointer outside the surface stops the loop and the whole event is dropped.
            if (!((pointX >= 0) && (pointX <= 1) && (pointY >= 0) && (pointY <= 1))) {
                Logger.debug(TAG, " constructMotionEventUibcBody wrong dim parameter" + " Nego: " + videoWidth + ","
                    + videoHeight + " video: " + surfaceWidth + "," + surfaceHeight);
                return false;
            }

            pointX *= videoWidth;
            pointY *= videoHeight;

            uibcBuffer[index + 4 + i * POINT_SIZE] = (byte) pointId;
            uibcBuffer[index + 5 + i * POINT_SIZE] = (byte) (((int) pointX) >> 8);
            uibcBuffer[index + 6 + i * POINT_SIZE] = (byte) (((int) pointX) & 0xFF);

            uibcBuffer[index + 7 + i * POINT_SIZE] = (byte) (((int) pointY) >> 8);
            uibcBuffer[index + 8 + i * POINT_SIZE] = (byte) (((int) pointY) & 0xFF);

        }
        return true;
    }

    /**
     * Zeroes the array in place, so any reference taken through getKey sees the zeroes too.
     */
    private void clearBuffer(byte[] buffer) {
        if (buffer == null) {
            return;
        }

        for (int i = 0; i < buffer.length; i++) {

            buffer[i] = 0;
        }
    }

    /**
     * A width or height of 0 or less is ignored and the previous values stay.
     */
    public void setVideoDimensions(int width, int height) {
        Logger.warn(TAG, "setVideoDimensions, width:" + width + "height:" + height);
        if (width <= 0 || height <= 0) {
            Logger.warn(TAG, "setVideoDimensions invalid parameters, width:" + width + "height:" + height);
            return;
        }
        this.videoWidth = width;
        this.videoHeight = height;
    }

    /**
     * A width or height of 0 or less is ignored, which keeps the surface divisors positive.
     */
    public void setSurfaceWinDimensions(int width, int height, int winX, int winY) {
        Logger.warn(TAG, "setSurfaceWinDimensions, width:" + width + "height:" + height + "winX:" + winX + "winY:"
                        + winY);

        if (width <= 0 || height <= 0) {
            Logger.warn(TAG, "setSurfaceWinDimensions invalid parameters.");
            return;
        }

        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.surfaceWinX = winX;
        this.surfaceWinY = winY;
    }

    /**
     * Null is stored too, which stops forwarding. parseData checks for null on every packet.
     */
    public void setRemoteCtrlEventProcessor(IRemoteCtrlEventProcessor processor) {
        if (processor == null) {
            Logger.debug(TAG, "setRemoteCtrlEventProcessor null processor");
        }
        eventProcessor = processor;
        Logger.debug(TAG, "setRemoteCtrlEventProcessor OK");
    }

    /**
     * Throws EOFException when the peer closes the stream. Returns on a zero-length read. Because
     * a packet is kept only when it is shorter than its 490-or-less length, or has fewer than 4
     * bytes, pendingLen stays below the buffer size and the read always has room.
     */
    public void readPacket(DataInputStream ins) throws IOException {
        int offset = 0;
        int bufferLen = ins.read(readBuffer, pendingLen, readBuffer.length - pendingLen);
        if (bufferLen < 0) {
            // The peer closed the stream, which ends the reader as a failed read does.
            throw new EOFException("remote control stream closed");
        } else if (bufferLen == 0) {
            return;
        } else {
            // pendingLen goes back to 0 here, so bytes left behind by an invalid header or bad
            // length are dropped, not kept.
            bufferLen += pendingLen;
            pendingLen = 0;
            Logger.debug(TAG, "readPacket bufferLen:" + bufferLen);
        }

        UibcHeader uibcHeader;
        // One read may hold several packets back to back. Each is framed by its own length field.
        // A partial trailing packet is kept at the start of the buffer for the next read, and a
        // bad one stops the loop.
        while (offset < bufferLen) {
            // Fewer than 4 bytes left cannot hold the header fields parseHeader needs, so they
            // wait for the next read. Example: bufferLen 50 holding one 38-byte packet and 12
            // bytes of the next keeps those 12 bytes, and the next read appends after them.
            if (offset + 3 >= bufferLen) {
                pendingLen = bufferLen - offset;
                System.arraycopy(readBuffer, offset, readBuffer, 0, pendingLen);
                return;
            }
            uibcHeader = new UibcHeader();
            uibcHeader.parseHeader(readBuffer, offset);

            // A nonzero version ends this read, and the remaining bytes are dropped.
            if (!uibcHeader.isValid()) {
                return;
            }
            // The length must be 1..490. A length of 0 would otherwise never advance offset. A
            // packet not yet fully read waits for the next read.
            if (uibcHeader.getPacketLength() <= 0 || uibcHeader.getPacketLength() > 490) {
                break;
            }
            if ((bufferLen - offset) < uibcHeader.getPacketLength()) {
                pendingLen = bufferLen - offset;
                System.arraycopy(readBuffer, offset, readBuffer, 0, pendingLen);
                return;
            }

            // The packet is copied out so decryption works on its own array, not on readBuffer.
            byte[] data = new byte[uibcHeader.getPacketLength()];
            System.arraycopy(readBuffer, offset, data, 0, uibcHeader.getPacketLength());
            parseData(data);

            offset += uibcHeader.getPacketLength();
        }
    }

    /**
     * With keyBoardTailor 4, only keys allowed by fillKeyInfo are sent; otherwise any key passes
     * with its metaState. A 12-byte body at offset 10 becomes a 22-byte packet, and 38 bytes once
     * encrypted.
     */
    public boolean writeKeyEvent(int keyBoardTailor, KeyEvent event, DataOutputStream out) throws IOException {
        // Clearing is required: constructUibcHeader ORs bits into bytes 0 and 1, and skipped body
        // bytes must read as 0.
        Arrays.fill(uibcBuffer, (byte) 0);
        byte[] packet = null;
        KeyEventInfo keyEventInfo = null;

        if ((flagForLogging & flagForNotification) != 0) {
            Logger.debug(TAG, "convertKeyEvent2UibcFormat event.getMetaState(): " + event.getMetaState());
        }

        keyEventInfo = new KeyEventInfo();
        if (keyBoardTailor == 4) {
            if (!fillKeyInfo(event, keyEventInfo)) {
                return false;
            }
        } else {
            keyEventInfo.keyCode = event.getKeyCode();
            keyEventInfo.flags = 0;
            keyEventInfo.actionType = event.getAction();
            keyEventInfo.metaState = event.getMetaState();
        }
        int len = constructKeyEventUibcBody(keyEventInfo, 10, 57);
        len = padToEven(len, 57, 10, 0);
        // Event type 2 gives category 0 in the header.
        int uibcSize = len > 0 ? constructUibcHeader(len, 2, 65535) : 0;

        if (uibcSize > 0) {

            if (!encryptEnabled) {
                out.write(uibcBuffer, 0, uibcSize);
                Logger.logPerformance(TAG, "not encrypt, KeyEvent2Uibc write done, timeStap: " + event.getEventTime());
                return false;
            }

            // Encrypts the uibcSize bytes actually built, never the whole buffer.
            packet = encryptPacket(uibcBuffer, uibcSize, getKey());
            if (packet.length == 0) {
                return false;
            }
            out.write(packet, 0, packet.length);
            Logger.logPerformance(TAG, "Cast plus DFX inputEvent:send:" + ByteConverter.actionToString(event.getAction()) + ":" + System.currentTimeMillis() + ", KeyEvent2Uibc write done, timeStap = " + event.getEventTime());
        }
        return true;
    }

    /**
     * Builds a touch packet with event type 1. An unsupported action or an out-of-surface pointer
     * gives len 0, so nothing is written.
     */
    public boolean writeMotionEvent(MotionEvent event, DataOutputStream out) throws IOException {
        Arrays.fill(uibcBuffer, (byte) 0);
        byte[] packet = null;

        int len = constructMotionEventUibcBody(event, 10, 57);
        len = padToEven(len, 57, 10, 0);
        int uibcSize = len > 0 ? constructUibcHeader(len, 1, 65535) : 0;

        if (uibcSize > 0) {

            if (!encryptEnabled) {
                out.write(uibcBuffer, 0, uibcSize);
                Logger.logPerformance(TAG, "not encrypt, MotionEvent2Uibc write done, timeStap: " + event.getEventTime());
                return false;
            }

            packet = encryptPacket(uibcBuffer, uibcSize, getKey());
            if (packet.length == 0) {
                return false;
            }
            out.write(packet, 0, packet.length);
            Logger.logPerformance(TAG, "Castplus DFX inputEvent:send:" + MotionEvent.actionToString(event.getAction()) + ":" + System.currentTimeMillis() + ", MotionEvent2Uibc write done, timeStamp = " + event.getEventTime());
        }
        return true;
    }

    /**
     * Rejects every input type except GENERIC_INPUT_TYPE before it touches the buffer. It allows a
     * larger body limit of 480 for the text, and event type 7 gives category 2.
     */
    public boolean writeVirtualInputEvent(RemoteCtrlInputMethodEvent event, DataOutputStream out) throws IOException {
        byte[] packet = null;
        int len;

        if (event.getInputType() != GENERIC_INPUT_TYPE) {
            Logger.error(TAG, "convertVritualInputEvent2UibcFormart event type error");
            return false;
        }
        Arrays.fill(uibcBuffer, (byte) 0);

        len = constructVirtualInputEventUibcBody(event, 10, 480);
        if (len <= 0) {
            return false;
        }
        len = padToEven(len, 480, 10, 0);
        int uibcSize = len > 0 ? constructUibcHeader(len, 7, 65535) : 0;
        if (uibcSize > 0) {
            if (!encryptEnabled) {
                out.write(uibcBuffer, 0, uibcSize);
                Logger.logPerformance(TAG, "not encrypt, convertMotionEvent2UibcFormat write done, timeStap:");
                return true;
            }

            packet = encryptPacket(uibcBuffer, uibcSize, getKey());
            if (packet.length == 0) {
                return false;
            }
            out.write(packet, 0, packet.length);
            Logger.logPerformance(TAG, "is encrypt, convertMotionEvent2UibcFormat write done, timeStap:");
        }
        return true;
    }

    /**
     * Sends a virtual key packet with event type 8, which gives category 3. The 7-byte body is
     * padded to 8, making an 18-byte packet.
     */
    public boolean writeVirtualKeyEvent(RemoteCtrlVirtualKeyEvent event, DataOutputStream out) throws IOException {
        byte[] packet = null;
        int len;

        Arrays.fill(uibcBuffer, (byte) 0);
        len = constructVritualKeyEventUibcBody(event, 10, 57);
        if (len <= 0) {
            return false;
        }
        len = padToEven(len, 57, 10, 0);
        int uibcSize = len > 0 ? constructUibcHeader(len, 8, 65535) : 0;

        if (uibcSize > 0) {
            if (!encryptEnabled) {
                out.write(uibcBuffer, 0, uibcSize);
                Logger.logPerformance(TAG, "not encrypt, convertMotionEvent2UibcFormat write done.");
                return true;
            }

            packet = encryptPacket(uibcBuffer, uibcSize, getKey());
            if (packet.length == 0) {
                return false;
            }
            out.write(packet, 0, packet.length);
            Logger.logPerformance(TAG, "is encrypt, convertMotionEvent2UibcFormat write done.");
        }
        return true;
    }

    /**
     * Sends a wheel packet with event type 9, which gives category 0. The body is already even,
     * making a 20-byte packet.
     */
    public boolean writeWheelEvent(RemoteCtrlWheelEvent event, DataOutputStream out) throws IOException {
        byte[] packet = null;
        int len;

        Arrays.fill(uibcBuffer, (byte) 0);
        len = constructWheelEventUibcBody(event, 10, 57);
        if (len <= 0) {
            return false;
        }
        len = padToEven(len, 57, 10, 0);
        int uibcSize = len > 0 ? constructUibcHeader(len, 9, 65535) : 0;

        if (uibcSize > 0) {
            if (!encryptEnabled) {
                out.write(uibcBuffer, 0, uibcSize);
                Logger.logPerformance(TAG, "not encrypt, convertMotionEvent2UibcFormat write done.");
                return true;
            }

            packet = encryptPacket(uibcBuffer, uibcSize, getKey());
            if (packet.length == 0) {
                return false;
            }
            out.write(packet, 0, packet.length);
            Logger.logPerformance(TAG, "is encrypt, convertMotionEvent2UibcFormat write done.");
        }
        return true;
    }

    public boolean setKey(byte[] key) {
        // Only the first 16 bytes are copied, so longer keys are cut to 16 bytes. aesKey keeps its
        // own copy.
        // A new key comes with a new connection, so a partial packet kept from the last one is
        // dropped.
        pendingLen = 0;
        // The pending reset above happens even when the key is rejected, and the previous key
        // stays in aesKey.
        if (key == null || key.length < 16) {
            return false;
        }
        System.arraycopy(key, 0, aesKey, 0, 16);
        return true;
    }

    /**
     * Returns the live array, not a copy, so a change made through it changes the key used by
     * every later encrypt and decrypt.
     */
    public byte[] getKey() {
        return aesKey;
    }

    /**
     * Zeroes the key in place. It stays zero until setKey is called again.
     */
    public void clearKey() {
        clearBuffer(aesKey);
    }

    /**
     * Any value is accepted. The ciphers cached by getEncryptCipher and getDecryptCipher are not
     * rebuilt when the type changes.
     */
    public boolean setCryptoType(int type) {
        cryptoType = type;
        return true;
    }

    /**
     * Carries key data from fillKeyInfo or writeKeyEvent into constructKeyEventUibcBody. Fields
     * not set stay 0.
     */
    class KeyEventInfo {
        int actionType;

        int keyCode;

        int metaState;

        int flags;
    }

    /**
     * Reads the first 4 bytes of a received packet: version, input type and big-endian total
     * length.
     */
    public static class UibcHeader {
        private boolean hasExtension;

        private int version;

        private int inputType;

        private int packetLength;

        private int headerSize;

        public UibcHeader() {
        }

        /**
         * Needs 4 bytes from index. If it has fewer, it returns 0 and leaves the fields unset,
         * which on a new object reads as version 0 and length 0. Example: 0x00 0x02 0x00 0x26
         * gives version 0, type 2 and length 38. It always reports a 10-byte header and no
         * extension.
         */
        public int parseHeader(byte[] buffer, int index) {
            if (index < 0 || index + 3 >= buffer.length) {
                Logger.debug(TAG, "resolveNaked overflow, not expect go in");
                return 0;
            }
            version = (buffer[index + 0] >> 5) & 0x07;

            hasExtension = false;

            inputType = buffer[index + 1] & 0x0007F;

            // length bytes are unsigned
            packetLength = ((buffer[index + 2] & 0xFF) << 8) | (buffer[index + 3] & 0xFF);

            headerSize = 10;
            return headerSize;
        }

        /**
         * Only version 0 is accepted. The input type and length are checked by the callers.
         */
        public boolean isValid() {

            if (version != 0) {

                return false;
            }

            return true;
        }

        public int getInputType() {
            return inputType;
        }

        public int getPacketLength() {
            return packetLength;
        }
    }
}
