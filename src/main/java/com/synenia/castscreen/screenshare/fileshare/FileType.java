/*
 * Maps file extensions to media categories and MIME types. Numeric codes sit in bands of
 * PER_TYPE_COUNT (500): 1000–1499 for images, 1500–1999 for video and 2000–2499 for audio. Unknow
 * uses -1 and falls in no band.
 */
package com.synenia.castscreen.screenshare.fileshare;

import android.text.TextUtils;

public enum  FileType {
    // 图片
    Image(1000, "image/jpeg"),
    Bmp(1001, "image/bmp"),
    Png(1002, "image/png"),
    Jpg(1003, "image/jpeg"),
    Gif(1004,"image/gif"),

    // 视频
    Video(1500, "video/mpeg"),

    // 音频
    Audio(2000, "audio/mpeg"),

    Unknow(-1, "application/octet-stream");

    public static final int TYPE_IMG = 1000;

    public static final int TYPE_VIDEO = 1500;

    public static final int TYPE_AUDIO = 2000;

    private static final int PER_TYPE_COUNT = 500;

    private String MIME;

    private int type;

    FileType(int type, String MIME) {
        this.type = type;
        this.MIME = MIME;
    }

    public int type() {
        return type;
    }

    public String MIME() {
        return MIME;
    }

    /**
     * A band check: for Gif (1004), 1000 <= 1004 < 1500 holds, so it returns true.
     */
    public boolean isImage(){
        return type >= TYPE_IMG && type < TYPE_VIDEO;
    }

    public boolean isVideo(){
        return type >= TYPE_VIDEO && type < TYPE_AUDIO;
    }

    public boolean isAudio(){
        return type >= TYPE_AUDIO && type < TYPE_AUDIO + PER_TYPE_COUNT;
    }

    public static FileType get(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            return Unknow;
        }
        // Lower-casing makes the match case-insensitive, so "MP4" maps to Video. The suffix must
        // be passed without its dot.
        suffix = suffix.toLowerCase();

        switch (suffix) {
            // Every video extension maps to the single Video entry, so all of them report
            // "video/mpeg" as their MIME type. Audio extensions likewise all map to Audio with
            // "audio/mpeg".
            case "avi":
                return Video;
            case "asf":
                return Video;
            case "mpg":
                return Video;
            case "mpeg":
                return Video;

            case "mkv":
                return Video;

            case "3gp":
                return Video;

            case "mp4v":
                return Video;
            case "mpeg1":
                return Video;
            case "mpeg2":
                return Video;
            case "mpeg3":
                return Video;
            case "mpeg4":
                return Video;
            case "mp4":
                return Video;
            case "ts":
                return Video;

            case "bmp":
                return Bmp;
            case "gif":
                return Gif;
            case "png":
                return Png;
            case "jpg":
                return Jpg;
            case "jpeg":
                return Jpg;

            case "flac":
                return Audio;

            case "aac":
                return Audio;
            case "amr":
                return Audio;
            case "ape":
                return Audio;
            case "m4a":
                return Audio;
            case "mp3":
                return Audio;
            case "ogg":
                return Audio;
            case "wma":
                return Audio;
            // Unlisted extensions such as "txt" give Unknow, with the generic octet-stream MIME
            // type.
            default:
                return Unknow;
        }
    }

    public static FileType get(int type) {
        // A linear search on the numeric code. A code with no entry, such as 1005, gives Unknow.
        for (FileType fileType : FileType.values()) {
            if (fileType.type == type) {
                return fileType;
            }
        }
        return FileType.Unknow;
    }
}
