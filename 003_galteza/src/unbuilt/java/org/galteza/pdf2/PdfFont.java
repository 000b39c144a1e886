/*
 * Adapts a PDF font program to java.awt.Font so that Java 2D can lay out and draw its glyphs.
 * Characters map to glyph ids through the program's glyphForChar, while glyph-code arrays pass
 * through an optional remapping table. Both paths build a ProgramGlyphVector, which reads advances
 * and lazily cached outlines back from the program. Size and transform belong to each instance,
 * and deriveFont returns modified clones that share the program, glyph map and outline cache.
 * Style queries come from the program, and many metric methods throw
 * UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/*===========================================================================
  A Java 2D compatible font based on a PDF FontProgram.
  ===========================================================================*/

class PdfFont extends Font implements Cloneable {

    private final FontProgram program;
    /**
     * Point size starts at 1 and is handed to every glyph vector this font creates.
     */
    private float size;
    /**
     * Starts as identity; deriveFont(AffineTransform) concatenates onto a clone's own copy.
     */
    private AffineTransform transform;

    // Glyph outlines, loaded on demand
    private Shape glyphShapes[];

    // Maps requested glyph codes to the glyph codes used in the font program
    private int[] glyphMap;

    /**
     * Create the font. glyphMap may be null (glyphMap[myglyph]=realglyph)
     */
    PdfFont(FontProgram program, int[] glyphMap) {
        super((Map)null);
        this.program = program;
        this.size = 1f;
        this.glyphMap = glyphMap;
        // getNumGlyphs is overridden, so the cache is sized from program.getNumGlyphs(), which is
        // valid because program is assigned first.
        glyphShapes = new GeneralPath[getNumGlyphs()];
        transform = new AffineTransform();
    }

