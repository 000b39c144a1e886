/*
 * Merges equal resources so that every reference to a later copy points at one kept object.
 * merge() first walks the document tree; processNode, the TreeWorker callback overridden here,
 * offers each dictionary value and array element to every strategy, which records the object
 * together with where it was found. Then each strategy in turn compares its recorded objects
 * pairwise, rewrites each place a losing object was found so it holds the winner, and adds the
 * loser to a shared set that later strategies skip. For a PDF read from a file, candidates are
 * ordered by file offset, so the earliest copy wins.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.galteza.util.BackedInputStream;
import org.galteza.util.Tuple;

/**
 * A helper object which searches a PDF for duplicate resources, and merges
 * them so that they are only saved once in the output PDF. It walks through
 * the contents of the PDF, plucks out objects which are likely to be
 * duplicates - embedded fonts, streams, colorspaces etc - and then merges
 * them by replacing every reference to the duplicate object with a
 * reference to the first.
 */

class ResourceMerger extends TreeWorker {

    /**
     * Created in merge(), which must run before processNode uses this array.
     */
    private MergeStrategy[] mergers;
    private final PDF pdf;
    /**
     * In the code here this flag only gates the summary log line in mergeDuplicates; merging runs
     * whether or not it is set.
     */
    private final boolean mergeEnabled;
    /**
     * Gates one log line per compared pair, saying whether the pair merged or why it failed.
     */
    private final boolean detailEnabled;

    /**
     * Stays null unless the document was read. MergeStrategy chooses a HashMap or a TreeMap based
     * on whether it is null.
     */
    private Comparator comparator;

    ResourceMerger(PDF pdf) {
        this.mergeEnabled = PDF.getBooleanProperty("MergeResources");
        this.detailEnabled = PDF.getBooleanProperty("MergeResourcesDetail");
        this.pdf = pdf;
        // An xref entry for the Root dictionary is taken to mean the PDF was read, so its objects
        // have offsets to sort by.
        if (pdf.getXref().findEntry(pdf.getDictionary("Root")) != null) {
            final XRefTable xref = pdf.getXref();
            // Only bother sorting objects on read pdf
            comparator = new Comparator() {
                public int compare(Object a1, Object b1) {
                    XRefTable.XRefEntry a2 = xref.findEntry((PDFObject)a1);
                    XRefTable.XRefEntry b2 = xref.findEntry((PDFObject)b1);
                    long c = 0;
                    if (a2 != null && b2 != null) {
                        // The object at the earlier byte offset sorts first. For example, offsets
                        // 1200 and 850 give c=350, so the second object comes first.
                        c = a2.getOffset() - b2.getOffset();
                        if (c == 0) { // Unlikely, but check anyway
                            c = a2.getIndex() - b2.getIndex();
                        }
                    }
                    if (c == 0) { // Unlikely, but always break ties
                        // Also reached when either object has no xref entry. The hash is cast to
                        // long before subtracting so that values near the int limits cannot wrap.
                        c = (long)a1.hashCode() - b1.hashCode();
                    }
                    // Reduces the long difference to -1, 0 or 1 rather than casting it, because a
                    // large offset difference cast to int could change sign.
                    return c<0 ? -1 : c>0 ? 1 : 0;
                }
            };
        }
    }

    /** Merge the resources */
    void merge() {
        // The order matters, because an object merged away by an earlier strategy is in toignore
        // and is skipped as a survivor by later ones. The strategies are built here, so each call
        // starts with empty entry maps.
        mergers = new MergeStrategy[] {
            new OpenTypeFontMerger(),
            new StreamMerger(),
            new ColorSpaceMerger(),
            new UnembeddedFontMerger(),
            new ReadFontMerger(),
        };
        try {
            // All recording through processNode finishes during this walk, before any comparison
            // starts.
            traverse(pdf);   // recurse through the document
        }
        catch (Exception e) {
            // merge declares no checked exceptions, so failures from the walk leave through
            // PDFObject.wrapException.
            throw PDFObject.wrapException(e);
        }
        // Shared by all strategies; it collects every object that has lost a merge.
        Set<PDFObject> toignore= new HashSet<PDFObject>();
        try {
            // Each merger will merge any duplicates the strategies it uses, and add the
            // losers to toignore, which the next Merger can then ignore. This way we
            // should avoid two Mergers duplicating each others work.
            for (int k=0; k<mergers.length; k++) {
                mergers[k].mergeDuplicates(toignore);
            }
        }
        catch (Exception e) {
            throw e;
        }
    }

