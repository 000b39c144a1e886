/*
 * Adapts an embedded OpenType font program to java.awt.Font so Java2D can lay out and draw its
 * glyphs. Characters are mapped to glyph indexes by the program's getGlyphIndex, or glyph codes
 * are remapped through glyphMap. The result is wrapped in an OpenTypeGlyphVector, which asks the
 * program for advances and outlines. The axes object goes with each metric and outline request and
 * also supplies the style name, boldness and italic angle. Derived fonts are clones with their own
 * transform and size; several text-measurement methods of Font throw
 * UnsupportedOperationException.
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
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * <p>A Font class for a true-type embedded font</p>
 *
 */
class OpenTypeAwtFont extends Font implements Cloneable 
{

  /**
   * Size reported by getSize2D and passed to each glyph vector. It starts at 1 and is changed only
   * on a clone, through deriveFont(float).
   */
  private float size;
  /**
   * Optional remap from glyph codes to glyph indexes used by createGlyphVector(int[]); null means
   * the codes already are glyph indexes.
   */
  private int[] glyphMap;
  private AffineTransform transform;
  
  private final OpenTypeFontProgram fontData;
  private final OpenTypeFont.Axes axes;

  OpenTypeAwtFont(OpenTypeFontProgram fontData, int[] glyphMap, OpenTypeFont.Axes axes) 
  {
    super((Map) null);
    this.fontData = fontData;
    this.size = 1;
    this.glyphMap = glyphMap;
    this.axes = axes;
    this.transform = new AffineTransform();
  }
  
  public boolean equals(Object o) 
  {
    if (!(o instanceof OpenTypeAwtFont))
      return false;
    OpenTypeAwtFont other = (OpenTypeAwtFont) o;
    if (other.fontData != this.fontData)
      return false;
    // Different axes or glyphMap objects make fonts unequal even if their contents match.
    if (other.axes != this.axes || other.glyphMap != this.glyphMap)
      return false;
    if (other.size != this.size)
      return false;
    if (this.transform != null)
    {
      if (!this.transform.equals(other.transform))
        return false;
    }
    else
    {
      if (other.transform != null)
        return false;
    }
    // DRAWTODO font.equals check others?
    return true;
  }
  
  public int hashCode() 
  {
    // DRAWTODO font.hashCode check others? ?
    int result = fontData.hashCode();
    result ^= Float.floatToIntBits(size);
    // Identity hashes mirror the reference checks in equals, so equal fonts hash alike.
    result = 31 * result + System.identityHashCode(axes);
    result = 31 * result + System.identityHashCode(glyphMap);
    result ^= transform==null?0:transform.hashCode();
    return result;
  }
  
  public int canDisplayUpTo(String str)
  {
    // return index offset from start of first char
    // that can't be displayed or -1

    int i;
    final int limit = str.length();
    for(i=0; i<limit; i++) 
    {
        char c=str.charAt(i);
        if (this.canDisplay(c))
          continue;

        if (!Character.isHighSurrogate(c))
          return i;
        // A high surrogate that fails on its own is checked as its full code point, where glyph
        // index 0 means missing. On success the extra increment skips the low surrogate.
        if (fontData.getGlyphIndex(str.codePointAt(i)) == 0)
          return i;
        // Increment offset to account for 2-char unicode
        i++;
    }

    return -1; // default
  }
  
  public boolean canDisplay(char c) 
  {
    // Glyph index 0 is the "missing glyph"
      return fontData.getGlyphIndex(c) != 0;
  }
  
  public String getFamily() 
  {
      return fontData.getFamilyName();
  }
  
  public String getFamily(Locale l) 
  {
      return getFamily();
  }
  
  public String getFontName() 
  {
    // Appends the style name from the axes when there is one, e.g. base "Serif" and style "Bold"
    // give "Serif Bold".
    String base = fontData.getBaseName();
    String style = axes.getStyleName();
    if (style==null)
      return base;
    else
      return base + " " + style;
  }
  
  public String getFontName(Locale l) 
  {
      return getFontName();
  }

  public float getItalicAngle() 
  {
      return fontData.getItalicAngle(axes);
  }

  public String getName() 
  {
      return getFontName();
  }

  public int getNumGlyphs() 
  {
      return fontData.getNumGlyphs();
  }

  public String getPSName() 
  {
    // DRAWTODO font - check in PDF spec for this.
      return fontData.getPostScriptName();
  }

  private Shape getGlyphShape(int glyphIndex) 
  {
    return fontData.getGlyphShape(glyphIndex, axes);
  }
  
  public GlyphVector createGlyphVector(FontRenderContext frc, String str) 
  {
    // Maps each UTF-16 char on its own, so a surrogate pair gives two entries. Indexes go straight
    // to the vector without glyphMap, and unmapped chars keep the index the program returns, 0 for
    // missing.
    int[] glyph = new int[str.length()];
    for (int i=0;i<glyph.length;i++)
    {
      char c = str.charAt(i);
      int g = fontData.getGlyphIndex(c);
      glyph[i] = g;
    }    
    return new OpenTypeGlyphVector(this, glyph, size, frc);
  }

  public GlyphVector createGlyphVector(FontRenderContext frc, char[] chars) 
  {
    int[] glyph = new int[chars.length];
    for (int i=0;i<glyph.length;i++)
      glyph[i] = fontData.getGlyphIndex(chars[i]);
    return new OpenTypeGlyphVector(this, glyph, size, frc);
  }

