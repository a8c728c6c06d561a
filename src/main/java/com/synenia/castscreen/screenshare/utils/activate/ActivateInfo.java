/*
 * Holds the activation server's JSON reply, filled by Gson through the SerializedName keys; the
 * activation code sits in acode.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActivateInfo {

    /**
     * If the reply lacks "code", Gson leaves it 0, which the activation handlers treat as success.
     */
    @SerializedName("code")
    @Expose
    private int code;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("time")
    @Expose
    private String time;
    /**
     * Saved to preferences as the AirPlay activation code when code is 0.
     */
    @SerializedName("acode")
    @Expose
    private String acode;
    @SerializedName("count")
    @Expose
    private int count;
    @SerializedName("type")
    @Expose
    private int type;
    /**
     * Compared by the handlers with the one supplier value that requires the authentication app.
     */
    @SerializedName("supplier")
    @Expose
    private String supplier;
    @SerializedName("supplierType")
    @Expose
    private String supplierType;

    public int getCode() {
        return code;
    }

    public void setCode(String coed) {
        this.acode = coed;
    }

    public String getMsg() {
        return msg;
    }

    public String getTime() {
        return time;
    }

    public String getAcode() {
        return acode;
    }

    public int getCount() {
        return count;
    }

    public int getType() {
        return type;
    }

    public String getSupplier() {
        return supplier;
    }

    public String getSupplierType() {
        return supplierType;
    }

    /**
     * Used for the debug log of each reply; supplierType is left out.
     */
    @Override
    public String toString() {
        return "ActivateInfo{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", time='" + time + '\'' +
                ", acode='" + acode + '\'' +
                ", count=" + count +
                ", type=" + type +
                ", supplier=" + supplier +
                '}';
    }
}
