/*
 * Presents CFF font data as a java.awt.Font so Java2D can draw its glyphs. The constructor sizes
 * per-glyph path and width caches from the glyph count and pre-fills the widths from the PDF font.
 * Outlines are parsed lazily, one glyph at a time, and parsing can also overwrite the cached
 * width. createGlyphVector maps characters through the CharacterMap to glyph ids and wraps them in
 * a FontGlyphVector. That vector turns each id back into a cache index and asks this font for the
 * shape and width. The deriveFont methods work on clones, which keep their own transform and size
 * but share the glyph caches.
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
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * An implementation of {@link Font} backed by a CFFFontData instance,
 * so its glyphs can be drawn through Java2D.
 */
class FontAdapter extends Font implements Cloneable {

    /**
     * Font matrix from the CFF data, applied to every parsed outline to turn charstring units into
     * text space.
     */
    private final AffineTransform baseTransform;
    /**
     * Extra transform built up by deriveFont. Each clone gets its own copy.
     */
    private AffineTransform transform;
    private final CFFFontData cffFont;
    /**
     * Lazily filled outline cache, one slot per glyph. A null slot means the glyph has not been
     * parsed yet, or could not be parsed.
     */
    private GeneralPath[] glyphPaths;
    /**
     * Advance widths in text-space units, indexed like glyphPaths. The constructor fills it and
     * getGlyphPath may overwrite entries.
     */
    private float[] glyphWidths;
    private float fontSize;
    private CharacterMap charMap;

    /**
     * Widths from the PDF font are divided by 1000 to convert glyph space to text space, so a
     * width of 500 is stored as 0.5. For CID fonts, slot i is filled with the width looked up for
     * cff.toGlyphIndex(i). When font is null, every width starts at 0.
     */
    FontAdapter(CFFFontData cff, CharacterMap cmap, PDFFont font) {
        super((Map)null);
        this.charMap = cmap;
        this.cffFont = cff;
        this.glyphPaths = new GeneralPath[cff.getGlyphCount()];
        this.glyphWidths = new float[cff.getGlyphCount()];
        this.baseTransform = cff.getFontMatrix();
        this.transform = new AffineTransform();
        this.fontSize = 1;
        if (font != null) {
            try {
                for (int i=0;i<cff.getGlyphCount();i++) {
                    int i2 = cff.isCID() ? cff.toGlyphIndex(i) : i;
                    this.glyphWidths[i] = font.getCIDWidth(i2) / 1000f;
                }
            } catch (UnsupportedOperationException e) {
                throw e;
            }
        }
    }
    
    /**
     * A character is displayable only if the CharacterMap has an entry for it.
     */
    public boolean canDisplay(char c) { return charMap.containsChar(c); }
    public String getFamily() { return cffFont.getFamilyName(); }
    public String getFamily(Locale locale) { return cffFont.getFamilyName(); }
    public String getFontName() { return cffFont.getPostScriptName(); }
    public String getFontName(Locale locale) { return cffFont.getPostScriptName(); }
    public float getItalicAngle() { return cffFont.getItalicAngle(); }
    public String getName() { return cffFont.getPostScriptName(); }
    public int getNumGlyphs() {
        try {
            return cffFont.isCID() ? cffFont.getCIDCount() : cffFont.getGlyphCount();
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    public String getPSName() { return cffFont.getPostScriptName(); }

    /**
     * Precondition: glyph must lie between 0 and the glyph count minus one, otherwise the array
     * access throws. The lock is the array itself, and clones share that array, so all fonts
     * derived from one adapter parse each glyph once between them.
     */
    private Shape getGlyphPath(int glyph) {
        synchronized(this.glyphPaths) {
            if (this.glyphPaths[glyph] == null) {
                int type = cffFont.getCharstringType();
                // Only Type 2 charstrings are parsed. For any other type the slot stays null, the
                // warning is logged on every call, and null is returned.
                if (type == 2) {
                    CFFCharstringParser gp = new CFFCharstringParser(cffFont, glyph);
                    this.glyphPaths[glyph] = gp.getPath();
                    this.glyphPaths[glyph].transform(baseTransform);
                    float width = gp.getWidth();
                    // A parsed width overrides the PDF width only when it is non-zero, scaled by
                    // the font matrix. For example, 600 units with a scaleX of 0.001 gives 0.6.
                    if (width != 0) {
                        try {
                            this.glyphWidths[glyph] = (float)(gp.getWidth() * baseTransform.getScaleX());
                        } catch (UnsupportedOperationException e) {
                            throw e;
                        }
                    }
                } else {
                    PDF.logger.warning("CF1", "No parser for CFF Type "+type+" charstring");
                }
            }
        }
        return this.glyphPaths[glyph];
    }
    
    /**
     * The path is built first because parsing it may replace the cached width.
     */
    private float getGlyphWidth(int glyph) {
        getGlyphPath(glyph);
        return this.glyphWidths[glyph];
    }
        
    /**
     * Each char is mapped to a glyph id one by one, so the vector has exactly one glyph per char
     * of the string.
     */
    public GlyphVector createGlyphVector(FontRenderContext frc, String string) {
        int[] glyphs = new int[string.length()];
        try {
            for (int i=0;i<glyphs.length;i++) {
                glyphs[i] = charMap.mapChar(string.charAt(i));
            }
        }
        catch(UnsupportedOperationException e) {
            throw e;
        }
        return this.createGlyphVector(frc,glyphs);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        int[] glyphs = new int[chars.length];
        try {
            for (int i=0;i<glyphs.length;i++) {
                glyphs[i] = charMap.mapChar(chars[i]);
            }
        }
        catch(UnsupportedOperationException e) {
            throw e;
        }
        return this.createGlyphVector(frc,glyphs);
    }

    /**
     * The vector uses the current fontSize. The font itself is passed along too, so its transform
     * stays reachable.
     */
    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphs) {
        return new FontGlyphVector(this, glyphs, this.fontSize, frc);
    }

    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator ci) {
        throw new UnsupportedOperationException();
    }

