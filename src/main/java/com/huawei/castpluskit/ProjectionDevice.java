package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * projection device, used by screen cast device what to cast to projection device
 */
public class ProjectionDevice implements Parcelable {
    /**
     * Log tag; nothing in this class reads it.
     */
    private static final String TAG = "ProjectionDevice";

    private String mDeviceName;
    private String mIndication;
    private int mDeviceType;
    private int mDeviceSubtype;
    private int mConnectType;
    private int mAuthMode;
    /**
     * mAuthMode and mAuthTime are not part of the parcel format, so a device rebuilt by CREATOR
     * has both at 0.
     */
    private long mAuthTime;

    /**
     * common device, can be base or capable device type
     */
    public static final int BASE = 0x1;
    /**
     * the device is based on Miracast capable
     */
    public static final int CAPABILITY_MIRACAST = BASE << 0x0;
    /**
     * the device is Huawei Mirror capable
     */
    public static final int CAPABILITY_HW_MIRROR = BASE << 0x1;
    /**
     * the device is based on Google Chromecast capable
     */
    public static final int CAPABILITY_CHROMECAST = BASE << 0x4;
    /**
     * the device is based on DLNA capable
     */
    public static final int CAPABILITY_DLNA_OVER_LAN = BASE << 0x2;
    /**
     * the device is based on DLNA capable,moreover,it also is based on P2P capable
     */
    public static final int CAPABILITY_DLNA_OVER_P2P = BASE << 0x3;

    /**
     * the device is based on DLNA capable,moreover,it also is based on HISIGHT
     */
    public static final int CAPABILITY_HISIGHT = BASE << 0x5;

    /**
     * unknown striped cap
     */
    public static final int CAPABILITY_UNSPEC = 0;

    /**
     * type of unknown device
     */
    public static final int TYPE_OTHERS = 0;
    /**
     * type of intelligent pad,such like Huawei pad
     */
    public static final int TYPE_SUB_PAD_HUAWEI = 0;
    /**
     * type of Screen Player
     */
    public static final int TYPE_SCREEN_PLAYER = 1;
    /**
     * type of Huawei TV
     */
    public static final int TYPE_HW_TV = 2;
    /**
     * type of Sound Box
     */

    public static final int TYPE_SOUND_BOX = 3;
    /**
     * type of HiCar
     */
    public static final int TYPE_HISIGHT_HICAR = 4;

    /**
     * type of MateBook
     */
    public static final int TYPE_HISIGHT_MATEBOOK = 5;

    /**
     * type of HiSight Pad
     */
    public static final int TYPE_HISIGHT_PAD = 6;

    /**
     * type of Cast+
     */
    public static final int TYPE_HISIGHT_CAST_PLUS = 7;

    /**
     * The cast light device
     */
    public static final int DEVICE_HISIGHT_CAST_LIGHT = 8;

    /**
     * hisight device UNF
     */
    public static final int DEVICE_HISIGHT_SMART_SCREEN_UNF = 9;

    /**
     * available connection on single connection device
     */
    public static final int TYPE_1_TO_1 = 0;

    /**
     * available connection on multiple connection device
     */
    public static final int TYPE_1_TO_MANY = 1;

    private static final int MIN_PORT = 0;
    private static final int MAX_PORT = 65535;

    /**
     * Illegal port value
     */
    public static final int INVALID_PORT = -1;
    /**
     * Keys shorter than this many bytes are refused by setSessionKey, which leaves mSessionKeys
     * unchanged.
     */
    private static final int SESSION_KEY_MIN_LEN = 16;
    private String mLocalIpAddress = null;
    private String mRemoteIpAddress = null;
    /**
     * The port starts as INVALID_PORT, so isValidDevice stays false until setSocketPort accepts a
     * value.
     */
    private int mRemotePort = INVALID_PORT;

    private byte[] mSessionKeys;

    public static final Creator<ProjectionDevice> CREATOR = new Creator<ProjectionDevice>() {
        @Override
        public ProjectionDevice createFromParcel(Parcel source) {
            // Read order must match writeToParcel exactly: name, id, type, subtype, connect type,
            // local IP, remote IP, port, session key.
            String deviceName = source.readString();
            String id = source.readString();
            int type = source.readInt();
            int subtype = source.readInt();
            int connectType = source.readInt();
            String localIp = source.readString();
            String remoteIp = source.readString();
            int port = source.readInt();
            byte[] sessionKey = source.createByteArray();
            // The values go through the five-argument constructor and the setters, so the
            // connect-type rule is applied again on this side. An IP, port or key that the setters
            // refuse leaves that field at its default (null, INVALID_PORT, null) and does not
            // abort the read.
            ProjectionDevice device = new ProjectionDevice(deviceName, id, type, subtype,
                    connectType);
            device.setLocalIpAddress(localIp);
            device.setRemoteIpAddress(remoteIp);
            device.setSocketPort(port);
            device.setSessionKey(sessionKey);
            return device;
        }

        @Override
        public ProjectionDevice[] newArray(int size) {
            return new ProjectionDevice[size];
        }
    };

