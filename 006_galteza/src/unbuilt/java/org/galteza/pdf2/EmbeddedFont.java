/*
 * Exposes a parsed Type 1 font as a java.awt.Font so that glyph vectors can be built from it.
 * Characters are mapped one by one to glyph codes through the CharacterMap, and the resulting
 * CachedGlyphVector takes each glyph's width and lazily cached outline from the parser. The
 * deriveFont variants clone the font and either replace the size or concatenate a transform,
 * ignoring style. Most string and line measurement methods throw UnsupportedOperationException, so
 * callers must work through glyph vectors.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

class EmbeddedFont extends Font implements Cloneable {
    private final Type1FontParser glyphSource;
    private final AffineTransform fontTransform;
    /**
     * Holds one slot per glyph in the parser, filled on first use; clone copies it shallowly, so
     * every derived font shares and fills the same cache.
     */
    private Shape glyphCache[];
    private CharacterMap encoding;
    /**
     * Starts at 1 and is changed only on clones through deriveFont(float).
     */
    private float size;
    /**
     * Starts as identity; getTransform hands out this object, and glyph vectors read it as their
     * font matrix.
     */
    private AffineTransform transform;
    
    EmbeddedFont(Type1FontParser glyphSource, CharacterMap encoding) {
        super((Map)null);
        this.encoding = encoding;
        this.glyphSource = glyphSource;
        glyphCache = new Shape[glyphSource.getNumGlyphs()];
        fontTransform = glyphSource.getFontMatrix();
        transform = new AffineTransform();
        size = 1f;
    }

    public boolean canDisplay(char c) {
        return encoding.canDisplay(c);
    }

    public String getFamily() {
        return null;
    }

    public String getFamily(Locale locale) {
        return null;
    }

    public String getFontName() {
        return glyphSource.getFontName();
    }

    public String getFontName(Locale locale) {
        return glyphSource.getFontName();
    }

    public float getItalicAngle() {
        return glyphSource.getItalicAngle();
    }

    public @Override String getName() {
        return glyphSource.getFontName();
    }

    public int getNumGlyphs() {
        return glyphSource.getNumGlyphs();
    }

    public String getPSName() {
        return glyphSource.getFontName();
    }
    
    /**
     * c must lie between 0 and the parser's glyph count, or the cache lookup throws.
     */
    private Shape cachedGlyph(int c) {
        if (glyphCache[c]==null)
            glyphCache[c] = glyphSource.getGlyphShape(c);
        return glyphCache[c];
    }

    private float glyphWidth(int c) {
        // Element 2 of the parser's metrics is read as the advance in thousandths: 500 gives 0.5,
        // which a vector at size 12 turns into 6.
        return (float)glyphSource.getGlyphMetrics(c)[2]/1000;
    }

    /**
     * Each char maps to exactly one glyph, so the vector always has as many glyphs as the string
     * has chars.
     */
    public GlyphVector createGlyphVector(FontRenderContext frc, String s) {
        int out[] = new int[s.length()];
        for (int c=0;c<out.length;c++)
            out[c] = encoding.getGlyph(s.charAt(c));
        return createGlyphVector(frc, out);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        int out[] = new int[chars.length];
        for (int c=0;c<out.length;c++)
            out[c] = encoding.getGlyph(chars[c]);
        return createGlyphVector(frc, out);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphCodes) {
        // The vector receives this font's current size, and reads its transform through
        // getTransform during layout.
        return new CachedGlyphVector(this, glyphCodes, size, frc);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator chars) {
        throw new UnsupportedOperationException();
    }

    /**
     * The copy is shallow apart from the transform, which is duplicated so that deriveFont can
     * change the clone's transform without touching this font. The class implements Cloneable, so
     * the catch is not expected to run.
     */
    public @Override Object clone() {
        EmbeddedFont c = null;
        try {
            c = (EmbeddedFont)super.clone();
            c.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException e) {
        }
        return c;
    }

    public @Override Font deriveFont(AffineTransform at) {
        EmbeddedFont c = (EmbeddedFont)clone();
        // Concatenating applies at before the existing transform: with an existing x scale of 2
        // and at translating x by 1, x maps to 2*(x+1).
        c.transform.concatenate(at);
        return c;
    }

    public @Override Font deriveFont(float pointSize) {
        EmbeddedFont c = (EmbeddedFont)clone();
        // Only the size changes; the transform is carried over from the clone.
        c.size = pointSize;
        return c;
    }

    public @Override Font deriveFont(int style) {
        // Style is ignored, so this returns an unchanged copy.
        return (EmbeddedFont)clone();
    }

    public @Override Font deriveFont(int style, AffineTransform at) {
        return deriveFont(at);
    }

    public @Override Font deriveFont(int style, float size) {
        return deriveFont(size);
    }

    public @Override Font deriveFont(Map attributes) {
        throw new UnsupportedOperationException();
    }

    public @Override Map getAttributes() {
        return Collections.EMPTY_MAP;
    }

    public @Override AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }

    public @Override byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }

    public @Override LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public @Override LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public @Override LineMetrics getLineMetrics(String str, FontRenderContext frc) {
        // Passes through to the char[] overload, which throws, so every getLineMetrics variant
        // throws.
        return getLineMetrics(str, 0, str.length(), frc);
    }

    public @Override LineMetrics getLineMetrics(String str, int beginIndex, int limit, FontRenderContext frc) {
        return getLineMetrics(str.toCharArray(), beginIndex, limit, frc);
    }

    public @Override Rectangle2D getMaxCharBounds(FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public @Override int getMissingGlyphCode() {
        return 0;
    }

    public @Override int getSize() {
        // The float size is truncated, so 10.7 reports as 10.
        return (int)size;
    }

    public @Override float getSize2D() {
        return size;
    }
    
    public @Override Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public @Override Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public @Override Rectangle2D getStringBounds(String str, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public @Override Rectangle2D getStringBounds(String str, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public @Override int getStyle() {
        return Font.PLAIN;
    }

    public @Override AffineTransform getTransform() {
        return transform;
    }

    public @Override boolean hasUniformLineMetrics() {
        return glyphSource.hasUniformLineMetrics();
    }

    public @Override boolean isBold() {
        return false;
    }

    public @Override boolean isItalic() {
        return glyphSource.getItalicAngle()!=0;
    }

    public @Override boolean isPlain() {
        return true;
    }

    public @Override boolean isTransformed() {
        return transform!=null && !transform.isIdentity();
    }
    
    public @Override GlyphVector layoutGlyphVector(FontRenderContext frc, char[] text, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Both hooks set the missing-glyph flag when the parser names the glyph .notdef. getGlyphWidth
     * runs for every glyph during construction, so the flag is already set once the vector is
     * built if any code maps to .notdef.
     */
    private static class CachedGlyphVector extends AbstractGlyphVector {
        CachedGlyphVector(EmbeddedFont font, int[] glyphCodes, float size, FontRenderContext frc) {
            super(font, glyphCodes, size, frc);
        }

        float getGlyphWidth(int glyphCode) {
            // The superclass stores the font as a Font, but only EmbeddedFont creates this class,
            // so the cast holds.
            EmbeddedFont font = (EmbeddedFont)this.font;
            if (".notdef".equals(font.glyphSource.getGlyphName(glyphCode))) {
                setMissingGlyphs();
            }
            return font.glyphWidth(glyphCode);
        }

        Shape getGlyphShape(int glyphCode) {
            EmbeddedFont font = (EmbeddedFont)this.font;
            if (".notdef".equals(font.glyphSource.getGlyphName(glyphCode))) {
                setMissingGlyphs();
            }
            return font.cachedGlyph(glyphCode);
        }
    }
}
