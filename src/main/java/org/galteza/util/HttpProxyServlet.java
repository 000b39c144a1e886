package org.galteza.util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that forwards each request upstream and sends back the answer, as the
 * subclass shapes them: {@link #getRequest} makes the upstream request (or returns null
 * after answering the client itself) and {@link #getResponse} turns the upstream answer
 * into the one the client gets.
 */
public abstract class HttpProxyServlet extends HttpServlet {

    public abstract HttpRequestWriter getRequest(HttpRequestReader in, HttpServletResponse response) throws ServletException, IOException;

    public abstract HttpResponseWriter getResponse(HttpResponseReader in) throws ServletException, IOException;

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        HttpRequestWriter out = getRequest(new HttpRequestReader(req), resp);
        if (out == null)
            return;
        try {
            getResponse(out.getResponse()).write(resp);
        } finally {
            out.close();
        }
    }
}
