package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class HttpRequestWriterTest {

    private HttpServer server;
    private String base;

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", ex -> {
            byte[] b = ("<pdf>" + ex.getRequestHeaders().getFirst("X-Test") + "</pdf>").getBytes("UTF-8");
            ex.getResponseHeaders().add("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(b); }
        });
        server.createContext("/moved", ex -> {
            ex.getResponseHeaders().add("Location", "/report");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static String body(HttpResponseReader r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = r.getInputStream();
        for (int c; (c = in.read()) >= 0; )
            out.write(c);
        return out.toString("UTF-8");
    }

    @Test
    void getFollowsRedirectAndReadsAnswer() throws Exception {
        HttpRequestWriter w = new HttpRequestWriter(base + "/moved");
        w.setHeader("X-Test", "hello");
        HttpResponseReader r = w.getResponse(5000);
        assertEquals(200, r.getStatus());
        assertEquals("text/xml", r.getHeader("content-type"));
        assertEquals(base + "/report", r.getURL());
        assertEquals("<pdf>hello</pdf>", body(r));
        w.close();
    }

    @Test
    void redirectLoopEndsAndHeaderValuesAreRead() throws Exception {
        server.createContext("/loop", ex -> {
            ex.getResponseHeaders().add("Location", "/loop");
            ex.getResponseHeaders().add("X-Empty", "");
            ex.getResponseHeaders().add("X-List", "a, \"b,c\"");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        HttpRequestWriter w = new HttpRequestWriter(base + "/loop");
        HttpResponseReader r = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> w.getResponse(5000));
        assertEquals(302, r.getStatus());
        assertEquals("", r.getHeader("X-Empty"));
        List values = new ArrayList();
        for (Iterator i = r.getHeaders("X-List"); i.hasNext(); )
            values.add(i.next());
        assertEquals(List.of("a", "\"b,c\""), values);
        w.close();
    }

    @Test
    void notFoundIsPassedOnAndBadSchemeRefused() throws Exception {
        HttpRequestWriter w = new HttpRequestWriter(base + "/nothing");
        assertEquals(404, w.getResponse(5000).getStatus());
        w.close();
        assertThrows(MalformedURLException.class, () -> new HttpRequestWriter("ftp://127.0.0.1/x"));
    }

    @Test
    void postParameterKeepsItsPlusSign() throws Exception {
        assertEquals("a=1%2b1", new String(SimpleHTTPRequest.encodePostParameters(java.util.Collections.singletonMap("a", "1+1")), "US-ASCII"));
    }

    @Test
    void dataURLsAreDecoded() throws Exception {
        DataURLConnection c = new DataURLConnection("data:text/plain;base64,SGVsbG8=");
        assertEquals("text/plain", c.getContentType());
        assertEquals("Hello", new String(c.getInputStream().readAllBytes(), "US-ASCII"));
        c = new DataURLConnection("data:,A%20b");
        assertEquals("A b", new String(c.getInputStream().readAllBytes(), "US-ASCII"));
        assertThrows(MalformedURLException.class, () -> new DataURLConnection("data:no-comma"));
    }
}
