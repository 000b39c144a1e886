/*
 * Wraps an OpenTypeFontData as a java.awt.Font so that glyph vectors can be built from its
 * outlines. The createGlyphVector methods turn characters, or glyph codes passed through the
 * optional glyphMap, into glyph indices and hand them to OutlineGlyphVector. That class calls back
 * into the font for advances (source widths divided by 1000) and for cached outlines scaled to em
 * units. The deriveFont methods clone the font and change only its size or transform; a clone
 * shares the source and the glyph cache but gets its own transform. Most metric, bounds and layout
 * queries throw UnsupportedOperationException.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Map;

/**
 * A <code>Font</code> wrapper around an embedded font that is suitable for constructing
 * GlyphVectors.
 */
class EmbeddedFont extends Font implements Cloneable {
    /**
     * Supplies the names, glyph indices, widths and outlines that the overrides report in place of
     * the base Font's own state.
     */
    private final OpenTypeFontData source;
    /**
     * Starts at 1 and is changed only by deriveFont on a clone; each new OutlineGlyphVector is
     * given it.
     */
    private float size;
    private AffineTransform transform;
    /**
     * Holds one slot per glyph index and is filled lazily by glyphShape; clone copies only the
     * reference, so all fonts derived from one instance share the same cache.
     */
    private Shape[] glyphCache;
    /**
     * When not null, only createGlyphVector(int[]) uses it, to translate the caller's glyph codes
     * into the source's glyph indices.
     */
    private int[] glyphMap;

    EmbeddedFont(OpenTypeFontData source, int[] glyphMap) {
		super((Map)null);
        this.source = source;
        this.size = 1.0f;
        this.glyphMap = glyphMap;
        // The cache length comes from the source's glyph count, so any glyph index that reaches
        // glyphShape must be below that count.
        this.glyphCache = new GeneralPath[getNumGlyphs()];
        this.transform = new AffineTransform();
    }

    /**
     * The source's glyph index 0 marks a missing glyph, which is also the code getMissingGlyphCode
     * reports.
     */
    public boolean canDisplay(char c) {
        return (source.getGlyphIndex(c) != 0);
    }

    public String getFamily() {
        return source.getFamilyName();
    }
    public String getFamily(java.util.Locale locale) {
        return source.getFamilyName();
    }
    public String getFontName() {
        return source.getFamilyName();
    }
    public String getFontName(java.util.Locale locale) {
        return source.getFamilyName();
    }
    public float getItalicAngle() {
        return 0.0f;
    }
    public String getName() {
        return source.getFamilyName();
    }
    public int getNumGlyphs() {
        return source.getNumGlyphs();
    }
    public String getPSName() {
        return null;
    }

    /**
     * The lock is on the shared cache array, so callers using different clones still build each
     * path only once; a glyph with no outline is cached as an empty path.
     */
    private Shape glyphShape(int g) {
        synchronized(glyphCache) {
            if (glyphCache[g] == null) {
                // The program gives outlines in 1/1000 em; glyph vectors work in em units
                Shape outline = source.getGlyphOutline(g);
                GeneralPath path = outline == null ? new GeneralPath() : new GeneralPath(outline);
                // Example: an outline point at (500, 700) is stored as (0.5, 0.7).
                path.transform(AffineTransform.getScaleInstance(0.001, 0.001));
                glyphCache[g] = path;
            }
        }
        return glyphCache[g];
    }
    
    /**
     * Each char is looked up on its own, with no shaping and no pairing of surrogates; a character
     * with no glyph gives index 0.
     */
    public GlyphVector createGlyphVector(FontRenderContext frc, String string) {
        int[] glyphs = new int[string.length()];
        for (int i=0;i<glyphs.length;i++) {
            glyphs[i] = source.getGlyphIndex(string.charAt(i));
        }
        GlyphVector gv = new OutlineGlyphVector(this, glyphs, size, frc);
        return gv;
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        int[] glyphs = new int[chars.length];
        for (int i=0;i<glyphs.length;i++) {
            glyphs[i] = source.getGlyphIndex(chars[i]);
        }
        GlyphVector gv = new OutlineGlyphVector(this, glyphs, size, frc);
        return gv;
    }

