/*
 * Loads a Type 1 font program by running it through a PostScript interpreter extended with eexec
 * support, then reads the font dictionary it defines. Input that starts with a PFB segment marker
 * is unwrapped first, so PFB and plain programs take the same path. The first entry of the Font
 * resource category supplies the font name and dictionary, from which lenIV and the glyph names
 * are taken. The glyph path and command arrays are sized to match the names but are not filled
 * here. decrypt builds the stream that the eexec operator parses.
 */
package org.galteza.pdf2;

import java.awt.geom.GeneralPath;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.SemiSeekableInputStream;

class Type1FontFile {
    private boolean pending = true;
    private final String fontName;
    private final Map fontDict;
    private final int lenIV;
    private PostScript.Context context;
    private GeneralPath[] glyphPaths;
    private int[][] glyphCommands;
    private String[] glyphNames;
    // Type 1 charstring command names, indexed by opcode
    private static final String[] COMMAND_NAMES = {null, "hstem", null, "vstem", "vmoveto", "rlineto", "hlineto", "vlineto",
            "rrcurveto", "closepath", "callsubr", "return", null, "hsbw", "endchar", null, null, null, null, null, null,
            "rmoveto", "hmoveto", null, null, null, null, null, null, null, "vhcurveto", "hvcurveto"};

    Type1FontFile(InputStream in) throws IOException {
        PostScript ps = new PostScript();
        ps.addExtension(createExtension());
        byte[] magic = new byte[2];
        // Peeking at the first two bytes needs mark and reset, so input without mark support is
        // wrapped.
        if (!in.markSupported()) {
            in = new SemiSeekableInputStream(in);
        }
        in.mark(magic.length);
        in.read(magic);
        in.reset();
        // A first byte of 0x80 followed by segment type 1 or 2 is taken as PFB.
        if (magic[0]==(byte)0x80 && (magic[1]==(byte)1 || magic[1]==(byte)2)) {
            in = unwrapPfb(in);
        }
        // Creates an empty FontDirectory in globaldict, then pushes userdict, before the font
        // program runs.
        ps.parse("globaldict /FontDirectory 1 dict def userdict");
        try {
            context = ps.parse(in);
        }
        catch (Exception e) {
            // A parse failure is tolerated if a font was already defined. Only when the Font
            // category is empty is the error rethrown, with an IOException cause unwrapped when
            // javaMajorVersion is at least 4.
            Map m = ps.copyCategory("Font");
            if (m == null || m.size() == 0) {
                if (PDF.javaMajorVersion >= 4 && e.getCause() instanceof IOException) {
                    throw(IOException)e.getCause();
                }                
                throw PDFObject.wrapException(e);
            }
        }
        // Only the first Font entry is used; if several were defined, which one comes first
        // depends on the map's iteration order.
        Map.Entry e = (Map.Entry) ps.copyCategory("Font").entrySet().iterator().next();
        fontName = (String) e.getKey();
        fontDict = (Map) e.getValue();
        // lenIV defaults to 4 when there is no Private dictionary or it has no lenIV entry.
        lenIV = fontDict.containsKey("Private") && ((Map) fontDict.get("Private")).containsKey("lenIV") ? 
                ((Integer)((Map) fontDict.get("Private")).get("lenIV")).intValue() 
                : 4;
        {
            Set glyphs = ((Map) fontDict.get("CharStrings")).keySet();
            this.glyphNames = new String[glyphs.size()]; 
            int i = 0;
            for (Iterator it=glyphs.iterator();it.hasNext();) {
                // Names follow the iteration order of the CharStrings key set; glyphPaths and
                // glyphCommands get the same length.
                glyphNames[i++] = (String)it.next();
            }
            glyphPaths = new GeneralPath[glyphNames.length];
            glyphCommands = new int[glyphNames.length][];
        }
    }

    String[] getGlyphNames() {
        return glyphNames;
    }

    String[] getEncoding() {
        Object encoding = fontDict.get("Encoding");
        String[] enca;
        // Named encodings are matched as strings. An array encoding must hold at least 256 names,
        // and .notdef becomes null.
        if (encoding.equals("StandardEncoding")) {
            enca = FontEncoding.STANDARD_NAMES;
        }
        else if (encoding.equals("WinAnsiEncoding")) {
            enca = FontEncoding.WIN_ANSI_NAMES;
        }
        else if (encoding.equals("MacRomanEncoding")) {
            enca = FontEncoding.MAC_ROMAN_NAMES;
        }
        else if (encoding instanceof List) {
            enca = new String[256];
            for (int i=0;i<256;i++) {
                String n = (String) (((List)encoding).get(i));
                enca[i] = ".notdef".equals(n) ? null : n;
            }
        }
        else {
            // Any other Encoding value is rejected.
            throw new IllegalStateException("No Encoding");
        }
        return enca;
    }

    /**
     * A Type 1 font program holds no terms of use, so this is always null
     */
    String getUsageTerms() {
        return null;
    }

    String getNotice() {
        return getFontInfo("Notice");
    }

    private String getFontInfo(String key) {
        return PDFObject.fromBytes((byte[])((Map)fontDict.get("FontInfo")).get(key));
    }

    // Strip the PFB segment headers, returning the contents of the segments as one stream.
    private static InputStream unwrapPfb(InputStream in) {
        return new FilterInputStream(in) {
            // Bytes left in the current segment; 0 means the next read must parse a segment
            // header.
            private int remaining = 0;

            public String toString() {
                return "pfb("+in+")";
            }

            public int read(byte[] buf) throws IOException {
                return read(buf, 0, buf.length);
            }

            public int read(byte[] buf, int p, int l) throws IOException {
                if (l == 0) {
                    return 0;
                }
                int pos = 0, i = 0;
                while(pos < l && (i = read()) >= 0) {
                    buf[p + pos++] = (byte) i;
                }
                return pos == 0 ? -1 : pos;
            }

            public boolean markSupported() {
                // Reports no mark support, so callers that need it must wrap this stream.
                return false;
            }

            public int read() throws IOException {
                // A segment header is 0x80 and a type byte; types 1 and 2 then carry a four-byte
                // little-endian length. Example: length bytes 0x10 0x00 0x00 0x00 give 16 data
                // bytes before the next header. Type 3 ends the stream.
                while(remaining == 0) {
                    int b = in.read();
                    if (b < 0) {
                        return -1;
                    }
                    if (b != 0x80) {
                        throw new IOException("Missing 0x80 marker: "+Integer.toHexString(b));
                    }
                    int type = in.read();
                    if (type == 1 || type == 2) {
                        int size;
                        remaining |= (size = in.read());
                        if (size < 0) { throw new EOFException(); }
                        remaining |= (size = in.read())<<8;
                        if (size < 0) { throw new EOFException(); }
                        remaining |= (size = in.read())<<16;
                        if (size < 0) { throw new EOFException(); }
                        remaining |= (size = in.read())<<24;
                        if (size < 0) { throw new EOFException(); }
                    }
                    else if (type == 3) { // EOF marker
                        return -1;
                    }
                    else {
                        throw new IOException("Unknown PFB block "+type);
                    }
                }
                remaining--;
                // Data of both segment types is passed through unchanged, so the segments read as
                // one continuous program.
                return in.read();
            }
        };
    }

    static InputStream decrypt(InputStream in, int seed, int nskip, boolean allowHex) {
        return new DecryptInputStream(seed, in, nskip, allowHex);
    }

    private static PostScript.Extension createExtension() {
        return new EexecExtension();
    }
}
