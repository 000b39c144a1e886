/*
 * Turns a PDF font into a java.awt Font for rendering. mapFont tries a font built from the
 * embedded font program first. If there is none, it picks a substitute from the base name: by the
 * standard Times, Courier, Helvetica, Symbol and ZapfDingbats names for simple encodings, or by
 * the CMap registry for other encodings. Failing that, a fallback always produces a font.
 * Substitutes come from faces registered with putFont in the shared fonts map and from installed
 * fonts found by findInstalledFont, and every font made here has size 1. Names are compared after
 * normalizeName, and removeToken strips style words from them, turning each into bold or italic
 * bits of the AWT style.
 */
package org.galteza.pdf2;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Internally used class that maps PDF fonts to the Java Font API.
 */
class FontMapper {

    /**
     * Maps a face key to a replacement Font. findStandardFont reads only the keys "Times",
     * "Courier" and "Helvetica". findCjkFont and findFallbackFont look up the base name after
     * normalizeName and style-token removal, so such a key must be in that form, e.g.
     * "MSung-Light" for a base name "MSung-Light,Bold". Stored faces pass through deriveStyle, so
     * their own style and size are replaced.
     */
    private Map fonts;

    FontMapper() {
        fonts = new HashMap();
    }

    /**
     * Add a Font that can be used instead of the default font for this "face",
     * or remove it if the font is null.
     */
    void putFont(String fontFace, Font font) {
        if (font == null) {
            fonts.remove(fontFace);
        } else {
            fonts.put(fontFace, font);
        }
    }

    FontResult mapFont(PDFFont pdfont) {
        // Holds the PDFFont's monitor for the whole lookup, so concurrent mapFont calls on the
        // same font object run one at a time.
        synchronized(pdfont) {
            Font font;
            if (pdfont instanceof LoadedFont) {
                font = findEmbeddedFont((LoadedFont)pdfont);
            } else {
                font = findEmbeddedFont(pdfont);
            }
            // A font built from embedded data wins outright and is flagged as embedded; everything
            // after this point is a substitute.
            if (font != null) {
                return new FontResult(font, true);
            }

            // A non-simple encoding is taken to be a CMapFontEncoding, which findCjkFont casts to
            // without checking.
            if (pdfont.getEncoding() instanceof SimpleFontEncoding) {
                font = findStandardFont(pdfont);
            } else {
                font = findCjkFont(pdfont);
            }
            // findFallbackFont never returns null, so font is always set past this step.
            if (font == null) {
                font = findFallbackFont(pdfont);
            }
            // Diagnostic only: when the FontSubstitution property is set, one line describing the
            // substitution goes to standard error, and the returned result is unaffected.
            if (PDF.hasProperty("FontSubstitution")) {
                PDFDictionary dict;
                String subtype;
                // A composite font keeps its subtype and descriptor in its first descendant font,
                // so both are read from DescendantFonts[0] rather than from the font dictionary
                // itself.
                if (pdfont.containsKey("DescendantFonts")) {
                    subtype = pdfont.getArray("DescendantFonts").getDictionary(0).getName("Subtype").getName();
                    dict = pdfont.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor");
                } else {
                    subtype = pdfont.getName("Subtype").getName();
                    dict = pdfont.getDictionary("FontDescriptor");
                }

                // Without a descriptor the line reports flags=0x0 and embed=false. embed is true
                // if any of FontFile, FontFile2 or FontFile3 is present; Flags 32, for example,
                // prints as flags=0x20.
                int flags = 0;
                boolean embed = false;
                if (dict != null) {
                    flags = dict.getNumber("Flags").intValue();
                    embed = (dict.containsKey("FontFile") ||
                             dict.containsKey("FontFile2") || 
                             dict.containsKey("FontFile3"));
                }
                System.err.println("% Font Mapping: " + subtype + " \"" + pdfont.getBaseName() + "\" substituted with \"" + (font == null ? "null" : font.getFontName()) + "\" (" + (pdfont.containsKey("ToUnicode") ? "ToUnicode" : "no ToUnicode") + "): flags=0x" + Integer.toHexString(flags) + " embed=" + embed + " serif=" + pdfont.isSerif() + " monospace=" + pdfont.isMonospace());
            }
            return new FontResult(font, false);
        }
    }

