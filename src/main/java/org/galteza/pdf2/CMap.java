/*
 * Loads character-code mappings for PDF text: each table maps codes to CIDs and to Unicode text,
 * and is either a built-in identity map or filled in by running a PostScript CMap resource.
 * loadCMap caches each table by name, and parse runs the PostScript with CMapOperators, whose
 * begin/end operators call back into setCID, setUnicodeBytes, addRange and setParentName on the
 * table being built. Lookups that miss walk the chain of parents named by usecmap, each loaded
 * lazily through the same cache. writeToUnicode runs the other way, turning the Unicode table into
 * the text of a ToUnicode CMap.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.SparseArray;

/**
 * A mapping from character codes to unicodes and CIDs, either parsed from a
 * PostScript CMap or one of the built-in "Identity-H" and "Identity-V" mappings,
 * where every code maps to the CID of the same value.
 */
class CMap implements Serializable {
    /**
     * Tables already loaded, keyed by CMap name; every read and write happens while synchronized
     * on this map.
     */
    private final static transient Map cache = new HashMap(); 
    private static final long serialVersionUID = -8353909348039485759L;

    /**
     * Load the specified CMap, caching the result.
     */
    static CMap loadCMap(String name) {
        // Holding the lock across the whole load means two threads asking for the same name can't
        // both parse it.
        synchronized (cache) {
            CMap cmap = (CMap)cache.get(name);
            if (cmap == null) {
                if (name.equals("Identity-H") || name.equals("Identity-V")) {
                    // The identity table has no code tables: it overrides the lookups so that a
                    // code is complete only as two bytes and every code is its own CID. For
                    // example, code 0x1234 gives CID 4660.
                    cmap = new CMap() {
                        static final long serialVersionUID = -2860136518936728677L;
                        String getName() {
                            return name;
                        }
                        public boolean isCompleteCode(int code, int bytesperchar) {
                            return bytesperchar==2;
                        }
                        public int getCID(int code) {
                            return code;
                        }
                    };
                } else {
                    // Any other name is read from a class-path resource. A missing resource or a
                    // failed parse throws after putting null under the name.
                    InputStream in = CMap.class.getResourceAsStream("resources/encodings/cmap/"+name);
                    if (in == null) {
                        cache.put(name, null);
                        throw new IllegalArgumentException("No CMap \""+name+"\": no such resource");
                    }
                    try {
                        // The predefined CMaps ship as their PostScript text
                        cmap = new CMap();
                        cmap.parse(in);
                    } catch (Exception e) {
                        cache.put(name, null);
                        throw PDFObject.wrapException(e);
                    }
                }
                // Reached only after a successful build, so only working tables are returned from
                // the cache.
                cache.put(name, cmap);
            }
            return cmap;
        }
    }

    /**
     * Both are keyed by character code. cid holds CID Integers and bf holds Unicode Strings;
     * either stays null until its first entry is set.
     */
    private SparseArray cid, bf; // SparseArrays of Integer -> Integer, and Integer -> String
    private Map values; // Map of String -> Object, the top-level dictionary of the cmap
    private String parentname;
    private int maxcode, maxcid; // highest codes given a CID and a Unicode mapping
    /**
     * Flat triples of (byte length, low code, high code), one per codespace range, grown by
     * addRange.
     */
    private int[] ranges; // encoded as length, start, end
    /**
     * Transient, so a deserialized table reloads its parent by parentname on the first getParent
     * call.
     */
    private transient CMap parent;

    CMap() {
    }
    
    final void parse(InputStream in) throws IOException {
        PostScript ps = new PostScript();
        ps.addExtension(new CMapOperators(this));
        try {
            // The CIDInit procset is registered under both capitalisations before the stream runs,
            // so a findresource on either spelling finds it.
            ps.parse("/CIDInit << >> /ProcSet defineresource");
            ps.parse("/CIDInit << >> /Procset defineresource");
            ps.parse(in);
        } catch (Exception e) {
            // A parse error is ignored when at least one CMap dictionary was already defined, and
            // that dictionary is used. With none defined, an IOException cause is rethrown where
            // the runtime check allows it. Any other error gives a warning and leaves values null,
            // so getName, getWMode and getRegistryOrdering fall back to null or 0.
            if (ps.copyCategory("CMap")==null || (ps.copyCategory("CMap").isEmpty())) {
                if (PDF.javaMajorVersion >= 4 && e.getCause() instanceof IOException) {
                    throw (IOException)e.getCause();
                } else {
                    PDF.reportWarning("PS1", "Problems parsing CMap: "+e.getMessage());
                    return;
                }
            }
        } finally {
            // The stream is closed on every path, including the early return and rethrow.
            in.close();
        }
        Map dicts = ps.copyCategory("CMap");
        // Takes the first dictionary the category map yields as this table's top-level values.
        values = (Map)dicts.values().iterator().next();
    }