    /**
     * Example: with glyphMap {0, 5, 7}, codes {2, 1} become glyphs {7, 5}; a code at or beyond the
     * map's length throws. With no map the caller's own array is passed on.
     */
    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphs) {
        int[] newglyphs;
        if (glyphMap != null) {
            newglyphs = new int[glyphs.length];
            for (int i=0;i<glyphs.length;i++) {
                newglyphs[i] = glyphMap[glyphs[i]];
            }
        } else {
            newglyphs = glyphs;
        }
        GlyphVector gv = new OutlineGlyphVector(this, newglyphs, size, frc);
        return gv;
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator ci) {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        EmbeddedFont font = null;
        try {
            font = (EmbeddedFont)super.clone();
            // A fresh transform is needed because deriveFont(AffineTransform) concatenates onto
            // the clone's transform in place, which would otherwise change this font too.
            font.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException e) {
        }
        return font;
    }

    public Font deriveFont(AffineTransform trans) {
		EmbeddedFont font = (EmbeddedFont)clone();
		// Concatenation applies trans to coordinates before the existing transform.
		font.transform.concatenate(trans);
		return font;
    }

    public Font deriveFont(float size) {
		EmbeddedFont font = (EmbeddedFont)clone();
		font.size = size;
		return font;
    }

    public Font deriveFont(int style) {
		EmbeddedFont font = (EmbeddedFont)clone(); // style is ignored
		return font;
    }

    /**
     * The style argument is dropped here and in deriveFont(int, float).
     */
    public Font deriveFont(int style, AffineTransform trans) {
		return deriveFont(trans);
    }

    public Font deriveFont(int style, float size) {
		return deriveFont(size);
    }

    public Font deriveFont(Map attribs) {
        throw new UnsupportedOperationException();
    }

    public Map getAttributes() {
        return java.util.Collections.EMPTY_MAP;
    }

    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }

    public byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(char[] chars, int begin, int limit, FontRenderContext fontRenderContext) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(CharacterIterator ci, int i1, int i2, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(String string, FontRenderContext frc) {
		return getLineMetrics(string,0,string.length(),frc);
    }

    public LineMetrics getLineMetrics(String string, int begin, int limit, FontRenderContext fontRenderContext) {
		return getLineMetrics(string.toCharArray(),begin,limit,fontRenderContext);
    }

    public Rectangle2D getMaxCharBounds(FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public int getMissingGlyphCode() {
        return 0;
    }

    /**
     * Truncates, so a size of 10.7 reports 10.
     */
    public int getSize() {
        return (int)size;
    }

    public float getSize2D() {
        return size;
    }

    public Rectangle2D getStringBounds(char[] chars, int begin, int limit, FontRenderContext fontRenderContext) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(CharacterIterator ci, int begin, int limit, FontRenderContext fontRenderContext) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String string, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String string, int begin, int limit, FontRenderContext fontRenderContext) {
        throw new UnsupportedOperationException();
    }

    public int getStyle() {
        return 0;
    }

    /**
     * Returns the live transform rather than a copy, so changes made by the caller affect this
     * font.
     */
    public AffineTransform getTransform() {
        return transform;
    }

    public boolean hasUniformLineMetrics() {
        return source.isFixedPitch();
    }

    public boolean isBold() {
        return source.isBold();
    }

    public boolean isItalic() {
        return (source.getItalicAngle() != 0);
    }

    public boolean isPlain() {
        return (!source.isBold() && !source.isItalic());
    }

    /**
     * A font that has never been given a non-identity transform reports false.
     */
    public boolean isTransformed() {
        return (transform != null && !transform.isIdentity());
    }
    
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] chars, int begin, int limit, int flags) {
        throw new UnsupportedOperationException();
    }

    /**
     * Supplies the per-glyph advance and outline that the base FontGlyphVector asks for, reading
     * both from the EmbeddedFont it was created with.
     */
    private static class OutlineGlyphVector extends FontGlyphVector {
        OutlineGlyphVector(EmbeddedFont font, int[] glyphs, float size, FontRenderContext frc) {
            super(font, glyphs, size, frc);
        }
        float getGlyphAdvance(int g) {
			// Source widths are in 1/1000 em, so a width of 600 gives an advance of 0.6.
			return ((EmbeddedFont)font).source.getGlyphWidth(g) / 1000f;
        }
        Shape getGlyphShape(int g) {
            return ((EmbeddedFont)font).glyphShape(g);
        }
    }   
}
