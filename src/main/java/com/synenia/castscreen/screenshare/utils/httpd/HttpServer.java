/*
 * Routes HTTP GET requests to handlers registered by URI prefix, on top of NanoHTTPD. serve first
 * trims a trailing "&ssid…&pwd" portion from the URI, rejects any other method with 403, then asks
 * findGetInterceptor for the first registered entry, in insertion order, whose prefix matches at a
 * path-segment boundary; no match gives 404. addGetInterceptor keeps at most one entry per
 * lowercased URI, replacing or removing it.
 */
package com.synenia.castscreen.screenshare.utils.httpd;

import android.text.TextUtils;

import com.synenia.castscreen.screenshare.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class HttpServer extends NanoHTTPD {

    private List<GetInterceptorElement> getInterceptors;

    public HttpServer(int port) throws IOException {
        super(port);
        this.getInterceptors = new ArrayList<>();
    }

    @Override
    public final Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // Both markers must be present; everything from "&ssid" on is then dropped, so
        // "/pair&ssid=a&pwd=b" is looked up as "/pair".
        if(uri.contains("&ssid") && uri.contains("&pwd")) {
            uri = uri.substring(0, uri.indexOf("&ssid"));
        }
        if (!"GET".equalsIgnoreCase(method)) {
            return new Response("403 Forbidden", "text/plain", "FORBIDDEN: Only support GET services.");
        }
        GetInterceptorElement interceptor = findGetInterceptor(uri);
        if (null != interceptor) {
            return interceptor.interceptor.onRequestGet(uri, header, parms);
        }
        return new Response("404 Not Found", "text/plain", "URI " + uri + " NOT FOUND");
    }

    /**
     * Keys are lowercased here but incoming URIs are matched as received. A null interceptor
     * deletes the entry (nothing happens if none exists), an existing key gets its handler
     * swapped, otherwise a new entry is appended; returns this for chaining.
     */
    public HttpServer addGetInterceptor(String uri, IHttpGetInterceptor interceptor) {
        uri = uri.toLowerCase();
        GetInterceptorElement getInterceptor = null;
        for (GetInterceptorElement element : this.getInterceptors) {
            if (uri.equals(element.uri)) {
                getInterceptor = element;
            }
        }
        if (null == interceptor) {
            this.getInterceptors.remove(getInterceptor);
        } else if (null != getInterceptor) {
            getInterceptor.interceptor = interceptor;
        } else {
            this.getInterceptors.add(new GetInterceptorElement(uri, interceptor));
        }
        return this;
    }

    @SuppressWarnings("Convert2streamapi")
    private void dumpProperties(String head, Properties properties) {
        LogUtils.i("AAA", head + ", count=" + properties.size());
        Enumeration<?> keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = String.valueOf(keys.nextElement());
            LogUtils.i("AAA","    " + key + " = " + properties.getProperty(key));
        }
    }

    private GetInterceptorElement findGetInterceptor(String uri) {
        for(GetInterceptorElement element : this.getInterceptors) {
            if (element.matchUri(uri)) {
                return element;
            }
        }
        return null;
    }

    private class GetInterceptorElement {
        String uri;
        IHttpGetInterceptor interceptor;
        int len;

        GetInterceptorElement(String uri, IHttpGetInterceptor interceptor) {
            this.uri = uri;
            this.interceptor = interceptor;
            this.len = (null == uri || TextUtils.isEmpty(uri)) ? 0 : uri.length();
        }

        /**
         * Prefix match that must end at a segment boundary: key "/cast" matches "/cast" and
         * "/cast/1" but not "/casting".
         */
        boolean matchUri(String uri) {
            return uri.startsWith(this.uri) && ((uri.length() == this.len) || (uri.charAt(len) == '/'));
        }
    }
}
