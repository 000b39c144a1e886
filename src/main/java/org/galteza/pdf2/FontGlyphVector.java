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
 * A GlyphVector built from a list of glyph codes. Subclasses supply the
 * shape and advance of each glyph.
 */
abstract class FontGlyphVector extends GlyphVector {
    
    protected final Font font;
    protected final FontRenderContext frc;
    protected final int[] glyphs;
    protected final float size;
    protected final float[] positions;
    protected final AffineTransform[] matrix;
    protected final AffineTransform fontmatrix;

    FontGlyphVector(Font font, int[] glyphs, float size, FontRenderContext frc) {
        this.font = font;
        this.frc = frc;
        this.size = size;
        this.glyphs = glyphs;
        this.fontmatrix = font.getTransform();
        float x = (float)fontmatrix.getScaleX();
        // Holds an x,y pair for each glyph plus one extra trailing pair that marks the end of the
        // run. Every y starts at 0.
        positions = new float[2 * (1 + glyphs.length)];
        for (int i = 0; i < glyphs.length; i++) {
            // Each glyph starts where the previous one ends, and only the x scale of the font
            // transform is applied. For example, an advance of 0.5 at size 12 with x scale 1 puts
            // the next glyph 6 units further right.
            positions[2 * (i + 1)] = positions[2 * i] + getGlyphAdvance(glyphs[i]) * size * x;
        }
        // A null entry means the glyph has no transform of its own.
        matrix = new AffineTransform[glyphs.length];
    }

    /**
     * Get the Font used to create this GlyphVector
     */
    public Font getFont() {
        return font;
    }

    /**
     * Get the FontRenderContext used to create this GlyphVector
     */
    public FontRenderContext getFontRenderContext() {
        return frc;
    }

