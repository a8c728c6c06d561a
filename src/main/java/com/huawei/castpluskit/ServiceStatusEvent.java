/*
 * Carries a binding-state event id plus a free-text message through a Parcel, layered on the
 * parent Event's own fields.
 */
package com.huawei.castpluskit;

import android.os.Parcel;

/**
 * State of the binding to PlayerSinkService: 4001 bound, 4002 unbound, 3200 binder died.
 */
public class ServiceStatusEvent extends Event {
    private String message;

    public ServiceStatusEvent(int eventId, String message) {
        super(eventId);
        this.message = message;
    }

    /**
     * The parent constructor must read first, because writeToParcel writes the parent's fields
     * before the message. The message may be null, which writeString and readString both carry.
     */
    ServiceStatusEvent(Parcel source) {
        super(source);
        message = source.readString();
    }

    public String getMessage() {
        return message;
    }

    @Override
    protected int getParcelToken() {
        return EVENT_PARCEL_TOKEN_SERVICE_STATUS;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(message);
    }

    @Override
    public String toString() {
        return "ServiceStatusEvent{eventId=" + getEventId() + ", message=" + message + "}";
    }
}
