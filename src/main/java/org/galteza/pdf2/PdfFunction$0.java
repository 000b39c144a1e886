package org.galteza.pdf2;

/**
 * Exponential function of one input: each output runs from c0 to c1 as the input raised to exp
 * goes from 0 to 1.
 */
final class PdfFunction$0 extends PdfFunction {
    final float[] val$range;
    final float[] val$domain;
    final float[] val$c0;
    final float[] val$c1;
    final float val$exp;
    
    PdfFunction$0(final float[] range, final float[] domain, final float[] c0, final float[] c1, final float exp) {
        this.val$range = range;
        this.val$domain = domain;
        this.val$c0 = c0;
        this.val$c1 = c1;
        this.val$exp = exp;
    }
    
    @Override
    void eval(final float[] x, final float[] y) {
        // Only one input is accepted, and a given range must hold a min/max pair for every output.
        if (x.length != 1 || (this.val$range != null && this.val$range.length != y.length * 2)) {
            throw new IllegalArgumentException("Exponential function requires 1x" + ((this.val$range == null) ? "n" : Integer.toString(this.val$range.length / 2)) + " not " + x.length + "x" + y.length);
        }
        PdfFunction.clip(x, this.val$domain);
        for (int n = y.length, i = 0; i < n; ++i) {
            final float start = (this.val$c0 == null) ? 0.0f : this.val$c0[i];
            final float end = (this.val$c1 == null) ? 1.0f : this.val$c1[i];
            // With no c0 or c1 this is just x^exp, so exp 2 and x 0.5 give 0.25 for every output.
            y[i] = start + (float)Math.pow(x[0], this.val$exp) * (end - start);
        }
        if (this.val$range != null) {
            PdfFunction.clip(y, this.val$range);
        }
    }
}
