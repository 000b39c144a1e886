/*
 * Selects ExtGState dictionaries whose TR2 entry is the name Default; any other resource,
 * including a TR2 of another type, is rejected.
 */
package org.galteza.pdf2;

class DefaultTransferMatcher implements OutputProfile.Feature.ResourceMatcher {

    DefaultTransferMatcher(DefaultTransferRemover owner) {
    }

    public boolean match(String ptype, String rtype, PDFObject value) {
        if (ptype.equals("ExtGState") && (value instanceof PDFDictionary)) {
            value = ((PDFDictionary)value).get("TR2");
            if (value instanceof PDFName && ((PDFName)value).equals("Default")) {
                // TR2 is the name Default
                return true;
            }
        }    
        return false;
    }
}
