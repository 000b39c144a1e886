package org.galteza.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A URLStreamHandler for the "data:" scheme of RFC 2397, so that a data URL can be
 * made into a {@link URL} and opened: <code>new URL(null, "data:...", new DataStreamHandler())</code>.
 */
public class DataStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u) throws IOException {
        return new DataURLConnection(u);
    }

    protected void parseURL(URL u, String spec, int start, int limit) {
        // the whole of a data URL is its path: it has no host, query or fragment
        setURL(u, "data", null, -1, null, null, spec.substring(start, limit), null, null);
    }

    protected String toExternalForm(URL u) {
        return "data:" + u.getPath();
    }
}
