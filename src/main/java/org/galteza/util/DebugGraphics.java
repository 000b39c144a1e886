/*
 * Wraps a Graphics2D so that drawing and state-changing calls are written out as one text line
 * each and then forwarded to the wrapped object, while queries and the int-coordinate primitives
 * in this class pass straight through unlogged. Each logging override builds its message with the
 * static format helpers, which turn numbers, transforms, shapes, paints, strokes and strings into
 * compact text, and hands it to debugLog, which writes to the sink chosen at construction. That
 * sink is either a PrintStream or a BFOLogger plus category. create() gives each child wrapper the
 * same sink, so nested graphics log to the same place.
 */
package org.galteza.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.io.IOException;
import java.io.PrintStream;
import java.text.AttributedCharacterIterator;
import java.text.DecimalFormat;
import java.util.Map;

import org.galteza.util.log.BFOLogger;

/**
 * Graphics object that logs many of the methods called on it.
 * <p>
 * Output is written either to a {@link java.io.PrintStream} or through a
 * {@link org.galteza.util.log.BFOLogger}.
 */
public class DebugGraphics extends GraphicsWrapper {

    /**
     * Each constructor sets either logger and category or printStream and leaves the others null;
     * debugLog and create tell the two modes apart by which of these is null.
     */
    private final BFOLogger logger;
    private final String category;
    private final PrintStream printStream;
    
    /**
     * Logs through a BFOLogger named "org.galteza.pdf2" under the category "AWT".
     */
    public DebugGraphics(Graphics2D g2d) {
        this(g2d, new BFOLogger("org.galteza.pdf2"), "AWT");
    }

    /**
     * Sends output to the given logger under the given category. printStream stays null, so
     * debugLog uses the logger.
     */
    public DebugGraphics(Graphics2D g2d,BFOLogger logger, String category) {
        super(g2d);
        this.logger=logger;
        this.category=category;
        this.printStream=null;
    }

    /**
     * Sends output to the given stream, one println per call. Because printStream is checked first
     * in debugLog, the stream is used whenever it is non-null.
     */
    public DebugGraphics(Graphics2D g2d, PrintStream ps) {
        super(g2d);
        this.logger=null;
        this.category=null;
        this.printStream=ps;
    }

    @Override
    public void addRenderingHints(Map hints) {
        debugLog("addRenderingHints("+hints+")");
        super.addRenderingHints(hints);
    }
    
    @Override 
    public void clip(Shape s) {
        debugLog("clip("+formatShape(s)+")");
        super.clip(s);
    }

    @Override
    public void draw(Shape s) {
        debugLog("draw("+formatShape(s)+")");
        super.draw(s);
    }

    /**
     * Forwarded without logging, like the other int-coordinate drawing calls, getters and mode
     * switches below. Whether the wrapped graphics turn such calls into logged Shape calls depends
     * on GraphicsWrapper, not on this class.
     */
    @Override
    public void draw3DRect(int x, int y, int w, int h, boolean raised) {
        super.draw3DRect(x, y, w, h, raised);
    }
    
    @Override
    public void drawGlyphVector(GlyphVector glyphVector, float x, float y) {
        debugLog("drawGlyphVector("+glyphVector+", "+formatNumber(x)+", "+formatNumber(y)+")");
        super.drawGlyphVector(glyphVector, x, y);
    }