    @Override
    void processNode(PDFObject value, int context) {
        // One level of indirect reference is resolved so that the container itself is inspected.
        PDFObject value2 = value;
        if (value2 instanceof IndirectReference) {
            value2 = ((IndirectReference)value2).resolve();
        }
        if (value2 instanceof PDFDictionary) {
            PDFDictionary dict = (PDFDictionary)value2;
            for (Iterator i=dict.cursor().iterator();i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                String key = (String)e.getKey();
                PDFObject val = (PDFObject)e.getValue();
                // Strategies test the wrapped object. On a merge the kept object is stored
                // straight under this key, so it replaces the wrapper.
                if (val instanceof PDFWrapperObject) {
                    val = ((PDFWrapperObject)val).getValue();
                }
                // Every strategy that accepts a value records it, so one object can be a candidate
                // in several strategies.
                for (int k=0;k<mergers.length;k++) {
                    if (mergers[k].accepts(dict, key, val)) {
                        mergers[k].record(dict, key, val);
                    }
                }
            }
        }
        else if (value2 instanceof PDFArray) {
            PDFArray array = (PDFArray)value2;
            for (int j=0;j<array.size();j++) {
                PDFObject val = array.get(j);
                for (int k=0;k<mergers.length;k++) {
                    if (mergers[k].accepts(array, j, val)) {
                        // Array positions are recorded as Integer and dictionary keys as String.
                        // mergeDuplicates relies on this when it chooses set or put.
                        mergers[k].record(array, new Integer(j), val);
                    }
                }
            }
        }
    }

    /**
     * One kind of resource. entries maps each candidate object to the set of (container, key or
     * index) places where it was found.
     */
    private abstract class MergeStrategy {

        // Objects are sorted by their position in the xref table when the PDF
        // was read, so the first copy of a resource is kept.
        // For non-read PDFs we just use a regular HashMap.

        Map entries;
        /**
         * With a TreeMap, two objects that the comparator rates 0 share one key. A HashMap instead
         * uses the objects' own equals and hashCode.
         */
        MergeStrategy() {
            if (comparator == null) {
                entries = new HashMap();
            }
            else {
                entries = new TreeMap(comparator);
            }
        }

        abstract boolean accepts(PDFObject value);
        abstract String diff(PDFObject a, PDFObject b);

        /**
         * These overloads let a subclass look at the container or the position. The strategies
         * here only test the value.
         */
        boolean accepts(PDFDictionary dict, String key, PDFObject value) {
            return accepts(value);
        }

        boolean accepts(PDFArray array, int index, PDFObject value) {
            return accepts(value);
        }

        void record(PDFObject dictarray, Object key, PDFObject val) {
            Set s;
            // The map is locked only while the set is found or created; the add then locks just
            // that set. The LinkedHashSet keeps places in the order they were found.
            synchronized(entries) {
                s = (Set)entries.get(val);
                if (s==null) {
                    entries.put(val, s=new LinkedHashSet());
                }
            }
            synchronized(s) {
                s.add(new Tuple(dictarray, key));
            }
        }

