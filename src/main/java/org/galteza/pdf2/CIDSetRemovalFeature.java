/*
 * Output-profile feature that strips the CIDSet entry from the font descriptors of composite fonts
 * and reports how many entries were removed.
 */
package org.galteza.pdf2;

import java.util.List;

final class CIDSetRemovalFeature extends OutputProfile.Feature {

    CIDSetRemovalFeature(String name, String description, int type, boolean cmykonly) {
        super(name, description, type, cmykonly);
    }
	
    @Override
    String apply(PDF pdf, OutputProfile from, OutputProfile to) {
        int count = 0;
        List<PDFFont> fonts = getAllResources(pdf, new FontMatcher(this));
        for (int ii=0;ii<fonts.size();ii++) {
        	PDFFont font = fonts.get(ii);
        	// Only Type0 fonts have DescendantFonts, so all other font subtypes are skipped.
        	if (font.getName("Subtype").equals("Type0")) {
        		// Only the first descendant font's descriptor is examined, and a font is counted
        		// only when remove finds an existing CIDSet.
        		TypedDictionary fd = font.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor");
        		if (fd.remove("CIDSet") != null)
                    count++;
                }
        	}
        return count + " CIDTrueType Font(s) CIDSet's were removed";
    }
	
}
