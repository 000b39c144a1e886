/*
 * Builds one output page from its attribute map: it reads the page number and size, creates the
 * PDF page, and resolves the optional header, footer and background macros by ID. When a header or
 * footer macro is found, the top or bottom padding grows by that macro's height. Each macro found
 * has its kids deep-cloned into an absolutely positioned Div, which is added as a kid of this
 * page. Every kid added is bound to this page's PDF page, and postdraw attaches the open and close
 * actions before the usual post-drawing.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * A Block representing the contents of a single page in the output file.
 */
final class Page extends AbstractBlock {
    public final int pagenumber;
    Node headerMacro = null;
    Node footerMacro = null;
    Node backgroundMacro = null;

    public Page(Map attribs, PDFStyle style) throws SAXException {
        super(attribs);
        setAttributes(attribs);
        if (debug) debugLog("in new Page(): parent=" + getParent());
        // The "pagenumber" entry must hold an Integer, because of the cast, and it is removed from
        // the map once read.
        pagenumber = (Integer)attribs.get("pagenumber");
        attribs.remove("pagenumber");
        w = getNumAttribute(Atts.WIDTH, 0f);
        h = getNumAttribute(Atts.HEIGHT, 0f);
        if (w==0f || h==0f)
          document.error("No size specified for page " + pagenumber);
        // The size string joins the two floats, so w 595 and h 842 give "595.0x842.0".
        page = document.getPDF().newPage(w+"x"+h);
        page.setUnits(1.0f, 1);
        if (style != null) {
          page.setStyle(style);
        }
        // A header is used only when the attribute exists, is non-empty and is not "none" in any
        // letter case; footer and background follow the same rule.
        if (hasAttribute(Atts.HEADER) && !"none".equalsIgnoreCase(getStringAttribute(Atts.HEADER)) && getStringAttribute(Atts.HEADER).length()>0) {
          headerMacro = document.getNodeByID(getStringAttribute(Atts.HEADER));
          // A missing ID and an ID naming a non-Macro node are handled alike: a warning is issued
          // and the field is reset to null.
          if (headerMacro == null || !(headerMacro instanceof Macro)) {
            document.warning("Page Header macro '"+getStringAttribute(Atts.HEADER)+"' not found: ignoring");
            headerMacro=null;
          }
          else {
            // For example, padding-top 20 and header-height 30 make padding-top 50, which reserves
            // the header's band above the content.
            setAttribute(Atts.PADDING_TOP, getNumAttribute(Atts.PADDING_TOP, h) + getNumAttribute(Atts.HEADER_HEIGHT, h));      // See edgeh()
          }
        }
        if (hasAttribute(Atts.FOOTER) && !"none".equalsIgnoreCase(getStringAttribute(Atts.FOOTER)) && getStringAttribute(Atts.FOOTER).length()>0) {
          footerMacro = document.getNodeByID(getStringAttribute(Atts.FOOTER));
          if (footerMacro == null || !(footerMacro instanceof Macro)) {
            document.warning("Page Footer macro '"+getStringAttribute(Atts.FOOTER)+"' not found: ignoring");
            footerMacro=null;
          }
          else {
            setAttribute(Atts.PADDING_BOTTOM, getNumAttribute(Atts.PADDING_BOTTOM, h) + getNumAttribute(Atts.FOOTER_HEIGHT, h));      // See edgeh()
          }
        }
        if (hasAttribute(Atts.BACKGROUND_MACRO) && !"none".equalsIgnoreCase(getStringAttribute(Atts.BACKGROUND_MACRO)) && getStringAttribute(Atts.BACKGROUND_MACRO).length()>0) {
          backgroundMacro = document.getNodeByID(getStringAttribute(Atts.BACKGROUND_MACRO));
          if (backgroundMacro == null || !(backgroundMacro instanceof Macro)) {
            document.warning("Page Background macro '"+getStringAttribute(Atts.BACKGROUND_MACRO)+"' not found: ignoring");
            backgroundMacro=null;
          }
        }	    
        // The Div positions and sizes below read pl, pt, edgew() and edgeh(), so they are computed
        // after this call.
        setEdges(0f);
        if (backgroundMacro != null) {
          // Background covers the whole page, so it is shifted back by the
          // padding, margin and border to start at the page's corner.
          Map div = new HashMap();
          div.put("__tag", "div");
          div.put("__document", document);
          div.put("position", "absolute");
          // For example, pl 10, ml 5 and bl 2 give x "-17.0".
          div.put("x", "-"+(pl + ml + bl));
          div.put("y", "-"+(pt + mt + bt));
          div.put("width", ""+page.getWidth());
          div.put("height", ""+page.getHeight());
          Div blk = new Div(div);
          blk.setAttributes(div);
          try {
            // Each page gets its own deep clones, so the macro's kids are never moved or shared
            // between pages.
            for (int i=0;i<backgroundMacro.kids.size();i++) {
              blk.addKid(((Node)backgroundMacro.kids.get(i)).deepclone());
            }
          }
          catch (SAXException e) {
            throw e;
          }
          addKid(blk);
          // Width and height are set after addKid, so the Div already has this page as its parent
          // and PDF page when it is sized.
          blk.setWidth(w);
          blk.setHeight();
        }
        if (headerMacro != null) {
          Map div = new HashMap();
          div.put("__tag", "div");
          div.put("__document", document);
          div.put("position", "absolute");
          div.put("x", "0");
          // The y value is negative so the header sits in the enlarged top padding; header-height
          // 30 gives "-30.0".
          div.put("y", "-"+getNumAttribute(Atts.HEADER_HEIGHT, h));
          div.put("width", "100%");
          div.put("height", ""+getNumAttribute(Atts.HEADER_HEIGHT, h));
          Div blk = new Div(div);
          blk.setAttributes(div);
          try {
            for (int i=0;i<headerMacro.kids.size();i++) {
              blk.addKid(((Node)headerMacro.kids.get(i)).deepclone());
            }
          }
          catch (SAXException e) {
            throw e;
          }
          addKid(blk);
          // Header and footer both span the page width minus the horizontal edges.
          blk.setWidth(w-edgew());
          blk.setHeight();
        }
        if (footerMacro != null) {
          Map div = new HashMap();
          div.put("__tag", "div");
          div.put("__document", document);
          div.put("position", "absolute");
          div.put("x", "0");
          // The footer starts where the content height ends; h 842 and edgeh() 100 give y "742.0",
          // inside the enlarged bottom padding.
          div.put("y", ""+(h-edgeh()));
          div.put("width", "100%");
          div.put("height", ""+getNumAttribute(Atts.FOOTER_HEIGHT, h));
          Div blk = new Div(div);
          blk.setAttributes(div);
          try {
            for (int i=0;i<footerMacro.kids.size();i++) {
              blk.addKid(((Node)footerMacro.kids.get(i)).deepclone());
            }
          }
          catch (SAXException e) {
            throw e;
          }
          addKid(blk);
          blk.setWidth(w-edgew());
          blk.setHeight();
        }
        if (debug) debugLog("out new Page(): "+thisrect()+" attribs="+getOrigAttributes());
    }

    /**
     * Content height is the PDF page height less the vertical edges, which include the header and
     * footer bands.
     */
    public float getHeight() { return page.getHeight() - edgeh(); }

    public void addKid(Node kid) throws SAXException {
      super.addKid(kid);
      // Every kid, the macro Divs included, is bound to this page's PDF page after the parent has
      // added it.
      kid.setPage(page);
    }

    public void postdraw() throws SAXException {
      try {
        if (hasAttribute(Atts.ONOPEN)) {
          // Open and close actions are set before super.postdraw() runs.
          page.setAction(Event.OPEN, Action.parse(getStringAttribute(Atts.ONOPEN), document));
        }
      }
      catch (SAXException e) {
        throw e;
      }
      try {
        if (hasAttribute(Atts.ONCLOSE)) {
          page.setAction(Event.CLOSE, Action.parse(getStringAttribute(Atts.ONCLOSE), document));
        }
      }
      catch (SAXException e) {
        throw e;
      }
      super.postdraw();
    }
    final void noop() { }

    public void setXMP(String data) {
      // A null or empty string leaves the page's metadata untouched.
      if (data != null && data.length()>0) {
        page.setMetaData(data);
      }
    }

}