        /**
         * Compares every surviving candidate with every other entry, so the cost grows with the
         * square of the entry count.
         */
        void mergeDuplicates(Set toignore) {
            long start = System.currentTimeMillis();
            int removed = 0;
            int osize = toignore.size();
            for(Iterator i=entries.entrySet().iterator();i.hasNext();) {
                Map.Entry es = (Map.Entry)i.next();
                PDFObject a = (PDFObject)es.getKey();
                // Losers from earlier strategies, or from earlier in this loop, are never chosen
                // as survivors. The loop follows map order, so with a TreeMap the copy earliest in
                // the file becomes the first survivor.
                if (toignore.contains(a)) {
                    continue;
                }
                // Both objects of a pair are attached to the document's xref table and loaded
                // before diff reads them.
                a.attach(pdf.getXref());
                a.load();
                for(Iterator j=entries.entrySet().iterator();j.hasNext();) {
                    Map.Entry em = (Map.Entry)j.next();
                    // Entries are compared by identity, so an object is never compared with
                    // itself.
                    if (em != es) {
                        PDFObject b = (PDFObject)em.getKey();
                        b.attach(pdf.getXref());
                        b.load();
                        // null means the pair can be merged. Any other string names the check that
                        // failed and appears in the detail log.
                        String fail = diff(a, b);
                        if (fail==null) {
                            if (detailEnabled) {
                                PDF.logger.debug("MergeResources","Merged "+this+": "+a+" "+b);
                            }
                            removed++;
                            Collection mdups = (Collection)em.getValue();
                            // Every place b was found now holds a: dictionaries through put on the
                            // String key, arrays through set on the Integer index.
                            for(Iterator k=mdups.iterator();k.hasNext();) {
                                Tuple t = (Tuple)k.next();
                                PDFObject mcolor = (PDFObject)t.get(0);
                                if (mcolor instanceof PDFDictionary) {
                                    String mkey = (String)t.get(1);
                                    ((PDFDictionary)mcolor).put(mkey, a);
                                }
                                else if (mcolor instanceof PDFArray) {
                                    int mindex = ((Integer)t.get(1)).intValue();
                                    ((PDFArray)mcolor).set(mindex, a);
                                }
                            }
                            ((Collection)es.getValue()).addAll(mdups);
                            // b's places were first moved into a's set, so if a later loses to
                            // another object, those places are repointed as well. Adding b here
                            // makes the outer loop skip it.
                            toignore.add(b);
                        }
                        else {
                            if(detailEnabled) {
                                PDF.logger.debug("MergeResources","Failed "+this+": "+a+" "+b+": "+fail);
                            }
                        }
                    }
                }
            }
            // Logs the ignore-set size from before this strategy, the merges made and the number
            // of candidates.
            if (mergeEnabled) {
                PDF.logger.debug("MergeResources",this+" "+osize+"+"+removed+"/"+entries.size()+" in "+(System.currentTimeMillis()-start)+"ms");
            }
        }
    }

    private class ColorSpaceMerger extends MergeStrategy {
        @Override
        public String toString() { return "ColorSpace"; }
        @Override
        boolean accepts(PDFObject value) {
            return (value instanceof PDFColorSpace);
        }

        @Override
        String diff(PDFObject a, PDFObject b) {
            PDFColorSpace ca = (PDFColorSpace)a;
            PDFColorSpace cb = (PDFColorSpace)b;
            // Device spaces always fail with "content". Other spaces merge when their
            // getColorSpace results are equal.
            return !ca.getColorSpaceName().startsWith("Device") && ca.getColorSpace().equals(cb.getColorSpace()) ? null : "content";
        }
    }

    private class StreamMerger extends MergeStrategy {
        @Override
        public String toString() { return "Stream"; }
        @Override
        boolean accepts(PDFObject value) {
            return value instanceof PDFStream;
        }

        @Override
        String diff(PDFObject a, PDFObject b) {
            PDFStream sa = (PDFStream)a;
            PDFStream sb = (PDFStream)b;
            // The cheap dictionary checks come before the byte comparison; the fail codes map1,
            // map2 and map3 tell the detail log which check stopped it.
            if (sa.size() != sb.size()) {
                return "map1";
            }
            if (!sa.getValue("Length").equals(sb.getValue("Length"))) {
                return "map2";
            }
            // Sizes are equal and every entry of a matches b under the same key, so the two
            // dictionaries hold the same entries.
            for(Iterator i=sa.cursor().iterator();i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                if (!e.getValue().equals(sb.getDict().get((String)e.getKey()))) {
                    return "map3";
                }
            }
            // The stream contents are compared last, once the dictionaries match.
            return sa.contentEquals(sb) ? null : "content";
        }
    }

    private class OpenTypeFontMerger extends MergeStrategy {
        @Override
        public String toString() { return "OpenTypeFont"; }
        @Override
        boolean accepts(PDFObject value) {
            return value instanceof OpenTypeFont && ((OpenTypeFont)value).isMergeable();
        }

        @Override
        String diff(PDFObject a, PDFObject b) {
            OpenTypeFont fa = (OpenTypeFont)a;
            OpenTypeFont fb = (OpenTypeFont)b;
            String fail = null;
            // Fonts from different parsers never merge.
            if (fa.getParser().equals(fb.getParser())) {
                FontEncoding ea = fa.getEncoding();
                FontEncoding eb = fb.getEncoding();
                // Encodings are only compared if they are used; if they match
                // (or are unused) the rest of the encoding is handed over to a
                if (!ea.isUsed() || (fail = ea.compare(eb)) == null) {
                    // b's codes are added to a's encoding so the kept font also covers characters
                    // b used. This happens inside diff, so a changes as soon as the check passes.
                    ea.addCodes(eb.getCodes());
                }
            }
            else {
                fail = "parser";
            }
            return fail;
        }
    }

