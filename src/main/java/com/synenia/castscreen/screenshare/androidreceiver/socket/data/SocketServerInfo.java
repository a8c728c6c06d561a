/*
 * Carries the server's OS type, version and name, app version, video and audio decoder types,
 * video resolution and a minimum client version. It maps these values to and from a 128-byte
 * record through the SocketDataBase cursor helpers, reading and writing the fields in the same
 * order.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket.data;

public class SocketServerInfo extends SocketDataBase {
    private int osType;             // 终端的类型
    private String osVersion;       // OS版本号
    private String osName;          // OS名称
    private int appVersion;         // App版本号
    private int videoDecoder;       // 视频解码器类型
    private int audioDecoder;       // 音频解码器类型
    private int videoResWidth;      // 视频分辨率宽
    private int videoResHeight;     // 视频分辨率高
    private int minClientVer;       // 需要的最小版本

    public SocketServerInfo() {
        // 128 = 4 + 4 + 32 + 64 string bytes + six four-byte ints; this is a multiple of 16, so
        // makeBytes adds no padding.
        super(128);
        videoDecoder = 0;
        audioDecoder = 0;
        // These defaults are what makeBytes writes unless setters change them; minClientVer stays
        // 0 until setMinClientVer or fromBytes sets it.
        videoResWidth = 1920;
        videoResHeight = 1080;
    }

    public void setMinClientVer(int minVer) {
        minClientVer = minVer;
    }

    @Override
    protected void fromBytes() {
        // Mirrors the order in toBytes; each value read here replaces the matching constructor
        // default.
        version = getIntValueLE();
        osType = getIntValueLE();
        osVersion = getStringValue(32);
        osName = getStringValue(64);
        appVersion = getIntValueLE();
        videoDecoder = getIntValueLE();
        audioDecoder = getIntValueLE();
        videoResWidth = getIntValueLE();
        videoResHeight = getIntValueLE();
        minClientVer = getIntValueLE();
    }

    @Override
    protected void toBytes() {
        saveIntValueLE(version);
        saveIntValueLE(osType);
        saveStringValue(osVersion, 32);
        saveStringValue(osName, 64);
        saveIntValueLE(appVersion);
        saveIntValueLE(videoDecoder);
        saveIntValueLE(audioDecoder);
        saveIntValueLE(videoResWidth);
        saveIntValueLE(videoResHeight);
        saveIntValueLE(minClientVer);
    }

    public int getOsType() {
        return osType;
    }

    public void setOsType(int osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getVideoDecoder() {
        return videoDecoder;
    }

    public void setVideoDecoder(int videoDecoder) {
        this.videoDecoder = videoDecoder;
    }

    public int getAudioDecoder() {
        return audioDecoder;
    }

    public void setAudioDecoder(int audioDecoder) {
        this.audioDecoder = audioDecoder;
    }

    public int getVideoResWidth() {
        return videoResWidth;
    }

    public void setVideoResWidth(int videoResWidth) {
        this.videoResWidth = videoResWidth;
    }

    public int getVideoResHeight() {
        return videoResHeight;
    }

    public void setVideoResHeight(int videoResHeight) {
        this.videoResHeight = videoResHeight;
    }

    public int getMinClientVer() {
        return minClientVer;
    }
}
