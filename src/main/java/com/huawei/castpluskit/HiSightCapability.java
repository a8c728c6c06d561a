/*
 * Holds the settings for a mirrored video stream and sends them between processes as a Parcelable.
 * The settings are the screen and video sizes, codec type, frame rate, GOP, DPI, a bitrate range,
 * a codec configure flag, a remote-control switch, and four typed maps of extra media-format
 * entries. The public constructor sets only the four sizes; every other field starts at its
 * declared default and changes through setters. writeToParcel and the private Parcel constructor,
 * which is reached through CREATOR, must keep the same field order: twelve ints, then the integer,
 * long, float and string maps, then the remote-control flag as an int.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class HiSightCapability implements Parcelable {
    /**
     * The Parcel framework uses this to rebuild an instance on the receiving side;
     * createFromParcel hands the parcel to the private constructor, so the read order is kept
     * there.
     */
    public static final Creator<HiSightCapability> CREATOR = new Creator<HiSightCapability>() {
        public HiSightCapability createFromParcel(Parcel parcel) {
            return new HiSightCapability(parcel);
        }

        public HiSightCapability[] newArray(int size) {
            return new HiSightCapability[size];
        }
    };
    private static final int DEFAULT_LENGTH = 16;
    /**
     * Equals 5 × 1024 × 1024. mVideoBitrate starts at this value.
     */
    private static final int DEFAULT_VIDEO_BITRATE = 5242880;
    private static final int DEFAULT_VIDEO_FPS = 30;
    private int mDisplayDpi;
    /**
     * This is true for instances built locally; a copy rebuilt from a parcel takes whatever value
     * the writer sent.
     */
    private boolean mIsSupportRemoteCtrl = true;
    /**
     * The minimum and maximum bitrate are zero until set, and the class does not compare them with
     * mVideoBitrate; it only stores and forwards the three values.
     */
    private int mMaxVideoBitrate = 0;
    private int mMediaCodecConfigureFlag = 0;
    /**
     * Extra format entries are split by value type so that each map can be parcelled as its own
     * map. Getters return these same map objects, so a caller who edits a returned map changes
     * this instance.
     */
    private HashMap<String, Float> mMediaFormatFloatMap = new HashMap();
    private HashMap<String, Integer> mMediaFormatIntegerMap = new HashMap();
    private HashMap<String, Long> mMediaFormatLongMap = new HashMap();
    private HashMap<String, String> mMediaFormatStringMap = new HashMap();
    private int mMinVideoBitrate = 0;
    private int mScreenHeight;
    private int mScreenWidth;
    private int mVideoBitrate = DEFAULT_VIDEO_BITRATE;
    private int mVideoCodecType = 1;
    private int mVideoFps = DEFAULT_VIDEO_FPS;
    /**
     * GOP and DPI stay 0 unless a setter or an incoming parcel gives them a value.
     */
    private int mVideoGop;
    private int mVideoHeight;
    private int mVideoWidth;

    /**
     * Only the sizes are passed in. For example, new HiSightCapability(1920, 1080, 1280, 720)
     * still has bitrate 5242880, fps 30, codec type 1, min and max bitrate 0, remote control on
     * and four empty maps.
     */
    public HiSightCapability(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        this.mScreenWidth = screenWidth;
        this.mScreenHeight = screenHeight;
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. If a field is added or moved
     * on only one side, every value after it lands in the wrong field.
     */
    private HiSightCapability(Parcel parcel) {
        boolean isSupportRemoteCtrl = true;
        this.mScreenWidth = parcel.readInt();
        this.mScreenHeight = parcel.readInt();
        this.mVideoWidth = parcel.readInt();
        this.mVideoHeight = parcel.readInt();
        this.mVideoCodecType = parcel.readInt();
        this.mVideoFps = parcel.readInt();
        this.mVideoGop = parcel.readInt();
        this.mDisplayDpi = parcel.readInt();
        this.mVideoBitrate = parcel.readInt();
        this.mMinVideoBitrate = parcel.readInt();
        this.mMaxVideoBitrate = parcel.readInt();
        this.mMediaCodecConfigureFlag = parcel.readInt();
        // The maps must be read as integer, long, float, then string, which is the order of the
        // writeMap calls.
        this.mMediaFormatIntegerMap = parcel.readHashMap(HashMap.class.getClassLoader());
        this.mMediaFormatLongMap = parcel.readHashMap(HashMap.class.getClassLoader());
        this.mMediaFormatFloatMap = parcel.readHashMap(HashMap.class.getClassLoader());
        this.mMediaFormatStringMap = parcel.readHashMap(HashMap.class.getClassLoader());
        // The flag travels as an int: exactly 1 means true, and any other value, including 0,
        // means false.
        if (parcel.readInt() != 1) {
            isSupportRemoteCtrl = false;
        }
        this.mIsSupportRemoteCtrl = isSupportRemoteCtrl;
    }

    public int describeContents() {
        return 0;
    }

    public int getDisplayDpi() {
        return this.mDisplayDpi;
    }

    public boolean getIsSupportRemoteCtrl() {
        return this.mIsSupportRemoteCtrl;
    }

    public int getMaxVideoBitrate() {
        return this.mMaxVideoBitrate;
    }

    public int getMediaCodecConfigureFlag() {
        return this.mMediaCodecConfigureFlag;
    }

    public HashMap<String, Float> getMediaFormatFloatMap() {
        return this.mMediaFormatFloatMap;
    }

    public HashMap<String, Integer> getMediaFormatIntegerMap() {
        return this.mMediaFormatIntegerMap;
    }

    public HashMap<String, Long> getMediaFormatLongMap() {
        return this.mMediaFormatLongMap;
    }

    public HashMap<String, String> getMediaFormatStringMap() {
        return this.mMediaFormatStringMap;
    }

    public int getMinVideoBitrate() {
        return this.mMinVideoBitrate;
    }

    public int getScreenHeight() {
        return this.mScreenHeight;
    }

    public int getScreenWidth() {
        return this.mScreenWidth;
    }

    public int getVideoBitrate() {
        return this.mVideoBitrate;
    }

    public int getVideoCodecType() {
        return this.mVideoCodecType;
    }

    public int getVideoFps() {
        return this.mVideoFps;
    }

    public int getVideoGop() {
        return this.mVideoGop;
    }

    public int getVideoHeight() {
        return this.mVideoHeight;
    }

    public int getVideoWidth() {
        return this.mVideoWidth;
    }

    public void setDisplayDpi(int displayDpi) {
        this.mDisplayDpi = displayDpi;
    }

    public void setIsSupportRemoteCtrl(boolean isSupportRemoteCtrl) {
        this.mIsSupportRemoteCtrl = isSupportRemoteCtrl;
    }

    public void setMaxVideoBitrate(int maxBitrate) {
        this.mMaxVideoBitrate = maxBitrate;
    }

    public void setMediaCodecConfigureFlag(int configureFlag) {
        this.mMediaCodecConfigureFlag = configureFlag;
    }

    /**
     * A null key is ignored with no error, and a repeated key replaces the earlier value.
     */
    public void setMediaFormatFloat(String key, float value) {
        if (key != null) {
            this.mMediaFormatFloatMap.put(key, Float.valueOf(value));
        }
    }

    public void setMediaFormatInteger(String key, int value) {
        if (key != null) {
            this.mMediaFormatIntegerMap.put(key, Integer.valueOf(value));
        }
    }

    public void setMediaFormatLong(String key, long value) {
        if (key != null) {
            this.mMediaFormatLongMap.put(key, Long.valueOf(value));
        }
    }

    /**
     * Unlike the numeric setters, this one also ignores a null value, so this setter never puts a
     * null into the string map.
     */
    public void setMediaFormatString(String key, String value) {
        if (key != null && value != null) {
            this.mMediaFormatStringMap.put(key, value);
        }
    }

    public void setMinVideoBitrate(int minBitrate) {
        this.mMinVideoBitrate = minBitrate;
    }

    public void setScreenHeight(int height) {
        this.mScreenHeight = height;
    }

    public void setScreenWidth(int width) {
        this.mScreenWidth = width;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.mVideoBitrate = videoBitrate;
    }

    public void setVideoCodecType(int videoCodecType) {
        this.mVideoCodecType = videoCodecType;
    }

    public void setVideoFps(int videoFps) {
        this.mVideoFps = videoFps;
    }

    public void setVideoGop(int videoGop) {
        this.mVideoGop = videoGop;
    }

    public void setVideoHeight(int height) {
        this.mVideoHeight = height;
    }

    public void setVideoWidth(int width) {
        this.mVideoWidth = width;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The text puts the sizes on two lines and the codec and bitrate fields after them; the
        // configure flag and the four media-format maps are not included.
        sb.append("HiSightCapability: screenWidth = ").append(this.mScreenWidth).append(",screenHeight = ").append(this.mScreenHeight).append(System.lineSeparator()).append("videoWidth = ").append(this.mVideoWidth).append(",videoHeight = ").append(this.mVideoHeight).append(System.lineSeparator()).append("videoCodecType = ").append(this.mVideoCodecType).append(",fps = ").append(this.mVideoFps).append(",gop = ").append(this.mVideoGop).append(",dpi = ").append(this.mDisplayDpi).append(",bitrate = ").append(this.mVideoBitrate).append(",minBitrate = ").append(this.mMinVideoBitrate).append(",maxBitrate = ").append(this.mMaxVideoBitrate).append(",mIsSupportRemoteCtrl = ").append(this.mIsSupportRemoteCtrl);
        return sb.toString();
    }

    /**
     * Writes fields in the same order the Parcel constructor reads them, so the two methods must
     * change together.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        boolean isSupportRemoteCtrl = true;
        parcel.writeInt(this.mScreenWidth);
        parcel.writeInt(this.mScreenHeight);
        parcel.writeInt(this.mVideoWidth);
        parcel.writeInt(this.mVideoHeight);
        parcel.writeInt(this.mVideoCodecType);
        parcel.writeInt(this.mVideoFps);
        parcel.writeInt(this.mVideoGop);
        parcel.writeInt(this.mDisplayDpi);
        parcel.writeInt(this.mVideoBitrate);
        parcel.writeInt(this.mMinVideoBitrate);
        parcel.writeInt(this.mMaxVideoBitrate);
        parcel.writeInt(this.mMediaCodecConfigureFlag);
        parcel.writeMap(this.mMediaFormatIntegerMap);
        parcel.writeMap(this.mMediaFormatLongMap);
        parcel.writeMap(this.mMediaFormatFloatMap);
        parcel.writeMap(this.mMediaFormatStringMap);
        // The boolean is written as 1 or 0, which is the form the reading constructor decodes.
        if (!this.mIsSupportRemoteCtrl) {
            isSupportRemoteCtrl = false;
        }
        parcel.writeInt(isSupportRemoteCtrl ? 1 : 0);
    }
}
