package org.galteza.pdf2;

class OutputProfile$Feature$CidSetRemover$FontMatcher implements OutputProfile.Feature.ResourceMatcher
{
	final OutputProfile$Feature$CidSetRemover remover;

    OutputProfile$Feature$CidSetRemover$FontMatcher( final OutputProfile$Feature$CidSetRemover remover )
    {
        this.remover = remover;
    }

    @Override
	public boolean match(String resourceName, String resourceId, PDFObject resource)
	{
		// Accepts every font, whatever its resource name or id. describe does the filtering.
		return resource instanceof PDFFont;
	}
}
