package org.galteza.report;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galteza.pdf2.PDF;
import org.galteza.util.HttpProxyServlet;
import org.galteza.util.HttpRequestReader;
import org.galteza.util.HttpRequestWriter;
import org.galteza.util.HttpResponseReader;
import org.galteza.util.HttpResponseWriter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Servlet which wraps another servlet or HTTP server, and if it returns a successful response,
 * converts it into a PDF, otherwise returns the data directly to the user.
 */
public abstract class PDFProxyServlet extends HttpProxyServlet implements ErrorHandler {

    public PDFProxyServlet() {
    }

    public void init() throws ServletException {
        super.init();
        String license = getServletConfig().getInitParameter("license");
        try {
            if (license!=null)
                ReportParser.setLicenseKey(license);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    public HttpRequestWriter getRequest(HttpRequestReader in, HttpServletResponse response) throws ServletException, IOException {
        HttpRequestWriter req = null;
        // A null URL means the request is not proxied, so null is returned.
        String url = getProxyURL(in.getUnderlyingRequest(), response);
        if (url!=null) {
            req = new HttpRequestWriter(in);
            req.setURL(url);
            // The upstream body goes straight into the XML parser, so it must not arrive with a
            // content coding.
            req.clearHeader("Accept-Encoding");
            // Nor may the upstream keep the connection open: the body is read to its end.
            req.clearHeader("Connection");
        }
        return req;
    }

    /**
     * Override to configure the parser before the document is parsed
     */
    public void initParser(ReportParser parser) {
    }

    /**
     * Override to modify the PDF before it is rendered
     */
    public void modifyPDF(PDF pdf) {
    }
    
    /**
     * Convert the response from an upstream server into a PDF (or not..)
     */
    public HttpResponseWriter getResponse(final HttpResponseReader in) throws ServletException, IOException {
        // Only 2xx responses with a body are converted. Other statuses and 204 pass through
        // unchanged.
        if (in.getStatus()<200 || in.getStatus()>299 || in.getStatus()==204) {
            return new HttpResponseWriter(in);
        }
        HttpResponseWriter out = new HttpResponseWriter();
        out.setStatus(in.getStatus(), in.getStatusMessage());
        out.setHeader("Content-Type","application/pdf");
        InputSource source = new InputSource();
        source.setByteStream(in.getInputStream());
        // The upstream URL becomes the system id, which appears in the error messages below.
        source.setSystemId(in.getURL());
        PDF pdf;
        try {
            ReportParser parser = ReportParser.getInstance(getServletConfig().getInitParameter("org.xml.sax.driver"));
            parser.setErrorHandler(this);
            initParser(parser);
            // Meta tags found during parsing are turned into headers on this response.
            parser.setMetaHandler(new MetaCallback(in,out,this));
            pdf = parser.parse(source);
        } catch (SAXException e) {
            // Exceptions wrapped by MetaCallback are unwrapped so the servlet sees the original
            // cause.
            if (e.getException()!=null)
                throw new ServletException(e.getException());
            throw new ServletException(e);
        }
        // Subclasses get the parsed PDF before it is written to the response.
        modifyPDF(pdf);
        pdf.render(out.getOutputStream());
        return out;
    }

    /**
     * The subclass of PDFProxyServlet should implement this method to return the URL of the upstream
     * server, or null to indicate that it should not be proxied
     * @param request The servlet request
     * @param response the servlet response
     */
    public abstract String getProxyURL(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    /**
     * Handle meta tags. If the meta element contains the attribute "HTTP-XXX" (where "XXX" is any
     * sequence of characters), then the result is forced into a HTTP header with that name
     */
    public void metaTag(HttpResponseReader in, HttpResponseWriter out, String httpequiv, String content) throws ServletException, IOException {
        // The prefix match ignores case, and the first five characters are dropped, so
        // "HTTP-Refresh" sets the header "Refresh".
        if (httpequiv.toUpperCase().startsWith("HTTP-")) {
            out.setHeader(httpequiv.substring(5), content);
        }
        else if (httpequiv.equalsIgnoreCase("Servlet-FileName")) {
            out.setHeader("Content-Disposition", "attachment; filename=\""+content+"\"");
        }
        else if (httpequiv.equalsIgnoreCase("Servlet-Cache")) {
            int max=0,unit;
            int count;
            int j=0;
            int k=0;
            int[] secs = new int[]{86400,3600,60,1};
            // A trailing bare number counts as seconds, so "1h30" becomes "1h30s" and yields
            // 3600+30 = 3630.
            if (content.length()>0 && Character.isDigit(content.charAt(content.length()-1)))
                content += "s";
            try {
                for (j=0;j<content.length();j++) {
                    // Each unit letter ends the number that began after the previous letter, at k.
                    // For example, "2d4h" gives 2*86400 + 4*3600 = 187200.
                    if ((unit = "dhms".indexOf(content.charAt(j)))>=0) {
                        count = Integer.parseInt(content.substring(k,j));
                        k=j+1;
                        max += (count * secs[unit]);
                    }
                }
            } catch (NumberFormatException e) {
                // Any number that cannot be parsed, such as an empty run in "hm", resets the whole
                // value to zero, so max-age=0 is sent.
                max = 0;
            }
            out.setHeader("X-Proxy-Cache-Control","max-age="+max);
            out.setHeader("Cache-Control","max-age="+max);
        }
    }

    /**
     * A SAX warning in an input document, override this method to modify how the warning is handled
     */
    public void warning(SAXParseException e) throws SAXException {
        System.err.println("PDF WARNING" + (e.getLineNumber()>=0 ? (" AT "+e.getSystemId()+" line "+e.getLineNumber()) : "") + ": " + e.getMessage());
        // Rethrowing makes even a warning stop the parse and fail the request.
        throw e;
    }
    
    /**
     * A SAX error in an input document, override this method to modify how the error is handled
     */
    public void error(SAXParseException e) throws SAXException {
        System.err.println("PDF ERROR" + (e.getLineNumber()>=0 ? (" AT "+e.getSystemId()+" line "+e.getLineNumber()) : "") + ": " + e.getMessage());
        throw e;
    }
    
    /**
     * A SAX error in an input document, override this method to modify how the error is handled
     */
    public void fatalError(SAXParseException e) throws SAXException {
        System.err.println("PDF FATAL ERROR" + (e.getLineNumber()>=0 ? (" AT "+e.getSystemId()+" line "+e.getLineNumber()) : "") + ": " + e.getMessage());
        throw e;
    }

    private class MetaCallback implements MetaHandler {
        private HttpResponseReader in;
        private HttpResponseWriter out;
        private PDFProxyServlet servlet;

        public MetaCallback(HttpResponseReader in, HttpResponseWriter out, PDFProxyServlet servlet) {
            this.in = in;
            this.out = out;
            this.servlet = servlet;
        }

        public void handleMetaTag(String httpequiv, String content) throws SAXException {
            try {
                servlet.metaTag(in,out,httpequiv,content);
            } catch (Exception e) {
                // Wrapping lets a failure in metaTag abort the parse through SAX.
                throw new SAXException(e);
            }
        }
    }

}
