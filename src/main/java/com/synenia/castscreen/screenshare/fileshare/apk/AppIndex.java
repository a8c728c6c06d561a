/*
 * Keeps app entries in a list that Gson reads and writes under the JSON key "apps", with at most
 * one equal copy of each added entry.
 */
package com.synenia.castscreen.screenshare.fileshare.apk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppIndex {
    @SerializedName(value = "apps")
    @Expose
    private List<AppInfo> appList = new ArrayList<>();

    public void addApp(AppInfo info) {
        if (appList != null) {
            // Removing an equal entry first means re-adding it moves it to the end instead of
            // duplicating it; a null list makes the call do nothing.
            appList.remove(info);
            appList.add(info);
        }
    }

    public AppInfo getApp(int i) {
        return appList.get(i);
    }

}
