/*
 * Maps single-byte character codes to glyph CIDs for a simple font, with optional glyph names and
 * a CID-to-Unicode CMap. Each static factory builds the fixed 256-entry code table. fromGlyphList
 * and fromCidMap also attach a CidMapping; the other factories get one lazily from createState on
 * the first writeCode, remap or usedCids. The CidMapping holds a mutable copy of the codes, a
 * reverse CID-to-code table and used-code bits. writeCode hands free codes to new CIDs, and
 * writeEncoding compares the live codes with the fixed ones to write an Encoding entry and, when
 * needed, a ToUnicode stream.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * A FontEncoding that works on single byte values.
 */
final class SimpleFontEncoding extends FontEncoding {
    /**
     * A value of 0 means the code has no glyph; remapped codes live in state instead.
     */
    private final int[] codes; // static mapping from codes to cids
    private final String[] glyphNames; // map from cid -> glyphname, only if glyph names supported
    private final Map nameToCid; // map from glyphname -> cid, only if glyph names supported
    private final CMap cmap; // map from cid -> unicode
    /**
     * Null until setState or ensureState runs. While it is null, mapCode reads codes and toUnicode
     * never invents values.
     */
    private CidMapping state;

    static final SimpleFontEncoding STANDARD;

    static {
        // Keeps only the LATIN_GLYPHS entries that also appear in STANDARD_NAMES. The table is
        // built from BASE_NAMES, and each code where BASE_NAMES and STANDARD_NAMES differ is then
        // remapped in the state to the CID of the standard name. So the fixed codes follow
        // BASE_NAMES while the live mapping follows STANDARD_NAMES.
        String glyphNames[] = new String[LATIN_GLYPHS.length];
        for (int i=0;i<glyphNames.length;i++) {
            for (int j=0;j<256;j++) {
                if (LATIN_GLYPHS[i] == STANDARD_NAMES[j])
                    glyphNames[i] = LATIN_GLYPHS[i];
            }
        }
        STANDARD = fromGlyphList(BASE_NAMES, glyphNames, GLYPH_UNICODE);
        for (int i=0;i<256;i++)
            if (BASE_NAMES[i] != STANDARD_NAMES[i]) {
                STANDARD.setMapping(i, STANDARD.cidForName(STANDARD_NAMES[i])); }
    }

    private SimpleFontEncoding(int[] codes, CMap cmap, Map nameToCid, String[] glyphNames) {
        this.codes = codes;
        this.cmap = cmap;
        this.nameToCid = nameToCid;
        this.glyphNames = glyphNames;
    }

    /**
     * Basic font, no harm in using the CMap as the starting point
     */
    static SimpleFontEncoding fromGlyphNames(String[] glyphNames, CMap cmap, Map glyphUnicode) {
        int[] codes = new int[256];
        Map nameToCid = new HashMap();
        // Here CIDs equal codes, so a named code i maps to CID i. When a name appears at several
        // codes, nameToCid keeps the lowest one.
        for (int i=0;i<256;i++) {
            if (glyphNames[i] != null) {
                codes[i] = i;
                if (nameToCid.get(glyphNames[i]) == null)
                    nameToCid.put(glyphNames[i], new Integer(i));
            }
        }
        // A supplied cmap is used as given; otherwise one is built from glyphUnicode for each
        // named code.
        if (cmap == null) {
            cmap = new CMap();
            String s;
            for (int i=0;i<256;i++)
                if (glyphNames[i] != null && (s=(String)glyphUnicode.get(glyphNames[i]))!=null)
                    cmap.setUnicode(i, s);
        }
        return new SimpleFontEncoding(codes, cmap, nameToCid, glyphNames);
    }

    /**
     * Font subset.
     */
    static SimpleFontEncoding fromSubset(String[] allNames, CMap allCmap, String[] subset, Map glyphUnicode) {
        int[] codes = new int[256];
        Map nameToCid = new HashMap();
        CMap cmap = new CMap();
        // A subset glyph's CID is its index in subset, and every code whose full-font name matches
        // is pointed at it. For example, subset[3]="A" and allNames[65]="A" give codes[65]=3.
        // Unicode comes from the first matching code only.
        for (int i=0;i<subset.length;i++) {
            String name = subset[i];
            if (name != null) {
                nameToCid.put(name, new Integer(i));
                for (int j=0;j<256;j++) {
                    if (name.equals(allNames[j])) {
                        codes[j] = i;
                        if (cmap.getUnicode(i) == null) {
                            String unicode = (allCmap != null) ? allCmap.getUnicode(j) : (String)glyphUnicode.get(name);
                            if (unicode != null)
                                cmap.setUnicode(i, unicode);
                        }
                    }
                }
            }
        }
        return new SimpleFontEncoding(codes, cmap, nameToCid, subset);
    }

