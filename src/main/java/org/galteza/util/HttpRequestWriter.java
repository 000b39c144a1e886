/*
 * Sends an HTTP request over a socket it opens itself, then reads the status line and headers into
 * an HttpResponseReader and leaves the body unread on the socket's input stream. Headers live in a
 * map from normalized name to a list of values, and doRequest writes that map out. setURL fixes
 * the target and Host header. getResponse drives doRequest and, while redirects are followed,
 * repeats it against each resolved Location. The socket is held in a field between calls, and
 * close releases it.
 */
package org.galteza.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;

public class HttpRequestWriter {
    private String method = "GET";
    private String version = "HTTP/1.0";
    /**
     * Where the next request goes; redirects move it, while url keeps what setURL was given and
     * what getURL returns.
     */
    private URL currentUrl;
    private URL url;
    /**
     * Keys are names passed through normalizeHeaderName, so "content-type" and "Content-Type"
     * share one entry; values are lists in insertion order.
     */
    private Map headers = new HashMap();
    private Socket socket;
    private boolean followRedirects;

    /**
     * Shared by the date-header setters; the static block sets GMT so the " GMT" suffix they
     * append matches the formatted time.
     */
    private final static DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        static {
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

    /**
     * Every public constructor chains here, so redirect following starts switched on.
     */
    private HttpRequestWriter() {
        setFollowRedirects(true);
    }

    public HttpRequestWriter(String url) throws IOException {
        this();
        setURL(url);
    }

    /**
     * Headers are copied before setURL, so the Host derived from the URL replaces any copied Host
     * value; addHeader keeps repeated values.
     */
    public HttpRequestWriter(HttpRequestReader hrr) throws IOException {
        this();
        Iterator i = hrr.getHeaderNames();
        while (i.hasNext()) {
            String s = (String)i.next();
            Iterator j = hrr.getHeaders(s);
            while (j.hasNext()) {
                addHeader(s, (String)j.next());
            }
        }
        try {
            setURL(hrr.getURL());
        } catch (MalformedURLException e) {
        }
    }

    public void setURL(String url) throws IOException {
        URL u = new URL(url);
        if (!"http".equals(u.getProtocol()) && !"https".equals(u.getProtocol())) {
            throw new MalformedURLException("Invalid protocol '" + u.getProtocol() + "'");
        }
        this.url = u;
        this.currentUrl = u;
        setHeader("Host", u.getHost() + (u.getPort() > 0 ? (":" + u.getPort()) : ""));
    }

    public void setFollowRedirects(boolean bool) {
        followRedirects = bool;
    }

    public HttpResponseReader getResponse() throws IOException {
        return getResponse(30000);
    }

    /**
     * millis is both the connect timeout and the socket read timeout. Location is resolved against
     * the current URL, and the visited set ends redirect loops: for A to B to A, the second A is
     * rejected and B's redirect response is returned. Each hop closes the socket so doRequest
     * connects afresh with the same method and headers.
     */
    public HttpResponseReader getResponse(int millis) throws IOException {
        HttpResponseReader hrr = doRequest(millis);
        Set visited = new HashSet();
        visited.add(currentUrl.toString());
        while (followRedirects && isRedirectStatus(hrr.getStatus())) {
            URL next = new URL(currentUrl, hrr.getHeader("Location"));
            if (!visited.add(next.toString())) {
                break;
            }
            currentUrl = next;
            setHeader("Host", currentUrl.getHost() + (currentUrl.getPort() > 0 ? (":" + currentUrl.getPort()) : ""));
            socket.close();
            socket = null;
            hrr = doRequest(millis);
        }
        return hrr;
    }

    private boolean isRedirectStatus(int status) {
        // 304 is not followed, since it carries no Location to go to.
        return status==301 || status==302 || status==303 || status==305 || status==307;
    }

    private HttpResponseReader doRequest(int millis) throws IOException {
        // getPort is -1 when the URL has no explicit port, so https falls back to 443 and
        // everything else to 80.
        int port = currentUrl.getPort();
        if (port < 0) {
            port = "https".equals(currentUrl.getProtocol()) ? 443 : 80;
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(currentUrl.getHost());
        } catch (UnknownHostException e) {
            throw new MalformedURLException("Unknown host: " + currentUrl.getHost());
        }
        // A new connection is made when none is held or the held one points elsewhere, closing the
        // old one first.
        if (socket==null || socket.getInetAddress() != address || socket.getPort() != port) {
            if (socket != null) {
                socket.close();
            }
            try {
                socket = TimedSocket.getSocket(address, port, millis);
                if ("https".equals(currentUrl.getProtocol())) {
                    // TLS is layered over the already connected plain socket; the last argument
                    // makes closing the TLS socket close the plain one too.
                    socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, currentUrl.getHost(), port, true);
                }
                socket.setSoTimeout(millis);
                socket.setTcpNoDelay(true);
            } catch (SecurityException e) {
                throw new MalformedURLException("Security exception for host: " + currentUrl.getHost());
            } catch (IOException e) {
                System.err.println("Requested URL was \"" + currentUrl + "\"");
                throw (IOException) e.fillInStackTrace();
            }
        }
        OutputStream os = socket.getOutputStream();
        // getFile includes any query string; an empty path becomes "/" because a request line
        // needs a target.
        String uri = currentUrl.getFile().equals("") ? "/" : currentUrl.getFile();
        os.write((method + " " + uri + " " + version + "\r\n").getBytes("ISO-8859-1"));
        Iterator i = headers.keySet().iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            if (key.equals("Cookie") || key.equals("Cookie2")) {  // each cookie value goes on its own header line
                Iterator j = ((java.util.List)headers.get(key)).iterator();
                while (j.hasNext()) {
                    os.write((key + ": " + j.next() + "\r\n").getBytes("ISO-8859-1"));
                }
            } else {
                // Other headers join their values with ", ", so Accept values "a" and "b" go out
                // as "Accept: a, b".
                String value = "";
                for (Iterator j = ((java.util.List)headers.get(key)).iterator(); j.hasNext();) {
                    value += j.next();
                    if (j.hasNext()) {
                        value += ", ";
                    }
                }
                os.write((key + ": " + value + "\r\n").getBytes("ISO-8859-1"));
            }
        }
        os.write("\r\n".getBytes("ISO-8859-1"));
        os.flush();
        InputStream is = socket.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        int previous = -1;
        // Read the header block up to the first empty line, dropping carriage returns
        while ((b = is.read()) >= 0) {
            if (b != '\r') {
                bos.write(b);
                // Carriage returns are never stored, so a blank line shows up as two newlines in a
                // row; reading stops there so the body stays in the stream.
                if (b == 10 && previous == 10) {
                    break;
                }
                previous = b;
            }
        }
        HttpResponseReader response = new HttpResponseReader();
        BufferedReader br = new BufferedReader(new StringReader(new String(bos.toByteArray(),"ISO-8859-1")));
        String line = br.readLine();
        if (line == null || !line.startsWith("HTTP/")) {
            throw new IOException("Not an HTTP response");
        }
        // For "HTTP/1.1 404 Not Found" this gives version "HTTP/1.1", status 404 and reason "Not
        // Found"; with no reason phrase the reason is "".
        response.setRequest(this, currentUrl, line.substring(0,line.indexOf(' ')));
        line = line.substring(line.indexOf(' ')+1);
        int sp = line.indexOf(' ');
        response.setStatus(Integer.parseInt(sp < 0 ? line : line.substring(0,sp)), sp < 0 ? "" : line.substring(sp+1));
        int index;
        while ((line = br.readLine()) != null) {
            if (line.length() <= 0) {
                break;
            }
            // The name is everything before the colon; spaces and tabs after it are skipped before
            // the value.
            index=line.indexOf(':');
            String n = line.substring(0,index++);
            while (index < line.length() && (line.charAt(index)==' ' || line.charAt(index)=='\t')) {
                index++;
            }
            line = line.substring(index);
            // isDateHeader returning true means the value is split at commas.
            List l = splitValues(line, isDateHeader(n,line));
            for (Iterator j = l.iterator(); j.hasNext(); ) {
                response.addHeaderValue(n, (String)j.next());
            }
        }
        response.setInputStream(is);
        return response;
    }

    /**
     * Returns false, meaning keep the value whole, for Cookie, Set-Cookie, and values such as
     * "Tue, 03 ..." where a weekday abbreviation puts a comma at index 3 that belongs to the date.
     */
    private boolean isDateHeader(String name, String value) {
        if (name.equalsIgnoreCase("Cookie")) {
            return false;
        }
        if (name.equalsIgnoreCase("Set-Cookie")) {
            return false;
        }
        if (value.indexOf(',')==3) {
            if (value.startsWith("Mon") || value.startsWith("Tue") || value.startsWith("Wed") || value.startsWith("Thu") || value.startsWith("Fri") || value.startsWith("Sat") || value.startsWith("Sun")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits at commas outside double quotes, skipping backslash-escaped characters inside quotes
     * and dropping spaces or tabs after each comma. For a, "b,c", d the result is a, "b,c" and d,
     * with the quotes kept.
     */
    private List splitValues(String value, boolean splitComma) {
        List values = new ArrayList();
        if (!splitComma) {
            values.add(value);
            return values;
        }
        int offset = 0;
        for (int i=0;i<value.length();i++) {
            if (value.charAt(i) == '"') {               // skip to next quote (not preceeded by backslash)
                while (++i < value.length()) {
                    if (value.charAt(i) == '"') {
                        break;
                    } else if (value.charAt(i) == '\\') {
                        i++;
                    }
                }
            } else if (value.charAt(i) == ',') {        // Split at comma
                values.add(value.substring(offset, i));
                i++;
                while (i < value.length() && (value.charAt(i) == ' ' || value.charAt(i) == '\t')) {
                    i++;
                }
                offset = i;
                // Steps back one because the for loop increments i again, so the character at the
                // new offset is still examined.
                i--;
            }
        }
        values.add(value.substring(offset, value.length()));
        return values;
    }

    public String getURL() {
        return url.toString();
    }

    /**
     * Exceptions are swallowed, so calling this with no socket held or twice in a row is harmless.
     */
    public void close() {
        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
        }
    }

    public void finalize() {
        close();
    }

    /**
     * Lower-cases the name, then upper-cases the first letter and each letter after a hyphen:
     * "content-TYPE" becomes "Content-Type". The bound stops before the last character, so a
     * trailing hyphen has no following letter to change.
     */
    private String normalizeHeaderName(String name) {
        StringBuffer sb = new StringBuffer(name.toLowerCase());
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        for (int i=1; i<sb.length()-1; ) {
            if (sb.charAt(i++)=='-') {
                sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Replaces every existing value for the name, whereas addHeader appends to them.
     */
    public void setHeader(String name, String value) {
        name = normalizeHeaderName(name);
        List l = new LinkedList();
        l.add(value);
        headers.put(name, l);
    }

    /**
     * Returns only the first value when several were added.
     */
    public String getHeader(String name) {
        name = normalizeHeaderName(name);
        if (containsHeader(name)) {
            return (String)((java.util.List)headers.get(name)).get(0);
        } else {
            return null;
        }
    }

    public void addHeader(String name, String value) {
        name = normalizeHeaderName(name);
        if (containsHeader(name)) {
            ((java.util.List)headers.get(name)).add(value);
        } else {
            List l = new LinkedList();
            l.add(value);
            headers.put(name, l);
        }
    }

    public void clearHeader(String name) {
        headers.remove(normalizeHeaderName(name));
    }

    public boolean containsHeader(String name) {
        return headers.containsKey(normalizeHeaderName(name));
    }

    /**
     * epoch is milliseconds since 1970, formatted in GMT with the suffix appended.
     */
    public void setDateHeader(String name, long epoch) {
        setHeader(name, dateFormat.format(new Date(epoch)) + " GMT");
    }

    public void addDateHeader(String name, long epoch) {
        addHeader(name, dateFormat.format(new Date(epoch)) + " GMT");
    }

    public void addIntHeader(String name, int value) {
        addHeader(name,value+"");
    }

    public void setIntHeader(String name, int value) {
        setHeader(name,value+"");
    }
}