    /**
     * Chooses by what data is available: a FontFile stream in the descriptor is read as Type 1
     * first, then CFF data, then TrueType data. Any exception is printed and null is returned, so
     * mapFont moves on to a substitute.
     */
    private Font findEmbeddedFont(PDFFont pdfont) {
        OpenTypeFontData truetype = null;
        CFFFont cff = null;
        PDFStream fd = (pdfont.containsKey("FontDescriptor") ? pdfont.getDictionary("FontDescriptor").getStream("FontFile") : null);
        int[] cidtogid = null;
        if (pdfont instanceof LoadedFont) {
            // Only a LoadedFont supplies a CID-to-GID table; for an OpenTypeFont cidtogid stays
            // null.
            truetype = ((LoadedFont)pdfont).getOpenTypeFont()==null ? null : ((LoadedFont)pdfont).getOpenTypeFont().getFontData();
            cff = ((LoadedFont)pdfont).getCFFFont();
            cidtogid = ((LoadedFont)pdfont).getCidToGid();
        } else if (pdfont instanceof OpenTypeFont) {
            truetype = ((OpenTypeFont)pdfont).getFontData();
        }
        // OpenType data with CFF outlines replaces any CFF font obtained above, so such data is
        // rendered through CFFAwtFont rather than EmbeddedFont.
        if (truetype != null && truetype.isCFF())
            cff = truetype.getCFFFont();

        Font font = null;
        try {
            if (fd != null) {
                InputStream in = null;
                try {
                    in = fd.getDecodedStream();
                    font = Font.createFont(Font.TYPE1_FONT, in);
                } finally {
                    // The stream is closed even when createFont throws, and a failure while
                    // closing is ignored so it cannot replace the original exception.
                    try { if (in != null) in.close(); } catch (IOException e) { }
                }
            } else if (cff != null) {
                font = new CFFAwtFont(cff, pdfont.getEncoding(), pdfont);
            } else if (truetype != null) {
                font = new EmbeddedFont(truetype, cidtogid);
            }
        } catch (Exception e) { e.printStackTrace();
        }
        return font;
    }

    /**
     * Only the names handled below produce a font; any other base name returns null.
     */
    private Font findStandardFont(PDFFont pdfont) {
        String name = pdfont.getBaseName();
        Font font = null;
        if ("ZapfDingbats".equals(name)) {
            // Symbol and ZapfDingbats are read from bundled CFF programs. Their encoding is built
            // from the program's own glyph list and charset plus a glyph-to-Unicode table, and
            // ZapfDingbats uses its own table.
            InputStream in = getClass().getResourceAsStream("resources/ZapfDingbats.cff");
            try {
                CFFFont cff = new CFFFont(in);
                SimpleFontEncoding enc = SimpleFontEncoding.fromGlyphList(cff.getEncodingGlyphs(), cff.getCharset(), FontEncoding.ZAPF_GLYPH_UNICODE);
                font = new CFFAwtFont(cff, enc, null);
            } catch (Exception e) { 
                e.printStackTrace();
            } finally {
                try { in.close(); } catch (Exception ee) { }
            }
        } else if ("Symbol".equals(name)) {
            InputStream in = getClass().getResourceAsStream("resources/Symbol.cff");
            try {
                CFFFont cff = new CFFFont(in);
                SimpleFontEncoding enc = SimpleFontEncoding.fromGlyphList(cff.getEncodingGlyphs(), cff.getCharset(), FontEncoding.GLYPH_UNICODE);
                font = new CFFAwtFont(cff, enc, null);
            } catch (Exception e) { 
                e.printStackTrace();
            } finally {
                try { in.close(); } catch (Exception ee) { }
            }
        } else {
            int style = 0;
            // Style words count only after the first character, e.g. "Times-BoldItalic" gives
            // BOLD|ITALIC and "Courier-Oblique" gives ITALIC.
            if (name.indexOf("Oblique")>0 || name.indexOf("Italic")>0)
                style = style | Font.ITALIC;
            if (name.indexOf("Bold")>0)
                style = style | Font.BOLD;

            // Each family tries a face registered under the family key first, then installed fonts
            // by name in the order shown, ending with an AWT logical font name.
            if (name.equals("Times") || name.equals("Times-Roman") || name.equals("Times-Italic") || name.equals("Times-Bold") || name.equals("Times-BoldItalic")) {
                font = deriveStyle((Font)fonts.get("Times"), style);
                if (font==null) font = findInstalledFont("Times New Roman", style);
                if (font==null) font = findInstalledFont("Times-Roman", style);
                if (font==null) font = findInstalledFont("TimesNewRomanMS", style);
                if (font==null) font = findInstalledFont("Nimbus Roman No9 L", style);
                if (font==null) font = findInstalledFont("Serif", style);
            } else if (name.equals("Courier") || name.equals("Courier-Oblique") || name.equals("Courier-Bold") || name.equals("Courier-BoldOblique")) {
                font = deriveStyle((Font)fonts.get("Courier"), style);
                if (font==null) font = findInstalledFont("Courier", style);
                if (font==null) font = findInstalledFont("Courier New", style);
                if (font==null) font = findInstalledFont("CourierNewPSMT", style);
                if (font==null) font = findInstalledFont("CourierNewMT", style);
                if (font==null) font = findInstalledFont("Monospaced", style);
            } else if (name.equals("Helvetica") || name.equals("Helvetica-Oblique") || name.equals("Helvetica-Bold") || name.equals("Helvetica-BoldOblique")) {
                font = deriveStyle((Font)fonts.get("Helvetica"), style);
                if (font==null) font = findInstalledFont("Helvetica", style);
                if (font==null) font = findInstalledFont("Arial", style);
                if (font==null) font = findInstalledFont("ArialMS", style);
                if (font==null) font = findInstalledFont("Nimbus Sans L", style);
                if (font==null) font = findInstalledFont("SansSerif", style);
            }
        }
        return font;
    }

