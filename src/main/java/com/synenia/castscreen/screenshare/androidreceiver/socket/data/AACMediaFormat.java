/*
 * Holds an AAC stream's object type, sample rate and channel count, together with a two-byte
 * codec-specific data block. checkAndCreate unpacks these values from a packed header value. It
 * returns the caller's instance when nothing changed, or a new instance with rebuilt csd bytes
 * when something did. form reads the same values from a 20-byte block instead.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket.data;

import com.synenia.castscreen.screenshare.utils.TypeUtil;

import java.util.Arrays;

public class AACMediaFormat {
    private static final int VERSION_0 = 20;
    private static final int CHANNEL_MONO = 1;
    private static final int CHANNEL_STEREO = 2;
    private static final int CHANNEL_QUAD = 4;
    private static final int CHANNEL_5POINT1 = 51;
    /**
     * Indexed by the 4-bit sample-rate field, so all 16 entries cover indices 0 to 15 and the
     * lookup stays in bounds; indices 13 to 15 give a rate of 0.
     */
    private static final int SAMPLE_RATE_ARRAY[] = {
        96000,
        88200,
        64000,
        48000,
        44100,
        32000,
        24000,
        22050,
        16000,
        12000,
        11025,
        8000,
        7350,
        0, 0, 0
    };

    private int version;
    private int channels = 2;
    private int sampleRate = 44100;
    private int aacObject = 2;

    /**
     * The initializer gives each instance its own array, so checkAndCreate can overwrite a new
     * instance's bytes safely; the defaults equal what it builds for object 2, index 4 and 2
     * channels.
     */
    private byte csd[] = {0x12, 0x10};

    public static AACMediaFormat checkAndCreate(AACMediaFormat format, byte[] head, int offset) {
        int value = TypeUtil.byteArrayToInt(head, offset);
        // Bits 15-14 hold object type minus one, bits 13-10 the rate index and bits 8-6 the
        // channel count; for example 0x5080 gives object 2, index 4 (44100 Hz) and 2 channels.
        int aacobj = ((value & 0xC000) >> 14 & 0x03) + 1;
        int sampleIndex = (value & 0x3C00) >> 10;
        int sampleRate = SAMPLE_RATE_ARRAY[sampleIndex & 0x0F];
        int channels = (value & 0x01C0) >> 6;

        if (format == null || format.channels != channels || format.sampleRate != sampleRate || format.aacObject != aacobj) {
            format = new AACMediaFormat();
            format.aacObject = aacobj;
            format.sampleRate = sampleRate;
            format.channels = channels;
            // Packs object into bits 15-11, index into bits 10-7 and channels into bits 6-3;
            // object 2, index 4, 2 channels gives 0x1210, stored high byte first as {0x12, 0x10}.
            int data = (format.aacObject << 11) | (sampleIndex << 7) | (format.channels << 3);
            format.csd[1] = (byte) (data & 0x00FF);
            format.csd[0] = (byte) (data >> 8 & 0x00FF);
        }

        return format;
    }

    public static AACMediaFormat form(byte[] head, int offset) {
        AACMediaFormat format = new AACMediaFormat();
        // Requires 20 bytes from offset though only 18 are read; a null or short buffer returns
        // the defaults with version 0.
        if (head != null && offset >= 0 && offset <= head.length - 20) {
            format.version = TypeUtil.byteArrayToIntLE(head, offset + 0);
            format.channels = TypeUtil.byteArrayToIntLE(head, offset + 4);
            format.sampleRate = TypeUtil.byteArrayToIntLE(head, offset + 8);
            format.aacObject = TypeUtil.byteArrayToIntLE(head, offset + 12);
            format.csd = new byte[]{head[offset + 16], head[offset + 17]};
        }
        return format;
    }

    public int getSampleRateInHz() {
        return this.sampleRate;
    }

    /**
     * Counts 2, 3 and any unlisted value share the result 12.
     */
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
        return 2;
    }

    public AACMediaFormat setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public AACMediaFormat setChannels(int channels) {
        this.channels = channels;
        return this;
    }

    public int getChannels() {
        return this.channels;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getAacObject() {
        return this.aacObject;
    }

    public byte[] getCsd() {
        return this.csd;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof AACMediaFormat)) {
            return false;
        } else {
            AACMediaFormat tmp = (AACMediaFormat)obj;
            // version takes part, so a format from checkAndCreate (version 0) differs from one
            // read by form with a nonzero version even when the audio values match.
            return this.version == tmp.version && this.channels == tmp.channels && this.sampleRate == tmp.sampleRate && this.aacObject == tmp.aacObject && Arrays.equals(this.csd, tmp.csd);
        }
    }
}
