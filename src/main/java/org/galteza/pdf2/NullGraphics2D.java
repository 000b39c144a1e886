/*
 * Acts as a Graphics2D that paints nothing but still keeps track of the current transform, paint,
 * rendering hints and clip, so code that only sets up graphics state can run against it. The clip
 * is stored in device space: it is mapped through the transform in force when it is set, and
 * getClip maps it back through a cached inverse that every transform change discards. Rotate,
 * scale, shear and translate all go through transform(), so they reset that cache too. Shape
 * drawing and filling and drawString with float coordinates are silent no-ops, while most other
 * drawing, colour, font and query calls throw UnsupportedOperationException.
 */
package org.galteza.pdf2;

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
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.VolatileImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A subclass of java.awt.Graphics which rasterwise does nothing. It
 * does keep track of the clipping area, if one is set.
 */
class NullGraphics2D extends Graphics2D {
    /**
     * transform maps user space to device space; inverseTransform is its inverse, built lazily by
     * getClip and set back to null whenever transform changes.
     */
    private AffineTransform transform, inverseTransform;
    private RenderingHints hints;
    private Paint paint;
    private GraphicsConfiguration config;
    /**
     * Clip region in device space; null means no clip is set.
     */
    private Area clipArea = null;

    /**
     * The given colour model is what the device configuration reports. The transform starts as
     * identity, the hints start empty and paint starts null.
     */
    NullGraphics2D(final ColorModel model) {
        transform = new AffineTransform();
        hints = new RenderingHints(null);
        // The configuration answers only colour-model and transform queries, both transforms being
        // identity; image creation, getDevice and getBounds throw.
        config = new GraphicsConfiguration() {
            public BufferedImage createCompatibleImage(int p1,int p2) { throw new UnsupportedOperationException(); }
            public BufferedImage createCompatibleImage(int p1,int p2,int p3) { throw new UnsupportedOperationException(); }
            public VolatileImage createCompatibleVolatileImage(int p1,int p2) { throw new UnsupportedOperationException(); }
            public ColorModel getColorModel() { return model; }
            public ColorModel getColorModel(int p1) { return model; }
            public AffineTransform getDefaultTransform() { return new AffineTransform(); }
            public GraphicsDevice getDevice() { throw new UnsupportedOperationException(); }
            public AffineTransform getNormalizingTransform() { return new AffineTransform(); }
            public Rectangle getBounds() { throw new UnsupportedOperationException(); }
        };
    }

    /**
     * The first clip simply becomes the clip; later ones are intersected with it in device space.
     * For example, clipping to Rectangle(0,0,100,100) and then to Rectangle(50,50,100,100) under
     * an identity transform leaves the 50x50 square from (50,50) to (100,100).
     */
    public void clip(Shape shape) {
        if (clipArea == null) {
            setClip(shape);
        } else {
            // The new shape is mapped with the current transform so that both areas are in device
            // space, even if the transform changed between the two calls.
            shape = transform.createTransformedShape(shape);
            if (!(shape instanceof Area))
                shape = new Area(shape);
            // intersect changes clipArea in place rather than replacing it.
            clipArea.intersect((Area)shape);
        }
    }

