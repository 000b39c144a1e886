/*
 * Wraps an embedded font program as a java.awt.Font so text can be turned into glyph vectors and
 * outlines. Characters are mapped to glyph indices through the CharMapper; any character without a
 * glyph gets the .notdef glyph. The glyph vectors then ask this font, through the nested
 * EmbeddedFontGlyphVector, for advances and lazily cached outlines. Size and transform are changed
 * only on clones made by deriveFont, so a derived font never alters the font it came from. Many
 * Font queries that need layout or metrics throw UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

class EmbeddedFont extends Font implements Cloneable {
    private final FontProgram program;
    private CharMapper encoding;
    private AffineTransform transform;
    private float size;
    /**
     * Per-glyph outline cache indexed by glyph id and sized to the program's glyph count;
     * super.clone copies only the reference, so all clones share it.
     */
    private Shape[] glyphShapes;
    private int notdefGlyph;

    EmbeddedFont(FontProgram program, CharMapper encoding) {
        super((Map)null);
        this.encoding = encoding;
        this.program = program;
        glyphShapes = new Shape[program.getNumGlyphs()];
        transform = new AffineTransform();
        size = 1.0f;
        // Index of the glyph named .notdef, or 0 when the program has no glyph of that name;
        // unmapped characters are drawn with this glyph.
        notdefGlyph = Arrays.asList(program.getGlyphNames()).indexOf(".notdef");
        if (notdefGlyph < 0)
            notdefGlyph = 0;
    }
    
    /**
     * Equality compares the program by identity, plus size and transform; the encoding is not
     * compared, so two fonts over one program with different mappings count as equal.
     */
    public boolean equals(Object f) {
        if (!(f instanceof EmbeddedFont))
            return false;
        EmbeddedFont that = (EmbeddedFont)f;
        return that.program == this.program && that.size == this.size && ((this.transform == null) ? (that.transform == null) : this.transform.equals(that.transform));
    }

    public int hashCode() {
        return program.hashCode() ^ Float.floatToIntBits(size) ^ ((transform == null) ? 0 : transform.hashCode());
    }

    /**
     * Returns the index of the first character that cannot be shown, or -1 if all can. A high
     * surrogate that canDisplay rejects is checked as a whole code point through the encoding; if
     * that code point has a glyph, the loop also steps over its low surrogate.
     */
    public int canDisplayUpTo(String s) {
        for (int i = 0, l = s.length(); i < l; i++) {
            char c = (char)s.charAt(i);
            if (canDisplay(c))
                    continue;
            if (!Character.isHighSurrogate(c))
                return i;
            if (encoding.getGlyph(s.codePointAt(i)) < 0)
                return i;
            i++;
        }
        return -1;
    }
    public boolean canDisplay(char c) {
        return encoding.canDisplay((char)c);
    }
    public String getFamily() {
        return null;
    }
    public String getFamily(Locale l) {
        return null;
    }
    public String getFontName() {
        return program.getFontName();
    }
    public String getFontName(Locale l) {
        return program.getFontName();
    }
    public float getItalicAngle() {
        return program.getItalicAngle();
    }
    public String getName() {
        return program.getFontName();
    }
    public int getNumGlyphs() {
        return program.getNumGlyphs();
    }
    public String getPSName() {
        return program.getFontName();
    }
    
    /**
     * Fetches an outline from the program on first use and caches it in glyphShapes for later
     * calls.
     */
    private Shape getGlyphShape(int index) {
        if (glyphShapes[index] == null)
            glyphShapes[index] = program.getGlyphShape(index);
        return glyphShapes[index];
    }

    /**
     * Returns the third entry of the program's glyph metrics scaled by the font matrix's x scale
     * and by 1000; for example, 500 with scale 0.001 gives 500. The glyph vector divides this by
     * 1000 again.
     */
    float getAdvance(int glyph) {
        return (float)program.getGlyphMetrics(glyph)[2] * (float)program.getFontMatrix().getScaleX() * 1000f;
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, String s) {
        // The array is sized by code points, not chars: a string holding "A" and one supplementary
        // character has length 3 but needs 2 glyphs.
        int[] glyphs = new int[s.codePointCount(0,s.length())];
        for (int i = 0, j = 0; i < s.length(); j++) {
            int c = (int)s.codePointAt(i);
            int g = encoding.getGlyph(c);
            glyphs[j] = (g < 0) ? notdefGlyph : g;
            // A supplementary code point takes two chars, so the index skips its low surrogate.
            i += (c > 0xffff) ? 2 : 1;
        }
        return createGlyphVector(frc, glyphs);
    }
    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        return createGlyphVector(frc, new String(chars));
    }
    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphCodes) {
        return new EmbeddedFontGlyphVector(this, glyphCodes, size, frc);
    }
    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator ci) {
        throw new UnsupportedOperationException();
    }
    public Object clone() {
        EmbeddedFont f = null;
        try {
            f = (EmbeddedFont)super.clone();
            // The transform is copied so that deriveFont can concatenate onto the clone without
            // changing the original; the program and the shape cache stay shared.
            f.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException e) {}
        return f;
    }
    public Font deriveFont(AffineTransform ft) {
        EmbeddedFont f = (EmbeddedFont)clone();
        f.transform.concatenate(ft);
        return f;
    }
    public Font deriveFont(float size) {
        EmbeddedFont f = (EmbeddedFont)clone();
        f.size = size;
        return f;
    }
    /**
     * Style is ignored here and in the other style overloads, since every instance reports itself
     * as plain.
     */
    public Font deriveFont(int style) {
        return (EmbeddedFont)clone();
    }
    public Font deriveFont(int style, AffineTransform ft) {
        return deriveFont(ft);
    }
    public Font deriveFont(int style, float pointSize) {
        return deriveFont(pointSize);
    }
    public Font deriveFont(Map<? extends AttributedCharacterIterator.Attribute,?> attributes) {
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
    public LineMetrics getLineMetrics(char[] chars, int start, int end, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    public LineMetrics getLineMetrics(CharacterIterator ci, int start, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    public LineMetrics getLineMetrics(String s, FontRenderContext frc) {
        return getLineMetrics(s, 0, s.length(), frc);
    }
    public LineMetrics getLineMetrics(String s, int start, int end, FontRenderContext frc) {
        // Both String overloads end in the char-array overload, which throws
        // UnsupportedOperationException.
        return getLineMetrics(s.toCharArray(), start, end, frc);
    }
    public Rectangle2D getMaxCharBounds(FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    public int getMissingGlyphCode() {
        return notdefGlyph;
    }
    public int getSize() {
        // Truncates toward zero, so a size of 12.7 reports 12.
        return (int)size;
    }
    public float getSize2D() {
        return size;
    }
    public Rectangle2D getStringBounds(char[] chars, int start, int end, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    public Rectangle2D getStringBounds(CharacterIterator ci, int start, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    public Rectangle2D getStringBounds(String s, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }
    public Rectangle2D getStringBounds(String s, int beginIndex, int limit, FontRenderContext frc) {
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
        return false;
    }
    public boolean isItalic() {
        return program.getItalicAngle() != 0;
    }
    public boolean isPlain() {
        return true;
    }
    public boolean isTransformed() {
        return (transform != null && !transform.isIdentity());
    }
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] chars, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }

    /**
     * Glyph vector for this font. It converts advances to units per point of font size and marks
     * the vector as having missing glyphs when a .notdef glyph is measured or drawn.
     */
    private static class EmbeddedFontGlyphVector extends BaseGlyphVector {
    
        EmbeddedFontGlyphVector(EmbeddedFont font, int[] glyphs, float size, FontRenderContext frc) {
            super(font, glyphs, size, frc);
        }
        
        /**
         * This is called from the base constructor while positions are laid out, so a .notdef
         * glyph already sets the missing flag during construction.
         */
        float getAdvance(int glyph) {
            EmbeddedFont f = (EmbeddedFont)font;
            if (".notdef".equals(f.program.getGlyphName(glyph)))
                setMissingGlyphs();
            return f.getAdvance(glyph) / 1000;
        }
        
        Shape getGlyphShape(int glyph) {
            EmbeddedFont f = (EmbeddedFont)font;
            if (".notdef".equals(f.program.getGlyphName(glyph)))
                setMissingGlyphs();
            return f.getGlyphShape(glyph);
        }
    }
    
}