    /**
     * Build from a code to CID table and a unicode to CID map, without glyph names
     */
    static SimpleFontEncoding fromCodes(int[] codes, CMap cmap, SparseArray uni2cid) {
        CMap newCmap = new CMap();
        BitSet valid = new BitSet(256);
        // valid holds each CID reached by some code, so uni2cid entries for CIDs that no code
        // reaches are dropped.
        for (int i=0;i<256;i++) {
            if (codes[i]!=0) {
                valid.set(codes[i]); }}
        SparseArray.Iterator e = uni2cid.iterator();
        while (e.next()) {
            int uni = (int)e.getKey();
            int cid = ((Integer)e.getValue()).intValue();
            if (valid.get(cid)) {
                String s = newCmap.getUnicode(cid);
                // When several characters map to one CID, the lowest char value is kept.
                if (s==null || s.charAt(0)>uni)
                    newCmap.setUnicode(cid, ""+(char)uni);
            }
        }
        // The given cmap is indexed by code. Its values are moved to the CID that code maps to and
        // override those taken from uni2cid.
        if (cmap != null) {
            for (int i=0;i<256;i++) {
                String uni = cmap.getUnicode(i);
                if (uni != null) {
                    newCmap.setUnicode(codes[i], uni);
                }
            }
        }
        // With no names, cidForName returns 0 and glyphName returns null.
        return new SimpleFontEncoding(codes, newCmap, null, null);
    }

    /**
     * Build from a code to glyph name table and a CID to glyph name list
     */
    static SimpleFontEncoding fromGlyphList(String[] synCodes, String[] synToGlyph, Map glyphUnicode) {
        int[] codes = new int[256];
        Map nameToCid = new HashMap();
        SparseArray unicodeToCid = new SparseArray();
        CMap cmap = new CMap();
        // A glyph's CID is its index in synToGlyph. For single-character Unicode values, the first
        // CID seen wins in unicodeToCid.
        for (int i=0;i<synToGlyph.length;i++) {
            String name = synToGlyph[i];
            if (name != null) {
                nameToCid.put(name, new Integer(i));
                String unicode = (String)glyphUnicode.get(name);
                if (unicode != null) {
                    cmap.setUnicode(i, unicode);
                    if (unicode.length()==1) {
                        char uni = unicode.charAt(0);
                        if (unicodeToCid.get(uni) == null) {
                            unicodeToCid.put(uni, new Integer(i));
                            if (uni == ' ') { // non-breaking space maps to the same glyph
                                unicodeToCid.put(160L, new Integer(i));
                            }
                        }
                    }
                }
                for (int j=0;j<256;j++) {
                    if (name.equals(synCodes[j]))
                        codes[j] = i;
                }
            }
        }
        SimpleFontEncoding sfe = new SimpleFontEncoding(codes, cmap, nameToCid, synToGlyph);
        // Size is the glyph list length, which bounds every CID set above. There is no base
        // encoding name.
        sfe.setState(new CidMapping(sfe, synToGlyph.length) {
                int lookupCid(int uni) {
                    Integer i = (Integer)unicodeToCid.get(uni);
                    return (i==null) ? 0 : i.intValue();
                }
                String baseName() {
                    return null;
                }
            });
        return sfe;
    }

