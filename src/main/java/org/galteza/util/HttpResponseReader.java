/*
 * Holds an upstream HTTP answer that package code fills through the setters and callers then read:
 * the request, URL and version, status line, headers and body stream. Headers are kept in arrival
 * order as lists of values in a LinkedHashMap. Every lookup matches names case-insensitively
 * through find, so "Content-Type" and "content-type" share one entry under the spelling seen
 * first.
 */
package org.galteza.util;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer to an {@link HttpRequestWriter}: status, headers and the stream of the body.
 */
public class HttpResponseReader {

    private HttpRequestWriter request;
    private URL url;
    private String version;
    private int status;
    private String message;
    private final Map headers = new LinkedHashMap();
    private InputStream in;

    void setRequest(HttpRequestWriter request, URL url, String version) {
        this.request = request;
        this.url = url;
        this.version = version;
    }

    void setStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    void addHeaderValue(String name, String value) {
        // Example: adding X-A then x-a puts both values in one list stored under X-A.
        String key = find(name);
        List l = (List) headers.get(key == null ? name : key);
        if (l == null)
            headers.put(name, l = new ArrayList());
        l.add(value);
    }

    void setInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * A linear scan, so each lookup costs time in proportion to the number of distinct headers.
     */
    private String find(String name) {
        for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
            String k = (String) i.next();
            if (k.equalsIgnoreCase(name))
                return k;
        }
        return null;
    }

    public HttpRequestWriter getRequest() { return request; }
    /** The URL that gave this answer, after any redirects */
    public String getURL() { return url.toString(); }
    public String getVersion() { return version; }
    public int getStatus() { return status; }
    public String getStatusMessage() { return message; }
    public InputStream getInputStream() { return in; }

    /** The first value of a header, or null */
    public String getHeader(String name) {
        String k = find(name);
        // Index 0 exists, because a key is only put together with a list that at once gets a
        // value.
        return k == null ? null : (String) ((List) headers.get(k)).get(0);
    }

    public Iterator getHeaderNames() {
        return headers.keySet().iterator();
    }

    public Iterator getHeaders(String name) {
        String k = find(name);
        // An absent header gives an empty iterator rather than null.
        return k == null ? new ArrayList().iterator() : ((List) headers.get(k)).iterator();
    }
}
