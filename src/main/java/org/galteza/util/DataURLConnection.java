/*
 * Decodes a data URL once, in the constructor, into a content type and a byte array. connect only
 * sets the flag, and getInputStream, getContentType and getContentLength serve those stored
 * values. The String constructor builds the URL with DataStreamHandler, whose toExternalForm gives
 * back the "data:" form parsed here. Any part that can't be decoded, including a bad %-escape,
 * surfaces as MalformedURLException.
 */
package org.galteza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a "data:" URL (RFC 2397): <code>data:[type][;base64],data</code>.
 * The data is decoded from Base64 or from %-escapes; the type defaults to
 * "text/plain;charset=US-ASCII".
 */
public class DataURLConnection extends URLConnection {

    private String type;
    private byte[] data;

    public DataURLConnection(String url) throws MalformedURLException {
        this(new URL(null, url, new DataStreamHandler()));
    }

    DataURLConnection(URL url) throws MalformedURLException {
        super(url);
        String s = url.toExternalForm();
        int comma = s.indexOf(',');
        if (!s.startsWith("data:") || comma < 0)
            throw new MalformedURLException("Invalid data URL: " + s);
        // The head is the text between "data:" and the first comma, and everything after that
        // comma is the body.
        String head = s.substring(5, comma);
        String body = s.substring(comma + 1);
        boolean base64 = head.endsWith(";base64");
        if (base64)
            head = head.substring(0, head.length() - 7);
        // A head that is empty or holds only parameters gets a text/plain type. The US-ASCII
        // charset is added only when no charset is given, so ";charset=UTF-8" gives
        // "text/plain;charset=UTF-8".
        type = head.length() == 0 || head.startsWith(";") ? (head.toLowerCase().contains(";charset=") ? "text/plain" : "text/plain;charset=US-ASCII") + head : head;
        try {
            if (base64) {
                data = Base64.decode(unescape(body, false));
            } else {
                data = unescape(body, true).getBytes("ISO-8859-1");
            }
        } catch (Exception e) {
            throw new MalformedURLException("Invalid data URL: " + e.getMessage());
        }
    }

    // Undo %-escapes; each escape is one byte, kept as one ISO-8859-1 char
    private static String unescape(String s, boolean bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A '%' counts as an escape only when two more characters follow it; otherwise it is
            // written as it is. For example, "%41" writes byte 65.
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (!bytes && Character.isWhitespace(c)) {
                // whitespace in Base64 data is ignored
            } else {
                out.write(c);
            }
        }
        // ISO-8859-1 maps each byte to one char, so getBytes with the same charset gives the bytes
        // back unchanged.
        return new String(out.toByteArray(), "ISO-8859-1");
    }

    public void connect() {
        connected = true;
    }

    public InputStream getInputStream() {
        connect();
        // Each call returns a new stream over the same decoded bytes.
        return new ByteArrayInputStream(data);
    }

    public String getContentType() {
        return type;
    }

    public int getContentLength() {
        return data.length;
    }
}
