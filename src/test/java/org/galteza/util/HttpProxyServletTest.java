package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A proxy servlet in front of a local upstream: the answer is reshaped by getResponse,
 * or passed on unchanged.
 */
class HttpProxyServletTest {

    private static HttpServletRequest request(String url) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "getRequestURL": return new StringBuffer(url);
                case "getQueryString": return null;
                case "getHeaderNames": return Collections.enumeration(Collections.singletonList("X-Test"));
                case "getHeaders": return Collections.enumeration(Collections.singletonList("passed"));
                default: return null;
            }
        });
    }

    private static HttpServletResponse response(Map<String, String> headers, int[] status, ByteArrayOutputStream body) {
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "setStatus": status[0] = (Integer) a[0]; return null;
                case "addHeader": headers.put((String) a[0], (String) a[1]); return null;
                case "getOutputStream": return out;
                default: return null;
            }
        });
    }

    @Test
    void answersAreReshapedOrPassedOn() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean ok = ex.getRequestURI().getPath().equals("/ok");
            byte[] b = (ok ? "<x>" + ex.getRequestHeaders().getFirst("X-Test") + "</x>" : "missing").getBytes("UTF-8");
            ex.sendResponseHeaders(ok ? 200 : 404, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        String upstream = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpProxyServlet servlet = new HttpProxyServlet() {
            public HttpRequestWriter getRequest(HttpRequestReader in, HttpServletResponse resp) throws IOException {
                HttpRequestWriter w = new HttpRequestWriter(in);
                w.setURL(upstream + in.getURL().substring(in.getURL().lastIndexOf('/')));
                return w;
            }
            public HttpResponseWriter getResponse(HttpResponseReader in) throws IOException {
                if (in.getStatus() != 200)
                    return new HttpResponseWriter(in);
                HttpResponseWriter out = new HttpResponseWriter();
                out.setHeader("Content-Type", "text/plain");
                out.getOutputStream().write(("upper:" + new String(in.getInputStream().readAllBytes(), "UTF-8")).toUpperCase().getBytes("UTF-8"));
                return out;
            }
        };
        try {
            Map<String, String> headers = new HashMap<>();
            int[] status = new int[1];
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            servlet.service(request("http://front/ok"), response(headers, status, body));
            assertEquals(200, status[0]);
            assertEquals("text/plain", headers.get("Content-Type"));
            assertEquals("UPPER:<X>PASSED</X>", body.toString("UTF-8"));

            headers.clear();
            body.reset();
            servlet.service(request("http://front/gone"), response(headers, status, body));
            assertEquals(404, status[0]);
            assertEquals("missing", body.toString("UTF-8"));
        } finally {
            server.stop(0);
        }
    }
}
