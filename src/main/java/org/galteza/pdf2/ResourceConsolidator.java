/*
 * Finds and merges duplicate fonts and images in a PDF. The first consolidate call scans the
 * document once through the inherited traverse, with processNode recording every dictionary that
 * directly holds a font or image, together with the set of those objects. consolidate then
 * compares the objects pair by pair and, for each match, repoints every recorded holder entry from
 * the later object to the earlier one, returning how many were merged. The scanned sets are kept,
 * so later calls reuse them; when the MergeResources property is set, each merge is printed.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A class used to consolidate duplicate fonts and images within a PDF file
 */
class ResourceConsolidator extends TreeWorker {
    /**
     * Holders are dictionaries that hold a font or image as a direct entry; because these are
     * HashSets, the holder and object sets each keep every distinct entry only once.
     */
    private Set fontHolders, imageHolders;
    private Set fonts, images;
    private final PDF pdf; 
    private boolean mergeLogging = PDF.hasProperty("MergeResources");

    ResourceConsolidator(PDF pdf) {
        this.pdf = pdf;
    }

    int consolidateFonts() {
        ensureScanned();
        return consolidate(fontHolders, fonts, PDFFont.class);
    }

    int consolidateImages() {
        ensureScanned();
        return consolidate(imageHolders, images, PDFImage.class);
    }

    int consolidatePatterns() {
        ensureScanned();
        return 0;
    }

    /**
     * A null fontHolders marks the scan as not yet done. All four sets exist before traversal
     * starts so that processNode can fill them, and any exception from the scan comes back
     * unchecked through wrapException.
     */
    private void ensureScanned() {
        if (fontHolders==null) {
            fontHolders = new HashSet();
            imageHolders = new HashSet();
            fonts = new HashSet();
            images = new HashSet();
            try {
                traverse(pdf);
            } catch (Exception e) {
                throw PDFObject.wrapException(e);
            }
        }
    }

    @Override
    void processNode(PDFObject node, int threadIndex) {
        if (node instanceof PDFDictionary) {
            for (Iterator i = node.childIterator();i.hasNext();) {
                Object o = i.next();
                if (o instanceof PDFFont) {
                    synchronized (fonts) {
                        fontHolders.add(node);
                        fonts.add(o);
                    }
                } else if (o instanceof PDFImage) {
                    synchronized (images) {
                        imageHolders.add(node);
                        images.add(o);
                    }
                }
            }
        }
    }

