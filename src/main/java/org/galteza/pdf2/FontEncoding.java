/*
 * Holds a font's three-way mapping between the codes in a content stream, the font's CIDs and
 * Unicode, plus shared lookup tables that subclasses and other classes read. Subclasses supply the
 * core lookups (mapCode, remap, writeCode, toUnicode, usedCids, writeEncoding), and the concrete
 * methods here are built on them: codeToUnicode chains mapCode into toUnicode, isDefined tests
 * remap, and encodeText feeds each character through remap into writeCode. CID 0 means "no glyph"
 * throughout, which is why the lookups return 0 on a miss. The two glyph-name maps are filled from
 * classpath resources when the class initializes, so a missing or unreadable resource fails that
 * initialization. The 256-entry encoding arrays are indexed by code, while the glyph arrays are
 * indexed by glyph number, with entry 0 reserved for no glyph.
 */
package org.galteza.pdf2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The mapping of a font between the codes written in a content stream, the font's CIDs
 * (glyph indices) and Unicode. It also holds the standard encodings as arrays of 256 glyph
 * names, the glyph lists of the standard fonts and the glyph name to Unicode tables.
 */
abstract class FontEncoding {

    /** The Unicode value of each glyph name, from resources/glyphlist.txt */
    static final Map<String,String> GLYPH_UNICODE = loadGlyphList("resources/glyphlist.txt");
    /** The Unicode value of each ZapfDingbats glyph name, from resources/zapfdingbats.txt */
    static final Map<String,String> ZAPF_GLYPH_UNICODE = loadGlyphList("resources/zapfdingbats.txt");

    /**
     * Return the CID the specified code maps to, or 0 if it maps to none
     */
    abstract int mapCode(int code);

    /**
     * Return the CID used to show the specified Unicode character, or 0 if there is none
     */
    abstract int remap(int uni);

    /**
     * Write the code for the specified CID to the stream
     */
    abstract void writeCode(int cid, OutputStream out) throws IOException, FontException;

    /**
     * Return the Unicode text of the specified CID, or null if unknown. With create, a value
     * is made up for a CID that has none, where the encoding allows it.
     */
    abstract String toUnicode(int cid, boolean create);

    /**
     * Return the Unicode text of the specified code, here that of the CID it maps to
     */
    String codeToUnicode(int code, boolean create) {
        // A code that maps to no CID reaches toUnicode as CID 0, so what comes back for an
        // unmapped code, null or a made-up value when create is set, is decided by the subclass's
        // handling of CID 0.
        return toUnicode(mapCode(code), create);
    }

    /**
     * Return the set of CIDs written so far
     */
    abstract BitSet usedCids();

    /**
     * Update the Encoding and ToUnicode entries of the font to match the codes written
     */
    abstract void writeEncoding(PDFFont font);

    /**
     * Return the CID of the glyph with the specified name, or 0 if there is none
     */
    int cidForName(String name) {
        // Returning 0 keeps to the convention that CID 0 is no glyph, matching the null at index 0
        // of the glyph arrays below; encodings that know glyph names override this together with
        // hasNames and glyphName.
        return 0;
    }

    /**
     * Return the glyph name of the specified CID, or null if unknown
     */
    String glyphName(int cid) {
        // Null here agrees with hasNames returning false, so a caller that checks hasNames first
        // never relies on this default.
        return null;
    }

    /**
     * Whether the Unicode character may be shown with the CID
     */
    boolean accepts(int uni, int cid) {
        // With this default every pairing is allowed, so the only limit on which CID shows a
        // character is whatever remap returns; subclasses override it to reject pairings.
        return true;
    }

    /**
     * Whether every code is a single byte, so widths are written as a Widths array
     */
    boolean isComplete() {
        // The default is false, so an encoding must opt in before its widths are written as a
        // Widths array; a subclass returning true must keep every code to a single byte.
        return false;
    }

    /**
     * Mark the codes of the specified CIDs as used
     */
    void markUsed(BitSet used) {
    }

    /**
     * Whether this encoding maps codes, CIDs and Unicode as the specified one does
     */
    boolean isEquivalent(FontEncoding e) {
        // Only the same instance counts as equivalent by default, so two separately built
        // encodings with identical tables are not treated as equivalent unless a subclass compares
        // their contents.
        return e == this;
    }