    static SimpleFontEncoding fromCidMap(int[] codes, SparseArray unicodeToCid, String[] cidToGlyph, String baseName) {
        CMap cmap = new CMap();
        Map nameToCid = new HashMap();
        for (int i=0;i<cidToGlyph.length;i++)
            if (cidToGlyph[i] != null)
                nameToCid.put(cidToGlyph[i], new Integer(i));
        // The CMap is the inverse of unicodeToCid and keeps the lowest character per CID. codes is
        // stored without copying.
        SparseArray.Iterator e = unicodeToCid.iterator();
        while (e.next()) {
            int uni = (int)e.getKey();
            int cid = ((Integer)e.getValue()).intValue();
            String s = cmap.getUnicode(cid);
            if (s==null || s.charAt(0)>uni)
                cmap.setUnicode(cid, ""+(char)uni);
        }        
        SimpleFontEncoding sfe = new SimpleFontEncoding(codes, cmap, nameToCid, cidToGlyph);
        sfe.setState(new CidMapping(sfe, cidToGlyph.length) {
                int lookupCid(int uni) {
                    Integer i = (Integer)unicodeToCid.get(uni);
                    return (i==null) ? 0 : i.intValue();
                }
                String baseName() {
                    return baseName;
                }
            });
        return sfe;
    }

    void setState(CidMapping state) {
        if (state.owner != this)
            throw new IllegalStateException(); // shouldn't get this
        this.state = state;
    }

    boolean hasState() {
        return (state != null);
    }

    /*
     * Create the modifiable mapping state if it doesn't exist yet.
     */
    private synchronized CidMapping ensureState() {
        // Synchronized so that concurrent callers share one lazily created state. createState
        // reads state for a base name, which is null on this path.
        if (state == null)
            setState(createState());
        return state;
    }

    int mapCode(int code) {
        return hasState() ? state.codes[code] : codes[code];
    }

    int cidForName(String name) {
        Integer r = (nameToCid==null) ? null : (Integer)nameToCid.get(name);
        return (r==null) ? 0 : r.intValue();
    }

    String glyphName(int cid) {
        return (glyphNames==null) ? null : glyphNames[cid];
    }

    boolean hasNames() {
        return glyphNames != null;
    }

    void writeCode(int cid, OutputStream out) throws IOException, FontException {
        int code = ensureState().reverse[cid];
        // A CID that already has a code reuses it. Otherwise i runs 1..255 looking for codes with
        // no CID, jumps from 255 to 257, then runs 257..511, where i&255 again covers 1..255 but
        // also accepts assigned codes not yet marked used. Code 0 is never chosen. For example, if
        // codes 1..255 all hold CIDs and only code 7 is unused, the second pass picks 7 at i=263.
        if (code==0) {
            // first pass looks for an unassigned code, second pass also accepts assigned but unused codes
            for (int i=1;code==0 && i<512;i++) {
                if (state.codes[i&255]==0 || (i>256 && !state.used.get(i&255)))
                    code=i&255;
                if (i==255) i++;
            }
            if (code==0)
                throw new FontException("Can't remap CID "+cid+": no free codes");
            setMapping(code, cid);
        }
        state.used.set(code);
        out.write(code);
    }

    private void setMapping(int code, int cid) {
        // The old CID loses its reverse entry only if that entry pointed at this code, since
        // another code may still carry it. cid must be below the state's size.
        int ocid = state.codes[code];
        state.codes[code] = cid;
        if (ocid != 0 && state.reverse[ocid] == code)
            state.reverse[ocid] = 0;
        if (cid != 0)
            state.reverse[cid] = code;
    }

    String toUnicode(int cid, boolean create) {
        String uni = (cmap==null)?null:cmap.getUnicode(cid);
        if (uni == null && create && hasState()) { // If we don't have state, it's a non-modifiable font.
            // An invented value is only made when create is true and state exists. Each such CID
            // gets the next private-use character from U+E000 and keeps it in unicodeOverrides, so
            // CIDs 40, 41 and then 40 again give U+E000, U+E001, U+E000.
            if (state.unicodeOverrides == null) {
                state.unicodeOverrides = new SparseArray(); }
            uni = (String)state.unicodeOverrides.get(cid);
            if (uni == null) { // Use "private use" Unicode chars - it won't be perfect, but it will work
                PDF.reportWarning("ES2", "No unicode value for CID "+cid+" - using U+"+Integer.toHexString(state.privateUseChar));
                uni = state.privateUseChar+"";
                state.unicodeOverrides.put(cid, uni);
                state.privateUseChar++;
            }
        }
        return uni;
    }

    int remap(int uni) {
        return ensureState().lookupCid(uni);
    }

