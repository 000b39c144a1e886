/*
 * Extractor that takes a page's width from a WidthSource, passing the default value and upscale
 * flag to the base class.
 */
package org.galteza.pdf2;

class WidthExtractor extends PageExtractor.Extractor<PageExtractor.WidthSource> {

	final PageExtractor extractor;
	
    WidthExtractor(PageExtractor extractor, float defval, boolean upscale) {
    	super(defval, upscale);
        this.extractor = extractor;
    }
	
    @Override
    float extract(PageExtractor.WidthSource source) {
    	return source.getWidth();
    }
    
}
