/*
 * Bundles an optional projection device, a PIN string and a network quality number into one
 * Parcelable; instances start empty, are filled through setters and are then sent whole. The
 * device goes first behind a 1 or 0 presence marker, followed by the PIN and the quality, and the
 * private Parcel constructor reads them in that same order.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a display event (4010 show PIN, 4011 disconnect, 4012 establishing, 4013 stream error,
 * 4014 confirm connect, 4015 auto PIN) carries to the client.
 */
public class DisplayInfo implements Parcelable {
    private ProjectionDevice projectionDevice;
    private String pinCode;
    private int networkQuality;

    /**
     * Every field starts unset: device and PIN are null, and quality is 0.
     */
    public DisplayInfo() {
    }

    private DisplayInfo(Parcel source) {
        // A 0 marker leaves projectionDevice null and moves straight on to the PIN. The PIN needs
        // no marker because writeString already carries null.
        if (source.readInt() != 0) {
            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(source);
        }
        pinCode = source.readString();
        networkQuality = source.readInt();
    }

    public ProjectionDevice getProjectionDevice() {
        return projectionDevice;
    }

    public void setProjectionDevice(ProjectionDevice projectionDevice) {
        this.projectionDevice = projectionDevice;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public int getNetworkQuality() {
        return networkQuality;
    }

    public void setNetworkQuality(int networkQuality) {
        this.networkQuality = networkQuality;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (projectionDevice != null) {
            dest.writeInt(1);
            projectionDevice.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(pinCode);
        dest.writeInt(networkQuality);
    }

    @Override
    public String toString() {
        // The PIN code is deliberately left out of the text.
        return "DisplayInfo{device=" + projectionDevice + ", networkQuality=" + networkQuality + "}";
    }

    public static final Parcelable.Creator<DisplayInfo> CREATOR = new Parcelable.Creator<DisplayInfo>() {
        @Override
        public DisplayInfo createFromParcel(Parcel source) {
            return new DisplayInfo(source);
        }

        @Override
        public DisplayInfo[] newArray(int size) {
            return new DisplayInfo[size];
        }
    };
}
