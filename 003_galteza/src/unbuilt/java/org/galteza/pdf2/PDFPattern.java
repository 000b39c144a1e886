package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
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
 * <p>
 * This is a <code>java.awt.Paint</code> which sets the colour of a shape to a
 * fill pattern.
 * </p>
 *
 * <p>
 * The bounding box of the pattern
 * determines how the pattern is repeated over the target
 * shape. For example, if the pattern has a bounding box of <b>(0,0,10,10)</b>,
 * the pattern will be repeated over the page with anchor points
 * every 10 units across and up.
 * </p>
 */
public final class PDFPattern implements Paint, ShadablePaint {

    private PDFCanvas canvas;
    private String name;
    private Color color;
    private Color background;
    private float minX, minY, maxX, maxY;
 
    /**
     * Construct a new <code>PDFPattern</code> from a canvas. If the canvas
     * already has the size of the pattern it will be converted to a pattern
     * by adding the necessary dictionary entries and used directly, otherwise
     * it is drawn onto a new canvas of that size.
     * <p>
     * The minX and minY parameters are just used to translate the canvas, they're
     * not part of the bounding box.
     */
    public PDFPattern(PDFCanvas p, float minX, float minY, float maxXPlusMinX, float maxYPlusMinY) {
        float w = maxXPlusMinX - minX;
        float h = maxYPlusMinY - minY;
        // A 0.01 tolerance absorbs float rounding. When sizes match, the given canvas itself gets
        // the pattern entries, so the caller's canvas is modified.
        if (Math.abs(w - p.getWidth()) < 0.01 && Math.abs(h - p.getHeight()) < 0.01) { /* use the canvas directly */
            canvas = prepareCanvas(p, minX, minY);
        } else {
            canvas = prepareCanvas(new PDFCanvas(w, h), minX, minY);
            canvas.drawCanvas(p, 0, 0, w, h);
            canvas.flush();
        }
    }

    /**
     * Construct a new <code>PDFPattern</code> from a descriptive name
     * and bounding box.
     * <p>
     * Names of the form <code>StripeNNN</code> create stripes, where <code>NNN</code>
     * is an angle in degrees.
     * <p>
     * Any other name is loaded from a file named <i><var>name</var></i><code>.properties</code>
     * in the <code>org/galteza/pdf2/resources/patterns/patterns</code> directory or, failing that,
     * as a <code>ResourceBundle</code> of that name. It should contain key/value pairs for 'width'
     * and 'height' (the nominal bounding box of the pattern), and 'action', which specifies the
     * PDF drawing operations used to draw the pattern.
     *
     * @exception MissingResourceException if no pattern of that name can be found
     */
    public PDFPattern(String name, float minX, float minY, float maxX, float maxY, Color color, Color background) throws MissingResourceException {
        // Corners may be given in either order; they are swapped so min is never greater than max.
        if (minX > maxX) { float f = minX; minX = maxX; maxX = f; }
        if (minY > maxY) { float f = minY; minY = maxY; maxY = f; }
        float w = maxX - minX;
        float h = maxY - minY;

        ResourceBundle res;                                         // install pattern information        
        if (name.startsWith("Stripe")) {      
          int degrees = Integer.parseInt(name.substring(6));        // 45 = diagonal    
          // Folds any angle into 0 to 179, e.g. Stripe185 gives 905 % 180 = 5 and Stripe-45 gives
          // 675 % 180 = 135.
          degrees = (degrees+720) % 180;                            // 185 == 5
          float a = w + h;
          float b = 1;
          float[] xs = new float[4];
          float[] ys = new float[4];

          // Angles past 90 are mirrored and drawn with b = -1, e.g. 135 becomes 45 with the y
          // direction flipped.
          if (degrees>90) {                                         // positive-only angles..
            degrees = 180-degrees; b=-b;
          }
          // Angles within 5 degrees of an axis snap to it, which avoids the very large tile a
          // near-zero tan would give.
          if (degrees>85) degrees=90;
          if (degrees<5 ) degrees=0;

          float gamma = (float)Math.sin(degrees*Math.PI/180);
          float delta = (float)Math.cos(degrees*Math.PI/180);
          float c;
          if (degrees==90 || degrees == 0) c = a;                   // default, no gradient to divide by
          else {
              // Worked example at 45 degrees with w = h = 10: a = 20 / 0.707 = 28.28, and c =
              // 28.28 / 1 = 28.28.
              a /= delta;                                           // divide by cos
              c = (float)(a/Math.tan(degrees*Math.PI/180));         // divide by tan
          }
          float len = a + c;
        
          float x = 0;
          float y = b < 0 ? c : 0;                                  // b<0 only if degrees > 90
          xs[0] = x + gamma*len + delta*w/2;
          xs[1] = x + gamma*len - delta*w/2;
          xs[2] = x - gamma*len - delta*w/2;
          xs[3] = x - gamma*len + delta*w/2;
          ys[0] = y + b*delta*len - b*gamma*w/2;
          ys[1] = y + b*delta*len + b*gamma*w/2;
          ys[2] = y - b*delta*len + b*gamma*w/2;
          ys[3] = y - b*delta*len - b*gamma*w/2;

          String action="";
          // Each stripe is drawn three times, offset by -1, 0 and +1 tile, so it still covers the
          // tile edges when it repeats.
          for (byte col=-1; col<2; col++) {
            for (byte i=0; i<4; i++) {
                // Steep stripes are repeated vertically by c and shallow ones horizontally by a.
                if (degrees>45 && degrees<135)
                    action += xs[i] + " " + (ys[i]+c*col) + (i==0?" m ":" l ");
                else
                    action += (xs[i]+a*col) + " " + ys[i] + (i==0?" m ":" l ");
            }
            action += "f\n";
          }
          // The tile size becomes a by c, so the stripe period fits the tile exactly and the
          // stripes join across tiles.
          w = a;
          h = c;                                                        
          res = new PatternBundle(new String[][] {{ "width", ""+a },{ "height", ""+c },{ "action", action }});
        } else {
        	InputStream in = getClass().getResourceAsStream("resources/patterns/patterns/"+name+".properties");
	        if (in != null) {
	            try {
	                res = new PropertyResourceBundle(in);
    	        } catch (IOException ioe) {
        	        throw PDFObject.wrap(ioe);
            	} finally {
            		try { in.close(); } catch (Exception e) {}
            	}
	        } else {              
    	        // Throws MissingResourceException when neither the properties file nor a bundle of
    	        // this name exists.
    	        res = ResourceBundle.getBundle(name);
    	    }
    	}
              
        canvas = prepareCanvas(new PDFCanvas(w, h), minX, minY);
        
        canvas.save();                                               // scale to requested canvas size
        float captureWidth = Float.parseFloat(res.getString("width"));
        float captureHeight = Float.parseFloat(res.getString("height"));
        // Scales the nominal width and height from the resource to the tile size.
        canvas.scale(w/captureWidth, h/captureHeight);                     

        PDFStyle style = new PDFStyle();                             // draw background
        if (background != null) {
            style.setFillColor(background);
            canvas.setStyle(style);
            canvas.drawRectangle(0,0,captureWidth,captureHeight);
        }
        style.setFillColor(color);                                                                                                      
        canvas.setStyle(style);                                      // draw lines
        canvas.beginPath();
        canvas.write(res.getString("action"));
        canvas.write("\n");  

        this.name = name;
        this.color = color;
        this.background = background;
        this.maxX = maxX;
        this.maxY = maxY;
        this.minX = minX;
        this.minY = minY;                                               

        canvas.restore();
        canvas.flush();
    }

