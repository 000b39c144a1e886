package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

/**
 * A PDFProxyServlet in Jetty on 127.0.0.1 in front of a local upstream that answers XML:
 * 2xx XML comes back as a PDF with the headers its meta tags set, other answers pass through,
 * and a malformed report fails the request.
 */
@Timeout(120)
class PDFProxyServletTest {

    /**
     * Static because the nested servlet class reads it. It is set in `start` before Jetty starts,
     * so every request sees the current upstream port.
     */
    static int upstreamPort;

    public static class Proxy extends PDFProxyServlet {
        public String getProxyURL(HttpServletRequest request, HttpServletResponse response) {
            // The path info is the part after /pdf, so /pdf/report goes to the upstream's /report.
            return "http://127.0.0.1:" + upstreamPort + request.getPathInfo();
        }
    }

    private HttpServer upstream;
    private Server server;
    private int port;

    @BeforeEach
    void start() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            int code = 200;
            String body;
            if (path.equals("/report")) {
                body = "<pdf><head><meta http-equiv=\"Servlet-FileName\" content=\"r.pdf\"/><meta http-equiv=\"HTTP-X-Report\" content=\"yes\"/>"
                    + "<meta http-equiv=\"Servlet-Cache\" content=\"1d2h\"/></head><body><p>Proxied report</p></body></pdf>";
                ex.getResponseHeaders().add("Content-Type", "text/xml");
            } else if (path.equals("/nocache")) {
                // The cache meta is empty here, and neither this answer nor /bad sets a
                // Content-Type.
                body = "<pdf><head><meta http-equiv=\"Servlet-Cache\" content=\"\"/></head><body><p>Proxied report</p></body></pdf>";
            } else if (path.equals("/bad")) {
                // The p element is never closed, so the XML is malformed.
                body = "<pdf><body><p>unclosed</body></pdf>";
            } else {
                code = 404;
                body = "not here";
                ex.getResponseHeaders().add("Content-Type", "text/plain");
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        upstream.start();
        upstreamPort = upstream.getAddress().getPort();
        server = new Server();
        ServerConnector c = new ServerConnector(server);
        c.setHost("127.0.0.1");
        // Port 0 picks a free port; the real one is read with `getLocalPort` once the server has
        // started.
        c.setPort(0);
        server.addConnector(c);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/");
        ctx.addServlet(new ServletHolder(new Proxy()), "/pdf/*");
        server.setHandler(ctx);
        server.start();
        port = c.getLocalPort();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        upstream.stop(0);
    }

    private HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pdf/" + path).openConnection();
    }

    @Test
    void xmlAnswerBecomesPdf() throws Exception {
        HttpURLConnection u = get("report");
        assertEquals(200, u.getResponseCode());
        assertEquals("application/pdf", u.getContentType());
        // The Servlet-FileName meta becomes an attachment Content-Disposition.
        assertEquals("attachment; filename=\"r.pdf\"", u.getHeaderField("Content-Disposition"));
        // The HTTP-X-Report meta comes back as an X-Report header, with the "HTTP-" prefix
        // dropped.
        assertEquals("yes", u.getHeaderField("X-Report"));
        // "1d2h" is 24 × 3600 + 2 × 3600 = 93600 seconds.
        assertEquals("max-age=93600", u.getHeaderField("Cache-Control"));
        try (InputStream in = u.getInputStream()) {
            assertEquals("%PDF-", new String(in.readNBytes(5), StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void emptyCacheMetaGivesNoCaching() throws Exception {
        HttpURLConnection u = get("nocache");
        assertEquals(200, u.getResponseCode());
        // An empty cache meta gives max-age=0.
        assertEquals("max-age=0", u.getHeaderField("Cache-Control"));
    }

    @Test
    void errorAnswerPassesThrough() throws Exception {
        HttpURLConnection u = get("missing");
        assertEquals(404, u.getResponseCode());
        assertEquals("text/plain", u.getContentType());
        // For an error status, HttpURLConnection gives the body through `getErrorStream` rather
        // than `getInputStream`.
        try (InputStream in = u.getErrorStream()) {
            assertEquals("not here", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void malformedReportFailsTheRequest() throws Exception {
        // A report that can't be parsed fails the request with 500, not a pass-through of the
        // upstream's 200.
        assertEquals(500, get("bad").getResponseCode());
    }
}
