package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a remote control virtual key event, contains the action and its coordinates
 */
public class RemoteCtrlVirtualKeyEvent extends RemoteCtrlEvent implements Parcelable {
    /**
     * back key action
     */
    public static final int ACTION_BACK = 0;

    /**
     * home key action
     */
    public static final int ACTION_HOME = 1;

    /**
     * recent app key action
     */
    public static final int ACTION_RECENT_APP = 2;

    /**
     * quick setting key action
     */
    public static final int ACTION_QUICK_SETTING = 3;

    /**
     * Expected to be one of the ACTION_* constants; no setter or constructor checks the value.
     */
    private int mAction;
    private double mCoordinateX;
    private double mCoordinateY;

    /**
     * Expects the parcel to be positioned just past the token. The read order must match
     * writeToParcel: action, x, y.
     */
    private RemoteCtrlVirtualKeyEvent(Parcel source) {
        mAction = source.readInt();
        mCoordinateX = source.readDouble();
        mCoordinateY = source.readDouble();
    }

    /**
     * constructor for key event
     *
     * @param action
     *            virtual key action
     */
    public RemoteCtrlVirtualKeyEvent(int action) {
        // Without coordinates, the event carries (0, 0).
        this.mAction = action;
        mCoordinateX = 0;
        mCoordinateY = 0;
    }

    /**
     * constructor for key event
     * @param action
     *            virtual key action
     * @param x
     *            x coordinate
     * @param y
     *            y coordinate
     */
    public RemoteCtrlVirtualKeyEvent(int action, double x, double y) {
        this.mAction = action;
        mCoordinateX = x;
        mCoordinateY = y;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The token goes first so RemoteCtrlEvent.CREATOR can pick this class.
        dest.writeInt(REMOTE_CTRL_PARCEL_TOKEN_VIRTUAL_KEY_EVENT);
        dest.writeInt(mAction);
        dest.writeDouble(mCoordinateX);
        dest.writeDouble(mCoordinateY);
    }

    @Override
    public long getEventTime() {
        // No time is stored or parcelled; the value is the wall-clock time of this call.
        return System.currentTimeMillis();
    }

    @Override
    public boolean isGenricInputEvent() {
        return false;
    }

    /**
     * remote control event binder creator
     */
    public static final Parcelable.Creator<RemoteCtrlVirtualKeyEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlVirtualKeyEvent>()  {
        @Override
        public RemoteCtrlVirtualKeyEvent createFromParcel(Parcel source) {
            // skip the event token
            source.readInt();
            // The token was consumed above; the constructor reads action, x and y.
            return new RemoteCtrlVirtualKeyEvent(source);
        }

        @Override
        public RemoteCtrlVirtualKeyEvent[] newArray(int size) {
            return new RemoteCtrlVirtualKeyEvent[size];
        }
    };

    /**
     * construct the remote ctrl event by binder
     *
     * @param source
     *            the parcel for remoteCtrlVirtualKeyEvent
     * @return RemoteCtrlEvent instance
     */
    public static RemoteCtrlVirtualKeyEvent createFromParcelBody(Parcel source) {
        return new RemoteCtrlVirtualKeyEvent(source);
    }

    /**
     * Gets virtual action.
     *
     * @return the virtual action
     */
    public int getAction() {
        return mAction;
    }

    /**
     * Sets action.
     *
     * @param action
     *            the masked action
     */
    public void setActon(int action) {
        // Stores any int unchecked.
        this.mAction = action;
    }

    /**
     * Gets x coordinate of screen.
     *
     * @return the x coordinate
     */
    public double getX() {
        return mCoordinateX;
    }

    /**
     * Sets x coordinate of screen.
     *
     * @param x
     *            the x coordinate
     */
    public void setX(int x) {
        // The int is widened to double. Fractional coordinates can only be given through the
        // three-argument constructor.
        this.mCoordinateX = x;
    }

    /**
     * Gets y coordinate of screen.
     *
     * @return the y coordinate
     */
    public double getY() {
        return mCoordinateY;
    }

    /**
     * Sets y coordinate of screen.
     *
     * @param y
     *            the y coordinate
     */
    public void setY(int y) {
        // The int is widened to double, as in setX.
        this.mCoordinateY = y;
    }
}
