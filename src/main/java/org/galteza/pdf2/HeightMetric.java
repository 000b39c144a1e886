/*
 * Measures each page-height item for the page extractor by returning its height through the
 * inherited metric's measure hook.
 */
package org.galteza.pdf2;

class HeightMetric extends PageExtractor.PageMetric { final PageExtractor extractor;
    HeightMetric(PageExtractor extractor, float f0, boolean flag) {
        super(f0, flag);
        this.extractor = extractor;
    }
    @Override
    float measure(Object o) {
        return ((PageExtractor.PageHeightItem)o).getHeight();
    }
    }