    /** 
     * Not supported.
     */
    public void performDefaultLayout() {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the number of glyphs in this GlyphVector
     */
    public int getNumGlyphs() {
        return glyphs.length;
    }

    /**
     * Get the glyph code of the glyph at the given index into the GlyphVector
     */
    public int getGlyphCode(int glyphIndex) {
        return glyphs[glyphIndex];
    }

    /**
     * Get the glyph codes of the indicated glyphs within the GlyphVector
     */
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn == null) {
            codeReturn = new int[numEntries];
        }
        for (int i = 0; i < numEntries; i++) {
            codeReturn[i] = getGlyphCode(beginGlyphIndex + i);
        }
        return codeReturn;
    }

    /**
     * Get the index of the character in the text represented by the specified glyph
     */
    public int getGlyphCharIndex(int glyphIndex) {
        // The default GlyphVector implementation maps each glyph to the character at the same
        // index.
        return super.getGlyphCharIndex(glyphIndex);
    }

    /**
     * Get the indices of the character in the text represented by the glyph range
     */
    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn == null) {
            codeReturn = new int[numEntries];
        }
        for (int i=0; i < numEntries; i++) {
            codeReturn[i] = getGlyphCharIndex(beginGlyphIndex + i);
        }
        return codeReturn;
    }

    /**
     * Returns the bounds of the outline of this GlyphVector. This is
     * exactly the same as getVisualBounds
     */
    public Rectangle2D getLogicalBounds() {
        return getOutline().getBounds2D();
    }

    /**
     * Return the visual bounds of this GlyphVector
     */
    public Rectangle2D getVisualBounds() {
        return getLogicalBounds();
    }

    /**
     * Returns the visual bounds, offset by the given position, in whole pixels
     */
    public Rectangle getPixelBounds(FontRenderContext r, float x, float y) {
        Rectangle2D bounds = getVisualBounds();
        // The origin is truncated toward zero, while width and height are rounded up.
        return new Rectangle((int)(bounds.getMinX() + x), (int)(bounds.getMinY() + y), (int)Math.ceil(bounds.getWidth()), (int)Math.ceil(bounds.getHeight()));
    }

    /**
     * Retrieves the outline of this GlyphVector by concatenating together all
     * glyph outlines
     */
    public Shape getOutline() {
        GeneralPath p = new GeneralPath();
        for (int i = 0; i < glyphs.length; i++) {
            // Each glyph outline is already placed, so it is appended untransformed and without
            // joining its subpaths to the previous ones.
            p.append(getGlyphOutline(i).getPathIterator(new AffineTransform()), false);
        }
        return p;
    }

    /**
     * Retrieves the outline of this GlyphVector at the selected position
     */
    public Shape getOutline(float x, float y) {
        return AffineTransform.getTranslateInstance(x, y).createTransformedShape(getOutline());
    }


    /**
     * Get the shape of a glyph, before the correct placement/size transformation is applied
     */
    abstract Shape getGlyphShape(int glyphCode);
    /**
     * Get the glyph advance of the glyph
     */
    abstract float getGlyphAdvance(int glyphCode);

    /**
     * Get the placement of glyph at index 'index'
     */
    AffineTransform getGlyphPlacement(int index) {
        // Concatenation applies the last transform first. A glyph shape goes through the font
        // transform, is then scaled by size, then goes through the glyph's own transform, and is
        // finally moved to its position.
        AffineTransform t = AffineTransform.getTranslateInstance(positions[2 * index], positions[2 * index + 1]);
        if (matrix[index] != null)
            t.concatenate(matrix[index]);
        // The negative y scale flips the glyph's y-up space into the y-down space of Java2D.
        t.concatenate(AffineTransform.getScaleInstance(size, -size));
        t.concatenate(fontmatrix);
        return t;
    }

    /**
     * Get the outline of a specific glyph within the <code>GlyphVector</code>.
     */
    public Shape getGlyphOutline(int glyphIndex) {
        return getGlyphPlacement(glyphIndex).createTransformedShape(getGlyphShape(glyphs[glyphIndex]));
    }
    
    /**
     * Get the outline of a single glyph at the selected position
     */
    public Shape getGlyphOutline(int glyphIndex, float x, float y) {
        return AffineTransform.getTranslateInstance(x, y).createTransformedShape(getGlyphOutline(glyphIndex));
    }

    /**
     * Get the position of a specific glyph in the <code>GlyphVector</code>.
     */
    public Point2D getGlyphPosition(int glyphIndex) {
        return new Point2D.Float(positions[2 * glyphIndex], positions[2 * glyphIndex + 1]);
    }

    /**
     * Set the position of a glyph in the <code>GlyphVector</code>.
     */
    public void setGlyphPosition(int glyphIndex, Point2D position) {
        positions[2 * glyphIndex] = (float)position.getX(); 
        positions[2 * glyphIndex + 1] = (float)position.getY(); 
    }

    /**
     * Get the transform of a specific glyph in the <code>GlyphVector</code>.
     */
    public AffineTransform getGlyphTransform(int glyphIndex) {
        return matrix[glyphIndex];
    }
    
    /**
     * Set the transform of a specific glyph in the <code>GlyphVector</code>.
     */
    public void setGlyphTransform(int glyphIndex, AffineTransform newTX) {
        // The current advance of this glyph, taken as the gap to the next stored position.
        float old = positions[2 * glyphIndex + 2] - positions[2 * glyphIndex];
        float neu = old;
        if (matrix[glyphIndex] != null) {
            // Undo the old transform's x translation and x scale to recover the untransformed
            // advance.
            neu = (float)((float)(neu - matrix[glyphIndex].getTranslateX()) / matrix[glyphIndex].getScaleX());
        }
        if (newTX != null) {
            // Apply the new transform's x scale and translation. For example, an advance of 6 with
            // scale 2 and no translation becomes 12.
            neu = (float)(((float)(neu * newTX.getScaleX()) + newTX.getTranslateX()));
        }
        if (neu != old) {
            // Shift every following glyph by the change in advance, which is 6 units in the
            // example above.
            for (int glyphIndex2 = glyphIndex + 1; glyphIndex2 <= glyphs.length; glyphIndex2++) {
                positions[2 * glyphIndex2] += neu - old;
            }
        }
        // The transform object is stored as given, not copied, and getGlyphTransform returns the
        // same object.
        matrix[glyphIndex] = newTX;
    }

    /**
     * Return a mask indicating what changes have been performed on the GlyphVector
     */
    public int getLayoutFlags() {
        return 0;
    }
         
    /**
     * Get the positions of the glyphs
     */
    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) {
        if (positionReturn == null) {
            positionReturn = new float[2 * numEntries];
        }
        // numEntries counts x,y pairs. The range may reach the trailing end pair but not go beyond
        // it.
        System.arraycopy(positions, beginGlyphIndex * 2, positionReturn, 0, numEntries * 2);        
        return positionReturn;
    }

    /**
     * Get the logical bounds of a specific glyph in the <code>GlyphVector</code>.
     */
    public Shape getGlyphLogicalBounds(int glyphIndex) {
        return getGlyphOutline(glyphIndex).getBounds2D();
    }

    /**
     * Get the visual bounds of a specific glyph in the <code>GlyphVector</code>.
     */
    public Shape getGlyphVisualBounds(int glyphIndex) {
        return getGlyphLogicalBounds(glyphIndex);
    }

    /**
     * Not supported.
     */
    public Rectangle getGlyphPixelBounds(int glyphIndex, FontRenderContext renderFRC, float x, float y) {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the <code>GlyphMetrics</code> of a specific glyph in the <code>GlyphVector</code>.
     */
    public GlyphMetrics getGlyphMetrics(int glyphIndex) {
        Rectangle2D bounds = getGlyphOutline(glyphIndex).getBounds2D();
        // The advance is the gap to the next stored position, so it reflects setGlyphPosition and
        // setGlyphTransform.
        return new GlyphMetrics(positions[2 * (glyphIndex + 1)] - positions[2 * glyphIndex], bounds.getBounds2D(), GlyphMetrics.STANDARD);
    }


    /**
     * Not supported.
     */
    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Determines whether this <code>GlyphVector</code> is the same object as the 
     * specified <code>GlyphVector</code>.
     */
    public boolean equals(GlyphVector test) {
        // Only identity counts as equal. Two vectors with the same glyphs and positions are not
        // equal.
        return this == test;
    }



}
