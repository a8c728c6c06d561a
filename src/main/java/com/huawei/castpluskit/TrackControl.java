/*
 * Holds which device, and which tracks on it, a play or pause request applies to, and parcels
 * those two fields.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Target of play / pause: the projection device id and a track flag (0 all tracks).
 */
public class TrackControl implements Parcelable {
    private String targetDeviceId;
    private int trackFlag;

    /**
     * trackFlag stays 0 until setTrackFlag is called, so a new instance targets all tracks.
     */
    public TrackControl(String targetDeviceId) {
        this.targetDeviceId = targetDeviceId;
    }

    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    public int getTrackFlag() {
        return trackFlag;
    }

    public void setTrackFlag(int trackFlag) {
        this.trackFlag = trackFlag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetDeviceId);
        dest.writeInt(trackFlag);
    }

    public static final Parcelable.Creator<TrackControl> CREATOR = new Parcelable.Creator<TrackControl>() {
        @Override
        public TrackControl createFromParcel(Parcel source) {
            // The id is read first to match writeToParcel. The flag is assigned to the field
            // directly because the constructor takes only the id.
            TrackControl trackControl = new TrackControl(source.readString());
            trackControl.trackFlag = source.readInt();
            return trackControl;
        }

        @Override
        public TrackControl[] newArray(int size) {
            return new TrackControl[size];
        }
    };
}
