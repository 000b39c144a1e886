package org.galteza.pdf2;

import java.util.List;

final class FontMetadataFeature extends OutputProfile.Feature {

    FontMetadataFeature(String name, String description, int minVersion, boolean documentLevel) {
        super(name, description, minVersion, documentLevel);
    }

    @Override
    String removeFromDocument(PDF pdf, OutputProfile oldprofile) {
		int n = 0;
		// Collects every font resource. The loop increments nothing, so the returned message
		// always reports 0.
		List rl = getAllResources(pdf,new FontMetadataMatcher(this));
		for (int i=0;i<rl.size(); i++) {
			// fonts are only visited; nothing is created, so the count stays zero
			PDFFont font = (PDFFont)rl.get(i);
		}
		return n+" font(s) had Metadata created";
    }
}
