/*
 * Keeps the graphics state a Java2D engine needs (transform, clip, paint, colour, font, stroke,
 * rendering hints) and reduces the integer and convenience drawing calls to a few core ones:
 * draw(Shape), fill(Shape), drawImage(Image, AffineTransform) and drawGlyphVector. Those core
 * methods are empty or throw here, so a subclass overrides them to produce real output. The clip
 * is stored in device space, and the cached FontRenderContext is dropped whenever the transform or
 * hints change. A GraphicsConfiguration exists only when the three-argument constructor is used;
 * otherwise getDeviceConfiguration throws.
 */
package org.galteza.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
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

/**
 * <p>A partial Java2D <code>Graphics2D</code> that keeps track of the transform,
 * clip, paint, color, font, stroke and rendering hints, and maps the simpler
 * drawing calls onto the Shape based ones. It's meant to be subclassed by anyone
 * who wants to implement a custom Java 2D engine. The basic drawing methods do
 * nothing here, and some others throw an <code>UnsupportedOperationException</code>.</p>
 */
public class GraphicsBase extends Graphics2D implements Cloneable
{
    /**
     * Current user-to-device transform, changed in place by transform() and the
     * rotate/scale/shear/translate helpers that go through it; getTransform hands out copies.
     */
    private AffineTransform transform = new AffineTransform();
    /**
     * Clip held in device coordinates, fixed at the transform in force when it was set; null means
     * no clip at all.
     */
    private Area clipArea;
    /**
     * Last paint set; when it is a Color, color below is updated to match it.
     */
    private Paint paint;
    private Color color,background;
    private Stroke stroke;
    private Font font;
    /**
     * Raw hint map, created lazily on first read or write and set back to null by dispose.
     */
    private Map renderingHints;
    /**
     * Cached by getFontRenderContext. It is cleared whenever rendering hints or the transform
     * change, because it depends on the text antialiasing hint and the transform.
     */
    private FontRenderContext fontRenderContext;
    /**
     * Stays null when the no-argument constructor is used, which makes getDeviceConfiguration
     * throw.
     */
    private GraphicsConfiguration deviceConfiguration;

    /**
     * Create a new GraphicsBase without any GraphicsConfiguration information.
     */
    public GraphicsBase() {
    }
    
    /**
     * Instantiate a GraphicsBase object with the necessary GraphicsConfiguration information
     */
    public GraphicsBase(ColorModel colorModel, Rectangle bounds, AffineTransform transform) {
        // The configuration keeps the colour model, bounds and default transform exactly as
        // passed, with no copying.
        this.deviceConfiguration = new BaseConfiguration(this,colorModel,bounds,transform);
    }
    
    @Override
    public final void addRenderingHints(Map hints) {
        // Each entry goes through setRenderingHint, so every value is checked against its key and
        // the font render context cache is cleared; a key that is not a RenderingHints.Key fails
        // the cast.
        for(Iterator i=hints.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            setRenderingHint((RenderingHints.Key)e.getKey(), e.getValue());
        }
    }

