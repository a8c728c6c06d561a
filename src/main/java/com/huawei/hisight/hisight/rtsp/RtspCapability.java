/*
 * Holds the capability values a local endpoint reports over RTSP: video format numbers, audio
 * codec, UIBC flags with generic, HIDC and vendor entry lists, a feature set, VTP mode, network
 * and player/media capability strings, and four typed parameter maps. Plain setters and getters
 * fill and read it. The list, set and map getters return the fields themselves, so callers add
 * entries in place rather than through setters. RtspEncoder reads these values through the getters
 * to build replies. setMediaSession is the one method that pushes state outward, into a
 * MediaFormats.
 */
package com.huawei.hisight.hisight.rtsp;

import com.huawei.hisight.hisight.media.MediaFormats;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class RtspCapability {
    /**
     * Written into the OPTIONS Require header and the his_version reply by RtspEncoder; the
     * constructor does not set it, so it stays 0.0 until setRatio is called.
     */
    private double mRatio;
    /**
     * Null until setMediaSession receives a non-null MediaFormats; getMediaSession returns
     * whatever was last set, including null.
     */
    private MediaFormats mMediaSession;
    /**
     * Copied into the media session as its extra int only when setMediaSession runs, so set it
     * first; a later setSessionId is not passed on.
     */
    private int mSessionId;
    private int mSinkType;
    private int mSourceType;
    private int mHeight;
    private int mWidth;
    private int mCodecs;
    private int mFps;
    private int mAudioCodecs;
    private int mGop;
    private int mBitrate;
    private int mMinBitrate;
    private int mMaxBitrate;
    private int mDpi;
    private int mScrHeight;
    private int mScrWidth;
    /**
     * Reported as wifi_frequency in the his_network_config reply, even when it is still 0.
     */
    private int mWifiFrequency;
    /**
     * Master switch for the remote-input reply: when false, RtspEncoder writes no
     * his_uibc_capability line at all, whatever the generic, HIDC and vendor flags say.
     */
    private boolean mUibcSupported;
    private boolean mGenericSupported;
    private boolean mHidcSupported;
    private boolean mVendorSupported;
    /**
     * Each list is written in list order, entries joined by a comma and a space, into the UIBC
     * reply line; callers fill the lists through the getters.
     */
    private LinkedList<String> mGenericCapList;
    private LinkedList<String> mHidcCapList;
    private LinkedList<String> mVendorCapList;
    /**
     * A HashSet, so duplicate values collapse and the order of input_feature_set values in the
     * reply follows hash iteration, not insertion.
     */
    private Set<Integer> mFeatureSet;
    /**
     * 0 means VTP is off; 1 is reported as supported and any other non-zero value as supportAV.
     */
    private int mVtpMode;
    private int mServerPort;
    /**
     * Null means the matching reply field is left out and a warning is logged.
     */
    private String mPlayerControllerCapability = null;
    private String mMediaCapability = null;
    /**
     * Typed key/value parameters handed to the media session by setMediaSession; each setter
     * replaces the whole map rather than merging entries.
     */
    private HashMap<String, Integer> mIntParams;
    private HashMap<String, Long> mLongParams;
    private HashMap<String, Float> mFloatParams;
    private HashMap<String, String> mStringParams;

    /**
     * Starts from 1920 wide by 720 high, 30 fps, GOP 30, codec and audio codec 1, zero bitrates,
     * DPI and screen size, every remote-input flag off and empty containers; mRatio, mSourceType
     * and mServerPort keep Java's zero defaults and mMediaSession stays null.
     */
    public RtspCapability() {
        mSinkType = 0;

        mHeight = 720;
        mWidth = 1920;
        mCodecs = 1;
        mFps = 30;
        mAudioCodecs = 1;
        mGop = 30;
        mBitrate = 0;
        mMinBitrate = 0;
        mMaxBitrate = 0;
        mDpi = 0;
        mScrHeight = 0;
        mScrWidth = 0;
        mWifiFrequency = 0;
        mUibcSupported = false;
        mGenericSupported = false;
        mHidcSupported = false;
        mVendorSupported = false;
        mGenericCapList = new LinkedList<>();
        mHidcCapList = new LinkedList<>();
        mVendorCapList = new LinkedList<>();
        mFeatureSet = new HashSet<>();
        mVtpMode = 0;
        mSessionId = 0;
        mIntParams = new HashMap<>();
        mLongParams = new HashMap<>();
        mFloatParams = new HashMap<>();
        mStringParams = new HashMap<>();
    }

    public void setRatio(double ratio) {
        mRatio = ratio;
    }

    public double getRatio() {
        return mRatio;
    }

    public void setSinkType(int type) {
        mSinkType = type;
    }

    public int getSinkType() {
        return mSinkType;
    }

    public void setSourceType(int type) {
        mSourceType = type;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setCodecs(int codecs) {
        mCodecs = codecs;
    }

    public int getCodecs() {
        return mCodecs;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    public int getFps() {
        return mFps;
    }

    public void setGop(int gop) {
        mGop = gop;
    }

    public int getGop() {
        return mGop;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setMinBitrate(int minBitrate) {
        mMinBitrate = minBitrate;
    }

    public int getMinBitrate() {
        return mMinBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        mMaxBitrate = maxBitrate;
    }

    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    public void setDpi(int dpi) {
        mDpi = dpi;
    }

    public int getDpi() {
        return mDpi;
    }

    public void setScrHeight(int mScrHeight) {
        this.mScrHeight = mScrHeight;
    }

    public void setScrWidth(int mScrWidth) {
        this.mScrWidth = mScrWidth;
    }

    public int getWifiFrequency() {
        return mWifiFrequency;
    }

    public void setWifiFrequency(int mWifiFrequency) {
        this.mWifiFrequency = mWifiFrequency;
    }

    public void setAudioCodecs(int codecs) {
        mAudioCodecs = codecs;
    }

    public int getAudioCodecs() {
        return mAudioCodecs;
    }

    public void setUibcSupported(boolean support) {
        mUibcSupported = support;
    }

    public boolean isUibcSupported() {
        return mUibcSupported;
    }

    public void setGenericSupported(boolean support) {
        mGenericSupported = support;
    }

    public boolean isGenericSupported() {
        return mGenericSupported;
    }

    public void setHidcSupported(boolean support) {
        mHidcSupported = support;
    }

    public boolean isHidcSupported() {
        return mHidcSupported;
    }

    public void setVendorSupported(boolean support) {
        mVendorSupported = support;
    }

    public boolean isVendorSupported() {
        return mVendorSupported;
    }

    /**
     * Clears the three lists in place rather than replacing them, so list references taken earlier
     * from the getters see them empty; video, VTP and feature values are left untouched.
     */
    public void clearCapabilities() {
        setUibcSupported(false);
        setGenericSupported(false);
        getGenericCapList().clear();
        setHidcSupported(false);
        getHidcCapList().clear();
        setVendorSupported(false);
        getVendorCapList().clear();
    }

    public LinkedList<String> getGenericCapList() {
        return mGenericCapList;
    }

    public LinkedList<String> getHidcCapList() {
        return mHidcCapList;
    }

    public LinkedList<String> getVendorCapList() {
        return mVendorCapList;
    }

    /**
     * Returns the live set, so adding to it changes what the next his_feature reply lists.
     */
    public Set<Integer> getFeatureSet() {
        return mFeatureSet;
    }

    public void setVtpMode(int vtpMode) {
        this.mVtpMode = vtpMode;
    }

    public int getVtpMode() {
        return mVtpMode;
    }

    /**
     * True for any non-zero mode, including negative values.
     */
    public boolean isVtpEnabled() {
        return mVtpMode != 0;
    }

    public void setServerPort(int serverPort) {
        mServerPort = serverPort;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public int getScrHeight() {
        return mScrHeight;
    }

    public int getScrWidth() {
        return mScrWidth;
    }

    public void setPlayerControllerCapability(String playerControllerCapability) {
        this.mPlayerControllerCapability = playerControllerCapability;
    }

    public String getPlayerControllerCapability() {
        return mPlayerControllerCapability;
    }

    public void setMediaCapability(String mediaCapability) {
        this.mMediaCapability = mediaCapability;
    }

    public String getMediaCapability() {
        return mMediaCapability;
    }

    /**
     * One-line summary; the first flag is the UIBC switch. With UIBC and generic on, two generic
     * entries and the rest off, it yields RemoteControl true,generic=true,
     * size=2,hidc=false,size=0,vendor=false,size=0.
     */
    public String describeRemoteControl() {
        return "RemoteControl " + isUibcSupported()
                + ","
                + "generic=" + isGenericSupported()
                + ", size=" + getGenericCapList().size()
                + ","
                + "hidc=" + isHidcSupported()
                + ",size=" + getHidcCapList().size()
                + ","
                + "vendor=" + isVendorSupported()
                + ",size=" + getVendorCapList().size();
    }

    /**
     * Summary of the video fields in a comma-separated layout; the form sent to peers is built
     * separately by RtspEncoder.encapVideoFormats.
     */
    public String describeVideoParams() {
        String videoCapList = "codecs " + mCodecs
                + ",fps " + mFps
                + ",gop " + mGop
                + ",bitrate " + mBitrate
                + ",min-bitrate " + mMinBitrate
                + ",max-bitrate " + mMaxBitrate
                + ",dpi " + mDpi
                + ",scr-width" + mScrWidth
                + ",scr-height" + mScrHeight
                + ",width" + mWidth
                + ",height " + mHeight;
        return videoCapList;
    }

    public MediaFormats getMediaSession() {
        return mMediaSession;
    }

    /**
     * Stores the argument even when it is null, but pushes the session id and the four current
     * parameter maps only into a non-null session; a map replaced later through a setter reaches
     * the session only if this is called again.
     */
    public void setMediaSession(MediaFormats mediaSession) {
        mMediaSession = mediaSession;
        if (mediaSession != null) {
            mediaSession.setExtraInt(getSessionId());
            mMediaSession.setIntParams(getIntParams());
            mMediaSession.setFloatParams(getFloatParams());
            mMediaSession.setLongParams(getLongParams());
            mMediaSession.setStringParams(getStringParams());
        }
    }

    public void setSessionId(int sessionId) {
        mSessionId = sessionId;
    }

    public int getSessionId() {
        return mSessionId;
    }

    public HashMap<String, Integer> getIntParams() {
        return mIntParams;
    }

    public void setIntParams(HashMap unused) {
        mIntParams = unused;
    }

    public HashMap<String, Long> getLongParams() {
        return mLongParams;
    }

    public void setLongParams(HashMap unused) {
        mLongParams = unused;
    }

    public HashMap<String, Float> getFloatParams() {
        return mFloatParams;
    }

    public void setFloatParams(HashMap unused) {
        mFloatParams = unused;
    }

    public HashMap<String, String> getStringParams() {
        return mStringParams;
    }

    public void setStringParams(HashMap unused) {
        mStringParams = unused;
    }
}