    private class UnembeddedFontMerger extends MergeStrategy {
        @Override
        public String toString() { return "UnembeddedFont"; }
        @Override
        boolean accepts(PDFObject value) {
            // Only fonts without embedded data are accepted. They must match by base name, by
            // width for each code b's encoding uses, and by encoding.
            return value instanceof PDFFont && ((PDFFont)value).getEmbeddedData()==null;
        }

        @Override
        String diff(PDFObject a, PDFObject b) {
            PDFFont fa = (PDFFont)a;
            PDFFont fb = (PDFFont)b;
            String fail = null;
            if (!fa.getBaseName().equals(fb.getBaseName())) {
                fail = "name";
            }
            else {
                for (int i=0;i<256;i++) {
                    // Codes that b's encoding maps to character 0 are not checked. For example, a
                    // width difference at code 200 is ignored if b's encoding has 0 there.
                    if (fb.getEncoding().getCharacter(i) != 0 && fa.getWidth(i) != fb.getWidth(i)) {
                        fail = "width[" + i + "] = " + fa.getWidth(i) + " or " + fb.getWidth(i);
                        break;
                    }
                }
                if (fail == null) {
                    // Reached only when every checked width agrees; the encoding comparison then
                    // decides.
                    fail = fa.getEncoding().compare(fb.getEncoding());
                }
            }
            return fail;
        }
    }

    private class ReadFontMerger extends MergeStrategy {
        @Override
        public String toString() { return "OpenTypeFont(read)"; }
        @Override
        boolean accepts(PDFObject value) {
            return value instanceof EmbeddedFont && ((EmbeddedFont)value).getFontProgram() != null;
        }

