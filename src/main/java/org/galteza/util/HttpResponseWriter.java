/*
 * Builds the answer a servlet sends: status, headers and a body. Either the constructor that takes
 * an HttpResponseReader copies its status, every header value and its body stream, or the caller
 * writes bytes into an in-memory buffer from getOutputStream. Header names match
 * case-insensitively and keep their first spelling and insertion order. write then sends the
 * status and headers, skips framing headers, and either streams the upstream body to its end or
 * sends the buffer with its length.
 */
package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The answer a proxy servlet sends back: status, headers and a body, either written to
 * {@link #getOutputStream} or passed on unchanged from an upstream answer.
 */
public class HttpResponseWriter {

    private int status = 200;
    private String message = "OK";
    private final Map headers = new LinkedHashMap();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private InputStream passthrough;

    public HttpResponseWriter() {
    }

    /**
     * An answer that passes on the status, headers and body of an upstream answer.
     */
    public HttpResponseWriter(HttpResponseReader in) {
        setStatus(in.getStatus(), in.getStatusMessage());
        for (Iterator i = in.getHeaderNames(); i.hasNext(); ) {
            String name = (String) i.next();
            for (Iterator j = in.getHeaders(name); j.hasNext(); )
                addHeader(name, (String) j.next());
        }
        passthrough = in.getInputStream();
    }

    public void setStatus(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public void setHeader(String name, String value) {
        // Replaces every value of the header whatever its case; when no spelling matches, the
        // remove does nothing and the header is simply added.
        headers.remove(key(name));
        addHeader(name, value);
    }

    public void addHeader(String name, String value) {
        String k = key(name);
        List l = (List) headers.get(k);
        if (l == null)
            headers.put(k == null ? name : k, l = new ArrayList());
        l.add(value);
    }

    /**
     * Returns the stored spelling when one matches, otherwise the name as given, so new headers
     * keep the caller's spelling.
     */
    private String key(String name) {
        for (Iterator i = headers.keySet().iterator(); i.hasNext(); ) {
            String k = (String) i.next();
            if (k.equalsIgnoreCase(name))
                return k;
        }
        return name;
    }

    public OutputStream getOutputStream() {
        return body;
    }

    /**
     * Send this answer through the servlet response.
     */
    public void write(HttpServletResponse resp) throws IOException {
        resp.setStatus(status);
        for (Iterator i = headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            // the servlet container frames the body itself
            if (name.equalsIgnoreCase("Transfer-Encoding") || name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Content-Length"))
                continue;
            for (Iterator j = ((List) e.getValue()).iterator(); j.hasNext(); )
                resp.addHeader(name, (String) j.next());
        }
        // Headers are added before the body is taken, since once body bytes are written the
        // response may already be committed.
        OutputStream out = resp.getOutputStream();
        if (passthrough != null) {
            byte[] buf = new byte[8192];
            // Copies the upstream body in 8192-byte chunks until read reports the end.
            for (int n; (n = passthrough.read(buf)) > 0; )
                out.write(buf, 0, n);
        } else {
            // The Content-Length header was skipped above, so the length is set here from the
            // buffered byte count.
            resp.setContentLength(body.size());
            body.writeTo(out);
        }
        out.flush();
    }
}