    /**
     * Turns a form canvas into a coloured tiling pattern whose step equals its size, so tiles abut
     * with no gap or overlap.
     */
    private PDFCanvas prepareCanvas(PDFCanvas canvas, float minX, float minY) {
        float cw = canvas.getWidth(), ch = canvas.getHeight();
        canvas.put("Type", PDFName.of("Pattern"));
        canvas.remove("FormType");  	                                    
        canvas.put("PatternType",PdfNumber.forInt(1));
        canvas.put("PaintType",PdfNumber.forInt(1));                    // coloured pattern, we supply colours with PDFStyle
        canvas.put("TilingType",PdfNumber.forInt(1));
        canvas.put("BBox", new PDFArray(0,0,cw,ch));                    // full size of pattern
        canvas.put("XStep", PdfNumber.forFloat(cw));
        canvas.put("YStep", PdfNumber.forFloat(ch));
        // The offset goes into the pattern Matrix, not the BBox, and is only written when it is
        // non-zero.
        if (minX != 0 || minY != 0)
            canvas.put("Matrix", new PDFArray(1,0,0,1,minX,minY));
        return canvas;
    }
    
    PDFCanvas getCanvas() {
        return canvas;
    }

    public int getTransparency() {
        return Paint.OPAQUE;
    }

    /**
     * Throws, so this paint can only be used for PDF output and not for AWT rendering.
     */
    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public Paint getShaded(float factor, float minbrightness, float maxbrightness) {
        // Only named patterns can be rebuilt with shaded colours; a canvas-based pattern is
        // returned unchanged.
        if (name != null) {
            Color bg = (Color)(ShadablePaintFactory.getInstance(background).getShaded(factor, minbrightness, maxbrightness));
            Color fg = (Color)(ShadablePaintFactory.getInstance(color).getShaded(factor, minbrightness, maxbrightness));
            return new PDFPattern(name, minX, minY, maxX, maxY, fg, bg);
        } else {
            return this;
        }
    }

    public PDFPattern brightnessClone(float factor, float minbrightness, float maxbrightness) {
        return (PDFPattern)getShaded(factor, minbrightness, maxbrightness);
    }  
    
    private static class PatternBundle extends ListResourceBundle {
      private Object[][] contents;

      public PatternBundle(String[][] arg) {
        contents = arg;
      }
      
      @Override
      public Object[][] getContents() {
        return contents;
      }
    }

}
