/*
 * Exposes a CFF font as an AWT Font. Strings become glyph codes through the GlyphMap and are
 * wrapped in a CffGlyphVector, which calls back into getGlyphShape and getAdvance. Outlines are
 * parsed from Type 2 charstrings on first use, scaled by the font matrix and cached per glyph id.
 * Advances start as PDF widths given at construction and are replaced by the charstring width once
 * a glyph is parsed. deriveFont clones the font and changes only its size or transform, and most
 * metrics and layout methods throw UnsupportedOperationException.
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

/**
 * A Java {@link java.awt.Font} that draws the glyphs of a CFF font,
 * optionally taking its glyph widths from a {@link PDFFont}.
 */
class AwtFontAdapter extends Font implements Cloneable {
    /**
     * Source of glyph counts, names, charstrings and the font matrix; equals compares it by
     * identity.
     */
    private final CompactFont metrics;
    private GlyphMap glyphMap;
    /**
     * Indexed by glyph id, in em units: filled from PDF widths when a PDFFont is given, replaced
     * by a nonzero charstring width when the glyph is parsed.
     */
    private float[] advances;
    /**
     * Outlines stay null until first requested; the array is also the lock for parsing, and
     * because clone copies only the reference, derived fonts share this cache and the advances.
     */
    private GeneralPath[] glyphPaths;
    /**
     * Starts as identity; each clone gets its own copy so that deriveFont can change it.
     */
    private AffineTransform transform;
    private final AffineTransform baseTransform;
    private float size;

