package org.galteza.pdf2;

import java.util.List;

final class CIDSetFeature extends OutputProfile.Feature {

    CIDSetFeature( String name, String description, int minVersion, boolean documentLevel )
    {
        super( name, description, minVersion, documentLevel );
    }

    @Override
    String removeFromDocument(PDF pdf, OutputProfile oldprofile) {
		int n = 0;
		List rl = getAllResources(pdf,new CIDSetFontMatcher(this));
		for (int i=0;i<rl.size(); i++) {
			PDFFont font = (PDFFont)rl.get(i);
			// Removes the CIDSet entry from the FontDescriptor of each Type0 font's first descendant
			// font, counting the fonts that had one. Other fonts are skipped.
			if (font.getName("Subtype").equals("Type0") && font.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor").remove("CIDSet")!=null) {
				++n;
			}
		}
		return n+" CIDTrueType Font(s) CIDSet's were removed";
    }
}
