package org.galteza.report;

import java.net.MalformedURLException;
import java.net.URL;

import org.galteza.pdf2.PDFAction;
import org.xml.sax.SAXException;

/**
 * Reads the actions of report attributes such as onopen and onclose:
 * "javascript:<i>code</i>", "#<i>id</i>" (go to the page the element with that id is on)
 * or a URL.
 */
final class Action {

    private Action() {
    }

    static PDFAction parse(String s, Document document) throws SAXException {
        s = s.trim();
        if (s.regionMatches(true, 0, "javascript:", 0, 11))
            return PDFAction.formJavaScript(s.substring(11));
        if (s.startsWith("#")) {
            Node n = document.getNodeByID(s.substring(1));
            if (!(n instanceof AbstractBlock) || ((AbstractBlock) n).page == null) {
                document.warning("Action target \"" + s + "\" not found: ignoring");
                return null;
            }
            AbstractBlock b = (AbstractBlock) n;
            // goTo takes PDF coordinates, up from the foot of the page; the report's run down from its top
            return PDFAction.goTo(b.page, b.x, b.page.getHeight() - b.y, 0);
        }
        try {
            MyURL url = new MyURL(s).resolve(document.getBaseURL());
            return PDFAction.goToURL(new URL(url.toString()));
        } catch (MalformedURLException e) {
            document.error("Invalid action \"" + s + "\": " + e.getMessage());
            return null;
        }
    }
}
