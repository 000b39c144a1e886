/*
 * Provides a GlyphVector whose glyph codes, outlines and advances come from a subclass through
 * getGlyphAdvance and getGlyphShape. The constructor lays the glyphs out left to right by summing
 * scaled advances into a flat positions array. That array holds one x,y pair per glyph plus a
 * final pair marking the end of the run. Each glyph outline is placed by getGlyphPlacement, which
 * combines the glyph's position, an optional per-glyph transform, the point size with a y flip,
 * and the font transform. Every bounds and metrics query is derived from these placed outlines, so
 * logical and visual bounds are identical. Default layout, per-glyph pixel bounds and
 * justification info throw UnsupportedOperationException.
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
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Superclass for GlyphVector objects. Note that this class implements
 * a subset of the GlyphVector spec - it only supports fonts that have actual
 * glyph outlines available to us, and as a result doesn't support hinting,
 * justification or layout, amongst other things.
 */
abstract class AbstractGlyphVector extends GlyphVector {

    protected final Font font;
    protected final FontRenderContext frc;
    protected final float size;
    protected final int[] glyphs;
    private boolean missingGlyphs;

    /**
     * One optional transform per glyph, set by setGlyphTransform; a null entry means the glyph has
     * no extra transform.
     */
    protected final AffineTransform[] matrix;
    protected final AffineTransform fontmatrix;
    /**
     * Glyph i's x is at index 2i and its y at 2i+1; the extra last pair is the pen position after
     * the final glyph, which advance calculations read as the next glyph's origin.
     */
    protected final float[] positions;

