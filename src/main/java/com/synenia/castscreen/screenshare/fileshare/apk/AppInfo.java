package com.synenia.castscreen.screenshare.fileshare.apk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * One launchable app of this device, listed to the phone under "apps"; its icon is served at
 * /app/&lt;index&gt;. Equal by package name, so AppIndex keeps each app once.
 */
public class AppInfo {
    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("packageName")
    @Expose
    private String packageName;

    public AppInfo(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppInfo && Objects.equals(packageName, ((AppInfo) o).packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(packageName);
    }
}
