/*
 * Keeps an ordered list of FileInfo entries along with a version number and a URL, which Gson
 * serializes as "version", "url" and "files". Callers look entries up either by position or by
 * name.
 */
package com.synenia.castscreen.screenshare.fileshare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FileShareIndex {
    @Expose
    @SerializedName("version")
    private int filesListVersion;

    @Expose
    @SerializedName("url")
    private String supportUrl;

    @Expose
    @SerializedName("files")
    private List<FileInfo> fileList = new ArrayList<>(100);


    public int getVersion() {
        return filesListVersion;
    }

    public void setVersion(int version) {
        this.filesListVersion = version;
    }

    public void setUrl(String url) {
        supportUrl = url;
    }

    public void addFile(String path, String name) {
        // Each new entry takes the current list size as its id, so ids equal list positions as
        // long as entries are only appended. getFile(int) relies on this by indexing the list
        // directly.
        FileInfo info = new FileInfo(fileList.size(), path, name);
        fileList.remove(info);
        fileList.add(info);
    }

    public FileInfo getFile(int id) {
        // Out-of-range ids return null instead of throwing, including the -1 that request parsing
        // uses for unreadable input.
        if (id < 0 || id >= fileList.size()) {
            return null;
        }
        return fileList.get(id);
    }

    public FileInfo getFile(String fileName){
        // Scans the list and returns the first entry whose name matches exactly, case-sensitive,
        // or null when none does.
        for(FileInfo info : fileList){
            if(info.getName().equals(fileName)){
                return info;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so any changes a caller makes show up in the index.
     */
    public List<FileInfo> getFileList() {
        return fileList;
    }
}
