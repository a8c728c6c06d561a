/*
 * Base for fixed-layout binary records exchanged over the socket. A subclass gives its record
 * length and implements fromBytes and toBytes as a sequence of get and save calls. Each call works
 * at a shared cursor and then advances it, so the order of the calls defines the layout. init
 * parses a given buffer and makeBytes builds a new one; both reset the cursor before calling the
 * subclass.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket.data;

import java.io.UnsupportedEncodingException;

public abstract class SocketDataBase {
    // 操作系统类型
    public static final int OSTYPE_WINDOWS  = 1;
    public static final int OSTYPE_MACOS    = 2;
    public static final int OSTYPE_ANDROID_TV = 3;
    public static final int OSTYPE_TYPEC    = 4;
    public static final int OSTYPE_ANDROID_PHONE = 5;


    protected int version;
    protected final int DATASIZE;

    protected SocketDataBase(int dataSize) {
        this.DATASIZE = dataSize;
    }

    /**
     * Read/write cursor into data, reset to 0 by init and makeBytes and advanced by every helper.
     */
    private int offset;

    protected byte[] data;
    /**
     * Set by init and makeBytes, but the helpers bound their access only by the array length.
     */
    protected int size;

    // 利用data来初始化
    public final void init(byte[] data, int size) {
        // Keeps a reference to the caller's array, not a copy.
        this.data = data;
        this.offset = 0;
        this.size = size;
        fromBytes();
    }

    // 生成内部的data
    public final byte[] makeBytes() {
        // Rounds up to a multiple of 16: 128 stays 128 and 100 becomes 112; the padding bytes stay
        // 0 from array creation.
        int newsize = (DATASIZE + 15) & (~15);       // 16字节对齐
        this.data = new byte[newsize];
        this.offset = 0;
        this.size = DATASIZE;
        toBytes();
        return data;
    }

    protected  abstract void fromBytes();
    protected abstract void toBytes();

    // 以大端的方式读取整型数据
    protected int getIntValue()
    {
        int result = ((data[offset + 0] & 0xFF) << 24) |
                ((data[offset + 1] & 0xFF) << 16) |
                ((data[offset + 2] & 0xFF) << 8) |
                ((data[offset + 3] & 0xFF) << 0);
        offset += 4;
        return result;
    }

    // 以小端的方式读取整型数据
    protected int getIntValueLE()
    {
        int result = ((data[offset + 0] & 0xFF) << 0) |
                ((data[offset + 1] & 0xFF) << 8) |
                ((data[offset + 2] & 0xFF) << 16) |
                ((data[offset + 3] & 0xFF) << 24);
        offset += 4;
        return result;
    }


    protected String getStringValue(int maxLen)
    {
        int realLen = 0;
        // Stops at the first 0 byte or after maxLen bytes, so a field with no terminator decodes
        // its full width.
        for (realLen = 0; realLen < maxLen && data[offset + realLen] != 0; realLen++)
            ;
        String result = "";
        try {
            result = new String(data, offset, realLen, "UTF-8");
        } catch (UnsupportedEncodingException exception) {

        }
        // Advances by the full field width rather than the string length, so the next field starts
        // at its fixed position.
        offset += maxLen;
        return result;
    }

    // 以大端的方式写整型数据
    protected void saveIntValue(int value)
    {
        data[offset + 0] = (byte)((value >> 24) & 0xFF);
        data[offset + 1] = (byte)((value >> 16) & 0xFF);
        data[offset + 2] = (byte)((value >> 8) & 0xFF);
        data[offset + 3] = (byte)((value >> 0) & 0xFF);
        offset += 4;
    }

    // 以小端的方式写整型数据
    protected void saveIntValueLE(int value)
    {
        // Low byte goes first: 0x01020304 is written as 04 03 02 01.
        data[offset + 3] = (byte)((value >> 24) & 0xFF);
        data[offset + 2] = (byte)((value >> 16) & 0xFF);
        data[offset + 1] = (byte)((value >> 8) & 0xFF);
        data[offset + 0] = (byte)((value >> 0) & 0xFF);
        offset += 4;
    }

    protected void saveStringValue(String value, int maxLen)
    {
        if (value == null) {
            value = "";
        }
        // Truncates by chars to maxLen - 1; for example, a 40-char string for a 32-byte field
        // keeps 31 chars.
        if (value.length() >= maxLen) {
            value = value.substring(0, maxLen - 1);
        }
        for (int i = offset; i < offset + maxLen; i++) {      // 清零
            data[i] = 0;
        }
        try {
            byte[] bytes = value.getBytes("UTF-8");
            // 保留结尾的0
            System.arraycopy(bytes, 0, data, offset, Math.min(bytes.length, maxLen - 1));
        } catch(Exception e) {
        }
        offset += maxLen;
    }
}
