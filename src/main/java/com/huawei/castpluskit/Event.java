/*
 * Base Parcelable for listener events, whose CREATOR dispatches on a leading token to
 * ConnectionStatusEvent, ServiceStatusEvent or Event itself. Subclasses override getParcelToken
 * and extend writeToParcel after calling super. The token and id therefore always come first, and
 * each subclass's Parcel constructor reads only its own fields after super.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An event sent to the client's IEventListener. The parcel starts with a kind token so that
 * CREATOR gives back the subclass that was written (0 plain, 1 connection status, 2 service
 * status), then the event id.
 */
public class Event implements Parcelable {
    protected static final int EVENT_PARCEL_TOKEN_PLAIN = 0;
    protected static final int EVENT_PARCEL_TOKEN_CONNECTION_STATUS = 1;
    protected static final int EVENT_PARCEL_TOKEN_SERVICE_STATUS = 2;

    private int eventId;

    public Event(int eventId) {
        this.eventId = eventId;
    }

    protected Event(Parcel source) {
        this.eventId = source.readInt();
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Subclasses return their own token here. writeToParcel calls this method rather than writing
     * a fixed value, so a subclass that forgets to override it is read back as a plain Event.
     */
    protected int getParcelToken() {
        return EVENT_PARCEL_TOKEN_PLAIN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getParcelToken());
        dest.writeInt(eventId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{eventId=" + eventId + "}";
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            // Any token other than 1 or 2, including 0, yields a plain Event. The token is
            // consumed here, so every constructor starts reading at the event id.
            switch (source.readInt()) {
                case EVENT_PARCEL_TOKEN_CONNECTION_STATUS:
                    return new ConnectionStatusEvent(source);
                case EVENT_PARCEL_TOKEN_SERVICE_STATUS:
                    return new ServiceStatusEvent(source);
                default:
                    return new Event(source);
            }
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
