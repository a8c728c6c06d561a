package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a remote control input method event, contains input content, focus and cursor data
 */
public class RemoteCtrlInputMethodEvent extends RemoteCtrlEvent implements Parcelable {
    /**
     * input content identifier
     */
    public static final int INPUT_TYPE_CONTENT = 0;

    /**
     * input content focus stat change identifier
     */
    public static final int INPUT_TYPE_FOCUS = 1;
    /**
     * Holds INPUT_TYPE_CONTENT or INPUT_TYPE_FOCUS by convention; no setter or constructor checks
     * the value.
     */
    private int mInputType;
    private byte[] mInputContents;
    private byte mFocusStat;
    private double mCursorX1;
    private double mCursorY1;
    private double mCursorX2;
    private double mCursorY2;

    /**
     * constructor for input method event
     *
     * @param inputType input event type
     */
    public RemoteCtrlInputMethodEvent(int inputType) {
        mInputType = inputType;
    }

    /**
     * Expects the parcel to be positioned just past the token. The read order must match
     * writeToParcel: type, contents, focus byte, then x1, y1, x2, y2.
     */
    private RemoteCtrlInputMethodEvent(Parcel source) {
        mInputType = source.readInt();
        // Returns null if no content was set before the event was written.
        mInputContents = source.createByteArray();
        mFocusStat = source.readByte();
        mCursorX1 = source.readDouble();
        mCursorY1 = source.readDouble();
        mCursorX2 = source.readDouble();
        mCursorY2 = source.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The token goes first so RemoteCtrlEvent.CREATOR can pick this class. This class's own
        // CREATOR reads it and discards it.
        dest.writeInt(REMOTE_CTRL_PARCEL_TOKEN_INPUT_METHOD_EVENT);
        dest.writeInt(mInputType);
        dest.writeByteArray(mInputContents);
        dest.writeByte(mFocusStat);
        dest.writeDouble(mCursorX1);
        dest.writeDouble(mCursorY1);
        dest.writeDouble(mCursorX2);
        dest.writeDouble(mCursorY2);
    }

    /**
     * Get the input event occur time
     *
     * @return the current time, in milliseconds
     */
    @Override
    public long getEventTime() {
        // No time is stored or parcelled; the value is the wall-clock time of this call, not the
        // time the event was created.
        return System.currentTimeMillis();
    }

    @Override
    public boolean isGenricInputEvent() {
        // false because this event wraps no Android input event.
        return false;
    }

    /**
     * remote control event binder creator
     */
    public static final Parcelable.Creator<RemoteCtrlInputMethodEvent> CREATOR =
            new Parcelable.Creator<RemoteCtrlInputMethodEvent>() {
        @Override
        public RemoteCtrlInputMethodEvent createFromParcel(Parcel source) {
            // skip the event token
            source.readInt();
            // Shares the private constructor with createFromParcelBody, so both paths read the
            // same body layout.
            return new RemoteCtrlInputMethodEvent(source);
        }

        @Override
        public RemoteCtrlInputMethodEvent[] newArray(int size) {
            return new RemoteCtrlInputMethodEvent[size];
        }
    };

    /**
     * construct the remote ctrl event by binder
     *
     * @param source the binder that construction for RemoteCtrlInputMethodEvent
     * @return RemoteCtrlEvent instance
     */
    public static RemoteCtrlInputMethodEvent createFromParcelBody(Parcel source) {
        return new RemoteCtrlInputMethodEvent(source);
    }

    /**
     * Get input event type INPUT_TYPE_CONTENT,INPUT_TYPE_FOCUS
     *
     * @return inputType
     */
    public int getInputType() {
        return mInputType;
    }

    /**
     * Set input event type
     *
     * @param inputType
     *            the inputType to set
     */
    public void setInputType(int inputType) {
        this.mInputType = inputType;
    }

    /**
     * Get the input content
     *
     * @return the mInputContents
     */
    public byte[] getInputContent() {
        return mInputContents;
    }

    /**
     * Set input content
     *
     * @param inputContents
     *            input content
     */
    public void setInputContent(byte[] inputContents) {
        // inputContents must be non-null. It is copied, so later writes by the caller do not reach
        // the event.
        mInputContents = new byte[inputContents.length];
        System.arraycopy(inputContents, 0, mInputContents, 0, inputContents.length);
    }

    /**
     * Get current input method focus stat
     *
     * @return focus stat
     */
    public byte getFocusStat() {
        return mFocusStat;
    }

    /**
     * Set input method focus stat
     *
     * @param focusStat input method focus stat
     */
    public void setFocusStat(byte focusStat) {
        this.mFocusStat = focusStat;
    }

    /**
     * Get input method cursor x1 position
     *
     * @return cursor vertex x1 coordination data
     */
    public double getCursorX1() {
        return mCursorX1;
    }

    /**
     * Set x1 input method cursor position
     *
     * @param cursorX1 cursor vertex x1 coordination data
     */
    public void setCursorX1(double cursorX1) {
        this.mCursorX1 = cursorX1;
    }

    /**
     * Get input method cursor y1 position
     *
     * @return cursor vertex y1 coordination data
     */
    public double getCursorY1() {
        return mCursorY1;
    }

    /**
     * Set y1 input method cursor position
     *
     * @param cursorY1 cursor vertex y1 coordination data
     */
    public void setCursorY1(double cursorY1) {
        this.mCursorY1 = cursorY1;
    }

    /**
     * Get input method cursor x2 position
     *
     * @return cursor vertex x2 coordination data
     */
    public double getCursorX2() {
        return mCursorX2;
    }

    /**
     * Set x2 input method cursor position
     *
     * @param cursorX2 cursor vertex x2 coordination data
     */
    public void setCursorX2(double cursorX2) {
        this.mCursorX2 = cursorX2;
    }

    /**
     * Get input method cursor y2 position
     *
     * @return cursor vertex y2 coordination data
     */
    public double getCursorY2() {
        return mCursorY2;
    }

    /**
     * Set y2 input method cursor position
     *
     * @param cursorY2 cursor vertex y2 coordination data
     */
    public void setCursorY2(double cursorY2) {
        this.mCursorY2 = cursorY2;
    }
}
