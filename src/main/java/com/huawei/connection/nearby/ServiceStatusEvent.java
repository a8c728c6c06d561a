package com.huawei.connection.nearby;

/**
 * State of the binding to NearFieldManagerService: 4001 bound, 4002 bind failed, 3200 binder died.
 */
public class ServiceStatusEvent extends Event {
    private String message;

    /**
     * The id goes to Event; the message is only kept for getMessage.
     */
    public ServiceStatusEvent(int eventId, String message) {
        super(eventId);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
