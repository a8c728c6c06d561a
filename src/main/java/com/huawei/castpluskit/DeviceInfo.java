/*
 * Holds the sink's advertised identity as a Parcelable. Name, id and type are fixed at
 * construction, while capability, auth data, trigger type and product id are set afterwards
 * through setters. writeToParcel and the private Parcel constructor must keep the same seven-field
 * order, with strings and ints interleaved. equals and hashCode compare all seven fields, so two
 * separately built instances with the same values are equal.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * How the sink advertises itself (argument of setDiscoverable): name, nearby id (at most 64
 * characters) and type, the capability sent as service data, the PIN source, the trigger type
 * (0 unknown, 1 user, 2 auto, 3 user with password) and the product id.
 */
public class DeviceInfo implements Parcelable {
    private String deviceName;
    private String deviceId;
    private int deviceType;
    private int capability;
    private String authData;
    private int triggerType;
    private String productId;

    /**
     * The setter-backed fields start at defaults: capability and triggerType are 0, and authData
     * and productId are null.
     */
    public DeviceInfo(String deviceName, String deviceId, int deviceType) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    /**
     * Reads in the exact sequence writeToParcel writes: string, string, int, int, string, int,
     * string. Swapping any two reads would misread every field after them.
     */
    private DeviceInfo(Parcel source) {
        deviceName = source.readString();
        deviceId = source.readString();
        deviceType = source.readInt();
        capability = source.readInt();
        authData = source.readString();
        triggerType = source.readInt();
        productId = source.readString();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getCapability() {
        return capability;
    }

    public void setCapability(int capability) {
        this.capability = capability;
    }

    public String getAuthData() {
        return authData;
    }

    public void setAuthData(String authData) {
        this.authData = authData;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) o;
        // Objects.equals treats two null strings as equal, so instances that never had authData or
        // productId set still match.
        return deviceType == other.deviceType && capability == other.capability && triggerType == other.triggerType
                && Objects.equals(deviceName, other.deviceName) && Objects.equals(deviceId, other.deviceId)
                && Objects.equals(authData, other.authData) && Objects.equals(productId, other.productId);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal objects get equal hash codes. A setter
        // call changes the hash, so an instance used as a hash key should not be modified
        // afterwards.
        return Objects.hash(deviceName, deviceId, deviceType, capability, authData, triggerType, productId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null string is written as null here and reads back as null.
        dest.writeString(deviceName);
        dest.writeString(deviceId);
        dest.writeInt(deviceType);
        dest.writeInt(capability);
        dest.writeString(authData);
        dest.writeInt(triggerType);
        dest.writeString(productId);
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