    public void dispose() { }
    public void draw(Shape s) { }
    public void drawRenderedImage(RenderedImage i, AffineTransform t) { }
    public void drawString(String s, float x, float y) { }
    public void fill(Shape s) { }
    /**
     * fillRect delegates to fill, so it also draws nothing.
     */
    public void fillRect(int x, int y, int width, int height) { fill(new Rectangle(x,y,width,height)); }
    /**
     * Maps the device-space clip back into the current user space. Setting Rectangle(0,0,10,10)
     * under scale(2,2) stores (0,0,20,20); after setTransform to identity, getClip returns
     * (0,0,20,20). The method is synchronized because it fills the inverseTransform cache.
     */
    public synchronized Shape getClip() {
        if (clipArea == null)
            return null;
        try {
            if (inverseTransform==null) {
               inverseTransform = transform.createInverse();
            }    
            return inverseTransform.createTransformedShape(clipArea);
        } catch(NoninvertibleTransformException e) {
            // A singular transform such as scale(0,1) has no inverse, so the clip cannot be
            // expressed in user space.
            throw new IllegalStateException("Transform is non-invertible");
        }
    }
    public GraphicsConfiguration getDeviceConfiguration() { return config; }
    public Paint getPaint() { return paint; }
    public Object getRenderingHint(RenderingHints.Key k) { return hints.get(k); }
    /**
     * The hints and the transform are handed out as clones, so callers cannot change this object's
     * state through them.
     */
    public RenderingHints getRenderingHints() { return (RenderingHints)hints.clone(); }
    public AffineTransform getTransform() { return (AffineTransform)transform.clone(); }
    /**
     * A null shape removes the clip; otherwise the shape is stored in device space under the
     * current transform, replacing any earlier clip.
     */
    public void setClip(Shape s) {
        if (s == null) {
            clipArea = null;
        } else {
            s = transform.createTransformedShape(s);
            if (!(s instanceof Area))
                s = new Area(s);
            clipArea = (Area)s;
        }
    }
    public void setComposite(Composite c) { }
    public void setFont(Font f) { }
    public void setPaint(Paint p) { paint = p; }
    /**
     * Replaces all hints instead of merging with them; addRenderingHints, which would merge,
     * throws.
     */
    public void setRenderingHints(Map map) { hints.clear(); hints.putAll(map); }
    public void setStroke(Stroke s) { }
    /**
     * Clones the argument so that later changes to the caller's transform have no effect here, and
     * drops the cached inverse.
     */
    public void setTransform(AffineTransform t) { transform = (AffineTransform)t.clone(); inverseTransform = null; }
    /**
     * concatenate applies t to user coordinates before the existing transform.
     */
    public void transform(AffineTransform t) { transform.concatenate(t); inverseTransform = null; }
    public String toString() { return "<nullgraphics: tran="+transform+">"; }