    public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y) {
        debugLog("drawImage("+formatRenderedImage(image)+", "+op+", "+x+", "+y+")");
        super.drawImage(image, op, x, y);
    }

    @Override
    public boolean drawImage(Image image, AffineTransform transform, ImageObserver observer) {
        debugLog("drawImage("+image+", "+formatTransform(transform)+", "+observer+")");
        return super.drawImage(image, transform, observer);
    }

    @Override
    public void drawRenderableImage(RenderableImage image, AffineTransform transform) {
        debugLog("drawRenderableImage("+image+", "+formatTransform(transform)+")");
        super.drawRenderableImage(image, transform);
    }

    @Override
    public void drawRenderedImage(RenderedImage image, AffineTransform transform) {
        // The message label is "drawRendered", not the full method name, so a search of the output
        // for "drawRenderedImage" will not find these calls.
        debugLog("drawRendered("+formatRenderedImage(image)+", "+formatTransform(transform)+")");
        super.drawRenderedImage(image, transform);
    }

    @Override
    public void drawString(AttributedCharacterIterator aci, float x, float y) {
        debugLog("drawString("+aci+", "+formatNumber(x)+", "+formatNumber(y)+")");
        super.drawString(aci, x, y);
    }
    
    @Override
    public void drawString(String s, float x, float y) {
        debugLog("drawString("+formatString(s)+", "+formatNumber(x)+", "+formatNumber(y)+")");
        super.drawString(s, x, y);
    }

    @Override
    public void fill(Shape s) {
        debugLog("fill("+formatShape(s)+")");
        super.fill(s);
    }

    @Override
    public void fill3DRect(int x, int y, int w, int h, boolean raised) {
        super.fill3DRect(x, y, w, h, raised);
    }
    
    @Override
    public Color getBackground() {
        return super.getBackground();
    }

    @Override
    public Composite getComposite() {
        return super.getComposite();
    }
    
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return super.getDeviceConfiguration();
    }
    
    @Override
    public FontRenderContext getFontRenderContext() {
        return super.getFontRenderContext();
    }

    @Override
    public Paint getPaint() {
        return super.getPaint();
    }
    @Override
    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return super.getRenderingHint(hintKey);
    }

    @Override
    public RenderingHints getRenderingHints() {
        return super.getRenderingHints();
    }

    @Override
    public Stroke getStroke() {
        return super.getStroke();
    }

    @Override
    public AffineTransform getTransform() {
        return super.getTransform();
    }

    @Override
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        return super.hit(rect, s, onStroke);
    }

    @Override
    public void setBackground(Color color) {
        // Unlike setPaint, this logs and forwards on every call, even when the same colour is set
        // again.
        debugLog("setBackground("+formatPaint(color)+")");
        super.setBackground(color);
    }

    @Override
    public void setComposite(Composite composite) {
        // The check compares references, not equals(). Re-setting the current object logs nothing
        // and is not forwarded. An equal but distinct Composite is still logged and passed on.
        if (composite!=getComposite()) {
            debugLog("setComposite("+composite+")");
            super.setComposite(composite);
        }
    }
    
    @Override
    public void setPaint(Paint paint) {
        // Same reference test as setComposite. For example, calling setPaint twice with the same
        // Color instance gives one log line, but passing new Color(0,0,0) twice gives two lines.
        if (paint!=getPaint()) {
            debugLog("setPaint("+formatPaint(paint)+")");
            super.setPaint(paint);
        }
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object value) {
        debugLog("setRenderingHint("+hintKey+","+value+")");
        super.setRenderingHint(hintKey, value);
    }

    @Override
    public void setRenderingHints(Map hints) {
        debugLog("setRenderingHints("+hints+")");
        super.setRenderingHints(hints);
    }

    @Override
    public void setStroke(Stroke s) {
        debugLog("setStroke("+formatStroke(s)+")");
        super.setStroke(s);
    }

    @Override
    public void setTransform(AffineTransform Tx) {
        debugLog("setTransform("+formatTransform(Tx)+")");
        super.setTransform(Tx);
    }

    @Override
    public void transform(AffineTransform Tx) {
        debugLog("transform("+formatTransform(Tx)+")");
        super.transform(Tx);
    }

    @Override
    public void clearRect(int x, int y, int width, int height) {
        super.clearRect(x, y, width, height);
    }

    @Override
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        super.copyArea(x, y, width, height, dx, dy);
    }

    @Override
    public Graphics create() {
        debugLog("create()");
        if (logger!=null) {
            // The child wraps whatever the superclass create returns, cast to Graphics2D, and
            // reuses this wrapper's logger and category. This means calls on derived graphics are
            // logged to the same sink.
            return new DebugGraphics((Graphics2D) super.create(),logger, category);
        } else {
            // With no logger, the child is built on the same PrintStream, keeping stream mode for
            // the whole tree of created graphics.
            return new DebugGraphics((Graphics2D) super.create(),printStream);
        }
    }

    @Override
    public Graphics create(int x, int y, int width, int height) {
        debugLog("create("+x+", "+y+", "+width+", "+height+")");
        if (logger!=null) {
            return new DebugGraphics((Graphics2D) super.create(x, y, width, height),logger, category);
        } else {
            return new DebugGraphics((Graphics2D) super.create(x, y, width, height),printStream);
        }
    }
    
    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        super.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        super.drawBytes(data, offset, length, x, y);
    }

    @Override
    public void drawChars(char[] data, int offset, int length, int x, int y) {
        super.drawChars(data, offset, length, x, y);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, Color bgcolor, ImageObserver observer) {
        return super.drawImage(image, x, y, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        return super.drawImage(image, x, y, observer);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        return super.drawImage(image, x, y, width, height, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer) {
        return super.drawImage(image, x, y, width, height, observer);
    }

    @Override
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        return super.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
    }

    @Override
    public boolean drawImage(Image image, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return super.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        super.drawLine(x1, y1, x2, y2);
    }

    @Override
    public void drawOval(int x, int y, int width, int height) {
        super.drawOval(x, y, width, height);
    }

    @Override
    public void drawPolygon(int[] xs, int[] ys, int length) {
        super.drawPolygon(xs, ys, length);
    }

    @Override
    public void drawPolygon(Polygon polygon) {
        super.drawPolygon(polygon);
    }

    @Override
    public void drawPolyline(int[] xs, int[] ys, int length) {
        super.drawPolyline(xs, ys, length);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        super.drawRect(x, y, width, height);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        super.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        super.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public void fillOval(int x, int y, int width, int height) {
        super.fillOval(x, y, width, height);
    }

    @Override
    public void fillPolygon(int[] xPoints, int[] yPoints, int length) {
        super.fillPolygon(xPoints, yPoints, length);
    }

    @Override
    public void fillPolygon(Polygon polygon) {
        super.fillPolygon(polygon);
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        super.fillRect(x, y, width, height);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        super.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public Shape getClip() {
        return super.getClip();
    }

    @Override
    public Rectangle getClipBounds() {
        return super.getClipBounds();
    }

    @Override
    public Rectangle getClipBounds(Rectangle r) {
        return super.getClipBounds(r);
    }

    @Override
    public Color getColor() {
        return super.getColor();
    }

    @Override
    public Font getFont() {
        return super.getFont();
    }

    @Override
    public FontMetrics getFontMetrics() {
        return super.getFontMetrics();
    }

    @Override
    public FontMetrics getFontMetrics(Font f) {
        return super.getFontMetrics(f);
    }

    @Override
    public boolean hitClip(int x, int y, int width, int height) {
        return super.hitClip(x, y, width, height);
    }

    @Override
    public void setClip(Shape clip) {
        debugLog("setClip("+formatShape(clip)+")");
        super.setClip(clip);
    }

    @Override
    public void setColor(Color c) {
        debugLog("setColor("+formatPaint(c)+")");
        super.setColor(c);
    }

    @Override
    public void setFont(Font font) {
        // Reference check as in setPaint. When the font differs, formatFont calls toString on it,
        // and a null font is logged as "null" and forwarded to the wrapped graphics.
        if (font!=getFont()) {
            debugLog("setFont("+formatFont(font)+")");
            super.setFont(font);
        }
    }
    
    @Override
    public void setPaintMode() {
        super.setPaintMode();
    }

    @Override
    public void setXORMode(Color c1) {
        super.setXORMode(c1);
    }
    
    private static String formatNumber(double v) {
        // Values that round to themselves print as plain integers. For example, 2.0 gives "2" and
        // -3.0 gives "-3".
        long vl=Math.round(v);
        if (v==vl) {
            return Long.toString(vl);
        } else {
            // Other values are formatted to four decimals and their trailing zeros removed. For
            // example, 1.5 becomes "1.5000" and then "1.5", and 0.12345 becomes "0.1235".
            String v2=((DecimalFormat) formatter.get()).format(v);
            while (v2.endsWith("0")) {
                v2=v2.substring(0,v2.length()-1);
            }
            // A value that formats to all zero decimals loses its dangling point. For example,
            // 0.00001 becomes "0.0000", then "0.", then "0".
            if (v2.endsWith(".")) {
                v2=v2.substring(0, v2.length()-1);
            }
            return v2;
        }
    }
    
    /**
     * Joins the formatted values with spaces inside square brackets. For example, {3, 1.5f} gives
     * "[3 1.5]".
     */
    private static String formatFloats(float[] f) {
        StringBuffer b=new StringBuffer();
        for (int i=0;i<f.length;i++) {
            b.append((i==0)?"[":" ");
            b.append(formatNumber(f[i]));
        }
        b.append("]");
        return b.toString();
    }
    
    // DecimalFormat is not thread-safe, so each thread gets its own
    private static ThreadLocal formatter=new ThreadLocal() {
        protected Object initialValue() { 
            // The pattern gives at least one integer digit and exactly four fraction digits.
            // formatNumber then trims the zero padding.
            return new DecimalFormat("#0.0000");
        }
    };   
    
    /**
     * Convert the supplied AffineTransform to a String of its six matrix values
     */
    private static final String formatTransform(AffineTransform transform) {
        // Returns null rather than text, and string concatenation in the callers prints it as
        // "null".
        if (transform==null) return null;
        StringBuffer b=new StringBuffer();
        // Writes the six values in the column order scaleX, shearY, shearX, scaleY, translateX,
        // translateY. For example, a pure translation by (10, 20) prints as "[1 0 0 1 10 20]".
        b.append('[');
        b.append(formatNumber(transform.getScaleX()));
        b.append(' ');
        b.append(formatNumber(transform.getShearY()));
        b.append(' ');
        b.append(formatNumber(transform.getShearX()));
        b.append(' ');
        b.append(formatNumber(transform.getScaleY()));
        b.append(' ');
        b.append(formatNumber(transform.getTranslateX()));
        b.append(' ');
        b.append(formatNumber(transform.getTranslateY()));
        b.append(']');
        return b.toString();
    }
    
    /**
     * Convert a Shape to a short string describing its kind and bounds
     */
    private static final String formatShape(Shape shape) {
        if (shape==null) {
            return "null";
        } else if (shape instanceof Area) {
            // An Area is reported by its bounds. Comparing it with an Area built from those bounds
            // tells a plain rectangle ("area(rect ...)") from any other outline ("area(shape
            // ...)").
            Rectangle2D r=shape.getBounds2D();
            if (new Area(r).equals(shape)) {
                return "area(rect("+formatNumber(r.getX())+" "+formatNumber(r.getY())+" "+formatNumber(r.getWidth())+" "+formatNumber(r.getHeight())+"))";
            } else {
                return "area(shape("+formatNumber(r.getX())+" "+formatNumber(r.getY())+" "+formatNumber(r.getWidth())+" "+formatNumber(r.getHeight())+"))";
            }
        } else if (shape instanceof Rectangle2D) {
            // Rectangle2D also matches java.awt.Rectangle, so integer rectangles print exact
            // position and size here rather than going through getBounds2D.
            Rectangle2D r=(Rectangle2D)shape;
            return "rect("+formatNumber(r.getX())+" "+formatNumber(r.getY())+" "+formatNumber(r.getWidth())+" "+formatNumber(r.getHeight())+")";
        } else if (shape instanceof Line2D) {
            Line2D l=(Line2D)shape;
            return "line("+formatNumber(l.getX1())+" "+formatNumber(l.getY1())+" "+formatNumber(l.getX2())+" "+formatNumber(l.getY2())+")";
        } else {
            // Any other shape prints only its floating-point bounds as x, y, width and height.
            // Curves and polygons are not distinguished from one another.
            Rectangle2D r=shape.getBounds2D();
            return "shape("+formatNumber(r.getX())+" "+formatNumber(r.getY())+" "+formatNumber(r.getWidth())+" "+formatNumber(r.getHeight())+")";
        }
    }
    
    /**
     * Try to convert the supplied Paint into something sensible and sensibly readable 
     */
    private static final String formatPaint(Paint paint) {
        if (paint instanceof Color) {
            Color c=(Color)paint;
            // For an sRGB colour, each 0–255 channel is split into its high and low four bits to
            // index the hex table. For example, Color(255,128,0) gives "#FF8000".
            if (c.getColorSpace().isCS_sRGB()) {
                char[] hex=new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
                String s="#"+hex[c.getRed()>>4]+hex[c.getRed()&0xf]+hex[c.getGreen()>>4]+hex[c.getGreen()&0xf]+hex[c.getBlue()>>4]+hex[c.getBlue()&0xf];
                // Opaque colours print no alpha. For other colours, alpha is scaled to a whole
                // percentage and truncated. For example, alpha 128 gives 128/2.55 = 50.19, so
                // "#FF8000/50%".
                if (c.getAlpha()!=255) {
                    s+="/"+((int)(c.getAlpha()/2.55f))+"%";
                }
                return s;
            } else {
                StringBuffer b=new StringBuffer();
                ColorSpace cs=c.getColorSpace();
                if (cs instanceof ICC_ColorSpace) {
                    // 'desc' tag of the ICC profile
                    byte[] raw=((ICC_ColorSpace)c.getColorSpace()).getProfile().getData(0x64657363);
                    // Reads a big-endian 16-bit length from bytes 10 and 11 of the tag data, then
                    // decodes that many bytes starting at offset 12 as US-ASCII to give the quoted
                    // name.
                    int len=((raw[10]&0xff)<<8)+(raw[11]&0xff);
                    c.getComponents(null);
                    try {
                        // new String with a charset name declares UnsupportedEncodingException, an
                        // IOException, which is rethrown unchecked so the method needs no throws
                        // clause.
                        b.append("icc(\""+new String(raw,12,len,"US-ASCII")+"\", ");
                    } catch (IOException ioe) {
                        throw new RuntimeException(ioe);
                    }
                } else if (cs.getClass().getName().equals("org.galteza.pdf2.SpotColorSpace")) {
                    // The colour space is matched by class name, and its getName method is called
                    // through reflection, so this code has no compile-time reference to that
                    // class. Any reflection failure is rethrown as a RuntimeException.
                    try {
                        b.append("spot(\""+cs.getClass().getMethod("getName").invoke(cs)+"\", ");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (cs.getType()==ColorSpace.TYPE_CMYK) {
                    b.append("cmyk(");
                } else if (cs.getType()==ColorSpace.TYPE_GRAY) {
                    b.append("gray(");
                } else if (cs.getType()==ColorSpace.TYPE_Lab) {
                    b.append("lab(");
                } else if (cs.getType()==ColorSpace.TYPE_RGB) {
                    b.append("rgb(");
                } else {
                    b.append("unknown(");
                }
                // getComponents(null) returns the colour components followed by alpha. The loop
                // prints all but the last, separated by commas.
                float[] x=c.getComponents(null);
                for (int i=0;i<x.length-1;i++) {
                    b.append(formatNumber(x[i]));                    
                    if (i!=x.length-2) {
                        b.append(", ");
                    }
                }
                // Alpha exactly 1 closes the bracket. Otherwise it is shown as a truncated
                // percentage. For example, gray components {0.5, 1} give "gray(0.5)", and CMYK {0,
                // 0, 0, 1, 0.5} give "cmyk(0, 0, 0, 1/50%)".
                if (x[x.length-1]==1) {
                    b.append(")");
                } else {
                    b.append("/"+((int)(x[x.length-1]*100))+"%)");
                }
                return b.toString();
            }          
        } else {
            // Non-Color paints, such as gradients or textures, use their own toString. A null
            // paint returns null.
            return paint==null ? null : paint.toString();
        }
    }
    
    /**
     * Try to convert the supplied Stroke into something sensible and sensibly readable
     */
    private static final String formatStroke(Stroke s) {
        if (s instanceof BasicStroke) {
            BasicStroke bs=(BasicStroke)s;
            StringBuffer b=new StringBuffer();
            b.append("{stroke");
            b.append(" width=\""+formatNumber(bs.getLineWidth())+"\"");
            // Square cap and miter join are left out of the output. For example, new
            // BasicStroke(2), which uses both, prints as {stroke width="2"}.
            if (bs.getEndCap()!=BasicStroke.CAP_SQUARE) {
                // Any cap other than square or round is printed as butt, and likewise any join
                // other than miter or round is printed as bevel.
                b.append(" cap="+(bs.getEndCap()==BasicStroke.CAP_ROUND?"\"round\"":"\"butt\""));
            }
            if (bs.getLineJoin()!=BasicStroke.JOIN_MITER) {
                b.append(" join="+(bs.getLineJoin()==BasicStroke.JOIN_ROUND?"\"round\"":"\"bevel\""));
            }
            // The dash array is shown only for dashed strokes; a solid stroke has a null array and
            // no dash entry.
            if (bs.getDashArray()!=null) {
                b.append(" dash="+formatFloats(bs.getDashArray()));
            }
            b.append("}");
            return b.toString();
        } else {
            // Strokes other than BasicStroke use their own toString.
            return s.toString();
        }
    }
    
    
    /**
     * Try to convert the supplied Font into something we can read
     */
    private static final String formatFont(Font f) {
        return f==null ? null : f.toString();
    }
    
    /**
     * Convert the supplied RenderedImage to something sensible
     */
    private static final String formatRenderedImage(RenderedImage im) {
        // Uses the image's own toString. For a BufferedImage this usually shows type, size and
        // colour model.
        return im.toString();
    }
    
    /**
     * Convert the supplied string to a valid, human readable, JavaEscaped string
     */
    private static final String formatString(String s) {
        StringBuffer b=new StringBuffer();
        b.append("\"");
        for (int i=0;i<s.length();i++) {
            char ch=s.charAt(i);   
            if (ch=='"') { 
                b.append("\\\"");
            } else if (ch=='\t') { 
                b.append("\\t");
            } else if (ch=='\n') {
                b.append("\\n");
            } else if (ch=='\r') {
                b.append("\\r");
            } else if (ch<' ' || ch>127) {
                // Padding with three zeros before taking the last four hex digits gives a fixed
                // width for any char. For example, 0x1F becomes "0001f", then "001f".
                String s2="000"+Integer.toHexString((int) ch);
                b.append("\\u"+s2.substring(s2.length()-4));
            } else {
                b.append(ch);
            }
        }
        b.append("\"");
        return b.toString();
    }

    private void debugLog(String msg) {
        // The stream takes priority. The logger path is used only when printStream is null, which
        // is the case for both logger constructors, and each message goes to logger.debug under
        // the stored category.
        if (printStream!=null) {
            printStream.println(msg);
        } else {
            logger.debug(category,msg);
        }
    }
}
