package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Implementation of &lt;ellipse&gt; and &lt;circle&gt; Tags.
 * A &lt;circle&gt; takes its width and height from its radius, and is
 * positioned on its centre.
 */
class Ellipse extends AbstractBlock {

	/**
	 * Create an Ellipse specifying a tag name of "circle" or "ellipse"
	 */
    public Ellipse(Map atts) throws SAXException {
        super(atts);
    }

    public AbstractBlock split(float remainingHeight) {
        return this;
    }

	// For a circle, set the width and height from the radius
    private void applyCircleSize(float max) throws SAXException {
        if (getTag().equals("circle")) {
            float radius = getNumAttribute(Atts.RADIUS, max);
            if (radius == 0) {
                document.error("No radius on <circle> tag");
            }
            setAttribute(Atts.WIDTH, radius*2f);
            setAttribute(Atts.HEIGHT, radius*2f);
        }
    }
    
    /**
     * Runs before every width calculation, so a circle's size is set from its radius first.
     */
    public float setWidth(float f) throws SAXException {
		applyCircleSize(f);
    	return super.setWidth(f);
    }
    
    public float getMCW(float f) throws SAXException {
		applyCircleSize(f);
    	return super.getMCW(f);
    }
    
    public float getOCW(float f) throws SAXException {
 		applyCircleSize(f);
   	return super.getOCW(f);
   }

    public void draw() throws SAXException {
		if (debug) debugMessage("in Ellipse.draw");
    	// Saves the graphics state only when a clip or rotation will change it. This must match
    	// the restore at the end.
    	boolean canRestore = ("hidden".equals((String)getAttribute(Atts.OVERFLOW)) || getNumAttribute(Atts.ROTATE)!=0);
    	if (canRestore) {
			m.save();
		}
        boolean visible = !"hidden".equals(getStringAttribute(Atts.VISIBILITY));
        if (visible) {
			// All borders take the average width
			br = bt = bl = bb = (br+bt+bl+bb)/4;
			setPos(); // Need to redo, in case some margins/borders changed
			if (getTag().equals("circle")) {
				// A circle's x and y give its centre, so shift back by half the size.
				y-=h/2;
				x-=w/2;
			}
	        if (getNumAttribute(Atts.ROTATE)!=0) {
	            m.rotate(x+w/2, y+h/2, getNumAttribute(Atts.ROTATE));
	        } 
            PDFStyle iss = getGraphicsStyle(bl, 0, null);
			// The stroke runs along the middle of the border, so inset by half a border width.
			float x1 = x+ml+bl/2;
			float y1 = y+mt+bt/2;
			float x2 = x+w-mr-br/2;
			float y2 = y+h-mb-bb/2;
			m.setStyle(iss);
			if (iss.getLineColor() != null || iss.getFillColor() != null) {
				m.drawEllipse(x1, y1, x2, y2); // draw BG and Border
			}

			// Inset by a further half border to stay inside the stroke.
			float cx1 = x1+bl/2;
			float cy1 = y1+bt/2;
			float cx2 = x2-br/2;
			float cy2 = y2-bb/2;
			if (hasAttribute(Atts.BACKGROUND_IMAGE)) {
				// Save and restore so the background clip does not apply to the children.
				m.save();
				m.clipEllipse(cx1, cy1, cx2, cy2);
				drawBackgroundImage(cx1, cy1, cx2, cy2);
				m.restore();
			}
            if ("hidden".equals((String)getAttribute(Atts.OVERFLOW))) {
				// Left in place so the children are clipped. The restore guarded by canRestore
				// undoes it.
				m.clipEllipse(cx1, cy1, cx2, cy2);
            }
 			if (debug) debugMessage("out drawBackground");

			for (int x=0;x<kids.size();x++) {
				((Node)kids.get(x)).draw();
			}	
        }
        if (canRestore) m.restore();
		if (debug) debugMessage("out Ellipse.draw");
    }
}
