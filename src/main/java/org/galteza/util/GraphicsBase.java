/*
 * Keeps the drawing state of a Graphics2D and reduces the many convenience calls to a few
 * primitives. That state is the user-to-device transform, a clip held in device space, paint,
 * colour, stroke, font, rendering hints and a cached font render context. The int and shape
 * helpers build a Shape and pass it to draw(Shape) or fill(Shape), text is drawn by filling its
 * glyph outlines, and the image calls converge on drawImage(Image, AffineTransform,
 * ImageObserver). Those primitives do nothing or throw here, so rendering comes from a subclass.
 * Each change to the transform or the hints drops the cached font render context so it is rebuilt
 * from the current state.
 */
package org.galteza.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.VolatileImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// A Graphics2D base class. This class does much of the work for drawing using a
// mutable transformation/clipping surface, but needs to be overridden to implement
// actual rendering, and so is not useful by itself.
public class GraphicsBase extends Graphics2D implements Cloneable {

    /**
     * User-to-device transform; transform() concatenates onto it in place, which is why
     * getTransform and setTransform copy instead of sharing it.
     */
    private AffineTransform transform = new AffineTransform();
    /**
     * Clip in device space, already mapped through the transform in effect when it was set, so
     * later transform changes do not move it; null means no clipping.
     */
    private Area clipArea;
    private Paint paint;
    private Color color;
    private Color background;
    private Stroke stroke;
    private Font font;
    private Map hints;
    /**
     * Built lazily by getFontRenderContext and reset to null whenever the transform or the hints
     * change.
     */
    private FontRenderContext fontRenderContext;
    private GraphicsConfiguration deviceConfiguration;

    /**
     * Device named by configurations created without one; it reports an image-buffer type and
     * throws for display queries.
     */
    private static final GraphicsDevice nullDevice = new GraphicsDevice() {
        public int getType() { return GraphicsDevice.TYPE_IMAGE_BUFFER; }
        public String getIDstring() { return "nulldevice"; }
        public GraphicsConfiguration[] getConfigurations() { throw new UnsupportedOperationException(); }
        public GraphicsConfiguration getDefaultConfiguration() { throw new UnsupportedOperationException(); }
        public boolean isFullScreenSupported() { return false; }
        public boolean isDisplayChangeSupported() { return false; }
        public int getAvailableAcceleratedMemory() { throw new UnsupportedOperationException(); }
        public DisplayMode getDisplayMode() { throw new UnsupportedOperationException(); }
        public DisplayMode[] getDisplayModes() { throw new UnsupportedOperationException(); }
        public void setDisplayMode(DisplayMode dm) { throw new UnsupportedOperationException(); }
        public void setFullScreenWindow(Window w) { throw new UnsupportedOperationException(); }
        public Window getFullScreenWindow() { throw new UnsupportedOperationException(); }
    };

    /**
     * All its parts are null, so its colour model, bounds and default transform getters throw
     * UnsupportedOperationException; the no-argument constructor uses it.
     */
    private static final GraphicsConfiguration nullConfiguration = new SimpleGraphicsConfiguration(null, null, null, nullDevice);

    public GraphicsBase() {
        this.deviceConfiguration = nullConfiguration;
    }

