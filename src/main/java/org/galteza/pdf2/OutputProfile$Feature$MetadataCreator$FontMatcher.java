package org.galteza.pdf2;

class OutputProfile$Feature$MetadataCreator$FontMatcher implements OutputProfile.Feature.ResourceMatcher
{

    final OutputProfile$Feature$MetadataCreator creator;

    OutputProfile$Feature$MetadataCreator$FontMatcher(final OutputProfile$Feature$MetadataCreator creator)
    {
        this.creator = creator;
    }

    @Override
    public boolean match(String resourceName, String resourceId, PDFObject resource)
    {
        // Accepts every font, whatever its resource name or id.
        return resource instanceof PDFFont;
    }

}