    String getRegistryOrdering() {
        Map cidsysteminfo = values == null ? null : (Map)values.get("CIDSystemInfo");
        if (cidsysteminfo == null) {
            return null;
        }
        // Joins the Registry and Ordering byte strings with a hyphen. For example, Registry
        // "Adobe" and Ordering "Japan1" give "Adobe-Japan1".
        String temp = PDFObject.fromBytes((byte[])cidsysteminfo.get("Registry"));
        temp += "-";
        temp += PDFObject.fromBytes((byte[])cidsysteminfo.get("Ordering"));
        return temp;
    }
    
    /**
     * Returns the String name of this CMap
     */
    String getName() {
        return values == null ? null : (String)values.get("CMapName");
    }

    /**
     * Return the writing mode of this CMap
     */
    final int getWMode() {
        Number wmode = values == null ? null : (Number)values.get("WMode");
        // An absent WMode counts as 0.
        return wmode == null ? 0 : wmode.intValue();
    }

    /**
     * Write the code to the stream, as two bytes if it is a complete two-byte code,
     * as one byte if it is a complete one-byte code, otherwise as four bytes.
     */
    void writeCode(int code, OutputStream out) throws IOException {
        // Two bytes are tried first, so a code lying in both a one-byte and a two-byte range is
        // written as two bytes. OutputStream.write keeps only the low 8 bits of each value, which
        // gives the big-endian split. For example, 0x8140 becomes 0x81 0x40.
        if (isCompleteCode(code, 2)) {
            out.write(code >> 8 & 0xff);
            out.write(code & 0xff);
        } else if (isCompleteCode(code, 1)) {
            out.write(code);
        } else {
            out.write(code >> 24);
            out.write(code >> 16);
            out.write(code >> 8);
            out.write(code);
        }
    }
    
    /**
     * Returns <tt>true</tt> if <tt>code</tt> falls within a codespace range of
     * <tt>bytesPerChar</tt> bytes in this CMap or one of its parents.
     * @throws IllegalArgumentException if <tt>bytesPerChar</tt> is greater than 4
     */
    public boolean isCompleteCode(int code, int bytesPerChar) {
        // A code is matched only against ranges whose byte length equals bytesPerChar. The search
        // checks this table and then each parent in turn.
        if (bytesPerChar > 4) throw new IllegalArgumentException("Unrecognised code");
        CMap cmap = this;
        do {
            int[] ranges = cmap.ranges;
            if (ranges != null) {
                for (int i=0;i<ranges.length;i+=3) {
                    if (bytesPerChar == ranges[i] && code>=ranges[i+1] && code<=ranges[i+2])
                        return true;
                }
            }
        } while ((cmap = cmap.getParent())!=null);
        return false;
    }

    /**
     * Return the CID referenced by the code. If no CID exists for
     * this code then return 0, which is normally taken to mean "no character".
     */
    public int getCID(int code) {
        // A table with no CID entries of its own gives 0 at once, without consulting its parents.
        if (cid == null) {
            return 0;
        }
        CMap cmap = this;
        Integer id = null;
        do {
            // A parent with no cid table, such as an identity map, answers through its own getCID.
            // This is how an identity parent maps the remaining codes to themselves.
            if (cmap.cid == null)
                return cmap.getCID(code);
            if ((id = (Integer)cmap.cid.get(code)) == null)
                cmap = cmap.getParent();
        } while (id==null && cmap != null);
        return id == null ? 0 : id.intValue();
    }

