/*
 * Builds a GlyphVector over a fixed array of glyph codes, with each glyph's width and outline
 * supplied by a subclass through getGlyphWidth and getGlyphShape. The constructor lays the glyphs
 * out on one line, storing interleaved x,y pen positions plus one extra pair for the end of the
 * last glyph. Each glyph outline goes through glyphPlacement, which combines the glyph's position,
 * its optional own transform, the size with y flipped, and the font matrix. Whole-vector outlines,
 * bounds and metrics are all derived from these per-glyph outlines. A flag lets subclasses record
 * that a missing glyph was met.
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

abstract class AbstractGlyphVector extends GlyphVector {

    protected final Font font;
    protected final FontRenderContext frc;
    protected final float size;
    /**
     * Glyph codes in layout order; the array passed in is stored as is, not copied.
     */
    protected final int[] glyphs;
    /**
     * Interleaved x,y pairs: pair i is the origin of glyph i, and pair n (n glyphs) is the pen
     * position after the last glyph.
     */
    protected final float[] positions;
    protected final AffineTransform matrix[];   // entries may be null
    protected final AffineTransform fontmatrix;
    private boolean missingGlyphs;
    
    /**
     * getGlyphWidth is called from here, before any subclass constructor has run, so an
     * implementation may only rely on fields this constructor has already set, such as font.
     */
    AbstractGlyphVector(Font font, int[] glyphCodes, float size, FontRenderContext frc) {
        this.font=font;
        this.frc=frc;
        this.size=size;
        this.glyphs=glyphCodes;
        fontmatrix=font.getTransform();
        // The horizontal scale of the font transform stretches every advance, so a font derived
        // with x scale 2 lays glyphs twice as far apart.
        float dp=(float)fontmatrix.getScaleX();
        // For 3 glyphs this is 8 floats; every y entry stays 0, so all glyphs start on one
        // baseline.
        positions=new float[(glyphCodes.length+1)*2];
        for (int i=0;i<glyphCodes.length;i++)
            positions[(i+1)*2]=positions[i*2]+getGlyphWidth(glyphCodes[i])*size*dp;
        matrix=new AffineTransform[glyphCodes.length];
    }

    abstract float getGlyphWidth(int glyphCode);
    abstract Shape getGlyphShape(int glyphCode);
        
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
     * codeReturn, when given, must hold numEntries values; indices past the glyph count throw from
     * the glyphs array.
     */
    public int[] getGlyphCodes(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn==null)
            codeReturn=new int[numEntries];
        for (int i=0;i<numEntries;i++)
            codeReturn[i]=getGlyphCode(beginGlyphIndex+i);
        return codeReturn;
    }

    public int getGlyphCharIndex(int glyphIndex) {
        return super.getGlyphCharIndex(glyphIndex);
    }

    public int[] getGlyphCharIndices(int beginGlyphIndex, int numEntries, int[] codeReturn) {
        if (codeReturn==null)
            codeReturn=new int[numEntries];
        for (int i=0;i<numEntries;i++)
            codeReturn[i]=getGlyphCharIndex(beginGlyphIndex+i);
        return codeReturn;
    }

    public Rectangle2D getLogicalBounds() {
        return getOutline().getBounds2D();
    }

    public Rectangle2D getVisualBounds() {
        return getLogicalBounds();
    }

    public Rectangle getPixelBounds(FontRenderContext renderFRC, float xLoc, float yLoc) {
        Rectangle2D b=getVisualBounds();
        // The minimum corner is truncated toward zero by the int cast, while width and height are
        // rounded up.
        return new Rectangle((int)(b.getMinX()+xLoc), (int)(b.getMinY()+yLoc), (int)Math.ceil(b.getWidth()), (int)Math.ceil(b.getHeight()));
    }

    public Shape getOutline() {
        GeneralPath gp=new GeneralPath();
        for (int i=0;i<glyphs.length;i++)
            gp.append(getGlyphOutline(i).getPathIterator(null), false);
        return gp;
    }

    public Shape getOutline(float x, float y) {
        return AffineTransform.getTranslateInstance(x,y).createTransformedShape(getOutline());
    }

    // Transform from glyph space to the glyph's place in this vector:
    // its position, its own transform, the size and the font matrix.
    AffineTransform glyphPlacement(int glyphIndex) {
        // Concatenation applies the steps to a glyph-space point in reverse order: font matrix,
        // then scale with y negated, then the glyph transform, then the translation. With an
        // identity font matrix, size 10 and position (20,0), the point (0.5,0.7) lands at (25,-7).
        AffineTransform at=AffineTransform.getTranslateInstance(positions[glyphIndex*2], positions[glyphIndex*2+1]);
        if (matrix[glyphIndex]!=null)
            at.concatenate(matrix[glyphIndex]);
        at.concatenate(AffineTransform.getScaleInstance(size,-size));
        at.concatenate(fontmatrix);
        return at;
    }
    
    public Shape getGlyphOutline(int glyphIndex) {
        return glyphPlacement(glyphIndex).createTransformedShape(getGlyphShape(glyphs[glyphIndex]));
    }

    public Shape getGlyphOutline(int glyphIndex, float x, float y) {
        return AffineTransform.getTranslateInstance(x,y).createTransformedShape(getGlyphOutline(glyphIndex));
    }
    
    public Point2D getGlyphPosition(int glyphIndex) {
        return new Point2D.Float(positions[glyphIndex*2], positions[glyphIndex*2+1]);
    }

    /**
     * Only the given pair changes; later glyphs and the end pair are not moved. Index n sets the
     * end pair.
     */
    public void setGlyphPosition(int glyphIndex, Point2D pos) {
        positions[glyphIndex*2]=(float)pos.getX();
        positions[glyphIndex*2+1]=(float)pos.getY();
    }

    public AffineTransform getGlyphTransform(int glyphIndex) {
        // Returns the stored reference, or null if no transform was set.
        return matrix[glyphIndex];
    }

    // If the new glyph transform changes the glyph's advance by more than 10%,
    // the following glyphs are moved by the difference
    public void setGlyphTransform(int glyphIndex, AffineTransform at) {
        // The advance is the x gap to the next pair, which exists even for the last glyph because
        // of the end pair.
        float oldAdv=positions[(glyphIndex+1)*2]-positions[glyphIndex*2];
        float newAdv=oldAdv;
        if (matrix[glyphIndex]!=null)
            newAdv=(float)((float)(newAdv-matrix[glyphIndex].getTranslateX())/matrix[glyphIndex].getScaleX());
        if (at!=null)
            newAdv=(float)((float)(newAdv*at.getScaleX())+at.getTranslateX());
        // Example: old advance 6, no previous transform, new x scale 2, giving a new advance of
        // 12; |12-6|/12 = 0.5 is above 0.1, so the shift is +6.
        if (Math.abs(newAdv-oldAdv)/newAdv>0.1) {
            // The loop runs through i == glyphs.length so that the end pair moves as well.
            for (int i=glyphIndex+1;i<=glyphs.length;i++)
                positions[i*2]=positions[i*2]+(newAdv-oldAdv);
        }
        matrix[glyphIndex]=at;
    }

    public int getLayoutFlags() {
        return 0;
    }

    public float[] getGlyphPositions(int beginGlyphIndex, int numEntries, float[] positionReturn) {
        if (positionReturn==null)
            positionReturn=new float[numEntries*2];
        // positionReturn, when given, must hold numEntries*2 floats, since it receives x,y pairs.
        System.arraycopy(positions, beginGlyphIndex*2, positionReturn, 0, numEntries*2);
        return positionReturn;
    }

    public Shape getGlyphLogicalBounds(int glyphIndex) {
        return getGlyphOutline(glyphIndex).getBounds2D();
    }

    public Shape getGlyphVisualBounds(int glyphIndex) {
        return getGlyphLogicalBounds(glyphIndex);
    }

    public Rectangle getGlyphPixelBounds(int index, FontRenderContext renderFRC, float xLoc, float yLoc) {
        throw new UnsupportedOperationException();
    }

    public GlyphMetrics getGlyphMetrics(int glyphIndex) {
        Rectangle2D r=getGlyphOutline(glyphIndex).getBounds2D();
        // The advance is the x gap between this glyph's position and the next pair; the bounds
        // come from the placed outline.
        return new GlyphMetrics(positions[(glyphIndex+1)*2]-positions[glyphIndex*2],r.getBounds2D(),GlyphMetrics.STANDARD);
    }

    public GlyphJustificationInfo getGlyphJustificationInfo(int glyphIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Becomes true once a subclass reports a missing glyph and is never cleared.
     */
    boolean hasMissingGlyphs() {
        return missingGlyphs;
    }
    
    protected void setMissingGlyphs() {
        missingGlyphs=true;
    }

    /**
     * Two vectors are equal only when they are the same object.
     */
    public boolean equals(GlyphVector set) {
        return set==this;
    }
}
