/*
 * Holds version data that Gson fills from the JSON keys code, sha1, version, url and version_name;
 * the fields are only read through getters. UpdateDialog uses url to download, versionName to name
 * the file and sha1 to check it.
 */
package com.synenia.castscreen.screenshare.utils.activate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateInfo {

    @SerializedName("code")
    @Expose
    private int code;

    @SerializedName("sha1")
    @Expose
    private String sha1;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("version_name")
    @Expose
    private String versionName;

    public int getCode() {
        return code;
    }

    public String getSha1() {
        return sha1;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "code=" + code +
                ", sha1='" + sha1 + '\'' +
                ", version='" + version + '\'' +
                ", versionName='" + versionName + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
