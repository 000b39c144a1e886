package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A PDF glyph vector is a non-graphical representation of text for rendering:
 * a run of glyphs in a single font and style.
 */

public abstract class PDFGlyphVector {

    protected final PDFStyle style;
    protected final Locale locale;
    protected final boolean kerned;

    protected Glyph[] glyphs;
    protected int off, len;
    protected int numspaces; 
    protected float tc, tw;
    protected float basewidth;
    protected float trimwidth;
    private Boolean simple;

    private final PDFFont font;

    /**
     * A null locale falls back to the JVM default. Kerning is read from the style once, at
     * construction.
     */
    PDFGlyphVector(PDFStyle style, PDFFont f, Locale locale) {
        this.style = style;
        this.font = f;
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.kerned = style.getFontFeature("kerning");
    }

    public PDFStyle getStyle() {
        return style;
    }
    
    PDFFont getFont() {
        return font;
    }
    
    /**
     * Return the number of glyphs in the vector
     */
    public int getNumGlyphs() {
        return len;
    }

    /**
     * Return the number of spaces in the vector
     */
    int getNumSpaces() {
        return numspaces;
    }

    /**
     * Return the base width of the vector, which does not include the
     * extra spacing set by {@link #setSpacing}.
     * @see #setSpacing
     */
    public float getWidth() {
        return basewidth;
    }
    
    /**
     * Return the trimmed width of the vector.
     */
    float getTrimWidth() {
        return trimwidth;
    }
    
    /**
     * Set the <tt>Tc</tt> and <tt>Tw</tt> operators that are set when this glyph
     * run is written to the canvas.
     * @see #write
     */
    void setSpacing(float tc, float tw) {
        this.tc = tc;
        this.tw = tw;
    }

    /**
     * Append a representation of this GlyphVector to the passed <tt>out</tt>
     * stream
     */
    abstract void write(OutputStream out, boolean allow16bit, PDFFont ft) throws IOException;

    /**
     * Return the text of the glyphs, with characters outside the BMP as surrogate pairs.
     */
    String getText() {
        // Each glyph needs at most two chars, so len*2 always fits. For example, U+1F600 takes two
        // slots and 'A' takes one.
        char[] chars = new char[len*2];
        int count = 0;
        for (int i=0;i<len;i++) {
            // Only glyphs[off] to glyphs[off+len-1] belong to this vector.
            int uni = glyphs[i+off].uni;
            if (uni>=0x10000) {
                int surr = PDFFont.toSurrogates(uni);
                // The upper 16 bits of the packed pair are written first, then the lower 16.
                chars[count++] = (char)(surr>>16);
                chars[count++] = (char)(surr&0xffff);
            } else {
                chars[count++] = (char)uni;
            }
        }
        return new String(chars, 0, count);
    }

    boolean isSimple() {
        // Computed on the first call and cached. Later changes to glyphs, off or len are not
        // reflected.
        if (simple==null)
            simple = GlyphAnalyzer.isSimple(glyphs, off, len);
        return simple.booleanValue();
    }

    abstract PDFGlyphVector justify(float targetwidth, boolean trimends);
    
    boolean usesEmbeddedFont() {
        return font.getFontFile().isEmbedded();
    }

    /**
     * Prepare the vector in advance of output.
     */
    abstract void prepare();
}
