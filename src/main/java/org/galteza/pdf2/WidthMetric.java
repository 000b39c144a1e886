/*
 * Measures each page-width item for the page extractor by returning its width through the
 * inherited metric's measure hook.
 */
package org.galteza.pdf2;

class WidthMetric extends PageExtractor.PageMetric { final PageExtractor extractor;
    WidthMetric(PageExtractor extractor, float f0) {
        super(f0);
        this.extractor = extractor;
    }
    @Override
    float measure(Object o) {
        return ((PageExtractor.PageWidthItem)o).getWidth();
    }
    }
