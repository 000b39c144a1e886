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
 * Represents a Pattern, which can be used as a stroking or filling <code>Paint</code>.
 * A pattern is created either from a {@link PDFCanvas} or from a named pattern.
 */
public final class PDFPattern implements Paint, ShadablePaint {

    private PDFCanvas canvas;
    private String name;
    private float minX,maxX,minY,maxY;
    private Color background, color;

	/**
	 * Create a new PDFPattern from an arbitrary PDFCanvas. If the bounding box of the Pattern is
	 * different to the canvas size then it will be scaled to fit.
	 *
	 * @param canvas the PDFCanvas to use as the pattern definition
	 * @param minX The minimum X value of the pattern's bounding box
	 * @param minY The minimum Y value of the pattern's bounding box
	 * @param maxX The maximum X value of the pattern's bounding box
	 * @param maxY The maximum Y value of the pattern's bounding box
     */
	public PDFPattern(PDFCanvas canvas, float minX, float minY, float maxX, float maxY) {
		float w = maxX-minX;
		float h = maxY-minY;
		// Within 0.01 units, the given canvas itself is modified into the pattern. Otherwise a new
		// canvas is made and the original is drawn scaled into it.
		if (Math.abs(w-canvas.getWidth())<0.01 && Math.abs(h-canvas.getHeight())<0.01) {
			this.canvas = applyPatternAttributes(canvas, minX, minY);
		} else {
			this.canvas = applyPatternAttributes(new PDFCanvas(w,h), minX, minY);
			this.canvas.drawCanvas(canvas, 0, 0, w, h);
			this.canvas.flush();
		}
	}
	
	/**
	 * Create a new PDFPattern by name. Names beginning with "Stripe" followed by an angle create
	 * stripes at that angle; other names are loaded from the resource
	 * <code>resources/patterns/patterns/<i>name</i>.properties</code>, or else as a ResourceBundle.
     *
     * @param name the name of the pattern 
	 * @param minX The minimum X value of the pattern's bounding box
	 * @param minY The minimum Y value of the pattern's bounding box
	 * @param maxX The maximum X value of the pattern's bounding box
	 * @param maxY The maximum Y value of the pattern's bounding box
     * @param fgcolor The foreground color to use for this pattern
     * @param bgcolor The background color to use for this pattern (which can be <code>null</code>,
     * in which case no background is drawn)
     * @throws MissingResourceException if the pattern isn't found
     */
	public PDFPattern(String name, float minX, float minY, float maxX, float maxY, Color fgcolor, Color bgcolor) throws MissingResourceException {
		// Swapping keeps w and h non-negative whichever corners were passed.
		if (minX>maxX) {
			float t=minX; minX=maxX; maxX=t;
		}
		if (minY>maxY) {
			float t=minY; minY=maxY; maxY=t;
		}
		float w = (maxX-minX);
		float h = (maxY-minY);
		ResourceBundle b;
		if (!name.startsWith("Stripe")) {
			// The resource path is resolved relative to this class's package.
			InputStream in = getClass().getResourceAsStream("resources/patterns/patterns/"+name+".properties");
			if (in != null) {
                try {
                    try {
                b = new PropertyResourceBundle(in);
                    } finally {
                in.close();
                    }
                } catch (IOException e) {
                    throw PDFObject.wrapException(e);
                }
			} else {
				b = ResourceBundle.getBundle(name);
			}
		} else {
			// The text after "Stripe" must be an integer, or parseInt throws. Adding 720 keeps the
			// remainder non-negative for angles down to -720; for example, Stripe-45 gives 675%180
			// = 135.
			int angle = (Integer.parseInt(name.substring(6))+720)%180;
			float run = w+h;
			float mult=1;
			float[] x = new float[4], y=new float[4];
			// Angles above 90 are mirrored: 135 becomes 45 with mult -1, which flips y and offsets
			// it by rise.
			if (angle>90) {
				angle = 180-angle;
				mult=-mult;
			}
			// Angles within 5 degrees of an axis snap to it, so that tan near zero can't produce
			// an enormous tile.
			if (angle>85)
				angle=90;
			if (angle<5)
				angle=0;
			float angleSin = (float)Math.sin(angle*Math.PI/180.0),
				  angleCos = (float)Math.cos(angle*Math.PI/180.0);
			float rise;
			// For example, at 45 degrees with w=h=10, run is 20/0.7071, about 28.28, and rise is
			// the same.
			if (angle!=90 && angle!=0) {
				run/=angleCos;
				rise=(float)(run/Math.tan(angle*Math.PI/180.0));
			} else {
				rise=run;
			}
			float extent=run+rise;
			float c=0;
			float d=mult<0 ? rise : 0;
			x[0]=c+angleSin*extent+angleCos*w/2f;
			x[1]=c+angleSin*extent-angleCos*w/2f;
			x[2]=c-angleSin*extent-angleCos*w/2f;
			x[3]=c-angleSin*extent+angleCos*w/2f;
			y[0]=d+mult*angleCos*extent-mult*angleSin*w/2f;
			y[1]=d+mult*angleCos*extent+mult*angleSin*w/2f;
			y[2]=d-mult*angleCos*extent+mult*angleSin*w/2f;
			y[3]=d-mult*angleCos*extent-mult*angleSin*w/2f;
			// the stripe is drawn three times, shifted by one tile each way
			String cmds = "";
			// Copies are offset along y for angles steeper than 45 and along x otherwise, so
			// stripes join across tile edges.
			for (int line=-1;line<2;line++) {
				for (int i=0;i<4;i++) {
					float px, py;
					if (angle>45 && angle<135) {
						px=x[i];
						py=y[i]+rise*line;
					} else {
						px=x[i]+run*line;
						py=y[i];
					}
					cmds = cmds + px + " " + py + (i==0 ? " m ":" l ");
				}
				cmds = cmds + "f\n";
			}
			// The tile becomes run by rise instead of the requested bounding box.
			w=run;
			h=rise;
			String widths[][] = new String[][] {
				{ "width",  ""+run    },
				{ "height", ""+rise   },
				{ "action", cmds }
			};
			b = new StringArrayResourceBundle(widths);
		}
		this.canvas = applyPatternAttributes(new PDFCanvas(w,h), minX, minY);
		this.canvas.save();
		float pw = Float.parseFloat(b.getString("width"));
		float ph = Float.parseFloat(b.getString("height"));
		// This maps the pattern's own width and height onto the tile. For example, a width of 10
		// on a tile 20 wide scales by 2.
		canvas.scale(w/pw,h/ph);
		PDFStyle ps = new PDFStyle();
		// The background covers the whole pattern and is drawn before the foreground.
		if (bgcolor != null) {
			ps.setFillColor(bgcolor);
			canvas.setStyle(ps);
			canvas.drawRectangle(0,0,pw,ph);
		}
		ps.setFillColor(fgcolor);
		canvas.setStyle(ps);
		canvas.applyStyle();
		// The action text is written as raw content stream operators.
		canvas.writeString(b.getString("action"));
		canvas.writeString("\n");
		this.name = name;
		this.color = fgcolor;
		this.background = bgcolor;
		this.maxX = maxX;
		this.maxY = maxY;
		this.minX = minX;
		this.minY = minY;
		canvas.restore();
		canvas.flush();
	}

