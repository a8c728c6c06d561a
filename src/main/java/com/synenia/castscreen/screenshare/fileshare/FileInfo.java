/*
 * Describes one shareable file by its id, bare name, directory path and a FileType chosen from its
 * extension. When the file list is serialized, Gson writes the exposed fields under the keys name,
 * type, id and size. Path has no @Expose, so output built with Expose-only rules leaves it out.
 */
package com.synenia.castscreen.screenshare.fileshare;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileInfo {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("type")
    private FileType fileType = FileType.Unknow;

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("size")
    private long size;

    private String path;

    /**
     * Splits a full path at the last '/', so "a/b/c.mp4" gives path "a/b", name "c.mp4" and type
     * Video. An empty or null name returns at once, leaving id 0, name and path null and type
     * Unknow.
     */
    public FileInfo(int id, String name){
        if (TextUtils.isEmpty(name)) {
            return;
        }
        this.id = id;
        int idx = name.lastIndexOf('/');
        if (idx < 0) {
            path = "";
            this.name = name;
        } else {
            this.path = name.substring(0, idx);
            this.name = name.substring(idx + 1);
        }
        // Only the text after the last dot counts, so "x.tar.gz" is looked up as "gz". A name
        // without a dot keeps Unknow.
        idx = this.name.lastIndexOf('.');
        if (idx >= 0) {
            fileType = FileType.get(this.name.substring(idx + 1));
        }
    }

    /**
     * Unlike the one-argument form, this does no empty check, so name must be non-null.
     */
    public FileInfo(int id, String path, String name) {
        this.id = id;
        this.path = path;
        this.name = name;
        int idx = name.lastIndexOf('.');
        if (idx >= 0) {
            this.fileType = FileType.get(name.substring(idx + 1));
        }
    }

    public FileInputStream getInputStream() {
        // Joins directory and name, and returns null instead of throwing when the file is absent
        // or cannot be opened.
        File file = new File(path, name);
        if (!file.exists()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public File getFile() {
        return new File(path);
    }

    public String getPath() {
        return this.path;
    }

    public String getMIME() {
        return fileType.MIME();
    }

    public String getName() {
        return name;
    }
}
