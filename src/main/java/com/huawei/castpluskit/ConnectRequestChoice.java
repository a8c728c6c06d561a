/*
 * Wraps a single int choice so it can be passed to the sink through setConnectRequestChooseResult;
 * the parcel holds only that one int.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's answer to a connect request (display event 4014): 0 reject, 1 allow once, 2 always.
 */
public class ConnectRequestChoice implements Parcelable {
    private int choice;

    /**
     * The value is stored as given, with no check that it is 0, 1 or 2.
     */
    public ConnectRequestChoice(int choice) {
        this.choice = choice;
    }

    public int getChoice() {
        return choice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(choice);
    }

    @Override
    public String toString() {
        return "ConnectRequestChoice{choice=" + choice + "}";
    }

    public static final Parcelable.Creator<ConnectRequestChoice> CREATOR =
            new Parcelable.Creator<ConnectRequestChoice>() {
        @Override
        public ConnectRequestChoice createFromParcel(Parcel source) {
            // Reads the one int that writeToParcel wrote and reuses the public constructor, so no
            // private Parcel constructor is needed.
            return new ConnectRequestChoice(source.readInt());
        }

        @Override
        public ConnectRequestChoice[] newArray(int size) {
            return new ConnectRequestChoice[size];
        }
    };
}
