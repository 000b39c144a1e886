/*
 * Reports SAX parse problems on standard error and ignores meta tags.
 */
package org.galteza.report;

import java.io.PrintStream;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class DefaultErrorMetaHandler implements ErrorHandler,MetaHandler {
    public void warning(SAXParseException err) throws SAXException {
        PrintStream out = System.err;
        // The location is added only when the exception carries a line number of zero or more. The
        // exception is then rethrown, so a warning ends the parse just as an error does.
        out.println("WARNING" + (err.getLineNumber() < 0 ? "" : (" AT "+err.getSystemId() + " line "+err.getLineNumber())) + ": " + err.getMessage());
        throw err;
    }
    public void error(SAXParseException err) throws SAXException {
        PrintStream out = System.err;
        out.println("ERROR" + (err.getLineNumber() < 0 ? "" : (" AT "+err.getSystemId() + " line "+err.getLineNumber())) + ": " + err.getMessage());
        throw err;
    }
    public void fatalError(SAXParseException err) throws SAXException {
        PrintStream out = System.err;
        out.println("FATAL ERROR" + (err.getLineNumber() < 0 ? "" : (" AT "+err.getSystemId() + " line "+err.getLineNumber())) + ": " + err.getMessage());
        throw err;
    }
    /**
     * Meta tags are accepted and discarded.
     */
    public void handleMetaTag(String name, String content) {}
}
