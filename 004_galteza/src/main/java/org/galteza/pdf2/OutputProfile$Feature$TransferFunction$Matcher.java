package org.galteza.pdf2;

class OutputProfile$Feature$TransferFunction$Matcher implements OutputProfile.Feature.ResourceMatcher {

    final OutputProfile.Feature.TransferFunction transferFunction;

    OutputProfile$Feature$TransferFunction$Matcher( final OutputProfile.Feature.TransferFunction transferFunction )
    {
        this.transferFunction = transferFunction;
    }

    @Override
    public boolean match(String resourceName, String resourceId, PDFObject resource) {
        // resourceName must not be null. TR2 is checked before TR, and either one passing
        // hasTransferFunction is enough for a match.
        return resourceName.equals("ExtGState") && resource instanceof PdfDictionary && (transferFunction.hasTransferFunction(((PdfDictionary)resource).getObject("TR2")) || transferFunction.hasTransferFunction(((PdfDictionary)resource).getObject("TR")));
    }
}
