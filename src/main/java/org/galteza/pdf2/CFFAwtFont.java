/*
 * Presents a CFF font to Java 2D as a java.awt.Font so that text can be turned into glyph outlines
 * and advances. Characters pass through the FontEncoding's remap to become codes. CFFGlyphVector
 * turns those codes back into glyph indices, using glyphForCid for CID fonts, and asks glyphPath
 * and glyphWidth for outlines and advances. Outlines are parsed on first use and cached per glyph.
 * Derived fonts are shallow clones that share these caches but get their own transform and size.
 * Many layout and metrics queries throw UnsupportedOperationException.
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

class CFFAwtFont extends Font implements Cloneable {

    private final CFFFont cffFont;
    private FontEncoding encoding;
    /**
     * The font matrix that maps charstring units to text space; it is applied once to each cached
     * outline.
     */
    private final AffineTransform baseTransform;
    /**
     * Extra transform built up by deriveFont(AffineTransform). It starts as identity and is copied
     * on clone, so derived fonts never share it.
     */
    private AffineTransform transform;
    /**
     * Size handed to each new glyph vector; it stays 1 until deriveFont(float) sets it.
     */
    private float fontSize;
    /**
     * Outline cache indexed by glyph index and filled lazily by glyphPath. The array object is
     * also the lock for that fill, and clones share it.
     */
    private GeneralPath[] glyphPaths;
    /**
     * Advance per glyph index as a fraction of the font size. It is seeded from the PDF widths and
     * overwritten by a non-zero charstring width when the outline is first parsed.
     */
    private float[] glyphWidths;

    CFFAwtFont(CFFFont cff, FontEncoding encoding, PDFFont pdf) {
        // No attributes reach Font; name, size and style queries are answered by the overrides
        // below.
        super((Map)null);
        this.encoding = encoding;
        this.cffFont = cff;
        glyphPaths = new GeneralPath[cff.getGlyphCount()];
        glyphWidths = new float[cff.getGlyphCount()];
        baseTransform = cff.fontMatrix();
        transform = new AffineTransform();
        fontSize = 1;
        if (pdf != null) {
            for (int i=0;i<cffFont.getGlyphCount();i++) {
                // For CID fonts the PDF width table is keyed by CID, so each glyph index is mapped
                // to its CID first; otherwise the glyph index is used as is.
                int cid = cffFont.isCIDFont() ? cffFont.glyphToCid(i) : i;
                // PDF widths are in thousandths of the font size, so a width of 600 becomes 0.6.
                glyphWidths[i] = pdf.getCIDWidth(cid)/1000f;
            }
        }
    }

    public boolean canDisplay(char c) { return encoding.isDefined(c); }
    public String getFamily() { return cffFont.familyName(); }
    public String getFamily(Locale l) { return cffFont.familyName(); }
    public String getFontName() { return cffFont.getFontName(); }
    public String getFontName(Locale l) { return cffFont.getFontName(); }
    public float getItalicAngle() { return cffFont.italicAngle(); }
    public String getName() { return cffFont.getFontName(); }
    /**
     * For CID fonts this counts CIDs, which matches the CID codes that glyph vectors carry for
     * such fonts.
     */
    public int getNumGlyphs() { return cffFont.isCIDFont() ? cffFont.cidCount() : cffFont.getGlyphCount(); }
    public String getPSName() { return cffFont.getFontName(); }

    private Shape glyphPath(int i) {
        // Locks the array shared with clones, so two callers on this font or its clones never
        // parse the same slot at once.
        synchronized (glyphPaths) {
            if (glyphPaths[i] == null) {
                int type = cffFont.charstringType();
                // Only Type 2 charstrings are parsed. For any other type the slot stays null, null
                // is returned, and a later call tries again.
                if (type == 2) {
                    Type2Glyph g = new Type2Glyph(cffFont, i);
                    glyphPaths[i] = g.getPath();
                    // Moves the outline from charstring units into text space with the font
                    // matrix; for example, a 0.001 scale turns 500 units into 0.5.
                    glyphPaths[i].transform(baseTransform);
                    // A zero charstring width leaves the PDF-supplied width in place. Any other
                    // value, scaled by the matrix's x scale, replaces it.
                    if (g.getWidth() != 0) {
                        glyphWidths[i] = (float)(g.getWidth() * baseTransform.getScaleX());
                    }
                } else {
                    new IllegalStateException("No parser for CFF Type "+type+" charstring").printStackTrace();
                }
            }
        }
        return glyphPaths[i];
    }

    private float glyphWidth(int i) {
        // Called for its side effect: parsing the outline may replace the stored width, so this
        // call must run before the width is read.
        glyphPath(i);
        return glyphWidths[i];
    }

    public GlyphVector createGlyphVector(FontRenderContext c, String s) {
        int[] codes = new int[s.length()];
        // Each character goes through the encoding's remap to a code before any glyph is looked
        // up.
        for (int i=0;i<codes.length;i++) {
            codes[i] = encoding.remap(s.charAt(i));
        }
        return createGlyphVector(c, codes);
    }
    
    public GlyphVector createGlyphVector(FontRenderContext c, char[] s) {
        int[] codes = new int[s.length];
        for (int i=0;i<codes.length;i++) {
            codes[i] = encoding.remap(s[i]);
        }
        return createGlyphVector(c, codes);
    }

    public GlyphVector createGlyphVector(FontRenderContext c, int[] ints) {
        return new CFFGlyphVector(this, ints, fontSize, c);
    }

    public GlyphVector createGlyphVector(FontRenderContext c, CharacterIterator i) {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        CFFAwtFont dolly = null;
        try {
            // Object.clone makes a shallow copy, so the glyph caches, encoding and CFF data stay
            // shared. The class implements Cloneable, so the catch is never reached.
            dolly = (CFFAwtFont)super.clone();
            // The transform is copied so that concatenating onto it in deriveFont leaves the
            // original font unchanged.
            dolly.transform = new AffineTransform(transform);
        } catch (CloneNotSupportedException e) { }
        return dolly;
    }

    public Font deriveFont(AffineTransform trans) {
        CFFAwtFont dolly = (CFFAwtFont)clone();
        dolly.transform.concatenate(trans);
        return dolly;
    }

    public Font deriveFont(float size) {
        CFFAwtFont dolly = (CFFAwtFont)clone();
        dolly.fontSize = size;
        return dolly;
    }
    public Font deriveFont(int style) {
        // The style is ignored; getStyle reports PLAIN for every copy.
        return (CFFAwtFont)clone();
    }
    public Font deriveFont(int style, AffineTransform trans) {
        return deriveFont(trans);
    }
    public Font deriveFont(int style , float size) {
        return deriveFont(size);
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
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }
    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }
    public LineMetrics getLineMetrics(String str, FontRenderContext context) {
        // Both String variants delegate down to the char[] variant, which throws
        // UnsupportedOperationException.
        return getLineMetrics(str, 0, str.length(), context);
    }
    public LineMetrics getLineMetrics(String str, int beginIndex, int limit, FontRenderContext context) {
        return getLineMetrics(str.toCharArray(), beginIndex, limit, context);
    }
    public Rectangle2D	getMaxCharBounds(FontRenderContext context) {
        throw new UnsupportedOperationException();
    }
    public int getMissingGlyphCode() {
        return 0;
    }
    public int getSize() {
        // Truncates the size, so 10.5 reports 10.
        return (int)fontSize;
    }
    public float getSize2D() {
        return fontSize;
    }
    public Rectangle2D	getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }
    public Rectangle2D	getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }
    public Rectangle2D	getStringBounds(String str, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }
    public Rectangle2D	getStringBounds(String str, int beginIndex, int limit, FontRenderContext context) {
        throw new UnsupportedOperationException();
    }
    public int	getStyle() {
        return Font.PLAIN;
    }
    public AffineTransform	getTransform() {
        return transform;
    }
    public boolean hasUniformLineMetrics() {
        return cffFont.isFixedPitch();
    }
    public boolean isBold() {
        return false;
    }
    public boolean isItalic() {
        // Any non-zero italic angle counts as italic, even though getStyle reports PLAIN.
        return cffFont.italicAngle() != 0f;
    }
    public boolean isPlain() {
        return true;
    }
    public boolean isTransformed() {
        return transform != null && !transform.isIdentity();
    }
    public GlyphVector	layoutGlyphVector(FontRenderContext context, char[] chars, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }

    int glyphIndex(String name) {
        int sid = cffFont.getGlyphIndex(name);
        // For CID fonts the result is a CID, the code space that CFFGlyphVector maps back with
        // glyphForCid, so a value from here can go straight into a glyph vector.
        return cffFont.isCIDFont() ? cffFont.glyphToCid(sid) : sid;
    }

    /**
     * Glyph vector whose codes are glyph indices, or CIDs for CID fonts. It resolves them to the
     * cached outlines and advances of the owning CFFAwtFont.
     */
    private static class CFFGlyphVector extends FontGlyphVector {
        CFFGlyphVector(CFFAwtFont font, int[] codes, float size, FontRenderContext context) {
            super(font, codes, size, context);
        }
        float getGlyphAdvance(int index) {
            CFFAwtFont font = (CFFAwtFont)this.font;
            // For CID fonts the index is treated as a CID and converted to a glyph index before
            // the width lookup.
            return font.glyphWidth(font.cffFont.isCIDFont() ? font.cffFont.glyphForCid(index) : index);
        }
        Shape getGlyphShape(int index) {
            CFFAwtFont font = (CFFAwtFont)this.font;
            // Uses the same CID-to-glyph mapping as the advance, so each shape and its width come
            // from the same glyph.
            return font.glyphPath(font.cffFont.isCIDFont() ? font.cffFont.glyphForCid(index) : index);
        }
    }

}
