/*
 * Repeats drawing and state calls on two Graphics2D targets, a delegate and a private ARGB image
 * of the given size, so that the image's alpha channel records the coverage of everything drawn.
 * Each overridden setter and drawing method forwards to the delegate first and then to the mask
 * graphics, while getters answer from the delegate alone. The mask starts fully transparent, as
 * every new TYPE_INT_ARGB image does, and gains alpha wherever shapes, text or images are drawn.
 * Composites are reduced to plain source-over with the composite's opacity for the mask. The
 * caller reads the result through getAlphaRaster.
 */
package org.galteza.pdf2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.text.AttributedCharacterIterator;
import java.util.Map;

import org.galteza.util.AdobeComposite;
import org.galteza.util.GraphicsBase;

/**
 * Implement a Graphics2D that works out the alpha-channel data for each pixel drawn onto
 * it after calling the same methods on another Graphics2D. The pixel data is contained in
 * a BufferedImage in TYPE_INT_ARGB, and {@link #getAlphaRaster} returns the alpha
 * data only.
 */
class MaskingGraphics2D extends GraphicsBase {

    private final Graphics2D delegate;
    private final Graphics2D maskGraphics;
    private final BufferedImage maskImage;
    
    /**
     * The delegate's transform, clip and hints are copied once here and kept in step by the
     * setters afterwards, so mask pixels line up with the delegate's device space.
     */
    public MaskingGraphics2D(Graphics2D delegate, int width, int height) {
        this.delegate = delegate;
        maskImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        maskGraphics = maskImage.createGraphics();
        maskGraphics.setTransform(this.delegate.getTransform());
        maskGraphics.setClip(this.delegate.getClip());
        maskGraphics.setRenderingHints(this.delegate.getRenderingHints());
    }
    
    @Override
    public String toString() {
        return "{masking:"+delegate+"}";
    }
    
    @Override
    public void setTransform(AffineTransform txform) {
        delegate.setTransform(txform);
        maskGraphics.setTransform(txform);
    }

    /**
     * The mask's transform is kept equal by every setter, so the delegate's answer holds for both.
     */
    @Override
    public AffineTransform getTransform() {
        return delegate.getTransform();
    }

    @Override
    public void transform(AffineTransform txform) {
        delegate.transform(txform);
        maskGraphics.transform(txform);
    }

    @Override
    public void setClip(Shape shape) {
        delegate.setClip(shape);
        maskGraphics.setClip(shape);
    }

    @Override
    public void clip(Shape shape) {
        delegate.clip(shape);
        maskGraphics.clip(shape);
    }

    /**
     * The paint's own alpha reaches the mask, so a translucent color leaves partial coverage
     * there.
     */
    @Override
    public void setPaint(Paint paint) {
        delegate.setPaint(paint);
        maskGraphics.setPaint(paint);
    }

    /**
     * Whatever blend rule the composite carries, the mask only receives its opacity as a
     * source-over alpha, so a blend mode changes the mask's value only through that opacity.
     */
    @Override
    public void setComposite(Composite composite) {
        delegate.setComposite(composite);
        float alpha = AdobeComposite.getAlpha(composite);
        maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    }

    @Override
    public void fill(Shape shape) {
        delegate.fill(shape);
        maskGraphics.fill(shape);
    }

    @Override
    public void draw(Shape shape) {
        delegate.draw(shape);
        maskGraphics.draw(shape);
    }

    @Override
    public void setStroke(Stroke stroke) {
        delegate.setStroke(stroke);
        maskGraphics.setStroke(stroke);
    }

    @Override
    public void drawRenderedImage(RenderedImage image, AffineTransform txform) {
        delegate.drawRenderedImage(image, txform);
        maskGraphics.drawRenderedImage(image, txform);
    }

    /**
     * Only the delegate's result is returned; the mask drawing's return value is ignored.
     */
    @Override
    public boolean drawImage(Image image, int x, int y, Color color, ImageObserver observer) {
        boolean b = delegate.drawImage(image, x, y, color, observer);
        maskGraphics.drawImage(image, x, y, color, observer);
        return b;
    }

    @Override
    public void setFont(Font font) {
        delegate.setFont(font);
        maskGraphics.setFont(font);
    }

    @Override
    public void drawString(String str, float x, float y) {
        delegate.drawString(str, x, y);
        maskGraphics.drawString(str, x, y);
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        delegate.drawString(iterator, x, y);
        maskGraphics.drawString(iterator, x, y);
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return delegate.getDeviceConfiguration();
    }
    
    @Override
    public Shape getClip() {
        return delegate.getClip();
    }
    
    @Override
    public RenderingHints getRenderingHints() {
        return delegate.getRenderingHints();
    }

    @Override
    public void setRenderingHints(Map<?,?> hints) {
        delegate.setRenderingHints(hints);
        maskGraphics.setRenderingHints(hints);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        delegate.setRenderingHint(key, value);
        maskGraphics.setRenderingHint(key, value);
    }
    
    /**
     * maskImage itself is not released, so getAlphaRaster still works after dispose.
     */
    @Override
    public void dispose() {
        delegate.dispose();
        maskGraphics.dispose();
    }
    
    /**
     * The raster shares data with maskImage and holds one 0–255 alpha sample per pixel.
     */
    public WritableRaster getAlphaRaster() {
        return maskImage.getAlphaRaster();
    }
}
