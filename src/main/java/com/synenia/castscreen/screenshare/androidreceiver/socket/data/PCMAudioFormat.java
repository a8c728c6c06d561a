/*
 * Describes an uncompressed audio stream: encoding tag, channel count, sample rate, bits per
 * sample and average byte rate. from fills an instance from a 24-byte block of six four-byte
 * fields. It falls back to the defaults when the block does not fit. The getters translate the
 * channel count and sample width into configuration codes.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket.data;

import com.synenia.castscreen.screenshare.utils.LogUtils;
import com.synenia.castscreen.screenshare.utils.TypeUtil;

public class PCMAudioFormat {
    private static final int VERSION_0 = 24;
    public static final int BITSSAMPLE_FLOAT = 1000;
    private static final int BITSSAMPLE_INVALID = 0;
    private static final int BITSSAMPLE_DEFAULT = 1;
    private static final int BITSSAMPLE_8 = 8;
    private static final int BITSSAMPLE_16 = 16;
    private static final int CHANNEL_MONO = 1;
    private static final int CHANNEL_STEREO = 2;
    private static final int CHANNEL_QUAD = 4;
    private static final int CHANNEL_5POINT1 = 51;
    private int version;
    private int format = 0;
    private int channels = 2;
    private int sampleRate = 44100;
    private int bitsPerSample = 16;
    private int avgBytesPerSecond;

    public PCMAudioFormat() {
        // Derives the default byte rate from the defaults: 44100 * 2 * 16 / 8 = 176400;
        // setSampleRate and setChannels do not recompute it.
        this.avgBytesPerSecond = this.sampleRate * this.channels * this.bitsPerSample / 8;
    }

    public static PCMAudioFormat from(byte[] head, int offset) {
        PCMAudioFormat format = new PCMAudioFormat();
        // The fields sit at offsets 0, 4, 8, 12, 16 and 20 in declaration order; a null or short
        // buffer keeps every default, including the 176400 byte rate.
        if (head != null && offset >= 0 && offset <= head.length - 24) {
            format.version = TypeUtil.byteArrayToIntLE(head, offset + 0);
            format.format = TypeUtil.byteArrayToIntLE(head, offset + 4);
            format.channels = TypeUtil.byteArrayToIntLE(head, offset + 8);
            format.sampleRate = TypeUtil.byteArrayToIntLE(head, offset + 12);
            format.bitsPerSample = TypeUtil.byteArrayToIntLE(head, offset + 16);
            format.avgBytesPerSecond = TypeUtil.byteArrayToIntLE(head, offset + 20);
        }

        return format;
    }

    public int getSampleRateInHz() {
        return this.sampleRate;
    }

    public int getChannelConfig() {
        switch(this.channels) {
            case 1:
                return 4;
            case 2:
            case 3:
            default:
                return 12;
            case 4:
                return 204;
            case 51:
                return 252;
        }
    }

    public int getAudioFormat() {
        // 8 bits maps to 3, 16 bits to 2, and any other width, BITSSAMPLE_FLOAT included, to 1.
        switch(this.bitsPerSample) {
            case 8:
                return 3;
            case 16:
                return 2;
            default:
                return 1;
        }
    }

    public PCMAudioFormat setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public PCMAudioFormat setChannels(int channels) {
        this.channels = channels;
        return this;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PCMAudioFormat)) {
            return false;
        } else {
            PCMAudioFormat tmp = (PCMAudioFormat)obj;
            // Compares all six fields, including avgBytesPerSecond, which holds whatever was
            // stored rather than a value derived from the others.
            return this.version == tmp.version && this.format == tmp.format && this.channels == tmp.channels && this.sampleRate == tmp.sampleRate && this.bitsPerSample == tmp.bitsPerSample && this.avgBytesPerSecond == tmp.avgBytesPerSecond;
        }
    }

    public void dump() {
        LogUtils.i("HQ", "PCMAudioFormat  version=" + this.version + ", format=" + this.format + ", channels=" + this.channels + ", sampleRate=" + this.sampleRate + ", bitsPerSample=" + this.bitsPerSample + ", avgBytesPerSecond=" + this.avgBytesPerSecond);
    }
}
