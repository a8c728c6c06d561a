/*
 * Unchanging pair of service id and service name, passed behind a presence marker as the filter
 * that startDiscovery receives.
 */
package com.huawei.connection.nearby;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Which service a module listens for ("castPlus" or "dvKit"), with an optional service id.
 */
public class ServiceFilter implements Parcelable {
    private String serviceId;
    private String serviceName;

    /**
     * Neither string is checked, and a null in either one is parceled as null.
     */
    public ServiceFilter(String serviceId, String serviceName) {
        this.serviceId = serviceId;
        this.serviceName = serviceName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceId);
        dest.writeString(serviceName);
    }

    public static final Parcelable.Creator<ServiceFilter> CREATOR = new Parcelable.Creator<ServiceFilter>() {
        @Override
        public ServiceFilter createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the id is read before the name, as they
            // were written. Swapping the constructor parameters would silently swap the two
            // values.
            return new ServiceFilter(source.readString(), source.readString());
        }

        @Override
        public ServiceFilter[] newArray(int size) {
            return new ServiceFilter[size];
        }
    };
}
