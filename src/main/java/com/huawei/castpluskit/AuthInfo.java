/*
 * Carries an authentication mode, code and changed flag across Binder as a Parcelable. The private
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * uses it to rebuild instances.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a phone must authenticate: mode 1 generic (PIN) or 2 password with its code; the changed
 * flag tells the sink to forget peers trusted under the old password.
 */
public class AuthInfo implements Parcelable {
    private int authMode;
    private String authCode;
    private boolean isAuthCodeChanged;

    /**
     * Only the mode is set; authCode stays null and isAuthCodeChanged false, so writeToParcel
     * sends a null string and 0.
     */
    public AuthInfo(int authMode) {
        this.authMode = authMode;
    }

    public AuthInfo(int authMode, String authCode, boolean isAuthCodeChanged) {
        this.authMode = authMode;
        this.authCode = authCode;
        this.isAuthCodeChanged = isAuthCodeChanged;
    }

    private AuthInfo(Parcel source) {
        authMode = source.readInt();
        authCode = source.readString();
        // The flag travels as an int, 1 for true and 0 for false; any nonzero value reads back as
        // true.
        isAuthCodeChanged = source.readInt() != 0;
    }

    public int getAuthMode() {
        return authMode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public boolean getIsAuthCodeChanged() {
        return isAuthCodeChanged;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(authMode);
        dest.writeString(authCode);
        dest.writeInt(isAuthCodeChanged ? 1 : 0);
    }

    public static final Parcelable.Creator<AuthInfo> CREATOR = new Parcelable.Creator<AuthInfo>() {
        @Override
        public AuthInfo createFromParcel(Parcel source) {
            return new AuthInfo(source);
        }

        @Override
        public AuthInfo[] newArray(int size) {
            return new AuthInfo[size];
        }
    };
}
