package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * A GlyphVector for use with PDF text.
 */
public abstract class PDFGlyphVector {
    
    /**
     * The {@code PDFStyle} for this PDFGlyphVector
     */
    protected final PDFStyle style;
    /**
     * The {@code Locale} attached to this vector.
     */
    protected final Locale locale;
    protected final boolean kerned;
    protected GlyphInfo[] glyphs;
    /**
     * off and len select a window of glyphs. Glyph a of this vector is glyphs[a+off], and len may
     * be less than glyphs.length.
     */
    protected int off;
    protected int len;
    protected int numspaces;
    protected float tc; // Spacing per glyph
    protected float tw; // Spacing per space
    protected float basewidth, trimwidth;
    
    /**
     * The {@code PDFFont} this glyph vector references
     */
    private final PDFFont font;

    PDFGlyphVector(PDFStyle style, PDFFont font, Locale locale) {
        this.style = style;
        this.font = font;
        // A null locale falls back to the JVM default, so locale is never null.
        this.locale = locale==null ? Locale.getDefault() : locale;
        // Read once here, so a later change to the style's kerning feature does not reach this
        // vector.
        kerned = style.getFontFeature("kerning");
    }

    /**
     * Return the style this instance was created from
     */
    public PDFStyle getStyle() {
        return style;
    }

    /**
     * Return the font this instance was created from
     */
    PDFFont getFont() {
        return font;
    }

    /**
     * Return the number of glyphs contained in this vector
     */
    public int getNumGlyphs() {
        return len;
    }

    /**
     * Return the number of spaces contained in this vector
     */
    int getNumSpaces() {
        return numspaces;
    }
    
    /**
     * Return the width of all the glyphs in this layout
     */
    public float getWidth() {
        return basewidth;
    }
    
    /**
     * Return the width all the glyphs in this layout with trailing whitespace removed
     */
    float getTrimWidth() {
        return trimwidth;
    }
    
    /**
     * Set per-glyph and per-space character spacing parameters.
     *
     * @param tc character spacing. A value of {@code 0} means no additional space, negative
     * values are allowed (they will cause characters to be placed more closely together), and the default is {@code 0}.
     * @param tw word spacing. A value of {@code 0} means no additional space, negative
     * values are allowed (they will cause spaces to be shrunk), and the default is {@code 0}.
     */
    void setSpacing(float tc, float tw) {
        this.tc = tc;
        this.tw = tw;
    }
    
    /**
     * Write a text showing command for this vector.
     *
     * @param os the {@code OutputStream} to write to
     * @param parenthesis
     * @param nextfont
     *
     * @throws IOException if writing to the stream fails
     */
    abstract void write(OutputStream os, boolean parenthesis, PDFFont nextfont) throws IOException;

    /**
     * Derive a new vector from this one.
     *
     * @param size
     * @param horiz
     */
    abstract PDFGlyphVector derive(float size, boolean horiz);

    abstract void layout();
    
    /**
     * Return the text for this vector
     */
    String getText() {
        // Two chars per glyph is the most ever needed, since a code point above 0xFFFF becomes a
        // surrogate pair. l counts the chars actually used.
        char[] c = new char[len*2];
        int l = 0;
        for(int a=0;a<len;a++){
            int codepoint = glyphs[a+off].uni;
            if(codepoint>=0x10000){
                // high surrogate in the upper 16 bits, low surrogate in the lower 16 bits
                int pair = PDFFont.toSurrogatePair(codepoint);
                c[l++] = (char)(pair>>16);
                c[l++] = (char)(pair&0xffff);
            }else{
                c[l++] = (char)codepoint;
            }
        }
        return new String(c,0,l);
    }

    private Boolean cachedSingleByte;

    boolean isSingleByte() {
        // Computed on the first call only, so later changes to glyphs, off or len are not
        // reflected.
        if(cachedSingleByte == null){
            boolean single = true;
            for(int a=0;a<len && single;a++){
                single = glyphs[a+off].uni <= 0xFF;
            }
            cachedSingleByte = single;
        }
        return cachedSingleByte;
    }

    boolean isFontEmbedded() {
        return font.getDefinition().isEmbedded();
    }
}
