/*
 * Presents a PDF font dictionary, either a Type 0 composite font or a simple font, and builds its
 * encoding, widths and vertical metrics from the dictionary on first use. It also reads any
 * embedded font program. getEncoding is the entry point: while no encoding is set, it hands off to
 * loadDescendantFont or loadSimpleFont. These fill cidWidths, glyphWidths, cidToGid and the
 * default metrics, then call setEncoding. The three program fields are filled by loaders that only
 * read while all three are still null, so at most one is set. Width, bounds, style and mask
 * queries read these shared fields after calling getEncoding or loadFontProgram.
 */
package org.galteza.pdf2;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.BitStreamOutputStream;
import org.galteza.util.SparseArray;

final class CompositeFont extends PDFFont
{
  /**
   * For Type 0 fonts this is keyed by CID, and for simple fonts by glyph index. A missing key
   * means defaultWidth.
   */
  private SparseArray<Integer> cidWidths;
  /**
   * Filled only by loadDescendantFont: three numbers per CID, in the order they appear in W2.
   */
  private SparseArray<int[]> cidVerticalMetrics;
  /**
   * Width per single-byte code 0–255, set only by loadSimpleFont. When it is non-null,
   * getWidthForCode reads it instead of cidWidths.
   */
  private int[] glyphWidths;
  /**
   * One glyph index per CID, read from an embedded CIDToGIDMap stream. It stays null when that
   * entry is absent or is not a stream.
   */
  private int[] cidToGid;
  /**
   * Taken from DW, 1000 when DW is absent; used wherever cidWidths has no entry.
   */
  private int defaultWidth;
  /**
   * The first two numbers of DW2, or null when DW2 is absent.
   */
  private int[] defaultVerticalMetrics;
  /**
   * nameOverride takes precedence in getFontName. fontType labels the program kind: it is null
   * until decided, and "Unembedded" once a search found nothing.
   */
  private String nameOverride, fontType;
  /**
   * Glyph boxes keyed by glyph, filled and read only while synchronized on this map in getBounds2.
   */
  private SparseArray<int[]> boundsCache = new SparseArray<int[]>();
  /**
   * At most one of the three program fields is non-null, because every loader checks that all
   * three are null before reading.
   */
  private TrueTypeFile trueTypeFile;
  private CFFFile cffFile;
  private Type1Font2 type1File;

  /**
   * Converts another PDFFont by copying each of its dictionary entries into a new instance. A
   * CompositeFont or null is returned unchanged. The source gets its cache set and is flushed
   * before its entries are read.
   */
  static CompositeFont toCompositeFont(PDFFont font)
  {
      if (!(font instanceof CompositeFont) && font != null) {
          font.setCache(font.getPdf()==null ? null : font.getPdf().getCache());
          font.flush();
          CompositeFont result = new CompositeFont();
          for (Iterator it = font.cursor().iterator();it.hasNext();) {
              Map.Entry ent = (Map.Entry)it.next();
              result.put((String)ent.getKey(), (PDFObject)ent.getValue());
          }
          return result;
      } else {
          return (CompositeFont)font;
      }
  }

  /**
   * Used only by toCompositeFont, which fills the dictionary through put afterwards.
   */
  private CompositeFont()
  {
  }

 /*
  * @param dict the font dictionary
  */
  CompositeFont(PDFDictionary dict)
  {
    super(dict);
  }
  
  @Override
  PDFObject asObject() {
      return this;
  }

  /**
   * Returns the encoding already set. Otherwise it builds one: Subtype Type0 goes through the
   * descendant font, anything else through the simple-font path. It then returns what that path
   * passed to setEncoding. Because the method is synchronized, concurrent first calls do not build
   * the encoding twice.
   */
  @Override
  synchronized FontEncoding getEncoding()
  {
    FontEncoding encoding = super.getEncoding();
    if (encoding!=null) {    
      return encoding;
    }
    if (getName("Subtype").equals("Type0")) {
      loadDescendantFont();
    } else {
      loadSimpleFont();
    }
    return super.getEncoding();
  }

  /**
   * Decides which embedded program backs the font. A non-null fontType means this was already
   * decided. getEncoding runs first because the simple-font path may itself load a TrueType
   * program or mark the font as Type3. After that, the loaders are tried in order; the first that
   * finds a program wins.
   */
  private synchronized void loadFontProgram()
  {
      if (fontType!=null) {
          return;
      }
      getEncoding();
      if (fontType!=null) {
          return;
      }
      if ((trueTypeFile = loadTrueTypeFile())!=null) {
          return;
      }
      if ((cffFile = loadCFFFile())!=null) {
          return;
      }
      if ((type1File = loadType1File())!=null) {
          return;
      }
      // This also marks the search as done, so later calls return at the first check.
      fontType = "Unembedded";
  }

  @Override
  boolean isEmbedded()
  {
      loadFontProgram();
      return cffFile!=null || trueTypeFile!=null || type1File!=null;
  }