    /**
     * Whether the len bytes read so far, the value code, make a whole character code
     */
    boolean isCompleteCode(int code, int len) {
        // By default a single byte always finishes a code, so len is not consulted and every byte
        // read is taken as one whole code; multi-byte encodings override this to ask for more
        // bytes until the value in code is complete.
        return true;
    }

    /**
     * Whether glyphName can name the glyph of a CID
     */
    boolean hasNames() {
        // False by default, so callers fall back to code or CID lookups rather than glyph names.
        return false;
    }

    /**
     * Whether the codes are the UTF-16 values of the text
     */
    boolean isUtf16() {
        // False by default, meaning the codes written are not taken to be the UTF-16 text itself.
        return false;
    }

    /**
     * Whether the Unicode character can be shown in this encoding
     */
    boolean isDefined(int uni) {
        // Relies on remap returning 0 for a miss, so a character remap sends to CID 0 is reported
        // as not defined; for example, if remap(0x20AC) returns 0, isDefined(0x20AC) is false.
        return remap(uni) != 0;
    }

    /**
     * Write the codes of the specified characters to the stream. A surrogate pair counts as one
     * character.
     */
    void encodeText(char[] chars, int off, int len, OutputStream out) throws IOException, FontException {
        // Walks only the slice chars[off] to chars[off+len-1]; the index may move forward by two
        // in one pass when a surrogate pair is joined, so the pass count can be lower than len.
        for (int i=off;i<off+len;i++) {
            // Widened to int so that it can hold a supplementary code point above 0xFFFF once a
            // pair is combined.
            int ch = chars[i];
            // A high surrogate is joined only when another char follows it inside the slice; a
            // high surrogate in the last position is passed to remap unchanged as a lone value.
            // The following char is not checked to be a low surrogate.
            if (ch>=0xd800 && ch<=0xdbff && i+1<off+len) {
                // Combines the pair into one code point and steps past the low surrogate. For
                // example the pair D83D DE00 gives ((0xD83D-0xD800)<<10) = 0xF400, plus
                // (0xDE00-0xDC00) = 0x200, plus 0x10000, which is 0x1F600.
                ch = ((ch-0xd800)<<10) + (chars[++i]-0xdc00) + 0x10000;
            }
            // An unmappable character reaches writeCode as CID 0, and what that writes depends on
            // the subclass. If writeCode throws, the loop stops there and the codes already
            // written stay in out.
            writeCode(remap(ch), out);
        }
    }

    /**
     * Reads a glyph list resource in which each useful line has the form name;HEX HEX..., and
     * returns an unmodifiable map from each name to the string made of those code points. For
     * example, a line "x;0041 0301" maps "x" to the two characters U+0041 U+0301. Being called
     * from the static field initializers, any exception here surfaces when FontEncoding is first
     * initialized.
     */
    private static Map<String,String> loadGlyphList(String name) {
        Map<String,String> map = new HashMap<String,String>();
        // The name has no leading slash, so Class.getResourceAsStream resolves it against this
        // class's package directory rather than the classpath root.
        InputStream in = FontEncoding.class.getResourceAsStream(name);
        // getResourceAsStream returns null rather than throwing when the resource cannot be found,
        // so this check turns that into an immediate failure instead of a NullPointerException
        // further down.
        if (in == null) {
            throw new IllegalStateException("Missing resource "+name);
        }
        try {
            // ISO-8859-1 maps each byte to exactly one char, so decoding never fails on unexpected
            // bytes; only the hex values after the semicolon set the resulting characters.
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String line;
            while ((line=r.readLine())!=null) {
                // The first semicolon splits the line: the glyph name is everything before it and
                // the code points are everything after it.
                int i = line.indexOf(';');
                // Skips comment lines starting with # and any line with no semicolon, which takes
                // in blank lines as well.
                if (line.startsWith("#") || i < 0) {
                    continue;
                }
                // The value can contain several code points, so they are collected into one string
                // rather than stored as a single char.
                StringBuilder sb = new StringBuilder();
                // The value is trimmed and split on single spaces. Any token that is not valid
                // hex, such as an empty token from an empty value, makes Integer.parseInt throw
                // NumberFormatException, which is not caught here.
                for (String hex : line.substring(i+1).trim().split(" ")) {
                    // appendCodePoint writes a value above 0xFFFF as a surrogate pair, so
                    // supplementary characters in the list come out as two chars.
                    sb.appendCodePoint(Integer.parseInt(hex, 16));
                }
                // HashMap.put replaces any earlier entry, so if a name occurs twice the last line
                // wins.
                map.put(line.substring(0, i), sb.toString());
            }
            r.close();
        } catch (IOException e) {
            // The checked IOException is rethrown as whatever wrapException returns; since this
            // method declares no checked exceptions, that result must be unchecked.
            throw PDFObject.wrapException(e);
        }
        // The map is wrapped as unmodifiable because it is shared through a static field, so any
        // attempt to put into it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(map);
    }

