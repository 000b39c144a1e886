/*
 * Collects font resources with PDFFontMetadataMatcher and walks the list; the returned message
 * reports the value held in created.
 */
package org.galteza.pdf2;

import java.util.List;

final class FontMetadataCreator extends OutputProfile.Feature {

    FontMetadataCreator(String id, String title, int codes, boolean preferred) {
        super(id, title, codes, preferred);
    }

    @Override
    String apply(PDF pdf, OutputProfile profile, OutputProfile compare) {

        int created=0;
        // Fetch all matching resources
        List<PDFFont> fonts = getAllResources(pdf, new PDFFontMetadataMatcher(this)); 
        
        // Iterate through the list and compare each resource possibility

        for (int i=0;i<fonts.size();i++) {
            PDFFont font = fonts.get(i);

        }
        return created+" font(s) had Metadata created";
    }
}