        @Override
        String diff(PDFObject a, PDFObject b) {
            EmbeddedFont fa = (EmbeddedFont)a;
            EmbeddedFont fb = (EmbeddedFont)b;

            // Return null if font A can actually render all the characters in font B
            String fail = null;
            try {
                String na = fa.getBaseName();
                String nb = fb.getBaseName();
                // Strips the 7-character subset tag, so "ABCDEF+Helvetica" becomes "Helvetica". A
                // subset and a full font of the same face can then match.
                if (fa.isSubset()) {
                    na = na.substring(7);
                }
                if (fb.isSubset()) {
                    nb = nb.substring(7);
                }

                // Fonts with different names are never merged
                if (!na.equals(nb)) {
                    fail = "name";
                }
                else {
                    // Flags from the two font descriptors must be identical.
                    int flagsA = fa.getFontDescriptor().getValue("Flags").intValue();
                    int flagsB = fb.getFontDescriptor().getValue("Flags").intValue();
                    if (flagsA != flagsB) {
                        fail = "flags=" + flagsA + " or " + flagsB;
                    }
                    else {
                        // First check the encodings.
                        FontEncoding ea = fa.getEncoding();
                        FontEncoding eb = fb.getEncoding();
                        // Any encoding difference is reported with both encodings in place of
                        // diff's own text. If A is not a subset and the encodings match, null is
                        // returned and the fonts merge with no rebuild.
                        if ((fail = ea.diff(eb, false)) != null) {
                            fail = "enc=" + ea + " or " + eb;
                        }
                        else if (fa.isSubset()) {
                            // OK, names/encodings match, and font A is subsetted. This is the
                            // only case we can perform a merge. First, read in all glyphs of font
                            // A into new FontSubsetter called f
                            FontProgram fprogA = fa.getFontProgram();
                            FontProgram fprogB = fb.getFontProgram();

                            // f collects the glyphs of both programs. It replaces A's font file
                            // only if every later check passes.
                            FontSubsetter f = new FontSubsetter(fprogA);
                            Map widths = new HashMap();
                            // The glyph for character 32 is kept even without outline data. It is
                            // taken from B when A maps no glyph there.
                            int gs1 = fprogA.getCID(32);
                            if (gs1 == 0) gs1 = fprogB.getCID(32);

                            // Differing units per em fail at once, because the widths below are
                            // scaled by A's value.
                            int ema = fprogA.getUnitsPerEm();
                            if (ema != fprogB.getUnitsPerEm()) {
                                return "ems = " + ema + " or " + fprogB.getUnitsPerEm();
                            }

                            String[] names;
                            names = fprogA.getGlyphNames();
                            for (int a=0;a<fprogA.getNumGlyphs();a++) {
                                BackedInputStream when = fprogA.getGlyphData(a);
                                // A glyph is kept if it has outline data or is the space glyph.
                                // Its width is scaled to 1000 units per em; for example, an
                                // advance of 1024 at 2048 units per em gives 500.
                                if (when.length() > 0 || a==gs1) {
                                    int w = fprogA.getAdvance(a);
                                    f.addGlyph(a, w, fprogA.getLeftSideBearing(a), 0, when);
                                    widths.put(new Integer(a), new Integer((w*1000)/ema));
                                    f.setGlyphName(a, a<names.length ? names[a] : null);
                                }
                            }
                            names = fprogB.getGlyphNames();
                            for (int a=0;a<fprogB.getNumGlyphs();a++) {
                                BackedInputStream when = fprogB.getGlyphData(a);
                                if (when.length() > 0) {
                                    int w = fprogB.getAdvance(a);
                                    f.addGlyph(a, w, fprogB.getLeftSideBearing(a), 0, when);
                                    int w2 = (w*1000)/ema;
                                    // B's glyph is added at the same id as A's. If A already
                                    // stored a different scaled width for that id, the fonts fail
                                    // to merge.
                                    Integer w3 = (Integer)widths.put(new Integer(a), new Integer(w2));
                                    if (w3 != null && w3.intValue() != w2) {
                                        return "cidwidth["+a+"] = "+w3+" or "+w2;
                                    }
                                    f.setGlyphName(a, a<names.length ? names[a] : null);
                                }
                            }
                            // Checks every character code up to the larger maximum of the two
                            // programs.
                            int cidMax = Math.max(fprogA.getMaxCharacter(), fprogB.getMaxCharacter());
                            for (int uni=0;uni<=cidMax;uni++) {
                                int cidA = fprogA.getCID(uni);
                                int cidB = fprogB.getCID(uni);
                                // A CID of 0 means no mapping, and that side takes the other's
                                // CID. For example, cidA 0 and cidB 45 become 45 and 45.
                                if (cidA == 0) { cidA = cidB; }
                                else if (cidB == 0) { cidB = cidA; }

                                if (cidA == cidB) {
                                    // A character is mapped only when f holds that glyph or the
                                    // character is the space. A pair of 32 and 160 that passes the
                                    // check below gets no mapping.
                                    if (cidA != 0 && (f.hasGlyph(cidA) || uni == 32)) {
                                        f.mapCharacter(uni, cidA);
                                    }
                                }
                                else if ((cidA != 32 && cidA != 160) || (cidB != 32 && cidB != 160)) {
                                    // a mismatch is only allowed where space/nbsp are reversed
                                    return "cmap, uni=U+"+Integer.toHexString(uni)+" cid="+cidA+" or "+cidB;
                                }
                            }
                            PDFStream d = new PDFStream();
                            // Checks run in order: widths, then encodings, then the write.
                            // mergeWidths receives the widths already scaled to 1000 units.
                            if ((fail = fa.mergeWidths(fb, widths)) != null) {
                                // Failed to update widths
                            }
                            else if ((fail = ea.compare(eb)) != null) {
                                // Failed in encodings
                            }
                            else {
                                // The subsetter is written into the new stream d, and the writer
                                // is closed even if the write fails.
                                StreamWriter sw = new StreamWriter(d);
                                try {
                                    f.write(sw);
                                    sw.complete();
                                }
                                finally {
                                    sw.close();
                                }
                                // Length1 is set to the number of bytes written. The new stream
                                // then replaces A's FontFile2, so A carries the glyphs of both
                                // fonts.
                                d.put("Length1", PDFNumbers.valueOf(sw.getBytesWritten()));
                                fa.getFontDescriptor().put("FontFile2", d);
                            }
                        }
                    }
                }
            }
            catch (IOException e) {
                // An I/O failure makes the pair not merge and produces an "io=" fail text.
                e.printStackTrace();
                fail = "io=" + e;
            }
            return fail;
        }
    }

}