    // The standard encodings: the glyph name of each of the 256 codes, null where undefined.
    // STANDARD_NAMES is StandardEncoding, SYMBOL_NAMES and ZAPF_NAMES are the built-in
    // encodings of the Symbol and ZapfDingbats fonts.
    static final String[] STANDARD_NAMES = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quoteright",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "at", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W",
        "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
        "quoteleft", "a", "b", "c", "d", "e", "f", "g",
        "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w",
        "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section",
        "currency", "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl",
        null, "endash", "dagger", "daggerdbl", "periodcentered", null, "paragraph", "bullet",
        "quotesinglbase", "quotedblbase", "quotedblright", "guillemotright", "ellipsis", "perthousand", null, "questiondown",
        null, "grave", "acute", "circumflex", "tilde", "macron", "breve", "dotaccent",
        "dieresis", null, "ring", "cedilla", null, "hungarumlaut", "ogonek", "caron",
        "emdash", null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, "AE", null, "ordfeminine", null, null, null, null,
        "Lslash", "Oslash", "OE", "ordmasculine", null, null, null, null,
        null, "ae", null, null, null, "dotlessi", null, null,
        "lslash", "oslash", "oe", "germandbls", null, null, null, null,
    };
    /** The encoding a font falls back to when no other one is given */
    static final String[] BASE_NAMES = STANDARD_NAMES;
    /**
     * The WinAnsi encoding, indexed by code just as STANDARD_NAMES is. It differs from
     * STANDARD_NAMES even in the printable ASCII range: code 39 is quotesingle rather than
     * quoteright, and code 96 is grave rather than quoteleft. Code 128 is Euro. The name space
     * appears at both 32 and 160, and hyphen at both 45 and 173, so a reverse lookup from a name
     * back to a code can find more than one code.
     */
    static final String[] WIN_ANSI_NAMES = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quotesingle",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "at", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W",
        "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
        "grave", "a", "b", "c", "d", "e", "f", "g",
        "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w",
        "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", null,
        "Euro", null, "quotesinglbase", "florin", "quotedblbase", "ellipsis", "dagger", "daggerdbl",
        "circumflex", "perthousand", "Scaron", "guilsinglleft", "OE", null, "Zcaron", null,
        null, "quoteleft", "quoteright", "quotedblleft", "quotedblright", "bullet", "endash", "emdash",
        "tilde", "trademark", "scaron", "guilsinglright", "oe", null, "zcaron", "Ydieresis",
        "space", "exclamdown", "cent", "sterling", "currency", "yen", "brokenbar", "section",
        "dieresis", "copyright", "ordfeminine", "guillemotleft", "logicalnot", "hyphen", "registered", "macron",
        "degree", "plusminus", "twosuperior", "threesuperior", "acute", "mu", "paragraph", "periodcentered",
        "cedilla", "onesuperior", "ordmasculine", "guillemotright", "onequarter", "onehalf", "threequarters", "questiondown",
        "Agrave", "Aacute", "Acircumflex", "Atilde", "Adieresis", "Aring", "AE", "Ccedilla",
        "Egrave", "Eacute", "Ecircumflex", "Edieresis", "Igrave", "Iacute", "Icircumflex", "Idieresis",
        "Eth", "Ntilde", "Ograve", "Oacute", "Ocircumflex", "Otilde", "Odieresis", "multiply",
        "Oslash", "Ugrave", "Uacute", "Ucircumflex", "Udieresis", "Yacute", "Thorn", "germandbls",
        "agrave", "aacute", "acircumflex", "atilde", "adieresis", "aring", "ae", "ccedilla",
        "egrave", "eacute", "ecircumflex", "edieresis", "igrave", "iacute", "icircumflex", "idieresis",
        "eth", "ntilde", "ograve", "oacute", "ocircumflex", "otilde", "odieresis", "divide",
        "oslash", "ugrave", "uacute", "ucircumflex", "udieresis", "yacute", "thorn", "ydieresis",
    };
    /**
     * The Mac Roman encoding, indexed by code. Codes 32 to 126 match WIN_ANSI_NAMES, while the
     * upper half differs throughout; for example, code 128 is Adieresis here but Euro in
     * WIN_ANSI_NAMES, and code 202 is nbspace.
     */
    static final String[] MAC_ROMAN_NAMES = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand", "quotesingle",
        "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "at", "A", "B", "C", "D", "E", "F", "G",
        "H", "I", "J", "K", "L", "M", "N", "O",
        "P", "Q", "R", "S", "T", "U", "V", "W",
        "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum", "underscore",
        "grave", "a", "b", "c", "d", "e", "f", "g",
        "h", "i", "j", "k", "l", "m", "n", "o",
        "p", "q", "r", "s", "t", "u", "v", "w",
        "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde", null,
        "Adieresis", "Aring", "Ccedilla", "Eacute", "Ntilde", "Odieresis", "Udieresis", "aacute",
        "agrave", "acircumflex", "adieresis", "atilde", "aring", "ccedilla", "eacute", "egrave",
        "ecircumflex", "edieresis", "iacute", "igrave", "icircumflex", "idieresis", "ntilde", "oacute",
        "ograve", "ocircumflex", "odieresis", "otilde", "uacute", "ugrave", "ucircumflex", "udieresis",
        "dagger", "degree", "cent", "sterling", "section", "bullet", "paragraph", "germandbls",
        "registered", "copyright", "trademark", "acute", "dieresis", "notequal", "AE", "Oslash",
        "infinity", "plusminus", "lessequal", "greaterequal", "yen", "mu", "partialdiff", "summation",
        "product", "pi", "integral", "ordfeminine", "ordmasculine", "Omega", "ae", "oslash",
        "questiondown", "exclamdown", "logicalnot", "radical", "florin", "approxequal", "Delta", "guillemotleft",
        "guillemotright", "ellipsis", "nbspace", "Agrave", "Atilde", "Otilde", "OE", "oe",
        "endash", "emdash", "quotedblleft", "quotedblright", "quoteleft", "quoteright", "divide", "lozenge",
        "ydieresis", "Ydieresis", "fraction", "currency", "guilsinglleft", "guilsinglright", "fi", "fl",
        "daggerdbl", "periodcentered", "quotesinglbase", "quotedblbase", "perthousand", "Acircumflex", "Ecircumflex", "Aacute",
        "Edieresis", "Egrave", "Iacute", "Icircumflex", "Idieresis", "Igrave", "Oacute", "Ocircumflex",
        "apple", "Ograve", "Uacute", "Ucircumflex", "Ugrave", "dotlessi", "circumflex", "tilde",
        "macron", "breve", "dotaccent", "ring", "cedilla", "hungarumlaut", "ogonek", "caron",
    };
    /**
     * The Mac Expert encoding, indexed by code. It has many undefined (null) codes, even among the
     * printable positions, so any lookup through it must allow for a null name.
     */
    static final String[] MAC_EXPERT_NAMES = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclamsmall", "Hungarumlautsmall", "centoldstyle", "dollaroldstyle", "dollarsuperior", "ampersandsmall", "Acutesmall",
        "parenleftsuperior", "parenrightsuperior", "twodotenleader", "onedotenleader", "comma", "hyphen", "period", "fraction",
        "zerooldstyle", "oneoldstyle", "twooldstyle", "threeoldstyle", "fouroldstyle", "fiveoldstyle", "sixoldstyle", "sevenoldstyle",
        "eightoldstyle", "nineoldstyle", "colon", "semicolon", null, "threequartersemdash", null, "questionsmall",
        null, null, null, null, "Ethsmall", null, null, "onequarter",
        "onehalf", "threequarters", "oneeighth", "threeeighths", "fiveeighths", "seveneighths", "onethird", "twothirds",
        null, null, null, null, null, null, "ff", "fi",
        "fl", "ffi", "ffl", "parenleftinferior", null, "parenrightinferior", "Circumflexsmall", "hypheninferior",
        "Gravesmall", "Asmall", "Bsmall", "Csmall", "Dsmall", "Esmall", "Fsmall", "Gsmall",
        "Hsmall", "Ismall", "Jsmall", "Ksmall", "Lsmall", "Msmall", "Nsmall", "Osmall",
        "Psmall", "Qsmall", "Rsmall", "Ssmall", "Tsmall", "Usmall", "Vsmall", "Wsmall",
        "Xsmall", "Ysmall", "Zsmall", "colonmonetary", "onefitted", "rupiah", "Tildesmall", null,
        null, "asuperior", "centsuperior", null, null, null, null, "Aacutesmall",
        "Agravesmall", "Acircumflexsmall", "Adieresissmall", "Atildesmall", "Aringsmall", "Ccedillasmall", "Eacutesmall", "Egravesmall",
        "Ecircumflexsmall", "Edieresissmall", "Iacutesmall", "Igravesmall", "Icircumflexsmall", "Idieresissmall", "Ntildesmall", "Oacutesmall",
        "Ogravesmall", "Ocircumflexsmall", "Odieresissmall", "Otildesmall", "Uacutesmall", "Ugravesmall", "Ucircumflexsmall", "Udieresissmall",
        null, "eightsuperior", "fourinferior", "threeinferior", "sixinferior", "eightinferior", "seveninferior", "Scaronsmall",
        null, "centinferior", "twoinferior", null, "Dieresissmall", null, "Caronsmall", "osuperior",
        "fiveinferior", null, "commainferior", "periodinferior", "Yacutesmall", null, "dollarinferior", null,
        null, "Thornsmall", null, "nineinferior", "zeroinferior", "Zcaronsmall", "AEsmall", "Oslashsmall",
        "questiondownsmall", "oneinferior", "Lslashsmall", null, null, null, null, null,
        null, "Cedillasmall", null, null, null, null, null, "OEsmall",
        "figuredash", "hyphensuperior", null, null, null, null, "exclamdownsmall", null,
        "Ydieresissmall", null, "onesuperior", "twosuperior", "threesuperior", "foursuperior", "fivesuperior", "sixsuperior",
        "sevensuperior", "ninesuperior", "zerosuperior", null, "esuperior", "rsuperior", "tsuperior", null,
        null, "isuperior", "ssuperior", "dsuperior", null, null, null, null,
        null, "lsuperior", "Ogoneksmall", "Brevesmall", "Macronsmall", "bsuperior", "nsuperior", "msuperior",
        "commasuperior", "periodsuperior", "Dotaccentsmall", "Ringsmall", null, null, null, null,
    };
    /**
     * The built-in encoding of the Symbol font, indexed by code. Codes 128 to 159 are all null,
     * and the upper block starts at code 160 with Euro. Its names are mostly Symbol-specific, such
     * as Alpha at code 65 where StandardEncoding has A.
     */
    static final String[] SYMBOL_NAMES = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "exclam", "universal", "numbersign", "existential", "percent", "ampersand", "suchthat",
        "parenleft", "parenright", "asteriskmath", "plus", "comma", "minus", "period", "slash",
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "colon", "semicolon", "less", "equal", "greater", "question",
        "congruent", "Alpha", "Beta", "Chi", "Delta", "Epsilon", "Phi", "Gamma",
        "Eta", "Iota", "theta1", "Kappa", "Lambda", "Mu", "Nu", "Omicron",
        "Pi", "Theta", "Rho", "Sigma", "Tau", "Upsilon", "sigma1", "Omega",
        "Xi", "Psi", "Zeta", "bracketleft", "therefore", "bracketright", "perpendicular", "underscore",
        "radicalex", "alpha", "beta", "chi", "delta", "epsilon", "phi", "gamma",
        "eta", "iota", "phi1", "kappa", "lambda", "mu", "nu", "omicron",
        "pi", "theta", "rho", "sigma", "tau", "upsilon", "omega1", "omega",
        "xi", "psi", "zeta", "braceleft", "bar", "braceright", "similar", null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "Euro", "Upsilon1", "minute", "lessequal", "fraction", "infinity", "florin", "club",
        "diamond", "heart", "spade", "arrowboth", "arrowleft", "arrowup", "arrowright", "arrowdown",
        "degree", "plusminus", "second", "greaterequal", "multiply", "proportional", "partialdiff", "bullet",
        "divide", "notequal", "equivalence", "approxequal", "ellipsis", "arrowvertex", "arrowhorizex", "carriagereturn",
        "aleph", "Ifraktur", "Rfraktur", "weierstrass", "circlemultiply", "circleplus", "emptyset", "intersection",
        "union", "propersuperset", "reflexsuperset", "notsubset", "propersubset", "reflexsubset", "element", "notelement",
        "angle", "gradient", "registerserif", "copyrightserif", "trademarkserif", "product", "radical", "dotmath",
        "logicalnot", "logicaland", "logicalor", "arrowdblboth", "arrowdblleft", "arrowdblup", "arrowdblright", "arrowdbldown",
        "lozenge", "angleleft", "registersans", "copyrightsans", "trademarksans", "summation", "parenlefttp", "parenleftex",
        "parenleftbt", "bracketlefttp", "bracketleftex", "bracketleftbt", "bracelefttp", "braceleftmid", "braceleftbt", "braceex",
        null, "angleright", "integral", "integraltp", "integralex", "integralbt", "parenrighttp", "parenrightex",
        "parenrightbt", "bracketrighttp", "bracketrightex", "bracketrightbt", "bracerighttp", "bracerightmid", "bracerightbt", null,
    };
    /**
     * The built-in encoding of the ZapfDingbats font, indexed by code. Apart from space, its names
     * take the form aN, which are looked up in ZAPF_GLYPH_UNICODE rather than GLYPH_UNICODE. Codes
     * 128 to 160 and code 255 are null.
     */
    static final String[] ZAPF_NAMES = {
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        "space", "a1", "a2", "a202", "a3", "a4", "a5", "a119",
        "a118", "a117", "a11", "a12", "a13", "a14", "a15", "a16",
        "a105", "a17", "a18", "a19", "a20", "a21", "a22", "a23",
        "a24", "a25", "a26", "a27", "a28", "a6", "a7", "a8",
        "a9", "a10", "a29", "a30", "a31", "a32", "a33", "a34",
        "a35", "a36", "a37", "a38", "a39", "a40", "a41", "a42",
        "a43", "a44", "a45", "a46", "a47", "a48", "a49", "a50",
        "a51", "a52", "a53", "a54", "a55", "a56", "a57", "a58",
        "a59", "a60", "a61", "a62", "a63", "a64", "a65", "a66",
        "a67", "a68", "a69", "a70", "a71", "a72", "a73", "a74",
        "a203", "a75", "a204", "a76", "a77", "a78", "a79", "a81",
        "a82", "a83", "a84", "a97", "a98", "a99", "a100", null,
        "a89", "a90", "a93", "a94", "a91", "a92", "a205", "a85",
        "a206", "a86", "a87", "a88", "a95", "a96", null, null,
        null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null,
        null, "a101", "a102", "a103", "a104", "a106", "a107", "a108",
        "a112", "a111", "a110", "a109", "a120", "a121", "a122", "a123",
        "a124", "a125", "a126", "a127", "a128", "a129", "a130", "a131",
        "a132", "a133", "a134", "a135", "a136", "a137", "a138", "a139",
        "a140", "a141", "a142", "a143", "a144", "a145", "a146", "a147",
        "a148", "a149", "a150", "a151", "a152", "a153", "a154", "a155",
        "a156", "a157", "a158", "a159", "a160", "a161", "a163", "a164",
        "a196", "a165", "a192", "a166", "a167", "a168", "a169", "a170",
        "a171", "a172", "a173", "a162", "a174", "a175", "a176", "a177",
        "a178", "a179", "a193", "a180", "a199", "a181", "a200", "a182",
        null, "a201", "a183", "a184", "a197", "a185", "a194", "a198",
        "a186", "a195", "a187", "a188", "a189", "a190", "a191", null,
    };
    // The glyphs of the standard fonts, in the order of their metrics (see StandardFont); glyph 0
    // stands for no glyph
    static final String[] LATIN_GLYPHS = {
        null, "space", "exclam", "quotedbl", "numbersign", "dollar", "percent", "ampersand",
        "quoteright", "parenleft", "parenright", "asterisk", "plus", "comma", "hyphen", "period",
        "slash", "zero", "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "colon", "semicolon", "less", "equal", "greater",
        "question", "at", "A", "B", "C", "D", "E", "F",
        "G", "H", "I", "J", "K", "L", "M", "N",
        "O", "P", "Q", "R", "S", "T", "U", "V",
        "W", "X", "Y", "Z", "bracketleft", "backslash", "bracketright", "asciicircum",
        "underscore", "quoteleft", "a", "b", "c", "d", "e", "f",
        "g", "h", "i", "j", "k", "l", "m", "n",
        "o", "p", "q", "r", "s", "t", "u", "v",
        "w", "x", "y", "z", "braceleft", "bar", "braceright", "asciitilde",
        "exclamdown", "cent", "sterling", "fraction", "yen", "florin", "section", "currency",
        "quotesingle", "quotedblleft", "guillemotleft", "guilsinglleft", "guilsinglright", "fi", "fl", "endash",
        "dagger", "daggerdbl", "periodcentered", "paragraph", "bullet", "quotesinglbase", "quotedblbase", "quotedblright",
        "guillemotright", "ellipsis", "perthousand", "questiondown", "grave", "acute", "circumflex", "tilde",
        "macron", "breve", "dotaccent", "dieresis", "ring", "cedilla", "hungarumlaut", "ogonek",
        "caron", "emdash", "AE", "ordfeminine", "Lslash", "Oslash", "OE", "ordmasculine",
        "ae", "dotlessi", "lslash", "oslash", "oe", "germandbls", "Euro", "Scaron",
        "Zcaron", "trademark", "scaron", "zcaron", "Ydieresis", "brokenbar", "copyright", "logicalnot",
        "registered", "degree", "plusminus", "mu", "onequarter", "onehalf", "threequarters", "Agrave",
        "Aacute", "Acircumflex", "Atilde", "Adieresis", "Aring", "Ccedilla", "Egrave", "Eacute",
        "Ecircumflex", "Edieresis", "Igrave", "Iacute", "Icircumflex", "Idieresis", "Eth", "Ntilde",
        "Ograve", "Oacute", "Ocircumflex", "Otilde", "Odieresis", "multiply", "Ugrave", "Uacute",
        "Ucircumflex", "Udieresis", "Yacute", "Thorn", "agrave", "aacute", "acircumflex", "atilde",
        "adieresis", "aring", "ccedilla", "egrave", "eacute", "ecircumflex", "edieresis", "igrave",
        "iacute", "icircumflex", "idieresis", "eth", "ntilde", "ograve", "oacute", "ocircumflex",
        "otilde", "odieresis", "divide", "ugrave", "uacute", "ucircumflex", "udieresis", "yacute",
        "thorn", "ydieresis", "minus", "onesuperior", "threesuperior", "twosuperior",
    };
    /**
     * The Symbol glyphs, indexed by glyph number rather than by code, so positions differ from
     * SYMBOL_NAMES: space is code 32 there but glyph 1 here. The last entry, apple, appears in no
     * slot of SYMBOL_NAMES, so that glyph has no code in the built-in Symbol encoding.
     */
    static final String[] SYMBOL_GLYPHS = {
        null, "space", "exclam", "universal", "numbersign", "existential", "percent", "ampersand",
        "suchthat", "parenleft", "parenright", "asteriskmath", "plus", "comma", "minus", "period",
        "slash", "zero", "one", "two", "three", "four", "five", "six",
        "seven", "eight", "nine", "colon", "semicolon", "less", "equal", "greater",
        "question", "congruent", "Alpha", "Beta", "Chi", "Delta", "Epsilon", "Phi",
        "Gamma", "Eta", "Iota", "theta1", "Kappa", "Lambda", "Mu", "Nu",
        "Omicron", "Pi", "Theta", "Rho", "Sigma", "Tau", "Upsilon", "sigma1",
        "Omega", "Xi", "Psi", "Zeta", "bracketleft", "therefore", "bracketright", "perpendicular",
        "underscore", "radicalex", "alpha", "beta", "chi", "delta", "epsilon", "phi",
        "gamma", "eta", "iota", "phi1", "kappa", "lambda", "mu", "nu",
        "omicron", "pi", "theta", "rho", "sigma", "tau", "upsilon", "omega1",
        "omega", "xi", "psi", "zeta", "braceleft", "bar", "braceright", "similar",
        "Euro", "Upsilon1", "minute", "lessequal", "fraction", "infinity", "florin", "club",
        "diamond", "heart", "spade", "arrowboth", "arrowleft", "arrowup", "arrowright", "arrowdown",
        "degree", "plusminus", "second", "greaterequal", "multiply", "proportional", "partialdiff", "bullet",
        "divide", "notequal", "equivalence", "approxequal", "ellipsis", "arrowvertex", "arrowhorizex", "carriagereturn",
        "aleph", "Ifraktur", "Rfraktur", "weierstrass", "circlemultiply", "circleplus", "emptyset", "intersection",
        "union", "propersuperset", "reflexsuperset", "notsubset", "propersubset", "reflexsubset", "element", "notelement",
        "angle", "gradient", "registerserif", "copyrightserif", "trademarkserif", "product", "radical", "dotmath",
        "logicalnot", "logicaland", "logicalor", "arrowdblboth", "arrowdblleft", "arrowdblup", "arrowdblright", "arrowdbldown",
        "lozenge", "angleleft", "registersans", "copyrightsans", "trademarksans", "summation", "parenlefttp", "parenleftex",
        "parenleftbt", "bracketlefttp", "bracketleftex", "bracketleftbt", "bracelefttp", "braceleftmid", "braceleftbt", "braceex",
        "angleright", "integral", "integraltp", "integralex", "integralbt", "parenrighttp", "parenrightex", "parenrightbt",
        "bracketrighttp", "bracketrightex", "bracketrightbt", "bracerighttp", "bracerightmid", "bracerightbt", "apple",
    };
    /**
     * The ZapfDingbats glyphs, indexed by glyph number. Index 0 is no glyph, and the names then
     * follow the order of the defined codes in ZAPF_NAMES: space, code 32, is glyph 1, a1, code
     * 33, is glyph 2, and a101, the first name after the null run from 128 to 160, directly
     * follows a96.
     */
    static final String[] ZAPF_GLYPHS = {
        null, "space", "a1", "a2", "a202", "a3", "a4", "a5",
        "a119", "a118", "a117", "a11", "a12", "a13", "a14", "a15",
        "a16", "a105", "a17", "a18", "a19", "a20", "a21", "a22",
        "a23", "a24", "a25", "a26", "a27", "a28", "a6", "a7",
        "a8", "a9", "a10", "a29", "a30", "a31", "a32", "a33",
        "a34", "a35", "a36", "a37", "a38", "a39", "a40", "a41",
        "a42", "a43", "a44", "a45", "a46", "a47", "a48", "a49",
        "a50", "a51", "a52", "a53", "a54", "a55", "a56", "a57",
        "a58", "a59", "a60", "a61", "a62", "a63", "a64", "a65",
        "a66", "a67", "a68", "a69", "a70", "a71", "a72", "a73",
        "a74", "a203", "a75", "a204", "a76", "a77", "a78", "a79",
        "a81", "a82", "a83", "a84", "a97", "a98", "a99", "a100",
        "a89", "a90", "a93", "a94", "a91", "a92", "a205", "a85",
        "a206", "a86", "a87", "a88", "a95", "a96", "a101", "a102",
        "a103", "a104", "a106", "a107", "a108", "a112", "a111", "a110",
        "a109", "a120", "a121", "a122", "a123", "a124", "a125", "a126",
        "a127", "a128", "a129", "a130", "a131", "a132", "a133", "a134",
        "a135", "a136", "a137", "a138", "a139", "a140", "a141", "a142",
        "a143", "a144", "a145", "a146", "a147", "a148", "a149", "a150",
        "a151", "a152", "a153", "a154", "a155", "a156", "a157", "a158",
        "a159", "a160", "a161", "a163", "a164", "a196", "a165", "a192",
        "a166", "a167", "a168", "a169", "a170", "a171", "a172", "a173",
        "a162", "a174", "a175", "a176", "a177", "a178", "a179", "a193",
        "a180", "a199", "a181", "a200", "a182", "a201", "a183", "a184",
        "a197", "a185", "a194", "a198", "a186", "a195", "a187", "a188",
        "a189", "a190", "a191",
    };
}