    // Anything goes for a SimpleFontEncoding.
    boolean accepts(int uni, int cid) {
        return true;
    }

    boolean isComplete() {
        return true;
    }

    BitSet usedCids() {
        // Collects the CID behind each used code. A state from createState marks every code used,
        // so that case also yields 0 for any unassigned code.
        CidMapping state = ensureState();
        BitSet r = new BitSet();
        for (int i=0;i<256;i++)
            if (state.used.get(i)) {
                r.set(state.codes[i]); }
        return r;
    }

    /**
     * Reads state directly, so the state must already exist.
     */
    void markUsed(BitSet used) {
        for (int i=0;i<256;i++)
            if (used.get(state.codes[i]))
                state.used.set(i);
    }

    /**
     * The range is one past the highest CID in codes, so the reverse table can hold each of them.
     * uni2cid is filled in ascending CID order from single-character values, so a later CID
     * overwrites an earlier one that has the same character. Every code starts out used, so
     * writeCode's second pass reclaims none of them.
     */
    CidMapping createState() {
        int maxCid = 0;
        BitSet used = new BitSet();
        for (int i=0;i<256;i++) {
            used.set(codes[i]);
            if (codes[i]>maxCid)
                maxCid=codes[i];
        }
        int cidRange = maxCid + 1;
        final String baseName = (state==null) ? null : state.baseName();
        final SparseArray uni2cid = new SparseArray();
        for (int i=0;i<cmap.getMaxCID();i++) {
            if (used.get(i)) {
                String s = cmap.getUnicode(i);
                if (s!=null && s.length() == 1)
                    uni2cid.put(s.charAt(0), new Integer(i));
            }
        }
        CidMapping mapping = new CidMapping(this, cidRange) {
                String baseName() {
                    return baseName;
                }
                int lookupCid(int uni) {
                    Integer i = (Integer)uni2cid.get(uni);
                    return (i==null) ? 0 : i.intValue();
                }
            };
        for (int i=0;i<256;i++)
            mapping.used.set(i);
        return mapping;
    }

    void writeEncoding(PDFFont fnt) {
        if (hasState()) {
            PDFArray diffs = null;
            // The scan stops at the first code whose live CID differs from its fixed one. The
            // inner loop then walks all 256 codes and leaves i at 256, which ends the outer loop.
            for (int i=0;diffs==null && i<256;i++)
                if (codes[i]!=state.codes[i]) {
                    diffs = new PDFArray(20);
                    int last = -2;
                    for (i=0;i<256;i++) {
                        int ncid = codes[i];
                        int ocid = state.codes[i];
                        if (ocid != ncid) {
                            // A number starts each run of consecutive changed codes. Changes at
                            // 65, 66 and 70 give [65 /a /b 70 /c], using the glyph name of the new
                            // CID, or .notdef when it has none.
                            if (i!=last+1)
                                diffs.add(new PDFNumber(i));
                            String name = glyphName(ocid);
                            diffs.add(new PDFName(name!=null ? name : ".notdef"));
                            last = i;
                        }
                    }
                }
            // provides becomes true when the font's current Encoding entry already states this
            // mapping, in which case nothing is rewritten.
            boolean provides = false;
            PDFObject eo = fnt.get("Encoding");
            String baseName = state.baseName();
            if (diffs!=null) {
                // A match needs a dictionary with the same BaseEncoding, or none on both sides,
                // and a Differences array equal element by element.
                if (provides = (eo instanceof PDFDictionary)) {
                    PDFName beo = ((PDFDictionary)eo).getName("BaseEncoding");
                    if (provides=((beo==null && baseName==null) || (beo!=null && beo.equals(baseName)))) {
                        PDFArray eod = ((PDFDictionary)eo).getArray("Differences");
                        provides = (eod!=null && eod.size()==diffs.size());
                        for (int i=0;provides && i<diffs.size();i++)
                            provides &= eod.get(i).equals(diffs.get(i));
                    }
                }
            } else {
                // Without differences, a dictionary matches if it has no Differences and the same
                // BaseEncoding. A plain entry must equal the base name, or be absent when there is
                // no base name.
                if (eo instanceof PDFDictionary) {
                    if (provides = !((PDFDictionary)eo).containsKey("Differences")) {
                        PDFName beo = ((PDFDictionary)eo).getName("BaseEncoding");
                        provides = (baseName != null) ? (beo!=null && beo.equals(baseName)) : (beo == null);
                    }
                }
                else if (baseName != null)
                    provides = (eo!=null && eo.equals(baseName));
                else
                    provides = (eo==null);
            }
            if (!provides) {
                if (diffs != null) {
                    PDFDictionary enc = new PDFDictionary("Encoding");
                    enc.makeReferenceable();
                    if (baseName != null) {
                        enc.put("BaseEncoding", new PDFName(baseName)); }
                    enc.put("Differences", diffs);
                    fnt.put("Encoding", enc);
                }
                else if (baseName != null) {
                    fnt.put("Encoding", new PDFName(baseName));
                }
                else {
                    fnt.remove("Encoding");
                }
            }
            
            // An existing ToUnicode is kept. A new one is built only when some used code's glyph
            // is missing from the standard names; null names count as missing because null is
            // removed from the set. The loop breaks after the first such code.
            if (!fnt.containsKey("ToUnicode")) {
                HashSet s = new HashSet(Arrays.asList(STANDARD_NAMES));
                s.remove(null);
                for (int i=0;i<256;i++)
                    if (state.used.get(i) && !s.contains(glyphName(mapCode(i)))) {                            
                        try {
                            CMap cmap = new CMap();
                            for (int j=1;j<256;j++) {
                                int cid = mapCode(j);
                                // Passing false writes only known Unicode values, never invented
                                // private-use ones.
                                String uni = (cid==0) ? null : toUnicode(cid, false);
                                if (uni != null) {
                                    cmap.setUnicode(j, uni); }
                            }
                            PDFStream contents = new PDFStream();
                            fnt.put("ToUnicode", contents);
                            PDFStreamWriter cw = new PDFStreamWriter(contents);
                            cmap.writeToUnicode(cw.getOutputStream());
                            cw.finish();
                        } catch (IOException e) {
                            throw PDFObject.wrapException(e);
                        }
                        break;
                    }
            }
        }
    }

