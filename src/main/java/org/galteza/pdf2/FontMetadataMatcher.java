/*
 * Resource matcher that accepts any PDFFont resource, whatever its name or id; FontMetadataFeature
 * passes one to getAllResources to collect fonts.
 */
package org.galteza.pdf2;

class FontMetadataMatcher implements OutputProfile.Feature.ResourceMatcher
{

    final FontMetadataFeature creator;

    FontMetadataMatcher(final FontMetadataFeature creator)
    {
        this.creator = creator;
    }

    @Override
    public boolean match(String resourceName, String resourceId, PDFObject resource)
    {
        return resource instanceof PDFFont;
    }

}