  public GlyphVector createGlyphVector(FontRenderContext frc, int[] glyphCodes) 
  {
    int[] gids;
    if (glyphMap!=null)
    {
      gids = new int[glyphCodes.length];
      for (int i=0;i<glyphCodes.length;i++)
      {
        int code = glyphCodes[i];
        // Codes past the end of glyphMap become glyph 0, e.g. code 300 with a 256-entry map.
        gids[i] = (code<glyphMap.length)?glyphMap[code]:0;
      }
    }
    else
    {
      gids = glyphCodes;
    }
    return new OpenTypeGlyphVector(this, gids, size, frc);
  }

  public GlyphVector createGlyphVector(FontRenderContext frc, CharacterIterator i) 
  {
    throw new UnsupportedOperationException();
  }

  // Not guaranteed to copy cached data
  public Object clone() 
  {
    OpenTypeAwtFont font = null;
    try 
    {
        font = (OpenTypeAwtFont)super.clone();
      // Copied so deriveFont can concatenate onto the clone without changing this font. Other
      // fields, including glyphMap and axes, stay shared.
      font.transform = new AffineTransform(this.transform);
    }
    catch (CloneNotSupportedException think) { } // Should be impossible
    return font;
  }

  public Font deriveFont(AffineTransform trans) 
  {
      OpenTypeAwtFont font = (OpenTypeAwtFont)clone();
      font.transform.concatenate(trans);
      return font;
  }

  public Font deriveFont(float newScale) 
  {
      OpenTypeAwtFont font = (OpenTypeAwtFont)clone();
      font.size = newScale;
      return font;
  }

  /**
   * The style argument is ignored and a plain copy is returned.
   */
  public Font deriveFont(int unused) 
  {
      return (OpenTypeAwtFont)clone();
  }

  public Font deriveFont(int unused, AffineTransform trans) 
  {
      return this.deriveFont(trans);
  }

  public Font deriveFont(int unused, float f) 
  {
      return this.deriveFont(f);
  }


    public Font deriveFont(Map map) { throw new UnsupportedOperationException(); }
    public Map<TextAttribute,?> getAttributes() { return Collections.emptyMap(); }
    public AttributedCharacterIterator.Attribute[] getAvailableAttributes() { throw new UnsupportedOperationException(); }
    public byte getBaselineFor(char c) { throw new UnsupportedOperationException(); }
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public LineMetrics getLineMetrics(String str, FontRenderContext frc) { 
        return getLineMetrics(str, 0, str.length(), frc);
    }
    /**
     * Delegates to the char-array form, which throws UnsupportedOperationException.
     */
    public LineMetrics getLineMetrics(String str, int beginIndex, int limit, FontRenderContext frc) {
        return getLineMetrics(str.toCharArray(), beginIndex, limit, frc);
    }
    public Rectangle2D getMaxCharBounds(FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public int getMissingGlyphCode() { return 0; }
    public int getSize() { return (int) size; }
    public float getSize2D() { return size; }
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public Rectangle2D getStringBounds(String str, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, FontRenderContext frc) { throw new UnsupportedOperationException(); }
    public int getStyle() { return 0; }
    public AffineTransform getTransform() { return transform; }
    public boolean hasUniformLineMetrics() { return fontData.hasUniformLineMetrics(); }
    public boolean isBold() { return fontData.isBold(axes); }
    public boolean isItalic() { return getItalicAngle()!=0; }
    /**
     * Plain means neither bold nor italic for the current axes.
     */
    public boolean isPlain() { return (!isBold() && !isItalic()); }
    public boolean isTransformed() { return ((transform==null)?false:(transform.isIdentity()==false)); }
   
    public GlyphVector layoutGlyphVector(FontRenderContext frc, char[] chars, int start, int limit, int flags) { throw new UnsupportedOperationException(); }


  /**
   * Our implementation of a GlyphVector 
   */
  private static class OpenTypeGlyphVector extends BaseGlyphVector
  {
    OpenTypeGlyphVector(OpenTypeAwtFont font, int[] glyphCodes, float size, FontRenderContext frc) 
    {
        super(font, glyphCodes, size, frc);
    }

    @Override
    float getAdvance(int glyphCode)
    {
      // Code 0, or a code at or past getNumGlyphs(), flags missing glyphs and advances nothing.
      // Other codes are scaled to ems, e.g. an advance of 1024 with 2048 units per em gives 0.5.
      if (glyphCode==0 || glyphCode >= font.getNumGlyphs())
      {
        setMissingGlyphs();
        return 0f;
      }
      else
      {
        OpenTypeAwtFont openTypeFont = (OpenTypeAwtFont) font;
        return (float)openTypeFont.fontData.getGlyphAdvance(glyphCode, openTypeFont.axes)/openTypeFont.fontData.getUnitsPerEm();
      }
    }

    @Override
    Shape getGlyphShape(int glyphCode) 
    {
      Shape ret = null;
      if (glyphCode>0 && glyphCode < font.getNumGlyphs())
      {
        OpenTypeAwtFont openTypeFont = (OpenTypeAwtFont) font;
        ret = openTypeFont.getGlyphShape(glyphCode);
      }
      // Falls back to glyph 0's outline when the code is out of range or the program returns no
      // shape for it; the vector is flagged as having missing glyphs in both cases.
      if (ret==null)
      {
        setMissingGlyphs();
        // retry with index 0
        OpenTypeAwtFont openTypeFont = (OpenTypeAwtFont) font;
        ret = openTypeFont.getGlyphShape(0);
      }

      return ret;
    }
  }

  /**
   * Returns the advance in PDF thousandths of an em, with negative indexes treated as glyph 0,
   * e.g. 1024 units at 2048 units per em gives 500.
   */
  float getGlyphWidth(int gid) 
  {
    return fontData.getGlyphAdvance((gid<0)?0:gid, axes)*1000f/fontData.getUnitsPerEm();
  }

}
