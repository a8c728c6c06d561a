/*
 * A Gson model with one flag for whether HEIC is supported, serialized under the key isSupportHEIC
 * and marked with @Expose.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SupportFunctionInfo {
    @SerializedName("isSupportHEIC")
    @Expose
    private boolean isSupportHEIC;

    public boolean isSupportHEIC() {
        return isSupportHEIC;
    }

    public void setSupportHEIC(boolean supportHEIC) {
        isSupportHEIC = supportHEIC;
    }
}
