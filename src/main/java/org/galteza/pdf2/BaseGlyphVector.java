/*
 * Holds a run of glyph ids with their x,y positions and optional per-glyph transforms, and builds
 * outlines and bounds from them. The constructor lays glyphs out left to right by adding each
 * subclass-supplied advance, scaled by size and the font's x scale. Each glyph's outline is built
 * as: font transform, then scale by size with y flipped, then its own transform, then translation
 * to its position. Bounds and metrics are all derived from those transformed outlines, and missing
 * glyphs are tracked by a lazily computed flag.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphJustificationInfo;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.galteza.util.SimplePath;

abstract class BaseGlyphVector extends GlyphVector {

    protected final int[] glyphs;
    protected final Font font;
    /**
     * Font size in points; glyph shapes and advances are multiplied by it.
     */
    protected final float size;

    /*
     * the transform of the font
     */
    protected final AffineTransform fontmatrix;

    /*
     * position (x,y) of each glyph. This includes
     * accumulated 'advance widths' from previous glyphs
     */
    protected final float[] positions;
    /**
     * Optional transform for each glyph, null when none has been set; applied before the glyph is
     * moved to its position.
     */
    protected final AffineTransform[] matrix;
    protected final FontRenderContext frc;

    /**
     * missingGlyphs is computed once by hasMissingGlyphs, which then sets checked; subclasses can
     * also set it through setMissingGlyphs.
     */
    private boolean missingGlyphs, checked;

    BaseGlyphVector(Font font, int[] glyphs, float size, FontRenderContext frc) {
        // font must be assigned before the layout loop below, because subclass getAdvance reads it
        // while this constructor is still running.
        this.font = font;
        this.frc = frc;
        this.size = size;
        this.glyphs = glyphs;
        fontmatrix = font.getTransform();
        float factor = (float)fontmatrix.getScaleX();
        // Holds one more x,y pair than there are glyphs, so the last pair is the end point of the
        // whole run. All y values stay 0.
        positions = new float[(glyphs.length+1)*2];
        for (int i = 0; i < glyphs.length; i++)
            positions[(i+1)*2] = positions[i*2] + getAdvance(glyphs[i]) * size * factor;
        matrix = new AffineTransform[glyphs.length];
    }

    public Font getFont() {
        return font;
    }
    public FontRenderContext getFontRenderContext() {
        return frc;
    }
    public void performDefaultLayout() {
        throw new UnsupportedOperationException();
    }
    public int getNumGlyphs() {
        return glyphs.length;
    }
    public int getGlyphCode(int glyphIndex) {
        return glyphs[glyphIndex];
    }
    /**
     * Fills the caller's array when one is given, otherwise allocates one of length count;
     * getGlyphCharIndices works the same way.
     */
    public int[] getGlyphCodes(int glyphIndex, int count, int[] codeReturn) {
        if (codeReturn == null)
            codeReturn = new int[count];
        for (int i = 0; i < count; i++) 
           codeReturn[i] = getGlyphCode(glyphIndex + i);
        return codeReturn;
    }
    public int getGlyphCharIndex(int glyphIndex) {
        return super.getGlyphCharIndex(glyphIndex);
    }
    public int[] getGlyphCharIndices(int glyphIndex, int count, int[] indexReturn) {
        if (indexReturn == null)
            indexReturn = new int[count];
        for (int i = 0; i < count; i++)
            indexReturn[i] = getGlyphCharIndex(glyphIndex + i);
        return indexReturn;
    }
    public Rectangle2D getLogicalBounds() {
        return getOutline().getBounds2D();
    }
    public Rectangle2D getVisualBounds() {
        return getLogicalBounds();
    }
    public Rectangle getPixelBounds(FontRenderContext rc, float x, float y) {
        Rectangle2D rt = getVisualBounds();
        // The origin is truncated and the size rounded up, so the pixel rectangle reaches at least
        // the full width and height of the outline.
        return new Rectangle((int)(rt.getMinX() + x), (int)(rt.getMinY() + y), (int)(Math.ceil(rt.getWidth())), (int)(Math.ceil(rt.getHeight())));
    }
    public Shape getOutline() {
        SimplePath p = new SimplePath();
        for (int i = 0; i < glyphs.length; i++)
            p.append(getGlyphOutline(i), false);
        return p;
    }
    /**
     * A null shape passes through as null; a SimplePath uses its own transform method so the
     * result stays a SimplePath.
     */
    private Shape transformShape(AffineTransform t, Shape s) {
        if (s == null)
            return null;
        else if (s instanceof SimplePath)
            return ((SimplePath)s).createTransformedShape(t);
        else
            return t.createTransformedShape(s);
    }
    public Shape getOutline(float x, float y) {
        AffineTransform at = AffineTransform.getTranslateInstance(x,y);
        return transformShape(at, getOutline());
    }
    abstract Shape getGlyphShape(int glyph);
    abstract float getAdvance(int glyph);

    AffineTransform getPositionTransform(int glyphIndex) {
        // Concatenations take effect in reverse, so a glyph point goes through the font matrix
        // first, then the size scale, then the glyph transform, and finally this translation.
        AffineTransform at = AffineTransform.getTranslateInstance(positions[glyphIndex*2], positions[glyphIndex*2+1]);
        if (matrix[glyphIndex] != null)
            at.concatenate(matrix[glyphIndex]);
        // scale to the font size, flipping the y axis, then apply the font transform
        at.concatenate(AffineTransform.getScaleInstance(size, -size));
        at.concatenate(fontmatrix);
        return at;
    }

    public Shape getGlyphOutline(int glyphIndex) {
        Shape s = getGlyphShape(glyphs[glyphIndex]);
        // A glyph with no shape becomes an empty path, so it adds nothing to outlines or bounds.
        if (s == null)
            s = new SimplePath();
        s = transformShape(getPositionTransform(glyphIndex), s);
        return s;
    }
    public Shape getGlyphOutline(int glyphIndex, float x, float y) {
        AffineTransform at = AffineTransform.getTranslateInstance(x,y);
        return transformShape(at, getGlyphOutline(glyphIndex));
    }
    public Point2D getGlyphPosition(int glyphIndex) {
        return new Point2D.Float(positions[glyphIndex*2], positions[glyphIndex*2+1]);
    }
    public void setGlyphPosition(int glyphIndex, Point2D p) {
        positions[glyphIndex*2] = (float)p.getX();
        positions[glyphIndex*2+1] = (float)p.getY();
    }
    public AffineTransform getGlyphTransform(int glyphIndex) {
        return matrix[glyphIndex];
    }
    public void setGlyphTransform(int glyphIndex, AffineTransform newt) {
        // o is the glyph's current advance. n first removes the old transform's x scale and
        // translation, then applies the new transform's. If the relative change is over 10
        // percent, every later position, including the end point, moves by n - o. Example: o = 10
        // with no old transform and a new x scale of 2 gives n = 20; 10/20 = 0.5, so later glyphs
        // move right by 10.
        float o = positions[(glyphIndex+1)*2] - positions[glyphIndex*2];
        float n = o;
        if (matrix[glyphIndex] != null)
            n = (float)((float)(n - matrix[glyphIndex].getTranslateX()) / matrix[glyphIndex].getScaleX());
        if (newt != null)
           n = (float)((float)(n * newt.getScaleX()) + newt.getTranslateX());
        if (Math.abs(n-o)/n > 0.1)
            for (int i = glyphIndex+1; i <= glyphs.length; i++) 
                positions[i*2] += n - o;
        matrix[glyphIndex] = newt;
    }
    public float[] getGlyphPositions(int glyphIndex, int count, float[] positionReturn) {
        if (positionReturn == null)
            positionReturn = new float[count*2];
        // Copies count pairs starting at glyphIndex; a count of getNumGlyphs()+1 from index 0 also
        // includes the end point.
        System.arraycopy(positions, glyphIndex*2, positionReturn, 0, count*2);
        return positionReturn;
    }
    public Shape getGlyphLogicalBounds(int glyphIndex) {
        Shape s = getGlyphOutline(glyphIndex);
        if (s == null)
            return new Rectangle();
        return s.getBounds2D();
    }
    public Shape getGlyphVisualBounds(int glyphIndex) {
        return getGlyphLogicalBounds(glyphIndex);
    }
    
    public Rectangle getGlyphPixelBounds(int glyphIndex, FontRenderContext rc, float x, float y) {
        throw new UnsupportedOperationException();
    }

    public GlyphMetrics getGlyphMetrics(int glyphIndex) {
        Shape outline = getGlyphOutline(glyphIndex);
        if (outline == null) {
            return null;
        }
        Rectangle2D b = outline.getBounds2D();
        // The advance is the x distance to the next position, so it reflects any shift made by
        // setGlyphTransform.
        float advance = positions[(glyphIndex+1)*2] - positions[(glyphIndex)*2];
        return new GlyphMetrics(advance, b.getBounds2D(), GlyphMetrics.STANDARD);
    }
    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex) {
        throw new UnsupportedOperationException();
    }
    boolean hasMissingGlyphs() {
        // The first call scans every glyph for a null shape; later calls return the cached result.
        if (!checked) {
            for (int i = 0; i < glyphs.length; i++)
                if (getGlyphShape(glyphs[i]) == null) {
                    missingGlyphs = true;
                    break;
                }
            checked = true;
        }
        return missingGlyphs;
    }
    protected void setMissingGlyphs() {
        missingGlyphs = true;
    }
    public boolean equals(GlyphVector that) {
        return that == this;
    }
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < getNumGlyphs(); i++) {
            if (i > 0)
                sb.append(' ');
            // Prints each glyph as its id and its unscaled advance from getAdvance, not its
            // laid-out spacing.
            sb.append("{gid:"+getGlyphCode(i)+",adv:"+getAdvance(glyphs[i])+"}");
        }
        sb.append(']');
        return sb.toString();
    }
}
