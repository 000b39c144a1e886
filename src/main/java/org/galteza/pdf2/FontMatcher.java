/*
 * Resource matcher for CIDSetRemovalFeature that accepts any PDFFont resource, whatever its type
 * or key.
 */
package org.galteza.pdf2;

class FontMatcher implements OutputProfile.Feature.ResourceMatcher {

	final CIDSetRemovalFeature feature;
	
    FontMatcher(CIDSetRemovalFeature feature) {
        this.feature = feature;
    }
	
    public boolean match(String type, String key, PDFObject resource) {
        return resource instanceof PDFFont;
    }
	
}
