package org.galteza.pdf2;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A Font object representing a Type 3 font whose glyphs can be set.
 *
 * <p>To use this font in a document, create the font and add glyphs one at a time.
 *
 * <p>Bear in mind that only the first 256 characters will be available to display in
 * the PDF Font object, the others can only be used in text extraction.
 */
public class Type3Font extends PDFFont {

    private Map<Character,Glyph> glyphs = new TreeMap();
    private Map<Integer,Glyph> glyphsByCode = new HashMap();
    private BitSet definedCodepoints;
    private int[] generation = new int[1];
    private int builtGeneration;

    /**
     * Construct a new Type 3 Font sharing the glyphs of another Type 3 Font
     */
    public Type3Font(Type3Font other) {
        put("Subtype", other.get("Subtype"));
        put("FontDescriptor", other.get("FontDescriptor"));
        put("FontMatrix", other.get("FontMatrix"));
        remove("CharProcs");
        remove("Encoding");
        remove("Widths");
        remove("FirstChar");
        remove("LastChar");
        remove("ToUnicode");
        // The maps are shared rather than copied, so a glyph added to either font appears in both.
        this.glyphs = other.glyphs;
        this.glyphsByCode = other.glyphsByCode;
        this.generation = other.generation;
    }

    /**
     * Construct a new Type 3 Font.
     *
     * @param fontname the PostScript name of the Font
     */
    public Type3Font(String fontname) {
        put("Subtype", new PDFName("Type3"));
        PDFDictionary fontdescriptor = new PDFDictionary("FontDescriptor");
        fontdescriptor.makeReferenceable();
        fontdescriptor.put("FontName", new PDFName(fontname));
        boolean isfixed = false;
        boolean isserif = false;
        boolean issymbolic = true;
        boolean isitalic = false;
        // With the values above this is 4, only the symbolic bit.
        int flags = (isfixed ? 1: 0) + (isserif ? 2 : 0) + (issymbolic ? 4 : 0) + (issymbolic ? 0 : 16) + (isitalic ? 32 : 0);
        fontdescriptor.put("Flags", PDFNumber.valueOf(flags));
        fontdescriptor.put("ItalicAngle", PDFNumber.valueOf(0));
        put("FontDescriptor", fontdescriptor);
        put("FontMatrix", new PDFArray(0.001f, 0, 0, 0.001f, 0, 0));
    }

    /**
     * Add a glyph of a character, at a specific Unicode codepoint.
     */
    public void addGlyph(char code, GlyphVector glyphvector) {
        // Scaling by 1000 matches the 0.001 FontMatrix, so one unit of the glyph vector is one em.
        // The negated Y turns Java2D's downward Y into PDF's upward Y. A logical width of 0.6
        // becomes an advance of 600.
        addGlyph(code, (int)(glyphvector.getLogicalBounds().getWidth() * 1000), AffineTransform.getScaleInstance(1000,-1000).createTransformedShape(glyphvector.getOutline()));
    }
    
    /**
     * Add a glyph at a specific codepoint, with an explicit Shape.
     */
    public void addGlyph(char code, int width, Shape shape) {
        Rectangle2D rect = shape.getBounds2D();
        Glyph glyph = new Glyph();
        glyph.width = width;
        // Bounds are rounded outward so the box fully covers the shape. For example, 0.4 to 10.2
        // becomes 0 to 11.
        glyph.minX = (int)Math.floor(rect.getMinX());
        glyph.minY = (int)Math.floor(rect.getMinY());
        glyph.maxX = (int)Math.ceil(rect.getMaxX());
        glyph.maxY = (int)Math.ceil(rect.getMaxY());
        PDFCanvas p = new PDFCanvas(glyph.maxX - glyph.minX, glyph.maxY - glyph.minY);
        p.getDict().put("BBox", new PDFArray(new int[] { glyph.minX, glyph.minY, glyph.maxX, glyph.maxY }));
        p.writeString(glyph.width+" "+glyph.offset+" "+glyph.minX+" "+glyph.minY+" "+glyph.maxX+" "+glyph.maxY+" d1\n");
        // The fill operator is written only when pathShape reports a path.
        if (p.pathShape(shape)) {
            p.pathFill();
        }
        p.flush();
        glyph.content = p;
        Glyph old = glyphs.put(code, glyph); // may be old if we're replacing a glyph
        if (old == null) {
            // Indices are counted after the put, so the first glyph gets 1 and a new glyph gets
            // the new count. A replaced glyph keeps its old index, so its byte code stays the
            // same.
            glyph.index = glyphs.size();
        } else {
            glyph.index = old.index;
        }
        // Kill cached encoding
        generation[0]++;
        setEncoding(null);
        
        glyphsByCode.put(glyph.index, glyph);
        glyph.name = FontEncoding.GLYPH_UNICODE.get(Character.toString(code));
        if (glyph.name == null) {
            switch (code) {
                case ' ': glyph.name = "space"; break;
            }
        }
        if (glyph.name == null) {
            // Falls back to "u" plus the last four lowercase hex digits. For example, 0x3a9 gives
            // "0003a9" and then "u03a9".
            glyph.name ="000"+Integer.toHexString(code & 0xffff);
            glyph.name = "u" + glyph.name.substring(glyph.name.length()-4);
        }
        
        // Ditch cached copy of defined codepoints
        definedCodepoints = null;
    }

