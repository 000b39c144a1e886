package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.galteza.util.ShadablePaint;
import org.galteza.util.ShadablePaintFactory;

/**
 * A Paint that fills shapes with a tiling pattern, built either from the
 * content of a canvas or from a named pattern.
 */
public final class PDFPattern implements Paint, ShadablePaint {
    private PDFCanvas canvas;
    private String name;
    private Color foreground, background;
    private float minX, maxX, minY, maxY;
    
    /**
     * Construct a PDFPattern based on some content
     * @param canvas the canvas containing the content of the pattern
     * @param minX the minimum X coordinate in the canvas
     * @param minY the minimum Y coordinate in the canvas
     * @param maxX the maximum X coordinate in the canvas
     * @param maxY the maximum Y coordinate in the canvas
     */
    public PDFPattern(PDFCanvas canvas, float minX, float minY, float maxX, float maxY) {
		float width = maxX-minX;
		float height = maxY-minY;
        // If the region matches the canvas size to within 0.01, the passed canvas itself is turned
        // into the pattern and modified. Otherwise its content is drawn into a new canvas of the
        // region's size.
        if (Math.abs(width - canvas.getWidth())<0.01 &&
            Math.abs(height - canvas.getHeight())<0.01) {
			this.canvas = asPatternCanvas(canvas, minX, minY);
		} else {
			this.canvas = asPatternCanvas(new PDFCanvas(width, height), minX, minY);
			this.canvas.drawCanvas(canvas, 0, 0, width, height);
			this.canvas.flush();
		}
    }
    
    /**
     * Create a PDFPattern from the named pattern. The name is either
     * <tt>Stripe<i>angle</i></tt>, for stripes at <tt>angle</tt> degrees, or the
     * name of a pattern resource.
     * @param name the name of the pattern
     * @param minX the minimum X coordinate in the canvas
     * @param minY the minimum Y coordinate in the canvas
     * @param maxX the maximum X coordinate in the canvas
     * @param maxY the maximum Y coordinate in the canvas
     * @param foreground the foreground color, used to fill the pattern
     * @param background the background color, used to fill the rectangle behind the pattern (if any)
     * @throws MissingResourceException if there's no pattern with that name.
     */
    public PDFPattern(String name, float minX, float minY, float maxX, float maxY, Color foreground, Color background) throws MissingResourceException {
        // Swap the bounds so that width and height are never negative.
        if (minX>maxX) { float t=minX; minX=maxX; maxX=t; }
        if (minY>maxY) { float t=minY; minY=maxY; maxY=t; }

        float width = maxX - minX;
        float height = maxY - minY;

        ResourceBundle rb;
        if (name.startsWith("Stripe")) {
            // Normalise to 0-179. Adding 720 handles negative angles: "Stripe-30" gives 690%180 =
            // 150. A non-numeric suffix throws NumberFormatException.
            int angle = (Integer.parseInt(name.substring(6))+720)%180;
            float diag = width + height;
            float v = 1;
            float[] x = new float[4];
            float[] y = new float[4];
            // Angles above 90 are mirrored and v = -1 flips the y terms. For example, 150 becomes
            // 30 with v = -1.
            if (angle>90) { angle=180-angle; v = -v; }
            // Angles near 0 or 90 are snapped to them, which keeps tan away from near-zero and
            // huge values.
            if (angle>85) angle=90;
            if (angle<5) angle=0;

            float cosa = (float)Math.cos((angle*Math.PI)/180);
            float sina = (float)Math.sin((angle*Math.PI)/180);
            float h;
            // Oblique tiles are diag/cos wide and diag/tan high. For example, a 10x10 box at 45
            // degrees gives diag 28.28 and h 28.28.
            if (angle!=90 && angle!=0) {
                diag /= cosa;
                h = (float)(diag/Math.tan((angle*Math.PI)/180));
            } else {
                h = diag;
            }
            float xo = 0;
            // Mirrored stripes run downward, so their origin is raised by h.
            float yo = v < 0 ? h : 0;
            x[0]= xo+sina*(diag+h)+cosa*width/2;
            x[1]= xo+sina*(diag+h)-cosa*width/2;
            x[2]= xo-sina*(diag+h)-cosa*width/2;
            x[3]= xo-sina*(diag+h)+cosa*width/2;
            y[0]= yo+v*cosa*(diag+h)-v*sina*width/2;
            y[1]= yo+v*cosa*(diag+h)+v*sina*width/2;
            y[2]= yo-v*cosa*(diag+h)+v*sina*width/2;
            y[3]= yo-v*cosa*(diag+h)-v*sina*width/2;

            // Each stripe polygon is drawn three times, offset by -1, 0 and +1 tile steps, so
            // stripes crossing a tile edge are also painted on the other side.
            String action = "";
            for (int r=-1;r<2;r++) {
                for (int p=0;p<4;p++) {
                    float x2 = 0, y2 = 0;
                    // Above 45 degrees the copies are offset vertically by h; otherwise they are
                    // offset horizontally by diag.
                    if ((angle>45)&&(angle<135)) { x2=x[p]; y2=y[p]+(r*h); } else { x2=x[p]+(r*diag); y2=y[p]; }
                    action += x2+" "+y2+((p==0)?" m ":" l ");
                }
                action += "f\n";
            }
            // The tile becomes diag by h instead of the requested box, so the scale applied below
            // is 1.
            width = diag;
            height = h;
            String[][] data = {
                new String[] { "width", Float.toString(diag) },
                new String[] { "height", Float.toString(h) },
                new String[] { "action", action }
            };
            rb = new PatternResourceBundle(data);
        } else {
            // A class-relative properties resource is tried first. ResourceBundle.getBundle is the
            // fallback and throws MissingResourceException if the name is unknown.
            InputStream in = getClass().getResourceAsStream("resources/patterns/patterns/"+name+".properties");
            if (in!=null) {
                try {
                    rb = new PropertyResourceBundle(in);
                } catch (IOException e) {
                    throw PDFObject.wrapIOException(e);
                } finally {
                    // A failure on close is ignored.
                    try { in.close(); } catch (Exception e) { }
                }
            } else {
                rb = ResourceBundle.getBundle(name);
            }
        }
        this.canvas = asPatternCanvas(new PDFCanvas(width, height), minX, minY);
        // The save/restore pair keeps the scale and styles below out of the canvas state.
        canvas.save();
        // Resource coordinates are in pwidth by pheight units and are scaled to fill the tile. For
        // example, a pwidth of 8 in a tile 16 wide scales by 2.
        float pwidth = Float.parseFloat(rb.getString("width"));
        float pheight = Float.parseFloat(rb.getString("height"));
        canvas.scale(width/pwidth, height/pheight);

        PDFStyle style = new PDFStyle();
        // A null background leaves the area behind the pattern unpainted.
        if (background!=null) {
            style.setFillColor(background);
            canvas.setStyle(style);
            canvas.drawRectangle(0,0,pwidth,pheight);
        }
        style.setFillColor(foreground);
        canvas.setStyle(style);
        canvas.startPath();
        canvas.append(rb.getString("action"));
        canvas.append("\n");
        // Only named patterns keep a name. getShaded needs it, with these colours and bounds, to
        // rebuild the pattern.
        this.name = name;
        this.foreground = foreground;
        this.background = background;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        
        canvas.restore();
        canvas.flush();
    }