    /**
     * constructor for ProjectionDevice
     *
     * @param deviceName remote device name
     * @param indication remote device uniqueness identification
     * @param deviceType remote device type, below types are supported on current
     *            {@link #TYPE_SUB_PAD_HUAWEI, #TYPE_HW_TV,
     *            #TYPE_SCREEN_PLAYER, #TYPE_SOUND_BOX , #TYPE_HISIGHT_HICAR}
     */
    public ProjectionDevice(String deviceName, String indication, int deviceType) {
        // Defaults to CAPABILITY_UNSPEC and TYPE_1_TO_1.
        this(deviceName, indication, deviceType, CAPABILITY_UNSPEC, TYPE_1_TO_1);
    }

    /**
     * constructor for special projection device
     *
     * @param deviceName remote device name
     * @param indication remote device uniqueness identification
     * @param deviceType remote device type, below types are supported on current
     *            {@link #TYPE_SUB_PAD_HUAWEI, #TYPE_HW_TV,
     *            #TYPE_SCREEN_PLAYER, #TYPE_SOUND_BOX , #TYPE_HISIGHT_HICAR}
     * @param subtype remote device striped caps {@link #CAPABILITY_HISIGHT,
     *            #CAPABILITY_CHROMECAST, #CAPABILITY_MIRACAST, #CAPABILITY_HW_MIRROR,
     *            #CAPABILITY_DLNA_OVER_P2P, #CAPABILITY_DLNA_OVER_LAN}
     * @param connectType projection device connect type include below types
     *            {@link #TYPE_1_TO_1,#TYPE_1_TO_MANY}
     */
    public ProjectionDevice(String deviceName, String indication, int deviceType, int subtype,
            int connectType) {
        mDeviceName = deviceName;
        mIndication = indication;
        mDeviceType = deviceType;
        mDeviceSubtype = subtype;
        // 1 -> many connections are only kept for MateBook and HiCar devices
        if ((connectType == TYPE_1_TO_MANY)
                && (deviceType == TYPE_HISIGHT_MATEBOOK || deviceType == TYPE_HISIGHT_HICAR)) {
            mConnectType = connectType;
        } else {
            // Any other combination is stored as one-to-one. For example, TYPE_1_TO_MANY with
            // TYPE_HW_TV ends up here, so getConnectType can differ from the argument.
            mConnectType = TYPE_1_TO_1;
        }
    }

    /**
     * get the remote device name
     *
     * @return a name of remote device
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * get the remote device uniqueness identification, each device has only one uniqueness
     * identification
     *
     * @return id of remote device
     */
    public String getDeviceId() {
        return mIndication;
    }

    /**
     * get the remote device type
     *
     * @return int type of device
     */
    public int getDeviceType() {
        return mDeviceType;
    }

    public int getDeviceSubtype() {
        return mDeviceSubtype;
    }

    /**
     * get the remote device support type {@link #TYPE_1_TO_1,#TYPE_1_TO_MANY}
     *
     * @return remote device connect type
     */
    public int getConnectType() {
        return mConnectType;
    }

    /**
     * get the remote authenticaion mode,some device allow to bypass authentication
     *
     * @return auth mode
     */
    public int getAuthMode() {
        return mAuthMode;
    }

    /**
     * get the authenticaion time,this is used for some fixed platform to prevent device authentication frequently
     *
     * @return auth time
     */
    public long getAuthTime() {
        return mAuthTime;
    }

    /**
     * get local phone ip address
     *
     * @return local ip address
     */
    public String getLocalIpAddress() {
        return this.mLocalIpAddress;
    }

    /**
     * get remote device ip address
     *
     * @return remote ip address
     */
    public String getRemoteIpAddress() {
        return this.mRemoteIpAddress;
    }

    /**
     * get remote device session key
     *
     * @return session key, will not be less than 16 bytes
     */
    public byte[] getSessionKey() {
        return this.mSessionKeys;
    }

    /**
     * get remote device socket port
     *
     * @return socket port, range(1~65535), or INVALID_PORT if not set
     */
    public int getSocketPort() {
        return this.mRemotePort;
    }

