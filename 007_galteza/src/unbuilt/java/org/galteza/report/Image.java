/*
 * Lays out and draws a single image block. The picture is loaded from the src URL when the block
 * is constructed, and a placeholder image is used if loading returns null. setWidth sizes the
 * block from the image, its dpi, width and height attributes, and its edges. setHeight and draw
 * then reuse that w and h, so setWidth must run first.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFImage;
import org.xml.sax.SAXException;

class Image extends AbstractBlock {
	private PDFImage image;

	public Image(Map atts) throws SAXException {
		super(atts);
		if (getAttribute(Atts.SRC)==null) {
			document.error("<"+getTag()+"> missing mandatory \"src\" attribute");
		}
		image = document.loadImage(getURLAttribute(Atts.SRC));
		if (image == null) {
			image = document.getDummyImage();
		}
	}
	
	public void addKid(Node node) throws SAXException {
		document.warning("<"+getTag()+"> can't have kids: <"+node.getTag()+"> ignored");
	}

	void draw() throws SAXException {
		if (debug) debugLog("in Image.draw()");
		// When an output-intent ICC option is set, the image's metadata is cleared before drawing.
		if (document.getOption("output-intent-icc")!=null) {
			image.setMetaData(null);
		}
		if (drawBackground()) {
			if (debug) debugLog("Drawing image from "+(x+pl+ml+bl)+", "+(y+pt+mt+bt)+" to "+(x+pl+ml+bl+w+1-edgew())+","+(y+pt+mt+bt+h+1-edgeh()));
			// The image fills the content box inside margin, border and padding, and both end
			// coordinates are extended by one extra unit.
			m.drawImage(image, x+pl+ml+bl, y+pt+mt+bt, x+pl+ml+bl+w-edgew()+1, y+pt+mt+bt+h-edgeh()+1);
		}
		postDrawBackground();
		if (debug) debugLog("out Image.draw()");
	}

    public float setWidth(float width) throws SAXException {
    	setEdges(width);
		h = w = 0;
    	float[] wh = getImageSize(Atts.DPI, Atts.WIDTH, Atts.HEIGHT, image);
		w = wh[0] + edgew();
		h = wh[1] + edgeh();
		if (debug) debugLog("image: width="+image.getWidth()+" height="+image.getHeight()+" dpix="+image.getDPIX()+" dpiy="+image.getDPIY()+"  atts: dpi="+getNumAttribute(Atts.DPI)+" result: width="+w+" height="+h);
        return w;
    }
    
    /**
     * Both content-width queries go through setWidth, so they equal the image's own size whatever
     * the container width is.
     */
    public float getMCW(float containerWidth) throws SAXException {
    	return setWidth(containerWidth);
    }

    public float getOCW(float containerWidth) throws SAXException {
    	return setWidth(containerWidth);
    }
    
    public float setHeight() {
    	return h;
    }

    /**
     * An image is not divided: the whole block is returned whatever height is available.
     */
    public AbstractBlock split(float availHeight) {
    	return this;
    }
    
    public void setXMP(String xmp) {
		if (image!=null) {
			image.setMetaData(xmp);
		}
    }

}