    public boolean equals(Object o) {
        if (!(o instanceof PdfFont)) {
            return false;
        } else {
            PdfFont other = (PdfFont)o;
            // Equality compares program identity, size and transform; the glyph map is not
            // compared.
            return other.program == program &&
                   other.size == size &&
                   (transform==null ? other.transform==null : transform.equals(other.transform));
        }
    }

    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal fonts hash alike.
        return program.hashCode() ^ Float.floatToIntBits(size) ^ (transform==null ? 0 : transform.hashCode());
    }

    public boolean canDisplay(char c) {
        // Glyph 0 is the missing glyph, so a character that maps to 0 counts as not displayable.
        return program.glyphForChar(c)!=0;
    }

    public String getFamily() {
        return program.getFamilyName();
    }

    public String getFamily(Locale language) {
        return program.getFamilyName();
    }

    public String getFontName() {
        return program.getFamilyName();
    }

    public String getFontName(Locale language) {
        return program.getFamilyName();
    }

    public float getItalicAngle() {
        return 0f;
    }

    public String getName() {
        return program.getFamilyName();
    }

    public int getNumGlyphs() {
        return program.getNumGlyphs();
    }

    public String getPSName() {
        return null;
    }

    private Shape glyphShape(int g) {
        // Locks on the cache array, which clones share, so threads that look up the same glyph
        // load its outline only once.
        synchronized(glyphShapes) {
            if (glyphShapes[g]==null) {
                glyphShapes[g] = program.getGlyphOutline(g);
            }
        }
        return glyphShapes[g];
    }

    public GlyphVector createGlyphVector(FontRenderContext frc,String text) {
        int[] gs = new int[text.length()];
        for (int i=0;i<gs.length;i++) {
            // Each character maps on its own with no shaping; unmapped characters become 0 and are
            // later treated as missing.
            gs[i] = program.glyphForChar(text.charAt(i));
        }
        return new ProgramGlyphVector(this,gs,size,frc);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        int[] gs = new int[chars.length];
        for (int i=0;i<gs.length;i++) {
            gs[i] = program.glyphForChar(chars[i]);
        }
        return new ProgramGlyphVector(this,gs,size,frc);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphCodes) {
        int[] gs;
        // Remapping applies only when a table exists; with glyphMap[5]=12, a requested code 5
        // draws program glyph 12. Without a table, the caller's array is used as is.
        if (glyphMap!=null) {
            gs = new int[glyphCodes.length];
            for (int i=0;i<glyphCodes.length;i++) {
                gs[i] = glyphMap[glyphCodes[i]];
            }
        } else {
            gs = glyphCodes;
        }
        return new ProgramGlyphVector(this,gs,size,frc);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator ci) {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        try {
            PdfFont clone = (PdfFont)super.clone();
            // super.clone copies fields shallowly, so the transform is copied to keep a derived
            // font from mutating the original's. program, glyphMap and glyphShapes stay shared.
            clone.transform = new AffineTransform(transform);
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
    public Font deriveFont(AffineTransform trans) {
        PdfFont clone = (PdfFont)clone();
        // concatenate makes the new transform old × trans, so trans acts on glyph coordinates
        // first.
        clone.transform.concatenate(trans);
        return clone;
    }

    public Font deriveFont(float size) {
        PdfFont clone = (PdfFont)clone();
        clone.size = size;
        return clone;
    }

    /**
     * The style argument is ignored; the result is a plain copy.
     */
    public Font deriveFont(int style) { // ignore for PDF
        return (PdfFont)clone();
    }

    public Font deriveFont(int style, AffineTransform trans) { // ignore for PDF
        return deriveFont(trans);
    }

    public Font deriveFont(int style, float size) { // ignore for PDF
        return deriveFont(size);
    }

    public Font deriveFont(Map<? extends AttributedCharacterIterator.Attribute,?> map) {
        throw new UnsupportedOperationException();
    }

    public Map<TextAttribute,?> getAttributes() {
        return Collections.emptyMap();
    }

    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }

    public byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(char[] chars,int beginIndex, int limit, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(String str, FontRenderContext frc) {
        // Both String overloads end up in the char[] overload, which throws
        // UnsupportedOperationException.
        return getLineMetrics(str,0,str.length(),frc);
    }

    public LineMetrics getLineMetrics(String str,int beginIndex, int limit, FontRenderContext context) {
        return getLineMetrics(str.toCharArray(),beginIndex,limit,context);
    }

    public Rectangle2D getMaxCharBounds(FontRenderContext context) {
        throw new UnsupportedOperationException();
    }

    public int getMissingGlyphCode() {
        return 0;
    }

    public int getSize() {
        // The cast truncates, so a size of 10.7 reports 10.
        return (int)size;
    }

    public float getSize2D() {
        return size;
    }

    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String str, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public int getStyle() {
        return Font.PLAIN;
    }

    public AffineTransform getTransform() {
        return transform;
    }

    public boolean hasUniformLineMetrics() {
        return program.hasUniformLineMetrics();
    }

    public boolean isBold() {
        return program.isBold();
    }

    public boolean isItalic() {
        // Any nonzero italic angle from the program counts as italic.
        return (program.getItalicAngle()!=0);
    }

    public boolean isPlain() {
        return (!program.isBold() && !program.isItalic());
    }

    public boolean isTransformed() {
        // A null transform is treated the same as identity.
        if (transform==null || transform.isIdentity()) {
            return false;
        } else {
            return true;
        }
    }

    public GlyphVector layoutGlyphVector(FontRenderContext context, char[] chars,int beginIndex, int limit, int flags) {
        throw new UnsupportedOperationException();
    }

    // GlyphVector drawing glyphs from the font program

    private static class ProgramGlyphVector extends GlyphVectorBase {

        ProgramGlyphVector(PdfFont font, int[] gs, float size, FontRenderContext context) {
            super(font, gs, size, context);
        }

        @Override
        float glyphAdvance(int gx) {
            // Glyph 0 and any id at or past the program's glyph count are flagged through
            // setMissingGlyphs and advance by zero.
            if (gx==0 || gx>=font.getNumGlyphs()) {
                setMissingGlyphs();
                return 0;
            } else {
                PdfFont f = (PdfFont)font;
                // Dividing font units by units per em gives the advance as a fraction of the em;
                // for example, 500 of 1000 units gives 0.5.
                return (f.program.getAdvance(gx) / (float)f.program.getUnitsPerEm());
            }
        }
        @Override
        Shape glyphOutline(int gx) {
            if (gx==0 || gx>=font.getNumGlyphs()) {
                setMissingGlyphs();
                // Missing glyphs are drawn with the outline of program glyph 0.
                return ((PdfFont)font).glyphShape(0);
            } else {
                return ((PdfFont)font).glyphShape(gx);
            }
        }
    }

}
