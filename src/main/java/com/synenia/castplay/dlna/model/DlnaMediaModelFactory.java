package com.synenia.castplay.dlna.model;

import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds DlnaMediaModel from a controller's DIDL-Lite metadata and carries it in an Intent to the
 * players. Never returns null: empty, unparsable or "NOT_IMPLEMENTED" metadata gives a model with
 * default fields (its type then comes from the URL's extension).
 */
public class DlnaMediaModelFactory {
    public static final String PARAM_GET_MEDIA_MODEL = "get_param_media_model";

    /**
     * Reads dc:title, upnp:artist (or dc:creator), upnp:album, upnp:albumArtURI and upnp:class of
     * the first item.
     */
    public static DlnaMediaModel createFromMetaData(String metaData) {
        DlnaMediaModel model = new DlnaMediaModel();
        if (metaData == null) {
            // With "" every lookup finds nothing, so the fields stay null.
            metaData = "";
        }
        model.setTitle(getElementValue(metaData, "dc:title"));
        String artist = getElementValue(metaData, "upnp:artist");
        // upnp:artist wins whenever it is present, even when it is empty.
        model.setArtist(artist != null ? artist : getElementValue(metaData, "dc:creator"));
        model.setAlbum(getElementValue(metaData, "upnp:album"));
        model.setAlbumUri(getElementValue(metaData, "upnp:albumArtURI"));
        model.setObjectClass(getElementValue(metaData, "upnp:class"));
        return model;
    }

    public static void pushMediaModelToIntent(Intent intent, DlnaMediaModel model) {
        intent.putExtra(PARAM_GET_MEDIA_MODEL, model);
    }

    /**
     * The model the intent carries, or an empty one when it carries none.
     */
    public static DlnaMediaModel createFromIntent(Intent intent) {
        DlnaMediaModel model = intent.getParcelableExtra(PARAM_GET_MEDIA_MODEL);
        return model != null ? model : new DlnaMediaModel();
    }

    /**
     * Text of the first element with this qualified name (attributes allowed), XML entities decoded;
     * null when absent.
     */
    private static String getElementValue(String xml, String tag) {
        // The name must be followed by whitespace or by ">", so "dc:title" does not match
        // "dc:titleX". The lazy group with DOTALL stops at the first closing tag and may span
        // lines. For example, <dc:title id="1">A &amp; B</dc:title> gives "A & B".
        Matcher m = Pattern.compile("<" + Pattern.quote(tag) + "(?:\\s[^>]*)?>(.*?)</" + Pattern.quote(tag) + ">",
                Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return unescape(m.group(1).trim());
    }

    private static String unescape(String s) {
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