    /**
     * The methods below throw UnsupportedOperationException unless they forward to the supported
     * subset above.
     */
    public void addRenderingHints(Map p1) { throw new UnsupportedOperationException(); }
    public void draw3DRect(int p1,int p2,int p3,int p4,boolean p5) { throw new UnsupportedOperationException(); }
    public void drawGlyphVector(GlyphVector p1,float p2,float p3) { throw new UnsupportedOperationException(); }
    public void drawImage(BufferedImage p1,BufferedImageOp p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    public boolean drawImage(Image p1,AffineTransform p2,ImageObserver p3) { throw new UnsupportedOperationException(); }
    public void drawRenderableImage(RenderableImage p1,AffineTransform p2) { throw new UnsupportedOperationException(); }
    public void drawString(AttributedCharacterIterator p1,float p2,float p3) { throw new UnsupportedOperationException(); }
    public final void drawString(AttributedCharacterIterator p1,int p2,int p3) { throw new UnsupportedOperationException(); }    
    public final void drawString(String p1,int p2,int p3) { throw new UnsupportedOperationException(); }    
    public void fill3DRect(int p1,int p2,int p3,int p4,boolean p5) { throw new UnsupportedOperationException(); }
    public Color getBackground() { throw new UnsupportedOperationException(); }
    public Composite getComposite() { throw new UnsupportedOperationException(); }
    public FontRenderContext getFontRenderContext() { throw new UnsupportedOperationException(); }
    public Stroke getStroke() { throw new UnsupportedOperationException(); }
    public boolean hit(Rectangle p1,Shape p2,boolean p3) { throw new UnsupportedOperationException(); }
    /**
     * Each of these builds the matching AffineTransform and passes it to transform(), which keeps
     * the inverse cache in step.
     */
    public final void rotate(double p1) { transform(AffineTransform.getRotateInstance(p1)); }
    public final void rotate(double p1,double p2,double p3) { transform(AffineTransform.getRotateInstance(p1,p2,p3)); }
    public final void scale(double p1,double p2) { transform(AffineTransform.getScaleInstance(p1,p2)); }
    public void setBackground(Color p1) { throw new UnsupportedOperationException(); }
    public void setRenderingHint(RenderingHints.Key p1,Object p2) { throw new UnsupportedOperationException(); }
    public final void shear(double p1,double p2) { transform(AffineTransform.getShearInstance(p1,p2)); }
    public final void translate(int p1,int p2) { transform(AffineTransform.getTranslateInstance(p1,p2)); }
    public void clearRect(int p1,int p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    /**
     * The int forms of clipRect and setClip wrap their arguments in a Rectangle and reuse the
     * Shape versions.
     */
    public final void clipRect(int p1,int p2,int p3,int p4) { clip(new Rectangle(p1,p2,p3,p4)); }
    public void copyArea(int p1,int p2,int p3,int p4,int p5,int p6) { throw new UnsupportedOperationException(); }
    /**
     * Returns this same instance rather than a copy, so state changes made through the result also
     * apply here.
     */
    public Graphics create() { return this; }
    public Graphics create(int p1,int p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    public void drawArc(int p1,int p2,int p3,int p4,int p5,int p6) { throw new UnsupportedOperationException(); }
    public void drawBytes(byte[] p1,int p2,int p3,int p4,int p5) { throw new UnsupportedOperationException(); }
    public void drawChars(char[] p1,int p2,int p3,int p4,int p5) { throw new UnsupportedOperationException(); }
    public boolean drawImage(Image p1,int p2,int p3,Color p4,ImageObserver p5) { throw new UnsupportedOperationException(); }
    public boolean drawImage(Image p1,int p2,int p3,ImageObserver p4) { throw new UnsupportedOperationException(); }
    public boolean drawImage(Image p1,int p2,int p3,int p4,int p5,Color p6,ImageObserver p7) { throw new UnsupportedOperationException(); }
    public boolean drawImage(Image p1,int p2,int p3,int p4,int p5,ImageObserver p6) { throw new UnsupportedOperationException(); }
    public boolean drawImage(Image p1,int p2,int p3,int p4,int p5,int p6,int p7,int p8,int p9,Color p10,ImageObserver p11) { throw new UnsupportedOperationException(); }
    public boolean drawImage(Image p1,int p2,int p3,int p4,int p5,int p6,int p7,int p8,int p9,ImageObserver p10) { throw new UnsupportedOperationException(); }
    public void drawLine(int p1,int p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    public void drawOval(int p1,int p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    public void drawPolygon(int[] p1,int[] p2,int p3) { throw new UnsupportedOperationException(); }
    public void drawPolygon(Polygon p1) { throw new UnsupportedOperationException(); }
    public void drawPolyline(int[] p1,int[] p2,int p3) { throw new UnsupportedOperationException(); }
    public void drawRect(int p1,int p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    public void drawRoundRect(int p1,int p2,int p3,int p4,int p5,int p6) { throw new UnsupportedOperationException(); }
    public void fillArc(int p1,int p2,int p3,int p4,int p5,int p6) { throw new UnsupportedOperationException(); }
    public void fillOval(int p1,int p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    public void fillPolygon(int[] p1,int[] p2,int p3) { throw new UnsupportedOperationException(); }
    public void fillPolygon(Polygon p1) { throw new UnsupportedOperationException(); }
    public void fillRoundRect(int p1,int p2,int p3,int p4,int p5,int p6) { throw new UnsupportedOperationException(); }
    public Rectangle getClipBounds() { throw new UnsupportedOperationException(); }
    public Rectangle getClipBounds(Rectangle p1) { throw new UnsupportedOperationException(); }
    /**
     * Goes through getClipBounds, which throws.
     */
    public final Rectangle getClipRect() { return getClipBounds(); }
    /**
     * Colour and font are not tracked: the getters return null, setFont ignores its argument and
     * setColor throws.
     */
    public Color getColor() { return null; }
    public Font getFont() { return null; }
    public FontMetrics getFontMetrics() { throw new UnsupportedOperationException(); }
    public FontMetrics getFontMetrics(Font p1) { throw new UnsupportedOperationException(); }
    public boolean hitClip(int p1,int p2,int p3,int p4) { throw new UnsupportedOperationException(); }
    public final void setClip(int p1,int p2,int p3,int p4) { setClip(new Rectangle(p1,p2,p3,p4)); }
    public void setColor(Color p1) { throw new UnsupportedOperationException(); }
    public void setPaintMode() { throw new UnsupportedOperationException(); }
    public void setXORMode(Color p1) { throw new UnsupportedOperationException(); }
    public final void translate(double p1,double p2) { transform(AffineTransform.getTranslateInstance(p1,p2)); }
    public void finalize() { }
}