    /**
     * super.clone copies fields shallowly, so the mutable transform, clip area and hint map are
     * copied here; otherwise a graphics from create() would change its parent's transform or clip.
     * Paint, stroke, font and device configuration stay shared.
     */
    public Object clone() {
        try {
            GraphicsBase g = (GraphicsBase)super.clone();
            if (transform != null)
                g.transform = (AffineTransform)transform.clone();
            if (clipArea != null)
                g.clipArea = (Area)(clipArea.clone());
            if (hints != null)
                g.hints = new HashMap(hints);
            return g;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public GraphicsBase(ColorModel cm, Rectangle bounds, AffineTransform pageTransform) {
        this(cm, bounds, pageTransform, nullDevice);
    }

    public GraphicsBase(ColorModel cm, Rectangle bounds, AffineTransform pageTransform, GraphicsDevice gd) {
        this.deviceConfiguration = new SimpleGraphicsConfiguration(cm, bounds, pageTransform, gd);
    }

    /**
     * Each entry goes through setRenderingHint, so values are checked and the font render context
     * is reset; every key must be a RenderingHints.Key or the cast fails.
     */
    public void addRenderingHints(Map hints) {
        Iterator i = hints.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            setRenderingHint((RenderingHints.Key)entry.getKey(), entry.getValue());
        }
    }

    public void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle(x, y, width, height));
    }

    /**
     * Empty here; all outline drawing arrives at this method, which a subclass overrides to
     * render.
     */
    public void draw(Shape s) { }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    /**
     * Every other image-drawing method in this class ends up calling this one, so image output
     * depends on a subclass overriding it.
     */
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        throw new UnsupportedOperationException();
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, x, y, null, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        // The image's own size, read with the observer, becomes the destination size, so the image
        // is drawn unscaled.
        return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img, x, y, width, height, null, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        // The whole source image maps onto the destination rectangle from (x, y) to (x + width, y
        // + height).
        return drawImage(img, x, y, x + width, y + height, 0, 0, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Float(x, y, width, height));
    }

    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Float(x, y, width, height));
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(new Polygon(xPoints, yPoints, nPoints));
    }
    public void drawPolygon(Polygon p) {
        draw(p);
    }

    /**
     * Draws nPoints - 1 separate segments without closing the path; with fewer than two points
     * nothing is drawn.
     */
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        for (int i = 0; i < nPoints - 1; i++)
            drawLine(xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1]);
    }
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void drawGlyphVector(GlyphVector g, float x, float y) { }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float)x, (float)y);
    }

    public void drawString(String str, int x, int y) {
        drawString(str, (float)x, (float)y);
    }

    /**
     * Empty here; every fill helper and both drawString methods feed shapes into this method.
     */
    public void fill(Shape s) { }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }
    
    public void fillPolygon(Polygon p) {
        fill(p);
    }

    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle(x, y, width, height));
    }

    public void fillRoundRect(int x, int y, int width, int height, int archWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, archWidth, arcHeight));
    }

    public Graphics create() {
        return (Graphics)clone();
    }

    /**
     * Only the hint map and the cached font render context are released; a later hint query starts
     * from an empty map.
     */
    public void dispose() {
        this.hints = null;
        this.fontRenderContext = null;
    }

    public Color getBackground() {
        return background;
    }

    public Composite getComposite() {
        throw new UnsupportedOperationException();
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return deviceConfiguration;
    }

    public FontMetrics getFontMetrics(Font font) {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps the device-space clip back through the inverse of the current transform. Example: after
     * setClip(0, 0, 10, 10) and then translate(5, 0), this returns the square at (-5, 0), the same
     * device area seen from the moved origin.
     */
    public Shape getClip() {
        if (clipArea == null)
            return null;
        try {
            return transform.createInverse().createTransformedShape(clipArea);
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException("Transform is non-invertible");
        }
    }

    public Rectangle getClipBounds() {
        Shape clip = getClip();
        return clip == null ? null : clip.getBounds();
    }

    public Color getColor() {
        return color;
    }

    public Font getFont() {
        return font;
    }

    public FontRenderContext getFontRenderContext() {
        if (fontRenderContext == null) {
            // Antialiasing counts as on unless the hint is explicitly off, so with no hint set it
            // is on; fractional metrics are always on.
            boolean antialias = getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
            fontRenderContext = new FontRenderContext(transform, antialias, true);
        }
        return fontRenderContext;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * Builds a new RenderingHints from the map on each call, so a caller changing the result does
     * not alter this object's hints.
     */
    public RenderingHints getRenderingHints() {
        if (hints == null)
            hints = new HashMap();
        return new RenderingHints(hints);
    }
    public Object getRenderingHint(RenderingHints.Key key) {
        // Each lookup makes a full copy of the hints through getRenderingHints.
        RenderingHints hints = getRenderingHints();
        return (hints == null) ? null : hints.get(key);
    }

    public Stroke getStroke() {
        return stroke;
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    /**
     * rect is in device space while s is in user space, so s is moved through the transform before
     * testing; with onStroke the stroke's outline is tested instead of the shape's interior.
     */
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        if (onStroke)
            s = stroke.createStrokedShape(s);
        return transform.createTransformedShape(s).intersects(rect);
    }

    public void rotate(double theta) {
        transform(AffineTransform.getRotateInstance(theta));
    }
    public void rotate(double theta, double x, double y) {
        transform(AffineTransform.getRotateInstance(theta, x, y));
    }
    public void scale(double sx, double sy) {
        transform(AffineTransform.getScaleInstance(sx, sy));
    }
    public void setBackground(Color c) {
        this.background = c;
    }

    public void setClip(Shape shape) {
        // The shape is fixed in device space with the current transform; null removes clipping.
        clipArea = (shape == null) ? null : new Area(transform.createTransformedShape(shape));
    }

    public void setClip(int x, int y, int width, int height) {
        setClip(new Rectangle(x, y, width, height));
    }

    public void setColor(Color color) {
        // A null colour is ignored, as in setPaint
        if (color != null) {
            // The colour also becomes the paint, so fills use it.
            this.color = color;
            this.paint = color;
        }
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setPaintMode() {
        // Goes through setComposite, which does nothing here, so only a subclass that handles
        // composites gets SrcOver.
        setComposite(AlphaComposite.SrcOver);
    }

    public void setPaint(Paint paint) {
        if (paint != null) {
            // Keeping color in step lets getColor report a Color paint; other paints leave color
            // at the last Color set.
            if (paint instanceof Color) {
                this.color = (Color)paint;
            }
            this.paint = paint;
        }
    }

    public void setRenderingHints(Map hints) {
        // Replaces all hints with a copy; unlike setRenderingHint, values are not checked against
        // their keys.
        this.hints = new HashMap(hints);
        this.fontRenderContext = null;
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        if (!key.isCompatibleValue(value))
            throw new IllegalArgumentException();
        if (hints == null)
            hints = new HashMap();
        hints.put(key, value);
        this.fontRenderContext = null;
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
    }

    public void setTransform(AffineTransform transform) {
        this.transform = new AffineTransform(transform);
        this.fontRenderContext = null;
    }

    // Not supported; these do nothing
    public void setXORMode(Color c) { }
    public void setComposite(Composite comp) { }
    public void copyArea(int x, int y, int width, int height, int dx, int dy) { }

    public void drawRenderableImage(RenderableImage image, AffineTransform xform) {
        // The rendering is requested at the combined current and given transform, so it comes out
        // at device resolution; drawing it through the inverse of the current transform then
        // cancels that transform, since the inverse followed by the current transform is the
        // identity. If the current transform has no inverse, the image is rendered with the
        // current transform alone and drawn with the identity, and the given xform is not used.
        AffineTransform xform2 = new AffineTransform(transform);
        xform2.concatenate(xform);
        RenderContext rc = new RenderContext(xform2);
        AffineTransform txinv;
        try {
            txinv = transform.createInverse();
        } catch (NoninvertibleTransformException e) {
            txinv = new AffineTransform();
            rc = new RenderContext(transform);
        }
        drawRenderedImage(image.createRendering(rc), txinv);
    }

    public void drawRenderedImage(RenderedImage image, AffineTransform xform) {
        // A non-BufferedImage is wrapped as one over the same data buffer, without copying pixels.
        if (!(image instanceof BufferedImage)) {
            Raster raster = image.getData();
            WritableRaster wr = Raster.createWritableRaster(raster.getSampleModel(), raster.getDataBuffer(), null);
            int x = raster.getMinX();
            int y = raster.getMinY();
            int w = raster.getWidth();
            int h = raster.getHeight();
            int ox = x - raster.getSampleModelTranslateX();
            int oy = y - raster.getSampleModelTranslateY();
            // Example: a raster with minX 5, minY 3 and sample model translation (0, 0) gives ox 5
            // and oy 3, so a child raster starting at (5, 3) of the buffer is re-based to (0, 0).
            if (ox != 0 || oy != 0 || w != wr.getWidth() || h != wr.getHeight())
                wr = wr.createWritableChild(ox, oy, w, h, 0, 0, null);
            xform = new AffineTransform(xform);
            // The new image starts at (0, 0), so translating by the raster's minimum corner puts
            // its pixels back where the raster placed them.
            xform.translate(x, y);
            ColorModel cm = image.getColorModel();
            image = new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), null);
        }
        drawImage((BufferedImage)image, xform, null);
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        if (op != null) {
            GraphicsConfiguration config = getDeviceConfiguration();
            // nullConfiguration is skipped because its getColorModel throws; the image's own
            // colour model is then used for the filter's destination.
            ColorModel cm = config != null && config != nullConfiguration ? config.getColorModel() : null;
            if (cm == null)
                cm = img.getColorModel();
            img = op.filter(img, op.createCompatibleDestImage(img, cm));
        }
        drawImage(img, x, y, null);
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        // The background fill uses the normalised destination rectangle, with the smaller corner
        // and the absolute size, so reversed corners still fill the right area; the previous paint
        // is put back afterwards.
        if (bgcolor != null) {
            Paint paint = getPaint();
            setPaint(bgcolor);
            fillRect(dx1 < dx2 ? dx1 : dx2, dy1 < dy2 ? dy1 : dy2, 
                     dx1 < dx2 ? dx2 - dx1 : dx1 - dx2, dy1 < dy2 ? dy2 - dy1 : dy1 - dy2);
            setPaint(paint);
        }
        // Scales source size to destination size on each axis and then maps the source corner to
        // the destination corner. Example: destination (10, 20)-(110, 70) and source (0, 0)-(200,
        // 100) give scale 0.5 and 0.5, so source point (200, 100) lands at (200 * 0.5 + 10, 100 *
        // 0.5 + 20) = (110, 70).
        AffineTransform xform = new AffineTransform((double)(dx2 - dx1) / (sx2 - sx1), 0, 0, (double)(dy2 - dy1) / (sy2 - sy1), dx1, dy1);
        // Applied before the scale, this shifts the source corner (sx1, sy1) to the origin.
        xform.translate(-sx1, -sy1);
        return (drawImage(img, xform, observer));
    }

    public void clearRect(int x, int y, int w, int h) {
        // Fills with the background by swapping it in as the paint and then restoring the old
        // paint.
        Paint paint = getPaint();
        setPaint(getBackground());
        fillRect(x, y, w, h);
        setPaint(paint);
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        if (iterator == null)
            throw new NullPointerException("AttributedCharacterIterator is null");
        // Font and styling come from the iterator's attributes, not from getFont.
        TextLayout layout = new TextLayout(iterator, getFontRenderContext());
        fill(layout.getOutline(AffineTransform.getTranslateInstance(x, y)));
    }

    public void drawString(String s, float x, float y) {
        TextLayout layout = new TextLayout(s, getFont(), getFontRenderContext());
        // The text becomes its outline, placed with the baseline origin at (x, y), and is filled,
        // so it reaches the same fill path as shapes and takes the current paint.
        fill(layout.getOutline(AffineTransform.getTranslateInstance(x, y)));
    }

    public void translate(int x, int y) {
        transform(AffineTransform.getTranslateInstance(x, y));
    }

    public void transform(AffineTransform xform) {
        // Concatenation applies xform to user coordinates before the existing transform, so
        // translate, rotate, scale and shear all act in the current user space.
        this.transform.concatenate(xform);
        this.fontRenderContext = null;
    }

    public void translate(double x, double y) {
        transform(AffineTransform.getTranslateInstance(x, y));
    }

    public void clip(Shape s) {
        // The new shape is taken into device space first; with no existing clip it becomes the
        // clip, otherwise the clip shrinks to the intersection.
        Area area = new Area(transform.createTransformedShape(s));
        if (clipArea == null)
            clipArea = area;
        else 
            clipArea.intersect(area);
    }

    public void shear(double shx, double shy) {
        transform(AffineTransform.getShearInstance(shx, shy));
    }

    /*
     * An implementation of GraphicsConfiguration from three basic parts
     */
    private static class SimpleGraphicsConfiguration extends GraphicsConfiguration {
        /**
         * Each getter whose part was given as null throws UnsupportedOperationException instead of
         * returning null; getDevice returns the device as given.
         */
        private final ColorModel cm;
        private final Rectangle bounds;
        private final AffineTransform defaultTransform;
        private final GraphicsDevice device;
        
        SimpleGraphicsConfiguration(ColorModel cm, Rectangle bounds, AffineTransform defaultTransform, GraphicsDevice device) {
            this.cm = cm;
            this.bounds = bounds;
            this.defaultTransform = defaultTransform;
            this.device = device;
        }

        public java.awt.image.BufferedImage createCompatibleImage(int width, int height) {
            if (cm == null)
                throw new UnsupportedOperationException();
            // The raster is created from cm, so the image always matches this configuration's
            // colour model.
            final WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
            return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
        }

        public java.awt.image.BufferedImage createCompatibleImage(int w, int h, int transparency) {
            if (cm == null)
                throw new UnsupportedOperationException();
            // getColorModel(int) here returns cm for every transparency, so an image with a
            // different requested transparency still uses cm.
            if (cm.getTransparency() == transparency)
                return createCompatibleImage(w, h);
            final ColorModel ncm = getColorModel(transparency);
            if (ncm == null)
                throw new IllegalArgumentException("Unknown transparency: " + transparency);
            final WritableRaster raster = ncm.createCompatibleWritableRaster(w, h);
            return new BufferedImage(ncm, raster, ncm.isAlphaPremultiplied(), null);
        }

        public VolatileImage createCompatibleVolatileImage(int width, int height) {
            throw new UnsupportedOperationException();
        }

        public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
            throw new UnsupportedOperationException();
        }

        public Rectangle getBounds() {
            if (bounds == null)
                throw new UnsupportedOperationException();
            return bounds;
        }

        public ColorModel getColorModel() {
            if (cm == null)
                throw new UnsupportedOperationException();
            return cm;
        }

        public ColorModel getColorModel(int transparency) {
            if (cm == null)
                throw new UnsupportedOperationException();
            return cm;
        }

        public AffineTransform getDefaultTransform() {
            if (defaultTransform == null)
                throw new UnsupportedOperationException();
            return defaultTransform;
        }

        public GraphicsDevice getDevice() {
            return device;
        }

        public AffineTransform getNormalizingTransform() {
            return new AffineTransform();
        }
    }
}
