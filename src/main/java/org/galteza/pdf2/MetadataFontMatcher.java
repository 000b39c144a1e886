/*
 * Resource matcher for MetadataFeature that accepts any PDFFont resource, whatever its type or
 * key.
 */
package org.galteza.pdf2;

class MetadataFontMatcher implements OutputProfile.Feature.ResourceMatcher {

	final MetadataFeature feature;
	
    MetadataFontMatcher(MetadataFeature feature) {
        this.feature = feature;
    }
	
    public boolean match(String type, String key, PDFObject resource) {
        return resource instanceof PDFFont;
    }
	
}
