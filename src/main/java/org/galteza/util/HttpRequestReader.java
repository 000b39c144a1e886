package org.galteza.util;

import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * The request a proxy servlet received: its URL and headers, read from the servlet request.
 */
public class HttpRequestReader {

    private final HttpServletRequest request;

    public HttpRequestReader(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getUnderlyingRequest() {
        return request;
    }

    /** The full URL requested, with its query */
    public String getURL() {
        StringBuffer sb = request.getRequestURL();
        if (request.getQueryString() != null)
            sb.append('?').append(request.getQueryString());
        return sb.toString();
    }

    public Iterator getHeaderNames() {
        return Collections.list(request.getHeaderNames()).iterator();
    }

    public Iterator getHeaders(String name) {
        return Collections.list(request.getHeaders(name)).iterator();
    }

    public String getHeader(String name) {
        return request.getHeader(name);
    }
}