    boolean isEquivalent(FontEncoding e) {
        if (!(e instanceof SimpleFontEncoding))
            return false;
        SimpleFontEncoding se = (SimpleFontEncoding)e;
        // Codes are compared through the live state when it exists, so two encodings that started
        // out equal differ once writeCode remaps either of them.
        return (cmap.equals(se.cmap) &&
                Arrays.equals(state==null?codes:state.codes,se.state==null?se.codes:se.state.codes) &&
                ((nameToCid==null && se.nameToCid==null) || (nameToCid!=null && nameToCid.equals(se.nameToCid))));
    }

    /**
     * A null diff returns codeMap itself. Otherwise each number sets the position and each name
     * fills the next code, so [32 /space /exclam] sets codes 32 and 33 in a 256-entry copy.
     */
    static String[] applyDifferences(String[] codeMap, PDFArray diff) {
        if (diff==null)
            return codeMap;
        String[] newMap = new String[256];
        System.arraycopy(codeMap, 0, newMap, 0, 256);

        int pos = 0;
        for (int i=0;i<diff.size();i++) {
            if (diff.get(i) instanceof PDFNumber)
                pos = diff.getNumber(i).getInt();
            else {
                newMap[pos++] = diff.getName(i).getName(); }
        }
        return newMap;
    }
    
    abstract static class CidMapping {
        private final SimpleFontEncoding owner;
        private final int[] codes, reverse;
        private final BitSet used;
        private SparseArray unicodeOverrides;
        private char privateUseChar = (char)0xe000;
        private final int size;

        CidMapping(SimpleFontEncoding owner, int size) {
            this.owner = owner;
            this.size = size;
            this.codes = new int[256];
            this.used = new BitSet();
            System.arraycopy(owner.codes, 0, this.codes, 0, 256);
            int j = 0;

            // reverse holds the lowest nonzero code for each CID, and 0 when there is none. size
            // must exceed every CID in the owner's codes.
            reverse = new int[size];
            for (int i=0;i<256;i++) {
                j = owner.codes[i];
                if (j != 0 && reverse[j] == 0)
                    reverse[j] = i;
            }
        }
        abstract int lookupCid(int uni);
        abstract String baseName();
    }
}