  /**
   * Scans TrueType glyph names from index 2 and stops at the first empty name or the first name
   * that fails to read. It returns false when no TrueType program can be loaded.
   */
  boolean hasEmptyGlyph()
  {
      if (loadTrueTypeFile()!=null) {
          int count = trueTypeFile.getGlyphCount();
          boolean found = false;
          for (int i=2;!found && i<count;i++) {
              try {
                  found = (trueTypeFile.getGlyphName(i).length()==0);
              } catch (IOException e) {
                  found = true;
              }
          }
          return found;
      } else {
          return false;
      }
  }

  /**
   * Load the encoding and metrics of a Type 0 font
   */
  private void loadDescendantFont()
  {
      // Only the first descendant font is used. The Encoding entry is either a predefined CMap
      // name or an embedded CMap stream; a stream that fails to parse is rethrown with a message.
      PDFArray descendants = getArray("DescendantFonts");
      PDFDictionary descendant = descendants.getStream(0);
      fontType = null;
   
      CMap encodingCMap;
      if (get("Encoding") instanceof PDFName) {
          encodingCMap = CMap.parse(getName("Encoding").getName());
      } else {
          try {
              encodingCMap = CMap.parse(getStream("Encoding").getDecodedStream());
          } catch (IOException e) {
              throw PDFObject.wrapExceptionWithMessage("Can't parse embedded CMap",e);
          }
      }
      // A name value such as Identity leaves cidToGid null; only a stream is decoded.
      if (descendant.containsKey("CIDToGIDMap") && descendant.get("CIDToGIDMap") instanceof PDFStream) {
          try {
              InputStream is = descendant.getStream("CIDToGIDMap").getDecodedStream();
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              try {
                  PDFObject.copyStream(is, baos);
              } finally {
                  is.close();
              }
              byte[] buf = baos.toByteArray();
              // Each pair of bytes is one big-endian 16-bit glyph index. For example, bytes 0x01
              // 0x2C at positions 2i and 2i+1 give cidToGid[i] = 300. An odd trailing byte is
              // dropped by the integer division.
              cidToGid = new int[buf.length/2];
              for (int i=0;i<cidToGid.length;i++) {
                  int j = ((buf[i*2]&0xff)<<8)+((buf[i*2+1]&0xff));
                  cidToGid[i] = j;
              }
          } catch (IOException e) {
              throw PDFObject.wrapException(e);
          }
      }

      CMap nativeCMap;
      // ToUnicode may be a stream, a CMap name or absent. A stream that fails to parse gives null
      // instead of an error.
      PDFObject toUnicode = get("ToUnicode");
      if (toUnicode==null) {
          nativeCMap = null;
      } else if (toUnicode instanceof PDFStream) {
          CMap cmap;
          try {
              cmap = CMap.parse(((PDFStream)toUnicode).getDecodedStream());
          } catch (IOException e) {
              cmap = null;
          }
          nativeCMap = cmap;
      } else if (toUnicode instanceof PDFName) {
          nativeCMap = CMap.parse(((PDFName)toUnicode).getName());
      } else {
          nativeCMap = null;
      }
      if (nativeCMap==null) {
          // Fall back to the predefined UCS2 CMap for the font's character collection
          PDFDictionary systemInfo = descendant.getDictionary("CIDSystemInfo");
          String registry = systemInfo.getString("Registry").getValue(PDFVersion.PDF_2);
          String ordering = systemInfo.getString("Ordering").getValue(PDFVersion.PDF_2);
          // An Identity ordering gets no fallback. Otherwise the name is built from the
          // descendant's CIDSystemInfo, e.g. Registry Adobe and Ordering Japan1 give
          // "Adobe-Japan1-UCS2". A lookup failure is only logged, which leaves nativeCMap null.
          if (!ordering.equals("Identity")) {
              try {
                  nativeCMap = CMap.parse(registry+"-"+ordering+"-UCS2");
              } catch (Exception e) {
                  PDF.logger.warning("FW2","Can't create ToUnicode for \""+getName("BaseFont").getName()+"\" from CMap "+registry+"-"+ordering+"-UCS2",e);
              }
          }
      }

      // W and W2 may be absent; both parsers return an empty array for a null spec.
      cidWidths = parseWidths(descendant.getArray("W"));
      cidVerticalMetrics = parseVerticalMetrics(descendant.getArray("W2"));
      defaultWidth = descendant.containsKey("DW") ? descendant.getNumber("DW").intValue() : 1000;
      if (descendant.containsKey("DW2")) {
          PDFArray dw2 = descendant.getArray("DW2");
          defaultVerticalMetrics = new int[] {
              dw2.getNumber(0).intValue(),
              dw2.getNumber(1).intValue()
          };
      }
      // Combines the code-to-CID Encoding CMap with the Unicode CMap, which may be null.
      setEncoding(new CIDEncodingMap(encodingCMap,nativeCMap));
  }

  /**
   * Reads a W array, which mixes two forms. In the first, "c [w1 w2 …]" gives consecutive CIDs
   * from c. In the second, "cFirst cLast w" gives one width to the whole range. For example, [10
   * [500 600] 20 22 700] yields 10→500, 11→600, and 20, 21, 22→700. A null array yields an empty
   * result.
   */
  static SparseArray<Integer> parseWidths(PDFArray widthSpec)
  {
      SparseArray<Integer> widths = new SparseArray<Integer>(256);
      for (int i=0;widthSpec!=null && i<widthSpec.size();) {
          int cid = widthSpec.getNumber(i++).intValue();
          if (widthSpec.get(i) instanceof PDFArray) {
              PDFArray array = widthSpec.getArray(i++);
              for (int j=0;j<array.size();j++) {
                  widths.put(cid+j,array.getNumber(j).intValue());
              }
          } else {
              int cid2 = widthSpec.getNumber(i++).intValue();
              Integer width = widthSpec.getNumber(i++).intValue();
              for (int j=cid;j<=cid2;j++) {
                  widths.put(j,width);
              }
          }
      }
      return widths;
  }