    /**
     * Object.clone copies fields shallowly, so only the transform is replaced with a copy. The
     * glyph caches, charMap and cffFont stay shared.
     */
    public Object clone() {
        FontAdapter clone = null;
        try {
            clone = (FontAdapter)super.clone();
            clone.transform = new AffineTransform(this.transform);
        }
        catch(CloneNotSupportedException e) {
        }
        return clone;
    }

    public Font deriveFont(AffineTransform transform) {
        FontAdapter ret = (FontAdapter)clone();
        // concatenate applies the given transform before the transform already held, and only the
        // clone's copy is changed.
        ret.transform.concatenate(transform);
        return (Font)ret;
    }

    public Font deriveFont(float size) {
        FontAdapter ret = (FontAdapter)clone();
        ret.fontSize = size;
        return (Font)ret;
    }

    /**
     * Style is ignored. This font always reports plain style and never bold.
     */
    public Font deriveFont(int style) {
        return (Font)clone();
    }

    public Font deriveFont(int style, AffineTransform transform) {
        return this.deriveFont(transform);
    }

    public Font deriveFont(int style, float size) {
        return this.deriveFont(size);
    }

    public Font deriveFont(Map attributes) {
        throw new UnsupportedOperationException();
    }

    public Map getAttributes() {
        return Collections.EMPTY_MAP;
    }

    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }

    public byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(char[] chars, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(CharacterIterator ci, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public LineMetrics getLineMetrics(String str, FontRenderContext frc) {
        return this.getLineMetrics(str, 0, str.length(), frc);
    }

    public LineMetrics getLineMetrics(String str, int begin, int limit, FontRenderContext frc) {
        return this.getLineMetrics(str.toCharArray(), begin, limit, frc);
    }

    public Rectangle2D getMaxCharBounds(FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    /**
     * Glyph 0 is the missing glyph, which matches the check in FontGlyphVector.
     */
    public int getMissingGlyphCode() {
        return 0;
    }

    /**
     * Truncates the fractional size, so a size of 10.7 returns 10.
     */
    public int getSize() {
        return (int)this.fontSize;
    }

    public float getSize2D() {
        return this.fontSize;
    }

    public Rectangle2D getStringBounds(char[] chars, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(CharacterIterator ci, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String str, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public Rectangle2D getStringBounds(String str, int begin, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    public int getStyle() {
        return 0;
    }

    /**
     * Returns the font's own instance, not a copy.
     */
    public AffineTransform getTransform() {
        return this.transform;
    }

    public boolean hasUniformLineMetrics() {
        return cffFont.hasUniformMetrics();
    }

    public boolean isBold() {
        return false;
    }

    /**
     * Italic is inferred only from a non-zero italic angle in the CFF data.
     */
    public boolean isItalic() {
        try {
            return this.cffFont.getItalicAngle() != 0;
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    public boolean isPlain() {
        return true;
    }

    public boolean isTransformed() {
        try {
            return (this.transform != null && !this.transform.isIdentity());
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] chars, int begin, int limit, int flags) {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks the glyph up by name. For CID fonts the result is then converted with toGlyphIndex.
     */
    int getGlyphIndex(String name) {
        int glyph = cffFont.getGlyphIndex(name);
        try {
          glyph = cffFont.isCID() ? cffFont.toGlyphIndex(glyph) : glyph;
        } catch (UnsupportedOperationException e) {
          throw e;
        }
        return glyph;
    }
    
    /**
     * Glyph vector that gets its shapes and widths from the adapter's lazy caches, using the cache
     * index that matches each glyph id.
     */
    private static class FontGlyphVector extends AbstractGlyphVector {

        FontGlyphVector(FontAdapter font, int[] glyphs, float fontsize, FontRenderContext frc) {
            super(font,glyphs,fontsize,frc);
        }

        @Override
        float getGlyphWidth(int glyphId) {
            FontAdapter font = (FontAdapter)this.font;
            // For CID fonts the glyph id is converted with toCharIndex to reach the cache slot.
            // Other fonts use the id directly.
            int glyphindex = font.cffFont.isCID() ? font.cffFont.toCharIndex(glyphId) : glyphId;
            // Index 0 marks the vector as having missing glyphs, but the width of glyph 0 is still
            // returned.
            if (glyphindex == 0) {
                this.setMissingGlyphs();
            }            
            return font.getGlyphWidth(glyphindex);
        }

        @Override
        Shape getGlyphShape(int glyphId) {
            FontAdapter font = (FontAdapter)this.font;
            // The same conversion as for widths, so a glyph's shape and advance come from the same
            // cache slot.
            int glyphidx = font.cffFont.isCID() ? font.cffFont.toCharIndex(glyphId) : glyphId;
            if (glyphidx == 0) {
                this.setMissingGlyphs();
            }            
            return font.getGlyphPath(glyphidx);
        }
    }

}