    AwtFontAdapter(CompactFont metrics, GlyphMap glyphMap, PDFFont font) {
        super((Map<TextAttribute,?>)null);
        this.glyphMap = glyphMap;
        this.metrics = metrics;
        this.glyphPaths = new GeneralPath[metrics.getGlyphCount()];
        this.advances = new float[metrics.getGlyphCount()];
        this.baseTransform = metrics.getFontMatrix();
        this.transform = new AffineTransform();
        this.size = 1f;
        // PDF widths are in thousandths of an em, so width 600 becomes 0.6; for CID fonts the
        // width is looked up by the glyph's CID.
        if (font != null)
            for (int i=0;i<metrics.getGlyphCount();i++) {
                int code = i;
                if (metrics.isCID())
                    code = metrics.glyphToCID(code);
                advances[i] = font.getCIDWidth(code) / 1000f;
            }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AwtFontAdapter) {
            AwtFontAdapter other = (AwtFontAdapter)o;
            // glyphMap and advances are not compared, so two adapters over the same CompactFont
            // with equal size and transform are equal.
            return (other.metrics==metrics && other.size==size && ((transform==null && other.transform==null) || (transform!=null && transform.equals(other.transform))));
        }
        else
            return false;
    }

    @Override
    public int hashCode() {
        return metrics.hashCode() ^ Float.floatToIntBits(size) ^ ((transform==null) ? 0 : transform.hashCode());
    }

    public boolean canDisplay(char c) {
        return glyphMap.hasGlyph(c);
    }

    @Override
    public String getFamily() {
        return metrics.getFamilyName();
    }
    
    @Override
    public String getFamily(Locale l) {
        return metrics.getFamilyName();
    }

    @Override
    public String getFontName() {
        return metrics.getFontName();
    }
    
    @Override
    public String getFontName(Locale l) {
        return metrics.getFontName();
    }

    @Override
    public float getItalicAngle() {
        return metrics.getItalicAngle();
    }

    @Override
    public String getName() {
        return metrics.getFontName();
    }
    
    @Override
    public int getNumGlyphs() {
        return metrics.isCID() ? metrics.getCIDCount() : metrics.getGlyphCount();
    }
    
    @Override
    public String getPSName() {
        return metrics.getFontName();
    }
    
    private Shape getGlyphShape(int glyphId) {
        synchronized(glyphPaths) {
            if (glyphPaths[glyphId]==null) {
                int type = metrics.getCharStringType();
                // Only Type 2 charstrings are parsed; for any other type the slot stays null, a
                // null shape is returned, the warning repeats on every call and the advance keeps
                // its prefilled value or 0.
                if (type==0x02) {
                    CharStringInterpreter csi = new CharStringInterpreter(metrics, glyphId);
                    glyphPaths[glyphId] = csi.getPath();
                    // The font matrix maps charstring units to em units, e.g. a 0.001 scale turns
                    // a glyph 1000 units high into height 1.
                    glyphPaths[glyphId].transform(baseTransform);
                    float width = csi.getWidth();
                    // A zero width keeps the prefilled PDF width; otherwise, e.g., 600 units times
                    // scaleX 0.001 gives 0.6.
                    if (width!=0)
                        advances[glyphId] = (float)(csi.getWidth()*baseTransform.getScaleX());
                }
                else {
                    PDF.logger.warning("CF1", "No parser for CFF Type "+type+" charstring");
                }
            }
        }
        return glyphPaths[glyphId];
    }

    private float getAdvance(int glyphId) {
        // Parsing first lets a charstring width replace the prefilled advance before it is read.
        getGlyphShape(glyphId);
        return advances[glyphId];
    }
    
    public GlyphVector createGlyphVector(FontRenderContext ctx, String str) {
        // One glyph code per char, each looked up on its own in the GlyphMap.
        int[] glyphCodes = new int[str.length()];
        for (int i=0;i<glyphCodes.length;i++)
            glyphCodes[i] = glyphMap.getGlyph(str.charAt(i));
        return createGlyphVector(ctx, glyphCodes);
    }
    
    public GlyphVector createGlyphVector(FontRenderContext ctx, char[] string) {
        int[] glyphCodes = new int[string.length];
        for (int i=0;i<glyphCodes.length;i++)
            glyphCodes[i] = glyphMap.getGlyph(string[i]);
        return createGlyphVector(ctx, glyphCodes);
    }
    
    public GlyphVector createGlyphVector(FontRenderContext ctx, int[] glyphCodes) {
        return new CffGlyphVector(this, glyphCodes, size, ctx);
    }
    
    public GlyphVector createGlyphVector(FontRenderContext ctx, CharacterIterator iterator) {
        throw new UnsupportedOperationException();
    }

    public Object clone() {
        AwtFontAdapter af = null;
        try {
            af = (AwtFontAdapter)super.clone();
            // super.clone is shallow, so only the transform is copied; without this, deriving a
            // font would also change the original's transform.
            af.transform = new AffineTransform(transform);
        }
        catch (CloneNotSupportedException e) { } // should never happen
        return af;
    }
    
    public Font deriveFont(AffineTransform at) {
        AwtFontAdapter af = (AwtFontAdapter)clone();
        // concatenate makes at act on each point before the transform already held.
        af.transform.concatenate(at);
        return af;
    }
    
    public Font deriveFont(float size) {
        AwtFontAdapter af = (AwtFontAdapter)clone();
        af.size = size;
        return af;
    }
    
    public Font deriveFont(int style) {
        // Style is ignored, so the result equals this font.
        return (AwtFontAdapter)clone();
    }
    
    public Font deriveFont(int style, AffineTransform at) {
        return deriveFont(at);
    }
    
    public Font deriveFont(int style, float size) {
        return deriveFont(size);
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
    
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, FontRenderContext ctx) {
        throw new UnsupportedOperationException();
    }
    
    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, FontRenderContext ctx) {
        throw new UnsupportedOperationException();
    }
    
    public LineMetrics getLineMetrics(String str, FontRenderContext ctx) {
        // Both String forms end in the char[] overload, which throws, so line metrics are never
        // available.
        return getLineMetrics(str, 0, str.length(), ctx);
    }
    
    public LineMetrics getLineMetrics(String str, int beginIndex, int limit, FontRenderContext ctx) {
        return getLineMetrics(str.toCharArray(), beginIndex, limit, ctx);
    }
    
    public Rectangle2D getMaxCharBounds(FontRenderContext ctx) {
        throw new UnsupportedOperationException();
    }
    
    public int getMissingGlyphCode() {
        return 0;
    }
    
    public int getSize() {
        // Truncates, so a size of 11.7 gives 11.
        return (int)size;
    }
    
    public float getSize2D() {
        return size;
    }
    
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext ctx) {
        throw new UnsupportedOperationException();
    }
    
    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext ctx) {
        throw new UnsupportedOperationException();
    }
    
    public Rectangle2D getStringBounds(String str, FontRenderContext ctx) {
        throw new UnsupportedOperationException();
    }
    
    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, FontRenderContext ctx) {
        throw new UnsupportedOperationException();
    }
    
    public int getStyle() {
        return Font.PLAIN;
    }
    
    public AffineTransform getTransform() {
        return transform;
    }
    
    public boolean hasUniformLineMetrics() {
        return metrics.hasUniformLineMetrics();
    }
    
    public boolean isBold() {
        // TODO: could be
        return false;
    }
    
    public boolean isItalic() {
        // Any nonzero italic angle counts as italic, while isBold and isPlain return fixed values.
        return metrics.getItalicAngle()!=0;
    }
    
    public boolean isPlain() {
        // TODO: could be
        return true;
    }
    
    public boolean isTransformed() {
        return !(transform==null || transform.isIdentity());
    }
    
    public GlyphVector layoutGlyphVector(FontRenderContext ctx, char[] chars, int start, int limit, int flags) {
        throw new UnsupportedOperationException();
    }
    
    int getGlyphCode(String glyphName) {
        // For CID fonts the glyph index becomes a CID, the kind of code CffGlyphVector maps back
        // to a glyph id.
        int ret = metrics.getGlyphIndex(glyphName);
        return metrics.isCID() ? metrics.glyphToCID(ret) : ret;
    }
    /**
     * Its codes are glyph ids, or CIDs for CID fonts; both hooks turn CIDs into glyph ids before
     * calling into the font.
     */
    private static class CffGlyphVector extends GlyphVectorBase {
        CffGlyphVector(AwtFontAdapter font, int[] glyphCodes, float size, FontRenderContext ctx) {
            super(font, glyphCodes, size, ctx);
        }
        @Override
        float glyphAdvance(int c) {
            AwtFontAdapter font = (AwtFontAdapter)this.font;
            if (font.metrics.isCID())
                c = font.metrics.cidToGlyph(c);
            // Glyph id 0 is .notdef in CFF; the vector is marked as having missing glyphs but
            // still gets glyph 0's advance.
            if (c==0)
                setMissingGlyphs();
            return font.getAdvance(c);
        }
        @Override
        Shape glyphShape(int c) {
            AwtFontAdapter font = (AwtFontAdapter)this.font;
            if (font.metrics.isCID())
                c = font.metrics.cidToGlyph(c);
            // Same marking as in glyphAdvance, so either call flags a missing glyph.
            if (c==0)
                setMissingGlyphs();
            return font.getGlyphShape(c);
        }
    }
}
