package org.galteza.pdf2;

/**
 * Holds the OutputProfile that the features of a document are recorded in while
 * its objects are scanned, for the workers that do the scanning.
 */
class OutputProfiler {

    /**
     * The profile the scanned features are set on.
     */
    final OutputProfile features;

    OutputProfiler(OutputProfile features) {
        this.features = features;
    }
}
