/*
 * Extends Event with an optional projection device. Its parcel token 1 lets Event.CREATOR pick
 * this subclass, and the device follows the base token and id behind a presence marker.
 */
package com.huawei.castpluskit;

import android.os.Parcel;

/**
 * A session state change (4003 connected, 4004 disconnected, 4005 playing, 4006 paused, ...) of
 * one projection device.
 */
public class ConnectionStatusEvent extends Event {
    private ProjectionDevice projectionDevice;

    public ConnectionStatusEvent(int state, ProjectionDevice device) {
        super(state);
        this.projectionDevice = device;
    }

    /**
     * Event.CREATOR has already consumed the token before this runs; super reads the id, and a 0
     * marker leaves the device null.
     */
    ConnectionStatusEvent(Parcel source) {
        super(source);
        if (source.readInt() != 0) {
            projectionDevice = ProjectionDevice.CREATOR.createFromParcel(source);
        }
    }

    public ProjectionDevice getProjectionDevice() {
        return projectionDevice;
    }

    @Override
    protected int getParcelToken() {
        return EVENT_PARCEL_TOKEN_CONNECTION_STATUS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The 1 or 0 marker lets a null device round-trip through the parcel.
        if (projectionDevice != null) {
            dest.writeInt(1);
            projectionDevice.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public String toString() {
        return "ConnectionStatusEvent{eventId=" + getEventId() + ", device=" + projectionDevice + "}";
    }
}