    private Font findCjkFont(PDFFont pdfont) {
        // Font for CJK text - use a vendor font chosen by the registry of the
        // CMap (GB=Adobe-GB1, Japan=Adobe-Japan1 etc), the serif flag of the font
        // and any bold or italic in its name. If the registry is not one of
        // these, null is returned.

        String name = pdfont.getBaseName();
        String registry = ((CMapFontEncoding)pdfont.getEncoding()).getCMap().getRegistryOrdering();
        boolean serif = pdfont.isSerif();
        Font font = null;
        int style = 0;
        String cleanName = normalizeName(name);

        String mappedName;
        // removeToken returns the same String object when nothing is removed, so the reference
        // comparison detects a match. Order matters: for "Ming-BoldItalic", "-italic" does not
        // match because a d precedes "italic". "-bolditalic" then matches, setting BOLD|ITALIC and
        // leaving "Ming".
        if ((mappedName=removeToken(cleanName, "-italic")) != cleanName) {
            cleanName = mappedName;
            style = style | Font.ITALIC;
        }
        if ((mappedName=removeToken(cleanName, "-bolditalic")) != cleanName) {
            cleanName = mappedName;
            style = style | (Font.ITALIC | Font.BOLD);
        }
        if ((mappedName=removeToken(cleanName, "-bold")) != cleanName) {
            cleanName = mappedName;
            style = style | Font.BOLD;
        } 
        
        // A face registered for the stripped name takes priority over the registry lists.
        font = deriveStyle((Font)fonts.get(cleanName), style);
        
        // Each registry has its own ordered list, split by the serif flag except for Adobe-GB1. An
        // unknown registry leaves font null, so mapFont goes on to findFallbackFont.
        if (font==null) {
            if ("Adobe-GB1".equals(registry)) {
                if (font==null) font = findInstalledFont("STSong", style);
                if (font==null) font = findInstalledFont("SimSun", style);
                if (font==null) font = findInstalledFont("FangSong", style);
                if (font==null) font = findInstalledFont("AR PL Sungtil GB", style);
                if (font==null) font = findInstalledFont("AR PL UMing CN", style);
            } else if ("Adobe-CNS1".equals(registry)) {
				if (serif) {
					if (font==null) font = findInstalledFont("PMingLiU", style);
					if (font==null) font = findInstalledFont("Apple LiSung", style);
					if (font==null) font = findInstalledFont("LiSong Pro", style);
					if (font==null) font = findInstalledFont("AR PL Sungtil Big5", style);
					if (font==null) font = findInstalledFont("AR PL UMing TW", style);
				} else {
					if (font==null) font = findInstalledFont("PMingLiU", style);
					if (font==null) font = findInstalledFont("Apple LiGothic", style);
					if (font==null) font = findInstalledFont("LiHei Pro", style);
					if (font==null) font = findInstalledFont("AR PL Sungtil Big5", style);
					if (font==null) font = findInstalledFont("AR PL UKai TW", style);
				}
            } else if ("Adobe-Japan1".equals(registry)) {
                if (serif) {
                    if (font==null) font = findInstalledFont("MS PMincho", style);
                    if (font==null) font = findInstalledFont("Hiragino Mincho Pro", style);
                    if (font==null) font = findInstalledFont("Kochi Mincho",style);
                } else {
                    if (font==null) font = findInstalledFont("MS PGothic", style);
                    if (font==null) font = findInstalledFont("Hiragino Maru Gothic Pro", style);
                    if (font==null) font = findInstalledFont("Kochi Gothic",style);
                }
            } else if ("Adobe-Korea1".equals(registry)) {
                if (serif) {
                    if (font==null) font = findInstalledFont("Batang", style);
                    if (font==null) font = findInstalledFont("AppleMyungjo", style);
                    if (font==null) font = findInstalledFont("#PCMyungjo", style);
                    if (font==null) font = findInstalledFont("Baekmuk Batang", style);
                    if (font==null) font = findInstalledFont("UnBatang", style);
                } else {
                    if (font==null) font = findInstalledFont("Gulim", style);
                    if (font==null) font = findInstalledFont("Dotum", style);
                    if (font==null) font = findInstalledFont("AppleGothic", style);
                    if (font==null) font = findInstalledFont("Baekmuk Gulim", style);
                    if (font==null) font = findInstalledFont("UnDotum", style);
                }
            }
        }
        return font;
    }

