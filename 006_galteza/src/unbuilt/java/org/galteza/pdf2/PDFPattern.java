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
 * A repeating pattern for use as a Fill Paint to the Graphics2D API.
 * PDFPattern objects can either be created directly from a PDFCanvas,
 * or from a named pattern.<p>
 * 
 *  <h3>Named patterns</h3>
 * 
 * A pattern name is looked up first as a pattern resource bundled with the
 * library, then as the name of a resource bundle in your classpath.
 * There are also built-in stripe patterns, created by using the name "StripeNN", 
 * replacing NN with the angle you want. 
 *
 * <h3>Notes on defining your own patterns</h3>
 *
 * A note on the terms you'll see in reference to a pattern - <i>width</i> and 
 * <i>height</i> refer to the size of the rectangle that is drawn before it's 
 * tiled (also referred to as a <i>tile</i>). <i>action</i> is the actual
 * PDF instructions which draw the tile. <p>
 *
 * The patterns created here are what is known as Tiling type (1) patterns.
 */

public final class PDFPattern implements Paint, ShadablePaint {

    /**
     * name stays null for a pattern built from a PDFCanvas, and getShaded relies on that to return
     * such a pattern unchanged.
     */
    private PDFCanvas canvas;
    private String name;
    private Color fillColor,backgroundColor;
    private float minX,minY,maxX,maxY;

    /**
     * Lets a generated stripe table be read through the same ResourceBundle calls as a properties
     * file.
     */
    private static class StringBundle extends ListResourceBundle {
        private Object[][] contents;
        public StringBundle(String[][] contents) {
            this.contents = contents;
        }
        public Object[][] getContents() {
            return contents;
        }
    }

    /**
     * Create a PDFPattern based directly on a PDFCanvas. If the canvas has the
     * size of the pattern space it will be modified to make it a pattern in the
     * PDF file, otherwise it is drawn into a new canvas of that size.
     * @param canvas the source canvas for the pattern
     * @param minX the left edge of the pattern space 
     * @param minY the lower edge of the pattern space
     * @param maxX the right edge of the pattern space
     * @param maxY the upper edge of the pattern space
     */
    public PDFPattern(PDFCanvas canvas, float minX, float minY, float maxX, float maxY) {
        float difX = maxX-minX;
        float difY = maxY-minY;
        // A canvas already within 0.01 of the pattern size is turned into the pattern in place, so
        // the caller's canvas itself is modified.
        if (Math.abs(difX - canvas.getWidth()) < 0.01 && Math.abs(difY - canvas.getHeight()) < 0.01) {
            this.canvas = initCanvas(canvas, minX, minY);
        } else {
            // Any other size is drawn scaled to fill a fresh canvas of the pattern size.
            this.canvas = initCanvas(new PDFCanvas(difX, difY), minX, minY);
            this.canvas.drawCanvas(canvas, 0, 0, difX, difY);
            this.canvas.flush();
        }
    }
    