    @Override
    public final void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle(x,y,width,height));
    }
    
    @Override
    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        // OPEN draws only the curved edge; fillArc uses PIE so the filled area includes the two
        // radii to the centre.
        draw(new Arc2D.Float(x,y,width,height,startAngle,arcAngle,Arc2D.OPEN));
    }
    
    @Override
    public final boolean drawImage(Image img, int x, int y, ImageObserver  observer) {
        // Chain for the simple form: no background, then the image's own width and height, then
        // the full corner form, which ends in drawImage(Image, AffineTransform).
        return drawImage(img, x, y, null, observer);
    }
    
    public final boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return drawImage(img,x,y,img.getWidth(observer),img.getHeight(observer),bgcolor,observer);
    }
    
    public final boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img,x,y,width,height,null,observer);
    }
    
    public final boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        // The destination corners become (x, y) and (x+width, y+height), and the whole image from
        // (0, 0) to its width and height is the source.
        return drawImage(img,x,y,x+width,y+height, 0,0,img.getWidth(observer),img.getHeight(observer),bgcolor,observer);
    }

    public final boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
        return drawImage(img,dx1,dy1,dx2,dy2,sx1,sy1,sx2,sy2,null,observer);
    }
    
    public final void drawLine(int x1, int y1, int x2, int y2) {
        // All of the integer line and shape helpers build a Shape and pass it to draw or fill,
        // which are the only methods a subclass must override to render them.
        draw(new Line2D.Float(x1,y1,x2,y2));
    }
    
    public final void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Float(x,y,width,height));
    }
    
    public final void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Float(x,y,width,height));
    }
    
    public final void drawPolygon(int xPoints[], int yPoints[], int nPoints) {
        draw(new Polygon(xPoints,yPoints,nPoints));
    }
    
    public final void drawPolygon(Polygon p) {
        draw(p);
    }
    
    public final void drawPolyline(int point[], int yPoints[], int nPoints){
        // Draws nPoints-1 separate segments, so zero or one point draws nothing; points 0..2 give
        // segments 0-1 and 1-2.
        for (int i=0;i<nPoints-1;i++) {
            drawLine(point[i], yPoints[i], point[i+1], yPoints[i+1]);
        }
    }
    
    public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Float(x,y,width,height,arcWidth,arcHeight));
    }
    
    public final void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator,(float)x,(float)y);
    }
    
    public final void drawString(String string, int x, int y) {
        drawString(string,(float)x,(float)y);
    }

    public final void fillArc(int x,int y,int width,int height,int startAngle,int arcAngle) {
        fill(new Arc2D.Float(x,y,width,height,startAngle,arcAngle,Arc2D.PIE));
    }
    
    public final void fillPolygon(int xPoints[], int yPoints[], int nPoints) {
        fill(new Polygon(xPoints,yPoints,nPoints));
    }
    
    public final void fillPolygon(Polygon p) {
        fill(p);
    }
    
    public final void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle(x,y,width,height));
    }

    public final void fillRoundRect(int x, int y,int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x,y,width,height,arcWidth,arcHeight));
    }
        
    public final Object getRenderingHint(RenderingHints.Key hintKey) {
        // Builds a full RenderingHints copy for each lookup, and never returns null, because
        // getRenderingHints always creates the map.
        RenderingHints hints = getRenderingHints();
        return (hints==null ? null : hints.get(hintKey));
    }
    
    public final void rotate(double theta) {
        // Each helper concatenates onto the current transform, so the new operation applies to
        // coordinates first: translate(10,0) then scale(2,2) sends user point (1,0) to (2,0), then
        // to (12,0).
        transform(AffineTransform.getRotateInstance(theta));
    }
    
    public final void rotate(double theta,double x,double y) {
        transform(AffineTransform.getRotateInstance(theta,x,y));
    }
    
    public final void scale(double scaleX,double scaleY) {
        transform(AffineTransform.getScaleInstance(scaleX,scaleY));
    }
    
    public final void setClip(int x,int y,int width,int height) {
        setClip(new Rectangle(x,y,width,height));
    }
    
    public final void setPaintMode() {
        // Resets the compositing mode to plain source-over, which the base setComposite ignores.
        setComposite(AlphaComposite.SrcOver);
    }
    
    public final void shear(double shearX,double shearY) {
        transform(AffineTransform.getShearInstance(shearX,shearY));
    }
    
    public final void translate(double x,double y) {
        transform(AffineTransform.getTranslateInstance(x,y));
    }
    
    public final void translate(int x,int y) {
        transform(AffineTransform.getTranslateInstance((double)x,(double)y));
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        // The outline is taken in user space with the current stroke before the transform, so rect
        // is compared in device space.
        if (onStroke) {
            s = stroke.createStrokedShape(s);
        }
        s = transform.createTransformedShape(s);
        return s.intersects(rect);
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        RenderContext rc;
        // The rendering context carries the combined current and image transform, so the
        // renderable image is rendered straight into device resolution.
        AffineTransform t = new AffineTransform(transform);
        t.concatenate(xform);
        rc = new RenderContext(t);
        try {
            // The rendering already includes the device transform, so it is drawn with the inverse
            // to cancel the current transform when drawn again; if no inverse exists, the image is
            // rendered with the plain transform and drawn with the identity.
            t = transform.createInverse();
        } catch (NoninvertibleTransformException e) {
            rc = new RenderContext(transform);
            t = new AffineTransform();
        }
        drawRenderedImage(img.createRendering(rc),t);
    }
    
    public void drawRenderedImage(RenderedImage rimg, AffineTransform xform) {
        BufferedImage img;
        if (rimg instanceof BufferedImage) {
            img=(BufferedImage)rimg;
        } else {
            WritableRaster raster = null;
            Raster r = rimg.getData();
            // Wraps the same data buffer without copying the samples; a null location puts the new
            // raster's origin at (0, 0).
            raster = Raster.createWritableRaster(r.getSampleModel(),r.getDataBuffer(),null);
            int x = r.getMinX(), y = r.getMinY(),w = r.getWidth(), h = r.getHeight();
            // dx and dy are the image's offset inside the shared buffer; a child raster trims to
            // exactly the image bounds when that offset or size differs from the wrapped raster.
            int dx = x-r.getSampleModelTranslateX();
            int dy = y-r.getSampleModelTranslateY();
            if (dx!=0 || dy!=0 || w!=raster.getWidth() || h!=raster.getHeight()) {
                raster = raster.createWritableChild(dx,dy,w,h,0,0,null);
            }
            AffineTransform t = new AffineTransform(xform);
            // The BufferedImage starts at (0, 0) while the rendered image starts at its minX/minY,
            // so the transform is moved by that origin to keep pixels in place.
            t.translate(x,y);
            xform = t;
            ColorModel colorModel = rimg.getColorModel();
            img = new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
        }
        drawImage(img,xform,null);
    }
    
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
        if (bgcolor!=null) {
            Paint oldpaint = getPaint();
            setPaint(bgcolor);
            // Fills the destination box with the background first, taking the smaller corner and
            // the absolute size so flipped corners still give a positive width and height.
            fillRect(dx1<dx2 ? dx1 : dx2, dy1<dy2 ? dy1 : dy2, dx1<dx2 ? dx2-dx1 : dx1-dx2, dy1<dy2 ? dy2-dy1 : dy1-dy2);
            setPaint(oldpaint);
        }
        // Maps the source rectangle onto the destination rectangle: dest 10..110 from source 0..50
        // gives scaleX 2 and offset 10 - 0*2 = 10, so source x 50 lands on 10 + 100 = 110.
        float scaleX = (float)(dx2-dx1)/(sx2-sx1);
        float scaleY = (float)(dy2-dy1)/(sy2-sy1);
        AffineTransform t = new AffineTransform(scaleX,0f,0f,scaleY,dx1-sx1*scaleX,dy1-sy1*scaleY);
        return drawImage(img, t, observer);
    }
    
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        if (op!=null) {
            // With a filter, getDeviceConfiguration throws when no configuration was supplied; the
            // image's own colour model is used only when the configuration has none.
            GraphicsConfiguration gconfig = getDeviceConfiguration();
            ColorModel colorModel =  gconfig!=null ? gconfig.getColorModel() : null;
            if (colorModel==null) {
                colorModel = img.getColorModel();
            }
            img = op.filter(img,op.createCompatibleDestImage(img,colorModel));
        }
        drawImage(img,x,y,null);
    }

    public void clearRect(int x, int y, int width, int height) {
        Paint oldpaint = getPaint();
        // Fills with the background through the normal fill path, so it follows the current
        // transform and clip handling of the subclass.
        setPaint(getBackground());
        fillRect(x,y,width,height);
        setPaint(oldpaint);
    }

    public FontRenderContext getFontRenderContext() {
        if (fontRenderContext==null) {
            boolean isFrac = false;
            // Fractional metrics are turned on whenever text antialiasing is anything but OFF,
            // including when no hint is set; antialiasing in the context is always true.
            if (getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)!=RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
                isFrac = true;
            }
            fontRenderContext = new FontRenderContext(transform,isFrac,true);
        }
        return fontRenderContext;
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        if (iterator==null) {
            throw new NullPointerException("AttributedCharacterIterator is null");
        }
        // TextLayout lays the text out with the cached context and then calls back into this
        // object to draw it.
        new TextLayout(iterator,getFontRenderContext()).draw(this,x,y);
    }

    public void drawString(String string, float x, float y) {                    
        // Uses the current font; TextLayout rejects an empty string with an
        // IllegalArgumentException.
        new TextLayout(string, getFont(),getFontRenderContext()).draw(this, x, y);
    }

    public void clip(Shape s) {
        // The shape is moved to device space at the current transform before it is stored: after
        // translate(10,0), clipRect(0,0,5,5) stores x 10..15, and successive clips narrow by
        // intersection.
        Area a = new Area(transform.createTransformedShape(s));
        if (clipArea==null) {
            clipArea = a;
        } else {
            clipArea.intersect(a);
        }
    }
    
    public void dispose() {
        // Only the hints and the cached context are released; the rest of the state stays usable.
        renderingHints = null;
        fontRenderContext = null;
    }

    public Color getBackground() {
        return background;    
    }
    
    public Shape getClip() {
        if (clipArea==null) {
            return null;
        }
        try {
            // Maps the device-space clip back through the present transform, so if the transform
            // changes after clipping, the same device area is reported in the new user
            // coordinates.
            return transform.createInverse().createTransformedShape(clipArea);
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException("Transform is non-invertible");
        }
    }

    public Rectangle getClipBounds() {
        Shape clip = getClip();
        return clip==null ? null : clip.getBounds();
    }

    public Color getColor() {
        return color;
    }

    public Font getFont() {
        return font;
    }

    public Paint getPaint() {
        return paint;
    }

    public RenderingHints getRenderingHints() {
        if (renderingHints==null) {
            renderingHints = new HashMap();
        }
        // Returns a new RenderingHints copy each call, so changes to it never reach this object.
        return new RenderingHints(renderingHints);
    }

    public Stroke getStroke() {
        return stroke;
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    public void setBackground(Color color) {
        background = color;
    }

    public void setClip(Shape shape) {
        // Replaces any earlier clip outright instead of intersecting with it; null removes the
        // clip.
        clipArea = (shape==null ? null : new Area(transform.createTransformedShape(shape)));
    }
    
    public void setColor(Color c) {
        // A null colour is ignored and both colour and paint keep their values; setPaint likewise
        // ignores null.
        if (c!=null) {
            color = c;
            paint = c;
        }
    }
    
    public void setFont(Font f) {
        font = f;
    }
    
    public void setPaint(Paint p) {
        if (p!=null) {
            if (p instanceof Color) {
                color = (Color)p;
            }
            paint = p;
        }
    }
    
    public void setRenderingHints(Map hints) {
        // Copies the given map, so later changes by the caller are not seen; the text context
        // cache is cleared because it depends on the antialiasing hint.
        renderingHints = new HashMap(hints);
        fontRenderContext = null;
    }
    
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        // Values that do not fit their key are refused before the map is touched.
        if (!key.isCompatibleValue(value)) {
            throw new IllegalArgumentException();
        }
        if (renderingHints==null) {
            renderingHints = new HashMap();
        }
        renderingHints.put(key,value);
        fontRenderContext = null;
    }
    
    public void setStroke(Stroke s) {
        stroke = s;
    }
    
    public void setTransform(AffineTransform transform) {
        // Copied so that changes the caller later makes to its transform are not seen here.
        this.transform = new AffineTransform(transform);
        fontRenderContext = null;
    }
    
    public void transform(AffineTransform transform) {
        this.transform.concatenate(transform);
        fontRenderContext = null;
    }


    ////////////////////////////////////////////////////////////////////
    // These are the only remaining methods not dealt with at this level
    
    public void setComposite(Composite c) {
    }
    
    public void setXORMode(Color col) {
    }
    
    public void copyArea(int x,int y, int width, int height, int dx, int dy) {
    }
    
    public void draw(Shape s){
    }
    
    public void drawGlyphVector(GlyphVector g, float x, float y) {
    }
    
    public void fill(Shape s) {
    }

    public Graphics create() {
        // Copies of this graphics context are not supported at this level.
        throw new UnsupportedOperationException();
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        // Every drawImage and drawRenderedImage path ends in this method, so a subclass must
        // override it to draw any image.
        throw new UnsupportedOperationException();
    }
    
    public Composite getComposite() {
        throw new UnsupportedOperationException();
    }
    
    public GraphicsConfiguration getDeviceConfiguration() {
        // Only the three-argument constructor sets a configuration.
        if (deviceConfiguration==null) {
            throw new UnsupportedOperationException();
        }
        return deviceConfiguration;
    }
    
    public FontMetrics getFontMetrics(Font f) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Minimal GraphicsConfiguration built from one fixed colour model, bounds and default
     * transform, with no device behind it.
     */
    private static class BaseConfiguration extends GraphicsConfiguration
    {
        private final ColorModel colorModel;
        private final Rectangle bounds;
        private final AffineTransform defaultTransform;
        private final GraphicsBase owner;
        
        BaseConfiguration(GraphicsBase owner, ColorModel colorModel, Rectangle bounds, AffineTransform transform) {
            this.owner = owner;
            this.colorModel = colorModel;
            this.bounds = bounds;
            this.defaultTransform = transform;
        }
        
        
        public BufferedImage createCompatibleImage(int width, int height) {
            // Images come straight from the stored colour model, with a raster sized to the
            // request.
            WritableRaster raster = colorModel.createCompatibleWritableRaster(width, height);
            return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
        }

        public BufferedImage createCompatibleImage(int width, int height, int transparency) {
            // Matching transparency takes the simple path; otherwise getColorModel(int) below
            // still returns the same single model, so the resulting image has that model whatever
            // transparency was asked for.
            if (colorModel.getTransparency()==transparency) {
                return createCompatibleImage(width,height);
            }
            ColorModel cm = getColorModel(transparency);
            if (cm==null) {
                throw new IllegalArgumentException("Unknown transparency: "+transparency);               
            }
            WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
            return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
        }
        
        public VolatileImage createCompatibleVolatileImage(int width, int height) {
            throw new UnsupportedOperationException();
        }

        public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
            throw new UnsupportedOperationException();
        }

        public Rectangle getBounds() {
            // Returns the stored Rectangle itself, so changes a caller makes to it change the
            // configuration.
            return bounds;
        }
        
        public ColorModel getColorModel() {
            return colorModel;
        }
        
        public ColorModel getColorModel(int transparency) {
            return colorModel;
        }

        public AffineTransform getDefaultTransform() {
            return defaultTransform;
        }

        public GraphicsDevice getDevice() {
            // No GraphicsDevice stands behind this configuration, so callers get null.
            return null;
        }
        
        public AffineTransform getNormalizingTransform() {
            // A new identity transform is returned on each call.
            return new AffineTransform();
        }
    }
}