    // Return the string with the token removed. The comparison is case insensitive
    // If the token wasn't found, the passed-in string is returned unchanged

    private String removeToken(String str, String token) {
        // Matching runs on a lower-cased copy, but the cut is made on the original, so the
        // remaining text keeps its case. Only the first occurrence is removed, and only when it
        // starts after index 0. Example: ("Arial-Bold", "-bold") gives "Arial".
        int i = str.toLowerCase().indexOf(token);
        if (i>0) {
            str = str.substring(0,i) + str.substring(i+token.length());
        }
        return str;
    }

    /**
     * Tries the cleaned base name against installed and registered faces, then the name with
     * common suffixes swapped, then Arial/Helvetica and Times equivalents. A logical font is the
     * final step, so the result is never null.
     */
    private Font findFallbackFont(PDFFont pdfont) {
        // Fallback Font - if we can find something sane, great.
        // Otherwise return a logical font chosen by the monospace and serif flags

        int style = 0;
        // Style starts from the font's bold and italic flags, and the name tokens below can only
        // add bits to it.
        if (pdfont.isBold())
            style = style | Font.BOLD;

        if (pdfont.isItalic())
            style = style | Font.ITALIC;

        boolean mono = pdfont.isMonospace();
        boolean serif = pdfont.isSerif();
        
        String name = pdfont.getBaseName();
        name = normalizeName(name);

        String mappedName;
        if ((mappedName=removeToken(name, "-italic")) != name) {
            name = mappedName;
            style = style | Font.ITALIC;
        }
        // Oblique is treated as italic because AWT styles have only PLAIN, BOLD and ITALIC.
        if ((mappedName=removeToken(name, "-oblique")) != name) {
            name = mappedName;
            style = style | Font.ITALIC;
        }
        if ((mappedName=removeToken(name, "-bolditalic")) != name) {
            name = mappedName;
            style = style | (Font.ITALIC | Font.BOLD);
        } 
        if ((mappedName=removeToken(name, "-boldoblique")) != name) {
            name = mappedName;
            style = style | (Font.ITALIC | Font.BOLD);
        }
        if ((mappedName=removeToken(name, "-bold")) != name) {
            name = mappedName;
            style = style | Font.BOLD;
        } 

        // Unlike findStandardFont, an installed font of the same name is preferred over a face
        // registered with putFont.
        Font font = findInstalledFont(name, style);
        if (font == null) {
            font = deriveStyle((Font)fonts.get(name), style);
        }

        if (font==null) {
            // Suffix swapping: "TimesNewRomanPSMT" becomes "TimesNewRoman", which is then tried
            // bare and with MT, PSMT and MS appended; "ArialMT" becomes "Arial".
            if (name.endsWith("PSMT"))
                name = name.substring(0, name.length()-4);
            if (name.endsWith("MT"))
                name = name.substring(0, name.length()-2);
            if (name.endsWith("MS"))
                name = name.substring(0, name.length()-2);

            if (font==null) font = findInstalledFont(name, style);
            if (font==null) font = findInstalledFont(name+"MT", style);
            if (font==null) font = findInstalledFont(name+"PSMT", style);
            if (font==null) font = findInstalledFont(name+"MS", style);
            
            if ((font==null && (name.toLowerCase().startsWith("helvetica")) || name.toLowerCase().startsWith("arial"))) {
                if (font==null) font = findInstalledFont("Arial", style);
                if (font==null) font = findInstalledFont("Helvetica", style);
                if (font==null) font = findInstalledFont("Nimbus Sans L", style);
            }
            
            if ((font==null && name.toLowerCase().startsWith("times"))) {
                if (font==null) font = findInstalledFont("Times New Roman", style);
                if (font==null) font = findInstalledFont("Times", style);
                if (font==null) font = findInstalledFont("Nimbus Roman No9 L", style);
            }
        }
            
        if (font==null) {
            // Picks a logical family from the descriptor flags, with monospace taking precedence
            // over serif, at size 1 like every other font made here.
            font = new Font(mono ? "Monospaced" : serif ? "Serif" : "SansSerif", style, 1);
        }

        return font;
    }

