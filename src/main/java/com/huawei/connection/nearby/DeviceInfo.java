/*
 * Value object for one discovered device, unchanged after construction and passed through Parcels,
 * for example in the typed lists that DiscoveryCallback delivers.
 */
package com.huawei.connection.nearby;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by nearby discovery: its id (UDID JSON), name and type.
 */
public class DeviceInfo implements Parcelable {
    private String deviceId;
    private String deviceName;
    private int deviceType;

    public DeviceInfo(String deviceId, String deviceName, int deviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeInt(deviceType);
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the three reads happen in the order
            // writeToParcel wrote id, name and type. Reordering the constructor parameters could
            // silently swap fields.
            return new DeviceInfo(source.readString(), source.readString(), source.readInt());
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