    /**
     * Return the Unicode String, if any, that corresponds to the code in
     * this CMap. If no such value exists return null.
     *
     * @param code the char code to look up in this font.
     * @return the text for this code (from the bfchar and bfrange tables)
     */
    public String getUnicode(int code) {
        // As with getCID, a table with no Unicode entries of its own answers null without
        // searching its parents.
        if (bf == null) {
            return null; // No bf mappings = no unicode mapping
        }
        CMap cmap = this;
        String str;
        do {
            str = cmap.bf == null ? null : (String)cmap.bf.get(code);
            if (str == null)
                cmap = cmap.getParent();
        } while (str == null && cmap != null);
        return str;
    }

    /**
     * Set the mapping for the specified code to the specified Unicode text.
     */
    public void setUnicode(int code, String s) {
        if (bf == null) {
            bf = new SparseArray();
        }
        bf.put(code, s);
        // maxcid tracks the highest code given Unicode text, not a CID value. writeToUnicode sizes
        // its codespace from it.
        if (code > maxcid)
            maxcid = code;
    }

    /**
     * The highest code given a CID, here or in a parent CMap
     */
    int getMaxCode() {
        int max = maxcode;
        for (CMap p = getParent();p!=null;p=p.getParent()) {
            max = Math.max(max, p.maxcode);
        }
        return max;
    }

    /**
     * The highest code given Unicode text in this table or any parent, found by walking the whole
     * parent chain.
     */
    int getMaxCID() {
        int max = maxcid;
        CMap p = getParent();
        while (p!=null) {
            max = Math.max(max, p.maxcid);
            p = p.getParent();
        }
        return max;
    }

