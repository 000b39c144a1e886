/*
 * Resource matcher that selects ExtGState dictionaries whose transfer function the owning
 * TransferFeature recognises.
 */
package org.galteza.pdf2;

class TransferMatcher implements OutputProfile.Feature.ResourceMatcher {

	final TransferFeature feature;

    TransferMatcher(TransferFeature feature) {
        this.feature = feature;
    }
	
    public boolean match(String type, String key, PDFObject resource) {
        // Non-ExtGState resources and non-dictionary values are rejected before any cast.
        if (!type.equals("ExtGState") || !(resource instanceof TypedDictionary)) {
    		return false;
    	}
        TypedDictionary extgstate = (TypedDictionary)resource;
        // TR2 is tested before TR; a match on either is enough.
        if (feature.matchesFunction(extgstate.get("TR2")) || feature.matchesFunction(extgstate.get("TR"))) {
	        return true;
        }
        return false;
    }
	
}
