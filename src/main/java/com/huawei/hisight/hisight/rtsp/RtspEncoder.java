/*
 * Builds RTSP/1.0 request and response text as plain strings, with CRLF line ends and an empty
 * line closing the header block. Every public method is static and keeps no state: requests take
 * the CSeq from the caller, while the three response builders read the cseq header of the incoming
 * RtspMessage and echo it back. encapGetParamResponse answers a GET_PARAMETER by searching the
 * request body for each known key and appending a matching line built from an RtspCapability. It
 * then adds Content-Type and Content-Length only when that body is non-empty. The private helpers
 * each render one reply line from the capability getters.
 */
package com.huawei.hisight.hisight.rtsp;

import com.huawei.hisight.common.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class RtspEncoder {
    private static final String TAG = "HiSight-RTSPEncap";

    private static String crlf() {
        return "\r\n";
    }

    /**
     * Writes Date then Cseq, each ending in CRLF; used by the OPTIONS and GET_PARAMETER requests,
     * while the other requests write their own CSeq line.
     */
    private static String dateAndCseqHeaders(int cseq) {
        return new StringBuilder()
            .append("Date:").append(space()).append(currentDate()).append(crlf())
            .append("Cseq:").append(space()).append(cseq).append(crlf())
            .toString();
    }

    private static String space() {
        return " ";
    }

    /**
     * The body is built first so Content-Length can be its exact length: encryptList A and version
     * 2 give encrypt_description: encrypt_list=A;version=2 plus CRLF, so Content-Length is 47.
     */
    public static String encapAnnounceRequest(String encryptList, int cseq, int version) {
        StringBuilder body = new StringBuilder(16);
        body.append("encrypt_description:").append(space());
        body.append("encrypt_list").append("=");
        body.append(encryptList).append(";");
        body.append("version").append("=");
        body.append(version).append(crlf());

        // The empty line after Content-Length ends the headers, and the body follows directly.
        StringBuilder msg = new StringBuilder(16)
            .append("ANNOUNCE").append(space()).append("*").append(space())
            .append("RTSP/1.0").append(crlf())
            .append("CSeq:").append(space())
            .append(cseq)
            .append(crlf())
            .append("Content-Type:").append(space())
            .append("text/parameters")
            .append(crlf())
            .append("Content-Length:").append(space())
            .append(body.length())
            .append(crlf())
            .append(crlf())
            .append(body);
        Logger.debug(TAG, "sendAnnounce option request.");
        return msg.toString();
    }

    /**
     * The Require value is a fixed token with the ratio appended by Java's double-to-string
     * conversion, so a ratio of 1.0 is written as 1.0, not 1.
     */
    public static String encapOptionRequest(int cseq, RtspCapability msg) {
        String optionRequest = "OPTIONS" + space() + "*" + space() + "RTSP/1.0"
            + crlf()
            + dateAndCseqHeaders(cseq)
            + "Require:" + space()
            + "hisight" + msg.getRatio() + crlf() + crlf();
        Logger.debug(TAG, "SendM2Option request.");
        return optionRequest;
    }

    /**
     * modConfList takes the place of the request URI on the request line; there is no body, and
     * the trigger number goes in a Trigger header.
     */
    public static String encapSetParamRequest(int cseq, String modConfList, int trigger) {
        String setParamRequest = new StringBuilder(16)
            .append("SET_PARAMETER").append(space()).append(modConfList).append(space()).append("RTSP/1.0")
            .append(crlf())
            .append("CSeq:").append(space())
            .append(cseq)
            .append(crlf())
            .append("Trigger:").append(space())
            .append(trigger).append(crlf())
            .append(crlf()).toString();
        Logger.debug(TAG, "encapSetParamM11 request.");
        return setParamRequest;
    }

    /**
     * The headers end with a trailing blank line, as in the other requests.
     */
    public static String encapGetParameterRequest(int cseq, double hisightVersion) {
        // The version is appended to the fixed URI with no separator, so 2.0 produces a path
        // ending in 2.0.
        String req = new StringBuilder(16)
            .append("GET_PARAMETER").append(space()).append("rtsp://localhost/hisight")
            .append(hisightVersion).append(space()).append("RTSP/1.0").append(crlf())
            .append(dateAndCseqHeaders(cseq))
            .append(crlf())
            .toString();
        return req;
    }

    /**
     * An empty uri is replaced by a space and *, so the request line reads SETUP * RTSP/1.0; a
     * null uri throws at length().
     */
    public static String encapSetupRequest(int cseq, String uri, int clientRtpPort) {
        StringBuilder builder = new StringBuilder(16);
        if (uri.length() > 0) {
            builder.append("SETUP").append(space());
        } else {
            builder.append("SETUP");
            uri = space() + "*";
        }

        String setupRequest = builder.append(uri).append(space()).append("RTSP/1.0").append(crlf())
            .append("CSeq:").append(space()).append(cseq)
                .append(crlf())
            .append("Transport:").append(space())
            .append("RTP/AVP/UDP;unicast;client_port=").append(clientRtpPort).append(crlf())
            .append(crlf()).toString();
        Logger.debug(TAG, "encapSetupOption request.");
        return setupRequest;
    }

    /**
     * Same request-line rule as SETUP: PLAY is written first and the separating space is added
     * only for a non-empty uri, because the * replacement already carries its own space.
     */
    public static String encapPlayRequest(int cseq, String uri, int clientRtpPort) {
        StringBuilder builder = new StringBuilder(16);
        int uriLength = uri.length();
        builder.append("PLAY");
        if (uriLength > 0) {
            builder.append(space());
        } else {
            uri = space() + "*";
        }

        String playRequest = builder.append(uri).append(space()).append("RTSP/1.0").append(crlf())
            .append("CSeq:").append(space()).append(cseq)
                .append(crlf())
            .append("Transport:").append(space())
            .append("RTP/AVP/UDP;unicast;client_port=").append(clientRtpPort).append(crlf())
            .append(crlf()).toString();
        Logger.debug(TAG, "encapPlayOption request.");
        return playRequest;
    }

    /**
     * Unlike SETUP and PLAY, the uri is used unchanged, with no * replacement for an empty value;
     * only the request line and CSeq are sent.
     */
    public static String encapPauseRequest(int cseq, String uri) {
        String pauseRequest = new StringBuilder(16)
            .append("PAUSE").append(space()).append(uri)
                .append(space()).append("RTSP/1.0").append(crlf())
            .append("CSeq:").append(space()).append(cseq).append(crlf())
            .append(crlf()).toString();
        Logger.debug(TAG, "encapPauseRequestM9 request.");
        return pauseRequest;
    }

    /**
     * Same layout as PAUSE: request line, CSeq, then the empty line.
     */
    public static String encapTeardownRequest(int cseq, String uri) {
        String teardownRequest = new StringBuilder(16)
            .append("TEARDOWN").append(space()).append(uri)
                .append(space()).append("RTSP/1.0").append(crlf())
            .append("CSeq:").append(space()).append(cseq).append(crlf())
            .append(crlf()).toString();
        Logger.debug(TAG, "encapTearDownOptionM8 request.");
        return teardownRequest;
    }

    /**
     * The cseq is trimmed and echoed back. When the header is absent, cseq stays 0 and Cseq: 0 is
     * still written; the Cseq line is dropped only for a negative parsed value.
     */
    public static String encapCommonResponse(RtspMessage message, String errorcode) {
        int cseq = 0;
        String cseqStr = message.getHeaders().get("cseq");
        if (cseqStr != null) {
            cseq = RtspMessage.parseIntSafe(cseqStr.trim());
        }
        Logger.error(TAG, "cseqStr =" + cseqStr);
        // The response carries only Date and Cseq headers, and the single CRLF after them is the
        // empty line that ends it, so there is no body.
        String resp = new StringBuilder().append("RTSP/1.0").append(space()).append(errorcode).append(crlf())
            .append("Date:").append(space()).
                append(currentDate()).append(crlf())
            .append((cseq >= 0) ? "Cseq:" +
                    space() + cseq + crlf() : "")
            .append("")
            .append("")
                .append(crlf())
                .append("")
                .toString();
        Logger.error(TAG, "encapCommonResponse resp.");
        return resp;
    }

    /**
     * Returns null for a null message. Every space in the cseq value is removed before parsing, so
     * " 1 2" becomes 12.
     */
    public static String encapDefaultResponse(RtspMessage message, String errorcode, String headers, String encodeHidcCapList) {
        if (message == null)  {
            return null;
        }
        int cseq = 0;
        String cseqStr = message.getHeaders().get("cseq");
        if (cseqStr != null) {
            cseqStr = cseqStr.replace(" ", "");
            cseq = RtspMessage.parseIntSafe(cseqStr);
        } else {
            Logger.debug(TAG, "cseq is null");
        }
        int bodyLength = 0;
        if (encodeHidcCapList != null) {
            bodyLength = encodeHidcCapList.length();
        }
        // headers is written as given plus one CRLF, so a caller passes its header lines without
        // the last line end. Content-Type and Content-Length appear only for a non-empty body; a
        // body of abc gives Content-Length: 3.
        String resp = new StringBuilder()
            .append("RTSP/1.0").append(space()).append(errorcode).append(crlf())
            .append(cseq >= 0 ?
                    "Cseq:" + space() + cseq + crlf()
                    : "")
            .append(headers).append(crlf())
            .append(bodyLength > 0 ? "Content-Type:" + space() +
                    "text/parameters" + crlf() : "")
            .append(bodyLength > 0 ? "Content-Length:" + space() +
                    bodyLength + crlf() : "")
                .append(crlf())
            .append(encodeHidcCapList ==  null ?  "" :  encodeHidcCapList)
            .toString();
        Logger.error(TAG, "Sending default response.");
        return resp;
    }

    /**
     * Keys are found by substring search in the request body, so their order and separators there
     * do not matter. Reply lines always appear in this fixed order: version, video formats, audio
     * codecs, UIBC, VTP, feature, network config, player controller, media capability.
     */
    public static String encapGetParamResponse(RtspMessage message, String errorcode, boolean uibcSupported, RtspCapability msg) {
        int bodyLength = 0;
        StringBuilder encapStringBuilder = new StringBuilder(16);
        int cseq = 0;
        String cseqStr = message.getHeaders().get("cseq");
        if (cseqStr != null) {
            cseqStr = cseqStr.trim();
            cseq = RtspMessage.parseIntSafe(cseqStr);
        }
        /* parse whether request his_version */
        if (message.getBody().contains("his_version")) {
            encapStringBuilder.append("his_version:").append(space())
                    .append(msg.getRatio()).append(crlf());
        }

        /* parse whether request his_video_formats */
        if (message.getBody().contains("his_video_formats")) {
            encapStringBuilder.append(encapVideoFormats(msg));
        }

        /* parse whether request his_audio_codecs */
        if (message.getBody().contains("his_audio_codecs")) {
            encapStringBuilder.append("his_audio_codecs:")
                    .append(space()).append(msg.getAudioCodecs()).append(crlf());
        }

        /* parse whether request his_uibc_capability */
        if (message.getBody().contains("his_uibc_capability")) {
            appendUibcCapability(encapStringBuilder, msg);
        }
        /* parse whether request his_vtp */
        if (message.getBody().contains("his_vtp")) {
            Logger.debug(TAG, "encapGetParamResponse support vtp flag " + msg.getVtpMode());
            // With VTP off, a his_vtp request gets no line at all rather than a negative answer.
            if (msg.isVtpEnabled()) {
                encapStringBuilder.append("his_vtp:").append(space())
                        .append(msg.getVtpMode() == 1
                                ? "supported"
                                : "supportAV").append(crlf());
            }
        }
        if (message.getBody().contains("his_feature")) {
            appendFeatureSet(encapStringBuilder, msg);
        }

        if (message.getBody().contains("his_network_config")) {
            encapStringBuilder.append(encapNetworkConfig(msg));
        }

        if (message.getBody().contains("his_player_controller_capability")) {
            // Null means no capability string is set, and then the key is left out of the reply.
            String playerControllerCapability = encapPlayerControllerCapability(msg);
            if (playerControllerCapability != null) {
                encapStringBuilder.append(playerControllerCapability);
            }
        }

        if (message.getBody().contains("his_media_capability")) {
            String mediaCapability = encapMediaCapability(msg);
            if (mediaCapability != null) {
                encapStringBuilder.append(mediaCapability);
            }
        }

        // Content-Length covers only the capability lines; the CRLF appended after them in the
        // response is not counted.
        bodyLength = encapStringBuilder.length();
        String resp = new StringBuilder().
            append("RTSP/1.0").append(space()).append(errorcode).append(crlf())
            .append((cseq >= 0 ? "Cseq:" +
                    space() + cseq + crlf() : ""))
            .append((bodyLength > 0 ? "Content-Type:" + space() +
                    "text/parameters" + crlf() : "")).
                append((bodyLength > 0 ? "Content-Length:" + space() +
                        bodyLength + crlf() : ""))
            .append(crlf())
            .append(encapStringBuilder.toString()).append(crlf())
            .toString();
        return resp;
    }

    /**
     * The English locale keeps the AM/PM marker and day name independent of the device language;
     * HH gives a 24-hour value while aa still adds AM or PM.
     */
    private static String currentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa EE", Locale.ENGLISH).format(new Date());
    }

    /**
     * Writes nothing unless UIBC is on and at least one of generic or HIDC is on; vendor entries
     * are added only inside that case. With generic and HIDC on, generic list [A, B], an empty
     * HIDC list and vendor off, the line is his_uibc_capability:
     * input_category_list=GENERIC/HIDC;generic_cap_list=A, B;hidc_cap_list=; followed by CRLF.
     */
    private static void appendUibcCapability(StringBuilder encapStringBuilder, RtspCapability msg) {
        if (!msg.isUibcSupported()) {
            Logger.error(TAG, "encapUibc not support uibc.");
            return;
        }
        if (!msg.isGenericSupported() && !msg.isHidcSupported()) {
            Logger.error(TAG,  "encapUibc inner error.");
        } else {
            encapStringBuilder.append("his_uibc_capability:").
                    append(space());
            encapStringBuilder.append("input_category_list").append("=");
            if (msg.isGenericSupported() && msg.isHidcSupported()) {
                encapStringBuilder.append("GENERIC").append("/")
                        .append("HIDC");
            } else if (msg.isGenericSupported()) {
                encapStringBuilder.append("GENERIC");
            } else if (msg.isHidcSupported()) {
                encapStringBuilder.append("HIDC");
            } else {
                Logger.error(TAG, "encapUibc support generic " + msg.isGenericSupported()
                        + "support hidc" + msg.isHidcSupported());
            }
            encapStringBuilder.append(";");

            if (msg.isGenericSupported()) {
                appendGenericCapList(encapStringBuilder, msg);
            }

            if (msg.isHidcSupported()) {
                appendHidcCapList(encapStringBuilder, msg);
            }
            if (msg.isVendorSupported()) {
                appendVendorCapList(encapStringBuilder, msg);
            }
            encapStringBuilder.append(crlf());
        }
    }

    /**
     * Entries are joined by a comma and a space, with none after the last, then closed by ;, so an
     * empty list yields vendor_cap_list=;.
     */
    private static void appendVendorCapList(StringBuilder encapStringBuilder, RtspCapability msg) {
        int cateLength;
        int i;
        encapStringBuilder.append("vendor_cap_list").append("=");
        cateLength = msg.getVendorCapList().size();
        for (i = 0; i < cateLength; i++) {
            String strVendorCat = msg.getVendorCapList().get(i);
            Logger.debug(TAG, "Encap vendor str is " + strVendorCat);
            encapStringBuilder.append(strVendorCat);
            // ',' separates the entries, none is needed after the last one
            encapStringBuilder.append((i != cateLength - 1) ?
                    "," + space() : "");
        }
        encapStringBuilder.append(";");
    }

    /**
     * Same join rule as the vendor list, writing hidc_cap_list=.
     */
    private static void appendHidcCapList(StringBuilder encapStringBuilder, RtspCapability msg) {
        int cateLength;
        int i;
        encapStringBuilder.append("hidc_cap_list").append("=");
        cateLength = msg.getHidcCapList().size();
        for (i = 0; i < cateLength; i++) {
            String strVendorCat = msg.getHidcCapList().get(i);
            Logger.debug(TAG, "Encap hidc str is " + strVendorCat);
            encapStringBuilder.append(strVendorCat);
            // ',' separates the entries, none is needed after the last one
            encapStringBuilder.append((i != cateLength - 1) ?
                    "," + space() : "");
        }
        encapStringBuilder.append(";");
    }

    /**
     * Same join rule as the vendor list, writing generic_cap_list=.
     */
    private static void appendGenericCapList(StringBuilder encapStringBuilder, RtspCapability msg) {
        int cateLength;
        int i;
        encapStringBuilder.append("generic_cap_list").append("=");
        cateLength = msg.getGenericCapList().size();
        for (i = 0; i < cateLength; i++) {
            String str = msg.getGenericCapList().get(i);
            Logger.debug(TAG, "Encap generic str is " + str);
            encapStringBuilder.append(str);
            encapStringBuilder.append((i != cateLength - 1) ? "," + space() : "");
        }
        encapStringBuilder.append(";");
    }

    /**
     * it.hasNext() decides the separator because the set has no index; an empty set still writes
     * his_feature: input_feature_set=; and CRLF.
     */
    private static void appendFeatureSet(StringBuilder encapStringBuilder, RtspCapability msg) {
        Logger.debug(TAG, "encap his_feature ");
        encapStringBuilder.append("his_feature:").append(space());
        encapStringBuilder.append("input_feature_set").append("=");
        for (Iterator<Integer> it = msg.getFeatureSet().iterator(); it.hasNext(); ) {
            String featureValue = it.next().toString();
            Logger.debug(TAG, "Encapsulate feature set " + featureValue);
            encapStringBuilder.append(featureValue);
            encapStringBuilder.append(it.hasNext() ? "," + space() : "");
        }
        encapStringBuilder.append(";");
        encapStringBuilder.append(crlf());

    }

    /**
     * Returns null when no media capability string is set; otherwise the stored string is wrapped
     * with the key prefix and closed with ; and CRLF.
     */
    private static String encapMediaCapability(RtspCapability msg) {
        Logger.info(TAG, "setMediaCapability in, media capability: " + msg.getMediaCapability());
        if (msg.getMediaCapability() == null) {
            Logger.warn(TAG, "set media capability failed.");
            return null;
        }
        String mediaCapability = "his_media_capability:" + space()
            + msg.getMediaCapability()
            + ";"
            + crlf();
        return mediaCapability;
    }

    /**
     * Uses name, space, value pairs separated by ;, with no ; after height. With the constructor
     * defaults it yields his_video_formats: codecs 1;fps 30;gop 30;bitrate 0;vbr-min 0;vbr-max
     * 0;dpi 0;scr-w 0;scr-h 0;width 1920;height 720 plus CRLF.
     */
    private static String encapVideoFormats(RtspCapability msg) {
        int width = msg.getWidth();
        int height = msg.getHeight();
        String formats = new StringBuilder(16)
            .append("his_video_formats:").append(space())
            .append("codecs").append(space()).append(msg.getCodecs())
            .append(";")
            .append("fps").append(space()).append(msg.getFps())
            .append(";")
            .append("gop").append(space()).append(msg.getGop())
            .append(";")
            .append("bitrate").append(space()).append(msg.getBitrate())
            .append(";")
            .append("vbr-min").append(space()).append(msg.getMinBitrate())
            .append(";")
            .append("vbr-max").append(space()).append(msg.getMaxBitrate())
            .append(";")
            .append("dpi").append(space()).append(msg.getDpi())
            .append(";")
            .append("scr-w").append(space()).append(msg.getScrWidth())
            .append(";")
            .append("scr-h").append(space()).append(msg.getScrHeight())
            .append(";")
            .append("width").append(space()).append(width)
            .append(";")
            .append("height").append(space())
            .append(height)
            .append(crlf())
            .toString();
        Logger.debug(TAG, "set video format, width " + width + ", height " + height);
        return formats;
    }

    private static String encapNetworkConfig(RtspCapability msg) {
        Logger.debug(TAG, "set network configuration data, WiFi frequency" + msg.getWifiFrequency());
        String networkConfig = "his_network_config:" + space()
            + "wifi_frequency" + "="
            + msg.getWifiFrequency()
            + ";"
            + crlf();
        return networkConfig;
    }

    /**
     * Null means no player controller string is set, and the caller then appends nothing.
     */
    private static String encapPlayerControllerCapability(RtspCapability msg) {
        Logger.info(TAG, "setPlayerControllerCapability in, player controller capability: "
                + msg.getPlayerControllerCapability());
        if (msg.getPlayerControllerCapability() == null) {
            Logger.warn(TAG, "set player controller capability failed.");
            return null;
        }
        String playerControllerCapability = "his_player_controller_capability:" + space()
            + msg.getPlayerControllerCapability()
            + ";"
            + crlf();
        return playerControllerCapability;
    }
}
