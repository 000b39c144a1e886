/*
 * Extractor that takes a page's height from a HeightSource, with the default value handed to the
 * base class.
 */
package org.galteza.pdf2;

class HeightExtractor extends PageExtractor.Extractor<PageExtractor.HeightSource> {

	final PageExtractor extractor;
	
    HeightExtractor(PageExtractor extractor, float defval) {
    	super(defval);
        this.extractor = extractor;
    }
	
    @Override
    float extract(PageExtractor.HeightSource source) {
    	return source.getHeight();
    }
    
}