    /**
     * Create a new PDFPattern, from one of the following:<ul>
     * <li>The name of a built-in pattern, including "StripeNN"</li>
     * <li>The name of a resource bundle in your classpath</li>
     * </ul>
     * @param spec either the name of a built-in pattern or the name of a resource bundle
     * @param minX the left edge of the pattern space 
     * @param minY the lower edge of the pattern space
     * @param maxX the right edge of the pattern space
     * @param maxY the upper edge of the pattern space
     * @param fillColor the colour for filling
     * @param backgroundColor the colour for the background
     * @throws MissingResourceException if the pattern can't be found
     */
    public PDFPattern(String spec, float minX, float minY, float maxX, float maxY, Color fillColor, Color backgroundColor) throws MissingResourceException {
        // Reversed edges are swapped so width and height below are never negative.
        if (minX>maxX) {
            float w=minX;
            minX=maxX;
            maxX=w;
        }
        if (minY>maxY) {
            float h=minY;
            minY=maxY;
            maxY=h; 
        }
        float width = maxX-minX;
        float height = maxY-minY;
        ResourceBundle bundle;

        // Anything after "Stripe" must parse as an integer, or parseInt throws
        // NumberFormatException.
        if (spec.startsWith("Stripe")) {
            // Folds the angle into 0 to 179. For example, "Stripe-30" gives (-30 + 720) % 180 =
            // 150.
            int angle = (Integer.parseInt(spec.substring(6)) + 720) % 180;
            float atlen = width + height; // Longer than the tile's diagonal
            float sgn = 1;
            String str;
            float xpoly[] = new float[4];
            float ypoly[] = new float[4];
            float xd;
            float yd;
           
            // Angles over 90 are mirrored: 150 becomes 30 with sgn = -1, flipping the stripe's
            // vertical direction.
            if (angle > 90) {
                angle = 180-angle;
                sgn = -sgn;
            }
            // Near-axis angles snap to the axis, which avoids huge periods from tiny sines or
            // cosines.
            if (angle > 85) angle = 90;
            if (angle < 5) angle = 0;
            // The stripe runs along (sin, sgn*cos), so 0 is vertical and 90 horizontal, and it is
            // the original tile width thick.
            float sin = (float)Math.sin(angle * Math.PI / 180);
            float cos = (float)Math.cos(angle * Math.PI / 180);
            float repeat2;
            // At 0 and 90, tan is zero or cos is zero, so the division is skipped and the tile
            // stays square. For example, at 45 with a 10 by 10 box, atlen = 20 / 0.707 ≈ 28.28 and
            // repeat2 = 28.28 / 1 ≈ 28.28.
            if (angle == 90 || angle == 0) {
                repeat2 = atlen;
            } else {
                atlen = atlen / cos;
                repeat2 = (float)(atlen / Math.tan(angle * Math.PI / 180));
            }
            // Half-length of the stripe, long enough to cross the whole tile from its centre.
            float extent = atlen + repeat2;
            
            // Starting x-y co-ordinate origin
            xd = 0;
            // A mirrored stripe slopes downward, so its centre is raised by one vertical period to
            // keep it over the tile.
            yd = sgn < 0 ? repeat2 : 0;
            
            // Corners of the stripe polygon
            xpoly[0] = xd + sin * extent + cos * width / 2;
            xpoly[1] = xd + sin * extent - cos * width / 2;
            xpoly[2] = xd - sin * extent - cos * width / 2;
            xpoly[3] = xd - sin * extent + cos * width / 2;
            
            ypoly[0] = yd + sgn * cos * extent - sgn * sin * width / 2;
            ypoly[1] = yd + sgn * cos * extent + sgn * sin * width / 2;
            ypoly[2] = yd - sgn * cos * extent + sgn * sin * width / 2;
            ypoly[3] = yd - sgn * cos * extent - sgn * sin * width / 2;
            
            // Duplicate line(s)
            str = "";
            // Three copies, one period apart, so stripe parts cut off at a tile edge reappear at
            // the opposite edge.
            for (int offset = -1; offset < 2; offset ++) {
                for (int loop = 0; loop < 4; loop ++) {
                    float fx;
                    float fy;
                    
                    // Steep stripes repeat vertically by repeat2, shallow ones horizontally by
                    // atlen.
                    if (angle > 45 && angle < 135) {
                        fx = xpoly[loop];
                        fy = ypoly[loop] + repeat2 * offset;
                    } else {
                        fx = xpoly[loop] + atlen * offset;
                        fy = ypoly[loop];
                    }
                    // PDF path operators: m moves to the first corner, l draws to the rest, and f
                    // fills each copy.
                    str += fx + " " + fy + (loop == 0 ? " m " : " l ");
                }
                str += "f\n";
            }
            // The tile becomes one stripe period, not the requested box, so the scale below is 1.
            width = atlen;
            height = repeat2;
            
            String[][] stripe = {
                { "width", Float.toString(atlen) },
                { "height", Float.toString(repeat2) },
                { "action", str }
            };
            bundle = new StringBundle(stripe);
        } else {
            // A pattern bundled with the library wins over a classpath bundle of the same name.
            InputStream is = getClass().getResourceAsStream("resources/patterns/patterns/"+spec+".properties");
            if (is != null) {
                try {
                    bundle = new PropertyResourceBundle(is);
                } catch (IOException ioe) {
                    // PdfObject.wrap turns the checked IOException into an unchecked one, so this
                    // constructor declares only MissingResourceException.
                    throw PdfObject.wrap(ioe);
                } finally {
                    // Close failures are ignored so they can't hide the result or the original
                    // exception.
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            else {
                // Throws MissingResourceException if no such bundle exists.
                bundle = ResourceBundle.getBundle(spec);
            }
        }

        canvas = initCanvas(new PDFCanvas(width, height), minX, minY);
        canvas.save();
        // Every pattern bundle must supply width, height and action. A missing key throws
        // MissingResourceException, and a non-numeric size throws NumberFormatException.
        float pwidth = Float.parseFloat(bundle.getString("width"));
        float pheight = Float.parseFloat(bundle.getString("height"));
        // Maps the bundle's own coordinate space onto the tile. This is undone by the restore
        // below.
        canvas.scale(width/pwidth, height/pheight);
        PDFStyle style = new PDFStyle();
        // Without a background colour the tile's unpainted area stays uncovered.
        if (backgroundColor != null) {
            style.setFillColor(backgroundColor);
            canvas.setStyle(style);
            canvas.drawRectangle(0,0,pwidth,pheight);
        }
        style.setFillColor(fillColor);
        canvas.setStyle(style);
        // The style is written out before the raw action, whose fill operators use whatever colour
        // is then current.
        canvas.writeStyle();
        canvas.writeRaw(bundle.getString("action"));
        canvas.writeRaw("\n");
        this.name = spec;
        this.fillColor = fillColor;
        this.backgroundColor = backgroundColor;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        canvas.restore();
        canvas.flush();
    }
 
    // Get the canvas ready to use as a pattern
    private PDFCanvas initCanvas(PDFCanvas canvas, float dx, float dy) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        // Converts the form dictionary into a coloured tiling pattern with constant spacing
        // (PatternType, PaintType and TilingType all 1).
        canvas.getDictionary().put("Type", new PDFName("Pattern"));
        canvas.getDictionary().remove("FormType");
        canvas.getDictionary().put("PatternType", NumberObject.fromInt(1));
        canvas.getDictionary().put("PaintType", NumberObject.fromInt(1));
        canvas.getDictionary().put("TilingType", NumberObject.fromInt(1));
        // The bounding box and steps equal the canvas size, so tiles meet edge to edge.
        canvas.getDictionary().put("BBox", new PDFArray(0.0F, 0.0F, width, height));
        canvas.getDictionary().put("XStep", NumberObject.fromFloat(width));
        canvas.getDictionary().put("YStep", NumberObject.fromFloat(height));
        // A Matrix is added only when the pattern origin is moved from (0,0).
        if (dx != 0 || dy != 0)
            canvas.getDictionary().put("Matrix", new PDFArray(1.0F, 0.0F, 0.0F, 1.0F, dx, dy));
        return canvas;
    }
    
    PDFCanvas getCanvas() {
        return canvas;
    }

    public int getTransparency() {
        return Transparency.OPAQUE;
    }

    public PaintContext createContext(ColorModel colorModel, Rectangle rectangle, Rectangle2D rectangle2D, AffineTransform affinetransform, RenderingHints renderinghints) {
        throw new UnsupportedOperationException("Not implemented");
    }

    public Paint getShaded(float opacity, float blend, float brightness) {
        if (name != null) {
            Color bg = (Color)ShadablePaintFactory.getInstance(backgroundColor).getShaded(opacity, blend, brightness);
            Color fg = (Color)ShadablePaintFactory.getInstance(fillColor).getShaded(opacity, blend, brightness);
            return new PDFPattern(name,minX,minY,maxX,maxY,fg,bg);
        } else {
            return this;
        }
    }

    /**
     * Returns a copy of the current pattern with its fill and background colours
     * shaded according to the opacity, blend and brightness supplied.
     */
    public PDFPattern brightnessClone(float opacity, float blend, float brightness) {
        // Both branches of getShaded return a PDFPattern, so this cast always succeeds.
        return (PDFPattern)getShaded(opacity, blend, brightness);
    }
    
}