    /**
     * Return the Encoding that will be used to map codepoints to font byte codes
     */
    FontEncoding getEncoding() {
        dropStaleCaches();
        FontEncoding e = super.getEncoding();
        if (e == null) {
            PDFDictionary charProcs = new PDFDictionary();
            // One extra slot because glyph indices start at 1; slot 0 is left null.
            String[] encoding = new String[glyphs.size()+1];
            Map revmap = new HashMap();
            boolean weird = false;
            Rectangle2D bbox = null;
            for (Map.Entry<Character,Glyph> me : glyphs.entrySet()) {
                char c = me.getKey();
                Glyph glyph = me.getValue();
                // Set when any glyph's name differs from the standard name for its character. The
                // name-to-character map built here is then used instead of the standard one.
                weird |= !glyph.name.equals(FontEncoding.GLYPH_UNICODE.get(Character.toString(c)));
                encoding[glyph.index]=glyph.name;
                revmap.put(glyph.name, me.getKey().toString());
                charProcs.put(glyph.name, glyph.content);
                if (bbox == null) {
                    bbox = new Rectangle(glyph.minX, glyph.minY, glyph.maxX - glyph.minX, glyph.maxY - glyph.minY);
                } else {
                    bbox.add(new Rectangle(glyph.minX, glyph.minY, glyph.maxX - glyph.minX, glyph.maxY - glyph.minY));
                }
            }
            e = SimpleFontEncoding.fromGlyphList(new String[256], encoding, weird ? revmap : FontEncoding.GLYPH_UNICODE);
            setEncoding(e);
            put("CharProcs", charProcs);
            // With no glyphs the font box is an empty rectangle at the origin.
            if (bbox == null) {
                bbox = new Rectangle();
            }
            put("FontBBox", new PDFArray(new float[] { (float)bbox.getMinX(), (float)bbox.getMinY(), (float)bbox.getMaxX(), (float)bbox.getMaxY() }));
        }
        return e;
    }

    private void dropStaleCaches() {
        if (builtGeneration != generation[0]) {
            builtGeneration = generation[0];
            setEncoding(null);
            definedCodepoints = null;
        }
    }

    /**
     * Return the advance width of a character
     */
    int getCIDWidth(int cid) {
        // The cid is the glyph index assigned in addGlyph. Unknown indices measure 0.
        Glyph d = glyphsByCode.get(cid);
        return d == null ? 0 : d.width;
    }

    /**
     * Return the top height of a character
     */
    int getCIDTop(int cid) {
        Glyph d = glyphsByCode.get(cid);
        return d == null ? 0 : d.maxY;
    }

    /**
     * Return the bottom height of a character
     */
    int getCIDBottom(int cid) {
        Glyph d = glyphsByCode.get(cid);
        return d == null ? 0 : d.minY;
    }

    /**
     * Return the kerning between two characters
     */
    int getCIDKerning(int cid1, int cid2) {
        return 0;
    }

    public boolean isItalic() { return false; }
    public boolean isBold() { return false; }
    public boolean isSerif() { return false; }
    public boolean isMonospace() { return false; }

    public float getAscender() { return 0; }
    public float getDescender() { return 0; }
    public float getXHeight() { return 0; }
    public float getCapHeight() { return 0; }
    PDFFont getUnderlyingFont() { return this; }

    PDFStream getFontFileStream() {
        return null;
    }

    boolean isCIDKeyed() { return false; }
    boolean isVertical() { return false; }
    boolean isEmbeddedProgram() { return false; }

    /**
     * Returns the default leading for the Font, the distance between baselines
     * as a proportion of the font-size.
     */
    public float getDefaultLeading() {
        return 1.2f; 
    }

    public float getUnderlineThickness() { return 0.05f; }
    public float getUnderlinePosition() { return -0.01f; }
    public float getStrikeoutThickness() { return 0.05f; }
    public float getStrikeoutPosition() { return 0.26f; }
    public float getSuperscriptPosition() { return 0.7f; }
    public float getSubscriptPosition() { return -0.22f; }
    public float getSubscriptSize() { return 0.5f; }
    public synchronized BitSet getDefinedCodepoints() {
        // This cache is cleared by addGlyph and rebuilt here on the next call.
        dropStaleCaches();
        if (definedCodepoints == null) {
            BitSet b = new BitSet();
            for (Character c : glyphs.keySet()) {
                b.set(c.charValue());
            }
            definedCodepoints = b;
        }
        return definedCodepoints;
    }

    public boolean isDefined(int codepoint) {
        // Keys are chars, so codepoints above 0xffff are never defined.
        return codepoint>0xffff ? false : glyphs.containsKey((char)codepoint);
    }

    static private class Glyph {
        int index;
        int width;
        int offset;
        int minX;
        int minY;
        int maxX;
        int maxY;
        String name;
        PDFCanvas content;
    }
}
