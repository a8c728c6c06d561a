/*
 * Turns one scroll MotionEvent into a wheel event and carries it across a Parcel. The public
 * constructor picks the axis, the direction and a capped distance. writeToParcel writes a type
 * token before the fields, so the two ways of reading back differ: CREATOR consumes the token
 * itself, while createFromParcelBody expects the caller to have read it already. Both then rely on
 * the private Parcel constructor reading the fields in exactly the order writeToParcel writes
 * them.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;

/**
 * A scroll (MotionEvent.ACTION_SCROLL) sent to the source as a generic input wheel event: type 1
 * vertical or 2 horizontal, direction bit (1 when the axis value is negative), distance in
 * scroll units and the pointer position on the surface.
 */
public class RemoteCtrlWheelEvent extends RemoteCtrlEvent implements Parcelable {
    private static final int WHEEL_TYPE_VERTICAL = 1;
    private static final int WHEEL_TYPE_HORIZONTAL = 2;

    private long eventTime;
    private int wheelType;
    private int wheelDirection;
    private int wheelDistance;
    private double coordinateX;
    private double coordinateY;

    public RemoteCtrlWheelEvent(MotionEvent motionEvent) {
        float vertical = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
        float value = vertical;
        wheelType = WHEEL_TYPE_VERTICAL;
        // The vertical axis wins whenever it is non-zero, and only an exactly zero vertical value
        // falls back to horizontal. So when both axes are zero the event is horizontal, with
        // direction 0 and distance 0.
        if (vertical == 0) {
            value = motionEvent.getAxisValue(MotionEvent.AXIS_HSCROLL);
            wheelType = WHEEL_TYPE_HORIZONTAL;
        }
        wheelDirection = value < 0 ? 1 : 0;
        // Distance is the rounded magnitude, capped at 65535. A value of -1.6 gives direction 1
        // and distance 2, and 70000.4 gives 65535.
        wheelDistance = Math.min(Math.round(Math.abs(value)), 0xFFFF);
        coordinateX = motionEvent.getX();
        coordinateY = motionEvent.getY();
        eventTime = motionEvent.getEventTime();
    }

    /**
     * Reads the body without the token, so the order must stay identical to writeToParcel after
     * its first int.
     */
    private RemoteCtrlWheelEvent(Parcel source) {
        eventTime = source.readLong();
        wheelType = source.readInt();
        wheelDirection = source.readInt();
        wheelDistance = source.readInt();
        coordinateX = source.readDouble();
        coordinateY = source.readDouble();
    }

    @Override
    public long getEventTime() {
        return eventTime;
    }

    @Override
    public boolean isGenricInputEvent() {
        return true;
    }

    public int getWheelType() {
        return wheelType;
    }

    public int getWheelDirection() {
        return wheelDirection;
    }

    public int getWheelDistance() {
        return wheelDistance;
    }

    public double getCoordinateX() {
        return coordinateX;
    }

    public double getCoordinateY() {
        return coordinateY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(REMOTE_CTRL_PARCEL_TOKEN_WHEEL_EVENT);
        dest.writeLong(eventTime);
        dest.writeInt(wheelType);
        dest.writeInt(wheelDirection);
        dest.writeInt(wheelDistance);
        dest.writeDouble(coordinateX);
        dest.writeDouble(coordinateY);
    }

    public static final Parcelable.Creator<RemoteCtrlWheelEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlWheelEvent>() {
        @Override
        public RemoteCtrlWheelEvent createFromParcel(Parcel source) {
            // skip the event token
            source.readInt();
            return new RemoteCtrlWheelEvent(source);
        }

        @Override
        public RemoteCtrlWheelEvent[] newArray(int size) {
            return new RemoteCtrlWheelEvent[size];
        }
    };

    /**
     * Use this only when the token has already been read from the parcel. On a parcel that still
     * holds the token, every field would be read out of position.
     */
    public static RemoteCtrlWheelEvent createFromParcelBody(Parcel source) {
        return new RemoteCtrlWheelEvent(source);
    }
}
