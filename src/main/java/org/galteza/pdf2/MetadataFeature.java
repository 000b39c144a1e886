/*
 * Feature whose removal step collects every font accepted by MetadataFontMatcher, loops over them
 * and returns a summary message built from its counter.
 */
package org.galteza.pdf2;

import java.util.List;

final class MetadataFeature extends OutputProfile.Feature {

    MetadataFeature(String name, String description, int type, boolean cmykonly) {
        super(name, description, type, cmykonly);
    }
	
    @Override
    String removeFromDocument(PDF pdf, OutputProfile from) {
        int count = 0;
        List<PDFFont> fonts = getAllResources(pdf, new MetadataFontMatcher(this));
        for (int ii=0;ii<fonts.size();ii++) {
        	PDFFont font = fonts.get(ii);
        	}
		return count + " font(s) had Metadata created";
    }
	
}
