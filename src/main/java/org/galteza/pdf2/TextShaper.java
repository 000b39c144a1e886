/*
 * Rewrites a slice of a char array in place so that it uses the single-character forms a given
 * font defines: Latin f-ligatures, paired-character presentation forms for the yi, ji and hy
 * language codes, and contextual Arabic forms followed by lam-alef ligatures. shape scans the
 * slice once to choose which passes apply, then runs them in a fixed order, each starting from the
 * length returned by the one before. No pass ever lengthens the text. Font support for the
 * ligatures is probed once in the constructor, and the pair map is built lazily on first use and
 * kept for the instance. The Arabic table is static and shared by all instances.
 */
package org.galteza.pdf2;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * Shapes strings according to the rules for that script. For Latin scripts this
 * will usually just mean substituting ligatures where possible. For Arabic it
 * means replacing characters with their contextual presentation forms. For
 * Yiddish and Armenian it means substituting groups of 2 characters with a
 * single presentation form.
 * <p>
 * Instances of this class are tied to a particular font, and only substitute
 * forms that the font defines. Use {@link #shape} to shape the text
 */
final class TextShaper {

  /**
   * Each flag is set once from font.isDefined for U+FB00 to U+FB04, so applyLatinLigatures only
   * writes ligatures this font can draw.
   */
  private final boolean hasFfLigature, hasFiLigature, hasFlLigature, hasFfiLigature, hasFflLigature;
  private final boolean useEmDash;
  private final PDFFont font;
  /**
   * Null until the first call of shape that needs it builds it, and then reused for every later
   * call on this instance.
   */
  private Map<String,String> presentationFormMap;

  TextShaper(PDFFont font) {
    this.font = font;
    this.hasFfLigature = font.isDefined('\uFB00');
    this.hasFiLigature = font.isDefined('\uFB01');
    this.hasFlLigature = font.isDefined('\uFB02');
    this.hasFfiLigature = font.isDefined('\uFB03');
    this.hasFflLigature = font.isDefined('\uFB04');
    this.useEmDash = false;
  }


  /**
   * Shape the characters in place. Line and paragraph separators are replaced
   * with newlines, and sequences are replaced with ligatures or presentation
   * forms where the font supports them.
   *
   * @param chars the characters to shape, modified in place
   * @param start the offset of the first character
   * @param length the number of characters
   * @param locale the locale of the text, may be null
   * @param useLigatures whether to substitute Latin ligatures (ignored for monospaced fonts)
   * @return the number of characters after shaping
   */
  int shape(char[] chars, int start, int length, Locale locale, boolean useLigatures) {
    boolean ascii = false, latin = false, arabic = false;
    // Monospace fonts override the caller's flag, so the ligature pass never runs for them.
    useLigatures &= !font.isMonospace();
    // A null locale gives a null language, which matches none of the language codes below, so only
    // the ligature and Arabic passes can run.
    String language = locale == null ? null : locale.getLanguage();
    // One scan sets the flags that choose the passes. A single matching character anywhere in the
    // slice is enough for a pass to run over the whole slice.
    for (int i=start;i<start+length;i++) {
      char c = chars[i];
      ascii |= c < 0x80;
      // Set by any char from 0x530 to 0x5FF. Together with the language test below, it gates the
      // pair map.
      latin |= (c >= 0x530 && c < 0x600);
      arabic |= (c >= 0x600 && c < 0x700);
      // Separators become newlines before any pass runs, and this step leaves the length
      // unchanged.
      if (c == 0x2028 || c == 0x2029) {
        chars[i] = 0x0A;
      }
    }

    // Runs first, and its return value is the length every later pass works on.
    if (ascii && useLigatures) {
      length = applyLatinLigatures(chars, start, length, locale);
    }

    // Needs both a char in 0x530 to 0x5FF and one of these language codes. The map is then built
    // at most once per instance.
    if (latin && ("yi".equals(language) || "ji".equals(language) || "hy".equals(language))) {
      if (presentationFormMap==null) {
        initPresentationFormMap();
      }
      length = applyPresentationFormMap(chars, start, length, locale);
    }

    // Arabic text is detected by any char in 0x600 to 0x6FF, with no locale test.
    if (arabic) {
      length = applyArabicForms(chars, start, length, locale);
    }
    // Positions from the returned length up to the original length hold leftover characters from
    // the shifts and are not part of the result.
    return length;
  }

  /**
   * Walks the slice once, replacing each f-sequence with the longest ligature the font has: ffl or
   * ffi first, else ff, then fl or fi. Each substitution writes the ligature at i, shifts the tail
   * left over the consumed letters and shrinks length, so the loop bound follows the shortened
   * text. Example: "waffle", length 6, with U+FB04 defined: at i=2, chars[2] becomes U+FB04,
   * length drops to 4, and 'e' moves from index 5 to 3.
   */
  private int applyLatinLigatures(char[] chars, int start, int length, Locale locale) {
    for (int i = 0; i < length-1; i++) {
      char ch = chars[start+i];
      if (ch == 'f') {
        char ch1 = chars[start+i+1];
        // The three-letter forms need a third char inside the slice. When "ff" are the last two
        // chars this test fails, and the last else-if below makes the ff ligature instead.
        if (ch1 == 'f' && i < length - 2) {
          char ch2 = chars[start+i+2];
          if (ch2 == 'l' && hasFflLigature) {
            chars[start+i] = '\uFB04';
            length -= 2;
            // The copy count is the new length minus (i+1), which equals the number of chars left
            // after the three consumed letters.
            System.arraycopy(chars, start+i+3, chars, start+i+1, length-i-1);
          } else if (ch2 == 'i' && hasFfiLigature) {
            chars[start+i] = '\uFB03';
            length -= 2;
            System.arraycopy(chars, start+i+3, chars, start+i+1, length-i-1);
          } else if (hasFfLigature) {
            chars[start+i] = '\uFB00';
            length -= 1;
            System.arraycopy(chars, start+i+2, chars, start+i+1, length-i-1);
          }
        } else if (ch1 == 'l' && hasFlLigature) {
          chars[start+i] = '\uFB02';
          length -= 1;
          System.arraycopy(chars, start+i+2, chars, start+i+1, length-i-1);
        } else if (ch1 == 'i' && hasFiLigature) {
          chars[start+i] = '\uFB01';
          length -= 1;
          System.arraycopy(chars, start+i+2, chars, start+i+1, length-i-1);
        } else if (ch1 == 'f' && hasFfLigature) {
          chars[start+i] = '\uFB00';
          length -= 1;
          System.arraycopy(chars, start+i+2, chars, start+i+1, length-i-1);
        }
      } else if (useEmDash && ch == '-' && chars[start+i+1] == '-' && (i == 0 || chars[start+i-1] != '-') && (i == length-2 || chars[start+i+2] != '-')) {
        chars[start+i] = (char)0x2014;
        length -= 1;
        System.arraycopy(chars, start+i+2, chars, start+i+1, length-i-1);
      }
    }
    return length;
  }

  /**
   * Scans left to right for orig, overwrites each match in place, then slides the tail left to
   * just after position i. This lines up with a one-character replacement, the only kind passed in
   * this class. Scanning resumes after the replacement, so a match's output is not matched again
   * in the same call. Example: "abXYc", length 5, orig "XY", replace "Z": the match at i=2 writes
   * 'Z', copies 'c' from index 4 to 3, and returns 4, giving "abZc".
   */
  private static int replaceSequence(char[] chars, final int start, int length, String orig, String replace) {
    // Replace instances of "orig" with "replace" (where "replace" is shorter or the same length as "orig")
    int llen = orig.length();
    int rlen = replace.length();
    // length is read again on each iteration, so the bound shrinks as matches remove chars.
    for (int i = 0; i <= length-llen; i++) {
      boolean found = true;
      for (int j = 0; found && j < llen; j++) {
        found = chars[start+i+j] == orig.charAt(j);
      }
      if (found) {
        for (int j = 0; j < rlen; j++) {
          chars[start+i+j] = replace.charAt(j);
        }
        System.arraycopy(chars, start+i+llen, chars, start+i+1, length-i-llen);
        length -= (llen - rlen);
      }
    }
    return length;
  }

  /**
   * Map certain input character sequences to their presentation forms, where
   * the font defines them. Used only for Yiddish and Armenian text.
   */

  private void initPresentationFormMap() {
    // Insertion order decides the order of the passes, and a pair is added only when the font
    // defines its result.
    Map<String,String> map = new LinkedHashMap<String,String>();
    if (font.isDefined('\uFB13')) map.put("\u0574\u0576", "\uFB13");
    if (font.isDefined('\uFB14')) map.put("\u0574\u0565", "\uFB14");
    if (font.isDefined('\uFB15')) map.put("\u0574\u056B", "\uFB15");
    if (font.isDefined('\uFB16')) map.put("\u057E\u0576", "\uFB16");
    if (font.isDefined('\uFB17')) map.put("\u0574\u056D", "\uFB17");
    if (font.isDefined('\uFB1D')) map.put("\u05D9\u05B4", "\uFB1D");
    if (font.isDefined('\uFB1F')) map.put("\u05F2\u05B7", "\uFB1F");
    if (font.isDefined('\uFB2A')) map.put("\u05E9\u05C1", "\uFB2A");
    if (font.isDefined('\uFB2B')) map.put("\u05E9\u05C2", "\uFB2B");
    if (font.isDefined('\uFB49')) map.put("\u05E9\u05BC", "\uFB49");
    // Added after the entry that produces U+FB49, so its pass can combine that earlier pass's
    // output. When the font has both forms, 05E9 05BC 05C1 first becomes FB49 05C1 and then FB2C.
    if (font.isDefined('\uFB2C')) map.put("\uFB49\u05C1", "\uFB2C");
    if (font.isDefined('\uFB2D')) map.put("\uFB49\u05C2", "\uFB2D");
    if (font.isDefined('\uFB2E')) map.put("\u05D0\u05B7", "\uFB2E");
    if (font.isDefined('\uFB2F')) map.put("\u05D0\u05B8", "\uFB2F");
    if (font.isDefined('\uFB30')) map.put("\u05D0\u05BC", "\uFB30");
    if (font.isDefined('\uFB31')) map.put("\u05D1\u05BC", "\uFB31");
    if (font.isDefined('\uFB32')) map.put("\u05D2\u05BC", "\uFB32");
    if (font.isDefined('\uFB33')) map.put("\u05D3\u05BC", "\uFB33");
    if (font.isDefined('\uFB35')) map.put("\u05D5\u05BC", "\uFB35");
    if (font.isDefined('\uFB36')) map.put("\u05D6\u05BC", "\uFB36");
    if (font.isDefined('\uFB38')) map.put("\u05D8\u05BC", "\uFB38");
    if (font.isDefined('\uFB39')) map.put("\u05D9\u05BC", "\uFB39");
    if (font.isDefined('\uFB3A')) map.put("\u05DA\u05BC", "\uFB3A");
    if (font.isDefined('\uFB3B')) map.put("\u05DB\u05BC", "\uFB3B");
    if (font.isDefined('\uFB3C')) map.put("\u05DC\u05BC", "\uFB3C");
    if (font.isDefined('\uFB3E')) map.put("\u05DE\u05BC", "\uFB3E");
    if (font.isDefined('\uFB40')) map.put("\u05E0\u05BC", "\uFB40");
    if (font.isDefined('\uFB41')) map.put("\u05E1\u05BC", "\uFB41");
    if (font.isDefined('\uFB43')) map.put("\u05E3\u05BC", "\uFB43");
    if (font.isDefined('\uFB44')) map.put("\u05E4\u05BC", "\uFB44");
    if (font.isDefined('\uFB46')) map.put("\u05E6\u05BC", "\uFB46");
    if (font.isDefined('\uFB47')) map.put("\u05E7\u05BC", "\uFB47");
    if (font.isDefined('\uFB48')) map.put("\u05E8\u05BC", "\uFB48");
    if (font.isDefined('\uFB4A')) map.put("\u05EA\u05BC", "\uFB4A");
    if (font.isDefined('\uFB4B')) map.put("\u05D5\u05B9", "\uFB4B");
    if (font.isDefined('\uFB4C')) map.put("\u05D1\u05BF", "\uFB4C");
    if (font.isDefined('\uFB4D')) map.put("\u05DB\u05BF", "\uFB4D");
    if (font.isDefined('\uFB4E')) map.put("\u05E4\u05BF", "\uFB4E");
    if (font.isDefined('\uFB4F')) map.put("\u05D0\u05DC", "\uFB4F");
    // If the font defines none of the forms the map is empty, and the pass returns the length
    // unchanged.
    presentationFormMap = Collections.unmodifiableMap(map);
  }

  private int applyPresentationFormMap(char[] chars, final int start, int length, Locale locale) {
    // Each entry is a separate pass over the text, in the order the entries were added.
    for (Map.Entry<String,String> e : presentationFormMap.entrySet()) {
      length = replaceSequence(chars, start, length, e.getKey(), e.getValue());
    }
    return length;
  }

  // Arabic Unicode form lookups, keyed on the character.
  // Each entry holds the isolated, final, medial and initial forms, in that order.
  private static final SparseArray<String> arabicPresentationForms = new SparseArray<>(150);
  static {
    // Keys are character codes in decimal. Values hold 1, 2 or 4 slots, and the getters return 0
    // for any slot past a value's length. A two-slot letter can be joined from the letter before
    // but never joins the letter after, and a one-slot letter joins neither side.
    arabicPresentationForms.put(1569L, "\ufe80");
    arabicPresentationForms.put(1570L, "\ufe81\ufe82");
    arabicPresentationForms.put(1571L, "\ufe83\ufe84");
    arabicPresentationForms.put(1572L, "\ufe85\ufe86");
    arabicPresentationForms.put(1573L, "\ufe87\ufe88");
    arabicPresentationForms.put(1574L, "\ufe89\ufe8a\ufe8c\ufe8b");
    arabicPresentationForms.put(1575L, "\ufe8d\ufe8e");
    arabicPresentationForms.put(1576L, "\ufe8f\ufe90\ufe92\ufe91");
    arabicPresentationForms.put(1577L, "\ufe93\ufe94");
    arabicPresentationForms.put(1578L, "\ufe95\ufe96\ufe98\ufe97");
    arabicPresentationForms.put(1579L, "\ufe99\ufe9a\ufe9c\ufe9b");
    arabicPresentationForms.put(1580L, "\ufe9d\ufe9e\ufea0\ufe9f");
    arabicPresentationForms.put(1581L, "\ufea1\ufea2\ufea4\ufea3");
    arabicPresentationForms.put(1582L, "\ufea5\ufea6\ufea8\ufea7");
    arabicPresentationForms.put(1583L, "\ufea9\ufeaa");
    arabicPresentationForms.put(1584L, "\ufeab\ufeac");
    arabicPresentationForms.put(1585L, "\ufead\ufeae");
    arabicPresentationForms.put(1586L, "\ufeaf\ufeb0");
    arabicPresentationForms.put(1587L, "\ufeb1\ufeb2\ufeb4\ufeb3");
    arabicPresentationForms.put(1588L, "\ufeb5\ufeb6\ufeb8\ufeb7");
    arabicPresentationForms.put(1589L, "\ufeb9\ufeba\ufebc\ufebb");
    arabicPresentationForms.put(1590L, "\ufebd\ufebe\ufec0\ufebf");
    arabicPresentationForms.put(1591L, "\ufec1\ufec2\ufec4\ufec3");
    arabicPresentationForms.put(1592L, "\ufec5\ufec6\ufec8\ufec7");
    arabicPresentationForms.put(1593L, "\ufec9\ufeca\ufecc\ufecb");
    arabicPresentationForms.put(1594L, "\ufecd\ufece\ufed0\ufecf");
    // An entry whose slots all repeat the key's own char, such as 1600 (0x640), leaves that char
    // unchanged but still lets its neighbours join to it.
    arabicPresentationForms.put(1600L, "\u0640\u0640\u0640\u0640");
    arabicPresentationForms.put(1601L, "\ufed1\ufed2\ufed4\ufed3");
    arabicPresentationForms.put(1602L, "\ufed5\ufed6\ufed8\ufed7");
    arabicPresentationForms.put(1603L, "\ufed9\ufeda\ufedc\ufedb");
    arabicPresentationForms.put(1604L, "\ufedd\ufede\ufee0\ufedf");
    arabicPresentationForms.put(1605L, "\ufee1\ufee2\ufee4\ufee3");
    arabicPresentationForms.put(1606L, "\ufee5\ufee6\ufee8\ufee7");
    arabicPresentationForms.put(1607L, "\ufee9\ufeea\ufeec\ufeeb");
    arabicPresentationForms.put(1608L, "\ufeed\ufeee");
    arabicPresentationForms.put(1609L, "\ufeef\ufef0");
    arabicPresentationForms.put(1610L, "\ufef1\ufef2\ufef4\ufef3");
    arabicPresentationForms.put(1649L, "\ufb50");
    arabicPresentationForms.put(1650L, "\u0672\u0672");
    arabicPresentationForms.put(1651L, "\u0673\u0673");
    arabicPresentationForms.put(1652L, "\u0674");
    arabicPresentationForms.put(1653L, "\u0675\u0675");
    arabicPresentationForms.put(1654L, "\u0676\u0676");
    arabicPresentationForms.put(1655L, "\ufbdd\u0677");
    arabicPresentationForms.put(1656L, "\u0678\u0678\u0678\u0678");
    arabicPresentationForms.put(1657L, "\ufb66\ufb67\ufb69\ufb68");
    arabicPresentationForms.put(1658L, "\ufb5e\ufb5f\ufb61\ufb60");
    arabicPresentationForms.put(1659L, "\ufb52\ufb53\ufb55\ufb54");
    arabicPresentationForms.put(1660L, "\u067c\u067c\u067c\u067c");
    arabicPresentationForms.put(1661L, "\u067d\u067d\u067d\u067d");
    arabicPresentationForms.put(1662L, "\ufb56\ufb57\ufb59\ufb58");
    arabicPresentationForms.put(1663L, "\ufb62\ufb63\ufb65\ufb64");
    arabicPresentationForms.put(1664L, "\ufb5a\ufb5b\ufb5d\ufb5c");
    arabicPresentationForms.put(1665L, "\u0681\u0681\u0681\u0681");
    arabicPresentationForms.put(1666L, "\u0682\u0682\u0682\u0682");
    arabicPresentationForms.put(1667L, "\ufb76\ufb77\ufb79\ufb78");
    arabicPresentationForms.put(1668L, "\ufb72\ufb73\ufb75\ufb74");
    arabicPresentationForms.put(1669L, "\u0685\u0685\u0685\u0685");
    arabicPresentationForms.put(1670L, "\ufb7a\ufb7b\ufb7d\ufb7c");
    arabicPresentationForms.put(1671L, "\ufb7e\ufb7f\ufb81\ufb80");
    arabicPresentationForms.put(1672L, "\ufb88\ufb89");
    arabicPresentationForms.put(1673L, "\u0689\u0689");
    arabicPresentationForms.put(1674L, "\u068a\u068a");
    arabicPresentationForms.put(1675L, "\u068b\u068b");
    arabicPresentationForms.put(1676L, "\ufb84\ufb85");
    arabicPresentationForms.put(1677L, "\ufb82\ufb83");
    arabicPresentationForms.put(1678L, "\ufb86\ufb87");
    arabicPresentationForms.put(1679L, "\u068f\u068f");
    arabicPresentationForms.put(1680L, "\u0690\u0690");
    arabicPresentationForms.put(1681L, "\ufb8c\ufb8d");
    arabicPresentationForms.put(1682L, "\u0692\u0692");
    arabicPresentationForms.put(1683L, "\u0693\u0693");
    arabicPresentationForms.put(1684L, "\u0694\u0694");
    arabicPresentationForms.put(1685L, "\u0695\u0695");
    arabicPresentationForms.put(1686L, "\u0696\u0696");
    arabicPresentationForms.put(1687L, "\u0697\u0697");
    arabicPresentationForms.put(1688L, "\ufb8a\ufb8b");
    arabicPresentationForms.put(1689L, "\u0699\u0699");
    arabicPresentationForms.put(1690L, "\u069a\u069a\u069a\u069a");
    arabicPresentationForms.put(1691L, "\u069b\u069b\u069b\u069b");
    arabicPresentationForms.put(1692L, "\u069c\u069c\u069c\u069c");
    arabicPresentationForms.put(1693L, "\u069d\u069d\u069d\u069d");
    arabicPresentationForms.put(1694L, "\u069e\u069e\u069e\u069e");
    arabicPresentationForms.put(1695L, "\u069f\u069f\u069f\u069f");
    arabicPresentationForms.put(1696L, "\u06a0\u06a0\u06a0\u06a0");
    arabicPresentationForms.put(1697L, "\u06a1\u06a1\u06a1\u06a1");
    arabicPresentationForms.put(1698L, "\u06a2\u06a2\u06a2\u06a2");
    arabicPresentationForms.put(1699L, "\u06a3\u06a3\u06a3\u06a3");
    arabicPresentationForms.put(1700L, "\ufb6a\ufb6b\ufb6d\ufb6c");
    arabicPresentationForms.put(1701L, "\u06a5\u06a5\u06a5\u06a5");
    arabicPresentationForms.put(1702L, "\ufb6e\ufb6f\ufb71\ufb70");
    arabicPresentationForms.put(1703L, "\u06a7\u06a7\u06a7\u06a7");
    arabicPresentationForms.put(1704L, "\u06a8\u06a8\u06a8\u06a8");
    arabicPresentationForms.put(1705L, "\ufb8e\ufb8f\ufb91\ufb90");
    arabicPresentationForms.put(1706L, "\u06aa\u06aa\u06aa\u06aa");
    arabicPresentationForms.put(1707L, "\u06ab\u06ab\u06ab\u06ab");
    arabicPresentationForms.put(1708L, "\u06ac\u06ac\u06ac\u06ac");
    arabicPresentationForms.put(1709L, "\ufbd3\ufbd4\ufbd6\ufbd5");
    arabicPresentationForms.put(1710L, "\u06ae\u06ae\u06ae\u06ae");
    arabicPresentationForms.put(1711L, "\ufb92\ufb93\ufb95\ufb94");
    arabicPresentationForms.put(1712L, "\u06b0\u06b0\u06b0\u06b0");
    arabicPresentationForms.put(1713L, "\ufb9a\ufb9b\ufb9d\ufb9c");
    arabicPresentationForms.put(1714L, "\u06b2\u06b2\u06b2\u06b2");
    arabicPresentationForms.put(1715L, "\ufb96\ufb97\ufb99\ufb98");
    arabicPresentationForms.put(1716L, "\u06b4\u06b4\u06b4\u06b4");
    arabicPresentationForms.put(1717L, "\u06b5\u06b5\u06b5\u06b5");
    arabicPresentationForms.put(1718L, "\u06b6\u06b6\u06b6\u06b6");
    arabicPresentationForms.put(1719L, "\u06b7\u06b7\u06b7\u06b7");
    arabicPresentationForms.put(1722L, "\ufb9e\ufb9f\u06ba\u06ba");
    arabicPresentationForms.put(1723L, "\ufba0\ufba1\ufba3\ufba2");
    arabicPresentationForms.put(1724L, "\u06bc\u06bc\u06bc\u06bc");
    arabicPresentationForms.put(1725L, "\u06bd\u06bd\u06bd\u06bd");
    arabicPresentationForms.put(1726L, "\ufbaa\ufbab\ufbad\ufbac");
    arabicPresentationForms.put(1728L, "\ufba4\ufba5");
    arabicPresentationForms.put(1729L, "\ufba6\ufba7\ufba9\ufba8");
    arabicPresentationForms.put(1730L, "\u06c2\u06c2");
    arabicPresentationForms.put(1731L, "\u06c3\u06c3");
    arabicPresentationForms.put(1732L, "\u06c4\u06c4");
    arabicPresentationForms.put(1733L, "\ufbe0\ufbe1");
    arabicPresentationForms.put(1734L, "\ufbd9\ufbda");
    arabicPresentationForms.put(1735L, "\ufbd7\ufbd8");
    arabicPresentationForms.put(1736L, "\ufbdb\ufbdc");
    arabicPresentationForms.put(1737L, "\ufbe2\ufbe3");
    arabicPresentationForms.put(1738L, "\u06ca\u06ca");
    arabicPresentationForms.put(1739L, "\ufbde\ufbdf");
    arabicPresentationForms.put(1740L, "\ufbfc\ufbfd\ufbff\ufbfe");
    arabicPresentationForms.put(1741L, "\u06cd\u06cd");
    arabicPresentationForms.put(1742L, "\u06ce\u06ce\u06ce\u06ce");
    arabicPresentationForms.put(1744L, "\ufbe4\ufbe5\ufbe7\ufbe6");
    arabicPresentationForms.put(1745L, "\u06d1\u06d1\u06d1\u06d1");
    arabicPresentationForms.put(1746L, "\ufbae\ufbaf");
    arabicPresentationForms.put(1747L, "\ufbb0\ufbb1");
    arabicPresentationForms.put(1749L, "\u06d5");
    arabicPresentationForms.put(8205L, "\u200d\u200d\u200d\u200d");
    arabicPresentationForms.close();
  }

  /**
   * Apply the contextual Arabic presentation forms to a sequence of characters.
   */
  private int applyArabicForms(char[] chars, int start, int length, Locale locale) {
    // Nonzero exactly when the previous letter has a slot 3 and the current one a slot 1, meaning
    // the two join. Only its zero or nonzero state is ever tested.
    char lastmedial = 0;
    int j = 0;
    for (int i=0;i<length;i=j) {
      char ch = chars[start+i];
      while (++j < length && "\u064b\u064c\u064d\u064e\u064f\u0650\u0651\u0652\u0653\u0654\u0655\u0670\u06d7\u06d8\u06d9\u06da\u06db\u06dc\u06df\u06e0\u06e1\u06e2\u06e3\u06e4\u06e7\u06e8\u06ea\u06eb\u06ec\u06ed".indexOf(chars[start+j])>=0) {
        // Skip all combining diacritics
      }
      char lastch = lastmedial;
      // The end of text is given as 0, which has no table entry, so the last letter never takes a
      // forward-joining form.
      char nextch = j == length ? 0 : chars[start+j];
      char shaped;
      // Joined on both sides: slot 2.
      if (lastch != 0 && getFinalForm(nextch) != 0 && getInitialForm(ch) != 0) {
        shaped = getInitialForm(ch);
      } else if (getFinalForm(nextch) != 0 && getMedialForm(ch) != 0) {
        shaped = getMedialForm(ch);
      } else if (lastch != 0 && getFinalForm(ch) != 0) {
        shaped = getFinalForm(ch);
      } else if (getIsolatedForm(ch) != 0 && font.isDefined(getIsolatedForm(ch))) {
        shaped = getIsolatedForm(ch);
      } else {
        shaped = ch;
      }
      chars[start+i] = shaped;
      // ch and nextch were both read before any rewrite at or after i, so this uses the unshaped
      // codes.
      lastmedial = getMedialForm(ch) != 0 ? getFinalForm(nextch) : 0;
    }
    // Now look for lam-alef ligatures. Only the forms listed here are combined.
    length = replaceSequence(chars, start, length, "\uFEDF\uFE82", "\uFEF5"); 
    // The first char of each pair is slot 3 or slot 2 of entry 1604, and the second is slot 1 of
    // entry 1570, 1571, 1573 or 1575. So only a forward-joining lam followed by one of those
    // letters is fused, and each match shortens the text by one.
    length = replaceSequence(chars, start, length, "\uFEE0\uFE82", "\uFEF6"); 
    length = replaceSequence(chars, start, length, "\uFEDF\uFE84", "\uFEF7"); 
    length = replaceSequence(chars, start, length, "\uFEE0\uFE84", "\uFEF8"); 
    length = replaceSequence(chars, start, length, "\uFEDF\uFE88", "\uFEF9"); 
    length = replaceSequence(chars, start, length, "\uFEE0\uFE88", "\uFEFA"); 
    length = replaceSequence(chars, start, length, "\uFEDF\uFE8E", "\uFEFB"); 
    length = replaceSequence(chars, start, length, "\uFEE0\uFE8E", "\uFEFC"); 
    return length;
  }

  /**
   * Returns slot 0 of the char's entry, or 0 when the char has no entry. The other getters read
   * slots 1, 2 and 3 the same way, and 0 means the letter lacks that slot.
   */
  private static char getIsolatedForm(char ch) {
    String f = arabicPresentationForms.get(ch);
    return f!=null && f.length()>0 ? f.charAt(0) : 0;
  }

  private static char getFinalForm(char ch) {
    String f = arabicPresentationForms.get(ch);
    return f!=null && f.length()>1 ? f.charAt(1) : 0;
  }

  /**
   * applyArabicForms uses this slot for a letter joined on both sides.
   */
  private static char getInitialForm(char ch) {
    String f = arabicPresentationForms.get(ch);
    return f!=null && f.length()>2 ? f.charAt(2) : 0;
  }

  /**
   * A nonzero result marks a letter that can join the next one, and applyArabicForms uses it for a
   * letter joined only forward.
   */
  private static char getMedialForm(char ch) {
    String f = arabicPresentationForms.get(ch);
    return f!=null && f.length()>3 ? f.charAt(3) : 0;
  }

}
