/*
 * Filters the children of head-section elements, with each parent tag allowing a fixed set of
 * child tags. Any kid that isn't allowed is dropped with a warning instead of failing the parse.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

class HeadContainer extends Node {

    public HeadContainer(Map atts) throws SAXException {
        super(atts);
    }

    public void addKid(Node kid) throws SAXException {
        String tag = kid.getTag();
        boolean ok = false;
        if (getTag().equals("head")) {
            // A parent tag other than head, bookmarklist or macrolist leaves ok false, so it
            // accepts no kids at all.
            ok = tag.equals("style") || tag.equals("script") || tag.equals("macrolist") || tag.equals("meta") || tag.equals("bookmarklist");
        } else if (getTag().equals("bookmarklist")) {
            ok = tag.equals("bookmark");
        } else if (getTag().equals("macrolist")) {
            ok = tag.equals("macro");
        }
        if (ok)
            super.addKid(kid);
        else {
            document.warning("<" + getTag() + "> kid is <" + tag + ">: ignoring");
        }
    }

}
