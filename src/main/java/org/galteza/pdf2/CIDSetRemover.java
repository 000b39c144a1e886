/*
 * Removes CIDSet entries as a profile feature. For each Type0 font among the fonts found with
 * PDFFontMatcher, the FontDescriptor of its first descendant font loses its CIDSet.
 */
package org.galteza.pdf2;

import java.util.List;

final class CIDSetRemover extends OutputProfile.Feature {

    CIDSetRemover(String id, String title, int codes, boolean preferred) {
        super(id, title, codes, preferred);
    }

    @Override
    String apply(PDF pdf, OutputProfile profile, OutputProfile compare) {

        int removed=0;
        // Fetch all matching resources
        List<PDFFont> fonts = getAllResources(pdf, new PDFFontMatcher(this)); 
        
        // Iterate through the list and compare each resource possibility
        for (int i=0;i<fonts.size();i++) {
            PDFFont font = fonts.get(i);
            // The && skips the descendant lookup for non-Type0 fonts; a non-null result from
            // remove means a CIDSet was present and gets counted.
            if (font.getNameValue("Subtype").isName("Type0") && 
                font.getArrayValue("DescendantFonts").getDictionary(0).getDictionaryValue("FontDescriptor").remove("CIDSet") != null) {    
                removed++;
            }
        }
        return removed+" CIDTrueType Font(s) CIDSet's were removed";
    }
}
