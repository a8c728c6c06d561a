package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * remote event used as tunnel between source device and TV
 */
public abstract class RemoteCtrlEvent implements Parcelable {
    /**
     * Motion event token
     */
    protected static final int REMOTE_CTRL_PARCEL_TOKEN_MOTION_EVENT = 0x01;
    /**
     * Key event token
     */
    protected static final int REMOTE_CTRL_PARCEL_TOKEN_KEY_EVENT = 0x02;
    /**
     * Virtual key event token
     */
    protected static final int REMOTE_CTRL_PARCEL_TOKEN_VIRTUAL_KEY_EVENT = 0x03;
    /**
     * Input method token
     */
    protected static final int REMOTE_CTRL_PARCEL_TOKEN_INPUT_METHOD_EVENT = 0x04;
    /**
     * Wheel event token
     */
    protected static final int REMOTE_CTRL_PARCEL_TOKEN_WHEEL_EVENT = 0x05;

    /**
     * Defalut constructor for RemoteCtrlEvent
     */
    public RemoteCtrlEvent() {}

    /**
     * Binder constructor for RemoteCtrlEvent
     *
     * @param source remote control event binder
     */
    protected RemoteCtrlEvent(Parcel source) {}

    /**
     * Get event time
     *
     * @return  event occur time
     */
    public abstract long getEventTime();

    /**
     * Check whether current event is genric input event
     *
     * @return  true if the event is a genric input event, otherwise return false
     */
    public abstract boolean isGenricInputEvent();

    /**
     * Every subclass writes a leading token int from writeToParcel. The base version writes
     * nothing.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    /**
     * remote control event binder creator
     */
    public static final Parcelable.Creator<RemoteCtrlEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlEvent>() {
            @Override
            public RemoteCtrlEvent createFromParcel(Parcel source) {
                // The first int is the token that each subclass writes ahead of its body. Each
                // createFromParcelBody expects the token to be already consumed. An unknown token
                // returns null and leaves the rest of the parcel unread.
                switch (source.readInt()) {
                    case REMOTE_CTRL_PARCEL_TOKEN_MOTION_EVENT:
                        return RemoteCtrlMotionEvent.createFromParcelBody(source);
                    case REMOTE_CTRL_PARCEL_TOKEN_KEY_EVENT:
                        return RemoteCtrlKeyEvent.createFromParcelBody(source);
                    case REMOTE_CTRL_PARCEL_TOKEN_VIRTUAL_KEY_EVENT:
                        return RemoteCtrlVirtualKeyEvent.createFromParcelBody(source);
                    case REMOTE_CTRL_PARCEL_TOKEN_INPUT_METHOD_EVENT:
                        return RemoteCtrlInputMethodEvent.createFromParcelBody(source);
                    case REMOTE_CTRL_PARCEL_TOKEN_WHEEL_EVENT:
                        return RemoteCtrlWheelEvent.createFromParcelBody(source);
                    default:
                        return null;
                    }
            }

        @Override
        public RemoteCtrlEvent[] newArray(int size) {
            return new RemoteCtrlEvent[size];
        }
    };
}
