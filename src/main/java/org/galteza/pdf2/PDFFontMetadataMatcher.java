/*
 * Selects each PDFFont resource for FontMetadataCreator, ignoring the category and name arguments.
 */
package org.galteza.pdf2;

class PDFFontMetadataMatcher implements OutputProfile.Feature.ResourceMatcher {

    PDFFontMetadataMatcher(FontMetadataCreator owner) {
    }

    public boolean match(String ptype, String rtype, PDFObject value) {
        // Match every font
        return value instanceof PDFFont;
    }
}
