/*
 * Carries one DLNA media item's URL, title, artist, album, album art URL and UPnP class string,
 * and can be passed in a Parcel between components. getObjectClass decides whether the item is
 * music, video or image: first from the class string, then from the file extension of the URL
 * through the MEDIATYPE table. The setters replace null with a default, so the getters and the
 * type check work on non-null strings for values that came through them. writeToParcel and the
 * Parcel constructor read and write the six fields in the same order, and that order must be kept
 * in both.
 */
package com.synenia.castplay.dlna.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlnaMediaModel implements Parcelable {

    private String uri = "";
    private String title = "";
    private String artist = "";
    private String album = "";
    private String albumIconUri = "";
    private String objectClass = "";


    public static final int TYPE_MUSIC = 0;
    public static final int TYPE_VEDIO = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_UNKNOWN = -1;
    /**
     * Maps a lower-case file extension, without the dot, to a TYPE_ constant; lookups are exact,
     * so an upper-case extension is not found.
     */
    public static Map<String, Integer> MEDIATYPE = new HashMap<String, Integer>();

    static {
        MEDIATYPE.put("jpg", TYPE_IMAGE);
        MEDIATYPE.put("jpeg", TYPE_IMAGE);
        MEDIATYPE.put("png", TYPE_IMAGE);
        MEDIATYPE.put("bmp", TYPE_IMAGE);
        MEDIATYPE.put("gif", TYPE_IMAGE);
        MEDIATYPE.put("tiff", TYPE_IMAGE);
        MEDIATYPE.put("tga", TYPE_IMAGE);
        MEDIATYPE.put("exif", TYPE_IMAGE);
        MEDIATYPE.put("fpx", TYPE_IMAGE);
        MEDIATYPE.put("svg", TYPE_IMAGE);
        MEDIATYPE.put("psd", TYPE_IMAGE);
        MEDIATYPE.put("cdr", TYPE_IMAGE);
        MEDIATYPE.put("pcd", TYPE_IMAGE);
        MEDIATYPE.put("dxf", TYPE_IMAGE);
        MEDIATYPE.put("ufo", TYPE_IMAGE);
        MEDIATYPE.put("eps", TYPE_IMAGE);
        MEDIATYPE.put("raw", TYPE_IMAGE);
        MEDIATYPE.put("mpo", TYPE_IMAGE);

        MEDIATYPE.put("mp3", TYPE_MUSIC);
        MEDIATYPE.put("wma", TYPE_MUSIC);
        MEDIATYPE.put("aac", TYPE_MUSIC);
        MEDIATYPE.put("ogg", TYPE_MUSIC);
        MEDIATYPE.put("pcm", TYPE_MUSIC);
        MEDIATYPE.put("m4a", TYPE_MUSIC);
        MEDIATYPE.put("ac3", TYPE_MUSIC);
        MEDIATYPE.put("ec3", TYPE_MUSIC);
        MEDIATYPE.put("dtshd", TYPE_MUSIC);
        MEDIATYPE.put("ra<", TYPE_MUSIC);
        MEDIATYPE.put("wav", TYPE_MUSIC);
        MEDIATYPE.put("cd<", TYPE_MUSIC);
        MEDIATYPE.put("amr", TYPE_MUSIC);
        MEDIATYPE.put("mp2", TYPE_MUSIC);
        MEDIATYPE.put("ape", TYPE_MUSIC);
        MEDIATYPE.put("dts", TYPE_MUSIC);
        MEDIATYPE.put("fla", TYPE_MUSIC);
        MEDIATYPE.put("mid", TYPE_MUSIC);
        MEDIATYPE.put("midi", TYPE_MUSIC);
        MEDIATYPE.put("mka", TYPE_MUSIC);

        MEDIATYPE.put("avi", TYPE_VEDIO);
        MEDIATYPE.put("asf", TYPE_VEDIO);
        MEDIATYPE.put("wmv", TYPE_VEDIO);
        MEDIATYPE.put("m2t", TYPE_VEDIO);
        MEDIATYPE.put("mts", TYPE_VEDIO);
        MEDIATYPE.put("ts", TYPE_VEDIO);
        MEDIATYPE.put("mpg", TYPE_VEDIO);
        MEDIATYPE.put("m2p", TYPE_VEDIO);
        MEDIATYPE.put("mp4", TYPE_VEDIO);
        MEDIATYPE.put("flv", TYPE_VEDIO);
        MEDIATYPE.put("swf", TYPE_VEDIO);
        MEDIATYPE.put("vob", TYPE_VEDIO);
        MEDIATYPE.put("mkv", TYPE_VEDIO);
        MEDIATYPE.put("divx", TYPE_VEDIO);
        MEDIATYPE.put("xvid", TYPE_VEDIO);
        MEDIATYPE.put("mov", TYPE_VEDIO);
        MEDIATYPE.put("rmvb", TYPE_VEDIO);
        MEDIATYPE.put("rv", TYPE_VEDIO);
        MEDIATYPE.put("3gp", TYPE_VEDIO);
        MEDIATYPE.put("3g2", TYPE_VEDIO);
        MEDIATYPE.put("dat", TYPE_VEDIO);
        MEDIATYPE.put("pmp", TYPE_VEDIO);
        MEDIATYPE.put("tp", TYPE_VEDIO);
        MEDIATYPE.put("trp", TYPE_VEDIO);
        MEDIATYPE.put("rm", TYPE_VEDIO);
        MEDIATYPE.put("webm", TYPE_VEDIO);
        MEDIATYPE.put("m2ts", TYPE_VEDIO);
        MEDIATYPE.put("ssif", TYPE_VEDIO);
        MEDIATYPE.put("mpeg", TYPE_VEDIO);
        MEDIATYPE.put("mpe", TYPE_VEDIO);
        MEDIATYPE.put("m3u8", TYPE_VEDIO);
        MEDIATYPE.put("iso", TYPE_VEDIO);
        MEDIATYPE.put("bdmv", TYPE_VEDIO);
        MEDIATYPE.put("m4v", TYPE_VEDIO);
        MEDIATYPE.put("m2v", TYPE_VEDIO);
    }

    public DlnaMediaModel() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public DlnaMediaModel(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        albumIconUri = in.readString();
        objectClass = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        // Strips the text after the last dot: "song.mp3" gives "song", "a.b.c" gives "a.b", and a
        // title with no dot is returned unchanged.
        int postion = title.lastIndexOf('.');
        return title.lastIndexOf('.') != -1 ? title.substring(0, postion) : title;
    }

    public void setTitle(String title) {
        this.title = (null != title && !TextUtils.isEmpty(title)) ? title : "";
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        // Null or empty becomes "Unknown" here, unlike title, which becomes "".
        this.artist = (null != artist && !TextUtils.isEmpty(artist)) ? artist : "Unknown";
    }

    public void setAlbum(String album) {
        this.album = (null != album) ? album : "";
    }

    public String getAlbum() {
        return album;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = (null != objectClass) ? objectClass : "";
    }

    public int getObjectClass() {
        String url = uri;
        // The class string is checked first, and "contains" also matches subclasses such as
        // "object.item.videoItem.movie".
        if (objectClass.contains("object.item.audioItem")) {
            return TYPE_MUSIC;
        } else if (objectClass.contains("object.item.videoItem")) {
            return TYPE_VEDIO;
        } else if (objectClass.contains("object.item.imageItem")) {
            return TYPE_IMAGE;
        } else {
            int first = url.indexOf('?');
            if (first != -1) {
                String front = url.substring(0, first);
                int index = front.lastIndexOf('.');
                if (index != -1) {
                    String suffix = front.substring(index + 1);
                    Log.d("dlna", "suffix: " + suffix);
                    return MEDIATYPE.get(suffix) != null ? MEDIATYPE.get(suffix).intValue() : TYPE_UNKNOWN;
                }
            }
            int index = url.lastIndexOf('.');
            if (index != -1) {
                String suffix = url.substring(index + 1);
                Log.d("dlna", "suffix: " + suffix);
                return MEDIATYPE.get(suffix) != null ? MEDIATYPE.get(suffix).intValue() : TYPE_UNKNOWN;
            } else {
                return TYPE_UNKNOWN;
            }

        }
    }

    public void setUrl(String mUri) {
        String mUrl = mUri;
        // googlevideo playback URLs are switched to https
        if (null != mUri && !TextUtils.isEmpty(mUri)) {
            Pattern p = Pattern.compile("http://.+\\.googlevideo\\.com/videoplayback");
            Matcher m = p.matcher(mUri);
            // find() matches the pattern anywhere in the URL, not only at its start.
            if (m.find()) {
                mUrl = mUri.replace("http", "https");
            }
            uri = mUrl;
        } else {
            uri = "";
        }
    }

    public String getUrl() {
        return uri;
    }

    public String getAlbumUri() {
        return albumIconUri;
    }

    public void setAlbumUri(String uri) {
        albumIconUri = (null != uri) ? uri : "";
    }

    public String toString() {
        return new StringBuilder("uri = ").append(uri).append(", ").append
                ("title = ").append(title).append(", ").append("artist = ").append
                (artist).append(", ").append("album = ").append(album).append
                (", ").append("albumIconUri = ").append(albumIconUri).append
                (", ").append("objectClass = ").append(objectClass).toString();
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(albumIconUri);
        dest.writeString(objectClass);
    }

    /**
     * Used by Android to rebuild the model from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<DlnaMediaModel> CREATOR = new Parcelable.Creator<DlnaMediaModel>() {
        public DlnaMediaModel createFromParcel(Parcel in) {
            return new DlnaMediaModel(in);
        }

        public DlnaMediaModel[] newArray(int size) {
            return new DlnaMediaModel[size];
        }
    };
}