    /**
     * Works on a list copy so that merged entries can be nulled out and skipped. With [A,B,C]
     * where A matches both B and C, both merge into A at a=0 and count is 2; if only B matches C,
     * C merges into B at a=1 and count is 1.
     */
    private int consolidate(Collection containers, Collection objects, Class objectclass) {
        int count = 0;
        List objectlist = new ArrayList(objects);
        for (int a=0;a<objectlist.size()-1;a++) {
            Object obj1 = objectlist.get(a);
            for (int b=a+1;b<objectlist.size();b++) {
                Object obj2 = objectlist.get(b);
                if (obj1!=null && obj2!=null && objectclass.isInstance(obj1) && objectclass.isInstance(obj2)) {
                    boolean v = false;
                    if (objectclass == PDFFont.class) {
                        v = fontsEqual((PDFFont)obj1,(PDFFont)obj2);
                    } else if (objectclass == PDFImage.class) {
                        v = imagesEqual((PDFImage)obj1,(PDFImage)obj2);
                    } else if (objectclass == PDFPattern.class) {
                        v = patternsEqual((PDFPattern)obj1,(PDFPattern)obj2);
                    }
                    if (v) {
                        if (mergeLogging) {
                            System.out.println("Consolidated "+obj1+" and "+obj2);
                        }
                        // The earlier object is kept and every holder entry pointing at the later
                        // one is redirected to it. A kept font embeds the glyphs both used.
                        if (obj1 instanceof OpenTypeFont) {
                            ((PDFFont)obj1).getEncoding().markUsed(((PDFFont)obj2).getEncoding().usedCids());
                        }
                        replaceReference(containers,(PDFObject)obj1,(PDFObject)obj2);
                        objectlist.set(b,null); // Don't try it again
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Matches entries by identity, so only the holder entries that hold that exact object are
     * changed.
     */
    private void replaceReference(Collection containers, PDFObject kept, PDFObject duplicate) {
        for (Iterator i = containers.iterator();i.hasNext();) {
            PDFDictionary holder = (PDFDictionary)i.next();
            for(PDFDictionary.EntryCursor ec = holder.cursor();ec.next();) {
                if (ec.getObject()==duplicate) {
                    ec.setObject(kept);
                }
            }
        }
    }

    /**
     * An absent value is replaced by def. Two absent values with no default count as equal, while
     * a single absent value does not.
     */
    private boolean equalIfPresent(PDFObject obj1, PDFObject obj2, PDFObject def) {
        if (obj1==null) { obj1 = def; }
        if (obj2==null) { obj2 = def; }
        return (obj1==null && obj2==null) || (obj1!=null && obj1.equals(obj2));
    }

    /**
     * The cheap dictionary checks come first; only then are both decoded streams read byte by
     * byte, with a read error counting as not equal. Both streams are closed whatever the outcome.
     */
    private boolean imagesEqual(PDFImage i1, PDFImage i2) {
        PDFDictionary d1 = i1.getDictionary();
        PDFDictionary d2 = i2.getDictionary();
        if (!equalIfPresent(d1.getNumber("Width"), d2.getNumber("Width"), null)) { return false; }
        if (!equalIfPresent(d1.getNumber("Height"), d2.getNumber("Height"), null)) { return false; }
        if (!equalIfPresent(d1.getNumber("BitsPerComponent"), d2.getNumber("BitsPerComponent"), null)) { return false; }
        if (!equalIfPresent(d1.get("ColorSpace"), d2.get("ColorSpace"), null)) { return false; }
        InputStream in1 = i1.getDecodedStream();
        InputStream in2 = i2.getDecodedStream();
        try {
            int ch1;
            while ((ch1=in1.read())>=0) {
                if (ch1 != in2.read()) { return false; }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in1.close();
            } catch (IOException e) {}
            try {
                in2.close();
            } catch (IOException e) {}
        }
    }

    private boolean patternsEqual(PDFPattern pc1, PDFPattern pc2) {
        return false;
    }

    private boolean fontsEqual(PDFFont font1, PDFFont font2) {
        String n1 = font1.getBaseName();
        String n2 = font2.getBaseName();
        // A six-character subset tag followed by '+' is dropped first, so "ABCDEF+Helvetica" and
        // "Helvetica" compare as the same name.
        if (n1.length() > 7 && n1.charAt(6)=='+') {
            n1 = n1.substring(7); // Strip subset prefix
        }
        if (n2.length() > 7 && n2.charAt(6)=='+') {
            n2 = n2.substring(7); // Strip subset prefix
        }
        if (n1.equals(n2)) {
            // Two OpenType fonts must match in font data and encoding; otherwise both fonts must
            // share a Subtype and both be unembedded, and they are then compared by widths and
            // encoding.
            if (font1 instanceof OpenTypeFont && font2 instanceof OpenTypeFont) {
                return openTypeFontsEqual((OpenTypeFont)font1, (OpenTypeFont)font2);
            } else if (font1.getName("Subtype").equals(font2.getName("Subtype")) && font1.getFontFileStream()==null && font2.getFontFileStream()==null) {
                return widthsEqual(font1, font2);
            }
        }
        return false;
    }

    /**
     * Two missing arrays are equal, but one missing array is not; present arrays must match
     * element by element with equals.
     */
    private static boolean arraysEqual(PDFArray a1, PDFArray a2) {
        if (a1==null && a2==null) { return true; }
        if (a1==null || a2==null) { return false; }
        if (a1.size()!=a2.size()) { return false; }
        for (int i=0;i<a1.size();i++) {
            if (!a1.get(i).equals(a2.get(i))) { return false; }
        }
        return true;
    }

    private boolean widthsEqual(PDFFont font1, PDFFont font2) {
        return arraysEqual(font1.getArray("Widths"), font2.getArray("Widths")) && font1.getEncoding().isEquivalent(font2.getEncoding());
    }

    private boolean openTypeFontsEqual(OpenTypeFont font1, OpenTypeFont font2) {
        try {
            if (!font1.getFontData().equals(font2.getFontData())) { return false; }
            FontEncoding f1 = font1.getEncoding();
            FontEncoding f2 = font2.getEncoding();
            // The kept font must map every code the same way as the one it replaces.
            return f1.isEquivalent(f2);
        } catch (Exception e) {
            // Failed to decode somewhere; just say they're not equal
            return false;
        }
    }

}
