package com.synenia.library;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A voice command as the voice service hands it over in a Bundle ("s1"): the intent it names and
 * its value. It crosses processes under this class name, so the field order (intent name, then
 * value) must stay as it is.
 */
public class MessageBean implements Parcelable {
    private String intentName;
    private String value;

    public MessageBean(String intentName, String value) {
        this.intentName = intentName;
        this.value = value;
    }

    /**
     * Must read in the same order that writeToParcel writes, intent name then value. Changing only
     * one side swaps the two strings.
     */
    protected MessageBean(Parcel in) {
        intentName = in.readString();
        value = in.readString();
    }

    public String getIntentName() {
        return intentName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries only two strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(intentName);
        dest.writeString(value);
    }

    /**
     * Must stay public static final and named CREATOR. Android finds it by that name to rebuild
     * the object from a Parcel.
     */
    public static final Creator<MessageBean> CREATOR = new Creator<MessageBean>() {
        @Override
        public MessageBean createFromParcel(Parcel in) {
            return new MessageBean(in);
        }

        @Override
        public MessageBean[] newArray(int size) {
            return new MessageBean[size];
        }
    };

    @Override
    public String toString() {
        return "intentName = " + intentName + ", value = " + value;
    }
}
