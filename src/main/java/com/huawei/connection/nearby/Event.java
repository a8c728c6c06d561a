/*
 * Base event carrying only an id, made parcelable so the binding layer can pass it to listeners.
 */
package com.huawei.connection.nearby;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event of the near-field service binding, sent to the EventListener.
 */
public class Event implements Parcelable {
    private int eventId;

    public Event(int eventId) {
        this.eventId = eventId;
    }

    /**
     * Lets subclasses read the id first and then their own fields, matching a writeToParcel that
     * calls super first.
     */
    protected Event(Parcel source) {
        this.eventId = source.readInt();
    }

    public int getEventId() {
        return eventId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(eventId);
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses print their own name without overriding this
        // method.
        return getClass().getSimpleName() + "{eventId=" + eventId + "}";
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            // Always builds a plain Event, so a subclass unparceled through this CREATOR loses its
            // type and its extra fields.
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
