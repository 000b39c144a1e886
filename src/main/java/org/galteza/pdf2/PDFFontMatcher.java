/*
 * Accepts any resource value that is a PDFFont, whatever its resource category or name.
 */
package org.galteza.pdf2;

class PDFFontMatcher implements OutputProfile.Feature.ResourceMatcher {

    PDFFontMatcher(CIDSetRemover owner) {
    }

    public boolean match(String ptype, String rtype, PDFObject value) {
        // Match every font
        return value instanceof PDFFont;
    }
}
