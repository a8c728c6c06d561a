package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;

/**
 * Represents a remote control motion event, contains all motion coordination data
 */
public class RemoteCtrlMotionEvent extends RemoteCtrlEvent implements Parcelable {
    private MotionEvent motionEvent;

    private RemoteCtrlMotionEvent(Parcel source) {
        // Uses MotionEvent's class loader to resolve the parcelled class.
        this.motionEvent = source.readParcelable(MotionEvent.class.getClassLoader());
    }

    /**
     * constructor for touch event
     *
     * @param motionEvent
     *            the androd java motionEvent for touch event
     */
    public RemoteCtrlMotionEvent(MotionEvent motionEvent) {
        this.motionEvent = motionEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Token first, then the MotionEvent as a nested parcelable.
        dest.writeInt(REMOTE_CTRL_PARCEL_TOKEN_MOTION_EVENT);
        dest.writeParcelable(motionEvent, 0);
    }

    /**
     * Get the motion event occur time
     *
     * @return the time when the event occor, in milliseconds
     */
    @Override
    public long getEventTime() {
        // The MotionEvent's time is on the SystemClock.uptimeMillis base, not wall-clock time.
        // motionEvent must be non-null when this is called.
        return motionEvent.getEventTime();
    }

    @Override
    public boolean isGenricInputEvent() {
        return true;
    }

    /**
     * remote control event binder creator
     */
    public static final Parcelable.Creator<RemoteCtrlMotionEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlMotionEvent>() {
        @Override
        public RemoteCtrlMotionEvent createFromParcel(Parcel source) {
            // skip the event token
            source.readInt();
            // The token was consumed above; the constructor reads only the MotionEvent.
            return new RemoteCtrlMotionEvent(source);
        }

        @Override
        public RemoteCtrlMotionEvent[] newArray(int size) {
            return new RemoteCtrlMotionEvent[size];
        }
    };

    /**
     * construct the remote ctrl event by binder
     *
     * @param source
     *            the parcel for remoteCtrlMotionEvent
     * @return RemoteCtrlMotionEvent instance
     */
    public static RemoteCtrlMotionEvent createFromParcelBody(Parcel source) {
        return new RemoteCtrlMotionEvent(source);
    }

    /**
     * Get motionEvent
     *
     * @return the motionEvent
     */
    public MotionEvent getMotionEvent() {
        return motionEvent;
    }

    /**
     * Set motionEvent
     *
     * @param motionEvent
     *            the motionEvent to set
     */
    public void setMotionEvent(MotionEvent motionEvent) {
        this.motionEvent = motionEvent;
    }
}
