package com.synenia.castscreen.screenshare.fileshare;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JSON body of a sender's play-file request (message 8449) and of the screenshot reply: the
 * sender's file server url, the file's id there, its type (3000 video, 3001 audio, 3002 photo,
 * 3004 file, 3005 save) and its name.
 */
public class FilePlayMessageContent {
    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("fileId")
    private int fileId;

    @Expose
    @SerializedName("fileType")
    private int fileType;

    @Expose
    @SerializedName("fileName")
    private String fileName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getFileId() {
        return fileId;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFileName() {
        return fileName;
    }
}
