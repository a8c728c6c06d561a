package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;

/**
 * Represents a remote control key event, contains all key elements
 */
public class RemoteCtrlKeyEvent extends RemoteCtrlEvent implements Parcelable {
    /**
     * Must be set before getEventTime is called, since that call reads from it.
     */
    private KeyEvent keyEvent;

    private RemoteCtrlKeyEvent(Parcel source) {
        // Uses KeyEvent's class loader to resolve the parcelled class.
        this.keyEvent = source.readParcelable(KeyEvent.class.getClassLoader());
    }

    /**
     * constructor for key event
     *
     * @param keyEvent
     *            the android java keyEvent
     */
    public RemoteCtrlKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Token first, then the KeyEvent as a nested parcelable.
        dest.writeInt(REMOTE_CTRL_PARCEL_TOKEN_KEY_EVENT);
        dest.writeParcelable(keyEvent, 0);
    }

    @Override
    public long getEventTime() {
        // Returns the KeyEvent's own time, which is on the SystemClock.uptimeMillis base. It is
        // not comparable with the System.currentTimeMillis values returned by the virtual key and
        // input method events.
        return keyEvent.getEventTime();
    }

    @Override
    public boolean isGenricInputEvent() {
        return true;
    }

    /**
     * remote control event binder creator
     */
    public static final Parcelable.Creator<RemoteCtrlKeyEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlKeyEvent>() {
        @Override
        public RemoteCtrlKeyEvent createFromParcel(Parcel source) {
            // skip the event token
            source.readInt();
            // The token was consumed above; the constructor reads only the KeyEvent.
            return new RemoteCtrlKeyEvent(source);
        }

        @Override
        public RemoteCtrlKeyEvent[] newArray(int size) {
            return new RemoteCtrlKeyEvent[size];
        }
    };

    /**
     * construct the remote ctrl event by binder
     *
     * @param source
     *            the parcel for remoteCtrlKeyEvent
     * @return RemoteCtrlKeyEvent instance
     */
    public static RemoteCtrlKeyEvent createFromParcelBody(Parcel source) {
        return new RemoteCtrlKeyEvent(source);
    }

    /**
     * Get KeyEvent
     *
     * @return the keyEvent
     */
    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    /**
     * Set keyEvent
     *
     * @param keyEvent
     *            the keyEvent to set
     */
    public void setKeyEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }
}
