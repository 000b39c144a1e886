/*
 * Builds one PDF page from its attributes and turns optional header, footer and background macros
 * into absolutely positioned divs. Each div holds deep copies of its macro's kids. Header and
 * footer heights are added to the top and bottom padding before the edges are set, so the content
 * area shrinks to make room for them. Every kid added is bound to this PDF page, and postdraw
 * attaches the open and close actions.
 */
package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Represents a physical page.
 *
 */
final class Page extends AbstractBlock {

    public final int pagenumber;

    Node header = null;
    Node footer = null;
    Node background = null;

	public Page(Map params, PDFStyle style) throws SAXException {
		super(params);
		setAttributes(params);
        if (debug) a("in new Page(): parent="+getParent());
        // The caller must put an Integer under "pagenumber"; a missing entry throws here. The
        // entry is then removed from params.
        pagenumber = ((Integer)params.get("pagenumber")).intValue();
        params.remove("pagenumber");
        w = getNumAttribute(Atts.WIDTH, 0f);
        h = getNumAttribute(Atts.HEIGHT, 0f);
        if (w==0 || h==0)
            document.error("No size specified for page " + pagenumber);

        // The page size string is built from the two floats, for example "595.0x842.0".
        m = document.getPDF().newPage(w + "x" + h);
    	m.setUnits(1f, 1);
        if (style!=null)
            m.setStyle(style);
        
		// A macro name is used only when it is present, non-empty and not "none". A name that
		// doesn't resolve to a Macro gives a warning and leaves the field null.
		if (hasAttribute(Atts.HEADER) && !"none".equalsIgnoreCase(getStringAttribute(Atts.HEADER)) && getStringAttribute(Atts.HEADER).length() > 0) {
  			header = document.getNodeByID(getStringAttribute(Atts.HEADER));
  			if (header==null || !(header instanceof Macro)) {
  			    document.warning("Page Header macro '"+getStringAttribute(Atts.HEADER)+"' not found: ignoring");
  			    header = null;
  			}
    		else {
                // Top padding grows by the header height, e.g. padding 10 and header height 40
                // give 50. This reserves the band the header div fills.
                setAttribute(Atts.PADDING_TOP, getNumAttribute(Atts.PADDING_TOP, h) + getNumAttribute(Atts.HEADER_HEIGHT, h));
            }
        }
		if (hasAttribute(Atts.FOOTER) && !"none".equalsIgnoreCase(getStringAttribute(Atts.FOOTER)) && getStringAttribute(Atts.FOOTER).length() > 0) {
			footer = document.getNodeByID(getStringAttribute(Atts.FOOTER));
			if (footer==null || !(footer instanceof Macro)) {
			    document.warning("Page Footer macro '"+getStringAttribute(Atts.FOOTER)+"' not found: ignoring");
			    footer = null;
			}
			else {
    			setAttribute(Atts.PADDING_BOTTOM, getNumAttribute(Atts.PADDING_BOTTOM, h) + getNumAttribute(Atts.FOOTER_HEIGHT, h));
            }
        }
		if (hasAttribute(Atts.BACKGROUND_MACRO) && !"none".equalsIgnoreCase(getStringAttribute(Atts.BACKGROUND_MACRO)) && getStringAttribute(Atts.BACKGROUND_MACRO).length() > 0) {
			background = document.getNodeByID(getStringAttribute(Atts.BACKGROUND_MACRO));
			if (background==null || !(background instanceof Macro)) {
			    document.warning("Page Background macro '"+getStringAttribute(Atts.BACKGROUND_MACRO)+"' not found: ignoring");
			    background = null;
			}
        }

        // Edges are set after the padding changes above, so the edge values used below include the
        // header and footer bands.
        setEdges(0f);
          
        if (background != null) {
   			Map p2 = new HashMap();
			p2.put("__tag", "div");
			p2.put("__document", document);
			p2.put("position", "absolute");
			// The background is shifted back past the padding, margin and border, so it
			// starts at the page origin. For example, pl=10, ml=20 and bl=2 give x "-32".
			p2.put("x", "-" + (pl+ml+bl));
			p2.put("y", "-" + (pt+mt+bt));
			p2.put("width", ""+m.getWidth());
			p2.put("height", ""+m.getHeight());
		
			Div header = new Div(p2);
			header.setAttributes(p2);
			// Kids are deep-cloned so each page gets its own copy of the macro content.
			for (int i=0; i< background.kids.size(); i++) {
    			header.addKid(((Node)background.kids.get(i)).deepclone());
			}
			addKid(header);
			header.setWidth(w);
			header.setHeight();
        }
		// The header div sits at y equal to minus the header height, inside the enlarged top
		// padding.
		if (header != null) {
   			Map p2 = new HashMap();
			p2.put("__tag", "div");
			p2.put("__document", document);
			p2.put("position", "absolute");
			p2.put("x", "" + 0);
			p2.put("y", "-" + getNumAttribute(Atts.HEADER_HEIGHT, h));
			p2.put("width", "100%");
			p2.put("height", ""+getNumAttribute(Atts.HEADER_HEIGHT, h));
		
			// This local Div shadows the header field, so the macro must be reached as
			// this.header.
			Div header = new Div(p2);
			header.setAttributes(p2);
			for (int i=0; i< this.header.kids.size(); i++) {
    			header.addKid(((Node)this.header.kids.get(i)).deepclone());
			}
			addKid(header);
			header.setWidth(w - edgew());
			header.setHeight();
        }
		if (footer != null) {
   			Map p2 = new HashMap();
			p2.put("__tag", "div");
			p2.put("__document", document);
			p2.put("position", "absolute");
			p2.put("x", "" + 0);
			// The footer starts at the bottom of the content area, e.g. h=842 and edgeh()=100 give
			// y 742.
			p2.put("y", "" + (h - edgeh()));
			p2.put("width", "100%");
			p2.put("height", ""+getNumAttribute(Atts.FOOTER_HEIGHT, h));

			Div footer = new Div(p2);
			footer.setAttributes(p2);
			for (int i=0; i< this.footer.kids.size(); i++) {
    			footer.addKid(((Node)this.footer.kids.get(i)).deepclone());
			}
			addKid(footer);
			footer.setWidth(w - edgew());
			footer.setHeight();
        }

        if (debug) a("out new Page(): "+thisrect() + " attribs="+getOrigAttributes());
	}
    
    public float getHeight() {
        // Content height is the page height less the vertical edges.
        return m.getHeight() - edgeh();
    }

    /**
     * Add a kid to the page. This calls the superclass addKid(), and then
     * calls setPage() on the kid with this page.
     */
    @Override
    public void addKid(Node kid) throws SAXException {
        super.addKid(kid);
        // Binding runs after the superclass add, so the header, footer and background divs also
        // get this page.
        kid.setPage(m);
    }
    
    @Override
    public void postdraw() throws SAXException {
        if (hasAttribute(Atts.ONOPEN))
            m.setAction(Event.OPEN, Action.parse(getStringAttribute(Atts.ONOPEN),document));
        if (hasAttribute(Atts.ONCLOSE))
            m.setAction(Event.CLOSE, Action.parse(getStringAttribute(Atts.ONCLOSE),document));
        super.postdraw();
    }

    final void	prepare() {}

    @Override
    public void setXMP(String xmp) {
        // Null or empty XMP is ignored.
        if (xmp!=null && xmp.length()>0)
            m.setMetaData(xmp);
    }
}
