/*
 * Handler that HttpServer calls to build the response for a matched GET request.
 */
package com.synenia.castscreen.screenshare.utils.httpd;

import java.util.Properties;

public interface IHttpGetInterceptor {
    public NanoHTTPD.Response onRequestGet(String uri, Properties header, Properties parms);
}
