package org.galteza.pdf2;

class CIDSetFontMatcher implements OutputProfile.Feature.ResourceMatcher
{
	final CIDSetFeature remover;

    CIDSetFontMatcher( final CIDSetFeature remover )
    {
        this.remover = remover;
    }

    @Override
	public boolean match(String resourceName, String resourceId, PDFObject resource)
	{
		// Accepts every font, whatever its resource name or id. CIDSetFeature's removeFromDocument
		// does the filtering.
		return resource instanceof PDFFont;
	}
}
