/*
 * Parses a raw RTSP message string into its first line, a case-insensitive header map and a body,
 * then exposes them through getters. parse splits the text on CRLF, keeps line one as the first
 * line and records status 200 when it contains "200 OK". Header lines become map entries, and
 * lines without a colon are joined into the body.
 */
package com.huawei.hisight.hisight.rtsp;

import com.huawei.hisight.common.Logger;

import java.util.HashMap;
import java.util.Locale;

public class RtspMessage {
    private String firstLine;
    private String body;
    /**
     * Keys are lowercased and trimmed, so a repeated header name keeps only its last value.
     */
    private HashMap<String, String> headers = new HashMap<>(1);
    private int statusCode;

    public static RtspMessage parse(String reqMsgString) {
        final String delim = "\r\n";
        StringBuilder unMatchStr = new StringBuilder(1);

        String[] parsedMessage = reqMsgString.split(delim);
        // String.split drops trailing empty strings, so "OPTIONS\r\n" yields one element and is
        // rejected with null.
        if (parsedMessage.length <= 1) {
            Logger.error("HiSight-RTSP-Parse", "Invalid request msg " + reqMsgString
                    + ", length " + parsedMessage.length);
            return null;
        }

        RtspMessage message = new RtspMessage();
        message.firstLine = parsedMessage[0];

        if (message.firstLine.contains("200 OK")) {
            // Any other response leaves statusCode at its default of 0.
            message.statusCode = 200;
        }

        // Start Parsing Headers
        for (int i = 1; i < parsedMessage.length; i++) {
            // Lines of three characters or fewer, including blank separator lines, are skipped
            // entirely.
            if (parsedMessage[i].length() > 3) {
                // Only the first colon splits the line, so "Transport: a:b" gives key "transport"
                // and value "a:b".
                int delimPoint = parsedMessage[i].indexOf(":");
                if (delimPoint == -1) {
                    // Trimmed lines are appended with no separator between them.
                    unMatchStr.append(parsedMessage[i].trim());
                } else {
                    String title = parsedMessage[i].substring(0, delimPoint);
                    String content = parsedMessage[i].substring(delimPoint + 1);
                    if (title.length() == 0 || content.length() == 0) {
                        Logger.debug("HiSight-RTSP-Parse", "parsed Length error " + title.length());
                    } else {
                        message.headers.put(title.toLowerCase(Locale.ENGLISH).trim(), content.trim());
                    }
                }
            }
        }
        // Lines without a header separator are collected as the body
        message.body = unMatchStr.toString();
        if (message.body.length() > 0) {
            Logger.debug("HiSight-RTSP-Parse", "parsed header's unmatched str=" + message.body);
        }

        return message;
    }

    public static int parseIntSafe(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            Logger.error("HiSight-RTSP-Parse", "parseIntSafe NumberFormatException, string to parse is " + str);
            // A null string also ends here with -1, which cannot be told apart from a parsed "-1".
            return -1;
        }
    }

    public static double parseDoubleSafe(String str) {
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            Logger.error("HiSight-RTSP-Parse", "parseDoubleSafe NumberFormatException, string to parse is " + str);
            return -1.0;
        }
    }

    /**
     * Returns the internal map itself, so changes made by callers show up in this message.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