    /**
     * The y values stay 0; each x is the previous x plus the advance scaled by size and the font
     * transform's x scale. For example, an advance of 0.5 at size 12 with scale 1 puts the next
     * glyph 6 units further right. getGlyphAdvance runs before the subclass constructor body, so
     * it can rely only on state that already exists at that point.
     */
    AbstractGlyphVector(Font font, int glyphs[], float size, FontRenderContext frc) {
        this.font = font;
        this.frc = frc;
        this.size = size;
        this.glyphs = glyphs;
        this.fontmatrix = font.getTransform();
        float scalingFactor = (float)this.fontmatrix.getScaleX();
        this.positions = new float[(glyphs.length + 1) * 2];
        try {
            for (int i=0;i<glyphs.length;i++) {
                positions[(i + 1) * 2] = positions[i * 2] + getGlyphAdvance(glyphs[i]) * size * scalingFactor;
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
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
     * Results always start at index 0 of codeReturn, whatever beginGlyphIndex is; a null array is
     * replaced with a new one of numEntries length.
     */
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn == null) {
            codeReturn = new int[numEntries];
        }
        try {
            for (int i=0;i<numEntries;i++) {
                codeReturn[i] = getGlyphCode(beginGlyphIndex + i);
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
        return codeReturn;
    }

    @Override
    public int getGlyphCharIndex(int glyphIndex) {
        return super.getGlyphCharIndex(glyphIndex);
    }

    @Override
    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn == null) {
            codeReturn = new int[numEntries];
        }
        try {
            for (int i=0;i<numEntries;i++) {
                codeReturn[i] = getGlyphCharIndex(beginGlyphIndex + i);
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
        return codeReturn;
    }

    /**
     * These bounds cover only the drawn outlines, so blank glyphs such as spaces add nothing to
     * the rectangle.
     */
    public Rectangle2D getLogicalBounds() {
        return getOutline().getBounds2D();
    }

    public Rectangle2D getVisualBounds() {
        return getLogicalBounds();
    }

    /**
     * The x and y offsets are added and the sum cast to int, which truncates toward zero, while
     * width and height are rounded up. For example, minX 2.7 with x 10 gives 12, and width 5.2
     * gives 6. The frc argument is not used.
     */
    public Rectangle getPixelBounds(FontRenderContext frc, float x, float y) {
        Rectangle2D bounds = getVisualBounds();
        return new Rectangle((int)(bounds.getMinX() + x), (int)(bounds.getMinY() + y), (int)Math.ceil(bounds.getWidth()), (int)Math.ceil(bounds.getHeight()));
    }

    /**
     * Each glyph's outline is already placed at its own position, so the outlines are appended
     * unconnected into one path.
     */
    public Shape getOutline() {
        // FIXME: add caching!
        GeneralPath gp = new GeneralPath();
        try {
            for (int i=0;i<glyphs.length;i++) {
                Shape s = getGlyphOutline(i);
                gp.append(s.getPathIterator(null), false);
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
        return gp;
    }

    public Shape getOutline(float x, float y) {
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        return at.createTransformedShape(getOutline());
    }

    abstract float getGlyphAdvance(int code);
    abstract Shape getGlyphShape(int code);

    /**
     * Concatenated transforms act on glyph points from last to first: font transform, then scaling
     * by size with y negated to turn y-up glyph space into y-down device space, then the per-glyph
     * matrix, then translation to the glyph's position. For example, at size 12 the glyph point
     * (0.5, 1) becomes (6, -12) before it is translated.
     */
    AffineTransform getGlyphPlacement(int glyphIndex) {
        AffineTransform txform = AffineTransform.getTranslateInstance(positions[glyphIndex * 2], positions[glyphIndex * 2 + 1]);
        try {
            if (matrix[glyphIndex] != null) {
                txform.concatenate(matrix[glyphIndex]);
            }
        } catch (UnsupportedOperationException e) {
            throw e;
        }
        txform.concatenate(AffineTransform.getScaleInstance(size, -size));
        txform.concatenate(fontmatrix);
        return txform;
    }

    public Shape getGlyphOutline(int glyphIndex) {
        Shape gs = getGlyphShape(glyphs[glyphIndex]);
        AffineTransform txform = getGlyphPlacement(glyphIndex);
        return txform.createTransformedShape(gs);
    }

    public Shape getGlyphOutline(int glyphIndex, float x, float y) {
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        return at.createTransformedShape(getGlyphOutline(glyphIndex));
    }

    /**
     * An index equal to getNumGlyphs() is valid here and returns the end-of-run position.
     */
    public Point2D getGlyphPosition(int glyphIndex) {
        return new Point2D.Float(positions[glyphIndex * 2], positions[glyphIndex * 2 + 1]);
    }

    /**
     * Only this glyph moves; later glyphs keep their positions, and this glyph's advance, read as
     * the gap to the next x, changes.
     */
    public void setGlyphPosition(int glyphIndex, Point2D pos) {
        positions[glyphIndex * 2] = (float)pos.getX();
        positions[glyphIndex * 2 + 1] = (float)pos.getY();
    }

    public AffineTransform getGlyphTransform(int glyphIndex) {
        return matrix[glyphIndex];
    }

    /**
     * Undoes the old matrix's effect on the advance (subtract translateX, divide by scaleX) and
     * then applies the new matrix's effect (multiply by scaleX, add translateX). For example, an
     * advance of 10 with no old matrix and a new scaleX of 1.5 gives 15; 5/15 is above 10%, so
     * every later position moves 5 units right. Smaller changes leave positions untouched, and
     * only x values move.
     */
    public void setGlyphTransform(int glyphIndex, AffineTransform matrix) {
        // Recalculate advance
        float oldAdvance = positions[(glyphIndex + 1) * 2] - positions[glyphIndex * 2];
        float newAdvance = oldAdvance;
        if (this.matrix[glyphIndex] != null) {
            newAdvance = (float)((float)(newAdvance - this.matrix[glyphIndex].getTranslateX()) / this.matrix[glyphIndex].getScaleX());
        }
        if (matrix != null) {
            newAdvance = (float)((float)(newAdvance * matrix.getScaleX()) + matrix.getTranslateX());
        }

        // and if the advance has differed significantly (more than 10%), shift
        // the following glyphs to match.
        if (Math.abs(newAdvance - oldAdvance) / newAdvance > 0.1) {
            try {
                // The loop bound is inclusive, so the end-of-run pair shifts as well and the last
                // glyph's advance stays consistent.
                for (int i=glyphIndex+1;i<=glyphs.length;i++) {
                    positions[i*2] += (newAdvance - oldAdvance);
                }
            } catch (UnsupportedOperationException e) {
                throw e;
            }
        }
        this.matrix[glyphIndex] = matrix;
    }

    /**
     * Copies numEntries x,y pairs starting at beginGlyphIndex, so the result needs room for
     * 2·numEntries floats.
     */
    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) {
        if (positionReturn == null) {
            positionReturn = new float[numEntries * 2];
        }
        System.arraycopy(this.positions, beginGlyphIndex * 2, positionReturn, 0, numEntries * 2);
        return positionReturn;
    }

    public Shape getGlyphLogicalBounds(int glyphIndex) {
        Shape s = getGlyphOutline(glyphIndex);
        return s.getBounds2D();
    }

    public Shape getGlyphVisualBounds(int glyphIndex) {
        return getGlyphLogicalBounds(glyphIndex);
    }

    public Rectangle getGlyphPixelBounds(int glyphIndex, FontRenderContext renderFRC, float x, float y) {
        throw new UnsupportedOperationException();
    }

    /**
     * The advance is the gap to the next glyph's x, so it reflects any shift made by
     * setGlyphTransform. The bounds are those of the placed outline, in vector coordinates rather
     * than relative to the glyph origin.
     */
    public GlyphMetrics getGlyphMetrics(int glyphIndex) {
        Shape gs = getGlyphOutline(glyphIndex);
        Rectangle2D bounds = gs.getBounds2D();
        return new GlyphMetrics(positions[(glyphIndex + 1) * 2] - positions[glyphIndex * 2], bounds.getBounds2D(), GlyphMetrics.STANDARD);
    }

    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex) {
        throw new UnsupportedOperationException();
    }

    boolean getMissingGlyphs() {
        return missingGlyphs;
    }

    /**
     * The flag is only ever set by subclasses and never cleared.
     */
    protected void setMissingGlyphs() {
        missingGlyphs = true;
    }

    /**
     * Only the identical object counts as equal, so two vectors with the same glyphs and positions
     * are not equal.
     */
    public boolean equals(GlyphVector rhs) {
        return rhs == this;
    }

}
