/*
 * Carries the client's OS type, OS version and name, app and HID versions and user name for the
 * socket exchange. It maps them to and from a fixed 176-byte record through the SocketDataBase
 * cursor helpers.
 */
package com.synenia.castscreen.screenshare.androidreceiver.socket.data;

public class SocketClientInfo extends SocketDataBase {
    // client 信息
    private int osType;             // 终端的类型
    private String osVersion;       // OS版本号
    private String osName;          // OS名称
    private int appVersion;         // App版本号
    private int hidVersion;         // hid版本号
    private String userName;        // 用户名

    public SocketClientInfo() {
        // 176 = 4 version + 4 osType + 32 + 64 string bytes + 4 + 4 + 64; this is already a
        // multiple of 16, so makeBytes adds no padding.
        super(176);
    }

    @Override
    protected void fromBytes() {
        // The read order must match toBytes field for field, because each helper advances the
        // shared cursor by a fixed width.
        version = getIntValueLE();
        osType = getIntValueLE();
        osVersion = getStringValue(32);
        osName = getStringValue(64);
        appVersion = getIntValueLE();
        hidVersion = getIntValueLE();
        userName = getStringValue(64);
    }

    @Override
    protected void toBytes() {
        saveIntValueLE(version);
        saveIntValueLE(osType);
        saveStringValue(osVersion, 32);
        saveStringValue(osName, 64);
        saveIntValueLE(appVersion);
        saveIntValueLE(hidVersion);
        saveStringValue(userName, 64);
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

    public int getHidVersion() {
        return hidVersion;
    }

    public void setHidVersion(int hidVersion) {
        this.hidVersion = hidVersion;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
