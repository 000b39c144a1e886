/*
 * Presents a FontProgram as a java.awt.Font so glyph vectors can be built from it. Characters
 * become glyph indices through the program's glyphIndex, or integer codes pass through an optional
 * encoding table. PdfGlyphVector then reads advances and outlines back from the same program, with
 * glyph 0 serving as the missing glyph. Size and transform are held here, and deriveFont clones
 * the font and changes only those, so derived fonts share the program, encoding and outline cache.
 * Line metrics, string and character bounds, and layout throw UnsupportedOperationException, while
 * getStyle returns 0 and style arguments are ignored.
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

class PdfFont extends Font implements Cloneable {

    private final FontProgram source;
    /**
     * Maps each incoming glyph code to the code the glyph vector uses; when null, codes are used
     * unchanged.
     */
    private int[] encoding;
    /**
     * Font size, 1 at creation; it is passed to every glyph vector, and getSize truncates it.
     */
    private float size;
    private AffineTransform transform;
    /**
     * One slot per glyph index, filled lazily; clones share it because clone() copies this
     * reference.
     */
    private Shape[] shapeCache;

    PdfFont(FontProgram source, int encoding[]) {
        super((java.util.Map)null);
        this.source = source;
        this.size = 1;
        this.encoding = encoding;
        // Sized from the program's glyph count, so source must already be usable here. The array's
        // runtime type is GeneralPath[], so glyphOutline must return GeneralPath instances or
        // storing them raises ArrayStoreException.
        this.shapeCache = new GeneralPath[getNumGlyphs()];
        this.transform = new AffineTransform();
    }

    @Override
    public boolean canDisplay(char c) {
        // Glyph index 0 means the program has no glyph for c, matching getMissingGlyphCode().
        return (source.glyphIndex(c) != 0);
    }

    @Override
    public String getFamily() {
        return source.familyName();
    }

    @Override
    public String getFamily(Locale locale) {
        return source.familyName();
    }

    @Override
    public String getFontName() {
        return source.familyName();
    }

    @Override
    public String getFontName(Locale locale) {
        return source.familyName();
    }

    @Override
    public float getItalicAngle() {
        return 0;
    }

    @Override
    public String getName() {
        return source.familyName();
    }

    @Override
    public int getNumGlyphs() {
        return source.numGlyphs();
    }

    @Override
    public String getPSName() {
        return null;
    }

    private Shape glyphShape(int glyphIndex) {
        // Locks the array shared by all clones, so two threads cannot both fill the same slot.
        // glyphIndex must lie within the glyph count, which PdfGlyphVector ensures by falling back
        // to 0.
        synchronized(shapeCache) {
            if (shapeCache[glyphIndex] == null) 
                shapeCache[glyphIndex] = source.glyphOutline(glyphIndex);
            return shapeCache[glyphIndex];
        }
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, String str) {
        int[] glyphCodes = new int[str.length()];
        try {
            // Each char is mapped on its own, so a surrogate pair becomes two separate lookups.
            for (int i = 0; i < glyphCodes.length; i++)
                glyphCodes[i] = source.glyphIndex(str.charAt(i));
            return new PdfGlyphVector(this, glyphCodes, size, frc);
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) {
        int[] glyphCodes = new int[chars.length];
        try {
            for (int i = 0; i < glyphCodes.length; i++)
                glyphCodes[i] = source.glyphIndex(chars[i]);
            return new PdfGlyphVector(this, glyphCodes, size, frc);
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphCodes) {
        // codes are mapped through the encoding when one is set
        if (encoding != null) {
            try {
                int[] encodedCodes = new int[glyphCodes.length];
                // Each code is used as an index into encoding: code 65 becomes encoding[65], and a
                // code beyond the table's length throws ArrayIndexOutOfBoundsException.
                for (int i = 0; i < encodedCodes.length; i++)
                    encodedCodes[i] = encoding[glyphCodes[i]];
                glyphCodes = encodedCodes;
            } catch (UnsupportedOperationException e) {
                throw e;
            }
        }
        return new PdfGlyphVector(this, glyphCodes, size, frc);
    }

    @Override
    public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator ci) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object clone() {
        PdfFont font = null;
        try {
            font = (PdfFont)super.clone();
            // super.clone() copies fields by reference, so the transform is replaced with a copy.
            // Concatenating in deriveFont then leaves the original font's transform untouched,
            // while source, encoding and shapeCache stay shared.
            font.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException e) {
        }
        return font;
    }

    @Override
    public Font deriveFont(AffineTransform at) {
        PdfFont font = (PdfFont)this.clone();
        // AffineTransform.concatenate applies at before the existing transform.
        font.transform.concatenate(at);
        return font;
    }

    @Override
    public Font deriveFont(float size) {
        PdfFont font = (PdfFont)this.clone();
        // Only the size changes: deriveFont(12.5f) gives getSize2D() 12.5 and getSize() 12.
        font.size = (float)size;
        return font;
    }

    @Override
    public Font deriveFont(int style) {
        // The style is ignored; the result is a plain copy.
        return (PdfFont)this.clone();
    }

    @Override
    public Font deriveFont(int style, AffineTransform at) {
        return deriveFont(at);
    }

    @Override
    public Font deriveFont(int style, float size) {
        return deriveFont(size);
    }

    @Override
    public Font deriveFont(java.util.Map attributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public java.util.Map getAttributes() {
        return Collections.EMPTY_MAP;
    }

    @Override
    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte getBaselineFor(char c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LineMetrics getLineMetrics(String str, FontRenderContext frc) {
        // Both String overloads end in the char[] version, so they throw
        // UnsupportedOperationException too.
        return getLineMetrics(str, 0, str.length(), frc);
    }

    @Override
    public LineMetrics getLineMetrics(String str, int beginIndex, int limit, FontRenderContext frc) {
        return getLineMetrics(str.toCharArray(), beginIndex, limit, frc);
    }

    @Override
    public Rectangle2D getMaxCharBounds(FontRenderContext frc) {
        throw new UnsupportedOperationException(); 
    }

    @Override
    public int getMissingGlyphCode() {
        return 0;
    }

    @Override
    public int getSize() {
        return (int)size;
    }

    @Override
    public float getSize2D() {
        return size;
    }

    @Override
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException(); 
    }

    @Override
    public Rectangle2D getStringBounds(String str, FontRenderContext frc) {
        throw new UnsupportedOperationException(); 
    }

    @Override
    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, FontRenderContext frc) {
        throw new UnsupportedOperationException(); 
    }

    @Override
    public int getStyle() {
        return 0;
    }

    @Override
    public AffineTransform getTransform() {
        // Returns the font's own transform object, so changes made by a caller alter this font.
        return transform;
    }

    @Override
    public boolean hasUniformLineMetrics() {
        return source.uniformMetrics();
    }

    @Override
    public boolean isBold() {
        return source.bold();
    }

    @Override
    public boolean isItalic() {
        try {
            return (source.italicValue() != 0);
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    @Override
    public boolean isPlain() {
        try {
            return (!source.bold() && !source.hasOblique());
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    @Override
    public boolean isTransformed() {
        try {
            return (transform != null && !transform.isIdentity());
        } catch (UnsupportedOperationException e) {
            throw e;
        }
    }

    @Override
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] chars, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }


    /**
     * Glyph vector taking its advances and outlines from the enclosing font.
     */
    private static class PdfGlyphVector extends AbstractGlyphVector {
        PdfGlyphVector(PdfFont font, int[] glyphCodes, float fontSize, FontRenderContext ctx) {
            super(font, glyphCodes, fontSize, ctx);
        }
        @Override
        float getGlyphWidth(int glyphCode) {
            // Code 0 or any code past the last glyph marks the vector as missing glyphs and has
            // zero width. Other codes return the advance divided by unitsPerEm, e.g. 500 / 1000 =
            // 0.5 em.
            if (glyphCode == 0 || glyphCode >= font.getNumGlyphs()) {
                setMissingGlyphs();
                return 0;
            } else {
                PdfFont pfont = (PdfFont)font;
                return (float)pfont.source.glyphAdvance(glyphCode) / pfont.source.unitsPerEm();
            }
        }
        @Override
        Shape getGlyphShape(int glyphCode) {
            // Missing codes are drawn with glyph 0's outline, which also keeps the cache index in
            // range.
            if (glyphCode == 0 || glyphCode >= font.getNumGlyphs()) {
                setMissingGlyphs();
                glyphCode = 0;
            }
            return ((PdfFont)font).glyphShape(glyphCode);
        }
    }
}
