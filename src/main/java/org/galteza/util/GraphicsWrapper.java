/*
 * A Graphics2D decorator: each drawing, state, clip and transform call is forwarded unchanged to
 * one target held in a final field, so the wrapper holds no drawing state of its own and every
 * getter reports the target's current state. A subclass that overrides one call changes only that
 * call; the others still reach the target directly. Copies made through create() are plain
 * wrappers around a copy of the target, and dispose() passes through to the target, so the wrapper
 * and its target share one lifetime.
 */
package org.galteza.util;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that passes every call on to another Graphics2D. Subclasses
 * override the calls they want to watch or change.
 */
public class GraphicsWrapper extends Graphics2D {

    /**
     * The one target of every forwarded call; the constructor does no null check, so a null target
     * fails with a NullPointerException on the first forwarded call rather than at construction.
     */
    private final Graphics2D g;

    /**
     * Keeps the caller's object itself, so a color, font, clip or transform set through the
     * wrapper is still in force on that object after drawing ends.
     */
    public GraphicsWrapper(Graphics2D g) {
        this.g = g;
    }

    /** Return the Graphics2D this object passes its calls on to */
    public Graphics2D getWrappedGraphics() {
        // Returns the same instance the wrapper forwards to; calls made on it directly skip any
        // subclass overrides.
        return g;
    }

    /**
     * The child wraps g.create(), an independent copy of the target's state, but it is always a
     * plain GraphicsWrapper. For example, if a subclass counts fill calls, fills drawn on a child
     * are not counted unless that subclass overrides create as well.
     */
    public Graphics create() { return new GraphicsWrapper((Graphics2D)g.create()); }
    /**
     * Disposes the target itself, so the owner of the target cannot draw with it after the wrapper
     * is disposed.
     */
    public void dispose() { g.dispose(); }
    // The wrapped graphics stays its owner's: collecting the wrapper must not dispose it.
    @SuppressWarnings("deprecation")
    public void finalize() { }

    public void draw(Shape s) { g.draw(s); }
    public void fill(Shape s) { g.fill(s); }
    /**
     * The answer depends on the target's current transform, stroke and clip, because all three are
     * read on the target rather than on the wrapper.
     */
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) { return g.hit(rect, s, onStroke); }
    public void clip(Shape s) { g.clip(s); }
    /**
     * Returns the target's result, which is false while the image is still loading; the observer
     * is then told of progress by the target.
     */
    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) { return g.drawImage(img, xform, obs); }
    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) { g.drawImage(img, op, x, y); }
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) { g.drawRenderedImage(img, xform); }
    public void drawRenderableImage(RenderableImage img, AffineTransform xform) { g.drawRenderableImage(img, xform); }
    public void drawString(String str, int x, int y) { g.drawString(str, x, y); }
    public void drawString(String str, float x, float y) { g.drawString(str, x, y); }
    public void drawString(AttributedCharacterIterator iterator, int x, int y) { g.drawString(iterator, x, y); }
    public void drawString(AttributedCharacterIterator iterator, float x, float y) { g.drawString(iterator, x, y); }
    public void drawGlyphVector(GlyphVector gv, float x, float y) { g.drawGlyphVector(gv, x, y); }
    public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
    public void setComposite(Composite comp) { g.setComposite(comp); }
    public void setPaint(Paint paint) { g.setPaint(paint); }
    public void setStroke(Stroke s) { g.setStroke(s); }
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) { g.setRenderingHint(hintKey, hintValue); }
    public Object getRenderingHint(RenderingHints.Key hintKey) { return g.getRenderingHint(hintKey); }
    /**
     * The raw Map is passed on as given; the target does the key and value checks.
     */
    public void setRenderingHints(Map hints) { g.setRenderingHints(hints); }
    public void addRenderingHints(Map hints) { g.addRenderingHints(hints); }
    public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
    public void translate(int x, int y) { g.translate(x, y); }
    public void translate(double tx, double ty) { g.translate(tx, ty); }
    public void rotate(double theta) { g.rotate(theta); }
    public void rotate(double theta, double x, double y) { g.rotate(theta, x, y); }
    public void scale(double sx, double sy) { g.scale(sx, sy); }
    public void shear(double shx, double shy) { g.shear(shx, shy); }
    /**
     * transform and the translate, rotate, scale and shear calls compose with the current
     * transform, while setTransform replaces it outright.
     */
    public void transform(AffineTransform tx) { g.transform(tx); }
    public void setTransform(AffineTransform tx) { g.setTransform(tx); }
    public AffineTransform getTransform() { return g.getTransform(); }
    public Paint getPaint() { return g.getPaint(); }
    public Composite getComposite() { return g.getComposite(); }
    public void setBackground(Color color) { g.setBackground(color); }
    public Color getBackground() { return g.getBackground(); }
    public Stroke getStroke() { return g.getStroke(); }
    public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }

    public Color getColor() { return g.getColor(); }
    public void setColor(Color c) { g.setColor(c); }
    public void setPaintMode() { g.setPaintMode(); }
    /**
     * XOR mode stays on the target until setPaintMode is called, including on copies made from it
     * afterwards by create().
     */
    public void setXORMode(Color c1) { g.setXORMode(c1); }
    public Font getFont() { return g.getFont(); }
    public void setFont(Font font) { g.setFont(font); }
    public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
    /**
     * Returns the target's value, which is null when no clip is set.
     */
    public Rectangle getClipBounds() { return g.getClipBounds(); }
    public void clipRect(int x, int y, int width, int height) { g.clipRect(x, y, width, height); }
    public void setClip(int x, int y, int width, int height) { g.setClip(x, y, width, height); }
    public Shape getClip() { return g.getClip(); }
    public void setClip(Shape clip) { g.setClip(clip); }
    /**
     * Copies pixels within the target's own surface, so what it copies is whatever earlier
     * forwarded calls drew there.
     */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) { g.copyArea(x, y, width, height, dx, dy); }
    public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
    public void fillRect(int x, int y, int width, int height) { g.fillRect(x, y, width, height); }
    public void clearRect(int x, int y, int width, int height) { g.clearRect(x, y, width, height); }
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { g.drawRoundRect(x, y, width, height, arcWidth, arcHeight); }
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) { g.fillRoundRect(x, y, width, height, arcWidth, arcHeight); }
    public void drawOval(int x, int y, int width, int height) { g.drawOval(x, y, width, height); }
    public void fillOval(int x, int y, int width, int height) { g.fillOval(x, y, width, height); }
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) { g.drawArc(x, y, width, height, startAngle, arcAngle); }
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) { g.fillArc(x, y, width, height, startAngle, arcAngle); }
    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) { g.drawPolyline(xPoints, yPoints, nPoints); }
    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) { g.drawPolygon(xPoints, yPoints, nPoints); }
    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) { g.fillPolygon(xPoints, yPoints, nPoints); }
    /**
     * Each drawImage overload maps one to one onto the target overload with the same parameters,
     * so scaling, source cropping and background fill are done by the target.
     */
    public boolean drawImage(Image img, int x, int y, ImageObserver observer) { return g.drawImage(img, x, y, observer); }
    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) { return g.drawImage(img, x, y, width, height, observer); }
    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) { return g.drawImage(img, x, y, bgcolor, observer); }
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) { return g.drawImage(img, x, y, width, height, bgcolor, observer); }
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) { return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer); }
    /**
     * The bgcolor variant fills transparent source pixels with that color on the target; the
     * return value means the same as in the other overloads.
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) { return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer); }
}