    /**
     * Change the remote device name
     *
     * @param remoteName the remote device name
     * @return true if the remote name has been changed successful
     */
    public boolean setRemoteName(String remoteName) {
        // remoteName must be non-null. An empty name is refused and the previous name is kept.
        if (remoteName.isEmpty()) {
            return false;
        }
        this.mDeviceName = remoteName;
        return true;
    }

    /**
     * Change the remote device id
     *
     * @param id the remote device id
     * @return true if the remote id has been changed successful
     */
    public boolean setRemoteDeviceId(String id) {
        // id must be non-null. An empty id is refused and the previous id is kept.
        if (id.isEmpty()) {
            return false;
        }
        this.mIndication = id;
        return true;
    }

    /**
     * Set the remote authenticaion mode,some device allow to bypass authentication
     *
     * @param mode enable secure strict mode
     */
    public void setAuthMode(int mode) {
        this.mAuthMode = mode;
    }

    /**
     * Set the authenticaion time,this is used for some fixed platform to prevent device authentication frequently
     *
     * @param time last success authencation device
     */
    public void setAuthTime(long time) {
        this.mAuthTime = time;
    }

    /**
     * set local phone ip address
     *
     * @param ipAddress phone ip address
     * @return true if set successful, else return false
     */
    public boolean setLocalIpAddress(String ipAddress) {
        // A null, empty or malformed address is refused and the previous value is kept.
        if (!isIpLegal(ipAddress)) {
            return false;
        }
        this.mLocalIpAddress = ipAddress;
        return true;
    }

    /**
     * set remote device ip address
     *
     * @param ipAddress remote device ip address
     * @return true if set successful, else return false
     */
    public boolean setRemoteIpAddress(String ipAddress) {
        if (!isIpLegal(ipAddress)) {
            return false;
        }
        this.mRemoteIpAddress = ipAddress;
        return true;
    }

    /**
     * set remote device session key
     *
     * @param sessionKey the session key, not less than 16 bytes
     * @return true if set successful, else return false
     */
    public boolean setSessionKey(byte[] sessionKey) {
        if (sessionKey == null || sessionKey.length < SESSION_KEY_MIN_LEN) {
            return false;
        }
        // Stores a copy, so later writes to the caller's array do not change the stored key.
        this.mSessionKeys = new byte[sessionKey.length];
        System.arraycopy(sessionKey, 0, this.mSessionKeys, 0, this.mSessionKeys.length);
        return true;
    }

    /**
     * set remote device socket port
     *
     * @param port socket port(1~65535)
     * @return true if set successful, else return false
     */
    public boolean setSocketPort(int port) {
        // Only 1..65535 is accepted. 0 (MIN_PORT itself), negatives and 65536 return false and
        // leave the port unchanged.
        if (port <= MIN_PORT || port > MAX_PORT) {
            return false;
        }
        this.mRemotePort = port;
        return true;
    }

    /**
     * judge the status of device connect information whether or not correct
     *
     * @return true if has set a correct device ip and port
     */
    public boolean isValidDevice() {
        // Checking port != INVALID_PORT is enough, because setSocketPort only ever stores values
        // in 1..65535.
        return isIpLegal(mLocalIpAddress) && isIpLegal(mRemoteIpAddress)
                && mRemotePort != INVALID_PORT;
    }

    private static boolean isIpLegal(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        Pattern pattern = Pattern.compile(
                "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(00?\\d|1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.find();
    }

    @Override
    public String toString() {
        // Prints only the name and type; the id, addresses and session key are left out of the
        // text.
        return "ProjectionDevice[ name: " + mDeviceName + ", deviceType:" + mDeviceType + "]";
    }

    @Override
    public boolean equals(Object obj) {
        // Two devices are equal when both name and id match. Addresses, port, key, type and auth
        // fields are ignored. If the argument's name or id is null, the result is false.
        if (obj instanceof ProjectionDevice) {
            ProjectionDevice device = (ProjectionDevice) obj;
            if (device.mDeviceName != null && device.mDeviceName.equals(mDeviceName)) {
                if (device.mIndication != null && device.mIndication.equals(mIndication)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the id. This is consistent with equals, because equal devices always share the
        // same id.
        return mIndication.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here defines the parcel format read back by CREATOR; change both together.
        dest.writeString(mDeviceName);
        dest.writeString(mIndication);
        dest.writeInt(mDeviceType);
        dest.writeInt(mDeviceSubtype);
        dest.writeInt(mConnectType);
        dest.writeString(mLocalIpAddress);
        dest.writeString(mRemoteIpAddress);
        dest.writeInt(mRemotePort);
        // A null key is written as a null array. createByteArray then returns null, and
        // setSessionKey refuses it on the reading side.
        dest.writeByteArray(mSessionKeys);
    }
}