  /**
   * Reads a W2 array with the same two forms as W, but each entry is three numbers. In the array
   * form, the inner array is read in triples for consecutive CIDs, e.g. [5 [1 2 3 4 5 6]] gives
   * 5→{1,2,3} and 6→{4,5,6}. In the range form, all CIDs of the range share one int array object.
   */
  static SparseArray<int[]> parseVerticalMetrics(PDFArray spec)
  {
      SparseArray<int[]> metrics = new SparseArray<int[]>(256);
      for (int i=0;spec!=null && i<spec.size();) {
          int cid = spec.getNumber(i++).intValue();
          PDFObject obj = spec.get(i++);
          if (obj instanceof PDFArray) {
              PDFArray array = (PDFArray)obj;
              for (int j=0;j<array.size();) {
                  int[] m = new int[3];
                  for (int k=0;k<3;k++) {
                      m[k] = array.getNumber(j++).intValue();
                  }
                  metrics.put(cid++,m);
              }
          } else {
              int cid2 = ((PDFNumber)obj).intValue();
              int[] m = new int[3];
              for (int j=0;j<3;j++) {
                  m[j] = spec.getNumber(i++).intValue();
              }
              for (int j=cid;j<=cid2;j++) {
                  metrics.put(j,m);
              }
          }
      }
      return metrics;
  }

  /**
   * Replaces the dictionary name returned by getFontName.
   */
  void setName(String name)
  {
      nameOverride = name;
  }

