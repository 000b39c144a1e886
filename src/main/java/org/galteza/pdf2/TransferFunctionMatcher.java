package org.galteza.pdf2;

class TransferFunctionMatcher implements OutputProfile.Feature.ResourceMatcher {

    final TransferFeature feature;

    TransferFunctionMatcher( final TransferFeature feature )
    {
        this.feature = feature;
    }

    @Override
    public boolean match(String resourceName, String resourceId, PDFObject resource) {
        // resourceName must not be null. TR2 is checked before TR, and either one passing
        // matchesFunction is enough for a match.
        return resourceName.equals("ExtGState") && resource instanceof PDFDictionary && (feature.matchesFunction(((PDFDictionary)resource).get("TR2")) || feature.matchesFunction(((PDFDictionary)resource).get("TR")));
    }
}
