/*
 * Lays out and draws an img block whose size comes from the loaded image and its attributes. The
 * constructor loads the image from src, falling back to the document's dummy image. setWidth
 * computes both w and h, so it must run before setHeight or draw can use them. The image is drawn
 * inside its margins, borders and padding, and it never splits across pages.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFImage;
import org.xml.sax.SAXException;

/**
 * A &lt;img&gt; element
 */
class Image extends AbstractBlock {

    /**
     * Replaced by the document's dummy image when loading returns null.
     */
    private PDFImage image;

    public Image(Map atts) throws SAXException {
        super(atts);
        if (getAttribute(Atts.SRC) == null) {
            // A missing src is reported, but the lookup below still runs with whatever URL
            // attribute comes back.
            document.error("<" + getTag() + "> missing mandatory \"src\" attribute");
        }
        image = document.getImage(getURLAttribute(Atts.SRC));
        if (image == null) { // Fall back to a placeholder if the image could not be loaded
            image = document.getDummyImage();
        }
    }

    public void addKid(Node node) throws SAXException {
        document.warning("<" + getTag() + "> can't have kids: <" + node.getTag() + "> ignored");
    }

    void draw() throws SAXException {
        if (debug) {
            debugLog("in Image.draw()");
        }
        // When the document sets an output intent, the image's XMP metadata is removed before
        // drawing.
        if (document.getProperty("output-intent-icc") != null)
            image.setMetaData(null); // Strip the image's XMP when an output intent is set
        if (drawBackground()) {
            if (debug) {
                debugLog("Drawing image from " + (x + pl + ml + bl) + ", " + (y + pt + mt + bt) + " to " + (x + pl + ml + bl + w + 1 - edgew()) + "," + (y + pt + mt + bt + h + 1 - edgeh()));
            }
            // The image box starts after margin, border and padding, and ends one unit beyond the
            // content edge on each axis.
            page.drawImage(image, x + pl + ml + bl, y + pt + mt + bt, x + pl + ml + bl + w - edgew() + 1, y + pt + mt + bt + h - edgeh() + 1);
        }
        postDrawBackground();
        if (debug) {
            debugLog("out Image.draw()");
        }
    }

    public float setWidth(float availwidth) throws SAXException {
        setEdges(availwidth);
        w = h = 0;
        float[] size = getImageSize(Atts.DPI, Atts.WIDTH, Atts.HEIGHT, image);
        // The final size is the image's own size plus all edges. For example, a 100 by 50 image
        // with 10 of edges each way gives w 110 and h 60.
        w = size[0] + edgew();
        h = size[1] + edgeh();
        if (debug) {
            debugLog("image: width=" + image.getWidth() + " height=" + image.getHeight() + " dpix=" + image.getDPIX() + " dpiy=" + image.getDPIY() + "  atts: dpi="
                    + getNumAttribute(Atts.DPI) + " result: width=" + w + " height=" + h);
        }
        return w;
    }

    /**
     * Returns the same "width" that setWidth does, since its
     * the same image.
     */
    public float getMCW(float availwidth) throws SAXException {
        // This also overwrites w and h, because it calls setWidth.
        return setWidth(availwidth);
    }

    public float getOCW(float availwidth) throws SAXException {
        return setWidth(availwidth);
    }

    public float setHeight() {
        // Returns the h that setWidth computed, or 0 if setWidth hasn't run yet.
        return h;
    }

    public AbstractBlock split(float height) {
        return this;
    }

    public void setXMP(String xmp) {
        // The null check keeps this call harmless if it is made while no image is set.
        if (this.image != null) {
            this.image.setMetaData(xmp);
        }
    }
}