    /**
     * The whole canvas becomes one tile, and the steps equal its size so tiles abut. Matrix is
     * written only for a nonzero offset.
     */
    private PDFCanvas asPatternCanvas(PDFCanvas canvas, float minX, float minY) {
		float width = canvas.getWidth();
		float height = canvas.getHeight();
        canvas.setEntry("Type", PDFName.of("Pattern"));
        canvas.removeEntry("FormType");
        canvas.setEntry("PatternType", PdfNumber.ofInt(1));
        canvas.setEntry("PaintType", PdfNumber.ofInt(1));
        canvas.setEntry("TilingType", PdfNumber.ofInt(1));
        canvas.setEntry("BBox", new PDFArray(0, 0, width, height));
        canvas.setEntry("XStep", PdfNumber.ofFloat(width));
        canvas.setEntry("YStep", PdfNumber.ofFloat(height));
        if (minX!=0 || minY!=0)
            canvas.setEntry("Matrix", new PDFArray(1,0,0,1,minX, minY));
        return canvas;
	}

	PDFCanvas getCanvas() {
		return canvas;
	}
    
    public int getTransparency() {
        return Transparency.OPAQUE;
    }

    public PaintContext createContext(ColorModel cm, Rectangle r, Rectangle2D r2d, AffineTransform xform, RenderingHints hints) {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Return a shaded form of this pattern, ie a new pattern with the same content
     * but with any colors in "fill" and "background" changed. If the pattern has no
     * name then return itself.
     */
    public Paint getShaded(float scale, float factor, float ofs) {
        // Patterns built from a canvas have no name and are returned unchanged.
        if (name!=null) {
            Color nb = (Color)ShadablePaintFactory.getInstance(background).getShaded(scale, factor, ofs);
            Color nf = (Color)ShadablePaintFactory.getInstance(foreground).getShaded(scale, factor, ofs);
            return new PDFPattern(name, minX, minY, maxX, maxY, nf, nb);
        }
        return this;
    }

    /**
     * Equivalent to <tt>getShaded</tt>.
     */
    public PDFPattern brightnessClone(float scale, float factor, float ofs) {
        return (PDFPattern)getShaded(scale,factor,ofs);
    }
    
    /**
     * Holds the generated width, height and action of a stripe pattern, in the same keys a
     * properties resource uses.
     */
    private static class PatternResourceBundle extends ListResourceBundle {

        private Object[][] contents;

        public PatternResourceBundle(String[][] contents) {
            this.contents = contents;
        }

        @Override
        public Object[][] getContents() {
            return contents;
        }

    }
}
