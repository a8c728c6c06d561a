/*
 * Mutable holder, filled field by field and passed through Parcels, both to the near-field
 * service's sendData and to the native send call.
 */
package com.huawei.connection.nearby;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One data frame for a connected nearby device: its id, data type, bytes and the module that
 * sends it.
 */
public class SendDataPara implements Parcelable {
    /**
     * No field is checked: len is sent as given and may differ from data.length. data may be null,
     * which writeByteArray and createByteArray carry as null.
     */
    public String deviceId;
    public int type;
    public byte[] data;
    public int len;
    public String moduleName;

    public SendDataPara() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeInt(type);
        dest.writeByteArray(data);
        dest.writeInt(len);
        dest.writeString(moduleName);
    }

    public static final Parcelable.Creator<SendDataPara> CREATOR = new Parcelable.Creator<SendDataPara>() {
        @Override
        public SendDataPara createFromParcel(Parcel source) {
            // Reads follow the order of writeToParcel exactly. The fields are set directly because
            // the only constructor takes no arguments.
            SendDataPara para = new SendDataPara();
            para.deviceId = source.readString();
            para.type = source.readInt();
            para.data = source.createByteArray();
            para.len = source.readInt();
            para.moduleName = source.readString();
            return para;
        }

        @Override
        public SendDataPara[] newArray(int size) {
            return new SendDataPara[size];
        }
    };
}
