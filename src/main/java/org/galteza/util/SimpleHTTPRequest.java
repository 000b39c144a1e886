package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
 * SimpleHTTPRequest provides helpers to encode POST parameters and perform a POST.
 */
public class SimpleHTTPRequest {
    private static final char[] HEX_DIGITS = { '0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f' };  // For encodePostParameters()

    /**
     * Return a byte array of post parameters from the specified Map
     */
    public static byte[] encodePostParameters(Map map) {
        // Writing to a ByteArrayOutputStream throws no IOException, so the catch isn't reached in
        // practice.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Iterator iter = map.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry e = (Map.Entry)iter.next();
                // Keys and values must be Strings. Pairs are joined with & in the map's iteration
                // order.
                writeEncoded(out, (String)e.getKey());
                out.write('=');
                writeEncoded(out, (String)e.getValue());
                if (iter.hasNext())
                    out.write('&');
            }
            return out.toByteArray();
        } catch (IOException e) { throw(new Error()); }
    }

    private static void writeEncoded(OutputStream out, String value) throws IOException {
        for (int i = 0 ; i < value.length() ; i++) {
            char c = value.charAt(i);
            if (c > 255)
                c = '?';
            // A space becomes '+'. Characters above 255 become '?'. Control characters, other
            // non-ASCII and the delimiters & % = + are escaped as % and two lowercase hex digits,
            // e.g. '=' (61) gives "%3d".
            if (c==32)
                out.write('+');
            else if (c < 32 || c >= 127 || c == '&' || c == '%' || c == '=' || c == '+') {
                out.write('%');
                out.write(HEX_DIGITS[c >> 4]);
                out.write(HEX_DIGITS[c & 15]);
            } else {
                // write(int) keeps only the low byte of c, which for the characters left here is
                // their ASCII byte.
                out.write(c);
            }
        }
    }

    /**
     * Perform an HTTP POST to the specified URL.
     * @param url the URL to post to
     * @param contentType if non-null, set the Content-Type to this value
     * @param userAgent if non-null, the User-Agent to set.
     * @param data the data to POST
     * @returns the HttpURLConnection after the request body has been written. The calling
     * code is required to close both the InputStream and the HttpURLConnection.
     */
    public static HttpURLConnection post(URL url, String contentType, String userAgent, byte[] data) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        if (contentType != null)
            conn.setRequestProperty("Content-Type", contentType);
        if (userAgent != null)
            conn.setRequestProperty("User-Agent", userAgent);
        conn.setRequestProperty("Accept", "*/*");
        // Credentials in the URL's user info, e.g. "user:pass@host", become a Basic Authorization
        // header.
        if (url.getUserInfo() != null)
            conn.setRequestProperty("Authorization", "Basic " + Base64OutputStream.encode(url.getUserInfo().getBytes("ISO-8859-1")));
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // The body is written and closed before returning, and the response hasn't been read yet.
        conn.setRequestProperty("Content-Length", new Integer(data.length).toString());

        OutputStream out = conn.getOutputStream();
        out.write(data);
        out.close();

        return conn;
    }
}