    /**
     * Compare this CMap to another Object. If the Object is a CMap
     * return true if its the two CMaps have the same mappings. If using
     * CID mappings, then return CID equality, otherwise compare
     * Unicode mappings. The name of the CMap is not considered.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof CMap) {
            // Only one table is compared: CIDs when this table has any, otherwise Unicode strings.
            // A table with neither equals nothing but itself.
            if (cid != null) {
                return cid.equals(((CMap)o).cid);
            } else if (bf != null) {
                return bf.equals(((CMap)o).bf);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Write a unicode lookup table in the form of a CMap. 
     */
    final void writeToUnicode(OutputStream out) throws IOException {
        // The codespace is one byte (00 to ff) when no code above 255 has Unicode text, otherwise
        // two bytes (0000 to ffff).
        int maxcid = this.maxcid<=255?255:65535;
        int bytes = maxcid==255?1:2;

        // Find the mappings that are consecutive, in the same row with consecutive unicode values
        long keys[] = bf.keyArray();
        Arrays.sort(keys);
        // Find consecutive unicode mappings and record how long they are
        short consec[] = new short[keys.length];
        // consec[i] is the length of the run ending at entry i. Each increment of the run's first
        // entry leaves it holding the number of entries after it. For example, codes 0x41, 0x42,
        // 0x43 mapped to "A", "B", "C" end with consec = {2, 1, 2}. Runs stop at a change in the
        // high byte of the code.
        for (int i=1;i<keys.length;i++) {
            int code0 = (int)keys[i-1];
            int code1 = (int)keys[i];
            String s0 = getUnicode(code0);
            String s1 = getUnicode(code1);
            if (s0.length() == 1 && s1.length() == 1 && s1.charAt(0) == s0.charAt(0)+1 && code1 >> 8 == code0 >> 8) {
                consec[i] = (short)(consec[i-1]+1);
                consec[i - consec[i]]++; // the first entry of a run holds the number of entries following it
            }
        }
        
        // Write the CMap
        OutputStreamWriter writer = new OutputStreamWriter(out, "ISO-8859-1");
        writer.write("/CIDInit /ProcSet findresource begin\n");
        writer.write("12 dict begin\n");
        writer.write("begincmap\n");
        writer.write("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        writer.write("/CMapName /Adobe-Identity-UCS def\n");
        writer.write("/CMapType 2 def\n");
        writer.write("1 begincodespacerange\n");
        writer.write("<"+toHex(0, bytes)+"> <"+toHex(maxcid, bytes)+">\n");
        writer.write("endcodespacerange\n");
        
        // Counts the runs before writing, because beginbfrange needs its entry count first.
        // Jumping past each run means the nonzero counts in its later entries are not counted
        // again.
        int t = 0;
        for (int i=0;i<keys.length;i++) {
            if (consec[i] > 0) {
                t++;
                i += consec[i];
            }
        }
        
        writer.write(t+" beginbfrange\n");
        ArrayList bfchar = new ArrayList();
        for (int i=0;i<keys.length;) {
            // Write out the bfrange entries
            if (consec[i] > 0) {
                // A bfrange entry gives the first and last code of the run and the Unicode value
                // of the first code. For example, the run above is written as <41> <43> <0041>.
                writer.write("<"+toHex(keys[i],bytes)+">");
                writer.write(' ');
                writer.write("<"+toHex(keys[i+consec[i]],bytes)+">");
                writer.write(' ');
                writer.write("<"+unicodeToHex(getUnicode((int)keys[i]))+">"); // Unicode range, 2 bytes please
                // Skips the start entry and its consec[i] followers, so the next entry examined
                // starts the next run or is a single code.
                i += consec[i] + 1;
                writer.write('\n');
            } else {
                // Can't use bfrange, so hang on to the code and write out the bfchar entries later
                bfchar.add(new Integer((int)keys[i++]));
            }
        }
        writer.write("endbfrange\n");
        writer.write(bfchar.size()+" beginbfchar\n");
        for (Iterator i = bfchar.iterator();i.hasNext();) {
            int key = ((Integer)i.next()).intValue();
            writer.write("<"+toHex(key,bytes)+">");
            writer.write(' ');
            writer.write("<"+unicodeToHex(getUnicode(key))+">"); // Unicode range, at least 2 bytes please
            writer.write('\n');
        }
        writer.write("endbfchar\n");
        writer.write("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        writer.flush();
    }

    /**
     * Reads up to four bytes as a big-endian integer and ignores any further bytes. For example,
     * <8140> gives 0x8140 = 33088.
     */
    private static int bytesToCode(PostScript.PSString s) {
        byte[] b = s.asBytes();
        int c = b[0] & 0xff;
        if (b.length > 1) {
            c = (c << 8) + (b[1] & 0xff);
            if (b.length > 2) {
                c = (c << 8) + (b[2] & 0xff);
                if (b.length > 3) {
                    c = (c << 8) + (b[3] & 0xff);
                }
            }
        }
        return c;
    }

    /**
     * Writes the low length bytes of code, most significant first. For example, 0x20AC with length
     * 2 gives {0x20, 0xAC}; higher bytes are dropped.
     */
    private static byte[] codeToBytes(int code, int length) {
        byte[] b = new byte[length];
        while (--length>=0) {
            b[length] = (byte)code;
            code >>= 8;
        }
        return b;
    }

    /**
     * Left-pads the hex digits to width*2 characters. For example, toHex(0x41, 2) gives "0041".
     */
    private final static String toHex(long x, int width) {
        String tmp = Integer.toHexString((int)x);
        while (tmp.length()<width*2) {
            tmp = "0" + tmp;
        }
        return tmp;
    }

    /**
     * Each UTF-16 unit becomes four hex digits, so a surrogate pair becomes eight.
     */
    private final static String unicodeToHex(String s) {
        String tmp = "";
        for (int i=0;i<s.length();i++) {
            tmp += toHex((int)s.charAt(i), 2);
        }
        return tmp;
    }

    void setCID(int code, int c) {
        if (cid == null) {
            cid = new SparseArray();
        }
        cid.put(code, new Integer(c));
        if (code > maxcode)
            maxcode = code;
    }

    /**
     * Drops the CID for the code so that lookups move on to the parents; the notdef CID passed in
     * is not stored.
     */
    final void removeCID(int code, int c) {
        if (cid != null)
            cid.remove(code);
    }

    /**
     * Clears any loaded parent, so the next getParent call loads the new name.
     */
    final void setParentName(String parent) {
        this.parent = null;
        this.parentname = parent;
    }

    CMap getParent() {
        if (parentname == null)
            return null;
        // Loaded through loadCMap on first use, so parents are shared through the cache.
        if (parent == null)
            parent = loadCMap(parentname);
        return parent;
    }

    private void addRange(PostScript.PSString stringLo, PostScript.PSString stringHi) {
        int lo = bytesToCode(stringLo);
        int hi = bytesToCode(stringHi);
        // Appends one triple by copying into an array three slots longer. The byte length comes
        // from the low string; for example, <00> <80> gives (1, 0, 128).
        int[] r = new int[ranges == null ? 3 : ranges.length +3]; 
        if (ranges!=null) System.arraycopy(ranges, 0, r, 0, ranges.length);
        ranges = r;
        ranges[ranges.length-3] = stringLo.length(); 
        ranges[ranges.length-2] = lo; 
        ranges[ranges.length-1] = hi; 
    }

    private void setUnicodeBytes(int code, byte[] b) {
        String unicode;
        try {
            // Destination strings in bf entries are read as UTF-16BE; if the decoding throws, the
            // code is left without Unicode text.
            unicode = new String(b, "UTF-16BE");
            setUnicode(code, unicode);
        } catch (IOException e) {
        }
    }

    private static class CMapOperators extends PostScript.Extension {
    
        final CMap cmap;
        /**
         * Set by each begin operator from the entry count on the stack and read by the matching
         * end operator. This relies on the blocks not being nested.
         */
        int count;
        
        CMapOperators(CMap cmap) {
            this.cmap = cmap;
        }
        
        public void init(PostScript.Context context) {
            PostScript.PSDict systemDict = context.getSystemDict();

            // Defines CIDSystemInfo and CMapName as procedures that give their own names, so a
            // bare use of either works as the name. The systemdict pushed first is popped. A
            // stackunderflow raised by def only prints a warning, while other underflows go to
            // handleerror. An undefined name warns and stops the parse.
            context.parse("systemdict /CIDSystemInfo { /CIDSystemInfo } def /CMapName { /CMapName } def pop " +
                          "errordict /stackunderflow { $error /command get /def load eq " +
                          "{ (PostScript: Bad CMap (duplicate def - ignoring)) printwarning } " +
                          "{ handleerror} ifelse } put " +
                          "errordict /undefined { (PostScript: Bad CMap (undefined)) printwarning quit } put");
            
            systemDict.put("printwarning", new PostScript.Operator("printwarning") { public void run(PostScript.Context context) {
                PDF.reportWarning("PS1", context.popString().asString());
            }});
            systemDict.put("usecmap", new PostScript.Operator("usecmap") { public void run(PostScript.Context context) {
                cmap.setParentName(context.popName().get());
            }});
            systemDict.put("usefont", new PostScript.Operator("usefont") { public void run(PostScript.Context context) {
                // Operators the table has no use for still pop their operands, so the stack stays
                // balanced for the operators that follow.
                PostScript.PSName name = context.popName();
            }});
            systemDict.put("beginusematrix", new PostScript.Operator("beginusematrix") { public void run(PostScript.Context context) {
                PostScript.PSName n1 = context.popName();
            }});    
            systemDict.put("endusematrix", new PostScript.Operator("endusematrix") { public void run(PostScript.Context context) {
                PostScript.PSArray a = context.popArray();
            }});    
            systemDict.put("begincodespacerange", new PostScript.Operator("begincodespacerange") { public void run(PostScript.Context context) {
                count = context.popInt();
            }});    
            systemDict.put("endcodespacerange", new PostScript.Operator("endcodespacerange") { public void run(PostScript.Context context) {
                // Entries are popped from the top, so the high string of each pair comes off
                // before the low one, and ranges are added in reverse order of the file.
                for (int i=0;i<count;i++) {
                    PostScript.PSString to = context.popString();
                    PostScript.PSString from = context.popString();
                    cmap.addRange(from, to);
                }
            }});    
            systemDict.put("begincmap", new PostScript.Operator("begincmap") { public void run(PostScript.Context context) {
            }});    
            systemDict.put("endcmap", new PostScript.Operator("endcmap") { public void run(PostScript.Context context) {
            }});    
            systemDict.put("beginbfchar", new PostScript.Operator("beginbfchar") { public void run(PostScript.Context context) {
                count = context.popInt();
            }});    
            systemDict.put("endbfchar", new PostScript.Operator("endbfchar") { public void run(PostScript.Context context) {
                 for (int i=0;i<count;i++) {
                    // The last-pushed pair comes off first; a later duplicate in the file is set
                    // first and then overwritten by the earlier one.
                    byte[] unicode = context.popString().asBytes();
                    int code = bytesToCode(context.popString());
                     cmap.setUnicodeBytes(code, unicode);
                }
            }});
            systemDict.put("beginbfrange", new PostScript.Operator("beginbfrange") { public void run(PostScript.Context context) {
                 count = context.popInt();
            }});    
            systemDict.put("endbfrange", new PostScript.Operator("endbfrange") { public void run(PostScript.Context context) {
                for (int i=0;i<count;i++) {
                    PostScript.PSObject unicode = context.pop();
                    int code1 = bytesToCode(context.popString());
                    int code0 = bytesToCode(context.popString());
                    // An array destination gives one string per code, and the codes are cut off at
                    // whichever ends first, the range or the array. A string destination is
                    // counted up as an integer of the same byte width. For example, <01> <03>
                    // <0041> maps codes 1 to 3 to "A", "B", "C".
                    if (unicode instanceof PostScript.PSArray) {
                        PostScript.PSArray us = (PostScript.PSArray)unicode;
                        int max = Math.min(code1-code0, us.size()-1);
                        for (int j=0;j<=max;j++) {
                            cmap.setUnicodeBytes(code0+j, ((PostScript.PSString)us.get(j)).asBytes());
                        }
                    } else {
                        int basecode = bytesToCode((PostScript.PSString)unicode);
                        int max = code1-code0;
                        for (int j=0;j<=max;j++) {
                            byte[] b = codeToBytes(basecode+j, ((PostScript.PSString)unicode).length());
                            cmap.setUnicodeBytes(code0+j, b);
                        }
                    }
                }
            }});    
            systemDict.put("begincidchar", new PostScript.Operator("begincidchar") { public void run(PostScript.Context context) {
                count = context.popInt();
            }});    
            systemDict.put("endcidchar", new PostScript.Operator("endcidchar") { public void run(PostScript.Context context) {
                for (int i=0;i<count;i++) {
                    int cid = context.popInt();
                    int code = bytesToCode(context.popString());
                    cmap.setCID(code, cid);
                }
            }});
            systemDict.put("begincidrange", new PostScript.Operator("begincidrange") { public void run(PostScript.Context context) {
                count = context.popInt();
            }});    
            systemDict.put("endcidrange", new PostScript.Operator("endcidrange") { public void run(PostScript.Context context) {
                for (int i=0;i<count;i++) {
                    int cid = context.popInt();
                    int code1 = bytesToCode(context.popString());
                    int code0 = bytesToCode(context.popString());
                    // Consecutive codes get consecutive CIDs. For example, <8140> <817e> 633 maps
                    // 0x8140 to 633 and 0x817e to 695.
                    for (int j=0;j<=code1-code0;j++) {
                        cmap.setCID(code0+j, cid+j);
                    }
                }
            }});    
            systemDict.put("beginnotdefrange", new PostScript.Operator("beginnotdefrange") { public void run(PostScript.Context context) {
                count = context.popInt();
            }});    
            systemDict.put("endnotdefrange", new PostScript.Operator("endnotdefrange") { public void run(PostScript.Context context) {
                for (int i=0;i<count;i++) {
                    int cid = context.popInt();
                    int code1 = bytesToCode(context.popString());
                    int code0 = bytesToCode(context.popString());
                    for (int j=0;j<=code1-code0;j++) {
                        cmap.removeCID(code0+j, cid);
                    }
                }
            }});    
            systemDict.put("beginarrangedfont", new PostScript.Operator("beginarrangedfont") { public void run(PostScript.Context context) {
                PostScript.PSArray fdarray = context.popArray();
                PostScript.PSName name = context.popName();
            }});    
            systemDict.put("endarrangedfont", new PostScript.Operator("endarrangedfont") { public void run(PostScript.Context context) {
            }});
            systemDict.put("find", new PostScript.Operator("find") { public void run(PostScript.Context context) {
                PDF.reportWarning("PS1", "Unknown PostScript operator \"find\" - treating as \"findresource\"");
                // A stray find is run as findresource on the same operands.
                context.parse("findresource");
            }});
        }
    }
}