  /**
   * Builds a single-byte encoding and the 256-entry width table. The steps are: take the Encoding
   * name and Differences, parse ToUnicode, pick the starting glyph names, measure how many names
   * map to Unicode, then derive the widths.
   */
  private void loadSimpleFont()
  {
    String subtype = containsKey("Subtype") ? getName("Subtype").getName() : null;
    String basefont = containsKey("BaseFont") ? getName("BaseFont").getName() : null;
    PDFDictionary descriptor = getDictionary("FontDescriptor");
    String encodingName = null;
    PDFArray differences = null;
    fontType = null;
    
    // Find the relevent /Encoding entries
    if (get("Encoding") instanceof PDFName) {
      // A name gives the base encoding directly. A dictionary contributes an optional BaseEncoding
      // plus Differences.
      encodingName = getName("Encoding").getName();
    } else if (get("Encoding") instanceof PDFDictionary) {
        PDFDictionary encoding = getDictionary("Encoding");
        if (encoding.containsKey("BaseEncoding")) {
            encodingName = encoding.getName("BaseEncoding").getName();
        }
        differences = encoding.getArray("Differences");
    }

    // An unreadable ToUnicode is logged and ignored, so the font still loads without it.
    CMap nativeCMap = null;
    if (containsKey("ToUnicode")) {
      try {
        nativeCMap = CMap.parse(getStream("ToUnicode").getDecodedStream());
      } catch (IOException e) {
          // Drop here, but log
          PDF.logger.warning("FW1","Possibly corrupt ToUnicode for \""+basefont+"\"",e);
      }
    }

    String[] stringNames;
    int[] nameIndexes;
    FontEncoding encoding;
    
    // Flags bit 3 is the Symbolic flag of the font descriptor, which decides how the TrueType cmap
    // is matched. The descriptor is non-null here, because loadTrueTypeFile only returns a program
    // found through it.
    if (loadTrueTypeFile()!=null) {
      boolean isSymbolic = PDFObject.testBit(descriptor.getNumber("Flags").intValue(), 3);
      nameIndexes = trueTypeFile.mapCodes(encodingName, isSymbolic, !isSymbolic, differences);
      stringNames = trueTypeFile.buildEncoding(isSymbolic, nameIndexes, encodingName, differences);
      encoding = CIDFontEncoding.createEncoding(nameIndexes, nativeCMap, stringNames);
    } else {
      // Starting names come from the embedded Type 1 or CFF program. Without one, they come from
      // the ZapfDingbats or Symbol name tables, or by Subtype. Type3 starts with 256 null names
      // and sets fontType.
      String[] codeNames;
      String[] builtinEncoding = null;
      Map glyphToUnicode = FontEncoding.GLYPH_TO_UNICODE;
      if (loadType1File()!=null) {
        codeNames = type1File.getGlyphNames();
        builtinEncoding = type1File.getEncoding();
      } else if (loadCFFFile()!=null) {
        codeNames = cffFile.getGlyphNames();
        builtinEncoding = cffFile.getEncoding();
      } else if ("ZapfDingbats".equals(basefont)) {
        codeNames = FontEncoding.ZAPF_NAMES;
        glyphToUnicode = FontEncoding.ZAPF_GLYPH_TO_UNICODE;
      } else if ("Symbol".equals(basefont)) {
        codeNames = FontEncoding.SYMBOL_NAMES;
      } else {
          if ("TrueType".equals(subtype)) {
            codeNames = FontEncoding.WIN_ANSI_NAMES;
          } else if ("Type3".equals(subtype)) {
            codeNames = new String[256];
            fontType = "Type3";
          } else {
            codeNames = FontEncoding.STANDARD_NAMES;
          }
      }

      // The ToUnicode map is only used for embedded or Type3 fonts
      if (!(type1File!=null || cffFile!=null || trueTypeFile!=null || "Type3".equals(fontType))) {
        nativeCMap = null;
      }
      // A named base encoding replaces the starting names, even for an embedded program.
      // createNames then overlays Differences on the result.
      if ("WinAnsiEncoding".equals(encodingName)) {
          codeNames = FontEncoding.WIN_ANSI_NAMES;
      } else if ("MacRomanEncoding".equals(encodingName)) {
          codeNames = FontEncoding.MAC_ROMAN_NAMES;
      } else if ("MacExpertEncoding".equals(encodingName)) {
          codeNames = FontEncoding.MAC_EXPERT_NAMES;
      }
      codeNames = CIDFontEncoding.createNames(codeNames, differences);
      // With no ToUnicode, counts how many named codes have a known Unicode value. If count is 0,
      // hits/count is NaN, the comparison below is false, and no guessing happens.
      if (nativeCMap==null) {
        int count=0, hits = 0;
        for (int i=0;i<256;i++) {
            if (codeNames[i]!=null) {
                count++;
                if (glyphToUnicode.get(codeNames[i])!=null) {
                    hits++; 
                }
            }
        }
        // If hardly any glyph names are recognised, guess the characters instead
        if (((float)hits/count) < 0.1) {
            // Builds a replacement map with the known entries plus guesses. When the Type1Guess
            // property is "Preview", the guess is the number after the first character of the
            // name, e.g. "g65" gives 'A'. Names without such a number get no entry. Otherwise the
            // code position itself is used, e.g. code 65 gives "A".
            Map saved = glyphToUnicode;
            glyphToUnicode = new HashMap();
            for (int i=0;i<256;i++) {
                if (codeNames[i]!=null) {
                    String s = (String)saved.get(codeNames[i]);
                    if (s==null) {
                        if ("Preview".equals(PDF.getPropertyManager().getProperty("Type1Guess"))) {
                            // Take the character from the number following the first letter of the glyph name
                            try {
                                s = Character.toString((char)Integer.parseInt(codeNames[i].substring(1)));
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            s = Character.toString((char)i);
                        }
                    }
                    if (s!=null) {
                        glyphToUnicode.put(codeNames[i], s);
                    }
                }
            }
        }
      }
      // The program's built-in encoding is passed on when an embedded Type 1 or CFF program
      // provided one.
      if (builtinEncoding!=null) {
        encoding = CIDFontEncoding.createEncoding(codeNames, nativeCMap, builtinEncoding, glyphToUnicode);
      } else {
        encoding = CIDFontEncoding.createEncoding(codeNames, nativeCMap, glyphToUnicode);
      }
    }
    // Codes without a width in the Widths array get the MissingWidth
    int missing = (descriptor==null || !descriptor.containsKey("MissingWidth")) ? 0 : descriptor.getNumber("MissingWidth").intValue();    
    // Integer.MAX_VALUE marks codes the Widths array does not cover. Real, nonzero widths are
    // copied into cidWidths under their glyph index, skipping index 0, so getCIDWidth answers by
    // glyph index. Marked codes then take MissingWidth, or 0 when the descriptor lacks it.
    glyphWidths = computeGlyphWidths(encoding);
    cidWidths = new SparseArray<Integer>();
    for (int i=0;i<256;i++) {
      int width = glyphWidths[i];
      if (width!=0 && width!=Integer.MAX_VALUE) {
          int idx = encoding.getGlyphIndex(i);
          if (idx!=0) {
              cidWidths.put(idx, width);
          }
      }
      if (width==Integer.MAX_VALUE) {
          glyphWidths[i] = missing;
      }
    }
    setEncoding(encoding);
  }
  
  /**
   * Without Widths, looks up BaseFont among the standard fonts and takes each code's width through
   * its glyph name; codes whose name is unknown there stay 0. With Widths, every code starts at
   * Integer.MAX_VALUE, and entries fill from FirstChar, scaled by FontMatrix[0]·1000. For example,
   * FirstChar 32, Widths [250 333] and FontMatrix [0.001 …] give widths[32]=250 and
   * widths[33]=333. A FontMatrix of 0.01 would turn 50 into 500.
   */
  private int[] computeGlyphWidths(FontEncoding encoding) {
    int[] widths = new int[256];
    PDFArray awidths = getArray("Widths");
    if (awidths==null) {
        StandardFont map = StandardFont.lookup(getName("BaseFont").getName());
        if (map!=null) {
            for (int i=0;i<256;i++) {
                String name = encoding.getNameForCode(encoding.getGlyphIndex(i));
                int code = map.getEncoding().getGlyphForName(name);
                if (code!=0) {
                    widths[i] = map.getCIDWidth(code);
                }
            }
        } else {
            PDF.logger.warning("FW3", "No Widths array for "+getName("BaseFont"));
        }
    } else {
        int start = containsKey("FirstChar") ? getNumber("FirstChar").intValue() : 0;
        float scale = containsKey("FontMatrix") ? getArray("FontMatrix").getNumber(0).floatValue() * 1000 : 1f;
        for (int i=0;i<256;i++) {
            widths[i] = Integer.MAX_VALUE;
        }
        for (int i=0;i<awidths.size();i++) {
            // Adding in long keeps a large FirstChar from overflowing; codes outside 0–255 are
            // skipped.
            long code = (long)i + start;
            if (code >= 0 && code < widths.length) {
                widths[(int)code] = Math.round(awidths.getNumber(i).floatValue() * scale);
            }
        }
    }
    return widths;
  }
  
  /**
   * Vertical only when the encoding is a CID map whose CMap has writing mode 1; simple fonts
   * always count as horizontal.
   */
  @Override
  public boolean isHorizontal() {
    FontEncoding encoding = getEncoding();
    if (encoding instanceof CIDEncodingMap) {
        CMap mapping = ((CIDEncodingMap)encoding).getMapping();
        return (mapping.getWritingMode()!=1);
    }
    return true;
  }

  /**
   * A Type 0 font keeps its descriptor in the first descendant font.
   */
  PDFDictionary getFontDescriptor() 
  {
    return containsKey("DescendantFonts") ? getArray("DescendantFonts").getStream(0).getDictionary("FontDescriptor") : getDictionary("FontDescriptor");
  }

  /**
   * Returns the first of FontFile, FontFile2 and FontFile3 that the descriptor contains, or null.
   */
  @Override
  PDFStream getFontFile()
  {
    PDFDictionary descriptor = getFontDescriptor();
    if (descriptor==null) {
        return null;
    } else if (descriptor.containsKey("FontFile")) {
        return descriptor.getStream("FontFile");
    } else if (descriptor.containsKey("FontFile2")) {
        return descriptor.getStream("FontFile2");
    } else if (descriptor.containsKey("FontFile3")) {
        return descriptor.getStream("FontFile3");
    } else {
        return null;
    }
  }

  @Override
  PDFFont getBaseFont()
  {
    return this;
  }

  /**
   * For a CIDFontEncoding, writes the glyph for c into a small capturing stream and uses the first
   * byte as the code. Any exception while writing falls back to the superclass width. Other
   * encodings use the superclass; if that throws for character 32, getCIDWidth(20) is returned
   * instead.
   */
  @Override
  public int getCharWidth(int c)
  {
      FontEncoding encoding = getEncoding();
    if (encoding instanceof CIDFontEncoding) {
        final int[] bytes = new int[2];
        try {
            encoding.writeGlyph(encoding.getGlyphForChar(c), new OutputStream() {
                int i = 0;
                public void write(int c) {
                    bytes[i++] = c;
                }
            });
        } catch (Exception e) {
            return super.getCharWidth(c);
        }
        return getWidthForCode(bytes[0]);
    } else {
        try {
            return super.getCharWidth(c);
        } catch (RuntimeException e) {
            if (c==32) {
                return getCIDWidth(20);
            } else {
                throw e;
            }
        }
    }
  }

  /**
   * A simple font indexes glyphWidths directly by its code, 0–255. A Type 0 font maps the code to
   * a CID and looks up cidWidths, falling back to defaultWidth.
   */
  @Override
  int getWidthForCode(int code)
  {
      if (glyphWidths!=null) {
          return glyphWidths[code];
      }
      int idx = getEncoding().getGlyphIndex(code);
      Integer w = cidWidths.get(idx);
      return w==null ? defaultWidth : w;
  }

  /**
   * Starts from {half the CID width, 880, 0, −1000}. A W2 entry overwrites slots 3, 0 and 1 with
   * its three numbers in order; otherwise DW2 overwrites slots 1 and 3. Slot 2 is always 0. For
   * example, CID width 1000 with no W2 and DW2 [880 −1000] gives {500, 880, 0, −1000}.
   */
  @Override
  int[] getVerticalMetrics(int code)
  {
      int cid = getEncoding().getGlyphIndex(code);
      int[] m = new int[] {
          getCIDWidth(cid)/2,
          880,
          0,
          -1000
      };
      int[] p = cidVerticalMetrics.get(cid);
      if (p!=null) {
          m[3] = p[0];
          m[0] = p[1];
          m[1] = p[2];
      } else if (defaultVerticalMetrics!=null) {
          m[1] = defaultVerticalMetrics[0];
          m[3] = defaultVerticalMetrics[1];
      }
      return m;
  }

  @Override
  int getCIDWidth(int cid)
  {
      Integer w = cidWidths.get(cid);
      return w==null ? defaultWidth : w;
  }

  @Override
  protected int getCIDKerning(int cid1, int cid2)
  {
      return 0;
  }

  /**
   * Scales font units to a 1000-unit em with integer division. For example, top 1638 at 2048 units
   * per em gives 1638000/2048 = 799.
   */
  @Override
  protected int getCIDTop(int cid)
  {
      if (trueTypeFile!=null) {
          return trueTypeFile.getTop(cid) * 1000 / trueTypeFile.getUnitsPerEm();
      }
      return 850;
  }

  @Override
  protected int getCIDBottom(int cid)
  {
      if (trueTypeFile!=null) {
          return trueTypeFile.getBottom(cid) * 1000 / trueTypeFile.getUnitsPerEm();
      }
      return -150;
  }

  /**
   * Without a descriptor, judges by the name's suffix. With one, reads Flags bit 7 (Italic), and
   * an absent Flags gives false.
   */
  @Override
  boolean isItalic()
  {
      PDFDictionary d = getFontDescriptor();
      if (d==null) {
          String name = getBaseName().toLowerCase();
          return name.endsWith("italic") || name.endsWith("oblique");
      } else {
          return !d.containsKey("Flags") ? false :
                PDFObject.testBit(d.getNumber("Flags").intValue(), 7); 
          
      }
  }
  
  @Override
  boolean isSerif()
  {
      // Flags bit 2 is the Serif flag; without a descriptor, only names starting "times-" count.
      PDFDictionary d = getFontDescriptor();
      if (d==null) {
          String name = getBaseName().toLowerCase();
          return name.startsWith("times-");
      } else {
          return !d.containsKey("Flags") ? false :
                PDFObject.testBit(d.getNumber("Flags").intValue(), 2); 
          
      }
  }

  /**
   * Judged by the BaseFont name alone, since the descriptor is not consulted.
   */
  @Override
  boolean isBold()
  {
      String name = getBaseName().toLowerCase();
      return name.endsWith("bold") || name.endsWith("bolditalic") || name.endsWith("boldoblique");
  }

  @Override
  public boolean isMonospace()
  {
      // Flags bit 1 is the FixedPitch flag; without a descriptor, only Courier names count.
      PDFDictionary d = getFontDescriptor();
      if (d==null) {
          String name = getBaseName().toLowerCase();
          return name.equals("courier") || name.startsWith("courier-");
      } else {
          return !d.containsKey("Flags") ? false :
                PDFObject.testBit(d.getNumber("Flags").intValue(), 1); 
          
      }
  }
  
  /**
   * Descriptor values are in thousandths of an em and are truncated by intValue. Any failure, such
   * as a missing descriptor or entry, returns the default.
   */
  @Override
  public float getAscender()
  {
      try {
          return getFontDescriptor().getNumber("Ascent").intValue() / 1000f;
      } catch (Exception e) {
          return 0.800f;
      }
  }

  @Override
  public float getDescender()
  {
      try {
          return getFontDescriptor().getNumber("Descent").intValue() / 1000f;
      } catch (Exception e) {
          return -0.2f;
      }
  }

  @Override
  public float getXHeight()
  {
      try {
          return getFontDescriptor().getNumber("XHeight").intValue() / 1000f;
      } catch (Exception e) {
          return 0.5f;
      }
  }
  
  @Override
  String getFontName()
  {
      // The override wins; otherwise Name if present, else BaseFont.
      return nameOverride!=null ? nameOverride : getName(containsKey("Name") ? "Name" : "BaseFont").getName();
  }

  @Override
  public float getDefaultLeading() {
    return 1.2f;
  }

  @Override
  public float getStrikeoutThickness() {
    return 0.05f;
  }

  @Override
  public float getStrikeoutPosition() {
    return 0.26f;
  }

  @Override
  public float getSubscriptSize() {
    return 0.7f;
  }

  @Override
  public float getSuperscriptPosition() {
    return 0.7f;
  }
  
  @Override
  public float getSubscriptPosition() {
    return -0.22f;
  }
  
  @Override
  public float getUnderlineThickness() {
    return 0.05f;
  }
  
  @Override
  public float getUnderlinePosition() {
    return -0.1f;
  }

  @Override
  public int getKerning(int a, int b) {
    return 0;
  }
  
  /**
   * Returns {top, right, bottom, left} in a 1000-unit em, computed once per glyph and cached.
   * TrueType values are scaled by units per em with rounding. Type 1 bounds are used in reverse
   * order. A CFF glyph is mapped from CID when the font is CID-keyed, and its outline is
   * transformed by 1000·FontMatrix before its bounding rectangle is taken. Without a program, the
   * superclass result is cached too.
   */
  @Override
  int[] getBounds2(int c) {
    loadFontProgram();
    synchronized(boundsCache) {
        int[] bounds = boundsCache.get(c);
        if (bounds == null) {
          if (trueTypeFile!=null) {
              boundsCache.put(c, bounds = new int[4]);
              int unitsPerEm = trueTypeFile.getUnitsPerEm();
              bounds[0] = Math.round((trueTypeFile.getTop(c) * 1000.0f) / unitsPerEm);
              bounds[1] = Math.round((trueTypeFile.getRight(c) * 1000.0f) / unitsPerEm);
              bounds[2] = Math.round((trueTypeFile.getBottom(c) * 1000.0f) / unitsPerEm);
              bounds[3] = Math.round((trueTypeFile.getLeft(c) * 1000.0f) / unitsPerEm);
          } else if (type1File!=null) {
              int[] abounds = type1File.getGlyphBounds(c);
              boundsCache.put(c, bounds = new int[] { abounds[3], abounds[2], abounds[1], abounds[0] });
          }
          else if (cffFile!=null) {
              boundsCache.put(c, bounds = new int[4]);
              int g = cffFile.isCidKeyed() ? cffFile.mapCid(c) : c;
              AffineTransform at = AffineTransform.getScaleInstance(1000,1000);
              at.concatenate(cffFile.getFontMatrix());
              Rectangle r = new GlyphOutline(cffFile,g).getShape().createTransformedShape(at).getBounds();
              // The rectangle's y is its lowest coordinate, so y + height gives the top.
              bounds[0] = r.y + r.height;
              bounds[1] = r.x + r.width;
              bounds[2] = r.y;
              bounds[3] = r.x;
          } else {
            boundsCache.put(c, bounds = super.getBounds2(c));
          }
        }
        return bounds;
    }
  }

  String getFontType() {
      loadFontProgram();
      return fontType;
    }

    /**
     * Merge the widths of another font into this one
     * @param map the widths of the glyphs in the embedded font, keyed on glyph index
     * @return a description of the conflict if the widths can't be merged, or null
     */
    String mergeWith(CompositeFont font, Map<Integer, Integer> map) {
        // Drops the parsed programs and starts the kept-glyph set with every glyph index in map.
        trueTypeFile = null;
        cffFile = null;
        type1File = null;
        BitSet keepglyphs = new BitSet();
        for (Iterator<Integer> it = map.keySet().iterator();it.hasNext();) {
            keepglyphs.set(it.next());
        }
        FontEncoding encoding = getEncoding();
        // Simple-font branch: differing nonzero widths for the same code are a conflict. A width
        // present only in the other font is adopted and its glyph kept, e.g. code 65 with w1=0 and
        // w2=722 sets glyphWidths[65]=722.
        if (glyphWidths!=null) {
            for (int i=0;i<256;i++) {
                int w1 = glyphWidths[i];
                int w2 = font.glyphWidths[i];
                int idx = encoding.getGlyphIndex(i);
                if (w1!=0 && w2!=0 && w1!=w2) {
                    return "fw: inconsistant widths on merge: name="+getBaseName()+" code="+i+" w1="+w1+" w2="+w2+" (font has "+map.get(idx)+")";
                } else if (w1==0 && w2!=0) {
                    glyphWidths[i] = w2;
                    cidWidths.put(idx, w2);
                    keepglyphs.set(idx);
                }
            }
        } else {
            // Type 0 branch: keeps every CID this font already has a width for, then reconciles
            // each CID of the other font. Equal widths are skipped. If the other width is 0, this
            // font's width stands; if this font has none, the other width is taken.
            for (SparseArray.Iterator it = cidWidths.iterator();it.next();) {
                keepglyphs.set((int)it.getKey());
            }
            for (SparseArray.Iterator it = font.cidWidths.iterator();it.next();) {
                int key = (int)it.getKey();
                int w1 = cidWidths.get(key)==null ? 0 : cidWidths.get(key);
                int w2 = (Integer)it.getValue();
                if (w1==w2) {
                    continue;
                } else if (w2==0) {
                    w2 = w1;
                } else if (w1!=0) {
                    // When both widths are nonzero and differ, the program's width in map decides.
                    // This font's width wins if it is within 1 unit of it, the other's if that is
                    // within 1, and otherwise it is a conflict. For example, w1=500, w2=502 and
                    // program width 501 keep 500. Without a map entry, the other width is taken.
                    Integer nativeWidth = map.get(key);
                    if (nativeWidth!=null) {
                        if (Math.abs(w1-nativeWidth)<=1) {
                            w2 = w1;
                        } else if (Math.abs(w2-nativeWidth)>1) {
                            return "fw: inconsistant widths on merge: name="+getBaseName()+" cid="+key+" w1="+w1+" w2="+w2+" but font has "+nativeWidth;
                        }
                    }
                }
                if (w1!=w2) {
                    cidWidths.put(key,w2);
                    keepglyphs.set(key);
                }
            }
        }
        // Passes the accumulated glyph set on; a null return means the merge succeeded.
        setMissingGlyphs(keepglyphs);
        return null;
    }

    /**
     * Reads only while no program is loaded. FontFile2 is checked before FontFile3 and counts as
     * TrueType. A FontFile3 is accepted as OpenType without checking when its Subtype is
     * CIDFontType2 or OpenType; otherwise only when its first four bytes are "OTTO". mark and
     * reset rewind the stream so the parser sees those bytes.
     */
    synchronized TrueTypeFile loadTrueTypeFile() {
      if (trueTypeFile==null && cffFile==null && type1File==null) {
          InputStream is = null;
          PDFDictionary descriptor = getFontDescriptor();
          if (descriptor!=null) {
              PDFStream fontfile;
              if ((fontfile = descriptor.getStream("FontFile2")) != null) {
                  is = fontfile.getDecodedStream();
                  fontType = "TrueType";
              } else if ((fontfile = descriptor.getStream("FontFile3")) != null) {
                  is = fontfile.getDecodedStream();
                  fontType = "OpenType";
  
                  // Without a matching Subtype, only accept streams starting with "OTTO"
                  PDFName subtype = fontfile.getDict().getName("Subtype");
                  if (subtype==null || (!subtype.equals("CIDFontType2") && !subtype.equals("OpenType"))) {
                      try {
                          is = new BufferedInputStream(is);
                          is.mark(4);
                          if (!(is.read()=='O' && is.read()=='T' && is.read()=='T' && is.read()=='O')) {
                              is.close();
                              is = null;
                              fontType = null;
                          } else {
                              is.reset();
                          }
                      } catch (IOException e) {
                          throw PDFObject.wrapExceptionWithMessage("Unable to read OpenType Font",e);
                      }
                  }
              }
          }
          // The stream is closed after parsing whether or not it succeeds; read errors are
          // rethrown with a message.
          if (is!=null) {
              try {
                  trueTypeFile = new TrueTypeFile(is, false);
              } catch (IOException e) {
                  throw PDFObject.wrapExceptionWithMessage("Unable to read OpenType Font",e);
              } finally {
                  try {
                      is.close();
                  } catch (IOException e) {}
              }
          }
      }
      return trueTypeFile;
    }

    /**
     * Reads a FontFile3 only when its Subtype is Type1C or CIDFontType0C, and only while no
     * program is loaded.
     */
    synchronized CFFFile loadCFFFile() {
        if (trueTypeFile==null && cffFile==null && type1File==null) {
            InputStream is = null;
            PDFDictionary descriptor = getFontDescriptor();
            PDFStream fontfile;
            if (descriptor!=null && (fontfile = descriptor.getStream("FontFile3")) != null) {
                PDFName subtype = fontfile.getDict().getName("Subtype");
                if (subtype!=null && (subtype.equals("Type1C") || subtype.equals("CIDFontType0C"))) {
                    is = fontfile.getDecodedStream();
                    fontType = "Compact";
                }
            }
            if (is!=null) {
                try {
                    cffFile = new CFFFile(is);
                } catch (IOException e) {
                    throw PDFObject.wrapExceptionWithMessage("Unable to read CFF Font",e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
            }
        }
        return cffFile;
    }
      
    /**
     * Reads FontFile from this dictionary's own FontDescriptor rather than through
     * getFontDescriptor. An MMType1 Subtype is labelled MultipleMaster. Both I/O and PostScript
     * parse errors are rethrown.
     */
    synchronized Type1Font2 loadType1File() {
        if (trueTypeFile==null && cffFile==null && type1File==null) {
            InputStream is = null;
            PDFDictionary descriptor = getDictionary("FontDescriptor");
            if (descriptor!=null && descriptor.containsKey("FontFile")) {
                is = descriptor.getStream("FontFile").getDecodedStream();
                try {
                    type1File = new Type1Font2(is);
                    String subtype = containsKey("Subtype") ? getName("Subtype").getName() : null;
                    fontType = "MMType1".equals(subtype) ? "MultipleMaster" : "Type1";
                } catch (IOException e) {
                    throw PDFObject.wrapExceptionWithMessage("Unable to read Type1 Font",e);
                } catch (PostScript.ParseException e) {
                    throw PDFObject.wrap("Unable to read Type1 Font",e);
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
            }
        }
        return type1File;
    }

    /**
     * Null for simple fonts and whenever the descendant has no CIDToGIDMap stream.
     */
    int[] getCIDToGid()
    {
      getEncoding(); // loads cidToGid
      return cidToGid;
    }

    @Override
    boolean isVertical()
    {
        return false;
    }

    float getUnitScale() {
        return 1;
    }

    /**
     * Writes one bit per glyph: for CFF, set when the charstring has any nonzero byte; for
     * TrueType, set when glyph data is non-null. A glyph that fails to read gets a clear bit. With
     * neither program, the result is an empty array; a font that is not Type 0 gives null.
     */
    byte[] getGlyphMask() {
        if (!getName("Subtype").equals("Type0")) {
            // Only Type 0 fonts have a glyph mask
            return null;
        }

        loadFontProgram();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BitStreamOutputStream bsos = new BitStreamOutputStream(baos);

        if (cffFile!=null) {
            int count = cffFile.getCharStringCount();
            for (int i=0;i<count;i++) {
                boolean isWhite = false;
                InputStream is = null;
                try {
                    is = cffFile.getCharString(cffFile.isCidKeyed() ? cffFile.mapCid(i) : i);
                    // Stops at the first nonzero byte or at the end of the charstring.
                    while (!isWhite) {
                        int b = is.read();
                        if (b<0) {
                            break;
                        } else {
                            isWhite |= (b!=0);
                        }
                    }
                    is.close();
                } catch (Exception e) {
                } finally {
                    if (is!=null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                }
                try {
                    bsos.write(isWhite);
                } catch (IOException e) {
                }
            }
        } else if (trueTypeFile!=null) {
            int count = trueTypeFile.getGlyphCount();
            for (int i=0;i<count;i++) {
                boolean isWhite = false;
                try {
                    isWhite = trueTypeFile.getGlyphData(i)!=null;
                } catch (Exception e) {
                }
                try {
                    bsos.write(isWhite);
                } catch (IOException e) {
                }
            }
        }
        try {
            // Closing the bit stream writes any partly filled last byte to baos before the bytes
            // are taken.
            bsos.close();
        } catch (IOException e) {
        }
        return baos.toByteArray();
    }
}