    /*
      The FontResult class. This contains a Font, and a flag indicating
      whether that font was built from the font data embedded in the PDF.
    */
    class FontResult {

        private final Font font;
        private final boolean embedded;

        FontResult(Font font, boolean embedded) {
            this.font = font;
            this.embedded = embedded;
        }

        /**
         * As built by mapFont this is never null: the embedded path needs a non-null font, and the
         * substitute path ends in findFallbackFont.
         */
        Font getFont() {
            return font;
        }

        boolean isEmbedded() {
            return embedded;
        }

    }


    // Normalize a PostScript font name for comparison purposes - letters and
    // numbers are kept, spaces are dropped and anything else becomes a dash

    private static String normalizeName(String s) {
        // Example: "Times New Roman,Bold" becomes "TimesNewRoman-Bold". ASCII letters keep their
        // case, and any other character except a space, non-ASCII letters included, becomes a
        // dash.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if (c>='0' && c<='9' || c>='A' && c<='Z' || c>='a' && c<='z') {
                sb.append(c);
            } else if (c!=' ') {
                sb.append('-');
            }
        }
        return sb.toString();
    }

    private Font deriveStyle(Font font, int style) {
        // Passes null through so callers can chain "if (font==null)" fallbacks. A registered face
        // is given the requested style and size 1.
        return font==null ? null : font.deriveFont(style, 1.0f);
    }

    /* Given a font name and style (from the Font java.awt) class, attempt to find an
       installed font on the system that matches, picking the first one it finds:
       
       a/ match name to family name
       b/ match name (eg "Arial Bold") to Postscript name after normalizing both
    */
       
    private Font findInstalledFont(String name, int style) {
        // For an unknown name AWT hands back a font of a different family, so comparing the family
        // with the requested name tells whether that family is really present; the comparison is
        // case-sensitive.
        Font font = new Font(name, style, 1);
        if (!font.getFamily().equals(name)) {
            font = null;
        }
        if (font==null) {
            GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // Second pass: each installed font's PostScript name is compared with the request
            // after normalizing both, ignoring case; a request of "Nimbus Sans L", for instance,
            // is compared as "NimbusSansL".
            Font[] fonts = env.getAllFonts();
            for (int i=0; i<fonts.length; i++) {
                Font nfont = fonts[i];
                if (normalizeName(name).equalsIgnoreCase(normalizeName(nfont.getPSName()))) {
                    // Create the font based on Family, not PSName
                    font = new Font(nfont.getFamily(), style, 1);
                    break;
                }
            }
        }
        
        // If the family name equals the font name, use the plain face instead
        // of a styled one

        if (PDF.isSystemPropertySet && font!=null && style!=Font.PLAIN && font.getFamily().equals(font.getFontName())) {
            font = new Font(font.getFamily(), Font.PLAIN, 1);
        }

        return font;
    }

}
