/*
 * Reports SAX parse problems on standard error and rethrows each one, so a warning stops parsing
 * just as an error does; meta tags are accepted and ignored.
 */
package org.galteza.report;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class DefaultErrorMetaHandler implements ErrorHandler, MetaHandler {
    public void warning(SAXParseException e) throws SAXException {
        System.err.println("WARNING" + location(e) + ": " + e.getMessage());
        throw e;
    }

    public void error(SAXParseException e) throws SAXException {
        System.err.println("ERROR" + location(e) + ": " + e.getMessage());
        throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        System.err.println("FATAL ERROR" + location(e) + ": " + e.getMessage());
        throw e;
    }

    private static String location(SAXParseException e) {
        return e.getLineNumber() >= 0 ? " AT " + e.getSystemId() + " line " + e.getLineNumber() : "";
    }

    public void handleMetaTag(String name, String content) {
    }
}
