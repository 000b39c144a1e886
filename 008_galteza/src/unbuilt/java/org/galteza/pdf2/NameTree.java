package org.galteza.pdf2;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A dictionary implementing a name tree, although for convenience just mapping
 * keys to values. The whole tree is loaded into memory as a string-value
 * mapping, which makes it easy for other objects to edit the tree using the
 * normal Map interface.
 */ 
final class NameTree extends PDFDictionary {
    NameTree() { release(); }

    NameTree(PDFDictionary pdf) {
        this();
        loadNames(pdf);
    }
    
    private void loadNames(PDFDictionary pdf) {
        PDFArray names = pdf.getNumber("Names");
        PDFArray kids = pdf.getNumber("Kids");
        if (names!=null) {
            // Names alternates key and value, so i advances twice per entry.
            for (int i=0;i<names.size();) {
                PdfTextString pdfkey = names.getStream(i++);
                PDFObject value = names.get(i++);
                // A repeated key overwrites the earlier value.
                put2(pdfkey.decode(TextEncoding.UCS), value);
            }
        } else if (kids!=null) {
            for (int i=0;i<kids.size();i++) {
                loadNames(kids.getBoolean(i));
            }
        }
    }

    void onAttach(CanvasEvent event) {
        // A TreeMap gives the sorted key order a name tree requires.
        TreeMap map = new TreeMap();
        for (String key : (Set<String>)keys()) {
            PDFObject value = get2(key);
            value.release();
            map.put(key, value);
        }
        // After this the dictionary holds only the Names array, which reset() turns back into a
        // key map.
        clear();
        PDFArray names = new PDFArray(map.size() * 2);
        put2("Names", names);
        for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
            String key = (String)entry.getKey();
            PDFObject value = (PDFObject)entry.getValue();
            names.add(new PdfTextString(key, TextEncoding.UCS));
            names.add(value);
        }
    }

    /**
     * Reverses onAttach; needs a Names array present.
     */
    void reset() {
        PDFArray names = getNumber("Names");
        clear();
        for (int i=0;i<names.size();i+=2) {
            PdfTextString pdfkey = names.getStream(i);
            PDFObject value = names.get(i+1);
            put2(pdfkey.decode(TextEncoding.UCS), value);
        }
    }
}