	private PDFCanvas applyPatternAttributes(PDFCanvas canvas, float minX, float minY) {
		float w = canvas.getWidth();
		float h = canvas.getHeight();
		// Tiling pattern, coloured paint type, constant spacing. XStep and YStep equal the canvas
		// size so tiles abut, and a Matrix is written only for a non-zero origin.
		canvas.getDict().put("Type", new PDFName("Pattern"));
		canvas.getDict().remove("FormType");
		canvas.getDict().put("PatternType", new PDFNumber(1));
		canvas.getDict().put("PaintType", new PDFNumber(1));
		canvas.getDict().put("TilingType", new PDFNumber(1));
		canvas.getDict().put("BBox", new PDFArray(0f, 0f, w, h));
		canvas.getDict().put("XStep", new PDFNumber(w));
		canvas.getDict().put("YStep", new PDFNumber(h));
		if (minX != 0 || minY != 0)
			canvas.getDict().put("Matrix", new PDFArray(1f, 0f, 0f, 1f, minX, minY));
		return canvas;
	}

	PDFCanvas getCanvas() {
		return canvas;
	}
	public int getTransparency() { return Transparency.OPAQUE; }
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) { 
		throw new UnsupportedOperationException("Not implemented");
    }
	/**
	 * Named patterns are rebuilt with shaded colours, while canvas-based ones are returned
	 * unchanged.
	 */
	public Paint getShaded(float multR, float multG, float multB) {
		if (name!=null) {
			Color tbackground, tcolor;
			tbackground = (Color)ShadablePaintFactory.getInstance(background).getShaded(multR, multG, multB);
			tcolor = (Color)ShadablePaintFactory.getInstance(color).getShaded(multR, multG, multB);
			return new PDFPattern(name, minX, minY, maxX, maxY, tcolor, tbackground);
		} else {
			return this;
		}
	}
    public PDFPattern brightnessClone(float multR, float multG, float multB) {
        return (PDFPattern)getShaded(multR, multG, multB);
    }

	/**
	 * Holds in-memory key/value pairs so stripe patterns are read through the same ResourceBundle
	 * calls as named ones.
	 */
	private static class StringArrayResourceBundle extends ListResourceBundle {
		private Object[][] contents;
		public StringArrayResourceBundle(String[][] contents) { this.contents = contents; }
		public Object[][] getContents() { return contents; }
	}

}
